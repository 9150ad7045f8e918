/*
 * Hooks the return of a block state's shade brightness so SolidShade can darken faces at positions
 * it reports as occupied.
 */
package com.brarira.zarith.mixin.client;

import com.brarira.zarith.client.SolidShade;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockBehaviour;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(BlockBehaviour.BlockStateBase.class)
public abstract class ShadeBrightnessMixin {

    // Caps the shade brightness at 0.2 for positions SolidShade reports as occupied.
    @Inject(method = "getShadeBrightness", at = @At("RETURN"), cancellable = true)
    private void zarith$shadeBesideSolids(BlockGetter level, BlockPos pos, CallbackInfoReturnable<Float> cir) {
        // The 0.2 comparison runs first, so SolidShade.occupied is queried only when the result
        // could change; a returned 0.15 stays 0.15, while 0.8 at an occupied position becomes 0.2.
        if (cir.getReturnValueF() > 0.2f && SolidShade.occupied(pos)) cir.setReturnValue(0.2f);
    }
}
