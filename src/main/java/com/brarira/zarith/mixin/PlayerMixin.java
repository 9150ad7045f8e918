/*
 * Changes how a player finds ground and hooks the start of the player tick. Both wrapped
 * noCollision calls report free space only when no solid is touched, and the tick hook passes the
 * player to SolidMotion.
 */
package com.brarira.zarith.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.brarira.zarith.api.SolidCollision;
import com.brarira.zarith.api.SolidMotion;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Player.class)
public abstract class PlayerMixin {

	/**
	 * Solids count as ground for the edge back-off and above-ground checks.
	 */
	@WrapOperation(
				method = {"maybeBackOffFromEdge", "isAboveGround"},
				at = @At(value = "INVOKE", target = "Lnet/minecraft/world/level/Level;noCollision(Lnet/minecraft/world/entity/Entity;Lnet/minecraft/world/phys/AABB;)Z"))
	private boolean zarith$solidsAreGround(Level level, Entity entity, AABB box, Operation<Boolean> original) {
		// Space is free only when vanilla finds no collision and the box touches no solid, so any
		// touching solid makes the check false.
		return original.call(level, entity, box) && !SolidCollision.touches(entity, level, box);
	}

	@Inject(method = "tick", at = @At("HEAD"))
	private void zarith$carry(CallbackInfo ci) {
		Player self = (Player) (Object) this;
		// beforeLocalPlayerTick runs only when f_46443_ and m_7578_ both hold; otherwise this hook
		// does nothing.
		if (self.m_9236_().f_46443_ && self.m_7578_()) {
			SolidMotion.beforeLocalPlayerTick(self);
		}
	}
}
