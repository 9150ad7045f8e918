package com.brarira.zarith.core.physics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A body's shape as boxes in its grid frame. Each box reads as centre [0..2], half extent [3..5], density [6]
 * (0 = the body's default) and collides [7] (1 or 0; a box that does not collide only adds mass). Not changed
 * once handed out.
 */
public final class BodyShape {

    private final List<float[]> boxes = new ArrayList<>();

    /** A single box with the given half extents, centred on the origin. */
    public static BodyShape box(float halfX, float halfY, float halfZ) {
        // box(1, 1, 1) spans -1..1 on each axis, a cube two blocks wide.
        return new BodyShape().add(-halfX, -halfY, -halfZ, halfX, halfY, halfZ);
    }

    /** Adds a colliding box of the body's default density. */
    public BodyShape add(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
        return add(minX, minY, minZ, maxX, maxY, maxZ, 0.0F, true);
    }

    public BodyShape add(double minX, double minY, double minZ, double maxX, double maxY, double maxZ,
                         float density, boolean collides) {
        // Min and max may come in either order; abs keeps half extents positive. Example: x from 0
        // to 3 gives centre 1.5 and half extent 1.5.
        boxes.add(new float[]{
                (float) ((minX + maxX) * 0.5), (float) ((minY + maxY) * 0.5), (float) ((minZ + maxZ) * 0.5),
                (float) (Math.abs(maxX - minX) * 0.5), (float) (Math.abs(maxY - minY) * 0.5),
                (float) (Math.abs(maxZ - minZ) * 0.5), density, collides ? 1.0F : 0.0F});
        return this;
    }

    public List<float[]> boxes() {
        // A read-only view; the arrays inside are still writable and must be left as they are.
        return Collections.unmodifiableList(boxes);
    }

    /** The summed volume of the boxes, m³. */
    public double volume() {
        double volume = 0.0;
        // Eight times the half extents' product; overlapping boxes count twice and boxes that only
        // add mass count too.
        for (float[] b : boxes) volume += 8.0 * b[3] * b[4] * b[5];
        return volume;
    }
}
