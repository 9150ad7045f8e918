package com.brarira.zarith.group;

import com.brarira.zarith.network.ZarithNetwork;
import com.brarira.zarith.physics.ArrowPins;
import com.brarira.zarith.physics.StuckArrow;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.function.Function;

import net.minecraft.core.UUIDUtil;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3d;
import org.joml.Vector3f;

final class StuckArrows {

	/**
	 * Four ints for the UUID plus three floats each for the local point and the heading.
	 */
	private static final int SAVED_INTS = 10;
	/**
	 * Ticks a stuck arrow may take to reload before its record is dropped.
	 */
	private static final int LOAD_WAIT = 100;

	private static final class Stuck {
		final UUID uuid;
		/**
		 * Hit point in body-local space.
		 */
		final Vector3f local;
		/**
		 * Arrow heading in body-local space.
		 */
		final Vector3f dir;
		/**
		 * Resolved lazily after load.
		 */
		AbstractArrow arrow;
		/**
		 * Ticks spent waiting for the arrow to resolve.
		 */
		int waited;

		Stuck(UUID uuid, Vector3f local, Vector3f dir) {
			this.uuid = uuid;
			this.local = local;
			this.dir = dir;
		}
	}

	private final List<Stuck> stuck = new ArrayList<>();

	boolean isEmpty() {
		return stuck.isEmpty();
	}

	/**
	 * Hook a live arrow that just pinned itself in the group's collider,
	 * capturing the hit point and heading in body-local space.
	 */
	void attach(BlockGroupEntity block, AbstractArrow arrow, Vector3d center, Quaternionf rotation) {
		// An arrow already recorded, such as one waiting to reload, is held again without
		// recomputing its local pose.
		for (Stuck s : stuck) {
			if (s.uuid.equals(arrow.m_20148_())) {
				hold(block, s, arrow);
				return;
			}
		}
		// The conjugate undoes a unit rotation, turning world offsets into body-local ones.
		Quaternionf inverse = new Quaternionf(rotation).conjugate();
		Vector3f local = inverse.transform(new Vector3f(
					(float) (arrow.m_20185_() - center.x),
					(float) (arrow.m_20186_() - center.y),
					(float) (arrow.m_20189_() - center.z)));
		Vector3f dir = inverse.transform(ArrowPins.heading(arrow));
		Stuck s = new Stuck(arrow.m_20148_(), local, dir);
		stuck.add(s);
		hold(block, s, arrow);
	}

	private static void hold(BlockGroupEntity block, Stuck s, AbstractArrow arrow) {
		s.arrow = arrow;
		((StuckArrow) arrow).zarith$setHolder(block);
		// Every hold, including a re-hold after load, tells tracking clients about the pin.
		ZarithNetwork.sendPin((ServerLevel) block.m_9236_(), block, arrow.m_19879_(), s.local, s.dir);
	}

	/**
	 * Keep every pinned arrow glued to the body.
	 */
	void tick(ServerLevel level, BlockGroupEntity block, Vector3d center, Quaternionf rotation) {
		Iterator<Stuck> it = stuck.iterator();
		while (it.hasNext()) {
			Stuck s = it.next();
			// Records loaded from save have no arrow until the entity can be found by UUID.
			if (s.arrow == null) {
				if (!(level.m_8791_(s.uuid) instanceof AbstractArrow arrow)) {
					// After LOAD_WAIT plus one ticks without the arrow loading, the record is
					// dropped.
					if (++s.waited > LOAD_WAIT) {
						it.remove();
					}
					continue;
				}
				hold(block, s, arrow);
			}
			AbstractArrow arrow = s.arrow;
			StuckArrow duck = (StuckArrow) arrow;
			// Another block taking over the holder also ends this record.
			if (arrow.m_213877_() || !duck.zarith$inGround() || arrow.f_19794_ || duck.zarith$holder() != block) {
				// The arrow is gone or no longer pinned here: give up the hold
				// and unpin it.
				if (duck.zarith$holder() == block) {
					duck.zarith$setHolder(null);
				}
				// Removed arrows get no unpin packet.
				if (!arrow.m_213877_()) {
					ZarithNetwork.sendUnpin(level, block, arrow.m_19879_(), null);
				}
				it.remove();
				continue;
			}
			ArrowPins.place(arrow, center, rotation, s.local, s.dir);
		}
	}

	/**
	 * Block removed: every pinned arrow flies free, carrying the body's
	 * motion at its embedded point.
	 */
	void releaseAll(ServerLevel level, BlockGroupEntity block, Function<Vector3f, Vec3> motionAt) {
		for (Stuck s : stuck) {
			if (s.arrow == null || s.arrow.m_213877_()) {
				continue;
			}
			StuckArrow duck = (StuckArrow) s.arrow;
			// Leave arrows that another block holds.
			if (duck.zarith$holder() != block) {
				continue;
			}
			duck.zarith$setHolder(null);
			Vec3 motion = motionAt.apply(s.local);
			duck.zarith$release(motion);
			ZarithNetwork.sendUnpin(level, block, s.arrow.m_19879_(), motion);
		}
		stuck.clear();
	}

	/**
	 * Sync/track: send the player every live pinned arrow.
	 */
	void sendAll(ServerPlayer player, BlockGroupEntity block) {
		for (Stuck s : stuck) {
			if (s.arrow != null && !s.arrow.m_213877_()) {
				ZarithNetwork.sendPin(player, block, s.arrow.m_19879_(), s.local, s.dir);
			}
		}
	}

	int[] save() {
		// Ten ints per arrow; for example three arrows give 30 ints.
		int[] out = new int[stuck.size() * SAVED_INTS];
		int i = 0;
		for (Stuck s : stuck) {
			int[] uuid = UUIDUtil.m_235881_(s.uuid);
			System.arraycopy(uuid, 0, out, i, 4);
			out[i + 4] = Float.floatToIntBits(s.local.x);
			out[i + 5] = Float.floatToIntBits(s.local.y);
			out[i + 6] = Float.floatToIntBits(s.local.z);
			out[i + 7] = Float.floatToIntBits(s.dir.x);
			out[i + 8] = Float.floatToIntBits(s.dir.y);
			out[i + 9] = Float.floatToIntBits(s.dir.z);
			i += SAVED_INTS;
		}
		return out;
	}

	void load(int[] data) {
		stuck.clear();
		// A trailing group shorter than ten ints is ignored.
		for (int i = 0; i + SAVED_INTS <= data.length; i += SAVED_INTS) {
			UUID uuid = UUIDUtil.m_235885_(new int[]{data[i], data[i + 1], data[i + 2], data[i + 3]});
			Vector3f local = new Vector3f(Float.intBitsToFloat(data[i + 4]),
						Float.intBitsToFloat(data[i + 5]), Float.intBitsToFloat(data[i + 6]));
			Vector3f dir = new Vector3f(Float.intBitsToFloat(data[i + 7]),
						Float.intBitsToFloat(data[i + 8]), Float.intBitsToFloat(data[i + 9]));
			stuck.add(new Stuck(uuid, local, dir));
		}
	}
}
