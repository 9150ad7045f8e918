// Stand-in for Minecraft's BlockGetter: reads block and fluid states by position.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;

public interface BlockGetter {
	BlockState m_8055_(BlockPos pos);
	default FluidState m_6425_(BlockPos pos) { return m_8055_(pos).m_60819_(); }
}
