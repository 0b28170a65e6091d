/* Stand-in for the engine's physics component of a mob: velocity, acceleration and friction (a
 * fraction of the velocity lost each frame). */
package net.bytten.inceptus.model.mob;

import net.bytten.gameutil.Vec2D;

public class PhysicsComponent {
    public Vec2D velocity = new Vec2D(0, 0), acceleration = new Vec2D(0, 0);
    public double friction;

    public PhysicsComponent setVelocity(Vec2D v) { velocity = v; return this; }
    public PhysicsComponent setAcceleration(Vec2D a) { acceleration = a; return this; }
    public PhysicsComponent setFriction(double f) { friction = f; return this; }
}
