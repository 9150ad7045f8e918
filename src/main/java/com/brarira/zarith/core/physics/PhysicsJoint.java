package com.brarira.zarith.core.physics;

import com.github.stephengold.joltjni.TwoBodyConstraint;
import com.github.stephengold.joltjni.TwoBodyConstraintRef;

/** A joint between two bodies, or a body and the world, made by {@link PhysicsSpace#createJoint}. */
public final class PhysicsJoint {

    private final PhysicsSpace space;
    /**
     * a is never null. b is null when the joint holds a to the world.
     */
    final PhysicsBody a, b;
    final TwoBodyConstraint constraint;
    /** Whether the two bodies are kept from colliding with each other. */
    final boolean apart;
    private final TwoBodyConstraintRef ref;
    private final JointSettings settings;
    private boolean destroyed;
    private Object owner;

    PhysicsJoint(PhysicsSpace space, PhysicsBody a, PhysicsBody b, TwoBodyConstraint constraint,
                 JointSettings settings, boolean apart) {
        this.space = space;
        this.a = a;
        this.b = b;
        this.constraint = constraint;
        // Keeps the native constraint alive for as long as the joint exists. It is released in
        // destroy.
        this.ref = constraint.toRef();
        this.settings = settings;
        this.apart = apart;
    }

    /** The settings in effect, with the measured length where none was set. */
    public JointSettings settings() {
        return settings;
    }

    public boolean isDestroyed() {
        return destroyed;
    }

    /** Removes the joint from the space and from both bodies. */
    public void destroy() {
        if (destroyed) return;
        // Set first, so a second call, or one made while the space is being destroyed, does
        // nothing.
        destroyed = true;
        space.removeJoint(this);
        // Released only after the space has removed the constraint from the system.
        ref.close();
    }

    public Object owner() {
        return owner;
    }

    /**
     * Free for the caller. Nothing in this class reads it.
     */
    public void setOwner(Object owner) {
        this.owner = owner;
    }
}
