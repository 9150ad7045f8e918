// Stand-in for Minecraft's AxeItem: fast on wood, wears when mining, and knows which logs strip into what.
package net.minecraft.world.item;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockState;

public class AxeItem extends Item {
	/**
	 * Only oak log strips here; vanilla's map covers every log and wood kind.
	 */
	protected static final Map<Block, Block> STRIPPABLES = Map.of(Blocks.OAK_LOG, Blocks.STRIPPED_OAK_LOG);
	private final float speed;

	public AxeItem(int maxDamage, float speed) { super(maxDamage); this.speed = speed; }
	@Override public float m_8102_(ItemStack stack, BlockState state) { return state.m_60827_() == SoundType.WOOD ? speed : 1.0F; }
	@Override public boolean m_6813_(ItemStack stack, Level level, BlockState state, BlockPos pos, LivingEntity miner) {
		if (!level.f_46443_ && state.m_60800_(level, pos) != 0.0F) stack.m_41622_(1, miner, e -> e.m_21190_(InteractionHand.MAIN_HAND));
		return true;
	}
}
