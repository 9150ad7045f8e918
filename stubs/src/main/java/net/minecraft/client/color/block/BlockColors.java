// Stand-in for Minecraft's BlockColors: no block is tinted, so every colour is white.
package net.minecraft.client.color.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;

public class BlockColors {
	public int m_92577_(BlockState state, BlockGetter level, BlockPos pos, int tintIndex) { return -1; }
}
