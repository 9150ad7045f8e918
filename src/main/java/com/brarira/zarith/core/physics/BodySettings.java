package com.brarira.zarith.core.physics;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/** How {@link PhysicsSpace#createBody} places and tunes a new body. */
public final class BodySettings {

    /** The grid origin in the world. */
    double x, y, z;
    /**
     * rotated and moving copy into these, so later changes to the caller's objects do not reach
     * the settings.
     */
    final Quaternionf rotation = new Quaternionf();
    final Vector3f linear = new Vector3f(), angular = new Vector3f();
    public float friction = 0.6F;
    /**
     * Defaults to 0.
     */
    public float restitution;
    /** The density, kg/m³, of boxes added without one. */
    public float density = 1000.0F;
    /** False creates the body asleep. */
    public boolean awake = true;
    /** Whether the body goes through soft terrain. */
    public boolean passesSoftTerrain;

    /** Places the grid origin. */
    public BodySettings at(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
        return this;
    }

    public BodySettings rotated(Quaternionf rotation) {
        // Copies the values; the argument can be reused afterwards.
        this.rotation.set(rotation);
        return this;
    }

    /** The starting velocities, b/s and rad/s. */
    public BodySettings moving(Vector3f linear, Vector3f angular) {
        this.linear.set(linear);
        this.angular.set(angular);
        return this;
    }
}
