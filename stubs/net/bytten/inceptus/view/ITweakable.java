/* Stand-in for the engine's sprite settings: how a sheet sprite animates. */
package net.bytten.inceptus.view;

public interface ITweakable {
    enum AnimKind { NONE, FORWARDS }
}
