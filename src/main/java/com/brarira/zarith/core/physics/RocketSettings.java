package com.brarira.zarith.core.physics;

/** The motor and propellant tuning of a {@link PhysicsRocket}. */
public final class RocketSettings {
    /** Thrust at full throttle (m/s²) and the throttle change per second at full lift input. */
    public float thrust = 25, throttleRate = 1;
    /** Seconds of full throttle a full tank lasts. */
    public float burnTime = 20;
    /** Turn rate at full gimbal (rad/s), reached at full throttle. */
    public float gimbalRate = 0.8F;

    /**
     * This order is readArray's layout; add fields only at the end.
     */
    public float[] toArray() {
        return new float[]{thrust, throttleRate, burnTime, gimbalRate};
    }

    /** Reads {@link #toArray()}'s layout; a short array keeps the defaults for what it lacks. */
    public RocketSettings readArray(float[] a) {
        float[] v = toArray();
        // A longer array's extra entries are ignored.
        System.arraycopy(a, 0, v, 0, Math.min(a.length, v.length));
        thrust = v[0]; throttleRate = v[1]; burnTime = v[2]; gimbalRate = v[3];
        return this;
    }
}
