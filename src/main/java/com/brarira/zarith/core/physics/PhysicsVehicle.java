/*
 * Builds a Jolt vehicle constraint on a chassis body from a VehicleSettings, steers and powers it
 * from driver input, and reports per-wheel state. The constructor turns each wheel spec into Jolt
 * wheel settings, groups driven wheels into differentials and keeps the wheeled controller for the
 * gear and input calls. The per-wheel arrays only change in sample(), which the owning space is
 * expected to call after each step; the getters just return them. destroy() runs once, removes the
 * vehicle from its space and releases the constraint, after which gear and rpm read 0 and the
 * control and gear calls do nothing.
 */
package com.brarira.zarith.core.physics;

import com.github.stephengold.joltjni.MotorcycleControllerSettings;
import com.github.stephengold.joltjni.RMat44;
import com.github.stephengold.joltjni.RVec3;
import com.github.stephengold.joltjni.SpringSettings;
import com.github.stephengold.joltjni.Vec3;
import com.github.stephengold.joltjni.VehicleCollisionTesterCastCylinder;
import com.github.stephengold.joltjni.VehicleConstraint;
import com.github.stephengold.joltjni.VehicleConstraintRef;
import com.github.stephengold.joltjni.VehicleConstraintSettings;
import com.github.stephengold.joltjni.VehicleDifferentialSettings;
import com.github.stephengold.joltjni.VehicleEngineSettings;
import com.github.stephengold.joltjni.VehicleTransmissionSettings;
import com.github.stephengold.joltjni.WheelSettingsWv;
import com.github.stephengold.joltjni.WheeledVehicleController;
import com.github.stephengold.joltjni.WheeledVehicleControllerSettings;
import com.github.stephengold.joltjni.enumerate.ETransmissionMode;
import com.github.stephengold.joltjni.template.Ref;

import java.util.ArrayList;
import java.util.List;

import org.joml.Quaternionf;
import org.joml.Vector3d;
import org.joml.Vector3f;

/**
 * The wheeled drive of a chassis body, over Jolt's vehicle constraint. Gears: 0 is neutral, -1 reverse, positive
 * forward. The per-wheel readings are taken after each step from the wheels' world transforms.
 */
public final class PhysicsVehicle {

    /**
     * The assumed time between two sample() calls; slip() turns the roll change per sample into a
     * rolling speed with it.
     */
    private static final float DT = 1 / 20F;
    /**
     * Axes handed to getWheelWorldTransform, so the wheel transform's X column is the axle and its
     * Y column the wheel's up.
     */
    private static final Vec3 RIGHT = new Vec3(1, 0, 0), UP = new Vec3(0, 1, 0);

    private final PhysicsSpace space;
    final PhysicsBody chassis;
    final VehicleConstraint constraint;
    private final VehicleConstraintRef ref;
    private final WheeledVehicleController controller;
    private final boolean manual;
    private final float falloff, radius;
    private final int forwardGears, reverseGears;
    /**
     * Per-wheel arrays, indexed like the settings' wheel list; steer, roll, length and slip are
     * rewritten by sample().
     */
    private final float[] attachY, min, max, steer, roll, length, slip;
    /**
     * The last direction the automatic gearbox accepted; it starts forward, so an early negative
     * input is first checked against the current speed.
     */
    private float previousForward = 1;
    private boolean destroyed;

    PhysicsVehicle(PhysicsSpace space, PhysicsBody chassis, VehicleSettings s, int layer) {
        this.space = space;
        this.chassis = chassis;
        int n = s.wheelCount();
        manual = s.manualGearbox;
        falloff = s.steerFalloffSpeed;
        radius = s.wheelRadius;
        forwardGears = s.gearRatios.length;
        reverseGears = s.reverseGearRatios.length;
        attachY = new float[n];
        min = new float[n];
        max = new float[n];
        steer = new float[n];
        roll = new float[n];
        length = new float[n];
        slip = new float[n];
        List<float[]> specs = s.wheels();
        boolean rear = false;
        // True when any wheel is non-front; only then do front wheels lose the hand brake.
        for (float[] w : specs) rear |= w[3] == 0;
        VehicleConstraintSettings settings = new VehicleConstraintSettings();
        Ref settingsRef = settings.toRef();
        try {
            settings.setUp(UP);
            settings.setForward(new Vec3(0, 0, 1));
            WheelSettingsWv[] wheels = new WheelSettingsWv[n];
            for (int i = 0; i < n; i++) {
                float[] w = specs.get(i);
                boolean front = w[3] != 0;
                attachY[i] = w[1];
                // Suspension bounds are clamped so that 0 <= min <= max; a max of 0.5 with a min
                // of 0.7 gives min 0.5.
                max[i] = Math.max(0, s.suspensionMaxOf(i));
                min[i] = Math.max(0, Math.min(s.suspensionMinOf(i), max[i]));
                // Starts fully extended, so onGround() reads false until the first sample().
                length[i] = max[i];
                WheelSettingsWv wheel = new WheelSettingsWv();
                wheel.setPosition(new Vec3(w[0], w[1], w[2]));
                wheel.setRadius(s.wheelRadius);
                wheel.setWidth(s.wheelWidth);
                wheel.setSuspensionMinLength(min[i]);
                wheel.setSuspensionMaxLength(max[i]);
                SpringSettings spring = wheel.getSuspensionSpring();
                spring.setFrequency(s.suspensionFrequencyOf(i));
                spring.setDamping(s.suspensionDampingOf(i));
                wheel.setMaxSteerAngle(front ? s.maxSteerAngle : 0);
                wheel.setMaxBrakeTorque(s.brakeTorque);
                // With both front and rear wheels, only the rear ones hold the hand brake; an
                // all-front layout brakes every wheel.
                wheel.setMaxHandBrakeTorque(front && rear ? 0 : s.handBrakeTorque);
                wheels[i] = wheel;
            }
            settings.addWheels(wheels);
            // A motorcycle controller needs at least two wheels; with fewer it falls back to the
            // ordinary wheeled controller.
            WheeledVehicleControllerSettings control = s.kind == VehicleSettings.Kind.MOTORCYCLE && n >= 2
                    ? new MotorcycleControllerSettings() : new WheeledVehicleControllerSettings();
            VehicleEngineSettings engine = control.getEngine();
            engine.setMaxTorque(s.engineTorque);
            // Keeps the top rpm strictly above the engine's minimum, even if the settings give a
            // lower value.
            engine.setMaxRpm(Math.max(s.maxRpm, engine.getMinRpm() + 1));
            VehicleTransmissionSettings gearbox = control.getTransmission();
            gearbox.setMode(manual ? ETransmissionMode.Manual : ETransmissionMode.Auto);
            gearbox.setGearRatios(s.gearRatios);
            gearbox.setReverseGearRatios(s.reverseGearRatios);
            differentials(control, specs, s);
            settings.setController(control);
            constraint = new VehicleConstraint(chassis.body, settings);
            ref = constraint.toRef();
            constraint.setVehicleCollisionTester(new VehicleCollisionTesterCastCylinder(layer, 0.1F));
        } finally {
            // The constraint is already built here, so the settings reference can be released
            // whether or not construction succeeded.
            settingsRef.close();
        }
        controller = (WheeledVehicleController) constraint.getController();
    }

    /** How far the wheels reach below their attachments: the longest suspension plus the radius. */
    float reach() {
        float longest = 0;
        for (float m : max) longest = Math.max(longest, m);
        return longest + radius;
    }

    /** Pairs the driven wheels axle by axle, each differential taking its wheels' share of the torque. */
    private static void differentials(WheeledVehicleControllerSettings control, List<float[]> specs,
                                      VehicleSettings s) {
        List<Integer> driven = new ArrayList<>();
        float total = 0;
        for (int i = 0; i < specs.size(); i++) {
            if (specs.get(i)[4] > 0) {
                driven.add(i);
                total += specs.get(i)[4];
            }
        }
        // Sorting by z puts wheels of one axle next to each other so the loop below can pair them.
        driven.sort((p, q) -> Float.compare(specs.get(p)[2], specs.get(q)[2]));
        List<int[]> pairs = new ArrayList<>();
        for (int k = 0; k < driven.size(); k++) {
            int left = driven.get(k), right = -1;
            // Two neighbours less than half a block apart in z share an axle; anything else gets a
            // one-wheel differential with right = -1.
            if (k + 1 < driven.size() && Math.abs(specs.get(driven.get(k + 1))[2] - specs.get(left)[2]) < 0.5F) {
                right = driven.get(++k);
                // The wheel with the larger x becomes the left one.
                if (specs.get(right)[0] > specs.get(left)[0]) {
                    int swap = left;
                    left = right;
                    right = swap;
                }
            }
            pairs.add(new int[]{left, right});
        }
        control.setNumDifferentials(pairs.size());
        for (int k = 0; k < pairs.size(); k++) {
            int[] pair = pairs.get(k);
            VehicleDifferentialSettings d = control.getDifferential(k);
            d.setLeftWheel(pair[0]);
            d.setRightWheel(pair[1]);
            d.setDifferentialRatio(s.differentialRatio);
            d.setLimitedSlipRatio(s.limitedSlipRatio);
            // Each differential's torque ratio is its wheels' drive shares over the total; four
            // wheels of share 1 on two axles give 0.5 each. With no driven wheel there are no
            // pairs, so total 0 is never divided by.
            d.setEngineTorqueRatio((specs.get(pair[0])[4] + (pair[1] < 0 ? 0 : specs.get(pair[1])[4])) / total);
        }
    }

    public boolean isDestroyed() {
        return destroyed;
    }

    public void destroy() {
        // Repeated calls return here, so the space removal and the reference close happen only
        // once.
        if (destroyed) return;
        destroyed = true;
        space.removeVehicle(this);
        ref.close();
    }

    public int gear() {
        return destroyed ? 0 : controller.getTransmission().getCurrentGear();
    }

    /** Puts the gearbox in a gear, clamped to the gears it has. */
    public void setGear(int gear) {
        // The bounds come from the gear-ratio counts: with 5 forward and 1 reverse ratio, 7
        // becomes 5 and -3 becomes -1.
        if (!destroyed) controller.getTransmission().set(Math.max(-reverseGears, Math.min(forwardGears, gear)), 1);
    }

    public void shiftUp() {
        setGear(gear() + 1);
    }

    public void shiftDown() {
        setGear(gear() - 1);
    }

    /**
     * Drives with the accelerator (-1..1), the steering (+ right) and the hand brake. A manual gearbox brakes on
     * "back" unless in reverse; an automatic one brakes until the vehicle stops, then reverses.
     */
    public void control(float accelerate, float right, boolean handBrake) {
        if (destroyed) return;
        float speed = forwardSpeed();
        float forward, brake = 0;
        if (manual) {
            // Going back in neutral or a forward gear is braking with zero throttle; in reverse,
            // the throttle is the input's magnitude.
            forward = accelerate < 0 && gear() >= 0 ? 0 : Math.abs(accelerate);
            if (accelerate < 0 && gear() >= 0) brake = -accelerate;
            // The clutch bites only under throttle, so an idling engine neither creeps nor fights the brakes.
            controller.getTransmission().set(gear(), forward > 0 ? 1 : 0);
        } else {
            forward = accelerate;
            // Only a sign flip against the accepted direction is checked; a zero input leaves
            // previousForward unchanged.
            if (previousForward * forward < 0) {
                // While still moving the old way faster than 0.1 b/s, the reversed input brakes at
                // its own strength instead of driving; once slower, the new direction is accepted.
                if (forward > 0 && speed < -0.1F || forward < 0 && speed > 0.1F) {
                    brake = Math.abs(forward);
                    forward = 0;
                } else {
                    previousForward = forward;
                }
            }
        }
        // Steering shrinks as falloff/(falloff+|speed|): a falloff of 10 at 10 b/s halves it, at
        // 30 b/s it is a quarter.
        float steering = falloff > 0 ? right * falloff / (falloff + Math.abs(speed)) : right;
        controller.setDriverInput(forward, steering, brake, handBrake ? 1 : 0);
        // Wakes the chassis on any throttle or steering so a resting body responds to input.
        if (accelerate != 0 || right != 0) chassis.activate();
    }

    /** The speed along the chassis' +Z, b/s. */
    public float forwardSpeed() {
        if (chassis.isDestroyed()) return 0;
        Quaternionf rotation = new Quaternionf();
        chassis.readPose(new Vector3d(), rotation);
        // The chassis' +Z in world space, dotted with the world velocity, gives the signed forward
        // speed.
        return chassis.linearVelocity(new Vector3f()).dot(rotation.transform(new Vector3f(0, 0, 1)));
    }

    public float engineRpm() {
        return destroyed ? 0 : controller.getEngine().getCurrentRpm();
    }

    public boolean onGround(int wheel) {
        // The small margin keeps a fully extended wheel off the ground despite rounding.
        return length[wheel] < max[wheel] - 1.0e-3F;
    }

    /** How far the suspension is pushed in, 0 (fully out) to 1. */
    public float suspensionCompression(int wheel) {
        float travel = max[wheel] - min[wheel];
        // With max 0.5, min 0.3 and length 0.4, the result is 0.1/0.2 = 0.5.
        return travel <= 0 ? 0 : Math.max(0, Math.min(1, (max[wheel] - length[wheel]) / travel));
    }

    /** How much the tyre's rolling speed differs from its ground speed, relative to it (0 off the ground). */
    public float slip(int wheel) {
        return slip[wheel];
    }

    /** Radians, + turns the wheel's front towards +X. */
    public float steerAngle(int wheel) {
        return steer[wheel];
    }

    /** Radians about the wheel's axle, growing while it rolls forward. */
    public float rollAngle(int wheel) {
        return roll[wheel];
    }

    /** Blocks from the attachment point down to the wheel centre. */
    public float suspensionLength(int wheel) {
        return length[wheel];
    }

    /** Reads the wheels after a step. */
    void sample() {
        Vector3d origin = new Vector3d();
        Quaternionf rotation = new Quaternionf();
        chassis.readPose(origin, rotation);
        Quaternionf inverse = rotation.conjugate(new Quaternionf());
        Vector3f velocity = chassis.linearVelocity(new Vector3f());
        for (int i = 0; i < length.length; i++) {
            // The transform is native-backed; try-with-resources frees it each wheel.
            try (RMat44 transform = constraint.getWheelWorldTransform(i, RIGHT, UP)) {
                RVec3 centre = transform.getTranslation();
                Vector3f local = inverse.transform(new Vector3f((float) (centre.xx() - origin.x),
                        (float) (centre.yy() - origin.y), (float) (centre.zz() - origin.z)));
                // The centre, moved into the chassis frame, sits below the attachment by the
                // suspension length, clamped to 0..max.
                length[i] = Math.max(0, Math.min(max[i], attachY[i] - local.y));
                Vector3f axle = inverse.transform(vector(transform.getAxisX()));
                // The steer angle is read from the axle's direction in the chassis frame; an axle
                // with almost no x gives 0.
                float s = Math.abs(axle.x) > 1.0e-6F ? (float) Math.atan(-axle.z / axle.x) : 0;
                // Rotating back by the steer angle leaves only the rolling about the axle, which
                // atan2 turns into the roll angle.
                Vector3f up = new Quaternionf().rotationY(-s).transform(inverse.transform(vector(transform.getAxisY())));
                float angle = (float) Math.atan2(up.z, up.y);
                float turn = angle - roll[i];
                // Wraps the roll change into -π..π so a pass through ±π does not look like a full
                // turn.
                turn -= (float) (2 * Math.PI * Math.round(turn / (2 * Math.PI)));
                // The ground speed is the chassis velocity along the wheel's steered heading.
                float ground = velocity.dot(rotation.transform(new Vector3f((float) Math.sin(s), 0, (float) Math.cos(s))));
                // Uses the length just updated and the roll from the previous sample. A turn of
                // 0.05 rad with radius 0.5 rolls 0.5 b/s; at a ground speed of 2 the slip is 1.5/2
                // = 0.75.
                slip[i] = onGround(i) ? Math.abs(turn / DT * radius - ground) / Math.max(1, Math.abs(ground)) : 0;
                steer[i] = s;
                roll[i] = angle;
            }
        }
    }

    private static Vector3f vector(Vec3 v) {
        return new Vector3f(v.getX(), v.getY(), v.getZ());
    }
}
