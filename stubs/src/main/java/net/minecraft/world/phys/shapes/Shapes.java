// Stand-in for Minecraft's Shapes: shape factories, overlap tests and per-axis collision.
package net.minecraft.world.phys.shapes;

import java.util.List;

import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;

public final class Shapes {
	private static final VoxelShape EMPTY = new VoxelShape(List.of());
	private static final VoxelShape BLOCK = new VoxelShape(List.of(new AABB(0, 0, 0, 1, 1, 1)));

	private Shapes() {}
	public static VoxelShape m_83040_() { return EMPTY; }
	public static VoxelShape m_83144_() { return BLOCK; }
	public static VoxelShape m_83064_(AABB box) { return m_83048_(box.f_82288_, box.f_82289_, box.f_82290_, box.f_82291_, box.f_82292_, box.f_82293_); }
	/**
	 * Inverted bounds give the empty shape here, where Minecraft throws IllegalArgumentException.
	 */
	public static VoxelShape m_83048_(double x1, double y1, double z1, double x2, double y2, double z2) { return x2 - x1 < 1.0E-7 || y2 - y1 < 1.0E-7 || z2 - z1 < 1.0E-7 ? EMPTY : new VoxelShape(List.of(new AABB(x1, y1, z1, x2, y2, z2))); }
	public static boolean m_83157_(VoxelShape a, VoxelShape b, BooleanOp op) {
		// Minecraft accepts any operation here, but this stub throws for all but AND.
		if (op != BooleanOp.f_82689_) throw new UnsupportedOperationException("only AND");
		for (AABB x : a.boxes) for (AABB y : b.boxes) if (x.m_82381_(y)) return true;
		return false;
	}
	public static double m_193135_(Direction.Axis axis, AABB box, Iterable<VoxelShape> shapes, double move) {
		for (VoxelShape shape : shapes) {
			if (Math.abs(move) < 1.0E-7) return 0.0;
			move = shape.m_83259_(axis, box, move);
		}
		return move;
	}

	public interface DoubleLineConsumer {
		void m_83161_(double minX, double minY, double minZ, double maxX, double maxY, double maxZ);
	}
}
