// Stand-in for Minecraft's EntityType: an entity kind with its factory and size, and the vanilla kinds the stand-in game spawns.
package net.minecraft.world.entity;

import java.util.Optional;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.entity.projectile.LargeFireball;
import net.minecraft.world.entity.projectile.SmallFireball;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.entity.EntityTypeTest;

public class EntityType<T extends Entity> implements EntityTypeTest<Entity, T> {
	public static final EntityType<Arrow> ARROW = register("arrow", Builder.m_20704_(Arrow::new, MobCategory.MISC).m_20699_(0.5F, 0.5F));
	public static final EntityType<ItemEntity> ITEM = register("item", Builder.<ItemEntity>m_20704_(ItemEntity::new, MobCategory.MISC).m_20699_(0.25F, 0.25F));
	public static final EntityType<LightningBolt> LIGHTNING_BOLT = register("lightning_bolt", Builder.m_20704_(LightningBolt::new, MobCategory.MISC).m_20699_(0.0F, 0.0F));
	public static final EntityType<LargeFireball> FIREBALL = register("fireball", Builder.m_20704_(LargeFireball::new, MobCategory.MISC).m_20699_(1.0F, 1.0F));
	public static final EntityType<SmallFireball> SMALL_FIREBALL = register("small_fireball", Builder.m_20704_(SmallFireball::new, MobCategory.MISC).m_20699_(0.3125F, 0.3125F));
	public static final EntityType<Zombie> ZOMBIE = register("zombie", Builder.m_20704_(Zombie::new, MobCategory.MONSTER).m_20699_(0.6F, 1.95F));
	public static final EntityType<Player> PLAYER = register("player", Builder.<Player>m_20704_((type, level) -> null, MobCategory.MISC).m_20699_(0.6F, 1.8F));
	private final EntityFactory<T> factory;
	private final MobCategory category;
	private final float width;
	private final float height;
	private final boolean fireImmune;
	private final String id;

	private EntityType(EntityFactory<T> factory, MobCategory category, float width, float height, boolean fireImmune, String id) { this.factory = factory; this.category = category; this.width = width; this.height = height; this.fireImmune = fireImmune; this.id = id; }
	private static <T extends Entity> EntityType<T> register(String id, Builder<T> builder) { return Registry.m_122965_(BuiltInRegistries.ENTITY_TYPE, new ResourceLocation(id), builder.m_20712_("minecraft:" + id)); }
	public T m_20615_(Level level) { return factory.create(this, level); }
	public static Optional<Entity> m_20642_(CompoundTag tag, Level level) {
		EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.m_7745_(ResourceLocation.m_135820_(tag.m_128461_("id")));
		Entity e = type == null ? null : type.m_20615_(level);
		if (e != null) e.m_20258_(tag);
		return Optional.ofNullable(e);
	}
	public float m_20678_() { return width; }
	public float m_20679_() { return height; }
	public boolean m_20672_() { return fireImmune; }
	public MobCategory m_20674_() { return category; }
	@SuppressWarnings("unchecked")
	@Override public T m_141992_(Entity entity) { return entity.m_6095_() == this ? (T) entity : null; }
	@Override public Class<? extends Entity> m_142225_() { return Entity.class; }
	@Override public String toString() { return id; }

	public interface EntityFactory<T extends Entity> {
		T create(EntityType<T> type, Level level);
	}

	public static class Builder<T extends Entity> {
		private final EntityFactory<T> factory;
		private final MobCategory category;
		private float width = 0.6F;
		private float height = 1.8F;
		private boolean fireImmune;

		private Builder(EntityFactory<T> factory, MobCategory category) { this.factory = factory; this.category = category; }
		public static <T extends Entity> Builder<T> m_20704_(EntityFactory<T> factory, MobCategory category) { return new Builder<>(factory, category); }
		public Builder<T> m_20699_(float width, float height) { this.width = width; this.height = height; return this; }
		public Builder<T> m_20719_() { fireImmune = true; return this; }
		/**
		 * The range argument is ignored and nothing is stored, unlike the real builder, whose
		 * setter keeps the value for the built type.
		 */
		public Builder<T> m_20702_(int range) { return this; }
		/**
		 * The interval argument is ignored as well, whereas the real builder records it on the
		 * type it builds.
		 */
		public Builder<T> m_20717_(int interval) { return this; }
		public EntityType<T> m_20712_(String id) { return new EntityType<>(factory, category, width, height, fireImmune, id); }
	}
}
