package com.brarira.zarith.core.physics;

/**
 * The world's blocks as a {@link PhysicsSpace} sees them: it asks for the blocks around its bodies and turns
 * them into static colliders. Called on the server thread only.
 */
public interface TerrainSource {

    /** The lowest block y, inclusive. */
    int minBuildY();

    /** The build height, exclusive. */
    int maxBuildY();

    /** Whether the column's chunk is loaded; an unloaded column is unknown, not air. */
    boolean isLoaded(int blockX, int blockZ);

    /** A value that changes identity whenever the block changes; compared with {@code ==}. */
    Object stateToken(int x, int y, int z);

    /** Hands each collision box of the block to the sink, in block-local coordinates 0..1. */
    void collisionBoxes(int x, int y, int z, BoxSink sink);

    /** Whether the block is one solid unit cube (never true for soft blocks). */
    boolean isFullCube(int x, int y, int z);

    /** Whether bodies that pass soft terrain go through the block. */
    boolean isSoft(int x, int y, int z);

    /** The block's solver friction, on the same scale as the bodies'. */
    float friction(int x, int y, int z);

    /** Receives one box, block-local. */
    @FunctionalInterface
    interface BoxSink {
        /**
         * Called once for each box; min and max are the box's opposite corners, each between 0 and
         * 1.
         */
        void box(double minX, double minY, double minZ, double maxX, double maxY, double maxZ);
    }
}
