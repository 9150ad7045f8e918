package com.brarira.zarith.client;

import com.brarira.zarith.api.SolidMotion;
import com.brarira.zarith.api.ZarithSolid;
import com.brarira.zarith.api.ZarithSolids;
import com.brarira.zarith.group.BlockGrid;
import com.brarira.zarith.group.BlockGroupEntity;
import com.brarira.zarith.network.ZarithNetwork;
import com.brarira.zarith.physics.ArrowPins;
import com.brarira.zarith.physics.BlockTools;

import it.unimi.dsi.fastutil.longs.LongSet;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.joml.Quaternionf;
import org.joml.Vector3d;
import org.joml.Vector3f;

/**
 * Client-side handling of block groups: aiming at grid cells, mining them cell by cell,
 * crack stages, fire extinguishing and item use on cells, plus the per-tick hooks that
 * drive the sibling client systems.
 */
public final class ZarithClient {

	private ZarithClient() {
	}

	/**
	 * An aim at a block group: the cell hit (or -1 for a fire) and where the ray crossed it.
	 *
	 * @param hit the world-space crossing point
	 * @param fire a packed fire position when the aim hit a fire instead of a cell
	 */
	public record Target(BlockGroupEntity group, int cellId, Vec3 hit, long fire) {
	}

	private static Target target;

	/**
	 * The block group aimed at this frame, or {@code null}.
	 */
	public static Target target() {
		return target;
	}

	public static void init() {
		ZarithNetwork.clientLevel = () -> Minecraft.m_91087_().f_91073_;
	}

	/**
	 * Reports an entity hit on the aimed group as a block hit at the aimed point.
	 */
	public static HitResult asBlockHit(HitResult hit) {
		Target current = target;
		// Drag mode leaves the entity hit as it is.
		if (current != null && !ZarithNetwork.clientDragMode && hit instanceof EntityHitResult entityHit
				&& entityHit.m_82443_() == current.group()) {
			// The side is always UP and the position is the block holding the aimed point, not a
			// grid cell.
			return new BlockHitResult(current.hit(), Direction.UP, BlockPos.m_274446_(current.hit()), false);
		}
		return hit;
	}

	/**
	 * The crack stage (0-9) for the cell currently being mined, or -1.
	 */
	public static int crackStage(BlockGroupEntity group, int cellId) {
		// Only the one cell selected for mining shows cracks, and nothing shows before the first
		// step.
		if (group.m_19879_() != miningGroupId || cellId != miningCellId || progress <= 0.0F) {
			return -1;
		}
		// The stage reaches 9 from progress 0.9 and is capped there when progress overshoots 1;
		// 0.45 gives stage 4.
		return Math.min(9, (int) (progress * 10.0F));
	}

	public static void tickStart(Minecraft mc) {
		// Leaving the world drops drag mode, aim and mining progress so nothing carries into the
		// next world.
		if (mc.f_91073_ == null) {
			ZarithNetwork.clientDragMode = false;
			target = null;
			reset();
			return;
		}
		// While paused, motion does not advance.
		if (mc.m_91104_()) {
			return;
		}
		SolidMotion.advanceAll(mc.f_91073_, mc.f_91074_);
	}

	public static void tickEnd(Minecraft mc) {
		if (mc.f_91073_ == null || mc.m_91104_()) {
			return;
		}
		// The one-press latch clears only once the use key is seen up.
		if (useHeld && !mc.f_91066_.f_92095_.m_90857_()) {
			useHeld = false;
		}
		tickMining(mc);
		VehicleControls.tick(mc);
		SolidEffects.tick(mc);
		SolidShade.tick(mc);
	}

	/**
	 * The block group this client's player is holding, matched by holder id, or {@code null}.
	 */
	private static BlockGroupEntity held(Minecraft mc) {
		if (mc.f_91074_ == null || mc.f_91073_ == null) {
			return null;
		}
		int me = mc.f_91074_.m_19879_();
		for (ZarithSolid solid : ZarithSolids.in(mc.f_91073_)) {
			if (solid instanceof BlockGroupEntity group && !group.m_213877_() && group.holderId() == me) {
				return group;
			}
		}
		return null;
	}

	/**
	 * Casts the camera ray against every nearby block group in its interpolated render pose
	 * and, if a cell is hit closer than vanilla's own hit, replaces the crosshair hit result
	 * with an entity hit on that group.
	 */
	public static void pick(float partialTick) {
		var mc = Minecraft.m_91087_();
		// Runs before any early return, so arrow pins are placed every frame even when nothing is
		// aimed at.
		ArrowPins.place(mc.f_91073_, partialTick);
		// Cleared each frame, so a stale aim never survives a frame in which no group is hit.
		target = null;
		var camera = mc.m_91288_();
		if (camera == null || mc.f_91073_ == null || mc.f_91072_ == null || mc.f_91074_ == null) {
			return;
		}
		if (!ZarithSolids.any(mc.f_91073_)) {
			return;
		}
		double reach = mc.f_91072_.m_105286_();
		Vec3 eye = camera.m_20299_(partialTick);
		Vec3 look = camera.m_20252_(partialTick);
		Vec3 end = eye.m_82549_(look.m_82490_(reach));
		double best = reach;
		HitResult vanilla = mc.f_91077_;
		if (vanilla != null && vanilla.m_6662_() != HitResult.Type.MISS) {
			// Groups must beat vanilla's own block or entity hit to take over the crosshair.
			best = Math.min(best, eye.m_82554_(vanilla.m_82450_()));
		}
		Vector3d origin = new Vector3d();
		Quaternionf rotation = new Quaternionf();
		Target found = null;
		int me = mc.f_91074_.m_19879_();
		for (ZarithSolid solid : ZarithSolids.near(mc.f_91073_, new AABB(eye, end).m_82400_(0.5))) {
			// The group this player holds is skipped, so it never blocks aim at what lies behind
			// it.
			if (!(solid instanceof BlockGroupEntity group) || group.m_213877_() || group.holderId() == me) {
				continue;
			}
			group.renderPose(partialTick, origin, rotation);
			// The conjugate undoes a unit rotation, taking eye and look into the group's local
			// grid space.
			Quaternionf inverse = new Quaternionf(rotation).conjugate();
			Vector3f localEye = inverse.transform(new Vector3f(
					(float) (eye.f_82479_ - origin.x), (float) (eye.f_82480_ - origin.y), (float) (eye.f_82481_ - origin.z)));
			Vector3f localDir = inverse.transform(new Vector3f(
					(float) look.f_82479_, (float) look.f_82480_, (float) look.f_82481_));
			double[] t = new double[]{-1};
			long[] fire = new long[1];
			// The direction is unit length and rotation keeps length, so the local distance equals
			// the world distance compared against best.
			int cell = raycast(group, group.fires(), localEye, localDir, best, t, fire);
			// Only a strictly closer hit wins, so the nearest group is kept across the loop.
			if (t[0] >= 0 && t[0] < best) {
				best = t[0];
				found = new Target(group, cell, eye.m_82549_(look.m_82490_(t[0])), fire[0]);
			}
		}
		if (found != null) {
			target = found;
			mc.f_91077_ = new EntityHitResult(found.group(), found.hit());
			mc.f_91076_ = found.group();
		}
	}

	/**
	 * Walks the ray (in the group's local space) cell by cell through the grid. Answers the
	 * first live cell whose outline the ray crosses, or a fire found in an empty cell.
	 * {@code out[0]} receives the crossing distance.
	 *
	 * @param fireOut receives the packed fire position crossed
	 * @return the cell id, or -1
	 */
	private static int raycast(BlockGroupEntity group, LongSet fires, Vector3f p, Vector3f d,
			double maxDistance, double[] out, long[] fireOut) {
		BlockGrid blocks = group.grid();
		int x = (int) Math.floor(p.x);
		int y = (int) Math.floor(p.y);
		int z = (int) Math.floor(p.z);
		// A zero component gets -1 here, which is harmless because its boundary distance is
		// infinite.
		int sx = d.x > 0 ? 1 : -1;
		int sy = d.y > 0 ? 1 : -1;
		int sz = d.z > 0 ? 1 : -1;
		// Distance along the ray between successive boundaries on one axis; infinite when the ray
		// is parallel to it, so that axis is never stepped.
		double dx = d.x == 0 ? Double.POSITIVE_INFINITY : Math.abs(1.0 / d.x);
		double dy = d.y == 0 ? Double.POSITIVE_INFINITY : Math.abs(1.0 / d.y);
		double dz = d.z == 0 ? Double.POSITIVE_INFINITY : Math.abs(1.0 / d.z);
		// Distance along the ray to the first boundary on each axis; with p.x = 2.25 and d.x = 0.5
		// it is (3 - 2.25) * 2 = 1.5.
		double mx = d.x == 0 ? Double.POSITIVE_INFINITY : (d.x > 0 ? (x + 1 - p.x) : (p.x - x)) * dx;
		double my = d.y == 0 ? Double.POSITIVE_INFINITY : (d.y > 0 ? (y + 1 - p.y) : (p.y - y)) * dy;
		double mz = d.z == 0 ? Double.POSITIVE_INFINITY : (d.z > 0 ? (z + 1 - p.z) : (p.z - z)) * dz;
		double t = 0;
		// Bounded at 256 steps as well as by distance, so a ray that never leaves empty cells
		// still ends.
		for (int i = 0; i < 256 && t <= maxDistance; i++) {
			int cell = blocks.liveAt(x, y, z);
			if (cell >= 0) {
				// A live cell whose outline the ray misses, such as a slab crossed above its top,
				// lets the ray go on to the next cell.
				double hit = hitOutline(group, cell, p, d);
				if (hit >= 0) {
					out[0] = hit;
					return cell;
				}
			} else {
				// A fire in an empty cell stops the ray at the cell's entry point.
				if (fires.contains(BlockPos.m_121882_(x, y, z))) {
					out[0] = t;
					fireOut[0] = BlockPos.m_121882_(x, y, z);
					return -1;
				}
			}
			// Ties go to the later axis, so a ray through an edge or corner steps one axis at a
			// time and still visits each cell.
			if (mx < my && mx < mz) {
				t = mx;
				mx += dx;
				x += sx;
			} else if (my < mz) {
				t = my;
				my += dy;
				y += sy;
			} else {
				t = mz;
				mz += dz;
				z += sz;
			}
		}
		return -1;
	}

	/**
	 * Ray against one cell's outline boxes; an empty shape is treated as a full cube.
	 *
	 * @return the parametric distance of the nearest box, or -1
	 */
	private static double hitOutline(BlockGroupEntity group, int cell, Vector3f p,
			Vector3f d) {
		BlockGrid blocks = group.grid();
		int x = blocks.x(cell);
		int y = blocks.y(cell);
		int z = blocks.z(cell);
		VoxelShape shape = blocks.state(cell).m_60808_(group.m_9236_(), BlockPos.f_121853_);
		// An empty outline still counts as a full cube, so a cell is never unaimable.
		if (shape.m_83281_()) {
			return slab(p, d, x, y, z, x + 1, y + 1, z + 1);
		}
		double best = -1;
		for (AABB box : shape.m_83299_()) {
			double hit = slab(p, d, x + box.f_82288_, y + box.f_82289_, z + box.f_82290_,
					x + box.f_82291_, y + box.f_82292_, z + box.f_82293_);
			if (hit >= 0 && (best < 0 || hit < best)) {
				best = hit;
			}
		}
		return best;
	}

	/**
	 * Slab test of a ray against an axis-aligned box; answers the near distance (0 when the
	 * ray starts inside), or -1 on a miss.
	 */
	private static double slab(Vector3f p, Vector3f d,
			double x0, double y0, double z0, double x1, double y1, double z1) {
		double t0 = 0;
		double t1 = Double.POSITIVE_INFINITY;
		double[] origin = {p.x, p.y, p.z};
		double[] dir = {d.x, d.y, d.z};
		double[] lo = {x0, y0, z0};
		double[] hi = {x1, y1, z1};
		for (int axis = 0; axis < 3; axis++) {
			// A near-parallel axis only tests containment, which avoids dividing by a tiny value.
			if (Math.abs(dir[axis]) < 1.0e-9) {
				if (origin[axis] < lo[axis] || origin[axis] > hi[axis]) {
					return -1;
				}
				continue;
			}
			double tA = (lo[axis] - origin[axis]) / dir[axis];
			double tB = (hi[axis] - origin[axis]) / dir[axis];
			// The entry point is clamped at 0, so a ray starting inside the box answers 0.
			t0 = Math.max(t0, Math.min(tA, tB));
			t1 = Math.min(t1, Math.max(tA, tB));
			if (t0 > t1) {
				return -1;
			}
		}
		return t0;
	}

	/**
	 * Attack press: throws a held group, puts out an aimed fire, or starts mining the aimed
	 * cell. Returns whether the press was handled.
	 */
	public static boolean startAttack(Minecraft mc) {
		var player = mc.f_91074_;
		if (player == null || player.m_5833_()) {
			return false;
		}
		// A held group is thrown before any aimed target is considered.
		if (held(mc) != null) {
			ZarithNetwork.sendThrow();
			player.m_6674_(InteractionHand.MAIN_HAND);
			return true;
		}
		if (target == null || ZarithNetwork.clientDragMode) {
			return false;
		}
		// A negative cell id marks a fire aim.
		if (target.cellId() < 0) {
			putOutFire(target);
			return true;
		}
		startMining(mc, target);
		return true;
	}

	/**
	 * Tells the server to put out the aimed fire and removes it locally right away.
	 */
	private static void putOutFire(Target current) {
		var player = Minecraft.m_91087_().f_91074_;
		if (player != null && !current.group().m_213877_()) {
			player.m_6674_(InteractionHand.MAIN_HAND);
			ZarithNetwork.sendPutOut(current.group(), current.fire());
			// The fire is removed locally at once rather than waiting for the server, and the aim
			// is cleared.
			current.group().fires().remove(current.fire());
			target = null;
		}
	}

	// One press = one use: repeats while the use key stays down are swallowed. Cleared once
	// the use key is seen released.
	private static boolean useHeld;

	/**
	 * Use press: drops a held group, or applies the held item (lighting or stripping) to the
	 * aimed cell. Returns whether the press was handled.
	 */
	public static boolean startUseItem(Minecraft mc) {
		// A repeat while the key stays down is reported handled, so vanilla does not act on it
		// either.
		if (useHeld) {
			return true;
		}
		var player = mc.f_91074_;
		if (player == null || player.m_5833_()) {
			return false;
		}
		if (held(mc) != null) {
			ZarithNetwork.sendDrop();
			player.m_6674_(InteractionHand.MAIN_HAND);
			useHeld = true;
			return true;
		}
		if (target == null) {
			return false;
		}
		// In drag mode the press is latched but left unhandled for other handling.
		if (ZarithNetwork.clientDragMode) {
			useHeld = true;
			return false;
		}
		BlockGrid blocks = target.group().grid();
		int cell = target.cellId();
		if (!blocks.isLive(cell)) {
			return false;
		}
		for (InteractionHand hand : InteractionHand.values()) {
			var stack = player.m_21120_(hand);
			boolean fire = BlockGroupEntity.lights(stack);
			// Lighting takes precedence; stripping is only tried for a stack that does not light.
			BlockState stripped = fire ? null : target.group().strippedState(player, hand, cell);
			if (!fire && stripped == null) {
				continue;
			}
			player.m_6674_(hand);
			if (stripped != null) {
				// Play the strip sound locally.
				Vec3 hit = target.hit();
				player.m_9236_().m_7785_(hit.f_82479_, hit.f_82480_, hit.f_82481_,
						BlockTools.axeSound(blocks.state(cell), stripped), SoundSource.BLOCKS,
						1.0F, 1.0F, false);
			}
			ZarithNetwork.sendUse(target.group(), cell, hand);
			useHeld = mc.f_91066_.f_92095_.m_90857_();
			return true;
		}
		return false;
	}

	private static int miningGroupId = -1;
	private static int miningCellId = -1;
	private static float progress;
	private static int delay;
	private static int soundTicks;

	private static void startMining(Minecraft mc, Target current) {
		var player = mc.f_91074_;
		if (player == null || current.group().m_213877_()) {
			return;
		}
		int cell = current.cellId();
		if (!current.group().grid().isLive(cell)) {
			return;
		}
		select(current);
		player.m_6674_(InteractionHand.MAIN_HAND);
		// Creative breaks at once and then waits 5 ticks, so holding the key does not strip cells
		// every tick.
		if (player.m_7500_()) {
			finish(mc, current, cell);
			delay = 5;
		} else if (perTick(player, current, cell) >= 1.0F) {
			finish(mc, current, cell);
		}
	}

	private static void tickMining(Minecraft mc) {
		var player = mc.f_91074_;
		if (player == null) {
			reset();
			return;
		}
		Target current = target;
		// Any interruption, such as an open screen, attack key released, using an item or losing
		// the aim, drops progress entirely.
		if (current == null || current.cellId() < 0 || ZarithNetwork.clientDragMode || mc.f_91080_ != null
				|| !mc.f_91066_.f_92096_.m_90857_() || player.m_5833_() || player.m_6117_()
				|| current.group().m_213877_()) {
			reset();
			return;
		}
		// Switching to another cell or group restarts progress from zero.
		select(current);
		if (delay > 0) {
			delay--;
			return;
		}
		int cell = current.cellId();
		if (!current.group().grid().isLive(cell)) {
			reset();
			return;
		}
		player.m_6674_(InteractionHand.MAIN_HAND);
		if (player.m_7500_()) {
			finish(mc, current, cell);
			delay = 5;
			return;
		}
		float step = perTick(player, current, cell);
		// A break completed in a single step skips the post-break delay.
		boolean instant = progress <= 0.0F && step >= 1.0F;
		progress += step;
		// Hit sound and particles play every fourth mining tick, starting on the first.
		if (soundTicks % 4 == 0) {
			hitEffects(mc, current, cell);
		}
		soundTicks++;
		if (progress >= 1.0F) {
			finish(mc, current, cell);
			if (!instant) {
				delay = 5;
			}
		}
	}

	private static void select(Target current) {
		if (current.group().m_19879_() != miningGroupId || current.cellId() != miningCellId) {
			miningGroupId = current.group().m_19879_();
			miningCellId = current.cellId();
			progress = 0.0F;
			soundTicks = 0;
		}
	}

	/** The world block position of a cell, for the break-speed formula. */
	private static BlockPos worldPos(Target current, int cell) {
		Vector3d world = current.group().cellToWorld(cell, new Vector3d());
		return BlockPos.m_274561_(world.x, world.y, world.z);
	}

	private static float perTick(LocalPlayer player, Target current, int cell) {
		// Break speed uses the cell's world position, so the block's surroundings there count
		// toward it.
		return BlockGroupEntity.destroyProgress(player, current.group().grid().state(cell),
				player.m_9236_(), worldPos(current, cell));
	}

	/** Hit sound and particles; the crack overlay comes from {@link #crackStage}. */
	private static void hitEffects(Minecraft mc, Target current, int cell) {
		var state = current.group().grid().state(cell);
		var sound = state.m_60827_();
		Vec3 hit = current.hit();
		// Hit sound is quieter and lower than the break sound in finish: volume (v + 1) / 8
		// against (v + 1) / 2.
		mc.m_91106_().m_120367_(new SimpleSoundInstance(sound.m_56778_(), SoundSource.BLOCKS,
				(sound.m_56773_() + 1.0F) / 8.0F, sound.m_56774_() * 0.5F, mc.f_91073_.f_46441_,
				hit.f_82479_, hit.f_82480_, hit.f_82481_));
		for (int i = 0; i < 2; i++) {
			mc.f_91073_.m_7106_(new BlockParticleOption(ParticleTypes.f_123794_, state),
					hit.f_82479_, hit.f_82480_, hit.f_82481_,
					(mc.f_91073_.f_46441_.m_188500_() - 0.5) * 0.1, 0.05,
					(mc.f_91073_.f_46441_.m_188500_() - 0.5) * 0.1);
		}
	}

	/** Sends the break, plays its sound and particles, and predicts the removal locally. */
	private static void finish(Minecraft mc, Target current, int cell) {
		BlockGroupEntity group = current.group();
		ZarithNetwork.sendMine(group, cell);
		Vector3d c = group.cellToWorld(cell, new Vector3d());
		var state = group.grid().state(cell);
		var sound = state.m_60827_();
		mc.f_91073_.m_7785_(c.x, c.y, c.z, sound.m_56775_(), SoundSource.BLOCKS,
				(sound.m_56773_() + 1.0F) / 2.0F, sound.m_56774_() * 0.8F, false);
		RandomSource random = mc.f_91073_.f_46441_;
		for (int i = 0; i < 24; i++) {
			mc.f_91073_.m_7106_(new BlockParticleOption(ParticleTypes.f_123794_, state),
					c.x + random.m_188500_() - 0.5, c.y + random.m_188500_() - 0.5,
					c.z + random.m_188500_() - 0.5,
					(random.m_188500_() - 0.5) * 0.15, random.m_188500_() * 0.1,
					(random.m_188500_() - 0.5) * 0.15);
		}
		// Removal is predicted locally after the packet is sent, so the cell vanishes without
		// waiting on the server.
		group.clientPredictBreak(cell);
		reset();
		// The aim is dropped so the removed cell is not mined again before the next pick.
		target = null;
	}

	private static void reset() {
		miningGroupId = -1;
		miningCellId = -1;
		progress = 0.0F;
		soundTicks = 0;
	}
}
