/*
 * Routes entity movement collision through SolidCollision at three points. The head of collide
 * calls beginMove, collideBoundingBox can be replaced outright, and the vector collide returns
 * goes through afterCollide. A null from either SolidCollision call keeps the vanilla result.
 */
package com.brarira.zarith.mixin;

import com.brarira.zarith.api.SolidCollision;

import java.util.List;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Entity.class)
public abstract class EntityCollisionMixin {

	/**
	 * Cancelling at HEAD means a non-null result skips the vanilla collideBoundingBox body
	 * entirely, for every caller of this static method.
	 */
	@Inject(method = "collideBoundingBox", at = @At("HEAD"), cancellable = true)
	private static void zarith$collideWithSolids(Entity entity, Vec3 movement, AABB box, Level level, List<VoxelShape> shapes, CallbackInfoReturnable<Vec3> cir) {
		Vec3 result = SolidCollision.collide(entity, movement, box, level, shapes);
		if (result != null) {
			cir.setReturnValue(result);
		}
	}

	@Inject(method = "collide", at = @At("HEAD"))
	private void zarith$beginMove(Vec3 movement, CallbackInfoReturnable<Vec3> cir) {
		SolidCollision.beginMove();
	}

	/**
	 * Let solid collision adjust the resolved movement, e.g. on slopes.
	 */
	@Inject(method = "collide", at = @At("RETURN"), cancellable = true)
	private void zarith$slopes(Vec3 movement, CallbackInfoReturnable<Vec3> cir) {
		Vec3 result = SolidCollision.afterCollide((Entity) (Object) this, movement, cir.getReturnValue());
		if (result != null) {
			cir.setReturnValue(result);
		}
	}
}
