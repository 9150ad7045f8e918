// Stand-in for Minecraft's ChunkSource: chunk views of a level; every chunk is loaded.
package net.minecraft.world.level.chunk;

public abstract class ChunkSource {
	public abstract LevelChunk m_7131_(int x, int z);
}
