package com.brarira.zarith.core.physics;

/** The lift/drag and control tuning of a {@link PhysicsPlane}. */
public final class PlaneSettings {
    /** Thrust at full throttle (m/s²) and the throttle change per second at full lift input. */
    public float thrust = 10, throttleRate = 0.5F;
    /** Lift per squared forward airspeed (m/s² per (b/s)²), capped at {@link #maxLift} times gravity. */
    public float lift = 0.07F, maxLift = 1.2F;
    /** Drag per squared airspeed, and the share of speed across the wings they take away per second. */
    public float drag = 0.011F, grip = 2;
    /** Pitch, roll and yaw rates at full input (rad/s), reached from {@link #controlSpeed} (b/s) on. */
    public float pitchRate = 1, rollRate = 1.5F, yawRate = 0.4F, controlSpeed = 10;

    /**
     * The order is the layout readArray expects; new fields have to go at the end for older arrays
     * to stay readable.
     */
    public float[] toArray() {
        return new float[]{thrust, throttleRate, lift, maxLift, drag, grip, pitchRate, rollRate, yawRate,
                controlSpeed};
    }

    /** Reads {@link #toArray()}'s layout; a short array keeps the defaults for what it lacks. */
    public PlaneSettings readArray(float[] a) {
        float[] v = toArray();
        // Entries beyond the known ones are ignored.
        System.arraycopy(a, 0, v, 0, Math.min(a.length, v.length));
        thrust = v[0]; throttleRate = v[1]; lift = v[2]; maxLift = v[3]; drag = v[4]; grip = v[5];
        pitchRate = v[6]; rollRate = v[7]; yawRate = v[8]; controlSpeed = v[9];
        return this;
    }
}
