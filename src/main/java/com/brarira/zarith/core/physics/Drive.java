package com.brarira.zarith.core.physics;

import org.joml.Quaternionf;
import org.joml.Vector3d;
import org.joml.Vector3f;

/**
 * What every drive shares: its body and settings, the clamped inputs, and the pose, velocities and hull axes
 * read at the start of a tick.
 */
abstract class Drive<S> {
    /**
     * One tick of 1/20 s, 0.05 s.
     */
    static final float DT = 1 / 20F;
    final PhysicsBody body;
    final S settings;
    final Vector3d origin = new Vector3d();
    final Quaternionf rotation = new Quaternionf();
    final Vector3f velocity = new Vector3f(), spin = new Vector3f();
    final Vector3f forward = new Vector3f(), up = new Vector3f(), side = new Vector3f();
    float lift, accelerate, right;

    Drive(PhysicsBody body, S settings) {
        this.body = body;
        this.settings = settings;
    }

    public PhysicsBody body() {
        return body;
    }

    public boolean isDestroyed() {
        return body.isDestroyed();
    }

    /** Takes the three inputs, each clamped to -1..1. */
    void inputs(float lift, float accelerate, float right) {
        this.lift = Math.max(-1, Math.min(1, lift));
        this.accelerate = Math.max(-1, Math.min(1, accelerate));
        this.right = Math.max(-1, Math.min(1, right));
    }

    /** Reads the pose and velocities, and the hull's forward (+Z), up (+Y) and side (-X) axes in the world. */
    void read() {
        // On a destroyed body the pose keeps its last read values and the velocities are the ones
        // kept at destruction.
        body.readPose(origin, rotation);
        body.linearVelocity(velocity);
        body.angularVelocity(spin);
        rotation.transform(forward.set(0, 0, 1));
        rotation.transform(up.set(0, 1, 0));
        // side points along -X, so a positive velocity dot side means moving towards the hull's
        // -X.
        rotation.transform(side.set(-1, 0, 0));
    }
}
