// Stand-in for Minecraft's BooleanOp: how two shapes combine (only AND is used).
package net.minecraft.world.phys.shapes;

public interface BooleanOp {
	/**
	 * Only AND exists here; Minecraft's BooleanOp defines more operations.
	 */
	BooleanOp f_82689_ = (a, b) -> a && b;

	boolean m_82701_(boolean a, boolean b);
}
