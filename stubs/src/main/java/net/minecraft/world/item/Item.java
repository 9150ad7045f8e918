// Stand-in for Minecraft's Item: an item kind with its durability.
package net.minecraft.world.item;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public class Item implements ItemLike {
	private final int maxDamage;

	public Item(int maxDamage) { this.maxDamage = maxDamage; }
	@Override public Item m_5456_() { return this; }
	public int m_41462_() { return maxDamage; }
	public float m_8102_(ItemStack stack, BlockState state) { return 1.0F; }
	/**
	 * Always returns true here, where vanilla Item returns false.
	 */
	public boolean m_6813_(ItemStack stack, Level level, BlockState state, BlockPos pos, LivingEntity miner) { return true; }
	@Override public String toString() { return String.valueOf(BuiltInRegistries.ITEM.m_7981_(this)); }
}
