/*
 * Invokers call FireBlock's getBurnOdds and getIgniteOdds for a BlockState on a FireBlock cast to
 * this interface.
 */
package com.brarira.zarith.mixin;

import net.minecraft.world.level.block.FireBlock;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/**
 * Exposes vanilla's fire burn and ignite odds.
 */
@Mixin(FireBlock.class)
public interface FireBlockAccessor {

	@Invoker("getBurnOdds")
	int zarith$burnOdds(BlockState state);

	@Invoker("getIgniteOdds")
	int zarith$igniteOdds(BlockState state);
}
