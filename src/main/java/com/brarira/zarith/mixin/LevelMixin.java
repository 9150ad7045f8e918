/*
 * Implements ZarithSolids.Holder on Level, backing zarith$solids with a per-instance field, and
 * post-processes isRainingAt with SolidCover.shelters.
 */
package com.brarira.zarith.mixin;

import com.brarira.zarith.api.SolidCover;
import com.brarira.zarith.api.SolidIndex;
import com.brarira.zarith.api.ZarithSolids;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Gives every level its own solid index.
 */
@Mixin(Level.class)
public abstract class LevelMixin implements ZarithSolids.Holder {

	/**
	 * Created with the level and never reassigned, so every zarith$solids call returns the same
	 * index.
	 */
	@Unique
	private final SolidIndex zarith$index = new SolidIndex();

	@Override
	public SolidIndex zarith$solids() {
		return zarith$index;
	}

	/**
	 * It doesn't rain at positions sheltered by a solid.
	 */
	@Inject(method = "isRainingAt", at = @At("RETURN"), cancellable = true)
	private void zarith$shelteredBySolids(BlockPos pos, CallbackInfoReturnable<Boolean> cir) {
		// Shelters is asked only when rain was reported, so a solid can turn rain off but never
		// on.
		if (cir.getReturnValueZ() && SolidCover.shelters((Level) (Object) this, pos)) {
			cir.setReturnValue(false);
		}
	}
}
