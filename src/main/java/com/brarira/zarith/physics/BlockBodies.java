package com.brarira.zarith.physics;

import com.brarira.zarith.core.physics.BodySettings;
import com.brarira.zarith.core.physics.BodyShape;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.VoxelShape;

/** Builds {@link BodyShape}s from block collision boxes, cached per blockstate. */
public final class BlockBodies {

    // Shapes with more boxes than this are reduced to their single bounding box.
    private static final int MAX_BOXES = 8;

    /**
     * Concurrent map, so computeIfAbsent may be used from more than one thread.
     */
    private static final Map<BlockState, BodyShape> SHAPES = new ConcurrentHashMap<>();

    private BlockBodies() {
    }

    /** Cached body shape for a block state, centred on the block centre (boxes shifted by -0.5). */
    public static BodyShape shapeOf(BlockState state) {
        return SHAPES.computeIfAbsent(state, BlockBodies::buildShape);
    }

    private static BodyShape buildShape(BlockState state) {
        // The collision shape is preferred; the outline shape is used only when there is no
        // collision shape.
        VoxelShape shape = state.m_60812_(EmptyBlockGetter.INSTANCE, BlockPos.f_121853_);
        if (shape.m_83281_()) {
            shape = state.m_60808_(EmptyBlockGetter.INSTANCE, BlockPos.f_121853_);
        }
        if (shape.m_83281_()) {
            // No shape at all → small proxy box.
            return BodyShape.box(0.25f, 0.25f, 0.25f);
        }

        BodyShape body = new BodyShape();
        // Above MAX_BOXES, one box covering the whole shape replaces the parts, keeping the body
        // size small.
        if (shape.m_83299_().size() > MAX_BOXES) {
            AABB b = shape.m_83215_();
            return body.add(b.f_82288_ - 0.5, b.f_82289_ - 0.5, b.f_82290_ - 0.5,
                    b.f_82291_ - 0.5, b.f_82292_ - 0.5, b.f_82293_ - 0.5);
        }
        shape.m_83286_((x0, y0, z0, x1, y1, z1) ->
                body.add(x0 - 0.5, y0 - 0.5, z0 - 0.5, x1 - 0.5, y1 - 0.5, z1 - 0.5));
        return body;
    }

    /** The block-local bounds of the body shape (same -0.5 shift as {@link #shapeOf}). */
    public static AABB localBounds(BlockState state) {
        // Starts inverted (min 0.5, max -0.5) so the first box sets the bounds; a shape with no
        // boxes would give an inverted AABB.
        double minX = 0.5, minY = 0.5, minZ = 0.5, maxX = -0.5, maxY = -0.5, maxZ = -0.5;
        for (float[] b : shapeOf(state).boxes()) {
            // Boxes are read as centre in [0..2] and half-extent in [3..5], so min is centre minus
            // half-extent.
            minX = Math.min(minX, b[0] - b[3]);
            minY = Math.min(minY, b[1] - b[4]);
            minZ = Math.min(minZ, b[2] - b[5]);
            maxX = Math.max(maxX, b[0] + b[3]);
            maxY = Math.max(maxY, b[1] + b[4]);
            maxZ = Math.max(maxZ, b[2] + b[5]);
        }
        return new AABB(minX, minY, minZ, maxX, maxY, maxZ);
    }

    /**
     * Density scaled from the block's hardness. Unbreakable blocks (negative hardness) are read
     * as hardness 50. Clamped to {@code 100..3000}.
     */
    public static float density(BlockState state) {
        float hardness = state.m_60734_().m_155943_();
        if (hardness < 0) hardness = 50.0f;
        // For example, hardness 1.5 gives 250 + 525 = 775; unbreakable gives 250 + 17500, clamped
        // to 3000.
        return clamp(250.0f + hardness * 350.0f, 100.0f, 3000.0f);
    }

    /** Stamp the block-derived material values onto a body's settings. */
    public static void configure(BodySettings settings, BlockState state) {
        settings.density = density(state);
        settings.friction = friction(state.m_60734_().m_49958_());
        settings.restitution = 0.1f;
    }

    /** Solver friction from the vanilla block slipperiness. */
    public static float friction(float slipperiness) {
        // For example, slipperiness 0.6 gives 0.6; ice at 0.98 gives 0.03, just above the 0.02
        // floor.
        return clamp((1.0f - slipperiness) * 1.5f, 0.02f, 1.0f);
    }

    private static float clamp(float v, float lo, float hi) {
        return Math.max(lo, Math.min(hi, v));
    }
}
