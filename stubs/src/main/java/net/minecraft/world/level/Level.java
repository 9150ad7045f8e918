// Stand-in for Minecraft's Level: block states stored by position, entities by id, collision and ray queries, weather, rules; sounds and particles are recorded.
package net.minecraft.world.level;

import it.unimi.dsi.fastutil.ints.Int2ObjectLinkedOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.BiConsumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.entity.EntityInLevelCallback;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.BooleanOp;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public abstract class Level implements BlockGetter {
	public static final ResourceKey<Level> f_46428_ = ResourceKey.m_135785_(Registries.DIMENSION, new ResourceLocation("overworld"));
	private static final Holder<Biome> PLAINS = new Holder.Reference<>(ResourceKey.m_135785_(Registries.BIOME, new ResourceLocation("plains")), Biome.PLAINS);
	public final boolean f_46443_;
	public final RandomSource f_46441_ = RandomSource.m_216327_();
	// Host-only: sounds, particles and level events as text, in order, for the game to print and clear.
	public final List<String> effects = new ArrayList<>();
	private final Long2ObjectOpenHashMap<BlockState> blocks = new Long2ObjectOpenHashMap<>();
	private final Int2ObjectLinkedOpenHashMap<Entity> entities = new Int2ObjectLinkedOpenHashMap<>();
	private final GameRules gameRules = new GameRules();
	private final WorldBorder border = new WorldBorder();
	private final DamageSources damageSources = new DamageSources(BuiltInRegistries.ACCESS);
	private final ChunkSource chunks = new ChunkSource() {
		@Override public LevelChunk m_7131_(int x, int z) { return new LevelChunk(Level.this, new ChunkPos(x, z)); }
	};
	private long gameTime;
	private float rainLevel;
	private Difficulty difficulty = Difficulty.NORMAL;

	protected Level(boolean clientSide) { this.f_46443_ = clientSide; }
	public boolean m_5776_() { return f_46443_; }
	/**
	 * Always the overworld key; vanilla returns the level's own dimension.
	 */
	public ResourceKey<Level> m_46472_() { return f_46428_; }
	public RegistryAccess m_9598_() { return BuiltInRegistries.ACCESS; }
	@SuppressWarnings("unchecked")
	public <T> HolderLookup<T> m_246945_(ResourceKey<? extends Registry<? extends T>> key) { return (HolderLookup<T>) m_9598_().m_175515_(key); }
	public DamageSources m_269111_() { return damageSources; }
	public MinecraftServer m_7654_() { return null; }
	public GameRules m_46469_() { return gameRules; }
	public Difficulty m_46791_() { return difficulty; }
	public void m_46790_(Difficulty difficulty) { this.difficulty = difficulty; }
	public WorldBorder m_6857_() { return border; }
	public long m_46467_() { return gameTime; }
	// Host-only: told of every block change, so the game can send it to clients.
	public BiConsumer<BlockPos, BlockState> blockChanged = (pos, state) -> {};
	// Host-only: one tick of game time passes.
	public void tickTime() { gameTime++; }

	// Blocks
	public int m_141937_() { return -64; }
	/**
	 * Like the bottom limit above, fixed at the overworld's bounds; vanilla reads both from the
	 * dimension type.
	 */
	public int m_151558_() { return 320; }
	/**
	 * Every chunk counts as loaded; vanilla checks the chunk source.
	 */
	public boolean m_7232_(int chunkX, int chunkZ) { return true; }
	public ChunkSource m_7726_() { return chunks; }
	/**
	 * Unset positions, and positions outside the build height, read as plain air; vanilla gives
	 * void air outside the build height.
	 */
	@Override public BlockState m_8055_(BlockPos pos) { BlockState s = blocks.get(pos.m_121878_()); return s != null ? s : Blocks.f_50016_.m_49966_(); }
	/**
	 * The flags are ignored, and no neighbour updates, placement or removal hooks or light updates
	 * run, unlike vanilla.
	 */
	public boolean m_7731_(BlockPos pos, BlockState state, int flags) {
		if (pos.m_123342_() < m_141937_() || pos.m_123342_() >= m_151558_() || m_8055_(pos) == state) return false;
		if (state.m_60795_()) blocks.remove(pos.m_121878_());
		else blocks.put(pos.m_121878_(), state);
		blockChanged.accept(pos.m_7949_(), state);
		return true;
	}
	public boolean m_46597_(BlockPos pos, BlockState state) { return m_7731_(pos, state, 3); }
	/**
	 * Ignores the type and scans down for a block with a collision shape or fluid; vanilla reads
	 * the stored heightmap for that type.
	 */
	public int m_6924_(Heightmap.Types type, int x, int z) {
		BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
		for (int y = m_151558_() - 1; y >= m_141937_(); y--) {
			BlockState s = m_8055_(p.m_122178_(x, y, z));
			if (!s.m_60812_(this, p).m_83281_() || !s.m_60819_().m_76178_()) return y + 1;
		}
		return m_141937_();
	}
	public Holder<Biome> m_204166_(BlockPos pos) { return PLAINS; }
	public boolean m_46855_(AABB box) {
		for (int x = Mth.m_14107_(box.f_82288_); x < Mth.m_14165_(box.f_82291_); x++)
			for (int y = Mth.m_14107_(box.f_82289_); y < Mth.m_14165_(box.f_82292_); y++)
				for (int z = Mth.m_14107_(box.f_82290_); z < Mth.m_14165_(box.f_82293_); z++) if (!m_6425_(new BlockPos(x, y, z)).m_76178_()) return true;
		return false;
	}

	// Weather
	public float m_46722_(float partial) { return rainLevel; }
	public void m_46734_(float level) { rainLevel = Mth.m_14036_(level, 0.0F, 1.0F); }
	public boolean m_46471_() { return rainLevel > 0.2F; }
	public boolean m_46758_(BlockPos pos) { return isRainingAt(pos); }
	public boolean isRainingAt(BlockPos pos) {
		// Lacks vanilla's check that the position can see the sky; only the heightmap decides
		// cover.
		if (!m_46471_() || m_6924_(Heightmap.Types.MOTION_BLOCKING, pos.m_123341_(), pos.m_123343_()) > pos.m_123342_()) return false;
		return m_204166_(pos).m_203334_().m_264600_(pos) == Biome.Precipitation.RAIN;
	}

	// Entities
	public boolean m_7967_(Entity entity) {
		if (entity.m_213877_() || entities.containsKey(entity.m_19879_())) return false;
		entities.put(entity.m_19879_(), entity);
		entity.m_141960_(new EntityInLevelCallback() {
			@Override public void m_142044_() {}
			@Override public void m_142472_(Entity.RemovalReason reason) { entities.remove(entity.m_19879_()); entity.m_141960_(EntityInLevelCallback.f_156799_); }
		});
		return true;
	}
	public Entity m_6815_(int id) { return entities.get(id); }
	public Iterable<Entity> getAllEntities() { return new ArrayList<>(entities.values()); }
	public List<? extends Player> m_6907_() { List<Player> out = new ArrayList<>(); for (Entity e : entities.values()) if (e instanceof Player p) out.add(p); return out; }
	public Player m_46003_(UUID uuid) { for (Player p : m_6907_()) if (p.m_20148_().equals(uuid)) return p; return null; }
	/**
	 * Keeps spectators; vanilla's form of this query without a predicate leaves them out.
	 */
	public List<Entity> m_45933_(Entity except, AABB box) { List<Entity> out = new ArrayList<>(); for (Entity e : entities.values()) if (e != except && e.m_20191_().m_82381_(box)) out.add(e); return out; }
	// Host-only: ticks every entity that rides nothing, then its passengers, as vanilla does.
	public void tickEntities() {
		for (Entity e : getAllEntities()) {
			if (e.m_213877_() || e.m_20159_()) continue;
			e.m_146867_();
			e.f_19797_++;
			e.m_8119_();
			tickPassengers(e);
		}
	}
	private void tickPassengers(Entity vehicle) {
		for (Entity p : vehicle.m_20197_()) {
			if (p.m_213877_() || p.m_20202_() != vehicle) { p.m_8127_(); continue; }
			p.m_146867_();
			p.f_19797_++;
			p.m_6083_();
			tickPassengers(p);
		}
	}

	// Collision
	public Iterable<VoxelShape> m_186434_(Entity entity, AABB box) {
		// The entity is ignored, so shapes that vanilla varies by collision context are the same
		// for every caller.
		List<VoxelShape> out = new ArrayList<>();
		BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
		VoxelShape boxShape = Shapes.m_83064_(box);
		for (int x = Mth.m_14107_(box.f_82288_ - 1.0E-7) - 1; x <= Mth.m_14107_(box.f_82291_ + 1.0E-7) + 1; x++)
			for (int y = Mth.m_14107_(box.f_82289_ - 1.0E-7) - 1; y <= Mth.m_14107_(box.f_82292_ + 1.0E-7) + 1; y++)
				for (int z = Mth.m_14107_(box.f_82290_ - 1.0E-7) - 1; z <= Mth.m_14107_(box.f_82293_ + 1.0E-7) + 1; z++) {
					BlockState s = m_8055_(p.m_122178_(x, y, z));
					if (s.m_60795_()) continue;
					VoxelShape shape = s.m_60812_(this, p);
					if (shape.m_83281_()) continue;
					VoxelShape moved = shape.m_83216_(x, y, z);
					if (Shapes.m_83157_(moved, boxShape, BooleanOp.f_82689_)) out.add(moved);
				}
		return out;
	}
	public List<VoxelShape> m_183134_(Entity entity, AABB box) {
		if (box.m_82309_() < 1.0E-7) return List.of();
		List<VoxelShape> out = new ArrayList<>();
		for (Entity e : m_45933_(entity, box.m_82400_(1.0E-7))) {
			if (e.m_213877_() || !e.m_5829_() || entity != null && (e.m_20202_() == entity || entity.m_20202_() == e || e.m_20202_() != null && e.m_20202_() == entity.m_20202_())) continue;
			out.add(Shapes.m_83064_(e.m_20191_()));
		}
		return out;
	}
	public boolean noCollision(Entity entity, AABB box) {
		// Lacks vanilla's test against the world border.
		for (VoxelShape s : m_186434_(entity, box)) if (!s.m_83281_()) return false;
		return m_183134_(entity, box).isEmpty();
	}
	public BlockHitResult clip(ClipContext ctx) {
		Vec3 from = ctx.m_45702_(), to = ctx.m_45693_();
		if (!from.equals(to)) {
			double sx = to.f_82479_ + (from.f_82479_ - to.f_82479_) * (1 + 1.0E-7), sy = to.f_82480_ + (from.f_82480_ - to.f_82480_) * (1 + 1.0E-7), sz = to.f_82481_ + (from.f_82481_ - to.f_82481_) * (1 + 1.0E-7);
			double ex = from.f_82479_ + (to.f_82479_ - from.f_82479_) * (1 + 1.0E-7), ey = from.f_82480_ + (to.f_82480_ - from.f_82480_) * (1 + 1.0E-7), ez = from.f_82481_ + (to.f_82481_ - from.f_82481_) * (1 + 1.0E-7);
			int x = Mth.m_14107_(sx), y = Mth.m_14107_(sy), z = Mth.m_14107_(sz);
			double dx = ex - sx, dy = ey - sy, dz = ez - sz;
			int stepX = (int) Math.signum(dx), stepY = (int) Math.signum(dy), stepZ = (int) Math.signum(dz);
			double tdx = stepX == 0 ? Double.MAX_VALUE : stepX / dx, tdy = stepY == 0 ? Double.MAX_VALUE : stepY / dy, tdz = stepZ == 0 ? Double.MAX_VALUE : stepZ / dz;
			double tx = tdx * (stepX > 0 ? 1.0 - (sx - Math.floor(sx)) : sx - Math.floor(sx)), ty = tdy * (stepY > 0 ? 1.0 - (sy - Math.floor(sy)) : sy - Math.floor(sy)), tz = tdz * (stepZ > 0 ? 1.0 - (sz - Math.floor(sz)) : sz - Math.floor(sz));
			BlockHitResult hit = clipBlock(ctx, new BlockPos(x, y, z));
			while (hit == null && (tx <= 1.0 || ty <= 1.0 || tz <= 1.0)) {
				if (tx < ty) { if (tx < tz) { x += stepX; tx += tdx; } else { z += stepZ; tz += tdz; } }
				else if (ty < tz) { y += stepY; ty += tdy; }
				else { z += stepZ; tz += tdz; }
				hit = clipBlock(ctx, new BlockPos(x, y, z));
			}
			if (hit != null) return hit;
		}
		Vec3 back = from.m_82546_(to);
		return BlockHitResult.m_82426_(to, Direction.m_122366_(back.f_82479_, back.f_82480_, back.f_82481_), BlockPos.m_274446_(to));
	}
	private BlockHitResult clipBlock(ClipContext ctx, BlockPos pos) {
		BlockState state = m_8055_(pos);
		FluidState fluid = m_6425_(pos);
		// Tests the shape's boxes directly; vanilla clips through the shape and lets a block's
		// interaction shape replace the hit where it applies.
		BlockHitResult block = AABB.m_82342_(ctx.m_45694_(state, this, pos).m_83299_(), ctx.m_45702_(), ctx.m_45693_(), pos);
		BlockHitResult liquid = AABB.m_82342_(ctx.m_45698_(fluid, this, pos).m_83299_(), ctx.m_45702_(), ctx.m_45693_(), pos);
		if (block == null) return liquid;
		if (liquid == null) return block;
		return ctx.m_45702_().m_82557_(block.m_82450_()) <= ctx.m_45702_().m_82557_(liquid.m_82450_()) ? block : liquid;
	}

	// Sounds, particles and events: recorded
	public void m_6263_(Player player, double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch) { effects.add(String.format("sound %s at %.2f %.2f %.2f", sound, x, y, z)); }
	/**
	 * Records the sound like any other; vanilla's base level does nothing here and only the client
	 * plays it.
	 */
	public void m_7785_(double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch, boolean delayed) { m_6263_(null, x, y, z, sound, source, volume, pitch); }
	public void m_5898_(Player player, int type, BlockPos pos, int data) { effects.add("event " + type + " at " + pos + " data " + data); }
	public void m_7106_(ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz) { effects.add(String.format("particle %s at %.2f %.2f %.2f", particle, x, y, z)); }
	public void m_6485_(ParticleOptions particle, boolean always, double x, double y, double z, double dx, double dy, double dz) { m_7106_(particle, x, y, z, dx, dy, dz); }
}
