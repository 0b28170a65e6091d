/* Stand-in for the engine's kinds of bomb (BombMob.Kind), written from the scripts' calls and the
 * item list's `bombKind`. */
package net.bytten.inceptus.model.mob;

public enum BombMobKind { BOMB, MINE, KAMIKAZE }
