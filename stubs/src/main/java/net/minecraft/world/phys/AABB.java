// Stand-in for Minecraft's AABB: an immutable axis-aligned box with vanilla's math.
package net.minecraft.world.phys;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

public class AABB {
	public final double f_82288_;
	public final double f_82289_;
	public final double f_82290_;
	public final double f_82291_;
	public final double f_82292_;
	public final double f_82293_;

	public AABB(double x1, double y1, double z1, double x2, double y2, double z2) {
		f_82288_ = Math.min(x1, x2); f_82289_ = Math.min(y1, y2); f_82290_ = Math.min(z1, z2);
		f_82291_ = Math.max(x1, x2); f_82292_ = Math.max(y1, y2); f_82293_ = Math.max(z1, z2);
	}
	public AABB(Vec3 a, Vec3 b) { this(a.f_82479_, a.f_82480_, a.f_82481_, b.f_82479_, b.f_82480_, b.f_82481_); }
	public AABB(BlockPos p) { this(p.m_123341_(), p.m_123342_(), p.m_123343_(), p.m_123341_() + 1, p.m_123342_() + 1, p.m_123343_() + 1); }
	public double m_82340_(Direction.Axis a) { return a.m_6150_(f_82288_, f_82289_, f_82290_); }
	public double m_82374_(Direction.Axis a) { return a.m_6150_(f_82291_, f_82292_, f_82293_); }
	public AABB m_82386_(double x, double y, double z) { return new AABB(f_82288_ + x, f_82289_ + y, f_82290_ + z, f_82291_ + x, f_82292_ + y, f_82293_ + z); }
	public AABB m_82338_(BlockPos p) { return m_82386_(p.m_123341_(), p.m_123342_(), p.m_123343_()); }
	public AABB m_82383_(Vec3 v) { return m_82386_(v.f_82479_, v.f_82480_, v.f_82481_); }
	public AABB m_82377_(double x, double y, double z) { return new AABB(f_82288_ - x, f_82289_ - y, f_82290_ - z, f_82291_ + x, f_82292_ + y, f_82293_ + z); }
	public AABB m_82400_(double d) { return m_82377_(d, d, d); }
	public AABB m_82406_(double d) { return m_82400_(-d); }
	public AABB deflate(double x, double y, double z) { return m_82377_(-x, -y, -z); }
	public AABB m_82363_(double x, double y, double z) {
		double x1 = f_82288_, y1 = f_82289_, z1 = f_82290_, x2 = f_82291_, y2 = f_82292_, z2 = f_82293_;
		if (x < 0) x1 += x; else if (x > 0) x2 += x;
		if (y < 0) y1 += y; else if (y > 0) y2 += y;
		if (z < 0) z1 += z; else if (z > 0) z2 += z;
		return new AABB(x1, y1, z1, x2, y2, z2);
	}
	public AABB m_82369_(Vec3 v) { return m_82363_(v.f_82479_, v.f_82480_, v.f_82481_); }
	public AABB m_82367_(AABB o) { return new AABB(Math.min(f_82288_, o.f_82288_), Math.min(f_82289_, o.f_82289_), Math.min(f_82290_, o.f_82290_), Math.max(f_82291_, o.f_82291_), Math.max(f_82292_, o.f_82292_), Math.max(f_82293_, o.f_82293_)); }
	public AABB m_82323_(AABB o) { return new AABB(Math.max(f_82288_, o.f_82288_), Math.max(f_82289_, o.f_82289_), Math.max(f_82290_, o.f_82290_), Math.min(f_82291_, o.f_82291_), Math.min(f_82292_, o.f_82292_), Math.min(f_82293_, o.f_82293_)); }
	public boolean m_82381_(AABB o) { return m_82314_(o.f_82288_, o.f_82289_, o.f_82290_, o.f_82291_, o.f_82292_, o.f_82293_); }
	public boolean m_82314_(double x1, double y1, double z1, double x2, double y2, double z2) { return f_82288_ < x2 && f_82291_ > x1 && f_82289_ < y2 && f_82292_ > y1 && f_82290_ < z2 && f_82293_ > z1; }
	public boolean m_82390_(Vec3 v) { return m_82393_(v.f_82479_, v.f_82480_, v.f_82481_); }
	public boolean m_82393_(double x, double y, double z) { return x >= f_82288_ && x < f_82291_ && y >= f_82289_ && y < f_82292_ && z >= f_82290_ && z < f_82293_; }
	public Vec3 m_82399_() { return new Vec3((f_82288_ + f_82291_) / 2, (f_82289_ + f_82292_) / 2, (f_82290_ + f_82293_) / 2); }
	public double m_82309_() { return (m_82362_() + m_82376_() + m_82385_()) / 3.0; }
	public double m_82362_() { return f_82291_ - f_82288_; }
	public double m_82376_() { return f_82292_ - f_82289_; }
	public double m_82385_() { return f_82293_ - f_82290_; }

	public Optional<Vec3> m_82371_(Vec3 from, Vec3 to) {
		double[] t = {1.0};
		Direction face = clipFace(this, from, to, t);
		return face == null ? Optional.empty() : Optional.of(from.m_165921_(to, t[0]));
	}

	public static BlockHitResult m_82342_(Iterable<AABB> boxes, Vec3 from, Vec3 to, BlockPos pos) {
		double[] t = {1.0};
		Direction face = null;
		for (AABB box : boxes) {
			Direction f = clipFace(box.m_82386_(pos.m_123341_(), pos.m_123342_(), pos.m_123343_()), from, to, t);
			if (f != null) face = f;
		}
		return face == null ? null : new BlockHitResult(from.m_165921_(to, t[0]), face, pos, false);
	}

	// Slab test: shortens t[0] and returns the entry face when the segment enters the box earlier.
	private static Direction clipFace(AABB b, Vec3 from, Vec3 to, double[] t) {
		double dx = to.f_82479_ - from.f_82479_, dy = to.f_82480_ - from.f_82480_, dz = to.f_82481_ - from.f_82481_;
		Direction face = null;
		double[] lo = {b.f_82288_, b.f_82289_, b.f_82290_}, hi = {b.f_82291_, b.f_82292_, b.f_82293_}, o = {from.f_82479_, from.f_82480_, from.f_82481_}, d = {dx, dy, dz};
		Direction[] neg = {Direction.WEST, Direction.DOWN, Direction.NORTH}, pos = {Direction.EAST, Direction.UP, Direction.SOUTH};
		for (int a = 0; a < 3; a++) {
			if (d[a] == 0) continue;
			double plane = d[a] > 0 ? lo[a] : hi[a];
			double s = (plane - o[a]) / d[a];
			// A crossing exactly at the start (s of 0) counts as a hit here; Minecraft needs s
			// strictly above 0 and also skips any axis whose step lies within 1.0E-7 of zero.
			if (s < 0 || s >= t[0]) continue;
			int b1 = (a + 1) % 3, b2 = (a + 2) % 3;
			double p1 = o[b1] + d[b1] * s, p2 = o[b2] + d[b2] * s;
			if (p1 >= lo[b1] - 1.0E-7 && p1 <= hi[b1] + 1.0E-7 && p2 >= lo[b2] - 1.0E-7 && p2 <= hi[b2] + 1.0E-7) { t[0] = s; face = d[a] > 0 ? neg[a] : pos[a]; }
		}
		return face;
	}

	/**
	 * Compares with ==, so 0.0 and -0.0 match and NaN never does; Minecraft compares each bound
	 * with Double.compare.
	 */
	@Override public boolean equals(Object o) { return o instanceof AABB b && b.f_82288_ == f_82288_ && b.f_82289_ == f_82289_ && b.f_82290_ == f_82290_ && b.f_82291_ == f_82291_ && b.f_82292_ == f_82292_ && b.f_82293_ == f_82293_; }
	@Override public int hashCode() { return java.util.Objects.hash(f_82288_, f_82289_, f_82290_, f_82291_, f_82292_, f_82293_); }
	@Override public String toString() { return "AABB[" + f_82288_ + ", " + f_82289_ + ", " + f_82290_ + "] -> [" + f_82291_ + ", " + f_82292_ + ", " + f_82293_ + "]"; }
}
