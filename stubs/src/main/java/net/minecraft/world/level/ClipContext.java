// Stand-in for Minecraft's ClipContext: a ray from one point to another and which shapes it meets.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class ClipContext {
	private final Vec3 from;
	private final Vec3 to;
	private final Block block;
	private final Fluid fluid;

	/**
	 * The entity is ignored; vanilla builds a collision context from it for shape queries.
	 */
	public ClipContext(Vec3 from, Vec3 to, Block block, Fluid fluid, Entity entity) { this.from = from; this.to = to; this.block = block; this.fluid = fluid; }
	public Vec3 m_45702_() { return from; }
	public Vec3 m_45693_() { return to; }
	public VoxelShape m_45694_(BlockState state, BlockGetter level, BlockPos pos) { return block == Block.COLLIDER ? state.m_60812_(level, pos) : state.m_60808_(level, pos); }
	public VoxelShape m_45698_(FluidState state, BlockGetter level, BlockPos pos) { return fluid == Fluid.ANY && !state.m_76178_() ? Shapes.m_83048_(0, 0, 0, 1, state.m_76155_(level, pos), 1) : Shapes.m_83040_(); }

	public enum Block { COLLIDER, OUTLINE }

	/**
	 * Vanilla also has SOURCE_ONLY and WATER.
	 */
	public enum Fluid { NONE, ANY }
}
