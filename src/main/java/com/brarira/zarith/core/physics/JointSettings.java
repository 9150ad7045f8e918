package com.brarira.zarith.core.physics;

import org.joml.Vector3d;
import org.joml.Vector3f;

/**
 * What a {@link PhysicsJoint} holds. Anchors and axes are in each body's grid frame; without a second body
 * the B side is in world coordinates. Every value defaults to 0 or false; a length of 0 is not set.
 */
public final class JointSettings {

    /** BALL: a shared point. WELD: fixed. HINGE: turns about the axes, optionally driven. ROPE: at most a
     * distance apart. SPRING: a distance held by a spring. */
    public enum Kind { BALL, WELD, HINGE, ROPE, SPRING }

    /**
     * Null unless set, for example through of.
     */
    public Kind kind;
    /**
     * Final vectors: set them in place rather than replacing them.
     */
    public final Vector3d anchorA = new Vector3d(), anchorB = new Vector3d();
    public final Vector3f axisA = new Vector3f(), axisB = new Vector3f();
    /** Distance limits of a rope or spring; a maximum of 0 takes the distance at creation. */
    public float minLength, maxLength;
    /** Spring frequency (Hz) and damping ratio. */
    public float frequency, damping;
    /** Hinge motor speed (rad/s) and torque (N·m); no torque, no motor. */
    public float motorSpeed, motorTorque;
    /** Whether the two bodies still collide with each other. */
    public boolean collide;

    /**
     * Every other field stays 0 or false.
     */
    public static JointSettings of(Kind kind) {
        JointSettings settings = new JointSettings();
        settings.kind = kind;
        return settings;
    }

    public JointSettings copy() {
        // The vectors are copied by value, so changing the copy leaves this one as it is.
        JointSettings c = of(kind);
        c.anchorA.set(anchorA);
        c.anchorB.set(anchorB);
        c.axisA.set(axisA);
        c.axisB.set(axisB);
        c.length(minLength, maxLength).spring(frequency, damping).motor(motorSpeed, motorTorque);
        c.collide = collide;
        return c;
    }

    public JointSettings anchors(double ax, double ay, double az, double bx, double by, double bz) {
        // Without a second body, anchor B is a world position rather than a grid-frame point.
        anchorA.set(ax, ay, az);
        anchorB.set(bx, by, bz);
        return this;
    }

    /**
     * Axes are in each body's grid frame, like the anchors.
     */
    public JointSettings axes(float ax, float ay, float az, float bx, float by, float bz) {
        axisA.set(ax, ay, az);
        axisB.set(bx, by, bz);
        return this;
    }

    public JointSettings length(float min, float max) {
        minLength = min;
        maxLength = max;
        return this;
    }

    public JointSettings spring(float frequency, float damping) {
        this.frequency = frequency;
        this.damping = damping;
        return this;
    }

    public JointSettings motor(float speed, float torque) {
        motorSpeed = speed;
        motorTorque = torque;
        return this;
    }
}
