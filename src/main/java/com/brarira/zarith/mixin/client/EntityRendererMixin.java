/*
 * Hooks the return of the entity renderer's sky light lookup so an entity at a given position can
 * be drawn with a darker sky light value taken from SolidShade.
 */
package com.brarira.zarith.mixin.client;

import com.brarira.zarith.client.SolidShade;

import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(EntityRenderer.class)
public abstract class EntityRendererMixin {

    // Lowers the sky light an entity is rendered with when SolidShade reports a darker value.
    @Inject(method = "getSkyLightLevel", at = @At("RETURN"), cancellable = true)
    private void zarith$shadeUnderSolids(Entity entity, BlockPos pos, CallbackInfoReturnable<Integer> cir) {
        int sky = cir.getReturnValueI();
        int shaded = SolidShade.sky(pos, sky);
        // Only a lower value replaces the original, so SolidShade can darken an entity but never
        // brighten it; sky 15 with shaded 4 gives 4, and shaded 15 leaves 15.
        if (shaded < sky) cir.setReturnValue(shaded);
    }
}
