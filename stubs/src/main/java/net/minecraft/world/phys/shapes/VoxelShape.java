// Stand-in for Minecraft's VoxelShape: a shape kept as a list of boxes.
package net.minecraft.world.phys.shapes;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;

public class VoxelShape {
	final List<AABB> boxes;

	VoxelShape(List<AABB> boxes) { this.boxes = boxes; }
	public boolean m_83281_() { return boxes.isEmpty(); }
	public AABB m_83215_() {
		if (boxes.isEmpty()) throw new UnsupportedOperationException("No bounds for empty shape.");
		AABB b = boxes.get(0);
		for (AABB o : boxes) b = b.m_82367_(o);
		return b;
	}
	/**
	 * Returns the boxes exactly as built, while Minecraft derives them from its voxel grid, so
	 * they may come out merged.
	 */
	public List<AABB> m_83299_() { return new ArrayList<>(boxes); }
	public void m_83286_(Shapes.DoubleLineConsumer out) { for (AABB b : boxes) out.m_83161_(b.f_82288_, b.f_82289_, b.f_82290_, b.f_82291_, b.f_82292_, b.f_82293_); }
	public VoxelShape m_83216_(double x, double y, double z) { List<AABB> moved = new ArrayList<>(boxes.size()); for (AABB b : boxes) moved.add(b.m_82386_(x, y, z)); return new VoxelShape(moved); }

	public double m_83259_(Direction.Axis axis, AABB box, double move) {
		for (AABB s : boxes) {
			if (Math.abs(move) < 1.0E-7) return 0.0;
			boolean overlap = true;
			for (Direction.Axis other : Direction.Axis.values()) {
				if (other != axis && !(s.m_82374_(other) > box.m_82340_(other) + 1.0E-7 && s.m_82340_(other) < box.m_82374_(other) - 1.0E-7)) overlap = false;
			}
			if (!overlap) continue;
			if (move > 0 && s.m_82340_(axis) >= box.m_82374_(axis) - 1.0E-7) move = Math.min(move, s.m_82340_(axis) - box.m_82374_(axis));
			else if (move < 0 && s.m_82374_(axis) <= box.m_82340_(axis) + 1.0E-7) move = Math.max(move, s.m_82374_(axis) - box.m_82340_(axis));
		}
		return move;
	}
	@Override public String toString() { return "VoxelShape" + boxes; }
}
