package com.brarira.zarith.api;

import it.unimi.dsi.fastutil.longs.Long2DoubleOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongSet;
import it.unimi.dsi.fastutil.longs.LongSets;

import net.minecraft.core.Direction;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;

/**
 * Contract for solids that other systems collide with and stand on.
 * Discover instances via {@link ZarithSolids}.
 */
public interface ZarithSolid {

    /** The level this solid lives in. */
    Level solidLevel();

    /** True once despawned/ torn down; queries must skip it. */
    boolean isSolidRemoved();

    /** World AABB used for broad-phase culling. */
    AABB solidBounds();

    /** Whether it physically blocks. */
    boolean isSolid();

    /** Whether queries for this entity skip this solid. Defaults to false. */
    default boolean ignores(Entity entity) {
        return false;
    }

    /**
     * Swept entry of {@code box} moving {@code delta} along {@code axis}: the fraction
     * at which it first touches, or {@link Double#MAX_VALUE} on a miss. The entry face
     * normal is read through {@link #sweepNormalX()} and the other two.
     */
    double sweep(AABB box, Direction.Axis axis, double delta);

    /** Outward face normal of the entry {@link #sweep} reported on the last hit. */
    double sweepNormalX();

    /**
     * Y component of the normal from the last sweep hit.
     */
    double sweepNormalY();

    /**
     * Z component of the normal from the last sweep hit.
     */
    double sweepNormalZ();

    /** Whether {@code mover} penetrates this solid deeper than {@code reference}. */
    boolean deepens(AABB reference, AABB mover);

    /** Whether {@code box} touches this solid. */
    boolean touches(AABB box);

    /** Whether {@code box} overlaps this solid. */
    boolean overlaps(AABB box);

    /**
     * Parametric entry along {@code from → to}, filling {@code normal} with the entry
     * face's outward normal.
     */
    double clip(Vec3 from, Vec3 to, Vector3d normal);

    /** Resistance factor at a world point. */
    float resistanceAt(double x, double y, double z);

    /**
     * The top Y of the shape over block column (x, z), or {@link Double#NaN}
     * when the shape does not cover that column.
     */
    double coverTop(int blockX, int blockZ);

    /** The block columns the shape covers, keyed by packed column. */
    Long2DoubleOpenHashMap cover();

    /** The shape's top surface height at a world XZ, or {@link Double#NaN} where there is none. */
    double topAt(double worldX, double worldZ);

    /**
     * {@link #topAt} sampled at the centre of every covered column, skipping columns
     * without a top.
     */
    default Long2DoubleOpenHashMap shadeTops() {
        Long2DoubleOpenHashMap tops = new Long2DoubleOpenHashMap();
        for (long column : cover().keySet()) {
            // Column keys use the ChunkPos packing; +0.5 samples the block's centre.
            double y = topAt(ChunkPos.m_45592_(column) + 0.5, ChunkPos.m_45602_(column) + 0.5);
            if (!Double.isNaN(y)) {
                tops.put(column, y);
            }
        }
        return tops;
    }

    /** Called when {@code falling} lands on this solid at {@code speed}. */
    void landed(Entity falling, float speed);

    /** Pushes {@code entity} out of this solid, given the carry already applied to it. */
    void pushOut(Entity entity, Vec3 boxCarry);

    /**
     * Advances this client solid one tick. Returns the world displacement to carry
     * {@code rider} by, or {@code null} for none.
     */
    Vec3 clientAdvance(Player rider);

    /** The columns this solid shades; empty by default. */
    default LongSet shadeCells() {
        // This default returns a shared empty set.
        return LongSets.EMPTY_SET;
    }

    /** Whether this solid casts shade at all. Defaults to true. */
    default boolean castsShade() {
        return true;
    }
}
