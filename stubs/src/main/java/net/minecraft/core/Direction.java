// Stand-in for Minecraft's Direction: the six block faces, in vanilla order.
package net.minecraft.core;

public enum Direction {
	DOWN(0, -1, 0), UP(0, 1, 0), NORTH(0, 0, -1), SOUTH(0, 0, 1), WEST(-1, 0, 0), EAST(1, 0, 0);

	private final int dx, dy, dz;

	Direction(int dx, int dy, int dz) { this.dx = dx; this.dy = dy; this.dz = dz; }
	public int m_122429_() { return dx; }
	public int m_122430_() { return dy; }
	public int m_122431_() { return dz; }
	public Axis m_122434_() { return dx != 0 ? Axis.X : dy != 0 ? Axis.Y : Axis.Z; }
	public AxisDirection m_122421_() { return dx + dy + dz > 0 ? AxisDirection.POSITIVE : AxisDirection.NEGATIVE; }
	public Direction m_122424_() { return values()[ordinal() ^ 1]; }
	public static Direction m_122372_(float x, float y, float z) { return m_122366_(x, y, z); }
	public static Direction m_122366_(double x, double y, double z) {
		Direction best = NORTH;
		double max = Double.MIN_VALUE;
		for (Direction d : values()) {
			double dot = x * d.dx + y * d.dy + z * d.dz;
			if (dot > max) { max = dot; best = d; }
		}
		return best;
	}
	public static Direction m_122387_(Axis axis, AxisDirection dir) { for (Direction d : values()) if (d.m_122434_() == axis && d.m_122421_() == dir) return d; throw new IllegalArgumentException(); }

	public enum Axis {
		X, Y, Z;

		public double m_6150_(double x, double y, double z) { return this == X ? x : this == Y ? y : z; }
		public int m_7863_(int x, int y, int z) { return this == X ? x : this == Y ? y : z; }
	}

	public enum AxisDirection {
		POSITIVE(1), NEGATIVE(-1);

		private final int step;

		AxisDirection(int step) { this.step = step; }
		public int m_122540_() { return step; }
	}
}
