package com.brarira.zarith.api;

import net.minecraft.world.phys.AABB;

import org.joml.Matrix3d;
import org.joml.Quaterniond;
import org.joml.Quaternionf;

/**
 * A rigid body's oriented bounding box, collided against the world's static boxes
 * with separating-axis tests: the world axes, the body's face axes and their cross
 * products. Every contact normal is one of these axes.
 */
public final class SolidFrame {

    /** Penetration tolerance: depths within this count as touching. */
    public static final double EPS = 1.0e-7;

    /** Miss sentinel. */
    public static final double NONE = Double.MAX_VALUE;

    /** Start overlaps shallower than this may still resolve as contact; deeper ones cull. */
    public static final double SHALLOW = 0.05;

    /**
     * Row-major 3x3: basis[a*3..a*3+2] holds local axis a in world coordinates, so row a is the
     * body's face normal a.
     */
    final double[] basis = new double[9];

    /**
     * Up to 15 unit axes (3 world, 3 face, 9 cross products), three doubles each; count says how
     * many are live.
     */
    private final double[] axes = new double[15 * 3];
    /**
     * For each axis, |axis · local axis a| for a = 0..2, so the body's projected radius is a dot
     * product with its half-extents.
     */
    private final double[] spread = new double[15 * 3];
    private int count;

    /** Unit normal of the last contact, escape or ray hit. */
    public double nx, ny, nz;

    /** Populate the body's frame from its world rotation; basis columns are the local axes in world. */
    public void set(Quaternionf rotation) {
        // Normalising first keeps the basis orthonormal even when the incoming quaternion has
        // drifted from unit length.
        Matrix3d m = new Matrix3d().set(new Quaterniond(rotation.x, rotation.y, rotation.z, rotation.w).normalize());
        for (int a = 0; a < 3; a++) {
            basis[a * 3] = m.get(a, 0);
            basis[a * 3 + 1] = m.get(a, 1);
            basis[a * 3 + 2] = m.get(a, 2);
        }

        // Axes are rebuilt from scratch on every call, so a stale axis set never outlives a
        // rotation change.
        count = 0;
        addAxis(1, 0, 0);
        addAxis(0, 1, 0);
        addAxis(0, 0, 1); // world axes: the static box's face normals
        for (int a = 0; a < 3; a++) {
            addAxis(basis[a * 3], basis[a * 3 + 1], basis[a * 3 + 2]);
        }
        for (int a = 0; a < 3; a++) { // world×face cross products: the edge-edge separations
            double ux = basis[a * 3], uy = basis[a * 3 + 1], uz = basis[a * 3 + 2];
            // These are the components of (world axis) × u for world X, Y and Z in turn; with an
            // axis-aligned body several are zero or duplicates and get dropped.
            addAxis(0, -uz, uy);
            addAxis(uz, 0, -ux);
            addAxis(-uy, ux, 0);
        }
    }

    private void addAxis(double x, double y, double z) {
        double length = Math.sqrt(x * x + y * y + z * z);
        if (length < 1.0e-9) {
            return; // degenerate cross product of parallel axes
        }
        x /= length;
        y /= length;
        z /= length;
        // Near-parallel duplicates are skipped so each separating direction is tested once; an
        // unrotated body ends with only the 3 world axes.
        for (int k = 0; k < count; k++) {
            if (Math.abs(axes[k * 3] * x + axes[k * 3 + 1] * y + axes[k * 3 + 2] * z) > 1 - 1.0e-12) {
                return;
            }
        }
        axes[count * 3] = x;
        axes[count * 3 + 1] = y;
        axes[count * 3 + 2] = z;
        for (int a = 0; a < 3; a++) { // local box radius along this axis
            spread[count * 3 + a] = Math.abs(x * basis[a * 3] + y * basis[a * 3 + 1] + z * basis[a * 3 + 2]);
        }
        count++;
    }

    /**
     * Projected half-width of the body on axis k, e.g. spread (1, 0, 0) with half-extents (0.5, 1,
     * 2) gives 0.5.
     */
    private double radius(int k, double hx, double hy, double hz) {
        return spread[k * 3] * hx + spread[k * 3 + 1] * hy + spread[k * 3 + 2] * hz;
    }

    /** Local point → world, writing x/y/z into {@code out}. No allocation. */
    public void toWorld(double ox, double oy, double oz, double lx, double ly, double lz, double[] out) {
        out[0] = ox + lx * basis[0] + ly * basis[3] + lz * basis[6];
        out[1] = oy + lx * basis[1] + ly * basis[4] + lz * basis[7];
        out[2] = oz + lx * basis[2] + ly * basis[5] + lz * basis[8];
    }

    /** World-space half-extent along world axis {@code i} ∈ {0,1,2}: |basis row|·h. */
    public double halfExtent(int i, double hx, double hy, double hz) {
        // Reads column i of the row-major basis, which is the world axis i expressed in local
        // coordinates.
        return Math.abs(basis[i]) * hx + Math.abs(basis[3 + i]) * hy + Math.abs(basis[6 + i]) * hz;
    }

    /**
     * Swept AABB vs OBB. Returns the entry time of the box moving along ({@code dx}, {@code dy},
     * {@code dz}), 0 when touching or shallowly overlapping, or {@link #NONE} on miss or on too-deep
     * overlap. On contact, writes the normal from the body toward the box into
     * {@link #nx}/{@link #ny}/{@link #nz}.
     */
    public double contact(double bx, double by, double bz, double bhx, double bhy, double bhz,
                          AABB box, double dx, double dy, double dz) {
        // The static box is handled as centre plus half-extents so it projects like the body; r
        // below is the sum of both radii on each axis.
        double hx = (box.f_82291_ - box.f_82288_) * 0.5, hy = (box.f_82292_ - box.f_82289_) * 0.5, hz = (box.f_82293_ - box.f_82290_) * 0.5;
        double rx = bx - (box.f_82288_ + hx), ry = by - (box.f_82289_ + hy), rz = bz - (box.f_82290_ + hz);

        // Entry uses the latest-entering axis, preferring the larger vertical component on ties.
        double enter = -Double.MAX_VALUE, exit = Double.MAX_VALUE, depth = Double.MAX_VALUE;
        int enterAxis = -1, touchAxis = -1, escapeAxis = -1;
        double enterUp = 0, enterSign = 0, touchPen = 0, touchUp = 0, touchSign = 0;
        double escapeSign = 0, escapeAlong = 0;

        // On each axis the boxes overlap while |s - v·t| < r, which gives the entry and exit times
        // a and b below.
        for (int k = 0, n = count; k < n; k++) {
            double ax = axes[k * 3], ay = axes[k * 3 + 1], az = axes[k * 3 + 2];
            double r = hx * Math.abs(ax) + hy * Math.abs(ay) + hz * Math.abs(az) + radius(k, bhx, bhy, bhz);
            double s = ax * rx + ay * ry + az * rz;
            double v = ax * dx + ay * dy + az * dz;
            double pen = r - Math.abs(s);
            // Separated or touching on this axis and not approaching: no contact.
            if (pen <= EPS && (s * v <= 0 || Math.abs(v) < 1.0e-12)) {
                return NONE;
            }
            // Sign turns the axis into the normal pointing from the body toward the box.
            double sign = s > 0 ? -1 : 1;
            double up = sign * ay; // vertical component of the normal
            // Shallowest penetration axis: the direction to escape along.
            if (pen < depth) {
                depth = pen;
                escapeAxis = k;
                escapeSign = sign;
                escapeAlong = sign * v; // < 0 = moving into the surface
            }
            if (pen <= EPS && (touchAxis < 0 || pen < touchPen - 1.0e-9
                    || pen <= touchPen + 1.0e-9 && up > touchUp)) {
                touchAxis = k; // prefer the shallowest touching face, then the most upward
                touchPen = pen;
                touchUp = up;
                touchSign = sign;
            }
            if (Math.abs(v) < 1.0e-12) {
                continue;
            }
            // Example: s = -3, r = 2, v = -1 gives a = 5, b = 1, so entry at t = 1 and exit at t
            // = 5.
            double a = (s - r) / v, b = (s + r) / v;
            double low = Math.min(a, b);
            // Ties within 1e-9 go to the more upward normal, so landing on a corner reports the
            // floor rather than a wall.
            if (enterAxis < 0 || low > enter + 1.0e-9 || low >= enter - 1.0e-9 && up > enterUp) {
                enterAxis = k;
                enterUp = up;
                enterSign = sign;
            }
            enter = Math.max(enter, low);
            exit = Math.min(exit, Math.max(a, b));
        }
        // Overlapping at the start: a shallow overlap moving deeper resolves along the escape axis; anything else culls.
        if (depth > EPS) {
            // Moving out of, or parallel to, a shallow overlap also culls, so a body already
            // leaving is not held in place.
            if (depth >= SHALLOW || escapeAlong >= -1.0e-9) {
                return NONE;
            }
            setNormal(escapeAxis, escapeSign);
            return 0;
        }
        if (depth >= -EPS) { // resting within tolerance: contact, no push
            setNormal(touchAxis, touchSign);
            return 0;
        }
        // Enter may still be negative here; it is clamped to 0 on return.
        if (!(enter < exit && exit > 0 && enterAxis >= 0)) { // no overlap interval, or it lies behind
            return NONE;
        }
        setNormal(enterAxis, enterSign);
        return Math.max(0, enter);
    }

    /** Stash one frame axis as the current contact normal. */
    private void setNormal(int k, double sign) {
        nx = sign * axes[k * 3];
        ny = sign * axes[k * 3 + 1];
        nz = sign * axes[k * 3 + 2];
    }

    /**
     * Least penetration depth against one AABB (SAT axes only, as
     * {@link #contact} uses): positive = overlapping, ≤ 0 = separated/touching.
     */
    public double depth(double bx, double by, double bz, double bhx, double bhy, double bhz, AABB box) {
        double hx = (box.f_82291_ - box.f_82288_) * 0.5, hy = (box.f_82292_ - box.f_82289_) * 0.5, hz = (box.f_82293_ - box.f_82290_) * 0.5;
        double rx = bx - (box.f_82288_ + hx), ry = by - (box.f_82289_ + hy), rz = bz - (box.f_82290_ + hz);
        double depth = Double.MAX_VALUE;
        for (int k = 0, n = count; k < n; k++) {
            double ax = axes[k * 3], ay = axes[k * 3 + 1], az = axes[k * 3 + 2];
            double r = hx * Math.abs(ax) + hy * Math.abs(ay) + hz * Math.abs(az) + radius(k, bhx, bhy, bhz);
            // The running minimum means any non-positive projection returns at once; the result is
            // only a true least depth when all axes overlap.
            depth = Math.min(depth, r - Math.abs(ax * rx + ay * ry + az * rz));
            if (depth <= 0) {
                return depth; // separating axis found
            }
        }
        return depth;
    }

    /**
     * Smallest penetration over all SAT axes, leaving that axis, from the body toward the box,
     * as the contact normal.
     */
    public double escape(double bx, double by, double bz, double bhx, double bhy, double bhz, AABB box) {
        double hx = (box.f_82291_ - box.f_82288_) * 0.5, hy = (box.f_82292_ - box.f_82289_) * 0.5, hz = (box.f_82293_ - box.f_82290_) * 0.5;
        double rx = bx - (box.f_82288_ + hx), ry = by - (box.f_82289_ + hy), rz = bz - (box.f_82290_ + hz);
        double best = Double.MAX_VALUE;
        for (int k = 0, n = count; k < n; k++) {
            double ax = axes[k * 3], ay = axes[k * 3 + 1], az = axes[k * 3 + 2];
            double r = hx * Math.abs(ax) + hy * Math.abs(ay) + hz * Math.abs(az) + radius(k, bhx, bhy, bhz);
            double s = ax * rx + ay * ry + az * rz;
            double pen = r - Math.abs(s);
            // Strict comparison keeps the first axis on ties, so world axes win over face and
            // cross axes.
            if (pen < best) {
                best = pen;
                setNormal(k, s > 0 ? -1 : 1);
            }
        }
        return best;
    }

    /** Time along ({@code dx}, {@code dy}, {@code dz}) at which the moving box leaves the body, clamped to non-negative. */
    public double exitAlong(double bx, double by, double bz, double bhx, double bhy, double bhz,
            AABB box, double dx, double dy, double dz) {
        double hx = (box.f_82291_ - box.f_82288_) * 0.5, hy = (box.f_82292_ - box.f_82289_) * 0.5, hz = (box.f_82293_ - box.f_82290_) * 0.5;
        double rx = bx - (box.f_82288_ + hx), ry = by - (box.f_82289_ + hy), rz = bz - (box.f_82290_ + hz);
        double exit = Double.MAX_VALUE;
        for (int k = 0, n = count; k < n; k++) {
            double ax = axes[k * 3], ay = axes[k * 3 + 1], az = axes[k * 3 + 2];
            double v = ax * dx + ay * dy + az * dz;
            // Axes the motion does not cross never end the overlap and are left out; if none
            // remain the result is MAX_VALUE.
            if (Math.abs(v) < 1.0e-12) {
                continue;
            }
            double r = hx * Math.abs(ax) + hy * Math.abs(ay) + hz * Math.abs(az) + radius(k, bhx, bhy, bhz);
            double s = ax * rx + ay * ry + az * rz;
            exit = Math.min(exit, Math.max((s - r) / v, (s + r) / v));
        }
        return Math.max(exit, 0);
    }

    /**
     * Ray vs oriented box: slab-clip the ray in the body's frame. Returns the entry
     * fraction along ({@code dx}, {@code dy}, {@code dz}) in [0,1], or {@link #NONE};
     * on hit writes the entry face's world normal. A ray starting inside reports t = 0.
     */
    public double rayHit(double bx, double by, double bz, double bhx, double bhy, double bhz,
                         double ox, double oy, double oz, double dx, double dy, double dz) {
        double enter = -Double.MAX_VALUE, exit = Double.MAX_VALUE;
        double sign = 0;
        int axis = -1;
        for (int a = 0; a < 3; a++) {
            double ux = basis[a * 3], uy = basis[a * 3 + 1], uz = basis[a * 3 + 2];
            double half = a == 0 ? bhx : a == 1 ? bhy : bhz;
            double p = ux * (ox - bx) + uy * (oy - by) + uz * (oz - bz);
            double v = ux * dx + uy * dy + uz * dz;
            // Parallel to a slab: the ray hits only if its origin already lies within that slab.
            if (Math.abs(v) < 1.0e-12) {
                if (Math.abs(p) > half) {
                    return NONE;
                }
                continue;
            }
            double t1 = (-half - p) / v, t2 = (half - p) / v;
            double near = Math.min(t1, t2);
            if (near > enter) {
                enter = near;
                axis = a;
                // The entry face is the one the ray approaches, so the normal opposes the ray's
                // direction along that axis.
                sign = v > 0 ? -1 : 1;
            }
            exit = Math.min(exit, Math.max(t1, t2));
        }
        // axis < 0 means the ray is parallel to all three slabs; a start inside still reports no
        // hit.
        if (axis < 0 || enter > exit || exit < 0 || enter > 1) {
            return NONE;
        }
        if (enter < 0) {
            enter = 0;
        }
        nx = sign * basis[axis * 3];
        ny = sign * basis[axis * 3 + 1];
        nz = sign * basis[axis * 3 + 2];
        return enter;
    }

    /**
     * One column of the oriented box: the world-Y span where the vertical line
     * (x, z) passes through the shape, into {@code out[0..1]}. False = the line
     * misses it (slab test solved for y). Exact for flat AND slanted tops.
     */
    public boolean columnSpan(double bx, double by, double bz, double bhx, double bhy, double bhz,
                              double x, double z, double[] out) {
        double dx = x - bx, dz = z - bz;
        double low = -Double.MAX_VALUE, high = Double.MAX_VALUE;
        for (int a = 0; a < 3; a++) {
            double ux = basis[a * 3], uy = basis[a * 3 + 1], uz = basis[a * 3 + 2];
            double half = a == 0 ? bhx : a == 1 ? bhy : bhz;
            // Offset of the column from the centre along local axis a, leaving out the unknown y
            // part, which adds uy·y.
            double flat = ux * dx + uz * dz;
            // A local axis with no vertical part gives a y-independent test: the column is inside
            // that slab everywhere or nowhere.
            if (Math.abs(uy) < 1.0e-9) {
                if (Math.abs(flat) > half) {
                    return false;
                }
                continue;
            }
            double lo = (-half - flat) / uy, hi = (half - flat) / uy;
            low = Math.max(low, Math.min(lo, hi));
            high = Math.min(high, Math.max(lo, hi));
        }
        // An empty or single-point span counts as a miss.
        if (low >= high) {
            return false;
        }
        out[0] = by + low;
        out[1] = by + high;
        return true;
    }

    /** World point inside the oriented box (faces inclusive). */
    public boolean contains(double bx, double by, double bz, double bhx, double bhy, double bhz,
                            double x, double y, double z) {
        double dx = x - bx, dy = y - by, dz = z - bz;
        for (int a = 0; a < 3; a++) {
            double half = a == 0 ? bhx : a == 1 ? bhy : bhz;
            if (Math.abs(dx * basis[a * 3] + dy * basis[a * 3 + 1] + dz * basis[a * 3 + 2]) > half) {
                return false;
            }
        }
        return true;
    }
}
