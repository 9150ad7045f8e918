package com.brarira.zarith.physics;

import com.brarira.zarith.group.BlockGroupEntity;

import net.minecraft.world.phys.Vec3;

/**
 * Mixin surface for arrows so they can be held stuck inside a
 * {@link BlockGroupEntity}.
 */
public interface StuckArrow {
    /**
     * Solid the arrow is stuck in, if any.
     */
    BlockGroupEntity zarith$holder();

    /** Assign or clear the holder. */
    void zarith$setHolder(BlockGroupEntity holder);

    /**
     * Whether the arrow counts as lodged.
     */
    boolean zarith$inGround();

    void zarith$pin();

    /**
     * Frees the arrow at the given position.
     */
    void zarith$release(Vec3 pos);
}
