// Stand-in for Minecraft's HoneycombItem: which copper blocks waxing turns into what, and back.
package net.minecraft.world.item;

import com.google.common.collect.BiMap;
import com.google.common.collect.ImmutableBiMap;

import java.util.function.Supplier;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

public class HoneycombItem extends Item {
	/**
	 * Only the four full copper blocks are listed; vanilla also waxes cut copper, slabs and
	 * stairs.
	 */
	public static final Supplier<BiMap<Block, Block>> f_150863_ = () -> ImmutableBiMap.of(Blocks.COPPER_BLOCK, Blocks.WAXED_COPPER_BLOCK, Blocks.EXPOSED_COPPER, Blocks.WAXED_EXPOSED_COPPER, Blocks.WEATHERED_COPPER, Blocks.WAXED_WEATHERED_COPPER, Blocks.OXIDIZED_COPPER, Blocks.WAXED_OXIDIZED_COPPER);
	public static final Supplier<BiMap<Block, Block>> f_150864_ = () -> f_150863_.get().inverse();

	public HoneycombItem() { super(0); }
}
