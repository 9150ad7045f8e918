/*
 * Cast a LivingEntity to this interface to read its jumping field through a Mixin-generated
 * getter.
 */
package com.brarira.zarith.mixin;

import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Reads the protected jumping flag.
 */
@Mixin(LivingEntity.class)
public interface LivingEntityAccessor {

	@Accessor("jumping")
	boolean zarith$jumping();
}
