package com.brarira.zarith.api;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.Direction;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.BooleanOp;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Collision of ordinary entities with the physics bodies: blocking, climbing, standing on and sliding off them.
 */
public final class SolidCollision {

	private SolidCollision() {}

	/** The surface normal Y from which something standing on a body is grounded. */
	public static final double WALKABLE = Math.cos(Math.toRadians(50.0));

	private static final double SUPPORT_REACH = 0.001;

	public static boolean collides(Entity entity, Level level) {
		if (entity == null) return true;

		return !(entity instanceof ZarithSolid)
				&& !entity.m_5833_()
				&& !entity.f_19794_
				&& (level.f_46443_ || !(entity instanceof Player));
	}

	private static List<ZarithSolid> near(Entity entity, Level level, AABB area) {
		if (!collides(entity, level)) return List.of();

		List<ZarithSolid> out = ZarithSolids.near(level, area);

		// drop bodies that are not solid or that let this entity pass
		out.removeIf(solid -> !solid.isSolid() || entity != null && solid.ignores(entity));

		return out;
	}

	// -1 outside entity movement; the number of collide calls while one runs
	private static final ThreadLocal<int[]> MOVE_CALLS = ThreadLocal.withInitial(() -> new int[]{-1});

	/**
	 * Opens movement resolution; only the first collide of the move may climb.
	 */
	public static void beginMove() {
		MOVE_CALLS.get()[0] = 0;
	}

	/**
	 * Closes movement resolution; collides outside a move may climb again.
	 */
	public static void endMove() {
		MOVE_CALLS.get()[0] = -1;
	}

	/**
	 * Resolves a vanilla {@code collide} against the nearby physics bodies; {@code blocks} holds
	 * the shapes vanilla already collected, the world border and block shapes of the path are added.
	 */
	public static Vec3 collide(Entity entity, Vec3 movement, AABB box, Level level, List<VoxelShape> blocks) {
		int[] calls = MOVE_CALLS.get();
		// Outside a move every collide may climb; inside one only the first call does, since the
		// counter is then 1.
		boolean climb = calls[0] < 0 || ++calls[0] == 1;

		// A null result leaves vanilla's own collision result in place.
		if (movement.m_82556_() == 0.0) return null;

		AABB path = box.m_82369_(movement);
		// The path is grown by 1.0E-7 so bodies exactly touching its faces are still found.
		List<ZarithSolid> solids = near(entity, level, path.m_82400_(1.0E-7));
		if (solids.isEmpty()) return null;

		List<VoxelShape> walls = new ArrayList<>(blocks);
		WorldBorder border = level.m_6857_();
		if (entity != null && border.m_187566_(entity, path))
			walls.add(border.m_61946_());

		for (VoxelShape shape : level.m_186434_(entity, path)) walls.add(shape);
		return resolve(movement, box, walls, solids, climb);
	}

	private static Vec3 resolve(Vec3 movement, AABB box, List<VoxelShape> walls, List<ZarithSolid> solids, boolean climb) {
		double dx = movement.f_82479_, dy = movement.f_82480_, dz = movement.f_82481_;

		// Vertical movement is resolved first so the sideways passes test against the box at its
		// new height.
		if (dy != 0.0) {
			dy = along(Direction.Axis.Y, box, walls, solids, dy);
			if (dy != 0.0) box = box.m_82386_(0.0, dy, 0.0);
		}

		// hugging a wall, a sideways bump carries the entity upward instead of stopping it
		double[] side = new double[2];
		// The larger horizontal component goes last, as in vanilla, so the smaller one is not cut
		// short by a corner.
		boolean zFirst = Math.abs(dx) < Math.abs(dz);

		if (zFirst && dz != 0.0) {
			sideways(Direction.Axis.Z, box, walls, solids, dz, climb, side);
			dz = side[0];
			dy += side[1];
			// Only the Z pass moves the box here; the rise from climbing is applied before X is
			// tested.
			box = box.m_82386_(0.0, side[1], dz);
		}

		if (dx != 0.0) {
			sideways(Direction.Axis.X, box, walls, solids, dx, climb, side);
			dx = side[0];
			dy += side[1];
			box = box.m_82386_(dx, side[1], 0.0);
		}

		// The box is not moved after this last pass because nothing is tested against it
		// afterwards.
		if (!zFirst && dz != 0.0) {
			sideways(Direction.Axis.Z, box, walls, solids, dz, climb, side);
			dz = side[0];
			dy += side[1];
		}

		return new Vec3(dx, dy, dz);
	}

	// rise per unit of sideways travel on the steepest walkable slope
	private static final double CLIMB = Math.tan(Math.acos(WALKABLE));

	private static void sideways(
		Direction.Axis axis, AABB box, List<VoxelShape> walls, List<ZarithSolid> solids,
		double move, boolean climb, double[] out
	) {
		double moved = along(axis, box, walls, solids, move);
		out[0] = moved;
		out[1] = 0.0;

		// Climbing needs a stop short of the full move, and a body to climb.
		if (!climb || moved == move || solids.isEmpty()) return;

		// stopped by a block rather than a body: no climbing
		if (!walls.isEmpty() && Shapes.m_193135_(axis, box, walls, move) == moved) return;

		double rest = move - moved;
		AABB at = offset(box, axis, moved);

		// The lift is capped by the steepest walkable rise for the distance left, plus 0.0001 of
		// slack.
		double up = along(Direction.Axis.Y, at, walls, solids, Math.abs(rest) * CLIMB + 0.0001);
		if (up <= 0.0) return;

		AABB raised = at.m_82386_(0.0, up, 0.0);
		double further = along(axis, raised, walls, solids, rest);
		// Raising the box gained no sideways distance, so the climb is dropped and the plain stop
		// stands.
		if (Math.abs(further) < 1.0E-7) return;

		AABB across = offset(raised, axis, further);
		double down = along(Direction.Axis.Y, across, walls, solids, -up);
		// The box is lowered back onto the surface; the net rise is whatever remains of the lift.
		double rise = up + down;

		// A net rise steeper than the walkable slope means a wall, not a ramp, so the stop stands.
		if (rise > Math.abs(further) * CLIMB + 0.0001) return;

		out[0] = moved + further;
		out[1] = rise;
	}

	private static AABB offset(AABB box, Direction.Axis axis, double by) {
		return box.m_82386_(axis == Direction.Axis.X ? by : 0.0, 0.0, axis == Direction.Axis.Z ? by : 0.0);
	}

	// one axis against the voxel walls first, then against every nearby body
	private static double along(Direction.Axis axis, AABB box, List<VoxelShape> walls, List<ZarithSolid> solids, double move) {
		if (!walls.isEmpty()) move = Shapes.m_193135_(axis, box, walls, move);

		for (ZarithSolid solid : solids) {
			// Once the move reaches zero, later bodies cannot change it.
			if (move == 0.0) break;
			move = solid.sweep(box, axis, move);
		}

		return move;
	}

	private static Vec3 plainMove(Entity entity, Vec3 movement, AABB box) {
		return Entity.m_198894_(entity, movement, box, entity.m_9236_(), entity.m_9236_().m_183134_(entity, box.m_82369_(movement)));
	}

	// the surface under an entity: whether it can be stood on, and its normal
	record Support(boolean walkable, double nx, double ny, double nz) {}

	private static final Support GROUND = new Support(true, 0.0, 1.0, 0.0);
	private static final double LANDING_SPEED = 0.2;

	static Support support(Entity entity, AABB box) {
		Level level = entity.m_9236_();

		// Probes 0.001 below the feet; standing > -0.001 means a block stopped that probe, so the
		// entity stands on blocks.
		AABB below = box.m_82363_(0.0, -SUPPORT_REACH, 0.0);
		double standing = Shapes.m_193135_(Direction.Axis.Y, box, level.m_186434_(entity, below), -SUPPORT_REACH);

		if (standing > -SUPPORT_REACH) return GROUND;

		Support best = null;

		for (ZarithSolid solid : near(entity, level, below)) {
			// This body does not stop the probe, so it is not under the entity.
			if (solid.sweep(box, Direction.Axis.Y, -SUPPORT_REACH) <= -SUPPORT_REACH) continue;

			double ny = solid.sweepNormalY();
			// Among several bodies underneath, the one with the flattest normal wins.
			if (best != null && !(ny > best.ny)) continue;

			best = new Support(ny >= WALKABLE, solid.sweepNormalX(), ny, solid.sweepNormalZ());
		}

		// Null when neither a block nor a body lies under the box.
		return best;
	}

	public static Vec3 afterCollide(Entity entity, Vec3 movement, Vec3 result) {
		// Closes the move before any plainMove or sweep below, so those collides may climb again.
		endMove();

		Level level = entity.m_9236_();
		AABB start = entity.m_20191_();
		// step height, never negative
		double step = Math.max(entity.m_274421_(), 0.0F);

		// no bodies near this move: vanilla's result stands
		if (near(entity, level, start.m_82369_(movement).m_82400_(step + 0.1)).isEmpty()) return null;
		Vec3 out = result;

		// lifted onto a surface too steep to stand on: redo the move as plain vanilla collision
		if (out.f_82480_ > Math.max(movement.f_82480_, 0.0) + 1.0E-7) {
			Support under = support(entity, start.m_82383_(out));
			if (under != null && !under.walkable()) out = plainMove(entity, movement, start);
		}

		// a fall stopped by a steep surface slides off it instead
		if (movement.f_82480_ < 0.0 && out.f_82480_ > movement.f_82480_ + 1.0E-7) {
			Support under = support(entity, start.m_82383_(out));
			if (under != null && !under.walkable()) {
				Vec3 slid = slide(entity, movement, start, under, out.f_82480_ - movement.f_82480_);
				if (slid != null) out = slid;
			}
		}

		// keep a grounded entity on a body surface that falls away beneath it
		Vec3 down = stepDown(entity, movement, out, start, step);
		if (down != null) out = down;

		// a result that pushes further into a body is redone plainly, or cancelled
		if (deepens(entity, level, start, start.m_82383_(out))) {
			out = plainMove(entity, movement, start);
			// Neither result avoids deepening, so the entity does not move at all.
			if (deepens(entity, level, start, start.m_82383_(out))) out = Vec3.f_82478_;
		}

		// Only falls faster than 0.2 per tick count as hard landings; speed is scaled by 20 ticks
		// per second.
		if (movement.f_82480_ < -LANDING_SPEED && out.f_82480_ > movement.f_82480_ + 1.0E-7)
			landOn(entity, start.m_82383_(out), (float) -movement.f_82480_ * 20.0F);

		// Null tells the caller vanilla's result was kept unchanged.
		return out == result ? null : out;
	}

	// passes a hard landing on to the body underneath, on the side that simulates the entity
	private static void landOn(Entity entity, AABB box, float speed) {
		boolean local = entity instanceof Player player && player.m_7578_();

		// On the client only the local player reports; on the server every entity but players
		// does.
		if (entity.m_9236_().f_46443_ ? !local : entity instanceof Player) return;

		for (ZarithSolid solid : near(entity, entity.m_9236_(), box.m_82363_(0.0, -SUPPORT_REACH, 0.0))) {
			if (solid.sweep(box, Direction.Axis.Y, -SUPPORT_REACH) > -SUPPORT_REACH) {
				solid.landed(entity, speed);
				return;
			}
		}
	}

	private static Vec3 slide(Entity entity, Vec3 movement, AABB start, Support slope, double stopped) {
		double flat = Math.sqrt(slope.nx() * slope.nx() + slope.nz() * slope.nz());
		// A level surface has no horizontal direction to slide along.
		if (flat < 1.0E-6) return null;

		// Horizontal push scaled by ny/flat from the vertical distance that was stopped; with ny =
		// flat it equals that distance.
		double away = stopped * slope.ny() / flat + 1.0E-6;
		Vec3 sideways = new Vec3(movement.f_82479_ + slope.nx() / flat * away, 0.0, movement.f_82481_ + slope.nz() / flat * away);

		// move away from the slope first, then fall
		Vec3 first = plainMove(entity, sideways, start);
		Vec3 then = plainMove(entity, new Vec3(0.0, movement.f_82480_, 0.0), start.m_82383_(first));

		return first.m_82549_(then);
	}

	private static Vec3 stepDown(
		Entity entity, Vec3 movement, Vec3 result, AABB start, double step
	) {
		// Applies only to grounded entities whose downward move was not stopped at all.
		if (step <= 0.0 || !entity.m_20096_() || movement.f_82480_ > 0.0 || result.f_82480_ != movement.f_82480_)
			return null;

		if (result.f_82479_ == 0.0 && result.f_82481_ == 0.0) return null;
		if (entity.m_20069_() || entity.m_20077_()) return null;
		// Flying players are never pulled down.
		if (entity instanceof Player player && player.m_150110_().f_35935_) return null;

		Level level = entity.m_9236_();
		AABB box = start.m_82383_(result);
		double drop = -step;
		double surface = 1.0;

		for (ZarithSolid solid : near(entity, level, box.m_82363_(0.0, -step, 0.0))) {
			double d = solid.sweep(box, Direction.Axis.Y, drop);
			if (d > drop) {
				drop = d;
				surface = solid.sweepNormalY();
			}
		}

		// nothing within reach, or too steep to stand on
		if (drop <= -step || surface < WALKABLE) return null;

		double blocks = Shapes.m_193135_(
			Direction.Axis.Y, box, level.m_186434_(entity, box.m_82363_(0.0, drop, 0.0)), drop);
		// A block would stop the drop first, so vanilla handles it.
		if (blocks > drop) return null;

		return new Vec3(result.f_82479_, result.f_82480_ + drop, result.f_82481_);
	}

	// resolves a move against blocks only, without climbing
	public static Vec3 againstBlocks(Entity entity, Vec3 move) {
		if (move.m_82556_() == 0.0) return move;

		AABB box = entity.m_20191_();
		List<VoxelShape> shapes = new ArrayList<>();
		for (VoxelShape shape : entity.m_9236_().m_186434_(entity, box.m_82369_(move))) shapes.add(shape);

		// no blocks in the way
		if (shapes.isEmpty()) return move;

		return resolve(move, box, shapes, List.of(), false);
	}

	/**
	 * True when {@code to} shows no block shape the {@code from} place did not already hold.
	 */
	public static boolean clearOfBlocks(Entity entity, AABB from, AABB to) {
		// Shrinking both boxes by 1.0E-7 keeps shapes that only touch a face from counting.
		VoxelShape was = Shapes.m_83064_(from.m_82406_(1.0E-7));
		for (VoxelShape shape : entity.m_9236_().m_186434_(entity, to.m_82406_(1.0E-7)))
			if (!Shapes.m_83157_(shape, was, BooleanOp.f_82689_)) return false;
		return true;
	}

	private static boolean deepens(Entity entity, Level level, AABB from, AABB to) {
		for (ZarithSolid solid : near(entity, level, from.m_82367_(to)))
			if (solid.deepens(from, to)) return true;
		return false;
	}

	public static boolean touches(Entity entity, Level level, AABB area) {
		for (ZarithSolid solid : near(entity, level, area)) if (solid.touches(area)) return true;
		return false;
	}

	/**
	 * Whether a solid body lies within 0.3 blocks around the entity or up to 0.8 blocks below it.
	 */
	public static boolean nearSolid(Entity entity) {
		AABB area = entity.m_20191_().m_82400_(0.3).m_82363_(0.0, -0.8, 0.0);

		for (ZarithSolid solid : ZarithSolids.near(entity.m_9236_(), area)) {
			if (solid.isSolid() && solid.touches(area)) return true;
		}

		return false;
	}

	/**
	 * Whether a solid body that does not ignore the player lies just under its feet.
	 */
	public static boolean standingOnSolid(Player player) {
		AABB feet = player.m_20191_();
		AABB probe = new AABB(feet.f_82288_, feet.f_82289_ - 0.2, feet.f_82290_, feet.f_82291_, feet.f_82289_ + 0.05, feet.f_82293_);

		for (ZarithSolid solid : ZarithSolids.near(player.m_9236_(), probe)) {
			if (solid.isSolid() && !solid.ignores(player) && solid.touches(probe)) return true;
		}

		return false;
	}
}
