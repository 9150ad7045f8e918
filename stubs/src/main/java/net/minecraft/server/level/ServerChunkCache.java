// Stand-in for Minecraft's ServerChunkCache: chunk views of a server level; every chunk is loaded.
package net.minecraft.server.level;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.chunk.LevelChunk;

public class ServerChunkCache extends ChunkSource {
	private final ServerLevel level;

	public ServerChunkCache(ServerLevel level) { this.level = level; }
	/**
	 * Builds a new chunk on every call and never gives null, unlike vanilla, which gives null for
	 * an unloaded chunk.
	 */
	@Override public LevelChunk m_7131_(int x, int z) { return new LevelChunk(level, new ChunkPos(x, z)); }
}
