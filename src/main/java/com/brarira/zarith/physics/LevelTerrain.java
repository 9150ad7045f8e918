package com.brarira.zarith.physics;

import com.brarira.zarith.core.physics.TerrainSource;
import com.brarira.zarith.group.BlockGroupEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;

/**
 * {@link TerrainSource} backed by a server level's block states, read on demand. The last
 * looked-up chunk is cached for the current game tick.
 */
final class LevelTerrain implements TerrainSource {

    private final ServerLevel level;
    private final BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
    private LevelChunk chunk;
    private long chunkKey = Long.MIN_VALUE;
    private long chunkTime = Long.MIN_VALUE;

    LevelTerrain(ServerLevel level) {
        this.level = level;
    }

    /** Block state at a position; unloaded chunks read as air. */
    private BlockState stateAt(int x, int y, int z) {
        // Chunk x goes in the high 32 bits and chunk z in the low 32, masked so a negative z does
        // not overwrite x.
        long key = ((long) (x >> 4) << 32) | ((z >> 4) & 0xFFFFFFFFL);
        long time = level.m_46467_();
        // The cached chunk is refreshed on a new tick as well, so a chunk that loaded or unloaded
        // since is not kept.
        if (key != chunkKey || time != chunkTime) {
            chunk = level.m_7726_().m_7131_(x >> 4, z >> 4); // null when the chunk isn't loaded
            chunkKey = key;
            chunkTime = time;
        }
        // Unloaded chunks read as air.
        if (chunk == null) return Blocks.f_50016_.m_49966_();
        // pos is a shared mutable position, so the caller must use it before the next lookup.
        return chunk.m_8055_(pos.m_122178_(x, y, z));
    }

    @Override
    public int minBuildY() {
        return level.m_141937_();
    }

    @Override
    public int maxBuildY() {
        return level.m_151558_();
    }

    @Override
    public boolean isLoaded(int blockX, int blockZ) {
        return level.m_7232_(blockX >> 4, blockZ >> 4);
    }

    @Override
    public Object stateToken(int x, int y, int z) {
        // Identity comparison is valid because vanilla block states are interned.
        return stateAt(x, y, z); // vanilla states are interned — identity is the right equality
    }

    @Override
    public void collisionBoxes(int x, int y, int z, BoxSink sink) {
        BlockState state = stateAt(x, y, z);
        // Air adds no boxes.
        if (state.m_60795_()) return;
        // The boxes come from the real level and position, unlike the cached shapes in
        // BlockBodies, so they can depend on the surroundings.
        state.m_60812_(level, pos.m_122178_(x, y, z)).m_83286_(sink::box);
    }

    // Soft terrain never counts as a full cube.
    @Override
    public boolean isFullCube(int x, int y, int z) {
        BlockState state = stateAt(x, y, z);
        return !state.m_60795_()
                && !state.m_204336_(BlockGroupEntity.SOFT_TERRAIN)
                && state.m_60838_(level, pos.m_122178_(x, y, z));
    }

    @Override
    public boolean isSoft(int x, int y, int z) {
        return stateAt(x, y, z).m_204336_(BlockGroupEntity.SOFT_TERRAIN);
    }

    @Override
    public float friction(int x, int y, int z) {
        return BlockBodies.friction(stateAt(x, y, z).m_60734_().m_49958_());
    }
}
