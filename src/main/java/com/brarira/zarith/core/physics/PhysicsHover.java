package com.brarira.zarith.core.physics;

import org.joml.Vector3d;
import org.joml.Vector3f;

/**
 * A thruster-floater drive over a body: while powered it holds its height (lift 1 climbs, 0 holds, -1 sinks),
 * drives along its heading (the hull's +Z), turns and keeps itself level.
 */
public final class PhysicsHover extends Drive<HoverSettings> {
    /**
     * Reused by toWorld on every step, so step allocates no vector for the centre of mass.
     */
    private final Vector3d centre = new Vector3d();
    private boolean power;
    /** The height held while lift is 0, NaN until the next held tick. */
    private double holdY = Double.NaN;

    public PhysicsHover(PhysicsBody body, HoverSettings settings) {
        super(body, settings);
    }

    public void setPower(boolean on) {
        this.power = on;
    }

    /** Sets the lift (+ climbs, 0 holds), the drive (+ forward) and the turn (+ right), each -1..1. */
    public void control(float lift, float accelerate, float right) {
        inputs(lift, accelerate, right);
    }

    public void step() {
        if (!power) {
            // Forgets the held height, so the next powered tick holds wherever the body then is.
            holdY = Double.NaN;
            return;
        }
        read();
        // The world height of the centre of mass, which is what the hold keeps level.
        double y = body.toWorld(new Vector3d(body.localCenterOfMass()), centre).y;
        float climb;
        // While climbing or sinking, the target follows the body, so the height held is the one
        // where lift returned to 0.
        if (lift != 0 || Double.isNaN(holdY)) holdY = y;
        if (lift != 0) climb = lift * settings.climbSpeed;
        else climb = (float) Math.max(-settings.climbSpeed, Math.min(settings.climbSpeed, (holdY - y) * 2));
        float gravity = -body.space().gravity()[1];
        // Cancels gravity and closes the climb-speed error at 3 per second. This is kept within
        // 0..thrust, so the drive never pulls down, and sinking only means pushing less than
        // gravity.
        float ay = Math.max(0, Math.min(settings.thrust, gravity + (climb - velocity.y) * 3));
        Vector3f heading = new Vector3f(forward.x, 0, forward.z);
        // Pointing straight up or down gives no horizontal heading, so world +Z is used.
        if (heading.lengthSquared() < 1.0e-4F) heading.set(0, 0, 1); else heading.normalize();
        // This is heading × world up. For a heading of +Z it gives (-1, 0, 0).
        Vector3f side = new Vector3f(heading).cross(0, 1, 0);
        float ahead = clamp((accelerate * settings.maxSpeed - velocity.dot(heading)) * 2, settings.accel);
        // Brakes any sideways drift, limited like the drive by settings.accel.
        float slide = clamp(-velocity.dot(side) * 2, settings.accel);
        // The terms above are accelerations. Multiplying by mass makes the force the same for any
        // hull weight.
        Vector3f force = new Vector3f(heading).mul(ahead).fma(slide, side).add(0, ay, 0).mul(body.mass());
        body.activate();
        body.addForceAndTorque(force.x, force.y, force.z, 0, 0, 0);
        // Turn the hull's up back to the world's up, and yaw by the turn input.
        Vector3f target = new Vector3f(up).cross(0, 1, 0).mul(settings.levelRate).add(0, -right * settings.turnRate, 0);
        // Closes half the gap between the wanted and the actual spin each tick.
        target.sub(spin).mul(0.5F);
        body.addAngularVelocity(target.x, target.y, target.z);
    }

    /** The horizontal speed along the hull's heading, b/s. */
    public float forwardSpeed() {
        read();
        return velocity.x * forward.x + velocity.z * forward.z;
    }

    /** The vertical speed, b/s. */
    public float climbRate() {
        body.linearVelocity(velocity);
        return velocity.y;
    }

    private static float clamp(float value, float limit) {
        return Math.max(-limit, Math.min(limit, value));
    }
}
