package com.brarira.zarith.group;

import com.brarira.zarith.core.physics.JointSettings;
import com.brarira.zarith.core.physics.PhysicsBody;
import com.brarira.zarith.core.physics.PhysicsJoint;
import com.brarira.zarith.core.physics.PhysicsSpace;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;

/**
 * Joints bound to one group body. Each link holds the far group's UUID and
 * its own {@link JointSettings}; while a link has no live joint the server
 * retries creating it.
 */
public final class GroupJoints {

	/**
	 * Delay, in ticks of the holder's tick counter, before a failed joint creation is tried again.
	 */
	private static final int RETRY_TICKS = 20;

	private final BlockGroupEntity holder;

	/**
	 * Joint links in creation order; each is also its joint's owner, so it can
	 * be spliced out of the far group's {@link #links}.
	 */
	public static final class Link {
		final BlockGroupEntity holder;
		/**
		 * Far side's UUID; {@code null} = static world anchor.
		 */
		public final UUID other;
		public final JointSettings settings;
		/**
		 * Live joint; {@code null} while pending or destroyed.
		 */
		PhysicsJoint joint;
		int retryAt;

		Link(BlockGroupEntity holder, UUID other, JointSettings settings) {
			this.holder = holder;
			this.other = other;
			this.settings = settings;
		}

		public PhysicsJoint joint() {
			return joint != null && !joint.isDestroyed() ? joint : null;
		}
	}

	/**
	 * Initial capacity zero, since most groups have no joints.
	 */
	private final List<Link> links = new ArrayList<>(0);

	GroupJoints(BlockGroupEntity holder) {
		this.holder = holder;
	}

	public List<Link> links() {
		// Read-only view; links change only through add, tick, clear and load.
		return Collections.unmodifiableList(links);
	}

	public boolean isEmpty() {
		return links.isEmpty();
	}

	/**
	 * Record a link. The joint itself is created lazily by {@link #tick}.
	 */
	Link add(UUID other, JointSettings settings) {
		// The settings are copied, so later changes by the caller don't reach this link, and tick
		// may overwrite maxLength on the copy.
		Link link = new Link(holder, other, settings.copy());
		links.add(link);
		return link;
	}

	void tick(ServerLevel level, PhysicsSpace space, PhysicsBody body) {
		// Each link with no live joint is retried independently; one failure never blocks the
		// others.
		for (Link link : links) {
			if (link.joint() != null) {
				continue;
			}
			// Drops a destroyed joint so the link counts as pending again.
			link.joint = null;
			// Wait out the retry delay after a failed attempt.
			if (holder.f_19797_ < link.retryAt) {
				continue;
			}
			PhysicsBody otherBody = null;
			if (link.other != null) {
				// A missing or removed far group is not an error: the link stays and is retried
				// later.
				if (!(level.m_8791_(link.other) instanceof BlockGroupEntity other) || other.m_213877_()) {
					link.retryAt = holder.f_19797_ + RETRY_TICKS;
					continue;
				}
				otherBody = other.ensureBody(level);
				if (otherBody == null) {
					link.retryAt = holder.f_19797_ + RETRY_TICKS;
					continue;
				}
			}
			// A null otherBody here means the far side is the static world anchor.
			link.joint = space.createJoint(body, otherBody, link.settings);
			if (link.joint == null) {
				link.retryAt = holder.f_19797_ + RETRY_TICKS;
				continue;
			}
			// The owner lets clear on the far group find this link and remove it from this list.
			link.joint.setOwner(link);
			// Keep the maximum length the created joint actually uses.
			link.settings.maxLength = link.joint.settings().maxLength;
		}
	}

	/**
	 * Returns the number of links removed, counting this group's own links plus far links spliced
	 * out by the sweep below.
	 */
	int clear(PhysicsBody body) {
		int count = links.size();
		// Destroy this side's recorded joints.
		for (Link link : links) {
			if (link.joint() != null) {
				link.joint.destroy();
			}
		}
		links.clear();
		// Also sweep every joint still attached to this body: splice the far
		// side's link out of its group (by owner), then destroy the joint.
		if (body != null) {
			// Iterates a copy because destroying a joint may change body.joints().
			for (PhysicsJoint joint : new ArrayList<>(body.joints())) {
				if (joint.owner() instanceof Link link) {
					// Links owned by this holder are already counted and cleared above, so they
					// are skipped here.
					if (link.holder != holder && link.holder.joints.links.remove(link)) {
						count++;
					}
				}
				joint.destroy();
			}
		}
		return count;
	}

	ListTag save() {
		ListTag list = new ListTag();
		for (Link link : links) {
			CompoundTag tag = new CompoundTag();
			if (link.other != null) {
				// Stored only for a far group; a missing Other tag loads back as a world anchor.
				tag.m_128388_("Other", new long[]{link.other.getMostSignificantBits(), link.other.getLeastSignificantBits()});
			}
			JointSettings s = link.settings;
			tag.m_128359_("Kind", s.kind.name());
			// Nineteen values in a fixed order; load reads the same indices 0 to 18, so both sides
			// must change together.
			tag.m_128388_("Data", bits(
						s.anchorA.x, s.anchorA.y, s.anchorA.z,
						s.anchorB.x, s.anchorB.y, s.anchorB.z,
						s.axisA.x, s.axisA.y, s.axisA.z,
						s.axisB.x, s.axisB.y, s.axisB.z,
						s.minLength, s.maxLength,
						s.frequency, s.damping,
						s.motorSpeed, s.motorTorque,
						s.collide ? 1 : 0));
			list.add(tag);
		}
		return list;
	}

	void load(ListTag list) {
		links.clear();
		for (int i = 0; i < list.size(); i++) {
			CompoundTag tag = list.m_128728_(i);
			long[] other = tag.m_128467_("Other");
			// Missing or short Data pads with zeros, so older or damaged tags still load.
			double[] d = numbers(tag.m_128467_("Data"), 19);
			JointSettings s;
			try {
				// A missing Kind defaults to BALL; an unknown kind name throws, and that link is
				// skipped rather than failing the whole load.
				s = JointSettings.of(JointSettings.Kind.valueOf((tag.m_128441_("Kind") ? tag.m_128461_("Kind") : "BALL").toUpperCase(Locale.ROOT)));
			} catch (IllegalArgumentException e) {
				continue;
			}
			s.anchors(d[0], d[1], d[2], d[3], d[4], d[5]);
			s.axisA.set((float) d[6], (float) d[7], (float) d[8]);
			s.axisB.set((float) d[9], (float) d[10], (float) d[11]);
			s.length((float) d[12], (float) d[13]);
			s.spring((float) d[14], (float) d[15]);
			s.motor((float) d[16], (float) d[17]);
			s.collide = d[18] != 0;
			// Only a two-long array forms a UUID; anything else becomes a world anchor.
			links.add(new Link(holder, other.length == 2 ? new UUID(other[0], other[1]) : null, s));
		}
	}

	/**
	 * Stores each double as its raw 64-bit pattern.
	 */
	static long[] bits(double... values) {
		long[] out = new long[values.length];
		for (int i = 0; i < values.length; i++) {
			out[i] = Double.doubleToLongBits(values[i]);
		}
		return out;
	}

	/**
	 * @param bits raw 64-bit patterns, as saved by {@link #bits}
	 */
	static double[] numbers(long[] bits, int count) {
		double[] out = new double[count];
		// Reads at most count values and ignores any extra.
		for (int i = 0; i < count && i < bits.length; i++) {
			double v = Double.longBitsToDouble(bits[i]);
			// Non-finite values from a corrupt tag read as zero.
			out[i] = Double.isFinite(v) ? v : 0;
		}
		return out;
	}
}
