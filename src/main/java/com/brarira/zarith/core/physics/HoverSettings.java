package com.brarira.zarith.core.physics;

/** The thruster tuning of a {@link PhysicsHover}. */
public final class HoverSettings {
    /** Whether the thrusters stay on, holding the height, with an empty seat. */
    public boolean parkWhenEmpty;
    /** The most vertical thrust (m/s²) and the climb or sink rate at full lift (b/s). */
    public float thrust = 20, climbSpeed = 3;
    /** Horizontal acceleration (m/s²), top speed (b/s), yaw rate (rad/s) and how fast it levels (1/s). */
    public float accel = 6, maxSpeed = 8, turnRate = 1.5F, levelRate = 3;

    public float[] toArray() {
        // The flag is stored as 1 or 0 so it fits the float layout.
        return new float[]{parkWhenEmpty ? 1 : 0, thrust, climbSpeed, accel, maxSpeed, turnRate, levelRate};
    }

    /** Reads {@link #toArray()}'s layout; a short array keeps the defaults for what it lacks. */
    public HoverSettings readArray(float[] a) {
        float[] v = toArray();
        System.arraycopy(a, 0, v, 0, Math.min(a.length, v.length));
        // Any nonzero value reads as true.
        parkWhenEmpty = v[0] != 0; thrust = v[1]; climbSpeed = v[2];
        accel = v[3]; maxSpeed = v[4]; turnRate = v[5]; levelRate = v[6];
        return this;
    }
}
