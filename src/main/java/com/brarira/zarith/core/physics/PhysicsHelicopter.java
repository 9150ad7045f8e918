package com.brarira.zarith.core.physics;

import org.joml.Vector3f;

/**
 * A helicopter drive over a body: the rotor spins up and down with the engine and lifts along the hull's +Y in
 * proportion to its spin. Collective sets the climb rate (0 hovers), pitch tilts the nose towards the hull's +Z
 * and right yaws; the rotor keeps the hull level otherwise.
 */
public final class PhysicsHelicopter extends Drive<HelicopterSettings> {
    private boolean engine;
    /**
     * gravity holds 9.81 until the first step with the rotor turning reads it from the space.
     */
    private float rotor, thrust, gravity = 9.81F;

    public PhysicsHelicopter(PhysicsBody body, HelicopterSettings settings) {
        super(body, settings);
    }

    public void setEngine(boolean on) {
        this.engine = on;
    }

    /** Sets the collective (+ climbs), the pitch (+ nose down, forward) and the yaw (+ right), each -1..1. */
    public void control(float lift, float accelerate, float right) {
        inputs(lift, accelerate, right);
    }

    /** Whether the rotor turns and the hull is moving up or down or carried by the rotor. */
    public boolean airborne() {
        // A rotor at 5% or less counts as stopped.
        if (rotor <= 0.05F) return false;
        body.linearVelocity(velocity);
        // Thrust above half of gravity means the rotor carries much of the weight.
        return Math.abs(velocity.y) > 0.25F || thrust > gravity * 0.5F;
    }

    public void step() {
        // spinUp is floored at 0.05 s, one tick; with spinUp 4 each tick adds 0.0125, so full spin
        // takes 80 ticks.
        float change = DT / Math.max(0.05F, settings.spinUp);
        rotor = engine ? Math.min(1, rotor + change) : Math.max(0, rotor - change);
        // Cleared every step, so a stopped rotor reports no thrust.
        thrust = 0;
        if (rotor <= 0) return;
        read();
        // Negates the y component, so downward gravity gives a positive value.
        gravity = -body.space().gravity()[1];
        // Thrust aims at the collective's climb rate, leaning harder when the hull is tilted.
        float wanted = (gravity + (lift * settings.climbSpeed - velocity.y) * 2) / Math.max(0.5F, up.y);
        // Held between 0 and maxLift times gravity, then scaled by how far the rotor has spun up.
        thrust = Math.max(0, Math.min(settings.maxLift * gravity, wanted)) * rotor;
        float mass = body.mass();
        float drag = settings.drag * rotor;
        body.activate();
        // Drag acts only on the horizontal velocity.
        body.addForceAndTorque((up.x * thrust - velocity.x * drag) * mass, up.y * thrust * mass,
                (up.z * thrust - velocity.z * drag) * mass, 0, 0, 0);
        // The wanted up leans towards the heading by the pitch input; right yaws about the world's up.
        Vector3f heading = new Vector3f(forward.x, 0, forward.z);
        // With the nose straight up or down there is no heading, so +Z stands in.
        if (heading.lengthSquared() < 1.0e-4F) heading.set(0, 0, 1); else heading.normalize();
        float tilt = accelerate * settings.maxTilt;
        Vector3f level = new Vector3f(heading).mul((float) Math.sin(tilt)).add(0, (float) Math.cos(tilt), 0);
        // up × level is the axis that turns up towards level, with a gain of 3; the yaw term acts
        // about the world's Y.
        Vector3f target = new Vector3f(up).cross(level).mul(3).add(0, -right * settings.turnRate, 0);
        // Closes half the gap to the wanted spin each step, less while the rotor is spinning up.
        target.sub(spin).mul(0.5F * rotor);
        body.addAngularVelocity(target.x, target.y, target.z);
    }

    /** The horizontal speed along the hull's heading, b/s. */
    public float forwardSpeed() {
        read();
        float flat = (float) Math.hypot(forward.x, forward.z);
        // With the nose nearly vertical the speed reads as 0.
        return flat < 1.0e-3F ? 0 : (velocity.x * forward.x + velocity.z * forward.z) / flat;
    }

    public float rotorRpm() {
        return rotor * settings.maxRpm;
    }

    /** The vertical speed, b/s. */
    public float climbRate() {
        body.linearVelocity(velocity);
        return velocity.y;
    }
}
