// Stand-in for Minecraft's LevelChunk: a view of one chunk column of a level.
package net.minecraft.world.level.chunk;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public class LevelChunk implements BlockGetter {
	private final Level level;
	private final ChunkPos pos;

	public LevelChunk(Level level, ChunkPos pos) { this.level = level; this.pos = pos; }
	public ChunkPos m_7697_() { return pos; }
	/**
	 * Reads any position through the level; vanilla reads only this chunk.
	 */
	@Override public BlockState m_8055_(BlockPos p) { return level.m_8055_(p); }
}
