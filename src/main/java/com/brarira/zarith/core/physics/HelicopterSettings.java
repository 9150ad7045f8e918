package com.brarira.zarith.core.physics;

/** The rotor tuning and input rates of a {@link PhysicsHelicopter}. */
public final class HelicopterSettings {
    /** Rotor RPM at full spin, and the seconds the rotor takes to spin up from still (and down again). */
    public float maxRpm = 400, spinUp = 4;
    /** The most rotor thrust in multiples of gravity, and the climb or sink rate at full collective (b/s). */
    public float maxLift = 2, climbSpeed = 5;
    /** Nose tilt at full pitch input (rad), yaw rate at full input (rad/s), horizontal air drag (1/s). */
    public float maxTilt = 0.35F, turnRate = 1.2F, drag = 0.3F;

    public float[] toArray() {
        // Seven values in a fixed order that readArray reads by index; new fields go at the end.
        return new float[]{maxRpm, spinUp, maxLift, climbSpeed, maxTilt, turnRate, drag};
    }

    /** Reads {@link #toArray()}'s layout; a short array keeps the defaults for what it lacks. */
    public HelicopterSettings readArray(float[] a) {
        float[] v = toArray();
        // Starts from the current values, so missing entries keep this object's values and extras
        // are ignored.
        System.arraycopy(a, 0, v, 0, Math.min(a.length, v.length));
        maxRpm = v[0]; spinUp = v[1]; maxLift = v[2]; climbSpeed = v[3];
        maxTilt = v[4]; turnRate = v[5]; drag = v[6];
        return this;
    }
}
