package com.brarira.zarith.core.physics;

import org.joml.Vector3f;

/**
 * A water craft drive over a body: the propeller pushes along the hull's +Z, the rudder turns it and the keel
 * holds it against sliding sideways, each only as far as its probe point is wet.
 */
public final class PhysicsBoat extends Drive<BoatSettings> {
    private float rpm;

    public PhysicsBoat(PhysicsBody body, BoatSettings settings) {
        super(body, settings);
    }

    /** Sets the throttle (+ forward) and the rudder (+ right), each -1..1. */
    public void control(float accelerate, float right) {
        inputs(0, accelerate, right);
    }

    /** Advances one tick with how wet (0..1) the propeller, rudder and keel points are. */
    public void step(float propellerWet, float rudderWet, float keelWet) {
        read();
        float ahead = velocity.dot(forward);
        // Closes a tenth of the gap each tick, whatever the throttle's sign: from still at full
        // throttle and maxRpm 1200, 120 after one tick and 228 after two.
        rpm += (Math.abs(accelerate) * settings.maxRpm - rpm) * 0.1F;
        // Thrust fades out towards the top speed; pushing against the motion brakes at full strength.
        float push = accelerate * propellerWet * settings.thrust;
        // Only when pushing with the motion: at 4 b/s with maxSpeed 8 half the thrust is left, and
        // none at or past top speed.
        if (push * ahead > 0) push *= Math.max(0, 1 - Math.abs(ahead) / settings.maxSpeed);
        // The keel takes away its share of the sideways speed this tick.
        float grip = -velocity.dot(side) * Math.min(1, settings.grip * DT) / DT * keelWet;
        Vector3f force = new Vector3f(forward).mul(push).fma(grip, side).mul(body.mass());
        // The rudder needs some way on; in reverse it turns the other way.
        float turn = -right * settings.turnRate * Math.min(1, 0.3F + Math.abs(ahead) / 3) * (ahead < -0.5F ? -1 : 1);
        // Closes 30% of the gap between wanted and current yaw rate, scaled by how wet the rudder
        // is.
        float yaw = (turn - spin.dot(up)) * 0.3F * rudderWet;
        // With no force and no rudder input in water, the body is left untouched and not woken.
        if (force.lengthSquared() < 1.0e-6F && (right == 0 || rudderWet <= 0)) return;
        body.activate();
        body.addForceAndTorque(force.x, force.y, force.z, 0, 0, 0);
        body.addAngularVelocity(up.x * yaw, up.y * yaw, up.z * yaw);
    }

    /** The speed along the hull's +Z, b/s. */
    public float forwardSpeed() {
        // Reads the body afresh on every call.
        read();
        return velocity.dot(forward);
    }

    public float propellerRpm() {
        return rpm;
    }
}
