/*
 * Builds the physics block entity type and keeps a supplier for it. Callers reach the type through
 * physicsBlock, which works only after bind has stored that supplier.
 */
package com.brarira.zarith;

import com.brarira.zarith.entity.PhysicsBlockEntity;

import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;

public final class ZarithEntities {

	public static final ResourceLocation PHYSICS_BLOCK_ID = Zarith.id("physics_block");

	private static Supplier<EntityType<PhysicsBlockEntity>> physicsBlock;

	private ZarithEntities() {}

	public static EntityType<PhysicsBlockEntity> physicsBlock() {
		// The field starts null, so calling this before bind throws NullPointerException.
		return physicsBlock.get();
	}

	public static void bind(Supplier<EntityType<PhysicsBlockEntity>> physicsBlockType) {
		physicsBlock = physicsBlockType;
	}

	public static EntityType<PhysicsBlockEntity> createPhysicsBlockType() {
		// Builds entities through PhysicsBlockEntity's constructor in the MISC category and
		// finishes with PHYSICS_BLOCK_ID as a namespaced string.
		return EntityType.Builder
				.m_20704_(PhysicsBlockEntity::new, MobCategory.MISC)
				.m_20699_(1.0f, 1.0f)
				.m_20719_()
				.m_20702_(10)
				.m_20717_(1)
				.m_20712_(PHYSICS_BLOCK_ID.toString());
	}
}
