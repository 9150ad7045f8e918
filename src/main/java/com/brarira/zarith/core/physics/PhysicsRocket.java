package com.brarira.zarith.core.physics;

import org.joml.Vector3f;

/**
 * A rocket motor over a body, pushing along the hull's +Y. The lift axis ramps the throttle, which burns fuel;
 * the gimbal tips the nose towards the hull's +Z (accelerate) and right, only while the motor burns.
 */
public final class PhysicsRocket extends Drive<RocketSettings> {
    /**
     * Reused each step for the pitch axis, so no vector is allocated for it.
     */
    private final Vector3f left = new Vector3f();
    private boolean engine;
    /**
     * A new rocket starts with a full tank.
     */
    private float throttle, fuel = 1;

    public PhysicsRocket(PhysicsBody body, RocketSettings settings) {
        super(body, settings);
    }

    /** Without the engine the throttle drops to 0. */
    public void setEngine(boolean on) {
        this.engine = on;
        if (!on) throttle = 0;
    }

    /** Sets the tank's fill, 0..1. */
    public void setFuel(float share) {
        this.fuel = Math.max(0, Math.min(1, share));
    }

    /** The tank's fill, 0..1. */
    public float fuel() {
        return fuel;
    }

    /** Sets the throttle ramp (+ opens), the gimbal towards +Z (accelerate) and to the right, each -1..1. */
    public void control(float lift, float accelerate, float right) {
        inputs(lift, accelerate, right);
    }

    /** The throttle, 0..1. */
    public float throttle() {
        return throttle;
    }

    public void step() {
        if (engine) throttle = Math.max(0, Math.min(1, throttle + lift * settings.throttleRate * DT));
        // Nothing burns without throttle and fuel. The gimbal below then does nothing either.
        if (throttle <= 0 || fuel <= 0) return;
        // At full throttle the tank empties in burnTime seconds. The 0.05 floor keeps a zero or
        // negative burnTime from dividing by zero.
        fuel = Math.max(0, fuel - throttle * DT / Math.max(0.05F, settings.burnTime));
        read();
        // Pitch turns about the hull's +X, which is the opposite of side.
        left.set(side).negate();
        // Thrust is an acceleration times mass, so it pushes every hull the same way regardless of
        // weight.
        float push = throttle * settings.thrust * body.mass();
        body.activate();
        body.addForceAndTorque(up.x * push, up.y * push, up.z * push, 0, 0, 0);
        // Turning about the hull's +X tips the nose (+Y) towards +Z, about +Z tips it to the right (-X).
        float pitch = (accelerate * settings.gimbalRate - spin.dot(left)) * 0.5F * throttle;
        float roll = (right * settings.gimbalRate - spin.dot(forward)) * 0.5F * throttle;
        Vector3f turn = new Vector3f(left).mul(pitch).fma(roll, forward);
        body.addAngularVelocity(turn.x, turn.y, turn.z);
    }

    /** The speed, b/s. */
    public float speed() {
        body.linearVelocity(velocity);
        return velocity.length();
    }
}
