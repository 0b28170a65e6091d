/* Stand-in for the engine's mob physics settings: velocity, friction (the share of the velocity
 * lost each frame) and bounciness; each setter returns a changed copy. */
package net.bytten.inceptus.model.mob;

import net.bytten.gameutil.Vec2D;

public final class PhysicsComponent implements java.io.Serializable {
    public static final double GRAVITY = 0.05;
    public final Vec2D velocity;
    public final Vec2D acceleration;
    public final double friction, bounciness, gravity;

    public PhysicsComponent() { this(new Vec2D(0, 0), new Vec2D(0, 0), 0, 0); }

    private PhysicsComponent(Vec2D velocity, Vec2D acceleration, double friction, double bounciness) {
        this(velocity, acceleration, friction, bounciness, GRAVITY);
    }

    private PhysicsComponent(Vec2D velocity, Vec2D acceleration, double friction, double bounciness, double gravity) {
        this.gravity = gravity;
        this.velocity = velocity;
        this.acceleration = acceleration;
        this.friction = friction;
        this.bounciness = bounciness;
    }

    public PhysicsComponent setVelocity(Vec2D v) { return new PhysicsComponent(v, acceleration, friction, bounciness, gravity); }
    public PhysicsComponent setAcceleration(Vec2D a) { return new PhysicsComponent(velocity, a, friction, bounciness, gravity); }
    public PhysicsComponent setFriction(double f) { return new PhysicsComponent(velocity, acceleration, f, bounciness, gravity); }
    public PhysicsComponent setBounciness(double b) { return new PhysicsComponent(velocity, acceleration, friction, b, gravity); }
    public PhysicsComponent setGravity(double g) { return new PhysicsComponent(velocity, acceleration, friction, bounciness, g); }
}
