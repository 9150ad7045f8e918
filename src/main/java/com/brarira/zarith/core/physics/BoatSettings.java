package com.brarira.zarith.core.physics;

/** The hull, propeller, rudder and keel tuning of a {@link PhysicsBoat}; points are in the grid frame. */
public final class BoatSettings {
    public float propellerX = 0.5F, propellerY = 0.25F, propellerZ = 0;
    public float rudderX = 0.5F, rudderY = 0.25F, rudderZ = 0;
    public float keelX = 0.5F, keelY = 0, keelZ = 0.5F;
    /** Thrust at full throttle in m/s², fading to nothing at {@link #maxSpeed} (b/s). */
    public float thrust = 5, maxSpeed = 8;
    /** Yaw rate at full rudder (rad/s) and the share of sideways speed the keel takes away per second. */
    public float turnRate = 1.2F, grip = 4;
    public float maxRpm = 1200;

    /**
     * Fourteen values in a fixed order that readArray reads by index; new fields go at the end so
     * shorter saved arrays still read.
     */
    public float[] toArray() {
        return new float[]{propellerX, propellerY, propellerZ, rudderX, rudderY, rudderZ, keelX, keelY, keelZ,
                thrust, maxSpeed, turnRate, grip, maxRpm};
    }

    /** Reads {@link #toArray()}'s layout; a short array keeps the defaults for what it lacks. */
    public BoatSettings readArray(float[] a) {
        float[] v = toArray();
        // Starts from the current values, so missing entries keep what this object already holds
        // and entries past fourteen are ignored.
        System.arraycopy(a, 0, v, 0, Math.min(a.length, v.length));
        propellerX = v[0]; propellerY = v[1]; propellerZ = v[2];
        rudderX = v[3]; rudderY = v[4]; rudderZ = v[5];
        keelX = v[6]; keelY = v[7]; keelZ = v[8];
        thrust = v[9]; maxSpeed = v[10]; turnRate = v[11]; grip = v[12]; maxRpm = v[13];
        return this;
    }
}
