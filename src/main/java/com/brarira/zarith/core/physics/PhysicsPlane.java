package com.brarira.zarith.core.physics;

import org.joml.Quaternionf;
import org.joml.Vector3d;
import org.joml.Vector3f;

/**
 * A fixed-wing drive over a body flying along the hull's +Z with its wings in the XZ plane. The lift axis
 * ramps the throttle; lift and drag grow with airspeed, and the controls bite from the control speed on.
 */
public final class PhysicsPlane {
    private static final float DT = 1 / 20F;
    private final PhysicsBody body;
    private final PlaneSettings settings;
    private final Vector3d origin = new Vector3d();
    private final Quaternionf rotation = new Quaternionf();
    private final Vector3f velocity = new Vector3f(), spin = new Vector3f();
    private final Vector3f forward = new Vector3f(), up = new Vector3f(), side = new Vector3f();
    private boolean engine;
    private float lift, accelerate, right, throttle;

    public PhysicsPlane(PhysicsBody body, PlaneSettings settings) {
        this.body = body;
        this.settings = settings;
    }

    public PhysicsBody body() {
        return body;
    }

    public boolean isDestroyed() {
        return body.isDestroyed();
    }

    /** Without the engine the throttle drops to 0 and the plane glides. */
    public void setEngine(boolean on) {
        this.engine = on;
        if (!on) throttle = 0;
    }

    /** Sets the throttle ramp (+ opens), the pitch (+ nose down) and the roll (+ right), each -1..1. */
    public void control(float lift, float accelerate, float right) {
        this.lift = Math.max(-1, Math.min(1, lift));
        this.accelerate = Math.max(-1, Math.min(1, accelerate));
        this.right = Math.max(-1, Math.min(1, right));
    }

    /** The throttle, 0..1. */
    public float throttle() {
        return throttle;
    }

    public void step() {
        if (engine) throttle = Math.max(0, Math.min(1, throttle + lift * settings.throttleRate * DT));
        read();
        float ahead = velocity.dot(forward), speed = velocity.length();
        float gravity = -body.space().gravity()[1];
        float bite = Math.max(0, Math.min(1, ahead / settings.controlSpeed));
        // The wings lift with the square of the forward airspeed and resist motion across them.
        float wing = Math.min(settings.lift * ahead * ahead, settings.maxLift * gravity) * (ahead > 0 ? 1 : 0)
                - velocity.dot(up) * settings.grip * bite;
        float slide = -velocity.dot(side) * settings.grip * bite;
        Vector3f force = new Vector3f(forward).mul(throttle * settings.thrust).fma(wing, up).fma(slide, side)
                .fma(-settings.drag * speed, velocity).mul(body.mass());
        if (force.lengthSquared() < 1.0e-6F) return;
        body.activate();
        body.addForceAndTorque(force.x, force.y, force.z, 0, 0, 0);
        if (bite <= 0) return;
        // Pitch turns about the right wing (+ = nose up), roll about the nose, yaw about the hull's up.
        Vector3f target = new Vector3f(side).mul(-accelerate * settings.pitchRate)
                .fma(right * settings.rollRate, forward).fma(-right * settings.yawRate, up);
        target.sub(spin).mul(0.3F * bite);
        body.addAngularVelocity(target.x, target.y, target.z);
    }

    /** The speed through the air, b/s. */
    public float airspeed() {
        body.linearVelocity(velocity);
        return velocity.length();
    }

    /** The vertical speed, b/s. */
    public float climbRate() {
        body.linearVelocity(velocity);
        return velocity.y;
    }

    private void read() {
        body.readPose(origin, rotation);
        body.linearVelocity(velocity);
        body.angularVelocity(spin);
        rotation.transform(forward.set(0, 0, 1));
        rotation.transform(up.set(0, 1, 0));
        rotation.transform(side.set(-1, 0, 0));
    }
}
