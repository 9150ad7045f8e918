// Stand-in for Minecraft's BaseFireBlock: where fire may go and which fire it is.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public abstract class BaseFireBlock extends Block {
	protected BaseFireBlock(Properties properties) { super(properties); }
	/**
	 * Always plain fire; vanilla gives soul fire above soul-fire base blocks.
	 */
	public static BlockState m_49245_(BlockGetter level, BlockPos pos) { return Blocks.f_50083_.m_49966_(); }
	public static boolean m_49255_(Level level, BlockPos pos, Direction direction) { return level.m_8055_(pos).m_60795_() && ((FireBlock) Blocks.f_50083_).canSurvive(level, pos); }
}
