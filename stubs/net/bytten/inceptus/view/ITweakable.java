/* Stand-in for the engine's tweakable sprite settings: how a sheet row animates. */
package net.bytten.inceptus.view;

public interface ITweakable {
    enum AnimKind { LOOP, FORWARDS }
}
