package com.brarira.zarith.api;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;

/**
 * How physics bodies cover, shelter and block the world. Each query gives the vanilla answer
 * when the level holds no bodies.
 */
public final class SolidCover {

	private SolidCover() {}

	/**
	 * The top of the body cover over the column, or {@code NaN} when there is none.
	 */
	public static double top(Level level, int x, int z) {
		// NaN when the level has no bodies, so callers fall back to vanilla.
		if (!ZarithSolids.any(level)) return Double.NaN;
		return ZarithSolids.coverTop(level, ChunkPos.m_45589_(x, z));
	}

	/**
	 * Whether the cover over {@code pos} lies more than half a block above it.
	 */
	public static boolean shelters(Level level, BlockPos pos) {
		double top = top(level, pos.m_123341_(), pos.m_123343_());
		// NaN compares false, but the explicit check keeps the intent plain.
		return !Double.isNaN(top) && top > pos.m_123342_() + 0.5D;
	}

	/**
	 * The rain height of a column: at least {@code vanilla}, raised to just under the cover over it.
	 */
	public static int rainHeight(Level level, int x, int z, int vanilla) {
		double top = top(level, x, z);
		// Rounded up after 0.2 is taken off; a top of 70.1 gives 70 and a top of 70.3 gives 71.
		return Double.isNaN(top) ? vanilla : Math.max(vanilla, Mth.m_14165_(top - 0.2D));
	}

	/**
	 * Whether any body overlaps {@code area}.
	 */
	public static boolean overlaps(Level level, AABB area) {
		for (ZarithSolid solid : ZarithSolids.near(level, area)) if (solid.overlaps(area)) return true;
		return false;
	}

	/**
	 * The first resistance a body sets for a point inside its solid bounds, or {@code -1} where
	 * no body sets one.
	 */
	public static float resistanceAt(Level level, double x, double y, double z) {
		if (!ZarithSolids.any(level)) return -1.0F;

		for (ZarithSolid solid : ZarithSolids.near(level, new AABB(x, y, z, x, y, z))) {
			// Bodies whose solid bounds do not contain the point are skipped before resistanceAt
			// is asked.
			if (!solid.solidBounds().m_82393_(x, y, z)) continue;
			float resistance = solid.resistanceAt(x, y, z);
			if (resistance >= 0.0F) return resistance;
		}

		return -1.0F;
	}

	/**
	 * The nearer of a vanilla block hit and the first body face between the points.
	 */
	public static BlockHitResult clip(Level level, Vec3 from, Vec3 to, BlockHitResult blocks) {
		if (!ZarithSolids.any(level)) return blocks;

		// Bodies are only searched up to the block hit, so any body hit found is nearer than it.
		Vec3 end = blocks.m_6662_() == HitResult.Type.MISS ? to : blocks.m_82450_();
		BlockHitResult hit = clipSolids(level, from, end);

		return hit != null ? hit : blocks;
	}

	private static BlockHitResult clipSolids(Level level, Vec3 from, Vec3 to) {
		double best = Double.NaN;
		Vector3d normal = new Vector3d();
		Vector3d bestNormal = new Vector3d();

		for (ZarithSolid solid : ZarithSolids.near(level, new AABB(from, to))) {
			double t = solid.clip(from, to, normal);
			// NaN from a body means it was not hit; the smallest fraction along the segment wins.
			if (!Double.isNaN(t) && (Double.isNaN(best) || t < best)) {
				best = t;
				bestNormal.set(normal);
			}
		}

		if (Double.isNaN(best)) return null;

		Vec3 at = from.m_82549_(to.m_82546_(from).m_82490_(best));
		Direction face = Direction.m_122366_(bestNormal.x, bestNormal.y, bestNormal.z);
		// Steps 0.01 back against the normal so the block position falls inside the hit body, not
		// in front of it.
		BlockPos pos = BlockPos.m_274561_(at.f_82479_ - bestNormal.x * 0.01, at.f_82480_ - bestNormal.y * 0.01, at.f_82481_ - bestNormal.z * 0.01);

		return new BlockHitResult(at, face, pos, false);
	}
}
