// Stand-in for Minecraft's BlockPos: an immutable block position, with vanilla's long packing.
package net.minecraft.core;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.util.Mth;

public class BlockPos extends Vec3i {
	public static final BlockPos f_121853_ = new BlockPos(0, 0, 0);

	public BlockPos(int x, int y, int z) { super(x, y, z); }
	public static BlockPos m_274561_(double x, double y, double z) { return new BlockPos(Mth.m_14107_(x), Mth.m_14107_(y), Mth.m_14107_(z)); }
	public static BlockPos m_274446_(Position p) { return m_274561_(p.m_7096_(), p.m_7098_(), p.m_7094_()); }
	public static long m_121882_(int x, int y, int z) { return ((long) x & 0x3FFFFFFL) << 38 | ((long) z & 0x3FFFFFFL) << 12 | (long) y & 0xFFFL; }
	public static int m_121983_(long p) { return (int) (p >> 38); }
	public static int m_122008_(long p) { return (int) (p << 52 >> 52); }
	public static int m_122015_(long p) { return (int) (p << 26 >> 38); }
	public static BlockPos m_122022_(long p) { return new BlockPos(m_121983_(p), m_122008_(p), m_122015_(p)); }
	public static long m_121910_(long p, int dx, int dy, int dz) { return m_121882_(m_121983_(p) + dx, m_122008_(p) + dy, m_122015_(p) + dz); }
	public long m_121878_() { return m_121882_(x, y, z); }
	/**
	 * Builds a list of new positions with y outermost, then z, then x; the game's method yields
	 * one reused mutable position, with z outermost, then y, then x.
	 */
	public static Iterable<BlockPos> m_121940_(BlockPos a, BlockPos b) {
		List<BlockPos> out = new ArrayList<>();
		for (int py = Math.min(a.y, b.y); py <= Math.max(a.y, b.y); py++)
			for (int pz = Math.min(a.z, b.z); pz <= Math.max(a.z, b.z); pz++)
				for (int px = Math.min(a.x, b.x); px <= Math.max(a.x, b.x); px++) out.add(new BlockPos(px, py, pz));
		return out;
	}
	public BlockPos m_7918_(int dx, int dy, int dz) { return dx == 0 && dy == 0 && dz == 0 ? this : new BlockPos(x + dx, y + dy, z + dz); }
	public BlockPos m_121945_(Direction d) { return m_7918_(d.m_122429_(), d.m_122430_(), d.m_122431_()); }
	public BlockPos m_7494_() { return m_121945_(Direction.UP); }
	public BlockPos m_7495_() { return m_121945_(Direction.DOWN); }
	public BlockPos m_122012_() { return m_121945_(Direction.NORTH); }
	public BlockPos m_122019_() { return m_121945_(Direction.SOUTH); }
	public BlockPos m_122024_() { return m_121945_(Direction.WEST); }
	public BlockPos m_122029_() { return m_121945_(Direction.EAST); }
	public BlockPos m_7949_() { return this; }

	public static class MutableBlockPos extends BlockPos {
		public MutableBlockPos() { this(0, 0, 0); }
		public MutableBlockPos(int x, int y, int z) { super(x, y, z); }
		public MutableBlockPos m_122178_(int x, int y, int z) { this.x = x; this.y = y; this.z = z; return this; }
		public MutableBlockPos m_122159_(Vec3i p, Direction d) { return m_122178_(p.m_123341_() + d.m_122429_(), p.m_123342_() + d.m_122430_(), p.m_123343_() + d.m_122431_()); }
		public MutableBlockPos m_122173_(Direction d) { return m_122178_(x + d.m_122429_(), y + d.m_122430_(), z + d.m_122431_()); }
		@Override public BlockPos m_7918_(int dx, int dy, int dz) { return new BlockPos(x + dx, y + dy, z + dz); }
		@Override public BlockPos m_7949_() { return new BlockPos(x, y, z); }
	}
}
