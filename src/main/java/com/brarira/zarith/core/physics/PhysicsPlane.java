package com.brarira.zarith.core.physics;

import org.joml.Vector3f;

/**
 * A fixed-wing drive over a body flying along the hull's +Z with its wings in the XZ plane. The lift axis
 * ramps the throttle; lift and drag grow with airspeed, and the controls bite from the control speed on.
 */
public final class PhysicsPlane extends Drive<PlaneSettings> {
    private boolean engine;
    private float throttle;

    public PhysicsPlane(PhysicsBody body, PlaneSettings settings) {
        super(body, settings);
    }

    /** Without the engine the throttle drops to 0 and the plane glides. */
    public void setEngine(boolean on) {
        this.engine = on;
        // Switching the engine back on starts again from a closed throttle.
        if (!on) throttle = 0;
    }

    /** Sets the throttle ramp (+ opens), the pitch (+ nose down) and the roll (+ right), each -1..1. */
    public void control(float lift, float accelerate, float right) {
        inputs(lift, accelerate, right);
    }

    /** The throttle, 0..1. */
    public float throttle() {
        return throttle;
    }

    public void step() {
        // The throttle only moves while the engine runs, and it is kept within 0..1.
        if (engine) throttle = Math.max(0, Math.min(1, throttle + lift * settings.throttleRate * DT));
        read();
        float ahead = velocity.dot(forward), speed = velocity.length();
        float gravity = -body.space().gravity()[1];
        // Control authority runs from 0 when not moving forward up to 1 at controlSpeed. For
        // example, half of controlSpeed gives 0.5.
        float bite = Math.max(0, Math.min(1, ahead / settings.controlSpeed));
        // The wings lift with the square of the forward airspeed and resist motion across them.
        float wing = Math.min(settings.lift * ahead * ahead, settings.maxLift * gravity) * (ahead > 0 ? 1 : 0)
                - velocity.dot(up) * settings.grip * bite;
        // Wing lift is capped at maxLift times gravity and is zero when flying backwards. Both it
        // and this side force damp motion across the wings only in proportion to bite.
        float slide = -velocity.dot(side) * settings.grip * bite;
        // Drag is drag × speed × velocity, so it grows with the square of the speed and always
        // opposes motion.
        Vector3f force = new Vector3f(forward).mul(throttle * settings.thrust).fma(wing, up).fma(slide, side)
                .fma(-settings.drag * speed, velocity).mul(body.mass());
        // Skips a near-zero force, which would otherwise wake a resting plane every tick.
        if (force.lengthSquared() < 1.0e-6F) return;
        body.activate();
        body.addForceAndTorque(force.x, force.y, force.z, 0, 0, 0);
        // Below any forward speed the controls do nothing, though the forces above still act.
        if (bite <= 0) return;
        // Pitch turns about the right wing (+ = nose up), roll about the nose, yaw about the hull's up.
        Vector3f target = new Vector3f(side).mul(-accelerate * settings.pitchRate)
                .fma(right * settings.rollRate, forward).fma(-right * settings.yawRate, up);
        // Closes 30% of the spin gap per tick at full bite, and less when slow.
        target.sub(spin).mul(0.3F * bite);
        body.addAngularVelocity(target.x, target.y, target.z);
    }

    /** The speed through the air, b/s. */
    public float airspeed() {
        body.linearVelocity(velocity);
        return velocity.length();
    }

    /** The vertical speed, b/s. */
    public float climbRate() {
        body.linearVelocity(velocity);
        return velocity.y;
    }
}
