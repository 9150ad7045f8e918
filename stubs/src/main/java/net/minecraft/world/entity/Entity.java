// Stand-in for Minecraft's Entity: position, motion, box, ids, removal, riding, fire, saving, and movement with vanilla block collision.
package net.minecraft.world.entity;

import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.FluidTags;
import net.minecraft.tags.TagKey;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.entity.EntityInLevelCallback;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public abstract class Entity {
	private static final AtomicInteger ENTITY_COUNTER = new AtomicInteger();
	private static double viewScale = 1.0;
	private final EntityType<?> type;
	private Level level;
	private int id = ENTITY_COUNTER.incrementAndGet();
	private UUID uuid = UUID.randomUUID();
	public final RandomSource f_19796_ = RandomSource.m_216327_();
	public int f_19797_;
	protected final SynchedEntityData f_19804_;
	public boolean f_19794_;
	public boolean f_19850_ = true;
	public double f_19854_;
	public double f_19855_;
	public double f_19856_;
	public float f_19859_;
	public float f_19860_;
	public boolean horizontalCollision;
	public boolean f_19863_;
	public float f_19789_;
	private Vec3 position = Vec3.f_82478_;
	private Vec3 deltaMovement = Vec3.f_82478_;
	private AABB bb;
	private float yRot;
	private float xRot;
	private boolean onGround;
	private boolean wasTouchingWater;
	private boolean inLava;
	private boolean shiftKeyDown;
	private boolean glowing;
	private float maxUpStep;
	private int remainingFireTicks = -1;
	private RemovalReason removalReason;
	private EntityInLevelCallback levelCallback = EntityInLevelCallback.f_156799_;
	private Entity vehicle;
	private final List<Entity> passengers = new ArrayList<>();

	public Entity(EntityType<?> type, Level level) {
		this.type = type;
		this.level = level;
		this.f_19804_ = new SynchedEntityData(this);
		m_8097_();
		m_6034_(0.0, 0.0, 0.0);
	}

	protected abstract void m_8097_();
	protected abstract void m_7378_(CompoundTag tag);
	protected abstract void m_7380_(CompoundTag tag);
	public EntityType<?> m_6095_() { return type; }
	public Level m_9236_() { return level; }
	public int m_19879_() { return id; }
	public void m_20234_(int id) { this.id = id; }
	public UUID m_20148_() { return uuid; }
	public void m_20084_(UUID uuid) { this.uuid = uuid; }
	public SynchedEntityData m_20088_() { return f_19804_; }

	// Position, rotation, motion and box
	public Vec3 m_20182_() { return position; }
	public BlockPos m_20183_() { return BlockPos.m_274446_(position); }
	public double m_20185_() { return position.f_82479_; }
	public double m_20186_() { return position.f_82480_; }
	public double m_20189_() { return position.f_82481_; }
	public void m_20343_(double x, double y, double z) { if (position.f_82479_ != x || position.f_82480_ != y || position.f_82481_ != z) { position = new Vec3(x, y, z); levelCallback.m_142044_(); } }
	public void m_6034_(double x, double y, double z) { m_20343_(x, y, z); m_20011_(m_142242_()); }
	public void m_20011_(AABB box) { bb = box; }
	protected AABB m_142242_() { double w = type.m_20678_() / 2.0; return new AABB(position.f_82479_ - w, position.f_82480_, position.f_82481_ - w, position.f_82479_ + w, position.f_82480_ + type.m_20679_(), position.f_82481_ + w); }
	public AABB m_20191_() { return bb; }
	public float getBbWidth() { return type.m_20678_(); }
	public float getBbHeight() { return type.m_20679_(); }
	public float m_20192_() { return type.m_20679_() * 0.85F; }
	public float m_146908_() { return yRot; }
	public float m_146909_() { return xRot; }
	/**
	 * Non-finite angles are stored here, while vanilla logs and discards them.
	 */
	public void m_146922_(float yRot) { this.yRot = yRot; }
	public void m_146926_(float xRot) { this.xRot = xRot; }
	public void m_146867_() { f_19854_ = m_20185_(); f_19855_ = m_20186_(); f_19856_ = m_20189_(); f_19859_ = yRot; f_19860_ = xRot; }
	public void m_7678_(double x, double y, double z, float yRot, float xRot) { m_146922_(yRot); m_146926_(xRot); m_6034_(x, y, z); m_146867_(); }
	public Vec3 m_20184_() { return deltaMovement; }
	public void m_20256_(Vec3 v) { deltaMovement = v; }
	public void m_20334_(double x, double y, double z) { m_20256_(new Vec3(x, y, z)); }
	public void m_5997_(double x, double y, double z) { m_20256_(deltaMovement.m_82520_(x, y, z)); }
	public Vec3 m_146892_() { return new Vec3(m_20185_(), m_20186_() + m_20192_(), m_20189_()); }
	public Vec3 m_20299_(float partial) { return new Vec3(f_19854_ + (m_20185_() - f_19854_) * partial, f_19855_ + (m_20186_() - f_19855_) * partial + m_20192_(), f_19856_ + (m_20189_() - f_19856_) * partial); }
	public Vec3 m_20154_() { return m_20171_(xRot, yRot); }
	public Vec3 m_20252_(float partial) { return m_20171_(partial == 1.0F ? xRot : f_19860_ + (xRot - f_19860_) * partial, partial == 1.0F ? yRot : f_19859_ + (yRot - f_19859_) * partial); }
	protected final Vec3 m_20171_(float xRot, float yRot) {
		float x = xRot * ((float) Math.PI / 180F), y = -yRot * ((float) Math.PI / 180F);
		float cy = Mth.m_14089_(y), sy = Mth.m_14031_(y), cx = Mth.m_14089_(x), sx = Mth.m_14031_(x);
		return new Vec3(sy * cx, -sx, cy * cx);
	}
	public double m_20280_(Entity e) { return position.m_82557_(e.position); }

	// State
	public boolean m_20096_() { return onGround; }
	public void m_6853_(boolean onGround) { this.onGround = onGround; }
	public boolean m_20069_() { return wasTouchingWater; }
	public boolean m_20077_() { return inLava; }
	public float m_274421_() { return maxUpStep; }
	public void m_274367_(float step) { maxUpStep = step; }
	public void m_183634_() { f_19789_ = 0.0F; }
	public boolean m_5833_() { return false; }
	public boolean m_6144_() { return shiftKeyDown; }
	public void m_20260_(boolean down) { shiftKeyDown = down; }
	public void m_146915_(boolean glowing) { this.glowing = glowing; }
	public boolean m_6109_() { return !level.f_46443_; }

	// Removal
	public boolean m_213877_() { return removalReason != null; }
	public RemovalReason m_146911_() { return removalReason; }
	public boolean m_6084_() { return !m_213877_(); }
	public void m_146870_() { m_142687_(RemovalReason.DISCARDED); }
	/**
	 * Unlike vanilla, killing raises no entity-death game event and only removes the entity.
	 */
	public void m_6074_() { m_142687_(RemovalReason.KILLED); }
	public void m_142687_(RemovalReason reason) {
		if (removalReason == null) removalReason = reason;
		// Tests the reason just passed, where vanilla tests the stored first reason, so a later
		// destroying reason dismounts here but not in vanilla.
		if (reason.m_146965_()) m_8127_();
		for (Entity p : m_20197_()) p.m_8127_();
		levelCallback.m_142472_(reason);
	}
	public void m_141960_(EntityInLevelCallback callback) { levelCallback = callback; }

	// Riding
	public Entity m_20202_() { return vehicle; }
	public boolean m_20159_() { return vehicle != null; }
	public boolean m_20160_() { return !passengers.isEmpty(); }
	public List<Entity> m_20197_() { return ImmutableList.copyOf(passengers); }
	public Entity m_146895_() { return passengers.isEmpty() ? null : passengers.get(0); }
	public boolean m_20363_(Entity e) { return passengers.contains(e); }
	protected boolean m_7310_(Entity passenger) { return passengers.isEmpty(); }
	/**
	 * Unlike vanilla, only riding itself is refused: a vehicle further down this entity's own
	 * passenger chain is accepted, and no ride-permission checks run.
	 */
	public boolean m_20329_(Entity vehicle) {
		if (vehicle == this.vehicle || vehicle == this || !vehicle.m_7310_(this)) return false;
		if (m_20159_()) m_8127_();
		this.vehicle = vehicle;
		vehicle.passengers.add(this);
		return true;
	}
	public void m_8127_() { if (vehicle != null) { Entity v = vehicle; vehicle = null; v.passengers.remove(this); } }
	public void m_20153_() { for (Entity p : m_20197_()) p.m_8127_(); }
	public void m_7332_(Entity passenger) { m_19956_(passenger, Entity::m_6034_); }
	protected void m_19956_(Entity passenger, MoveFunction move) { if (m_20363_(passenger)) move.m_20372_(passenger, m_20185_(), m_20186_() + getBbHeight() * 0.75, m_20189_()); }
	public void m_6083_() { m_20256_(Vec3.f_82478_); m_8119_(); if (m_20159_()) m_20202_().m_7332_(this); }

	// Fire and damage
	public int m_20094_() { return remainingFireTicks; }
	public void m_7311_(int ticks) { remainingFireTicks = ticks; }
	/**
	 * Unlike vanilla, fire protection on a living entity does not shorten the burn.
	 */
	public void m_20254_(int seconds) { if (remainingFireTicks < seconds * 20) remainingFireTicks = seconds * 20; }
	public void m_20095_() { remainingFireTicks = 0; }
	public boolean m_6060_() { return !m_5825_() && remainingFireTicks > 0; }
	public boolean m_5825_() { return type.m_20672_(); }
	public boolean m_6469_(DamageSource source, float amount) { return false; }
	/**
	 * Unlike vanilla, the strike deals no lightning damage, and only the fire timer changes.
	 */
	public void m_8038_(ServerLevel level, LightningBolt bolt) { if (++remainingFireTicks == 0) m_20254_(8); }

	// Overridable traits
	public void m_6457_(ServerPlayer player) {}
	public void m_6452_(ServerPlayer player) {}
	public InteractionResult m_6096_(Player player, InteractionHand hand) { return InteractionResult.PASS; }
	public InteractionResult m_7111_(Player player, Vec3 hit, InteractionHand hand) { return InteractionResult.PASS; }
	public boolean m_7313_(Entity attacker) { return false; }
	public boolean m_6087_() { return false; }
	public boolean m_6094_() { return false; }
	public boolean m_5829_() { return false; }
	public boolean m_6097_() { return true; }
	public boolean m_6128_() { return false; }
	public boolean m_6090_() { return false; }
	public boolean m_6051_() { return m_6060_() && !m_5833_(); }
	public PushReaction m_7752_() { return PushReaction.NORMAL; }
	public boolean m_6072_() { return true; }
	public static double m_20150_() { return viewScale; }
	public boolean m_6783_(double distanceSqr) { double size = m_20191_().m_82309_(); if (Double.isNaN(size)) size = 1.0; size *= 64.0 * viewScale; return distanceSqr < size * size; }

	// Ticking
	public void m_8119_() { m_6075_(); }
	/**
	 * Unlike vanilla, fluids never push the entity, water resets no fall distance, lava only sets
	 * fire and deals no lava damage, and burning hurts through the in-fire source rather than
	 * on-fire.
	 */
	public void m_6075_() {
		wasTouchingWater = touching(FluidTags.f_13131_);
		inLava = touching(FluidTags.f_13132_);
		if (inLava && !m_5825_()) m_20254_(15);
		if (wasTouchingWater) m_20095_();
		if (remainingFireTicks > 0) {
			if (m_5825_()) remainingFireTicks = Math.max(0, remainingFireTicks - 4);
			else { if (remainingFireTicks % 20 == 0 && !inLava && !level.f_46443_) m_6469_(level.m_269111_().m_269387_(), 1.0F); remainingFireTicks--; }
		}
	}
	private boolean touching(TagKey<Fluid> tag) {
		AABB box = m_20191_().m_82406_(0.001);
		BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
		for (int x = Mth.m_14107_(box.f_82288_); x < Mth.m_14165_(box.f_82291_); x++)
			for (int y = Mth.m_14107_(box.f_82289_); y < Mth.m_14165_(box.f_82292_); y++)
				for (int z = Mth.m_14107_(box.f_82290_); z < Mth.m_14165_(box.f_82293_); z++) {
					p.m_122178_(x, y, z);
					if (level.m_6425_(p).m_205070_(tag) && y + level.m_6425_(p).m_76155_(level, p) >= box.f_82289_) return true;
				}
		return false;
	}

	// Movement
	public void m_6478_(MoverType type, Vec3 movement) {
		if (f_19794_) { m_6034_(m_20185_() + movement.f_82479_, m_20186_() + movement.f_82480_, m_20189_() + movement.f_82481_); return; }
		// Unlike vanilla, moving triggers no block effects: there are no stuck-speed or speed
		// factors, no fall damage, no step or inside-block callbacks and no sounds, and landing
		// always zeroes vertical motion rather than letting the block react.
		movement = maybeBackOffFromEdge(movement, type);
		Vec3 moved = collide(movement);
		if (moved.m_82556_() > 1.0E-7) m_6034_(m_20185_() + moved.f_82479_, m_20186_() + moved.f_82480_, m_20189_() + moved.f_82481_);
		boolean xHit = !Mth.m_14082_(movement.f_82479_, moved.f_82479_), zHit = !Mth.m_14082_(movement.f_82481_, moved.f_82481_);
		horizontalCollision = xHit || zHit;
		f_19863_ = movement.f_82480_ != moved.f_82480_;
		onGround = f_19863_ && movement.f_82480_ < 0.0;
		if (onGround) m_183634_();
		else if (moved.f_82480_ < 0.0) f_19789_ -= (float) moved.f_82480_;
		Vec3 v = m_20184_();
		if (horizontalCollision) m_20334_(xHit ? 0.0 : v.f_82479_, v.f_82480_, zHit ? 0.0 : v.f_82481_);
		if (f_19863_) m_20334_(m_20184_().f_82479_, 0.0, m_20184_().f_82481_);
	}
	protected Vec3 maybeBackOffFromEdge(Vec3 movement, MoverType type) { return movement; }
	private Vec3 collide(Vec3 movement) {
		AABB box = m_20191_();
		List<VoxelShape> entities = level.m_183134_(this, box.m_82369_(movement));
		Vec3 moved = movement.m_82556_() == 0.0 ? movement : collideBoundingBox(this, movement, box, level, entities);
		boolean xHit = movement.f_82479_ != moved.f_82479_, zHit = movement.f_82481_ != moved.f_82481_;
		boolean grounded = onGround || movement.f_82480_ != moved.f_82480_ && movement.f_82480_ < 0.0;
		if (maxUpStep > 0.0F && grounded && (xHit || zHit)) {
			Vec3 step = collideBoundingBox(this, new Vec3(movement.f_82479_, maxUpStep, movement.f_82481_), box, level, entities);
			Vec3 up = collideBoundingBox(this, new Vec3(0.0, maxUpStep, 0.0), box.m_82363_(movement.f_82479_, 0.0, movement.f_82481_), level, entities);
			if (up.f_82480_ < maxUpStep) {
				Vec3 across = collideBoundingBox(this, new Vec3(movement.f_82479_, 0.0, movement.f_82481_), box.m_82383_(up), level, entities).m_82549_(up);
				if (across.m_165925_() > step.m_165925_()) step = across;
			}
			if (step.m_165925_() > moved.m_165925_()) return step.m_82549_(collideBoundingBox(this, new Vec3(0.0, -step.f_82480_ + movement.f_82480_, 0.0), box.m_82383_(step), level, entities));
		}
		return moved;
	}
	public static Vec3 m_198894_(Entity entity, Vec3 movement, AABB box, Level level, List<VoxelShape> entityShapes) { return collideBoundingBox(entity, movement, box, level, entityShapes); }
	public static Vec3 collideBoundingBox(Entity entity, Vec3 movement, AABB box, Level level, List<VoxelShape> entityShapes) {
		List<VoxelShape> shapes = new ArrayList<>(entityShapes);
		if (entity != null && level.m_6857_().m_187566_(entity, box.m_82369_(movement))) shapes.add(level.m_6857_().m_61946_());
		for (VoxelShape s : level.m_186434_(entity, box.m_82369_(movement))) shapes.add(s);
		if (shapes.isEmpty()) return movement;
		double x = movement.f_82479_, y = movement.f_82480_, z = movement.f_82481_;
		if (y != 0.0) { y = Shapes.m_193135_(net.minecraft.core.Direction.Axis.Y, box, shapes, y); if (y != 0.0) box = box.m_82386_(0.0, y, 0.0); }
		boolean zFirst = Math.abs(x) < Math.abs(z);
		if (zFirst && z != 0.0) { z = Shapes.m_193135_(net.minecraft.core.Direction.Axis.Z, box, shapes, z); if (z != 0.0) box = box.m_82386_(0.0, 0.0, z); }
		if (x != 0.0) { x = Shapes.m_193135_(net.minecraft.core.Direction.Axis.X, box, shapes, x); if (!zFirst && x != 0.0) box = box.m_82386_(x, 0.0, 0.0); }
		if (!zFirst && z != 0.0) z = Shapes.m_193135_(net.minecraft.core.Direction.Axis.Z, box, shapes, z);
		return new Vec3(x, y, z);
	}

	// Saving
	public CompoundTag m_20240_(CompoundTag tag) {
		// Saves only these fields, while vanilla also stores air, name, invulnerability,
		// passengers, tags and more, and Fire is an int here but a short in vanilla.
		tag.m_128365_("Pos", doubles(m_20185_(), m_20186_(), m_20189_()));
		tag.m_128365_("Motion", doubles(deltaMovement.f_82479_, deltaMovement.f_82480_, deltaMovement.f_82481_));
		ListTag rot = new ListTag();
		rot.add(FloatTag.m_128566_(yRot));
		rot.add(FloatTag.m_128566_(xRot));
		tag.m_128365_("Rotation", rot);
		tag.m_128350_("FallDistance", f_19789_);
		tag.m_128405_("Fire", remainingFireTicks);
		tag.m_128379_("OnGround", onGround);
		tag.m_128362_("UUID", uuid);
		m_7380_(tag);
		return tag;
	}
	/**
	 * Any removed entity is refused here, while vanilla still saves one that was unloaded to its
	 * chunk.
	 */
	public boolean m_20223_(CompoundTag tag) { if (m_213877_() || m_20159_()) return false; tag.m_128359_("id", type.toString()); m_20240_(tag); return true; }
	public void m_20258_(CompoundTag tag) {
		// Unlike vanilla, non-finite values are not rejected, motion above 10 on an axis is not
		// zeroed, and only these fields are read.
		ListTag pos = tag.m_128437_("Pos", 6), motion = tag.m_128437_("Motion", 6), rot = tag.m_128437_("Rotation", 5);
		m_20334_(motion.m_128772_(0), motion.m_128772_(1), motion.m_128772_(2));
		m_7678_(pos.m_128772_(0), pos.m_128772_(1), pos.m_128772_(2), rot.m_128775_(0), rot.m_128775_(1));
		f_19789_ = tag.m_128457_("FallDistance");
		remainingFireTicks = tag.m_128451_("Fire");
		onGround = tag.m_128471_("OnGround");
		if (tag.m_128403_("UUID")) uuid = tag.m_128342_("UUID");
		m_7378_(tag);
	}
	private static ListTag doubles(double... values) { ListTag list = new ListTag(); for (double v : values) list.add(DoubleTag.m_128500_(v)); return list; }

	@Override public String toString() { return String.format("%s[#%d, %.2f, %.2f, %.2f]", type, id, m_20185_(), m_20186_(), m_20189_()); }

	public enum RemovalReason {
		/**
		 * CHANGED_DIMENSION does not destroy here, though it does in vanilla, and vanilla's
		 * per-reason save flag is absent.
		 */
		KILLED(true), DISCARDED(true), UNLOADED_TO_CHUNK(false), UNLOADED_WITH_PLAYER(false), CHANGED_DIMENSION(false);

		private final boolean destroy;

		RemovalReason(boolean destroy) { this.destroy = destroy; }
		public boolean m_146965_() { return destroy; }
	}

	@FunctionalInterface
	public interface MoveFunction {
		void m_20372_(Entity entity, double x, double y, double z);
	}
}
