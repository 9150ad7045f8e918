// Stand-in for Minecraft's ChunkPos: a chunk column and its long packing.
package net.minecraft.world.level;

public class ChunkPos {
	public final int f_45578_;
	public final int f_45579_;

	public ChunkPos(int x, int z) { f_45578_ = x; f_45579_ = z; }
	public static long m_45589_(int x, int z) { return (long) x & 0xFFFFFFFFL | ((long) z & 0xFFFFFFFFL) << 32; }
	public static int m_45592_(long packed) { return (int) (packed & 0xFFFFFFFFL); }
	public static int m_45602_(long packed) { return (int) (packed >>> 32 & 0xFFFFFFFFL); }
}
