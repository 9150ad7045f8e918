package com.brarira.zarith.group;

import com.brarira.zarith.Zarith;
import com.brarira.zarith.api.SolidCollision;
import com.brarira.zarith.api.SolidFrame;
import com.brarira.zarith.api.ZarithSolid;
import com.brarira.zarith.api.ZarithSolids;
import com.brarira.zarith.core.physics.BodySettings;
import com.brarira.zarith.core.physics.BodyShape;
import com.brarira.zarith.core.physics.JointSettings;
import com.brarira.zarith.core.physics.PhysicsBody;
import com.brarira.zarith.core.physics.PhysicsSpace;
import com.brarira.zarith.core.structure.StructureSolver;
import com.brarira.zarith.network.ZarithNetwork;
import com.brarira.zarith.physics.ArrowPins;
import com.brarira.zarith.physics.BlockBodies;
import com.brarira.zarith.physics.BlockTools;
import com.brarira.zarith.physics.Grabs;
import com.brarira.zarith.physics.LevelPhysics;
import com.brarira.zarith.physics.Links;
import com.brarira.zarith.physics.NearbyEntities;

import it.unimi.dsi.fastutil.ints.Int2FloatOpenHashMap;
import it.unimi.dsi.fastutil.ints.Int2IntOpenHashMap;
import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.ints.IntList;
import it.unimi.dsi.fastutil.longs.Long2DoubleOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2IntMap;
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.stats.Stats;
import net.minecraft.tags.BiomeTags;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.tags.TagKey;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.LargeFireball;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.SmallFireball;
import net.minecraft.world.item.FireChargeItem;
import net.minecraft.world.item.FlintAndSteelItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseFireBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.CampfireBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.entity.EntityInLevelCallback;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3f;
import org.joml.Quaternionf;
import org.joml.Vector3d;
import org.joml.Vector3f;

/**
 * A rigid body made of blocks. The blocks are not part of the world; the entity is a solid of its
 * own and the world collides with it through its cells.
 */
public abstract class BlockGroupEntity extends Entity implements ZarithSolid {

    /**
     * Damage type dealt when a moving body crushes a creature.
     */
    public static final ResourceKey<DamageType> CRUSHING = ResourceKey.m_135785_(Registries.f_268580_,
            Zarith.id("physics_block"));

    /**
     * Blocks a body may pass through when its settings allow soft terrain.
     */
    public static final TagKey<Block> SOFT_TERRAIN = TagKey.m_203882_(Registries.f_256747_,
            Zarith.id("soft_terrain"));

    private static final EntityDataAccessor<Integer> DATA_HOLDER = SynchedEntityData.m_135353_(
            BlockGroupEntity.class, EntityDataSerializers.f_135028_);

    /**
     * Impacts below this change of speed are ignored.
     */
    private static final float IMPACT_THRESHOLD = 3.0F;
    /**
     * Above this the impact is a heavy crash; below it, a softer thud.
     */
    protected static final float HEAVY_IMPACT = 6.5F;
    /**
     * Surface speed at which a moving body starts crushing creatures.
     */
    private static final float CRUSH_SPEED = 4.0F;
    /**
     * Impacts played per tick.
     */
    private static final int MAX_IMPACTS_PER_TICK = 5;

    /**
     * Below these the body has settled and is put to sleep.
     */
    private static final float FREEZE_SPEED = 0.12F;
    private static final float FREEZE_SPIN = 0.06F;
    /**
     * Ticks a body must stay slow before it is put to sleep.
     */
    private static final int FREEZE_TICKS = 30;

    /**
     * Reference mass of a player, in kg.
     */
    protected static final float PLAYER_MASS = 70.0F;
    /**
     * Extra distance beyond a player's reach allowed for interactions with a moving body.
     */
    protected static final double REACH_SLACK = 2.5;

    private static final double RIDE_REACH = 0.15;
    /**
     * Upward escapes up to this distance count at half cost.
     */
    private static final double LIFT_LIMIT = 0.6;
    /**
     * Furthest a push-out may move an entity.
     */
    private static final double PUSH_LIMIT = 3.0;
    /**
     * Clearance added past a contact so the entity is not left embedded.
     */
    private static final double CONTACT_GAP = 1e-5;
    /**
     * Fall speed an entity lifted onto the body is capped to.
     */
    private static final double RESTING_FALL = -0.0784;

    /**
     * Numeric tolerance for contact tests.
     */
    private static final double EPS = 1.0e-7;
    /**
     * Marker for "no contact".
     */
    private static final double NONE = Double.MAX_VALUE;

    protected BlockGrid grid = new BlockGrid();

    /**
     * Current and previous pose.
     */
    protected final Vector3d origin = new Vector3d();
    protected final Quaternionf rotation = new Quaternionf();
    protected final Vector3d prevOrigin = new Vector3d();
    protected final Quaternionf prevRotation = new Quaternionf();

    /**
     * Recent server poses on the client, oldest first.
     */
    private final List<Snapshot> snapshots = new ArrayList<>();

    private record Snapshot(double time, Vector3d origin, Quaternionf rotation) {
    }

    /**
     * Offset between the local tick count and the server time being rendered.
     */
    private double clockOffset;

    private boolean clockSet;

    /**
     * The physics body. Null until created.
     */
    protected PhysicsBody body;

    /**
     * Joints to other group entities.
     */
    protected final GroupJoints joints = new GroupJoints(this);
    protected GroupVehicle vehicle;

    /**
     * Whether the body passes through {@link #SOFT_TERRAIN}.
     */
    private boolean passesSoft;

    /**
     * Velocities to start the body with, and where they are kept while no body exists.
     */
    protected final Vector3f pendingLinear = new Vector3f();
    protected final Vector3f pendingAngular = new Vector3f();
    /**
     * Velocities read back from the body each tick.
     */
    protected final Vector3f linear = new Vector3f();
    protected final Vector3f angular = new Vector3f();

    /**
     * Body state last tick: what impact detection compares against.
     */
    private final Vector3f lastLinear = new Vector3f();
    private final Vector3f lastAngular = new Vector3f();
    private final Quaternionf lastRotation = new Quaternionf();
    private boolean hasLast;

    private boolean wasAwake = true;
    protected int restingTicks;
    private int slowTicks;
    protected boolean loadAsleep;
    protected int soundCooldown;
    private int splashCooldown;
    private int fizzCooldown;
    private final Map<UUID, Long> lastMineTick = new HashMap<>();

    /**
     * Game tick each player last pushed this body: at most one push per player per tick.
     */
    private final Map<UUID, Long> lastPushTick = new HashMap<>();
    private int lastPushRequest;

    /**
     * Cells in a fluid last tick - entering a fluid splashes.
     */
    protected final BitSet wetCells = new BitSet();
    private boolean nearFluid;
    /**
     * Whether swell moved the body this tick; a swaying body is not put to sleep.
     */
    protected boolean swaying;

    /**
     * Hash of the riders standing on the body last tick.
     */
    private int riderSignature;

    /**
     * Ticks on end with the client pose unchanged.
     */
    private int stillTicks;
    /**
     * Set when the structure should be checked for unsupported parts.
     */
    private boolean structureDirty;
    /**
     * Set while cells are being broken off, so the pieces spawned are treated as breakage.
     */
    private boolean breakingApart;
    /**
     * Cells broken by impacts, removed at the next settle.
     */
    private final IntArrayList pendingBreaks = new IntArrayList();
    /**
     * How worn down each cell is, 0 to 1. A cell breaks when it reaches 1.
     */
    private final Int2FloatOpenHashMap wear = new Int2FloatOpenHashMap();

    /**
     * Set on a small piece broken off a structure; it disappears after resting a while.
     */
    private boolean debris;
    private int slipTicks;
    /**
     * The friction to restore after a slip, or -1 while none is saved.
     */
    private float restFriction = -1.0F;
    private static final int SLIP_TICKS = 40;
    private static final float SLIP_FRICTION = 0.05F;
    private int debrisRestTicks;

    /**
     * Pieces of at most this many blocks broken off a structure become debris.
     */
    public static int debrisMaxBlocks = 3;
    /**
     * Ticks debris rests before it is removed.
     */
    public static int debrisLifetimeTicks = 1200;
    /**
     * Impact speed above which impacts wear load-bearing cells.
     */
    public static float impactBreakSpeed = 7.0F;
    /**
     * Cells at most queued for breaking by impacts.
     */
    private static final int MAX_IMPACT_BREAKS = 4;
    /**
     * Structures larger than this are not checked for unsupported parts.
     */
    public static int maxStructureBlocks = 60000;
    private static final double STILL_DISTANCE_SQ = 1.0e-6;
    private static final float STILL_DOT = 0.9999999F;

    /**
     * The player who last held the body, credited with crush kills for a while.
     */
    private UUID thrower;
    private int throwerTicks;

    /**
     * Fires on the body, keyed by packed grid position, with their age.
     */
    protected final Long2IntOpenHashMap fires = new Long2IntOpenHashMap();
    private boolean fireDirty;

    /**
     * Whether entities collide with the body.
     */
    private boolean solid = true;
    /**
     * Whether soft cells collide with entities as well.
     */
    private boolean softSolid;

    protected BlockGroupEntity(EntityType<? extends BlockGroupEntity> type, Level level) {
        super(type, level);
        f_19794_ = true;
        f_19850_ = false;
    }

    /**
     * Fills the group with the given blocks, world pose and starting velocities.
     */
    protected void setup(BlockGrid blocks, Vector3d at, Quaternionf turn, Vector3f linearVelocity,
                         Vector3f angularVelocity) {
        this.grid = blocks;
        this.origin.set(at);
        this.rotation.set(turn);
        this.prevOrigin.set(at);
        this.prevRotation.set(turn);
        this.pendingLinear.set(linearVelocity);
        this.pendingAngular.set(angularVelocity);
        updateDerived();
    }

    /** A fresh subclass instance for a breakaway piece, to be filled through {@link #setup}. */
    protected abstract BlockGroupEntity newPiece(ServerLevel level);

    @Override
    protected void m_8097_() {
        f_19804_.m_135372_(DATA_HOLDER, -1);
    }

    /** A cell's density; zero for cells without mass. */
    protected float cellDensity(int cell) {
        return grid.kind(cell).hasMass() ? BlockBodies.density(grid.state(cell)) : 0.0F;
    }

    /** Friction and restitution for the body. */
    protected void configureBody(BodySettings settings) {
        int first = firstSolid();
        settings.friction = first < 0 ? 0.6F
                : BlockBodies.friction(grid.state(first).m_60734_().m_49958_());
        settings.restitution = 0.1F;
    }

    protected boolean wantsSolid() {
        return true;
    }

    /** Whether soft cells block entities. */
    protected boolean softBlocksEntities() {
        return false;
    }

    protected float buoyancy(int cell) {
        return 0.0F;
    }

    protected float fluidDrag(int cell, boolean lava) {
        return cellDensity(cell) * (lava ? 2.1F : 0.5F);
    }

    protected float currentSpeed() {
        return 0.0F;
    }

    protected double swayAmount() {
        return 0.0;
    }

    protected float riderWeightShare() {
        return 1.0F;
    }

    protected float landingShare() {
        return 1.0F;
    }

    protected float pushImpulse(float share) {
        // The impulse scales as 700 over mass, clamped to 0.4 to 1.5: a 700 kg body gets 0.7 times
        // mass, a 70 kg one 1.05 times mass, and the multiplier never exceeds 1.5.
        return mass() * Math.min(1.5F, 0.7F * share
                * Mth.m_14036_(700.0F / Math.max(mass(), 1.0F), 0.4F, 1.5F));
    }

    protected boolean burns() {
        return true;
    }

    protected boolean fireSpreadsToWorld() {
        return true;
    }

    /** Whether this body crushes creatures. */
    protected boolean crushes() {
        return true;
    }

    /** Damage from a crush at this closing speed, scaled by mass and capped at 20. */
    protected float crushDamage(float closing) {
        // At closing speed 8 and 700 kg: (2 + 4 × 1.5) × 1 = 8 damage; mass scale is clamped to
        // 0.25 to 2, and damage never exceeds 20.
        return Math.min(20.0F, (2.0F + (closing - CRUSH_SPEED) * 1.5F)
                * Mth.m_14036_(mass() / 700.0F, 0.25F, 2.0F));
    }

    /** The damage type a crush is dealt under. */
    protected ResourceKey<DamageType> crushDamageType() {
        return CRUSHING;
    }

    /** Whom a crush is credited to. May be null. */
    protected Player crushAttacker(ServerLevel level) {
        return thrower != null ? level.m_46003_(thrower) : null;
    }

    /**
     * Whether this body is a load-bearing structure: impacts and blasts wear its cells, and it is
     * checked for unsupported parts that break off.
     */
    protected boolean bearsLoad() {
        return false;
    }

    /**
     * How strongly a cell is bonded to its neighbours, from the block's hardness.
     */
    protected float bondStrength(int cell) {
        BlockState state = grid.state(cell);
        float hardness = state.m_60734_().m_155943_();
        if (hardness < 0.0F) return 1000.0F;
        return Mth.m_14036_(hardness, 0.2F, 10.0F) / 1.5F;
    }

    /**
     * Shows particles and plays sounds where bonds gave way.
     */
    protected void onBondsBroken(ServerLevel level, IntList from, IntList to) {
        Vector3d a = new Vector3d();
        Vector3d b = new Vector3d();
        int shown = 0;
        for (int i = 0; i < from.size() && shown < 8; i += Math.max(1, from.size() / 8)) {
            int cell = from.getInt(i);
            if (!grid.exists(cell)) continue;
            cellToWorld(cell, a);
            cellToWorld(to.getInt(i), b);
            a.add(b).mul(0.5);
            BlockState state = grid.state(cell);
            level.m_8767_(new BlockParticleOption(ParticleTypes.f_123794_, state),
                    a.x, a.y, a.z, 14, 0.4, 0.4, 0.4, 0.1);
            level.m_8767_(ParticleTypes.f_123755_, a.x, a.y, a.z, 2, 0.3, 0.3, 0.3, 0.01);
            if (shown < 3) {
                level.m_6263_(null, a.x, a.y, a.z, state.m_60827_().m_56775_(),
                        SoundSource.BLOCKS, 1.6F, 0.5F + f_19796_.m_188501_() * 0.2F);
            }
            shown++;
        }
    }

    /** Wear a cell has taken, 0 to 1. */
    public float wearOf(int cell) {
        return wear.get(cell);
    }

    /**
     * Wears a cell down by the given amount and reports whether it broke.
     */
    public boolean wearDown(int cell, float amount) {
        if (amount <= 0.0F || !grid.isLive(cell)) return false;
        float now = wear.get(cell) + amount;
        if (now >= 1.0F) {
            wear.remove(cell);
            return true;
        }
        wear.put(cell, now);
        return false;
    }

    /** Asks for the structural check at the next settle. */
    public void checkStructureSoon() {
        this.structureDirty = true;
    }

    public boolean isDebris() {
        return debris;
    }

    public void setDebris(boolean debris) {
        this.debris = debris;
    }

    /** Whether explosions affect this body at all. */
    protected boolean explosionsAffect() {
        return true;
    }

    /**
     * The wear a cell takes from a blast at this distance.
     */
    protected float blastWear(int cell, double distance, float radius) {
        double exposure = Math.max(0.0, 1.0 - distance / (radius * 2.0));
        double damage = (exposure * exposure + exposure) / 2.0 * 7.0 * radius * 2.0 + 1.0;
        double needed = 4.0 + grid.state(cell).m_60734_().m_7325_() * 3.0;
        return (float) Math.min(1.0, damage / needed * 0.5);
    }

    /**
     * Whether a blast at this distance breaks the cell outright.
     */
    protected boolean blastBreaks(int cell, double distance, float radius) {
        double exposure = Math.max(0.0, 1.0 - distance / (radius * 2.0));
        double damage = (exposure * exposure + exposure) / 2.0 * 7.0 * radius * 2.0 + 1.0;
        double needed = 4.0 + grid.state(cell).m_60734_().m_7325_() * 3.0;
        return damage >= needed && f_19796_.m_188501_() < Math.min(1.0, 0.3 + (damage - needed) / needed);
    }

    /**
     * Whether this cell can be stripped with an axe.
     */
    protected boolean canStrip(int cell) {
        return true;
    }

    /**
     * The impact sound for a block of this group.
     */
    protected SoundEvent impactSound(boolean heavy, BlockState state) {
        SoundType sound = state.m_60827_();
        return heavy ? sound.m_56777_() : sound.m_56778_();
    }

    /**
     * How big this group sounds, from its mass.
     */
    protected float impactSize() {
        return Mth.m_14036_(mass() / 700.0F, 0.4F, 1.6F);
    }

    /**
     * Raises dust of the struck block at the impact point.
     */
    protected void impactDust(ServerLevel level, Impact impact, double x, double y, double z) {
        level.m_8767_(new BlockParticleOption(ParticleTypes.f_123794_, grid.state(impact.cell)),
                x, y, z, Mth.m_14045_((int) (impact.strength * 1.2F), 4, 14),
                0.25, 0.1, 0.25, 0.08);
    }

    /**
     * Receives all impacts detected this tick. Default does nothing.
     */
    protected void onImpacts(ServerLevel level, List<Impact> impacts) {
    }

    /**
     * Runs right after the body's pose is read each tick. Default does nothing.
     */
    protected void onPose(ServerLevel level) {
    }

    /** Runs each tick the body is awake. Default does nothing. */
    protected void onAwake(ServerLevel level) {
    }

    /** Runs after the structure has settled each tick. Default does nothing. */
    protected void onSettle(ServerLevel level, boolean awake) {
    }

    /** Runs at the end of a server tick. */
    protected void onEndTick(ServerLevel level) {
    }

    /**
     * Handles a separated component without solid cells and answers whether it was taken off
     * this body. Default spawns it as a piece.
     */
    protected boolean looseComponent(ServerLevel level, IntList ids) {
        spawnPiece(level, ids);
        return true;
    }

    /** The grid holds no solid cells any more: burst into drops and go. */
    protected void noSolidsLeft(ServerLevel level) {
        burst(level, grid.liveIds(), true);
        m_146870_();
    }

    protected void onCellsRemoved(ServerLevel level, IntList ids) {
    }

    protected void onPieceSpawned(BlockGroupEntity piece) {
    }

    protected void onJoinedLevel() {
    }

    protected void onLeftLevel() {
    }

    public double smokeAmount() {
        return 1.0;
    }

    public boolean cullsInnerSoft() {
        return false;
    }

    public BlockGrid grid() {
        return grid;
    }

    /** Positions currently on fire. */
    public LongSet fires() {
        return fires.keySet();
    }

    public boolean onFire() {
        return !fires.isEmpty();
    }

    /** The physics body, or null. */
    public PhysicsBody body() {
        return body;
    }

    public PhysicsBody ensureBody(ServerLevel level) {
        if (body != null && !body.isDestroyed()) return body;
        if (m_213877_() || grid.liveSolidCount() == 0) return null;
        PhysicsSpace space = LevelPhysics.get(level);
        if (space == null) return null;
        createBody(space);
        hasLast = false;
        return body;
    }

    public GroupJoints joints() {
        return joints;
    }

    /** Links this body to another group entity with the given joint; null links to the world. */
    public void link(BlockGroupEntity other, JointSettings settings) {
        joints.add(other == null ? null : other.m_20148_(), settings);
    }

    /** Drops all joints, returning how many were removed. */
    public int unlinkAll() {
        return joints.clear(body);
    }

    public GroupVehicle vehicle() {
        return vehicle;
    }

    public void setVehicle(GroupVehicle vehicle) {
        if (this.vehicle != null && this.vehicle.vehicle() != null) this.vehicle.vehicle().destroy();
        this.vehicle = vehicle;
        if (vehicle == null) m_20153_();
    }

    /**
     * Mass: the physics body's when alive, otherwise the density-weighted volume of the blocks.
     */
    public float mass() {
        if (body != null && !body.isDestroyed()) return body.mass();
        float mass = 0.0F;
        for (int cell = grid.firstLive(); cell >= 0; cell = grid.nextLive(cell)) {
            mass += cellDensity(cell) * (float) BlockBodies.shapeOf(grid.state(cell)).volume();
        }
        return mass;
    }

    public int holderId() {
        return f_19804_.m_135370_(DATA_HOLDER);
    }

    public void setHolder(Player player) {
        f_19804_.m_135381_(DATA_HOLDER, player == null ? -1 : player.m_19879_());
        if (player != null) rememberThrower(player);
    }

    /** Records who handled the body last, for crediting crushes. */
    public void rememberThrower(Player player) {
        this.thrower = player.m_20148_();
        this.throwerTicks = 200;
    }

    public Quaternionf currentRotation() {
        return rotation;
    }

    public Vector3d currentOrigin() {
        return origin;
    }

    /**
     * World position of the body's centre of mass, or the bounds centre without a body.
     */
    public Vec3 centerVec() {
        if (body == null || body.isDestroyed()) return cachedBounds.m_82399_();
        Vector3f com = rotation.transform(new Vector3f(body.localCenterOfMass()));
        return new Vec3(origin.x + com.x, origin.y + com.y, origin.z + com.z);
    }

    private int firstSolid() {
        for (int cell = grid.firstLive(); cell >= 0; cell = grid.nextLive(cell)) {
            if (grid.kind(cell).collides()) return cell;
        }
        return -1;
    }

    /**
     * For each world direction, the grid direction that points closest to it.
     */
    public static Direction[] gridFrame(Quaternionf rotation) {
        Quaternionf inverse = new Quaternionf(rotation).conjugate();
        Vector3f up = inverse.transform(new Vector3f(0.0F, 1.0F, 0.0F));
        Direction localUp = Direction.m_122372_(up.x, up.y, up.z);
        Vector3f east = inverse.transform(new Vector3f(1.0F, 0.0F, 0.0F));
        switch (localUp.m_122434_()) {
            case X -> east.x = 0.0F;
            case Y -> east.y = 0.0F;
            default -> east.z = 0.0F;
        }
        Direction localEast = Direction.m_122372_(east.x, east.y, east.z);
        Vector3f south = new Vector3f(localEast.m_122429_(), localEast.m_122430_(), localEast.m_122431_())
                .cross(localUp.m_122429_(), localUp.m_122430_(), localUp.m_122431_());
        Direction localSouth = Direction.m_122372_(south.x, south.y, south.z);
        Direction[] frame = new Direction[6];
        frame[Direction.UP.ordinal()] = localUp;
        frame[Direction.DOWN.ordinal()] = localUp.m_122424_();
        frame[Direction.EAST.ordinal()] = localEast;
        frame[Direction.WEST.ordinal()] = localEast.m_122424_();
        frame[Direction.SOUTH.ordinal()] = localSouth;
        frame[Direction.NORTH.ordinal()] = localSouth.m_122424_();
        return frame;
    }

    /** World centre of a packed grid position. */
    public Vector3d spotToWorld(long spot, Vector3d out) {
        return localToWorld(BlockPos.m_121983_(spot) + 0.5, BlockPos.m_122008_(spot) + 0.5,
                BlockPos.m_122015_(spot) + 0.5, out);
    }

    /** The live cell on that side of a grid position, or -1. */
    public int beside(long spot, Direction direction) {
        return grid.liveAt(BlockPos.m_121983_(spot) + direction.m_122429_(),
                BlockPos.m_122008_(spot) + direction.m_122430_(),
                BlockPos.m_122015_(spot) + direction.m_122431_());
    }

    /** Local position in the current pose to world space. */
    public Vector3d localToWorld(double x, double y, double z, Vector3d out) {
        Vector3f v = rotation.transform(new Vector3f((float) x, (float) y, (float) z));
        return out.set(origin.x + v.x, origin.y + v.y, origin.z + v.z);
    }

    /** A direction in grid axes, turned into world space. */
    public Vector3f worldDirection(float x, float y, float z) {
        return rotation.transform(new Vector3f(x, y, z));
    }

    /** World position to local space of the current pose. */
    public Vector3d worldToLocal(double x, double y, double z, Vector3d out) {
        Vector3f local = rotation.transformInverse(new Vector3f((float) (x - origin.x),
                (float) (y - origin.y), (float) (z - origin.z)));
        return out.set(local.x, local.y, local.z);
    }

    public Vector3d cellToWorld(int cell, Vector3d out) {
        return localToWorld(grid.cx(cell), grid.cy(cell), grid.cz(cell), out);
    }

    /** The live cell containing a world point, or -1. */
    public int cellAt(double x, double y, double z) {
        Vector3f local = rotation.transformInverse(new Vector3f(
                (float) (x - origin.x), (float) (y - origin.y), (float) (z - origin.z)));
        return grid.liveAt(Mth.m_14143_(local.x), Mth.m_14143_(local.y), Mth.m_14143_(local.z));
    }

    /**
     * Interpolated pose for rendering, in the supplied buffers.
     */
    public void renderPose(float partialTick, Vector3d originOut, Quaternionf rotationOut) {
        if (m_9236_().f_46443_ && !snapshots.isEmpty()) {
            // The client renders from the server-pose history at the smoothed server clock;
            // f_19797_ - 1 + partialTick matches the clock clientAdvance used for the previous
            // tick.
            samplePose(f_19797_ - 1 + partialTick + clockOffset, originOut, rotationOut);
        } else {
            prevOrigin.lerp(origin, partialTick, originOut);
            prevRotation.slerp(rotation, partialTick, rotationOut);
        }
    }

    /**
     * Recomputes bounds, entity position and colliders after the cells or the pose changed.
     */
    private void updateDerived() {
        int[] b = grid.bounds();
        // World AABB: transform the eight local corners and take their bounds.
        Matrix3f m = new Matrix3f().set(rotation);
        double minX = Double.MAX_VALUE, minY = minX, minZ = minX;
        double maxX = -Double.MAX_VALUE, maxY = maxX, maxZ = maxX;
        Vector3f corner = new Vector3f();
        for (int i = 0; i < 8; i++) {
            corner.set((i & 1) == 0 ? (float) b[0] : b[3], (i & 2) == 0 ? (float) b[1] : b[4],
                    (i & 4) == 0 ? (float) b[2] : b[5]);
            m.transform(corner);
            minX = Math.min(minX, corner.x);
            minY = Math.min(minY, corner.y);
            minZ = Math.min(minZ, corner.z);
            maxX = Math.max(maxX, corner.x);
            maxY = Math.max(maxY, corner.y);
            maxZ = Math.max(maxZ, corner.z);
        }
        cachedBounds = new AABB(origin.x + minX, origin.y + minY, origin.z + minZ,
                origin.x + maxX, origin.y + maxY, origin.z + maxZ);
        Vector3f centre = m.transform(new Vector3f(
                (b[0] + b[3]) * 0.5F, (b[1] + b[4]) * 0.5F, (b[2] + b[5]) * 0.5F));
        // The entity position is the centre of the grid bounds.
        m_6034_(origin.x + centre.x, origin.y + centre.y, origin.z + centre.z);
        updateColliders();
    }

    /** One collision box of a cell: local centre and half extents, with the world state cached. */
    private record Collider(int cellId, double lx, double ly, double lz,
                            double hx, double hy, double hz, double[] at, AABB[] coarse,
                            int[] stamp) {
        double x() { return at[0]; }
        double y() { return at[1]; }
        double z() { return at[2]; }
    }

    private final List<Collider> colliders = new ArrayList<>();
    /**
     * Collider indices grouped by local 8-block brick, for finding colliders near an area.
     */
    private final Long2ObjectOpenHashMap<IntArrayList> colliderBricks = new Long2ObjectOpenHashMap<>();
    /**
     * Bumped when the pose changes: cached world colliders are refreshed on first use.
     */
    private int poseStamp;
    /** Below this many colliders no brick index is built. */
    private static final int INDEX_FROM = 48;
    /** The grid version the colliders were built from; -1 forces a rebuild. */
    private int collidersVersion = -1;
    /**
     * NaN never compares equal, so the first updateColliders always runs.
     */
    private final Quaternionf colliderRotation = new Quaternionf(Float.NaN, 0.0F, 0.0F, 0.0F);

    private final Vector3d colliderOrigin = new Vector3d(Double.NaN, 0.0, 0.0);
    /** The current rotation's frame, computed once per pose. */
    private final SolidFrame frame = new SolidFrame();

    private double sweepNx, sweepNy = 1, sweepNz;
    /** World bounds of the current pose. */
    private AABB cachedBounds = new AABB(0, 0, 0, 1, 1, 1);

    /** Highest point of the body over each world column, rebuilt lazily after a pose change. */
    private final Long2DoubleOpenHashMap cover = new Long2DoubleOpenHashMap();
    private boolean coverDirty = true;

    /** Cache for {@link #coverTop}, cleared when the pose changes. */
    private final Long2DoubleOpenHashMap columnTops = new Long2DoubleOpenHashMap();

    private int columnTopsStamp = -1;
    /** Arrows stuck in the body. */
    private final StuckArrows arrows = new StuckArrows();

    /** Client-side render state, owned by the renderer. */
    public Object renderCache;

    private void updateColliders() {
        boolean cellsChanged = collidersVersion != grid.version();
        // The collider list is rebuilt only when the grid version changed; a pose change alone
        // just bumps poseStamp so world positions are refreshed lazily in fresh().
        if (!cellsChanged && rotation.equals(colliderRotation) && origin.equals(colliderOrigin)) {
            return;
        }
        colliderRotation.set(rotation);
        colliderOrigin.set(origin);
        if (cellsChanged) {
            collidersVersion = grid.version();
            colliders.clear();
            for (int cell = grid.firstLive(); cell >= 0; cell = grid.nextLive(cell)) {
                // Only colliding cells, plus soft ones while soft cells block entities.
                if (grid.kind(cell).collides() || softSolid && grid.kind(cell) == CellKind.SOFT) {
                    for (float[] b : BlockBodies.shapeOf(grid.state(cell)).boxes()) {
                        colliders.add(new Collider(cell, grid.cx(cell) + b[0], grid.cy(cell) + b[1],
                                grid.cz(cell) + b[2], b[3], b[4], b[5], new double[3],
                                new AABB[1], new int[]{-1}));
                    }
                }
            }
            colliderBricks.clear();
            if (colliders.size() >= INDEX_FROM) {
                for (int i = 0; i < colliders.size(); i++) {
                    Collider c = colliders.get(i);
                    // Bricks are 8 blocks on a side: each local coordinate is floored and shifted
                    // right by 3, so local x from 0 to 7 is brick 0 and -1 to -8 is brick -1.
                    long key = BlockPos.m_121882_(Mth.m_14107_(c.lx) >> 3,
                            Mth.m_14107_(c.ly) >> 3, Mth.m_14107_(c.lz) >> 3);
                    colliderBricks.computeIfAbsent(key, k -> new IntArrayList()).add(i);
                }
            }
        }
        frame.set(rotation);
        coverDirty = true;
        poseStamp++;
    }

    /** A collider brought up to date with the pose. */
    private Collider fresh(Collider c) {
        // The stamp lets each collider be moved into world space at most once per pose, however
        // many queries touch it.
        if (c.stamp[0] == poseStamp) return c;
        c.stamp[0] = poseStamp;
        frame.toWorld(origin.x, origin.y, origin.z, c.lx, c.ly, c.lz, c.at);
        double ex = frame.halfExtent(0, c.hx, c.hy, c.hz);
        double ey = frame.halfExtent(1, c.hx, c.hy, c.hz);
        double ez = frame.halfExtent(2, c.hx, c.hy, c.hz);
        c.coarse[0] = new AABB(c.x() - ex, c.y() - ey, c.z() - ez,
                c.x() + ex, c.y() + ey, c.z() + ez);
        return c;
    }

    private List<Collider> allColliders() {
        for (Collider c : colliders) fresh(c);
        return colliders;
    }

    /** The colliders that may touch an area, found through the brick index. */
    private List<Collider> near(AABB area) {
        // Under INDEX_FROM colliders no bricks exist, and every collider is returned.
        if (colliderBricks.isEmpty()) return allColliders();
        // The area's corners in local space.
        Vector3f corner = new Vector3f();
        float minX = Float.MAX_VALUE, minY = minX, minZ = minX;
        float maxX = -Float.MAX_VALUE, maxY = maxX, maxZ = maxX;
        for (int i = 0; i < 8; i++) {
            corner.set((float) ((((i & 1) == 0) ? area.f_82288_ : area.f_82291_) - origin.x),
                    (float) ((((i & 2) == 0) ? area.f_82289_ : area.f_82292_) - origin.y),
                    (float) ((((i & 4) == 0) ? area.f_82290_ : area.f_82293_) - origin.z));
            rotation.transformInverse(corner);
            minX = Math.min(minX, corner.x);
            minY = Math.min(minY, corner.y);
            minZ = Math.min(minZ, corner.z);
            maxX = Math.max(maxX, corner.x);
            maxY = Math.max(maxY, corner.y);
            maxZ = Math.max(maxZ, corner.z);
        }
        // The local area is widened by 1.5 blocks because a collider is indexed by its centre
        // while its box may stick out past the brick it is filed under.
        int bx0 = Mth.m_14143_(minX - 1.5F) >> 3, by0 = Mth.m_14143_(minY - 1.5F) >> 3,
                bz0 = Mth.m_14143_(minZ - 1.5F) >> 3;
        int bx1 = Mth.m_14143_(maxX + 1.5F) >> 3, by1 = Mth.m_14143_(maxY + 1.5F) >> 3,
                bz1 = Mth.m_14143_(maxZ + 1.5F) >> 3;
        // When the area spans more bricks than the index holds, walking all colliders is cheaper
        // than probing the empty bricks.
        if ((long) (bx1 - bx0 + 1) * (by1 - by0 + 1) * (bz1 - bz0 + 1) > colliderBricks.size()) {
            return allColliders();
        }
        List<Collider> out = new ArrayList<>();
        for (int bx = bx0; bx <= bx1; bx++)
            for (int by = by0; by <= by1; by++)
                for (int bz = bz0; bz <= bz1; bz++) {
                    IntArrayList ids = colliderBricks.get(BlockPos.m_121882_(bx, by, bz));
                    if (ids == null) continue;
                    for (int k = 0; k < ids.size(); k++) out.add(fresh(colliders.get(ids.getInt(k))));
                }
        return out;
    }

    @Override
    protected AABB m_142242_() {
        // Called during super()'s construction, before cachedBounds is set.
        return cachedBounds != null ? cachedBounds : super.m_142242_();
    }

    /**
     * Physics shape: merged boxes for full cubes, each collision box for the other cells.
     */
    private BodyShape bodyShape() {
        BodyShape shape = new BodyShape();
        for (BlockGrid.Box box : grid.mergedBoxes(this::cube, this::cellDensity)) {
            if (box.density() <= 0.0F) continue;
            shape.add(box.minX(), box.minY(), box.minZ(), box.maxX(), box.maxY(), box.maxZ(),
                    box.density(), box.kind().collides());
        }
        for (int cell = grid.firstLive(); cell >= 0; cell = grid.nextLive(cell)) {
            if (!grid.kind(cell).hasMass() || cube(cell)) continue;
            float density = cellDensity(cell);
            if (density <= 0.0F) continue;
            for (float[] b : BlockBodies.shapeOf(grid.state(cell)).boxes()) {
                double cx = grid.cx(cell) + b[0], cy = grid.cy(cell) + b[1], cz = grid.cz(cell) + b[2];
                shape.add(cx - b[3], cy - b[4], cz - b[5], cx + b[3], cy + b[4], cz + b[5],
                        density, grid.kind(cell).collides());
            }
        }
        if (vehicle != null) vehicle.addBallast(shape);
        return shape;
    }

    /** Whether a cell's shape is one full unit cube. */
    private boolean cube(int cell) {
        List<float[]> boxes = BlockBodies.shapeOf(grid.state(cell)).boxes();
        if (boxes.size() != 1) return false;
        float[] b = boxes.get(0);
        return Math.abs(b[0]) < 1e-4F && Math.abs(b[1]) < 1e-4F && Math.abs(b[2]) < 1e-4F
                && b[3] > 0.4999F && b[4] > 0.4999F && b[5] > 0.4999F;
    }

    // --- ZarithSolid: the world collides with this body through its cells ---------------------

    @Override
    public Level solidLevel() {
        return m_9236_();
    }

    @Override
    public boolean isSolidRemoved() {
        return m_213877_();
    }

    @Override
    public AABB solidBounds() {
        return cachedBounds;
    }

    @Override
    public boolean isSolid() {
        return solid;
    }

    @Override
    public boolean ignores(Entity entity) {
        return entity.m_19879_() == holderId() || entity.m_20202_() == this;
    }

    @Override
    public float resistanceAt(double x, double y, double z) {
        for (Collider c : near(new AABB(x, y, z, x, y, z))) {
            if (frame.contains(c.x(), c.y(), c.z(), c.hx, c.hy, c.hz, x, y, z))
                return grid.state(c.cellId).m_60734_().m_7325_();
        }
        return -1.0F;
    }

    /**
     * Sweeps the box along one axis and returns how far it may move before touching the body.
     * The contact normal is kept for {@link #sweepNormalX()} and its peers.
     */
    @Override
    public double sweep(AABB box, Direction.Axis axis, double move) {
        sweepNx = 0;
        sweepNy = 1;
        sweepNz = 0;
        if (!solid || move == 0) return move;
        double dx = axis == Direction.Axis.X ? Math.signum(move) : 0;
        double dy = axis == Direction.Axis.Y ? Math.signum(move) : 0;
        double dz = axis == Direction.Axis.Z ? Math.signum(move) : 0;
        AABB path = box.m_82363_(dx * Math.abs(move), dy * Math.abs(move), dz * Math.abs(move))
                .m_82400_(EPS);
        // Cheap reject against the whole body's bounds before any collider is tested.
        if (!cachedBounds.m_82381_(path)) return move;
        double distance = Math.abs(move);
        boolean hit = false;
        for (Collider c : near(path)) {
            if (!c.coarse[0].m_82381_(path)) continue;
            double t = frame.contact(c.x(), c.y(), c.z(), c.hx, c.hy, c.hz, box, dx, dy, dz);
            // NONE marks no contact; the 1e-12 slack lets a contact equal to the current best
            // reach the tie rule below.
            if (t == NONE || t > distance + 1e-12) continue;
            // ties prefer the most upward face: a corner reaches two flush faces at once
            if (hit && t >= distance - 1e-12 && frame.ny <= sweepNy) continue;
            distance = Math.min(distance, t);
            hit = true;
            sweepNx = frame.nx;
            sweepNy = frame.ny;
            sweepNz = frame.nz;
        }
        return Math.copySign(distance, move);
    }

    @Override
    public double sweepNormalX() {
        return sweepNx;
    }

    @Override
    public double sweepNormalY() {
        return sweepNy;
    }

    @Override
    public double sweepNormalZ() {
        return sweepNz;
    }

    @Override
    public boolean deepens(AABB from, AABB to) {
        if (!solid || !cachedBounds.m_82381_(to)) return false;
        for (Collider c : near(to)) {
            if (!c.coarse[0].m_82381_(to)) continue;
            double after = frame.depth(c.x(), c.y(), c.z(), c.hx, c.hy, c.hz, to);
            if (after <= EPS) continue;
            double before = frame.depth(c.x(), c.y(), c.z(), c.hx, c.hy, c.hz, from);
            // Only growing overlap counts: a box that was already inside by the same or more is
            // not reported as going deeper.
            if (after > Math.max(before, 0.0) + 1e-6) return true;
        }
        return false;
    }

    @Override
    public boolean touches(AABB area) {
        return solid && overlaps(area);
    }

    @Override
    public boolean overlaps(AABB area) {
        if (!cachedBounds.m_82381_(area)) return false;
        for (Collider c : near(area)) {
            if (c.coarse[0].m_82381_(area) && frame.depth(c.x(), c.y(), c.z(), c.hx, c.hy, c.hz, area) > 0) return true;
        }
        return false;
    }

    /**
     * The nearest hit of a ray from {@code from} to {@code to}, as a fraction of the ray, or NaN.
     */
    @Override
    public double clip(Vec3 from, Vec3 to, Vector3d hitNormal) {
        // Skips the body when the ray neither starts inside nor crosses its bounds.
        if (!cachedBounds.m_82390_(from) && cachedBounds.m_82371_(from, to).isEmpty()) return Double.NaN;
        double dx = to.f_82479_ - from.f_82479_, dy = to.f_82480_ - from.f_82480_, dz = to.f_82481_ - from.f_82481_;
        double best = Double.NaN;
        for (Collider c : near(new AABB(from, to))) {
            if (!c.coarse[0].m_82390_(from) && c.coarse[0].m_82371_(from, to).isEmpty()) continue;
            double t = frame.rayHit(c.x(), c.y(), c.z(), c.hx, c.hy, c.hz,
                    from.f_82479_, from.f_82480_, from.f_82481_, dx, dy, dz);
            if (t == NONE) continue;
            if (Double.isNaN(best) || t < best) {
                best = t;
                hitNormal.set(frame.nx, frame.ny, frame.nz);
            }
        }
        return best;
    }

    /**
     * The highest point of the body over a world column, or NaN.
     */
    @Override
    public double coverTop(int x, int z) {
        // The per-column cache is valid for one pose only; a new poseStamp empties it.
        if (columnTopsStamp != poseStamp) {
            columnTops.clear();
            columnTopsStamp = poseStamp;
        }
        long key = ChunkPos.m_45589_(x, z);
        if (columnTops.containsKey(key)) return columnTops.get(key);
        double top = Double.NaN;
        if (cachedBounds != null && x + 1 > cachedBounds.f_82288_ && x < cachedBounds.f_82291_
                && z + 1 > cachedBounds.f_82290_ && z < cachedBounds.f_82293_) {
            double[] span = new double[2];
            for (Collider c : near(new AABB(x, cachedBounds.f_82289_, z, x + 1, cachedBounds.f_82292_, z + 1))) {
                for (int i = 0; i < COVER_SAMPLES.length; i += 2) {
                    if (frame.columnSpan(c.x(), c.y(), c.z(), c.hx, c.hy, c.hz,
                            x + COVER_SAMPLES[i], z + COVER_SAMPLES[i + 1], span)
                            && (Double.isNaN(top) || span[1] > top)) top = span[1];
                }
            }
        }
        columnTops.put(key, top);
        return top;
    }

    /** Sample points within a column, as x, z fractions. */
    private static final double[] COVER_SAMPLES = {
            0.5, 0.5, 0.15, 0.15, 0.85, 0.15, 0.15, 0.85, 0.85, 0.85};

    /** Block positions of the body's large colliders. */
    private final LongOpenHashSet shadeCells = new LongOpenHashSet();

    @Override
    public LongSet shadeCells() {
        cover();
        return shadeCells;
    }

    /** The body's top over the centre of each column, keyed like {@link #coverTop}. */
    private final Long2DoubleOpenHashMap shadeTops = new Long2DoubleOpenHashMap();

    @Override
    public Long2DoubleOpenHashMap shadeTops() {
        cover();
        return shadeTops;
    }

    /** The cover map, rebuilt lazily after a pose change. Columns without cover are absent. */
    @Override
    public Long2DoubleOpenHashMap cover() {
        if (coverDirty) {
            coverDirty = false;
            cover.clear();
            cover.defaultReturnValue(Double.NaN);
            shadeTops.clear();
            shadeTops.defaultReturnValue(Double.NaN);
            shadeCells.clear();
            double[] span = new double[2];
            for (Collider c : allColliders()) {
                AABB box = c.coarse[0];
                // Only colliders at least 0.4 half-extent on every axis, near full blocks, cast
                // shade.
                if (c.hx >= 0.4F && c.hy >= 0.4F && c.hz >= 0.4F)
                    shadeCells.add(BlockPos.m_121882_(
                            Mth.m_14107_(c.x()), Mth.m_14107_(c.y()), Mth.m_14107_(c.z())));
                for (int cx = Mth.m_14107_(box.f_82288_); cx <= Mth.m_14107_(box.f_82291_); cx++)
                    for (int cz = Mth.m_14107_(box.f_82290_); cz <= Mth.m_14107_(box.f_82293_); cz++) {
                        if (frame.columnSpan(c.x(), c.y(), c.z(), c.hx, c.hy, c.hz,
                                cx + 0.5, cz + 0.5, span)) {
                            long centre = ChunkPos.m_45589_(cx, cz);
                            double was = shadeTops.get(centre);
                            if (Double.isNaN(was) || span[1] > was) shadeTops.put(centre, span[1]);
                        }
                        long key = ChunkPos.m_45589_(cx, cz);
                        double top = cover.get(key);
                        for (int i = 0; i < COVER_SAMPLES.length; i += 2) {
                            if (frame.columnSpan(c.x(), c.y(), c.z(), c.hx, c.hy, c.hz,
                                    cx + COVER_SAMPLES[i], cz + COVER_SAMPLES[i + 1], span)
                                    && (Double.isNaN(top) || span[1] > top)) top = span[1];
                        }
                        // Columns with no sample under the body stay absent, so cover() returns
                        // NaN for them by default.
                        if (!Double.isNaN(top)) cover.put(key, top);
                    }
            }
        }
        return cover;
    }

    /** The body's top at a single world point, or NaN. */
    @Override
    public double topAt(double x, double z) {
        double top = Double.NaN;
        double[] span = new double[2];
        for (Collider c : near(new AABB(x, cachedBounds.f_82289_, z, x, cachedBounds.f_82292_, z))) {
            AABB box = c.coarse[0];
            if (x < box.f_82288_ || x > box.f_82291_ || z < box.f_82290_ || z > box.f_82293_) continue;
            if (frame.columnSpan(c.x(), c.y(), c.z(), c.hx, c.hy, c.hz, x, z, span)
                    && (Double.isNaN(top) || span[1] > top)) top = span[1];
        }
        return top;
    }

    /** The body casts shade once it has stood still for a while and nobody holds it. */
    @Override
    public boolean castsShade() {
        return stillTicks >= 20 && holderId() < 0;
    }

    // --- surface resting contact ----------------------------------------------------------------

    /**
     * Gap between the bottom of a box and the body's top surface below it, sampled on a grid
     * over the footprint; NaN when no surface lies within reach.
     */
    public double surfaceGap(AABB box) {
        double top = -Double.MAX_VALUE;
        double[] span = new double[2];
        final int n = 32;
        // Only surfaces up to 0.6 below the box's bottom count; a 33 by 33 sample grid covers the
        // footprint, edges included.
        for (Collider c : near(box.m_82363_(0, -0.6, 0))) {
            if (!c.coarse[0].m_82381_(box.m_82363_(0, -0.6, 0))) continue;
            for (int i = 0; i <= n; i++) {
                for (int k = 0; k <= n; k++) {
                    double x = box.f_82288_ + box.m_82362_() * i / n;
                    double z = box.f_82290_ + box.m_82385_() * k / n;
                    if (frame.columnSpan(c.x(), c.y(), c.z(), c.hx, c.hy, c.hz, x, z, span)
                            && span[1] <= box.f_82289_ + 0.6)
                        top = Math.max(top, span[1]);
                }
            }
        }
        return top == -Double.MAX_VALUE ? Double.NaN : box.f_82289_ - top;
    }

    /**
     * Each collider's world centre and cell: (x, y, z, cell).
     */
    public List<double[]> solidCentres() {
        List<double[]> out = new ArrayList<>();
        for (Collider c : allColliders()) {
            out.add(new double[]{c.x(), c.y(), c.z(), c.cellId});
        }
        return out;
    }

    /**
     * Whether a box stands on the body: a short downward sweep from slightly above it hits.
     */
    private boolean standsOn(AABB box) {
        // The sweep starts 0.15 above and reaches 0.30 down; it returns -0.30 when nothing is hit,
        // so any shorter move means a surface within 0.15 below the feet.
        return sweep(box.m_82386_(0, RIDE_REACH, 0), Direction.Axis.Y, -0.30) > -0.30;
    }

    @Override
    public void m_141960_(EntityInLevelCallback callback) {
        // Joining a level wraps the callback so leaving it always calls leftLevel; the removal
        // callback is passed through unwrapped.
        boolean joining = callback != EntityInLevelCallback.f_156799_;
        super.m_141960_(joining ? new EntityInLevelCallback() {
            @Override
            public void m_142044_() {
                callback.m_142044_();
            }

            @Override
            public void m_142472_(Entity.RemovalReason reason) {
                callback.m_142472_(reason);
                BlockGroupEntity.this.leftLevel();
            }
        } : callback);
        if (joining) joinedLevel();
    }

    private void joinedLevel() {
        ZarithSolids.add(this);
        onJoinedLevel();
    }

    private void leftLevel() {
        ZarithSolids.remove(this);
        onLeftLevel();
        // Only the server owns a physics body; the client never creates one.
        if (!m_9236_().f_46443_ && (body != null)) {
            body.destroy();
            body = null;
        }
    }

    /**
     * Forgets a body that was removed, keeping its velocity for the next one.
     */
    public void detachBody(PhysicsBody removed) {
        // Only the body this entity holds is forgotten; its last velocities go to the pending ones
        // so a new body starts moving as this one did.
        if (body == removed) {
            body.linearVelocity(pendingLinear);
            body.angularVelocity(pendingAngular);
            body = null;
        }
    }

    // --- client: pose interpolation and cell mirroring ------------------------------------------

    /**
     * Buffers one server pose and adjusts the render clock toward the server's.
     */
    public void clientApplyPose(long gameTime, double x, double y, double z, Quaternionf turn,
                                boolean isSolid) {
        this.solid = isSolid;
        Snapshot latest = snapshots.isEmpty() ? null : snapshots.get(snapshots.size() - 1);
        // Poses at or before the latest buffered time are dropped, so out-of-order packets never
        // make the history go backwards.
        if (latest != null && gameTime <= latest.time) return; // stale packet
        if (latest == null) {
            // First pose: start the history at the current pose.
            snapshots.add(new Snapshot(gameTime - 1, new Vector3d(origin), new Quaternionf(rotation)));
        } else if (gameTime - latest.time > 3) {
            // After a gap in updates, hold the last pose until just before the new one.
            snapshots.add(new Snapshot(gameTime - 1, latest.origin, latest.rotation));
        }
        snapshots.add(new Snapshot(gameTime, new Vector3d(x, y, z), new Quaternionf(turn)));
        while (snapshots.size() > 40) snapshots.remove(0);
        // Small differences ease in; large ones snap.
        double target = gameTime - f_19797_ - 2.0;
        if (clockSet && Math.abs(target - clockOffset) <= 3) {
            clockOffset += (target - clockOffset) * 0.05;
        } else {
            clockOffset = target;
            clockSet = true;
        }
    }

    /**
     * Samples the buffered history at the given server time.
     */
    private void samplePose(double clock, Vector3d originOut, Quaternionf rotationOut) {
        Snapshot earlier = null;
        // Equal contact distances keep the face with the larger upward normal, so a box landing on
        // an edge or corner reports a floor rather than a wall; without this, sliding onto a flush
        // edge could stop an entity's fall sideways.
        for (Snapshot snapshot : snapshots) {
            if (snapshot.time > clock) {
                // A clock earlier than all history falls through and holds the oldest pose.
                if (earlier == null) break; // clock before all history
                float f = (float) ((clock - earlier.time) / (snapshot.time - earlier.time));
                earlier.origin.lerp(snapshot.origin, f, originOut);
                earlier.rotation.slerp(snapshot.rotation, f, rotationOut);
                return;
            }
            earlier = snapshot;
        }
        // Outside the history: hold the nearest pose rather than extrapolate.
        var hold = earlier != null ? earlier : snapshots.get(0);
        originOut.set(hold.origin);
        rotationOut.set(hold.rotation);
    }

    public void clientRemoveCells(int[] ids) {
        for (int id : ids) {
            // The server's removal settles a predicted break, so it must not be restored later.
            predictedBreaks.remove(id);
            grid.remove(id);
        }
        updateDerived();
    }

    public void clientSetWheels(float[] data, float speed, float rpm, int gear) {
        if (vehicle != null) vehicle.clientWheels(data, speed, rpm, gear);
    }

    public void vehicleInput(ServerPlayer player, float accelerate, float right, boolean handBrake, float lift,
                             int shifts) {
        if (vehicle != null && m_146895_() == player) {
            vehicle.input(player, accelerate, right, handBrake, lift, shifts);
        }
    }

    public void clientSetFires(long[] spots) {
        fires.clear();
        for (long spot : spots) fires.put(spot, 0);
    }

    /** Cells broken on the client ahead of the server, with the tick they are restored at. */
    private final Int2IntOpenHashMap predictedBreaks = new Int2IntOpenHashMap();

    public void clientSetState(int cell, BlockState state) {
        grid.setState(cell, state);
        collidersVersion = -1;
        updateDerived();
    }

    /**
     * Breaks a cell before the server confirms it. Unless the server removes it first, the cell
     * is restored after 30 ticks.
     */
    public void clientPredictBreak(int cell) {
        // Cells already gone are not predicted, so no restore is scheduled for a cell the client
        // never removed.
        if (!grid.remove(cell)) return;
        predictedBreaks.put(cell, f_19797_ + 30);
        updateDerived();
    }

    private void clientExpirePredictions() {
        if (predictedBreaks.isEmpty()) return;
        boolean changed = false;
        var i = predictedBreaks.int2IntEntrySet().iterator();
        while (i.hasNext()) {
            var entry = i.next();
            // A prediction the server never confirmed within its tick is restored.
            if (f_19797_ >= entry.getIntValue()) {
                grid.restore(entry.getIntKey());
                i.remove();
                changed = true;
            }
        }
        if (changed) updateDerived();
    }

    /**
     * Advances the pose one tick and returns the displacement to apply to the local player when
     * they ride the body, or null.
     */
    @Override
    public Vec3 clientAdvance(Player local) {
        // Whether the local player rides is judged before the pose advances, against the old pose,
        // so the displacement below is measured from where they stood.
        boolean riding = local != null && touchable(local) && !findRiders(List.of(local)).isEmpty();
        prevOrigin.set(origin);
        prevRotation.set(rotation);
        if (!snapshots.isEmpty()) {
            double clock = f_19797_ + 1 + clockOffset;
            samplePose(clock, origin, rotation);
            // History is dropped only while at least two poses remain and the second is more than
            // two ticks behind the clock, so samplePose always has a pair to interpolate between.
            while (snapshots.size() > 2 && snapshots.get(1).time < clock - 2) {
                snapshots.remove(0);
            }
        }
        // A pose change under STILL_DISTANCE_SQ (one thousandth of a block) and a rotation dot
        // above STILL_DOT is treated as no move: the old pose is kept so colliders and covers are
        // not rebuilt, and stillTicks counts toward castsShade.
        if (origin.distanceSquared(prevOrigin) < STILL_DISTANCE_SQ
                && Math.abs(rotation.dot(prevRotation)) > STILL_DOT) {
            origin.set(prevOrigin);
            rotation.set(prevRotation);
            stillTicks++;
            return null;
        }
        stillTicks = 0;
        updateDerived();
        if (!riding) return null;
        Vector3d move = new Vector3d();
        return displacement(local.m_20185_(), local.m_20186_(), local.m_20189_(), move)
                ? new Vec3(move.x, move.y, move.z) : null;
    }

    private static boolean serverRider(Entity e) {
        // Players and other solids are left out; players are moved on their own client through
        // clientAdvance.
        return !(e instanceof Player) && !(e instanceof ZarithSolid) && !e.m_20159_()
                && !e.f_19794_ && !e.m_5833_();
    }

    private boolean touchable(Entity entity) {
        return !entity.m_5833_() && !entity.m_20159_() && !entity.f_19794_
                && !ignores(entity)
                && !(entity instanceof Player player && player.m_150110_().f_35935_)
                && entity.m_20191_().m_82381_(cachedBounds.m_82400_(1.0));
    }

    private List<Entity> findRiders(List<? extends Entity> candidates) {
        if (!solid || candidates.isEmpty()) return List.of();
        List<Entity> riders = new ArrayList<>();
        for (Entity entity : candidates) {
            if (!ignores(entity) && standsOn(entity.m_20191_())) riders.add(entity);
        }
        return riders;
    }

    private Map<Entity, Vec3> carryRiders(List<Entity> riders) {
        Map<Entity, Vec3> carried = new HashMap<>();
        Vector3d move = new Vector3d();
        for (Entity entity : riders) {
            if (!displacement(entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), move)) continue;
            Vec3 carry = SolidCollision.againstBlocks(entity, new Vec3(move.x, move.y, move.z));
            // The carry move is first clipped against world blocks so a rider is never carried
            // into terrain.
            entity.m_6034_(entity.m_20185_() + carry.f_82479_, entity.m_20186_() + carry.f_82480_,
                    entity.m_20189_() + carry.f_82481_);
            // Fall distance is reset so being carried down does not count as falling.
            entity.m_183634_();
            carried.put(entity, carry);
        }
        return carried;
    }

    /**
     * How far a world point attached to the body moved with it since the previous pose; false
     * when the body did not move or the move is over one block.
     */
    private boolean displacement(double x, double y, double z, Vector3d out) {
        // Any point moved is found by undoing the previous pose and applying the current one; a
        // move longer than one block (squared length over 1) answers false, so a teleport or snap
        // does not drag riders with it.
        if (origin.equals(prevOrigin) && rotation.equals(prevRotation)) return false;
        Vector3d local = new Vector3d(x - prevOrigin.x, y - prevOrigin.y, z - prevOrigin.z);
        new Quaternionf(prevRotation).conjugate().transform(local);
        rotation.transform(local);
        out.set(origin.x + local.x - x, origin.y + local.y - y, origin.z + local.z - z);
        return out.lengthSquared() <= 1.0;
    }

    /** The previous pose's frame, cached. */
    private final SolidFrame before = new SolidFrame();
    private final Quaternionf beforeRotation = new Quaternionf(Float.NaN, 0.0F, 0.0F, 0.0F);

    private SolidFrame previousFrame() {
        if (!beforeRotation.equals(prevRotation)) {
            beforeRotation.set(prevRotation);
            // The previous frame is rebuilt only when the previous rotation changed.
            before.set(prevRotation);
        }
        return before;
    }

    /**
     * Moves an entity the body moved into back out, along the cheapest of several candidate
     * directions whose destination is also clear of world blocks. Colliders the entity already
     * overlapped before the move are ignored.
     */
    @Override
    public void pushOut(Entity entity, Vec3 carried) {
        if (!solid || !touchable(entity)) return;
        // A body that did not move cannot have moved into anyone.
        if (origin.equals(prevOrigin) && rotation.equals(prevRotation)) return;
        AABB box = entity.m_20191_();
        AABB was = box.m_82383_(carried.m_82490_(-1.0));
        AABB reach = box.m_82400_(PUSH_LIMIT);
        SolidFrame then = previousFrame();
        List<Collider> solidOnes = new ArrayList<>();
        List<Collider> hit = new ArrayList<>();
        double[] c0 = new double[3];
        for (Collider c : near(reach)) {
            if (!c.coarse[0].m_82381_(reach)) continue;
            then.toWorld(prevOrigin.x, prevOrigin.y, prevOrigin.z, c.lx, c.ly, c.lz, c0);
            // Colliders the entity already overlapped in the previous pose, by more than 0.05, are
            // left out, so an entity standing inside a cell is not thrown clear each tick; only
            // fresh intrusion is pushed out.
            if (then.depth(c0[0], c0[1], c0[2], c.hx, c.hy, c.hz, was) > 0.05) continue;
            solidOnes.add(c);
            if (frame.depth(c.x(), c.y(), c.z(), c.hx, c.hy, c.hz, box) > EPS) hit.add(c);
        }
        if (hit.isEmpty()) return;

        // Candidates: up, the body's own motion, each hit collider's escape normal, then the axes.
        List<double[]> ways = new ArrayList<>();
        ways.add(new double[]{0, 1, 0});
        Vector3d moved = new Vector3d();
        // Displacement is measured at the box's vertical middle, so a turning body pushes along
        // its motion at the entity's body height.
        if (displacement(entity.m_20185_(), (box.f_82289_ + box.f_82292_) * 0.5, entity.m_20189_(), moved)
                && moved.lengthSquared() > 1.0e-12) {
            moved.normalize();
            ways.add(new double[]{moved.x, moved.y, moved.z});
        }
        for (Collider c : hit) {
            frame.escape(c.x(), c.y(), c.z(), c.hx, c.hy, c.hz, box);
            ways.add(new double[]{frame.nx, frame.ny, frame.nz});
        }
        ways.add(new double[]{1, 0, 0});
        ways.add(new double[]{-1, 0, 0});
        ways.add(new double[]{0, 0, 1});
        ways.add(new double[]{0, 0, -1});
        ways.add(new double[]{0, -1, 0});

        // Short lifts count at half cost, so stepping up onto the body is preferred.
        double best = Double.MAX_VALUE, bestT = 0;
        double[] bestWay = null;
        for (var way : ways) {
            double t = clearAlong(box, solidOnes, way[0], way[1], way[2], PUSH_LIMIT);
            if (t == Double.MAX_VALUE) continue;
            // A mostly upward escape of at most LIFT_LIMIT counts at half cost: a 0.5 lift costs
            // 0.25 and beats a 0.4 sideways push, so stepping onto the body wins over being shoved
            // off it.
            double cost = way[1] > 0.7 && t <= LIFT_LIMIT ? t * 0.5 : t;
            if (cost >= best) continue;
            // Only checked when the candidate is cheaper than the best so far, which keeps the
            // world-block test off most directions.
            if (!SolidCollision.clearOfBlocks(entity, box, box.m_82386_(
                    way[0] * t, way[1] * t, way[2] * t))) continue;
            best = cost;
            bestT = t;
            bestWay = way;
        }
        if (bestWay == null) return;
        entity.m_6034_(entity.m_20185_() + bestWay[0] * bestT,
                entity.m_20186_() + bestWay[1] * bestT,
                entity.m_20189_() + bestWay[2] * bestT);
        // After an upward push the entity counts as landed: its fall distance is reset and its
        // downward speed is capped at RESTING_FALL, so it neither takes fall damage nor sinks
        // straight back in.
        if (bestWay[1] > 0.7) {
            entity.m_183634_();
            Vec3 motion = entity.m_20184_();
            if (motion.f_82480_ < RESTING_FALL) {
                entity.m_20334_(motion.f_82479_, RESTING_FALL, motion.f_82481_);
            }
        }
    }

    /**
     * Distance the box must travel along a direction to clear the given colliders, or
     * {@link Double#MAX_VALUE} past the limit or after eight passes.
     */
    private double clearAlong(AABB box, List<Collider> solidOnes, double dx, double dy, double dz,
                              double limit) {
        // Moving the box out of one collider can push it into another, so each pass adds the
        // deepest exit needed plus CONTACT_GAP and tries again; eight passes or PUSH_LIMIT without
        // clearing give MAX_VALUE.
        double t = 0;
        for (int pass = 0; pass < 8; pass++) {
            AABB moved = box.m_82386_(dx * t, dy * t, dz * t);
            double need = 0;
            for (Collider c : solidOnes) {
                if (frame.depth(c.x(), c.y(), c.z(), c.hx, c.hy, c.hz, moved) <= EPS) continue;
                need = Math.max(need, frame.exitAlong(c.x(), c.y(), c.z(), c.hx, c.hy, c.hz,
                        moved, dx, dy, dz));
            }
            if (need <= 0) return t;
            t += need + CONTACT_GAP;
            if (t > limit) return Double.MAX_VALUE;
        }
        return Double.MAX_VALUE;
    }

    private void pushOutEntities(ServerLevel level, Map<Entity, Vec3> carried) {
        if (!solid) return;
        for (Entity entity : NearbyEntities.near(level, cachedBounds.m_82400_(0.5), BlockGroupEntity::serverRider)) {
            pushOut(entity, carried.getOrDefault(entity, Vec3.f_82478_));
        }
    }

    /**
     * Client: asks the server to push the body when the local player walks into it.
     */
    private void requestPush() {
        // A client sends at most one push request every two ticks.
        if (!solid || f_19797_ - lastPushRequest < 2) return;
        for (Player player : m_9236_().m_6907_()) {
            if (!player.m_7578_() || player.m_5833_() || player.m_20159_() || ignores(player)
                    || player.m_150110_().f_35935_
                    || !player.m_20191_().m_82381_(cachedBounds.m_82400_(1.0))) continue;
            float forward = player.f_20902_;
            float strafe = player.f_20900_;
            // A player not steering, with combined input under 0.1, pushes nothing.
            if (forward * forward + strafe * strafe < 0.01F) continue;
            // 0.017453292 converts degrees to radians; the two lines after it turn forward and
            // strafe input into world x and z.
            float yaw = player.m_146908_() * 0.017453292F;
            float sin = Mth.m_14031_(yaw);
            float cos = Mth.m_14089_(yaw);
            float dx = -sin * forward + cos * strafe;
            float dz = cos * forward + sin * strafe;
            float length = Mth.m_14116_(dx * dx + dz * dz);
            dx /= length;
            dz /= length;
            AABB box = player.m_20191_();
            AABB ahead = new AABB(box.f_82288_, box.f_82289_ + 0.3, box.f_82290_,
                    box.f_82291_, box.f_82292_, box.f_82293_).m_82386_(dx * 0.1, 0, dz * 0.1);
            if (touches(ahead)) {
                lastPushRequest = f_19797_;
                ZarithNetwork.sendPush(this, dx, dz);
            }
        }
    }

    /**
     * Server: applies a player's push, at most once per tick per player, and only while the
     * player actually touches the body.
     */
    public void push(ServerPlayer player, float dx, float dz) {
        if (body == null || !solid || player.m_5833_() || ignores(player)) return;
        float length = Mth.m_14116_(dx * dx + dz * dz);
        // The negated test also rejects NaN input.
        if (!(length > 0.01F)) return;
        dx /= length;
        dz /= length;
        long now = m_9236_().m_46467_();
        Long last = lastPushTick.get(player.m_20148_());
        // One push per player per game tick, whatever the client sends.
        if (last != null && last >= now) return;
        AABB near = player.m_20191_().m_82386_(dx * 0.3, 0, dz * 0.3).m_82400_(0.3);
        // The server checks contact itself, 0.3 ahead and grown by 0.3, rather than taking the
        // client's word.
        if (!touches(near)) return;
        lastPushTick.put(player.m_20148_(), now);
        float impulse = pushImpulse(1.0F);
        if (impulse > 0) {
            // The impulse acts 0.4 ahead of the player at 0.6 up, off the body's centre, so a push
            // can also turn the body.
            body.addImpulse(dx * impulse, 0, dz * impulse,
                    player.m_20185_() + dx * 0.4, player.m_20186_() + 0.6, player.m_20189_() + dz * 0.4);
        }
    }

    /** Mobs walking into the body push it, at half the impulse of their weight. */
    private void mobContacts(ServerLevel level) {
        if (body == null) return;
        for (Entity entity : NearbyEntities.near(level, cachedBounds.m_82400_(0.5),
                e -> e instanceof LivingEntity && serverRider(e) && e.m_6084_())) {
            LivingEntity mob = (LivingEntity) entity;
            float forward = mob.f_20902_;
            float strafe = mob.f_20900_;
            if (forward * forward + strafe * strafe < 0.01F) continue;
            float yaw = mob.m_146908_() * 0.017453292F;
            float sin = Mth.m_14031_(yaw);
            float cos = Mth.m_14089_(yaw);
            float dx = -sin * forward + cos * strafe;
            float dz = cos * forward + sin * strafe;
            float length = Mth.m_14116_(dx * dx + dz * dz);
            dx /= length;
            dz /= length;
            AABB box = mob.m_20191_();
            AABB ahead = new AABB(box.f_82288_, box.f_82289_ + 0.3, box.f_82290_,
                    box.f_82291_, box.f_82292_, box.f_82293_).m_82386_(dx * 0.1, 0, dz * 0.1);
            if (!touches(ahead)) continue;
            // A mob pushes with its share of a player's mass: a 140 kg mob has share 2, and the
            // result is halved.
            float impulse = pushImpulse(massOf(mob) / PLAYER_MASS) * 0.5F;
            if (impulse <= 0) continue;
            body.addImpulse(dx * impulse, 0, dz * impulse,
                    mob.m_20185_() + dx * box.m_82362_() * 0.6,
                    box.f_82289_ + box.m_82376_() * 0.35,
                    mob.m_20189_() + dz * box.m_82385_() * 0.6);
        }
    }

    /** An entity's mass estimated from its bounding box, clamped. */
    protected static float massOf(Entity entity) {
        AABB box = entity.m_20191_();
        double volume = box.m_82362_() * box.m_82376_() * box.m_82385_();
        // 0.648 is 0.6 by 1.8 by 0.6, a player's box volume, so a player's box gives PLAYER_MASS;
        // results are clamped to 5 to 4000 kg.
        return Mth.m_14036_((float) (volume / 0.648) * PLAYER_MASS, 5.0F, 4000.0F);
    }

    /**
     * An entity landed on the body. The client forwards the landing to the server, which pushes
     * the body down.
     */
    @Override
    public void landed(Entity entity, float fallSpeed) {
        // The client reports the landing; only the server's copy touches the body.
        if (m_9236_().f_46443_) {
            ZarithNetwork.sendLand(this, fallSpeed);
        } else {
            if (body == null || !solid || fallSpeed <= 0) return;
            // The box may still be where the landing step began, so the probe reaches down by
            // that step too.
            AABB box = entity.m_20191_();
            if (!touches(new AABB(box.f_82288_ - 0.2, box.f_82289_ - 0.6 - fallSpeed / 20.0, box.f_82290_ - 0.2,
                    box.f_82291_ + 0.2, box.f_82289_ + 0.2, box.f_82293_ + 0.2))) return;
            // Fall speed is capped at 30 so a long fall cannot fling the body.
            float impulse = massOf(entity) * Math.min(fallSpeed, 30.0F) * landingShare();
            if (impulse > 0) {
                body.addImpulse(0, -impulse, 0, entity.m_20185_(), box.f_82289_, entity.m_20189_());
            }
        }
    }

    /**
     * Adds the weight of entities standing on the body to the force and torque, and returns a
     * hash of who is standing there.
     */
    private int addRiderWeight(ServerLevel level, Vector3f force, Vector3f torque, Vector3d com) {
        float share = riderWeightShare();
        if (share <= 0 || !solid) return 0;
        int signature = 0;
        // Gravity's y is negative, so this is its magnitude.
        float gravity = -body.space().gravity()[1];
        Vector3f lever = new Vector3f();
        for (Entity entity : NearbyEntities.near(level, cachedBounds.m_82400_(1.0), e -> e.m_6084_()
                && !e.m_5833_() && !(e instanceof ZarithSolid) && !e.m_20159_() && !e.f_19794_)) {
            AABB box = entity.m_20191_();
            boolean on = entity instanceof Player p
                    ? p.m_20096_() && !p.m_150110_().f_35935_ && touches(new AABB(
                    box.f_82288_ - 0.1, box.f_82289_ - 0.3, box.f_82290_ - 0.1,
                    box.f_82291_ + 0.1, box.f_82289_ + 0.05, box.f_82293_ + 0.1))
                    : standsOn(box);
            if (!on) continue;
            // The hash changes when riders come or go; entity ids are offset by 1 so id 0 still
            // changes it.
            signature = signature * 31 + entity.m_19879_() + 1;
            float weight = massOf(entity) * gravity * share;
            force.y -= weight;
            // the weight acts at the rider's feet
            lever.set((float) (entity.m_20185_() - com.x), (float) (box.f_82289_ - com.y),
                    (float) (entity.m_20189_() - com.z));
            torque.add(lever.cross(0, -weight, 0, new Vector3f()));
        }
        return signature;
    }

    // --- entity tick ------------------------------------------------------------------------

    @Override
    public void m_8119_() {
        // Bodies that fall 64 blocks below the world's minimum height are removed.
        if (m_20186_() < m_9236_().m_141937_() - 64) {
            m_146870_();
            return;
        }
        if (m_9236_().f_46443_) {
            clientExpirePredictions();
            requestPush();
            return;
        }
        serverTick((ServerLevel) m_9236_());
    }

    private void serverTick(ServerLevel level) {
        if (grid.liveCount() == 0) {
            m_146870_();
            return;
        }
        // Without solid cells there is nothing for a body to be made of: the body is destroyed
        // before the subclass decides what happens to what is left.
        if (grid.liveSolidCount() == 0) {
            if (body != null) {
                body.destroy();
                body = null;
            }
            noSolidsLeft(level);
            return;
        }
        PhysicsSpace space = LevelPhysics.get(level);
        // Nothing happens until the level's physics space exists; the entity waits.
        if (space == null) return; // physics not ready
        if (body == null || body.isDestroyed()) {
            createBody(space);
            if (body == null) return;
            hasLast = false;
        }

        if (!joints.isEmpty()) joints.tick(level, space, body);
        if (vehicle != null) vehicle.tick(this, space, body);
        if (slipTicks > 0) {
            if (restFriction < 0.0F) {
                restFriction = body.friction();
                body.setFriction(SLIP_FRICTION);
            }
            if (--slipTicks == 0) body.setFriction(restFriction);
        }
        // Riders are gathered against the old pose, before it is read, so carryRiders moves them
        // by exactly this tick's displacement.
        List<Entity> riders = body.isActive() && solid
                ? findRiders(NearbyEntities.near(level, cachedBounds.m_82400_(1.0), BlockGroupEntity::serverRider))
                : List.of();
        prevOrigin.set(origin);
        prevRotation.set(rotation);
        body.readPose(origin, rotation);
        body.linearVelocity(linear);
        body.angularVelocity(angular);
        updateDerived();
        Map<Entity, Vec3> carried = carryRiders(riders);
        if (body.isActive()) pushOutEntities(level, carried);
        takeKnockback();
        onPose(level);
        // onPose may remove the entity or its body, so the tick stops here when it did.
        if (m_213877_() || body == null) return;
        if (solid) mobContacts(level);

        boolean awake = body.isActive();
        // A body is never put to sleep while held, ridden, slipping, swaying, in its first 40
        // ticks, or moving at FREEZE_SPEED or spinning at FREEZE_SPIN or more; otherwise it sleeps
        // after FREEZE_TICKS slow ticks in a row.
        if (!awake || swaying || slipTicks > 0 || holderId() >= 0 || m_20160_()
                || f_19797_ <= 40
                || linear.length() >= FREEZE_SPEED || angular.length() >= FREEZE_SPIN) {
            slowTicks = 0;
        } else if (++slowTicks >= FREEZE_TICKS) {
            body.deactivate();
            awake = false;
        }

        if (awake) {
            restingTicks = (swaying && linear.length() < 1.0F) ? restingTicks + 1 : 0;
            // Impacts need the previous tick's velocities, which are missing on the first tick
            // after a body is created.
            if (hasLast) {
                detectImpacts(level);
                if (crushes()) crushEntities(level);
            }
            onAwake(level);
            if (m_213877_() || body == null) return;
        } else {
            restingTicks++;
        }
        // Debris disappears after resting long enough.
        if (debris && !awake && holderId() < 0) {
            if (++debrisRestTicks > debrisLifetimeTicks) {
                burst(level, grid.liveIds(), false);
                m_146870_();
                return;
            }
        } else debrisRestTicks = 0;
        // A structure that just came to rest is checked for unsupported parts.
        if (wasAwake && !awake && bearsLoad()) structureDirty = true;
        settleStructure(level);
        if (m_213877_() || body == null) return;
        onSettle(level, awake);
        if (m_213877_() || body == null) return;

        applyFluids(level, awake);
        tickFire(level);
        if (m_213877_() || body == null) return;
        if (!arrows.isEmpty()) arrows.tick(level, this, origin, rotation);

        boolean softNow = softBlocksEntities();
        if (softNow != softSolid) {
            softSolid = softNow;
            collidersVersion = -1;
        }
        boolean solidNow = wantsSolid();
        // Poses are sent while awake and for one tick after falling asleep, so clients see the
        // final resting pose.
        if (awake || wasAwake || solidNow != solid) {
            solid = solidNow;
            ZarithNetwork.sendGroupPose(this, level.m_46467_(), origin, rotation, solid);
        }
        if (vehicle != null && (awake || wasAwake)) {
            ZarithNetwork.sendGroupWheels(this, vehicle.wheelData(), vehicle.dashboardSpeed(),
                    vehicle.dashboardRpm(), vehicle.dashboardGear());
        }
        wasAwake = awake;
        if (fireDirty) {
            fireDirty = false;
            ZarithNetwork.sendGroupFires(this, fires.keySet().toLongArray());
        }
        // Kept for next tick's impact detection; must follow every step that reads the previous
        // values.
        lastLinear.set(linear);
        lastAngular.set(angular);
        lastRotation.set(rotation);
        hasLast = true;
        if (soundCooldown > 0) soundCooldown--;
        if (splashCooldown > 0) splashCooldown--;
        if (fizzCooldown > 0) fizzCooldown--;
        // The thrower is kept while the body is still held; otherwise credit lapses 200 ticks
        // after the last hold.
        if (throwerTicks > 0 && --throwerTicks == 0 && holderId() < 0) thrower = null;
        onEndTick(level);
    }

    private void createBody(PhysicsSpace space) {
        BodySettings settings = new BodySettings()
                .at(origin.x, origin.y, origin.z)
                .rotated(rotation)
                .moving(pendingLinear, pendingAngular);
        settings.restitution = 0.1F;
        configureBody(settings);
        // A body saved asleep is created asleep.
        settings.awake = !loadAsleep;
        passesSoft = settings.passesSoftTerrain;
        body = space.createBody(bodyShape(), settings);
        if (body == null) return;
        body.setOwner(this);
        loadAsleep = false;
    }

    /** Rebuilds the body's shape after the blocks changed. */
    private void reshape() {
        if (body == null || body.isDestroyed()) return;
        // A shape the physics space refuses leaves the body as it was and asleep.
        if (!body.space().reshape(body, bodyShape())) return;
        body.activate();
    }

    /** Turns knockback given to the entity into body velocity, capped at 25. */
    private void takeKnockback() {
        Vec3 knock = m_20184_();
        if (knock.m_82556_() < 1.0e-8 || body == null) return;
        m_20256_(Vec3.f_82478_);
        // Entity knockback is in blocks per tick; 12 times it becomes body velocity, capped at 25,
        // and the entity's own motion is cleared so it does not build up.
        Vec3 v = knock.m_82490_(12.0);
        if (v.m_82553_() > 25.0) v = v.m_82541_().m_82490_(25.0);
        body.addVelocity((float) v.f_82479_, (float) v.f_82480_, (float) v.f_82481_);
    }

    /** Adds to the body's velocity and spin around the vertical axis. */
    public void nudge(float vx, float vy, float spin) {
        if (body == null) return;
        // Velocities are read fresh so the nudge adds to the current motion, not to last tick's.
        body.linearVelocity(linear);
        body.angularVelocity(angular);
        body.setVelocities(linear.add(vx, vy, 0.0F), angular.add(0.0F, spin, 0.0F));
    }

    /** Velocity of a local point under the given velocities and rotation. */
    protected Vector3f pointVelocity(double lx, double ly, double lz,
                                     Vector3f lin, Vector3f ang,
                                     Quaternionf rot, Vector3f out) {
        var com = body.localCenterOfMass();
        Vector3f r = rot.transform(new Vector3f(
                (float) lx - com.x, (float) ly - com.y, (float) lz - com.z));
        return ang.cross(r, out).add(lin);
    }

    protected Vector3f pointVelocity(int cell, Vector3f out) {
        return pointVelocity(grid.cx(cell), grid.cy(cell), grid.cz(cell), linear, angular, rotation, out);
    }

    /**
     * Finds impacts from each cell's change of velocity since last tick, where something solid
     * lies ahead of it. Plays the strongest few, well apart, and passes all to
     * {@link #onImpacts}.
     */
    private void detectImpacts(ServerLevel level) {
        List<Impact> impacts = new ArrayList<>();
        Vector3f was = new Vector3f();
        Vector3f now = new Vector3f();
        Vector3f delta = new Vector3f();
        Vector3d world = new Vector3d();
        // Small bodies are probed at every cell corner, larger ones at cell centres.
        boolean fine = grid.liveCount() <= 8;
        for (int cell = grid.firstLive(); cell >= 0; cell = grid.nextLive(cell)) {
            if (!grid.kind(cell).collides()) continue;
            int probes = fine ? 8 : 1;
            float bestStrength = 0.0F;
            Impact best = null;
            for (int i = 0; i < probes; i++) {
                double lx = grid.cx(cell), ly = grid.cy(cell), lz = grid.cz(cell);
                if (fine) {
                    AABB local = BlockBodies.localBounds(grid.state(cell));
                    lx = grid.cx(cell) + ((i & 1) == 0 ? local.f_82288_ : local.f_82291_);
                    ly = grid.cy(cell) + ((i & 2) == 0 ? local.f_82289_ : local.f_82292_);
                    lz = grid.cz(cell) + ((i & 4) == 0 ? local.f_82290_ : local.f_82293_);
                }
                pointVelocity(lx, ly, lz, lastLinear, lastAngular, lastRotation, was);
                pointVelocity(lx, ly, lz, linear, angular, rotation, now);
                was.sub(now, delta);
                float strength = delta.length();
                // A change of point velocity counts as an impact only at IMPACT_THRESHOLD or more
                // and when it opposes the old velocity, so speeding up is never an impact.
                if (strength < IMPACT_THRESHOLD || was.dot(delta) <= 0) continue;
                if (strength <= bestStrength) continue;
                localToWorld(lx, ly, lz, world);
                Vector3f direction = new Vector3f(was).normalize();
                // Something solid must lie ahead of the point along its old motion; a sudden stop
                // in open air is not an impact.
                if (!solidAhead(level, world, direction, fine ? 0.0 : 0.5)) continue;
                bestStrength = strength;
                best = new Impact(cell, strength, new Vector3d(world), direction);
            }
            if (best != null) impacts.add(best);
        }
        if (impacts.isEmpty()) return;

        impacts.sort(Comparator.comparingDouble(i -> -i.strength));
        List<Impact> chosen = new ArrayList<>();
        for (Impact impact : impacts) {
            boolean crowded = false;
            // keep played impacts at least 3 blocks apart
            for (Impact other : chosen) {
                // Squared distance 9 is 3 blocks.
                if (other.at.distanceSquared(impact.at) < 9) {
                    crowded = true;
                    break;
                }
            }
            if (crowded) continue;
            chosen.add(impact);
            if (chosen.size() >= MAX_IMPACTS_PER_TICK) break;
        }
        for (int i = 0; i < chosen.size(); i++) {
            playImpact(level, chosen.get(i), i == 0, fine ? 0.0 : 0.5);
        }
        // Only played impacts wear cells; a single solid cell never wears itself down.
        if (bearsLoad() && grid.liveSolidCount() >= 2) impactDamage(level, chosen);
        // The subclass gets every impact found, not only the ones played.
        onImpacts(level, impacts);
    }

    /**
     * Wears the struck cell, and the cell of any load-bearing group hit, by the force of the
     * impact; cells that break are queued for the next settle.
     */
    private void impactDamage(ServerLevel level, List<Impact> impacts) {
        for (Impact impact : impacts) {
            if (impact.strength < impactBreakSpeed || pendingBreaks.size() >= MAX_IMPACT_BREAKS) continue;
            // Force grows by one for each 6 above impactBreakSpeed, times mass over 2500 clamped
            // to 0.5 to 4: an impact of 13 on a 5000 kg body gives force 2.
            float force = (impact.strength - impactBreakSpeed) / 6.0F
                    * Mth.m_14036_(mass() / 2500.0F, 0.5F, 4.0F);
            if (grid.isLive(impact.cell) && wearDown(impact.cell, force / bondStrength(impact.cell))) {
                pendingBreaks.add(impact.cell);
            }
            // The other side of the contact, just past the impact point.
            Vector3f d = impact.direction;
            // 0.6 along the impact direction lands inside whatever was struck.
            double x = impact.at.x + d.x * 0.6, y = impact.at.y + d.y * 0.6, z = impact.at.z + d.z * 0.6;
            AABB point = new AABB(x - 0.05, y - 0.05, z - 0.05, x + 0.05, y + 0.05, z + 0.05);
            for (ZarithSolid other : ZarithSolids.near(level, point)) {
                if (other == this || !(other instanceof BlockGroupEntity group)
                        || !group.bearsLoad() || group.m_213877_()) continue;
                int hit = group.cellAt(x, y, z);
                // Each group queues at most MAX_IMPACT_BREAKS cells until its next settle.
                if (hit < 0 || group.pendingBreaks.size() >= MAX_IMPACT_BREAKS) continue;
                if (group.wearDown(hit, force / group.bondStrength(hit))) group.pendingBreaks.add(hit);
            }
        }
    }

    /**
     * Removes cells broken by impacts, applies a finished structural check, and starts a new one
     * when asked for.
     */
    private void settleStructure(ServerLevel level) {
        if (!pendingBreaks.isEmpty()) {
            IntList broken = new IntArrayList();
            for (int i = 0; i < pendingBreaks.size(); i++) {
                // Cells may have gone since they were queued, so only live ones are broken.
                if (grid.isLive(pendingBreaks.getInt(i))) broken.add(pendingBreaks.getInt(i));
            }
            pendingBreaks.clear();
            if (!broken.isEmpty()) {
                burst(level, broken, false);
                // breakingApart marks pieces split off by these removals as breakage, making small
                // ones debris and giving them slip.
                breakingApart = true;
                try {
                    removeCells(level, broken);
                } finally {
                    breakingApart = false;
                }
                // Removing the cells may have removed the whole entity.
                if (m_213877_()) return;
            }
        }
        finishStructureJob(level);
        // A finished job that found changes may set structureDirty again, so the dirty flag is
        // checked after it.
        if (m_213877_() || !structureDirty) return;
        this.structureDirty = false;
        if (!bearsLoad() || grid.liveSolidCount() == 0
                || grid.liveSolidCount() > maxStructureBlocks) return;
        collapseUnsupported(level);
    }

    /**
     * Builds the structural model of the solid cells, marks cells resting on the world or on
     * another solid as supported, and solves it on the structure thread. The result is applied
     * by {@link #finishStructureJob}. Skipped while the body is not upright or a job is running.
     */
    protected void collapseUnsupported(ServerLevel level) {
        if (structureJob != null) {
            // Only one job runs per body at a time; the check is asked for again so it runs once
            // this one finishes.
            structureDirty = true; // try again once the running job is done
            return;
        }
        Direction up = gridFrame(rotation)[Direction.UP.ordinal()];
        Vector3f worldUp = worldDirection(up.m_122429_(), up.m_122430_(), up.m_122431_());
        // A body tipped so its up axis is under 0.9 of world up is not checked at all.
        if (worldUp.y < 0.9F) return;
        StructureSolver solver = new StructureSolver();
        IntArrayList cells = new IntArrayList();
        for (int cell = grid.firstLive(); cell >= 0; cell = grid.nextLive(cell)) {
            if (!grid.kind(cell).collides()) continue;
            solver.add(grid.x(cell), grid.y(cell), grid.z(cell),
                    Math.max(1.0F, cellDensity(cell)), bondStrength(cell));
            cells.add(cell);
        }
        Vector3d at = new Vector3d();
        BlockPos.MutableBlockPos probe = new BlockPos.MutableBlockPos();
        boolean any = false;
        for (int i = 0; i < cells.size(); i++) {
            int cell = cells.getInt(i);
            // Only bottom cells, with no solid cell of the body below, can rest on something.
            if (solver.at(grid.x(cell) - up.m_122429_(), grid.y(cell) - up.m_122430_(),
                    grid.z(cell) - up.m_122431_()) >= 0) continue;
            cellToWorld(cell, at);
            boolean held = false;
            // 0.75 below a cell's centre lies in the block under its bottom face.
            double x = at.x, y = at.y - 0.75, z = at.z;
            probe.m_122178_(Mth.m_14107_(x), Mth.m_14107_(y), Mth.m_14107_(z));
            BlockState below = level.m_8055_(probe);
            if (!below.m_60795_() && !below.m_60812_(level, probe).m_83281_()) held = true;
            else {
                AABB point = new AABB(x - 0.05, y - 0.05, z - 0.05, x + 0.05, y + 0.05, z + 0.05);
                for (ZarithSolid other : ZarithSolids.near(level, point)) {
                    if (other == this || !other.overlaps(point)) continue;
                    held = true;
                    break;
                }
            }
            if (held) {
                solver.setSupport(i, true);
                any = true;
            }
        }
        // A structure with no supported bottom cell is left alone: it is falling, not collapsing.
        if (!any) return;
        final int sx = up.m_122429_(), sy = up.m_122430_(), sz = up.m_122431_();
        structureSolver = solver;
        structureCells = cells;
        // The grid version at build time; a result for a changed grid is thrown away.
        structureVersion = grid.version();
        structureJob = CompletableFuture.supplyAsync(() -> solver.solve(sx, sy, sz), STRUCTURE_THREAD);
    }

    /**
     * One daemon thread runs all structural checks.
     */
    private static final ExecutorService STRUCTURE_THREAD =
            Executors.newSingleThreadExecutor(r -> {
                Thread t = new Thread(r, "Zarith structure");
                t.setDaemon(true);
                return t;
            });

    /** The running structural check, with the model and cells it was built from. */
    private CompletableFuture<StructureSolver.Result> structureJob;

    private StructureSolver structureSolver;
    private IntArrayList structureCells;
    private int structureVersion;

    /** Applies a finished structural check, or asks for a new one if the grid changed since. */
    private void finishStructureJob(ServerLevel level) {
        if (structureJob == null || !structureJob.isDone()) return;
        StructureSolver.Result result;
        try {
            result = structureJob.join();
        } catch (RuntimeException e) {
            Zarith.LOGGER.error("Zarith: structural check failed", e);
            result = null;
        }
        var solver = structureSolver;
        var cells = structureCells;
        structureJob = null;
        structureSolver = null;
        structureCells = null;
        if (result == null) return;
        // The grid changed while the job ran, so its cell ids may be stale; the check is asked for
        // again.
        if (grid.version() != structureVersion) {
            structureDirty = true;
            return;
        }
        if (!result.collapses()) return;
        applyCollapse(level, solver, cells, result);
    }

    /** Breaks off the parts the structural check found unsupported as separate pieces. */
    private void applyCollapse(ServerLevel level,
                               StructureSolver solver,
                               IntArrayList cells,
                               StructureSolver.Result result) {
        IntList from = new IntArrayList();
        IntList to = new IntArrayList();
        for (int i = 0; i < result.brokenFrom().size(); i++) {
            from.add(cells.getInt(result.brokenFrom().getInt(i)));
            to.add(cells.getInt(result.brokenTo().getInt(i)));
        }
        onBondsBroken(level, from, to);
        IntList removed = new IntArrayList();
        breakingApart = true;
        try {
            for (IntArrayList indices : result.parts()) {
                var part = new IntArrayList(indices.size());
                for (int k = 0; k < indices.size(); k++) part.add(cells.getInt(indices.getInt(k)));
                // A part holding the whole body does not break off: the body just wakes and falls.
                if (part.size() >= grid.liveSolidCount()) {
                    if (body != null) body.activate();
                    return;
                }
                // A part that could not be spawned stays on the body.
                if (!spawnPiece(level, part)) continue;
                for (int j = 0; j < part.size(); j++) {
                    grid.remove(part.getInt(j));
                    removed.add(part.getInt(j));
                }
            }
            if (removed.isEmpty()) return;
            // Removing parts may have split what remains, which separate splits off too.
            separate(level, grid.components(), removed);
            finishRemoval(level, removed);
        } finally {
            breakingApart = false;
        }
        structureDirty = false;
    }

    /**
     * Whether a solid world block or another solid lies a short way ahead of a point.
     */
    private boolean solidAhead(ServerLevel level, Vector3d at, Vector3f direction, double inset) {
        BlockPos.MutableBlockPos probe = new BlockPos.MutableBlockPos();
        for (double reach : new double[]{0.2 + inset, 0.55 + inset}) {
            double x = at.x + direction.x * reach;
            double y = at.y + direction.y * reach;
            double z = at.z + direction.z * reach;
            probe.m_122178_(Mth.m_14107_(x), Mth.m_14107_(y), Mth.m_14107_(z));
            BlockState state = level.m_8055_(probe);
            // Soft terrain does not count when this body passes through it, and blocks without a
            // collision shape never count.
            if (!state.m_60795_() && !(passesSoft && state.m_204336_(SOFT_TERRAIN))
                    && !state.m_60812_(level, probe).m_83281_()) return true;
            AABB point = new AABB(x - 0.05, y - 0.05, z - 0.05, x + 0.05, y + 0.05, z + 0.05);
            for (ZarithSolid other : ZarithSolids.near(level, point)) {
                if (other != this && other.overlaps(point)) return true;
            }
        }
        return false;
    }

    public record Impact(int cell, float strength, Vector3d at, Vector3f direction) {
    }

    private void playImpact(ServerLevel level, Impact impact, boolean loudest, double inset) {
        double x = impact.at.x + impact.direction.x * inset;
        double y = impact.at.y + impact.direction.y * inset;
        double z = impact.at.z + impact.direction.z * inset;
        BlockPos contact = BlockPos.m_274561_(x + impact.direction.x * 0.3,
                y + impact.direction.y * 0.3, z + impact.direction.z * 0.3);
        BlockState ground = level.m_8055_(contact);
        boolean hitGround = !ground.m_60812_(level, contact).m_83281_();
        BlockPos centre = BlockPos.m_274561_(x, y, z);
        boolean underwater = !level.m_6425_(centre).m_76178_();
        float strength = impact.strength;
        // The loudest impact always sounds; the others only off cooldown.
        if (loudest || soundCooldown == 0) {
            boolean heavy = strength > HEAVY_IMPACT;
            float size = impactSize();
            float volume = Mth.m_14036_(strength / 8.0F, 0.3F, 1.2F) * size * (underwater ? 0.5F : 1.0F);
            float pitch = Mth.m_14036_(1.15F - size * 0.2F, 0.7F, 1.2F)
                    + (f_19796_.m_188501_() - 0.5F) * 0.15F;
            level.m_6263_(null, x, y, z,
                    impactSound(heavy, grid.state(impact.cell)),
                    SoundSource.BLOCKS, volume * (heavy ? 1.0F : 0.7F),
                    underwater ? pitch * 0.7F : pitch);
            soundCooldown = 3;
        }
        if (underwater) {
            level.m_8767_(ParticleTypes.f_123795_, x, y, z, Mth.m_14045_((int) (strength * 2.0F), 4, 20), 0.4, 0.2, 0.4, 0.05);
        } else {
            impactDust(level, impact, x, y, z);
            if (hitGround) {
                level.m_8767_(new BlockParticleOption(ParticleTypes.f_123794_, ground), x, y, z,
                        Mth.m_14045_((int) strength * 2, 4, 24), 0.4, 0.1, 0.4, 0.15);
            }
        }
    }

    /**
     * Hurts living entities that colliders above their waist close in on fast enough.
     */
    private void crushEntities(ServerLevel level) {
        // Edge speed of spin is estimated from angular speed times the body's mean size.
        float speed = linear.length() + angular.length() * (float) m_20191_().m_82309_();
        if (speed < CRUSH_SPEED) return;
        List<Entity> victims = NearbyEntities.near(level, m_20191_().m_82400_(0.5),
                e -> e instanceof LivingEntity && e.m_6084_() && !e.m_5833_() && !ignores(e));
        if (victims.isEmpty()) return;
        Holder<DamageType> type = level.m_9598_().m_175515_(Registries.f_268580_)
                .m_246971_(crushDamageType());
        Player by = crushAttacker(level);
        DamageSource source = by != null ? new DamageSource(type, this, by)
                : new DamageSource(type, this);
        Vector3f velocity = new Vector3f();
        for (Entity hit : victims) {
            LivingEntity victim = (LivingEntity) hit;
            AABB box = victim.m_20191_();
            AABB reach = box.m_82400_(0.1);
            // Only colliders above the waist crush.
            double waist = box.f_82289_ + box.m_82376_() * 0.5;
            // The victim's own vertical speed this tick, in blocks per second.
            float ownFall = (float) (victim.m_20186_() - victim.f_19855_) * 20.0F;
            float hardest = 0.0F, pushX = 0.0F, pushZ = 0.0F;
            for (Collider c : near(reach)) {
                if (c.y() <= waist) continue;
                if (!c.coarse[0].m_82381_(reach)
                        || frame.depth(c.x(), c.y(), c.z(), c.hx, c.hy, c.hz, reach) <= 0) continue;
                pointVelocity(c.lx, c.ly, c.lz, linear, angular, rotation, velocity);
                // Closing speed is the victim's own vertical speed minus the collider's: a
                // collider falling at 6 onto a victim standing still closes at 6.
                float closing = ownFall - velocity.y;
                if (closing > hardest) {
                    hardest = closing;
                    pushX = velocity.x;
                    pushZ = velocity.z;
                }
            }
            // CRUSH_SPEED is both the whole-body gate above and the per-victim limit here.
            if (hardest < CRUSH_SPEED) continue;
            if (!victim.m_6469_(source, crushDamage(hardest))) continue;
            victim.m_5997_(pushX * 0.08, 0, pushZ * 0.08);
        }
    }

    // --- fluids ---------------------------------------------------------------------------------

    /**
     * Applies buoyancy, drag, current and swell to the cells in fluids, splashes cells entering
     * water and sets cells in lava on fire.
     */
    private void applyFluids(ServerLevel level, boolean awake) {
        // The fluid probe runs every 5 ticks while awake, every 20 asleep.
        if (f_19797_ % (awake ? 5 : 20) == 0) {
            nearFluid = level.m_46855_(m_20191_().m_82400_(0.5));
        }
        swaying = false;
        if (!nearFluid) {
            wetCells.clear();
            return;
        }
        float current = currentSpeed();
        double sway = swayAmount();
        double time = level.m_46467_() / 20.0;
        float gravity = -body.space().gravity()[1];
        Vector3f comLocal = body.localCenterOfMass();
        Vector3d com = localToWorld(comLocal.x, comLocal.y, comLocal.z, new Vector3d());
        Vector3f force = new Vector3f();
        Vector3f sampleForce = new Vector3f();
        Vector3f lever = new Vector3f();
        Vector3f velocity = new Vector3f();
        Vector3f torque = new Vector3f();
        Vector3d world = new Vector3d();
        BlockPos.MutableBlockPos probe = new BlockPos.MutableBlockPos();
        // Small bodies are sampled at eight points per cell, larger ones at cell centres.
        boolean fine = grid.liveCount() <= 8;
        int samples = fine ? 8 : 1;
        double half = fine ? 0.25 : 0.5;
        boolean flowing = false;
        int splashes = 0;
        double splashX = 0, splashY = 0, splashZ = 0;
        float splashSpeed = 0;
        for (int cell = grid.firstLive(); cell >= 0; cell = grid.nextLive(cell)) {
            boolean wet = false;
            boolean lavaHere = false;
            float floatMass = buoyancy(cell) / samples;
            for (int sample = 0; sample < samples; sample++) {
                double lx = grid.cx(cell), ly = grid.cy(cell), lz = grid.cz(cell);
                if (fine) {
                    lx += (sample & 1) == 0 ? -0.25 : 0.25;
                    ly += (sample & 2) == 0 ? -0.25 : 0.25;
                    lz += (sample & 4) == 0 ? -0.25 : 0.25;
                }
                localToWorld(lx, ly, lz, world);
                probe.m_122178_(Mth.m_14107_(world.x), Mth.m_14107_(world.y), Mth.m_14107_(world.z));
                FluidState fluid = level.m_6425_(probe);
                // Above the surface, read the fluid in the block below.
                if (fluid.m_76178_()) fluid = level.m_6425_(probe.m_122173_(Direction.DOWN));
                // Depth is the fraction of the sample's height under the surface, 0 to 1; a fine
                // sample is 0.5 tall, a coarse one a full block.
                double depth = fluid.m_76178_() ? 0.0
                        : Mth.m_14008_(
                        (probe.m_123342_() + fluid.m_76155_(level, probe) - (world.y - half))
                                / (2 * half), 0.0, 1.0);
                if (depth <= 0.0) continue;
                boolean lava = fluid.m_205070_(FluidTags.f_13132_);
                lavaHere |= lava;
                pointVelocity(lx, ly, lz, linear, angular, rotation, velocity);
                // A splash is counted once per cell, the tick it first gets wet, falling faster
                // than 2 blocks per second and not in lava.
                if (!wet && !wetCells.get(cell) && velocity.y < -2.0F && !lava) {
                    splashes++;
                    splashX += world.x;
                    splashY += probe.m_123342_() + fluid.m_76155_(level, probe);
                    splashZ += world.z;
                    splashSpeed = Math.max(splashSpeed, -velocity.y);
                }
                wet = true;
                // Massless cells get wet but feel no force.
                if (!grid.kind(cell).hasMass()) continue;
                Vec3 flow = fluid.m_76179_(level, probe);
                if (flow.m_82556_() > 1.0e-4) flowing = true;
                float drag = fluidDrag(cell, lava) / samples * (float) depth;
                // Swell from two crossing waves.
                double swayX = 0, swayZ = 0;
                if (sway > 0 && !lava) {
                    double p1 = time * 0.9 - (world.x * 0.6 + world.z * 0.8) * 0.35;
                    double p2 = time * 0.55 - (world.z - world.x) * 0.7071 * 0.22 + 1.7;
                    double a = sway * Math.sin(p1);
                    double b = sway * 0.6 * Math.sin(p2);
                    swayX = a * 0.6 - b * 0.7071;
                    swayZ = a * 0.8 + b * 0.7071;
                    swaying = true;
                }
                // Drag toward the fluid's motion.
                sampleForce.set((float) (flow.f_82479_ * current + swayX) - velocity.x,
                        (float) (flow.f_82480_ * current) - velocity.y,
                        (float) (flow.f_82481_ * current + swayZ) - velocity.z).mul(drag);
                // Buoyancy and heave damping, both scaled by depth.
                sampleForce.y += floatMass * gravity * (float) depth
                        - velocity.y * 6.0F * floatMass * (float) depth;
                force.add(sampleForce);
                lever.set((float) (world.x - com.x), (float) (world.y - com.y), (float) (world.z - com.z));
                torque.add(lever.cross(sampleForce, new Vector3f()));
            }
            if (wet) wetCells.set(cell); else wetCells.clear(cell);
            if (lavaHere) ignite(cell);
        }
        if (splashes > 0 && splashCooldown == 0) {
            double x = splashX / splashes, y = splashY / splashes, z = splashZ / splashes;
            level.m_6263_(null, x, y, z, SoundEvents.f_11917_,
                    SoundSource.BLOCKS, Mth.m_14036_(splashSpeed / 8.0F, 0.3F, 1.0F)
                            * Mth.m_14036_(splashes / 6.0F, 0.5F, 1.5F),
                    0.8F + f_19796_.m_188501_() * 0.3F);
            level.m_8767_(ParticleTypes.f_123769_, x, y + 0.1, z, Math.min(60, splashes * 8),
                    1.0, 0.1, 1.0, 0.2);
            level.m_8767_(ParticleTypes.f_123795_, x, y - 0.5, z, Math.min(30, splashes * 4),
                    0.8, 0.4, 0.8, 0.1);
            splashCooldown = 8;
        }
        // No fluid force means nothing to apply; riders and waking are skipped too.
        if (force.lengthSquared() == 0) return;
        int riders = addRiderWeight(level, force, torque, com);
        boolean ridersChanged = riders != riderSignature;
        riderSignature = riders;
        if (awake) {
            body.addForceAndTorque(force.x, force.y, force.z, torque.x, torque.y, torque.z);
        } else if (flowing && current > 0 || ridersChanged || swaying) {
            body.activate();
        }
    }

    // --- fire ----------------------------------------------------------------------------------

    protected boolean flammable(int cell) {
        return BlockTools.burnOdds(grid.state(cell)) > 0;
    }

    /**
     * Sets a cell on fire from above.
     */
    public boolean ignite(int cell) {
        return ignite(cell, null, false);
    }

    /**
     * Sets a cell on fire: a fire is placed in the open spot beside the cell that faces
     * {@code toward} best (up when null). Unless {@code again}, a cell already on fire is not lit.
     */
    public boolean ignite(int cell, Vec3 toward, boolean again) {
        if (m_9236_().f_46443_ || !burns() || !grid.isLive(cell)) return false;
        // Wet cells do not burn, except in lava.
        if (wetCells.get(cell) && !inLava(cell)) return false;
        if (!flammable(cell)) return false;
        if (!again && onFire(cell)) return false;
        var centre = cellToWorld(cell, new Vector3d());
        Vector3f want;
        if (toward != null) {
            want = new Vector3f(
                    (float) (toward.f_82479_ - centre.x), (float) (toward.f_82480_ - centre.y),
                    (float) (toward.f_82481_ - centre.z));
        } else {
            want = new Vector3f(0.0F, 1.0F, 0.0F);
        }
        long best = 0L;
        float bestDot = Float.NEGATIVE_INFINITY;
        var scratch = new Vector3d();
        for (Direction direction : Direction.values()) {
            long spot = BlockPos.m_121882_(grid.x(cell) + direction.m_122429_(),
                    grid.y(cell) + direction.m_122430_(), grid.z(cell) + direction.m_122431_());
            // A spot already on fire, filled by a cell or closed by the world is not used.
            if (fires.containsKey(spot)) continue;
            if (grid.liveAt(BlockPos.m_121983_(spot), BlockPos.m_122008_(spot), BlockPos.m_122015_(spot)) >= 0) continue;
            if (!openSpot(spot, scratch)) continue;
            float dot = worldDirection(direction.m_122429_(), direction.m_122430_(),
                    direction.m_122431_()).dot(want);
            if (dot > bestDot) {
                bestDot = dot;
                best = spot;
            }
        }
        // No open side means nowhere to place a fire.
        if (bestDot == Float.NEGATIVE_INFINITY) return false;
        fires.put(best, 0);
        fireDirty = true;
        return true;
    }

    /**
     * Whether a fire burns beside the cell on any side.
     */
    public boolean onFire(int cell) {
        if (fires.isEmpty()) return false;
        for (var direction : Direction.values()) {
            long spot = BlockPos.m_121882_(grid.x(cell) + direction.m_122429_(), grid.y(cell) + direction.m_122430_(),
                    grid.z(cell) + direction.m_122431_());
            if (fires.containsKey(spot)) return true;
        }
        return false;
    }

    /** Whether the world at a spot has room for fire: replaceable or fire, and dry or lava. */
    private boolean openSpot(long spot, Vector3d at) {
        spotToWorld(spot, at);
        BlockState there = m_9236_().m_8055_(BlockPos.m_274561_(at.x, at.y, at.z));
        return (there.m_247087_() || there.m_204336_(BlockTags.f_13076_))
                && (there.m_60819_().m_76178_() || there.m_60819_().m_205070_(FluidTags.f_13132_));
    }

    /**
     * Takes over the fires that touch this grid's cells, with their ages.
     */
    public void catchFires(Long2IntMap spots) {
        for (var e : spots.long2IntEntrySet()) {
            // Only fires next to a live cell of this grid are taken.
            if (touchesCell(grid, e.getLongKey())) fires.put(e.getLongKey(), e.getIntValue());
        }
        // Sets the flag even when nothing was taken; clients then just receive the same list
        // again.
        fireDirty = true;
    }

    /** Whether a spot is empty and has a live cell on one of its six sides. */
    private static boolean touchesCell(BlockGrid blocks, long spot) {
        int x = BlockPos.m_121983_(spot), y = BlockPos.m_122008_(spot), z = BlockPos.m_122015_(spot);
        if (blocks.liveAt(x, y, z) >= 0) return false;
        for (Direction d : Direction.values()) {
            if (blocks.liveAt(x + d.m_122429_(), y + d.m_122430_(), z + d.m_122431_()) >= 0)
                return true;
        }
        return false;
    }

    private void pruneFires() {
        var keys = fires.keySet().iterator();
        while (keys.hasNext()) {
            if (!touchesCell(grid, keys.nextLong())) {
                keys.remove();
                fireDirty = true;
            }
        }
    }

    /** Whether there is lava at or just below the cell's centre. */
    private boolean inLava(int cell) {
        Vector3d world = cellToWorld(cell, new Vector3d());
        return m_9236_().m_6425_(BlockPos.m_274561_(world.x, world.y, world.z)).m_205070_(FluidTags.f_13132_)
                || m_9236_().m_6425_(BlockPos.m_274561_(world.x, world.y - 0.5, world.z)).m_205070_(FluidTags.f_13132_);
    }

    private void douse(long spot, Vector3d at) {
        fires.remove(spot);
        fireDirty = true;
        if (m_9236_() instanceof ServerLevel level) {
            level.m_8767_(ParticleTypes.f_123755_, at.x, at.y + 0.5, at.z, 3, 0.3, 0.2, 0.3, 0.02);
            if (fizzCooldown == 0) {
                level.m_6263_(null, at.x, at.y, at.z,
                        SoundEvents.f_11937_, SoundSource.BLOCKS,
                        0.6F, 1.6F + f_19796_.m_188501_() * 0.6F);
                fizzCooldown = 6;
            }
        }
    }

    /** Ignites the cells within a radius of a point, facing the point. */
    public void igniteNear(Vec3 at, double radius) {
        var probe = new Vector3d();
        for (int cell = grid.firstLive(); cell >= 0; cell = grid.nextLive(cell)) {
            cellToWorld(cell, probe);
            if (probe.distanceSquared(at.f_82479_, at.f_82480_, at.f_82481_) <= (radius + 0.5) * (radius + 0.5)) {
                ignite(cell, at, false);
            }
        }
    }

    /**
     * Ticks the fires on the body, much like vanilla fire: fires age, go out in rain or without
     * fuel, burn away neighbouring cells, spread to nearby spots and may light the world.
     */
    private void tickFire(ServerLevel level) {
        if (!burns()) {
            if (!fires.isEmpty()) {
                fires.clear();
                fireDirty = true;
            }
            return;
        }
        scanFireSources(level);
        if (fires.isEmpty()) return;
        Direction[] gridDirs = gridFrame(rotation);
        boolean fireTick = level.m_46469_().m_46207_(GameRules.f_46131_);
        boolean spreadToWorld = fireTick && fireSpreadsToWorld();
        Vector3d world = new Vector3d();
        Vector3d forSides = new Vector3d();
        IntList burnt = new IntArrayList();
        Long2IntOpenHashMap lit = new Long2IntOpenHashMap();
        for (long spot : fires.keySet().toLongArray()) {
            // A spot no longer open goes out: doused with a fizz when fluid fills it, removed
            // quietly otherwise.
            if (!openSpot(spot, world)) {
                // Fluid puts the fire out; anything else just removes it.
                BlockState there = level.m_8055_(BlockPos.m_274561_(world.x, world.y, world.z));
                if (!there.m_60819_().m_76178_()) {
                    douse(spot, world);
                } else {
                    fires.remove(spot);
                    fireDirty = true;
                }
                continue;
            }
            // With fire tick on, each fire advances on average once in 35 ticks.
            if (!fireTick || f_19796_.m_188503_(35) != 0) continue;
            BlockPos pos = BlockPos.m_274561_(world.x, world.y, world.z);
            int age = fires.get(spot);
            if (level.m_46471_() && nearRain(level, pos) && f_19796_.m_188501_() < 0.2F + age * 0.03F) {
                douse(spot, world);
                continue;
            }
            fires.put(spot, Math.min(15, age + f_19796_.m_188503_(3) / 2));
            int below = beside(spot, gridDirs[Direction.DOWN.ordinal()]);
            if (!feedsFire(spot)) {
                // Without fuel beside it the fire does not spread and soon goes out.
                if (below < 0 || age > 3) {
                    fires.remove(spot);
                    fireDirty = true;
                }
                continue;
            }
            if (age == 15 && f_19796_.m_188503_(4) == 0
                    && (below < 0 || !flammable(below))) {
                fires.remove(spot);
                fireDirty = true;
                continue;
            }
            boolean humid = level.m_204166_(pos).m_203656_(BiomeTags.f_263839_);
            int wet = humid ? -50 : 0;
            // Neighbouring cells may burn away, sometimes leaving fire in their place.
            for (Direction direction : Direction.values()) {
                int cell = beside(spot, gridDirs[direction.ordinal()]);
                if (cell < 0 || burnt.contains(cell)) continue;
                // Cells above and below burn with chance odds in 250, sides in 300; a humid biome
                // lowers both by 50.
                int chance = (direction.m_122434_() == Direction.Axis.Y ? 250 : 300) + wet;
                if (f_19796_.m_188503_(chance) < BlockTools.burnOdds(grid.state(cell))) {
                    burnt.add(cell);
                    if (f_19796_.m_188503_(age + 10) < 5 && !level.m_46758_(pos.m_121945_(direction))) {
                        lit.put(grid.pos(cell), Math.min(age + f_19796_.m_188503_(5) / 4, 15));
                    }
                }
            }
            // Spread to nearby spots, mostly upward.
            for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++)
                for (int dy = -1; dy <= 4; dy++) {
                    if (dx == 0 && dy == 0 && dz == 0) continue;
                    long next = gridOffset(spot, gridDirs, dx, dy, dz);
                    if (fires.containsKey(next) || lit.containsKey(next)) continue;
                    int odds = igniteOdds(next);
                    if (odds <= 0) continue;
                    // Spots more than one above are reached less: dy 2 draws from 200, dy 4 from
                    // 400.
                    int limit = dy > 1 ? 100 + (dy - 1) * 100 : 100;
                    // Spread grows with ignite odds and difficulty and falls with age: odds 30,
                    // difficulty 2, age 0 gives 84 / 30 = 2.
                    int spread = (odds + 40 + level.m_46791_().m_19028_() * 7) / (age + 30);
                    if (humid) spread /= 2;
                    if (spread <= 0 || f_19796_.m_188503_(limit) > spread) continue;
                    if (!openSpot(next, forSides)) continue;
                    if (level.m_46471_() && nearRain(level, BlockPos.m_274561_(forSides.x, forSides.y, forSides.z))) continue;
                    lit.put(next, Math.min(15, age + f_19796_.m_188503_(5) / 4));
                }
            if (spreadToWorld && f_19796_.m_188503_(4) == 0) lightWorld(level, world);
        }
        if (!lit.isEmpty()) {
            // New fires join after the loop so they do not burn the tick they were lit.
            fires.putAll(lit);
            fireDirty = true;
        }
        burnEntities(level);
        if (burnt.isEmpty()) return;
        // Particles are limited to eight cells.
        for (int i = 0; i < Math.min(burnt.size(), 8); i++) {
            cellToWorld(burnt.getInt(i), world);
            level.m_8767_(ParticleTypes.f_123755_, world.x, world.y, world.z, 4, 0.3, 0.3, 0.3, 0.02);
        }
        removeCells(level, burnt);
    }

    /** A grid position offset along the grid directions closest to world east, up and south. */
    private static long gridOffset(long spot, Direction[] gridDirs, int east, int up, int south) {
        Direction e = gridDirs[Direction.EAST.ordinal()];
        Direction u = gridDirs[Direction.UP.ordinal()];
        Direction s = gridDirs[Direction.SOUTH.ordinal()];
        return BlockPos.m_121910_(spot,
                e.m_122429_() * east + u.m_122429_() * up + s.m_122429_() * south,
                e.m_122430_() * east + u.m_122430_() * up + s.m_122430_() * south,
                e.m_122431_() * east + u.m_122431_() * up + s.m_122431_() * south);
    }

    private static boolean nearRain(ServerLevel level, BlockPos pos) {
        return level.m_46758_(pos) || level.m_46758_(pos.m_122024_())
                || level.m_46758_(pos.m_122029_()) || level.m_46758_(pos.m_122012_())
                || level.m_46758_(pos.m_122019_());
    }

    /** Whether a flammable cell lies beside a spot. */
    private boolean feedsFire(long spot) {
        for (Direction direction : Direction.values()) {
            int cell = beside(spot, direction);
            if (cell >= 0 && flammable(cell)) return true;
        }
        return false;
    }

    /** The best ignite odds among the cells beside an empty spot; 0 for a spot inside a cell. */
    private int igniteOdds(long spot) {
        if (grid.liveAt(BlockPos.m_121983_(spot), BlockPos.m_122008_(spot), BlockPos.m_122015_(spot)) >= 0) {
            return 0;
        }
        int odds = 0;
        for (Direction direction : Direction.values()) {
            int cell = beside(spot, direction);
            if (cell >= 0) odds = Math.max(odds, BlockTools.igniteOdds(grid.state(cell)));
        }
        return odds;
    }

    /**
     * Lights cells from lightning, burning projectiles, fire and lava in the world, and fires on
     * nearby groups.
     */
    private void scanFireSources(ServerLevel level) {
        for (Entity source : NearbyEntities.near(level, m_20191_().m_82400_(1.0),
                e -> e instanceof LightningBolt
                        || (e instanceof Projectile p
                        && (p.m_6060_() || e instanceof SmallFireball || e instanceof LargeFireball)))) {
            if (source instanceof LightningBolt) {
                igniteNear(source.m_20182_(), 2.5);
                continue;
            }
            // Check along the projectile's path this tick.
            Vec3 from = new Vec3(source.f_19854_, source.f_19855_, source.f_19856_);
            Vec3 to = source.m_20182_();
            for (int i = 0; i <= 4; i++) {
                Vec3 p = from.m_165921_(to, i / 4.0);
                int cell = cellAt(p.f_82479_, p.f_82480_, p.f_82481_);
                if (cell >= 0) {
                    ignite(cell, from, false);
                    break;
                }
            }
        }
        // World fire sources are checked every 10 ticks, every 40 while asleep.
        boolean asleep = body != null && !body.isActive();
        if (f_19797_ % (asleep ? 40 : 10) != 0) return;
        Vector3d world = new Vector3d();
        BlockPos.MutableBlockPos probe = new BlockPos.MutableBlockPos();
        for (int cell = grid.firstLive(); cell >= 0; cell = grid.nextLive(cell)) {
            if (onFire(cell)) continue;
            cellToWorld(cell, world);
            BlockPos at = BlockPos.m_274561_(world.x, world.y, world.z);
            if (isFireSource(level.m_8055_(at))) {
                ignite(cell);
                continue;
            }
            for (Direction direction : Direction.values()) {
                if (isFireSource(level.m_8055_(probe.m_122159_(at, direction)))) {
                    ignite(cell, Vec3.m_82512_(probe), false);
                    break;
                }
            }
        }
        catchFromNeighbours(level);
    }

    /**
     * Fire spreads from nearby groups: a cell near another group's fire may catch, at most one
     * per call.
     */
    private void catchFromNeighbours(ServerLevel level) {
        Vector3d spot = new Vector3d();
        for (ZarithSolid solid : ZarithSolids.near(level, m_20191_().m_82400_(1.2))) {
            if (solid == this || !(solid instanceof BlockGroupEntity other)) continue;
            if (other.fires.isEmpty()) continue;
            for (long key : other.fires.keySet()) {
                other.spotToWorld(key, spot);
                if (!m_20191_().m_82400_(1.0).m_82393_(spot.x, spot.y, spot.z)) continue;
                for (Direction direction : Direction.values()) {
                    int cell = cellAt(spot.x + direction.m_122429_() * 0.75,
                            spot.y + direction.m_122430_() * 0.75,
                            spot.z + direction.m_122431_() * 0.75);
                    if (cell >= 0 && !onFire(cell) && f_19796_.m_188503_(3) == 0) {
                        ignite(cell, new Vec3(spot.x, spot.y, spot.z), false);
                        // At most one cell catches per call.
                        return;
                    }
                }
            }
        }
    }

    private static boolean isFireSource(BlockState state) {
        return state.m_204336_(BlockTags.f_13076_)
                || state.m_60819_().m_205070_(FluidTags.f_13132_)
                || CampfireBlock.m_51319_(state);
    }

    /** Places fire in the world at a random block near a point, if there is room for it. */
    private void lightWorld(ServerLevel level, Vector3d at) {
        BlockPos pos = BlockPos.m_274561_(at.x + f_19796_.m_188503_(3) - 1.0,
                at.y + f_19796_.m_188503_(3) - 1.0, at.z + f_19796_.m_188503_(3) - 1.0);
        if (level.m_8055_(pos).m_60795_() && BaseFireBlock.m_49255_(level, pos, Direction.UP)) {
            // Flag 11 updates neighbours and clients.
            level.m_7731_(pos, BaseFireBlock.m_49245_(level, pos), 11);
        }
    }

    /** Sets living entities touching a fire on fire and hurts them. */
    private void burnEntities(ServerLevel level) {
        if (fires.isEmpty()) return;
        List<Entity> nearby = NearbyEntities.near(level, m_20191_().m_82400_(1.0),
                e -> e instanceof LivingEntity && e.m_6084_() && !e.m_5833_());
        if (nearby.isEmpty()) return;
        Vector3d world = new Vector3d();
        for (Entity entity : nearby) {
            AABB box = entity.m_20191_();
            for (long spot : fires.keySet()) {
                spotToWorld(spot, world);
                if (!box.m_82314_(world.x - 0.5, world.y - 0.5, world.z - 0.5, world.x + 0.5, world.y + 0.5,
                        world.z + 0.5)) continue;
                if (!entity.m_5825_()) {
                    entity.m_7311_(entity.m_20094_() + 1);
                    // An entity not already burning catches for 8 seconds.
                    if (entity.m_20094_() == 0) entity.m_20254_(8);
                }
                entity.m_6469_(level.m_269111_().m_269387_(), 1.0F);
                break;
            }
        }
    }

    public void m_8038_(ServerLevel level, LightningBolt bolt) {
        igniteNear(bolt.m_20182_(), 2.5);
    }

    // --- interaction ----------------------------------------------------------------------------

    protected static double reach(Player player) {
        return player.m_7500_() ? 5.0 : 4.5;
    }

    private boolean inReach(ServerPlayer player, Vector3d at) {
        double reach = reach(player) + REACH_SLACK;
        return player.m_146892_().m_82531_(at.x, at.y, at.z) <= reach * reach;
    }

    /** Per-tick break progress; a player standing on a solid mines at ground speed. */
    public static float destroyProgress(Player player, BlockState state, Level level, BlockPos pos) {
        float progress = state.m_60625_(player, level, pos);
        // Players standing on a solid but not on the ground would mine at the airborne speed, a
        // fifth of normal; this restores it.
        if (!player.m_20096_() && !player.m_150110_().f_35935_ && SolidCollision.standingOnSolid(player)) {
            progress *= 5.0F;
        }
        return progress;
    }

    /**
     * A player broke a cell. Survival breaks are rejected when they come faster than half the
     * time the block needs.
     */
    public void mineCell(ServerPlayer player, int cell) {
        if (!(m_9236_() instanceof ServerLevel level) || m_213877_()) return;
        if (!grid.isLive(cell) || player.m_5833_()) return;
        Vector3d world = cellToWorld(cell, new Vector3d());
        if (!inReach(player, world)) return;
        BlockPos pos = BlockPos.m_274561_(world.x, world.y, world.z);
        BlockState state = grid.state(cell);
        long now = level.m_46467_();
        float perTick = destroyProgress(player, state, level, pos);
        if (!player.m_7500_() && perTick < 1.0F) {
            // Survival breaks faster than half the ticks the block needs are ignored: a block
            // taking 20 ticks cannot be broken again within 10, and an unbreakable one never.
            long needed = perTick <= 0.0F ? Long.MAX_VALUE : (long) Math.ceil(1.0F / perTick);
            Long last = lastMineTick.get(player.m_20148_());
            if (needed == Long.MAX_VALUE || last != null && now - last < needed * 0.5) return;
        }
        lastMineTick.put(player.m_20148_(), now);
        ItemStack tool = player.m_21205_();
        if (!player.m_7500_()) {
            if (player.m_36298_(state)) {
                for (ItemStack stack : Block.m_49874_(state, level, pos, null, player, tool)) {
                    spawnDrop(level, stack, world);
                }
            }
            tool.m_41686_(level, state, pos, player);
            player.m_36246_(Stats.f_12949_.m_12902_(state.m_60734_()));
            player.m_36399_(0.005F);
        }
        // Event 2001 plays the block's break sound and particles.
        level.m_5898_(player, 2001, pos, Block.m_49956_(state));
        IntList ids = new IntArrayList();
        ids.add(cell);
        removeCells(level, ids);
    }

    /** The state an axe in the hand would strip the cell to, or null. */
    public BlockState strippedState(Player player, InteractionHand hand, int cell) {
        if (!canStrip(cell)) return null;
        BlockState stripped = BlockTools.axeResult(grid.state(cell), player.m_21120_(hand));
        return stripped != null && stripped != grid.state(cell) ? stripped : null;
    }

    /** Whether the item lights fires. */
    public static boolean lights(ItemStack stack) {
        return stack.m_41720_() instanceof FlintAndSteelItem
                || stack.m_41720_() instanceof FireChargeItem;
    }

    /** A player used an item on a cell: strip it with an axe, or light it. */
    public void useOnCell(ServerPlayer player, int cell, InteractionHand hand) {
        if (!(m_9236_() instanceof ServerLevel level) || m_213877_()) return;
        if (!grid.isLive(cell) || player.m_5833_()) return;
        Vector3d world = cellToWorld(cell, new Vector3d());
        if (!inReach(player, world)) return;
        ItemStack stack = player.m_21120_(hand);
        // An item that lights fires never strips.
        BlockState stripped = lights(stack) ? null : strippedState(player, hand, cell);
        if (stripped != null) {
            level.m_6263_(player, world.x, world.y, world.z, BlockTools.axeSound(grid.state(cell), stripped),
                    SoundSource.BLOCKS, 1.0F, 1.0F);
            setCellState(level, cell, stripped);
            stack.m_41622_(1, player, p -> p.m_21190_(hand));
            player.m_21011_(hand, true);
            return;
        }
        if (stack.m_41720_() instanceof FlintAndSteelItem) {
            level.m_6263_(null, world.x, world.y, world.z, SoundEvents.f_11942_, SoundSource.BLOCKS, 1.0F,
                    f_19796_.m_188501_() * 0.4F + 0.8F);
            stack.m_41622_(1, player, p -> p.m_21190_(hand));
        } else {
            if (!(stack.m_41720_() instanceof FireChargeItem)) return;
            level.m_6263_(null, world.x, world.y, world.z, SoundEvents.f_11874_, SoundSource.BLOCKS, 1.0F,
                    (f_19796_.m_188501_() - f_19796_.m_188501_()) * 0.2F + 1.0F);
            if (!player.m_150110_().f_35937_) stack.m_41774_(1);
        }
        player.m_21011_(hand, true);
        ignite(cell, player.m_146892_(), true);
    }

    /** A player put out a fire on the body. */
    public void putOutFire(ServerPlayer player, long spot) {
        if (!(m_9236_() instanceof ServerLevel level) || m_213877_() || player.m_5833_()
                || !fires.containsKey(spot)) return;
        Vector3d world = spotToWorld(spot, new Vector3d());
        if (!inReach(player, world)) return;
        fires.remove(spot);
        fireDirty = true;
        // Event 1009 plays the fire extinguish sound.
        level.m_5898_(null, 1009, BlockPos.m_274561_(world.x, world.y, world.z), 0);
    }

    public void setCellState(ServerLevel level, int cell, BlockState state) {
        grid.setState(cell, state);
        ZarithNetwork.sendGroupState(this, cell, Block.m_49956_(state));
        collidersVersion = -1;
        updateDerived();
        reshape();
    }

    public InteractionResult m_7111_(Player player, Vec3 location, InteractionHand hand) {
        InteractionResult grab = Grabs.interact(this, player, hand);
        if (grab != InteractionResult.PASS) return grab;
        InteractionResult tool = Links.interact(this, player, hand, m_20182_().m_82549_(location));
        if (tool != InteractionResult.PASS) return tool;
        return mount(player, hand);
    }

    private InteractionResult mount(Player player, InteractionHand hand) {
        if (vehicle == null || hand != InteractionHand.MAIN_HAND || player.m_36341_()) return InteractionResult.PASS;
        if (m_9236_().f_46443_) return InteractionResult.SUCCESS;
        return player.m_20329_(this) ? InteractionResult.SUCCESS : InteractionResult.PASS;
    }

    protected boolean m_7310_(Entity passenger) {
        return vehicle != null && m_20197_().isEmpty();
    }

    @Override
    protected void m_19956_(Entity passenger, Entity.MoveFunction move) {
        if (vehicle != null && m_20363_(passenger)) {
            Vector3d at = new Vector3d();
            Quaternionf turn = new Quaternionf();
            renderPose(1.0F, at, turn);
            Vector3f seat = turn.transform(new Vector3f(vehicle.seat));
            move.m_20372_(passenger, at.x + seat.x, at.y + seat.y, at.z + seat.z);
            return;
        }
        super.m_19956_(passenger, move);
    }

    public boolean m_7313_(Entity source) {
        if (source instanceof Player player) Grabs.attack(this, player);
        return true;
    }

    // --- explosions and removal -----------------------------------------------------------------

    /** An explosion near the body: push it, wear and break cells, maybe set them on fire. */
    public void explode(Vec3 centre, float radius, boolean incendiary) {
        if (!(m_9236_() instanceof ServerLevel level) || body == null || radius <= 0.0F
                || !explosionsAffect()) return;
        breakingApart = true;
        try {
            explodeNow(level, centre, radius, incendiary);
        } finally {
            breakingApart = false;
        }
    }

    private void explodeNow(ServerLevel level, Vec3 centre, float radius, boolean incendiary) {
        double reach = radius * 2.0;
        Vector3d world = new Vector3d();
        Vector3f push = new Vector3f();
        Vector3f total = new Vector3f();
        Vector3f angularImpulse = new Vector3f();
        Vector3f com = body.localCenterOfMass();
        Vector3d comWorld = localToWorld(com.x, com.y, com.z, new Vector3d());
        Vector3f lever = new Vector3f();
        IntList blown = new IntArrayList();
        for (int cell = grid.firstLive(); cell >= 0; cell = grid.nextLive(cell)) {
            cellToWorld(cell, world);
            double distance = world.distance(centre.f_82479_, centre.f_82480_, centre.f_82481_);
            // Cells up to twice the radius away feel the blast, pushed harder the closer they are.
            if (distance > reach) continue;
            float strength = (float) (1.0 - distance / reach);
            float mass = cellDensity(cell);
            if (distance > 0.001 && mass > 0.0F) {
                push.set((float) (world.x - centre.f_82479_), (float) (world.y - centre.f_82480_),
                        (float) (world.z - centre.f_82481_)).normalize().mul(mass * strength * 6.0F);
                total.add(push);
                lever.set((float) (world.x - comWorld.x), (float) (world.y - comWorld.y),
                        (float) (world.z - comWorld.z));
                angularImpulse.add(lever.cross(push, new Vector3f()));
            }
            // A cell breaks outright or, on load-bearing bodies, breaks when worn through; cells
            // not broken may catch fire inside the radius, one in three.
            if (blastBreaks(cell, distance, radius)
                    || bearsLoad() && wearDown(cell, blastWear(cell, distance, radius))) {
                blown.add(cell);
            } else if (incendiary && distance < radius && f_19796_.m_188503_(3) == 0) {
                ignite(cell);
            }
        }
        if (total.lengthSquared() > 0.0F) body.addImpulses(total, angularImpulse);
        if (blown.isEmpty()) return;
        // Like vanilla explosions, a blown block drops with a chance of 1 / radius.
        for (int i = 0; i < blown.size(); i++) {
            int cell = blown.getInt(i);
            if (f_19796_.m_188501_() >= 1.0F / radius) continue;
            cellToWorld(cell, world);
            BlockPos pos = BlockPos.m_274561_(world.x, world.y, world.z);
            for (ItemStack stack : Block.m_49869_(grid.state(cell), level, pos, null)) {
                spawnDrop(level, stack, world);
            }
        }
        removeCells(level, blown);
    }

    /** Passes a world explosion on to the groups within reach. */
    public static void onExplosion(ServerLevel level, Vec3 centre, float radius, boolean incendiary) {
        // Levels without solids skip the search.
        if (!ZarithSolids.any(level)) return;
        AABB reach = new AABB(centre, centre).m_82400_(radius * 2.0);
        for (ZarithSolid solid : ZarithSolids.near(level, reach)) {
            if (solid instanceof BlockGroupEntity group && !group.m_213877_()) {
                group.explode(centre, radius, incendiary);
            }
        }
    }

    /** Removes the cells whose centres lie in a box and returns how many. */
    public int carve(ServerLevel level, AABB box) {
        if (cachedBounds == null || !cachedBounds.m_82381_(box)) return 0;
        IntList ids = new IntArrayList();
        Vector3d at = new Vector3d();
        for (int cell = grid.firstLive(); cell >= 0; cell = grid.nextLive(cell)) {
            cellToWorld(cell, at);
            if (at.x >= box.f_82288_ && at.x <= box.f_82291_ && at.y >= box.f_82289_ && at.y <= box.f_82292_
                    && at.z >= box.f_82290_ && at.z <= box.f_82293_) {
                ids.add(cell);
            }
        }
        removeCells(level, ids);
        return ids.size();
    }

    protected void removeCells(ServerLevel level, IntList ids) {
        IntList removed = new IntArrayList();
        for (int i = 0; i < ids.size(); i++) {
            if (grid.remove(ids.getInt(i))) removed.add(ids.getInt(i));
        }
        if (removed.isEmpty()) return;
        separate(level, grid.components(), removed);
        finishRemoval(level, removed);
    }

    /**
     * Splits off every component but the heaviest as a separate piece.
     */
    protected void separate(ServerLevel level, List<IntList> components, IntList removed) {
        if (components.size() < 2) return;
        // solidWeight counts a solid cell as 4096 plain ones, so the component with the most solid
        // cells stays with this body and size only breaks ties.
        components.sort(Comparator.comparingInt(c -> -solidWeight(c)));
        for (int i = 1; i < components.size(); i++) {
            IntList piece = components.get(i);
            // Components without solid cells go to looseComponent; the rest become pieces. Only
            // what was actually taken is removed from the grid.
            if (solidCount(piece) == 0 ? looseComponent(level, piece) : spawnPiece(level, piece)) {
                for (int j = 0; j < piece.size(); j++) {
                    grid.remove(piece.getInt(j));
                    removed.add(piece.getInt(j));
                }
            }
        }
    }

    protected void finishRemoval(ServerLevel level, IntList removed) {
        for (int i = 0; i < removed.size(); i++) wetCells.clear(removed.getInt(i));
        pruneFires();
        onCellsRemoved(level, removed);
        if (!removed.isEmpty() && bearsLoad()) structureDirty = true;
        if (!removed.isEmpty()) ZarithNetwork.sendGroupRemoved(this, removed.toIntArray());
        updateDerived();
        // No cells left ends the entity; no solid ones left skips reshaping, as the next tick
        // hands the rest to noSolidsLeft.
        if (grid.liveCount() == 0) {
            m_146870_();
            return;
        }
        if (grid.liveSolidCount() == 0) return;
        reshape();
    }

    private int solidCount(IntList ids) {
        int n = 0;
        for (int i = 0; i < ids.size(); i++) {
            int cell = ids.getInt(i);
            if (grid.exists(cell) && grid.kind(cell).collides()) n++;
        }
        return n;
    }

    /** Orders components by solid cells first, then by size. */
    private int solidWeight(IntList ids) {
        return solidCount(ids) * 4096 + ids.size();
    }

    /** Spawns the given cells as a new piece moving with this body. */
    protected boolean spawnPiece(ServerLevel level, IntList ids) {
        BlockGroupEntity piece = newPiece(level);
        if (piece == null) return false;
        // The piece starts at this body's pose and velocities so it keeps moving on the same path.
        piece.setup(grid.subset(ids), origin, rotation, new Vector3f(linear), new Vector3f(angular));
        // Pieces of at most debrisMaxBlocks broken off by impact, blast or collapse become debris
        // that disappears after resting; a value of 0 turns this off.
        if (breakingApart && debrisMaxBlocks > 0 && ids.size() <= debrisMaxBlocks) piece.debris = true;
        // Broken pieces start with low friction for SLIP_TICKS so they slide off instead of
        // sticking.
        if (breakingApart) piece.slipTicks = SLIP_TICKS;
        // The piece takes only the fires next to its own cells.
        if (!fires.isEmpty()) piece.catchFires(fires);
        onPieceSpawned(piece);
        level.m_7967_(piece);
        return true;
    }

    /** Break particles for the given cells, and their drops when asked for and not burning. */
    protected void burst(ServerLevel level, IntList ids, boolean drops) {
        Vector3d world = new Vector3d();
        int shown = 0;
        for (int i = 0; i < ids.size(); i++) {
            int cell = ids.getInt(i);
            if (!grid.isLive(cell)) continue;
            cellToWorld(cell, world);
            // Particles are limited to 20 cells.
            if (shown++ < 20) {
                level.m_8767_(new BlockParticleOption(ParticleTypes.f_123794_, grid.state(cell)), world.x, world.y,
                        world.z, 8, 0.3, 0.3, 0.3, 0.05);
            }
            // Burning cells give no drops.
            if (drops && !onFire(cell)) {
                BlockPos pos = BlockPos.m_274561_(world.x, world.y, world.z);
                for (ItemStack stack : Block.m_49869_(grid.state(cell), level, pos, null)) {
                    spawnDrop(level, stack, world);
                }
            }
        }
    }

    protected void dropEverything(ServerLevel level) {
        Vector3d world = new Vector3d();
        for (int cell = grid.firstLive(); cell >= 0; cell = grid.nextLive(cell)) {
            cellToWorld(cell, world);
            BlockPos pos = BlockPos.m_274561_(world.x, world.y, world.z);
            for (ItemStack stack : Block.m_49869_(grid.state(cell), level, pos, null)) {
                spawnDrop(level, stack, world);
            }
        }
    }

    protected void spawnDrop(ServerLevel level, ItemStack stack, Vector3d at) {
        if (stack.m_41619_()) return;
        ItemEntity item = new ItemEntity(level, at.x, at.y, at.z, stack, (f_19796_.m_188500_() - 0.5) * 0.1, 0.15,
                (f_19796_.m_188500_() - 0.5) * 0.1);
        item.m_32060_();
        level.m_7967_(item);
    }

    /** The group an arrow's tip is stuck in, or null. */
    public static BlockGroupEntity stuckIn(Entity arrow) {
        Vector3f heading = ArrowPins.heading(arrow);
        Vec3 tip = arrow.m_20182_().m_82520_(heading.x * 0.15, heading.y * 0.15, heading.z * 0.15);
        AABB at = new AABB(tip, tip).m_82400_(0.05);
        for (ZarithSolid solid : ZarithSolids.near(arrow.m_9236_(), at)) {
            if (solid instanceof BlockGroupEntity group && !group.m_213877_() && group.overlaps(at)) return group;
        }
        return null;
    }

    /**
     * Velocity of a local point in blocks per tick, given to arrows released from the body.
     */
    private Vec3 arrowMotion(Vector3f local) {
        if (body == null) return Vec3.f_82478_;
        Vector3f v = pointVelocity(local.x, local.y, local.z,
                linear, angular, rotation, new Vector3f());
        // Body velocities are in blocks per second; arrows take blocks per tick, so a point at 20
        // gives an arrow 1.
        return new Vec3(v.x / 20.0, v.y / 20.0, v.z / 20.0);
    }

    /** Attaches a stuck arrow at the body's current pose. */
    public void attachArrow(AbstractArrow arrow) {
        arrows.attach(this, arrow, origin, rotation);
    }

    @Override
    public void m_142687_(Entity.RemovalReason reason) {
        // A body that is gone for good drops its joints and releases its arrows.
        if (!m_9236_().f_46443_ && reason.m_146965_()
                && (!joints.isEmpty() || body != null)) {
            joints.clear(body);
        }
        if (m_9236_() instanceof ServerLevel level && reason.m_146965_()
                && !arrows.isEmpty()) {
            arrows.releaseAll(level, this, this::arrowMotion);
        }
        super.m_142687_(reason);
    }

    /**
     * Sends the full group to a player who starts tracking it.
     */
    @Override
    public void m_6457_(ServerPlayer player) {
        super.m_6457_(player);
        ZarithNetwork.sendGroupSpawn(player, this);
        arrows.sendAll(player, this);
    }

    public void writeSpawnData(FriendlyByteBuf buf) {
        grid.write(buf);
        buf.writeDouble(origin.x);
        buf.writeDouble(origin.y);
        buf.writeDouble(origin.z);
        buf.writeFloat(rotation.x);
        buf.writeFloat(rotation.y);
        buf.writeFloat(rotation.z);
        buf.writeFloat(rotation.w);
        buf.writeBoolean(solid);
        // Soft solidity is read afresh so the client starts with the current value; the stored
        // flag is left for the tick, which rebuilds the colliders when it changes.
        buf.writeBoolean(softBlocksEntities());
        buf.m_130091_(fires.keySet().toLongArray());
        buf.writeBoolean(vehicle != null);
        if (vehicle != null) vehicle.writeSpawn(buf);
    }

    public void readSpawnData(FriendlyByteBuf buf) {
        grid = BlockGrid.read(buf);
        origin.set(buf.readDouble(), buf.readDouble(), buf.readDouble());
        rotation.set(buf.readFloat(), buf.readFloat(), buf.readFloat(), buf.readFloat());
        solid = buf.readBoolean();
        softSolid = buf.readBoolean();
        clientSetFires(buf.m_178381_());
        vehicle = buf.readBoolean() ? GroupVehicle.readSpawn(buf) : null;
        prevOrigin.set(origin);
        prevRotation.set(rotation);
        snapshots.clear();
        clockSet = false;
        // Forces a collider rebuild from the received grid.
        collidersVersion = -1;
        updateDerived();
    }

    public boolean m_6087_() {
        return false;
    }

    public boolean m_6094_() {
        return false;
    }

    public boolean m_5829_() {
        return false;
    }

    public boolean m_6097_() {
        return false;
    }

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        return false;
    }

    public boolean m_6128_() {
        return true;
    }

    public boolean m_6090_() {
        return true;
    }

    @Override
    public boolean m_5825_() {
        return true;
    }

    public boolean m_6051_() {
        return false;
    }

    public PushReaction m_7752_() {
        return PushReaction.IGNORE;
    }

    public boolean m_6072_() {
        return false;
    }

    /**
     * Render distance grows with the size of the group.
     */
    public boolean m_6783_(double distance) {
        // A group 4 blocks across or smaller renders up to 256 blocks away times the view scale;
        // larger ones further.
        double size = Math.max(m_20191_().m_82309_(), 4.0) * 64.0 * m_20150_();
        return distance < size * size;
    }

    protected void m_7378_(CompoundTag tag) {
        grid = BlockGrid.load(tag.m_128469_("Blocks"), m_9236_());
        ListTag originTag = tag.m_128437_("Origin", 6);
        // Origin and rotation are read only when complete; a partial tag keeps the current pose.
        if (originTag.size() == 3) origin.set(originTag.m_128772_(0), originTag.m_128772_(1), originTag.m_128772_(2));
        ListTag rotationTag = tag.m_128437_("Rotation", 5);
        if (rotationTag.size() == 4) {
            // The rotation is normalized because it was saved as four separate floats.
            rotation.set(rotationTag.m_128775_(0), rotationTag.m_128775_(1),
                    rotationTag.m_128775_(2), rotationTag.m_128775_(3)).normalize();
        }
        restingTicks = tag.m_128451_("RestingTicks");
        f_19797_ = tag.m_128451_("Age");
        loadAsleep = tag.m_128471_("Asleep");
        readVector(tag, "Velocity", pendingLinear);
        readVector(tag, "Spin", pendingAngular);
        fires.clear();
        long[] spots = tag.m_128467_("Fires");
        int[] ages = tag.m_128465_("FireAges");
        for (int i = 0; i < spots.length; i++) {
            fires.put(spots[i], i < ages.length ? ages[i] : 0);
        }
        arrows.load(tag.m_128465_("StuckArrows"));
        joints.load(tag.m_128437_("Joints", 10));
        vehicle = tag.m_128441_("Vehicle") ? GroupVehicle.load(tag.m_128469_("Vehicle")) : null;
        prevOrigin.set(origin);
        prevRotation.set(rotation);
        collidersVersion = -1;
        updateDerived();
        // The entity keeps no motion of its own; body motion comes back from Velocity and Spin.
        m_146915_(false);
    }

    protected void m_7380_(CompoundTag tag) {
        tag.m_128365_("Blocks", grid.save());
        ListTag originTag = new ListTag();
        originTag.add(DoubleTag.m_128500_(origin.x));
        originTag.add(DoubleTag.m_128500_(origin.y));
        originTag.add(DoubleTag.m_128500_(origin.z));
        tag.m_128365_("Origin", originTag);
        ListTag rotationTag = new ListTag();
        rotationTag.add(FloatTag.m_128566_(rotation.x));
        rotationTag.add(FloatTag.m_128566_(rotation.y));
        rotationTag.add(FloatTag.m_128566_(rotation.z));
        rotationTag.add(FloatTag.m_128566_(rotation.w));
        tag.m_128365_("Rotation", rotationTag);
        tag.m_128405_("RestingTicks", restingTicks);
        tag.m_128405_("Age", f_19797_);
        // A body not yet created keeps the sleep state it was loaded with.
        tag.m_128379_("Asleep", body == null ? loadAsleep : !body.isActive());
        // Save the body's current velocity so it resumes moving when loaded.
        if (body != null && !body.isDestroyed()) {
            body.linearVelocity(linear);
            body.angularVelocity(angular);
        }
        // Without a body the pending velocities are what the next body starts with.
        writeVector(tag, "Velocity", body != null ? linear : pendingLinear);
        writeVector(tag, "Spin", body != null ? angular : pendingAngular);
        if (!fires.isEmpty()) {
            long[] spots = new long[fires.size()];
            int[] ages = new int[fires.size()];
            int i = 0;
            for (var e : fires.long2IntEntrySet()) {
                spots[i] = e.getLongKey();
                ages[i++] = e.getIntValue();
            }
            tag.m_128388_("Fires", spots);
            tag.m_128385_("FireAges", ages);
        }
        if (!arrows.isEmpty()) tag.m_128385_("StuckArrows", arrows.save());
        if (!joints.isEmpty()) tag.m_128365_("Joints", joints.save());
        if (vehicle != null) tag.m_128365_("Vehicle", vehicle.save());
    }

    protected static void writeVector(CompoundTag tag, String key, Vector3f v) {
        ListTag list = new ListTag();
        list.add(FloatTag.m_128566_(v.x));
        list.add(FloatTag.m_128566_(v.y));
        list.add(FloatTag.m_128566_(v.z));
        tag.m_128365_(key, list);
    }

    protected static void readVector(CompoundTag tag, String key, Vector3f out) {
        ListTag list = tag.m_128437_(key, 5);
        if (list.size() == 3) {
            out.set(list.m_128775_(0), list.m_128775_(1), list.m_128775_(2));
        }
    }
}
