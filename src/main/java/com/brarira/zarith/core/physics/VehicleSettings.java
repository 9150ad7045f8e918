package com.brarira.zarith.core.physics;

import java.util.ArrayList;
import java.util.List;

/**
 * The wheels, tuning and gears of a wheeled vehicle. Wheel positions are suspension attachment points in the
 * chassis grid frame; the wheel hangs below them by the suspension length. Front wheels steer; every wheel is
 * driven unless given {@link Wheel#drive(float) drive(0)}.
 */
public final class VehicleSettings {

    public enum Kind { CAR, MOTORCYCLE }

    /**
     * One wheel as 16 floats: x, y, z, front (1 or 0), drive share, then the suspension minimum, maximum,
     * frequency and damping (NaN = the vehicle's), the rest reserved.
     */
    public static final class Wheel {
        /**
         * Always 16 long. A shorter array leaves the rest 0, so a missing suspension value reads 0
         * rather than NaN and overrides the vehicle's.
         */
        final float[] spec = new float[16];

        Wheel(float[] values) {
            System.arraycopy(values, 0, spec, 0, Math.min(values.length, spec.length));
        }

        Wheel(float x, float y, float z, boolean front) {
            // New wheels are driven with share 1 and take all suspension values from the vehicle.
            this(new float[]{x, y, z, front ? 1 : 0, 1, Float.NaN, Float.NaN, Float.NaN, Float.NaN});
        }

        /** This wheel's suspension; NaN keeps the vehicle's value. */
        public Wheel suspension(float min, float max, float frequency, float damping) {
            spec[5] = min;
            spec[6] = max;
            spec[7] = frequency;
            spec[8] = damping;
            return this;
        }

        /** The wheel's share of the engine torque; 0 leaves it undriven. */
        public Wheel drive(float share) {
            spec[4] = share;
            return this;
        }

        boolean front() {
            return spec[3] != 0;
        }

        public float[] toArray() {
            // A copy, so changing it does not change the wheel.
            return spec.clone();
        }
    }

    /**
     * The order of this list gives each wheel's index in PhysicsVehicle.
     */
    private final List<Wheel> wheels = new ArrayList<>();
    public Kind kind = Kind.CAR;
    public boolean manualGearbox;
    public float wheelRadius = 0.5F, wheelWidth = 0.4F;
    public float suspensionMin = 0.3F, suspensionMax = 0.5F, suspensionFrequency = 1.5F, suspensionDamping = 0.5F;
    /** Radians. */
    public float maxSteerAngle = 0.6F;
    /** N·m and rpm. */
    public float engineTorque = 500.0F, brakeTorque = 1500.0F, handBrakeTorque = 4000.0F, maxRpm = 6000.0F;
    public float limitedSlipRatio = 1.4F, differentialRatio = 3.42F;
    /** The speed (b/s) at which the steering is halved; 0 never reduces it. */
    public float steerFalloffSpeed;
    public float[] gearRatios = {2.66F, 1.78F, 1.3F, 1.0F, 0.74F};
    public float[] reverseGearRatios = {-2.90F};

    public Wheel addWheel(float x, float y, float z, boolean front) {
        Wheel wheel = new Wheel(x, y, z, front);
        wheels.add(wheel);
        return wheel;
    }

    /** Adds a wheel from its {@link Wheel#toArray() 16 floats}. */
    public Wheel addWheel(float[] spec) {
        Wheel wheel = new Wheel(spec);
        wheels.add(wheel);
        return wheel;
    }

    /** The older form of {@link #addWheel(float, float, float, boolean)}. */
    public void wheel(float x, float y, float z, boolean front) {
        addWheel(x, y, z, front);
    }

    public List<Wheel> wheelSpecs() {
        // The list is a copy, but the Wheel objects in it are the ones held here.
        return List.copyOf(wheels);
    }

    /** Each wheel's spec array, starting x, y, z. */
    public List<float[]> wheels() {
        List<float[]> out = new ArrayList<>(wheels.size());
        // These are the wheels' own arrays, not copies; writes to them change the wheels.
        for (Wheel wheel : wheels) out.add(wheel.spec);
        return out;
    }

    public int wheelCount() {
        return wheels.size();
    }

    float suspensionMinOf(int wheel) {
        return or(wheels.get(wheel).spec[5], suspensionMin);
    }

    public float suspensionMaxOf(int wheel) {
        return or(wheels.get(wheel).spec[6], suspensionMax);
    }

    float suspensionFrequencyOf(int wheel) {
        return or(wheels.get(wheel).spec[7], suspensionFrequency);
    }

    float suspensionDampingOf(int wheel) {
        return or(wheels.get(wheel).spec[8], suspensionDamping);
    }

    private static float or(float value, float fallback) {
        return Float.isNaN(value) ? fallback : value;
    }

    /** The tuning without wheels and gears: kind, gearbox, then the floats in declaration order. */
    public float[] toArray() {
        return new float[]{kind.ordinal(), manualGearbox ? 1 : 0, wheelRadius, wheelWidth, suspensionMin,
                suspensionMax, suspensionFrequency, suspensionDamping, maxSteerAngle, engineTorque, brakeTorque,
                handBrakeTorque, maxRpm, limitedSlipRatio, differentialRatio, steerFalloffSpeed};
    }

    /** Reads {@link #toArray()}; values a short array lacks keep their current value. */
    public VehicleSettings readArray(float[] a) {
        float[] v = toArray();
        System.arraycopy(a, 0, v, 0, Math.min(a.length, v.length));
        Kind[] kinds = Kind.values();
        // The ordinal is truncated and clamped, so 1.9 reads as MOTORCYCLE and out-of-range values
        // take the nearest kind.
        kind = kinds[Math.max(0, Math.min(kinds.length - 1, (int) v[0]))];
        // Any nonzero value selects the manual gearbox.
        manualGearbox = v[1] != 0;
        wheelRadius = v[2];
        wheelWidth = v[3];
        suspensionMin = v[4];
        suspensionMax = v[5];
        suspensionFrequency = v[6];
        suspensionDamping = v[7];
        maxSteerAngle = v[8];
        engineTorque = v[9];
        brakeTorque = v[10];
        handBrakeTorque = v[11];
        maxRpm = v[12];
        limitedSlipRatio = v[13];
        differentialRatio = v[14];
        steerFalloffSpeed = v[15];
        return this;
    }
}
