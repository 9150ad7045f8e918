/*
 * Static accessor for AxeItem's STRIPPABLES field; Mixin supplies the body, so the AssertionError
 * is not reached once applied.
 */
package com.brarira.zarith.mixin;

import java.util.Map;

import net.minecraft.world.item.AxeItem;
import net.minecraft.world.level.block.Block;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Exposes vanilla's strippable block map.
 */
@Mixin(AxeItem.class)
public interface AxeItemAccessor {

	@Accessor("STRIPPABLES")
	static Map<Block, Block> zarith$strippables() {
		throw new AssertionError();
	}
}
