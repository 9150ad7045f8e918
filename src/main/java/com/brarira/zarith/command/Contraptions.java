package com.brarira.zarith.command;

import com.brarira.zarith.core.physics.JointSettings;
import com.brarira.zarith.core.physics.VehicleSettings;
import com.brarira.zarith.entity.PhysicsBlockEntity;
import com.brarira.zarith.group.BlockGrid;
import com.brarira.zarith.group.CellKind;
import com.brarira.zarith.group.GroupVehicle;
import com.brarira.zarith.physics.BlockBodies;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3f;
import org.joml.Quaternionf;
import org.joml.Vector3d;
import org.joml.Vector3f;

/**
 * Contraption operations: assemble the blocks of a box into one moving entity, build ropes and
 * cloth out of jointed {@link PhysicsBlockEntity}s, and place purpose-built cars/bikes.
 */
public final class Contraptions {

    /** Largest contraption one command may assemble - caps the block re-placements it makes. */
    public static final int MAX_ASSEMBLE = 32768;
    /** Longest rope, in blocks. */
    public static final double MAX_ROPE = 64.0;
    /** Flag bit: leave rope/cloth ends unanchored; stripped from the flags handed to the entities. */
    public static final int LOOSE = 64;

    private Contraptions() {}

    /** The default state of the block {@code id}, or {@code air} if unknown. */
    public static BlockState block(String id) {
        // An unknown id resolves to the registry default, which is air, as the doc states.
        return BuiltInRegistries.f_256975_.m_7745_(new ResourceLocation(id)).m_49966_();
    }

    /**
     * Whether {@code state} can be detached into a moving contraption: no air, fluids, block
     * entities or unbreakable blocks.
     */
    public static boolean movable(BlockState state) {
        // A negative destroy time marks an unbreakable block, which this check excludes.
        return !state.m_60795_() && state.m_60819_().m_76178_()
                && !state.m_155947_() && state.m_60734_().m_155943_() >= 0.0F;
    }

    // --- Assemble ----------------------------------------------------------------------------

    /**
     * Detach every movable block in the box between {@code min} and {@code max} and spawn it as
     * one rigid body; the removed cells become air. Returns the number of blocks lifted.
     */
    public static int assemble(ServerLevel level, BlockPos min, BlockPos max, int flags) {
        BlockGrid grid = new BlockGrid();
        List<BlockPos> taken = new ArrayList<>();
        for (BlockPos pos : BlockPos.m_121940_(min, max)) {
            BlockState state = level.m_8055_(pos);
            if (!movable(state)) continue;
            CellKind kind = state.m_60812_(level, pos).m_83281_() ? CellKind.LOOSE : CellKind.SOLID;
            grid.add(pos.m_123341_() - min.m_123341_(), pos.m_123342_() - min.m_123342_(),
                    pos.m_123343_() - min.m_123343_(), state, kind);
            taken.add(pos.m_7949_());
            // The cap is checked after adding, so at most MAX_ASSEMBLE blocks are taken even if
            // the box holds more.
            if (taken.size() >= MAX_ASSEMBLE) break;
        }
        // If only loose cells were found, nothing is removed and no entity spawns, so the world
        // stays untouched.
        if (grid.liveSolidCount() == 0) return 0;
        // Blocks are cleared only after the whole box is scanned, so removing one cannot change
        // the states read for the others.
        for (BlockPos pos : taken) {
            // Flag 18 is vanilla's 2|16: it notifies clients but skips neighbour shape updates.
            // Dropped blocks therefore do not break or pop off while the box is emptied.
            level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 18);
        }
        level.m_7967_(PhysicsBlockEntity.create(level, grid,
                new Vector3d(min.m_123341_(), min.m_123342_(), min.m_123343_()),
                new Quaternionf(), flags & ~LOOSE));
        return taken.size();
    }

    // --- Rope / chain --------------------------------------------------------------------------

    /**
     * A rope of single-block links from {@code from} to {@code to}, each block oriented along the
     * span and joined to the next by a ball joint. Unless {@code LOOSE} is set, each end also
     * joins a fixed world anchor. Returns the link count.
     */
    public static int rope(ServerLevel level, Vec3 from, Vec3 to, BlockState state, int flags) {
        double span = from.m_82554_(to);
        Vector3f dir = new Vector3f(
                (float) (to.f_82479_ - from.f_82479_),
                (float) (to.f_82480_ - from.f_82480_),
                (float) (to.f_82481_ - from.f_82481_)).normalize();
        // A zero span has no direction to normalise, so its one link stands upright.
        if (!dir.isFinite()) dir.set(0, 1, 0);
        // The 0.001 slack keeps a span that is a whole number plus float error from gaining an
        // extra link, e.g. 5.0000002 gives 5 links, not 6. A zero span still yields one link.
        int links = Math.max(1, (int) Math.ceil(span - 0.001));
        // Links are stretched or squeezed to fill the span exactly, e.g. span 4.5 gives 5 links of
        // spacing 0.9.
        float spacing = (float) (span / links);
        // blocks that are long in Y run along the span with their Y axis; others with their X axis
        boolean chainable = longInY(state);
        Quaternionf orient = chainable
                ? new Quaternionf().rotationTo(0, 1, 0, dir.x, dir.y, dir.z)
                : alongX(dir);
        // the local axis that points along the span
        Vector3f axisLocal = chainable ? new Vector3f(0, 1, 0) : new Vector3f(1, 0, 0);

        List<PhysicsBlockEntity> ents = new ArrayList<>(links);
        for (int i = 0; i < links; i++) {
            // Each link centre sits half a spacing into its slot, so the first is at 0.5·spacing
            // from the start and the last at 0.5·spacing before the end.
            double t = (i + 0.5) * spacing;
            ents.add(PhysicsBlockEntity.create(level, state,
                    from.m_82520_(dir.x * t, dir.y * t, dir.z * t), orient, flags & ~LOOSE));
        }
        // joint anchors at each link's back and front end, half a spacing from the block centre
        float half = spacing * 0.5f;
        // Anchors are in block-local coordinates around the block centre (0.5, 0.5, 0.5). The back
        // anchor of one link and the front anchor of the previous one meet at the same world
        // point.
        Vector3d lo = new Vector3d(0.5 - axisLocal.x * half, 0.5 - axisLocal.y * half,
                0.5 - axisLocal.z * half);
        Vector3d hi = new Vector3d(0.5 + axisLocal.x * half, 0.5 + axisLocal.y * half,
                0.5 + axisLocal.z * half);
        // Neighbours are joined front to back, so a rope of n links has n-1 inner joints.
        for (int i = 0; i + 1 < links; i++) {
            ents.get(i).link(ents.get(i + 1), JointSettings.of(JointSettings.Kind.BALL)
                    .anchors(hi.x, hi.y, hi.z, lo.x, lo.y, lo.z));
        }
        if ((flags & LOOSE) == 0) {  // LOOSE = unanchored ends
            // The first link's back end pins to the world start point and the last link's front
            // end to the end point. With one link, both joints land on the same entity.
            ents.get(0).link(null, JointSettings.of(JointSettings.Kind.BALL)
                    .anchors(lo.x, lo.y, lo.z, from.f_82479_, from.f_82480_, from.f_82481_));
            ents.get(links - 1).link(null, JointSettings.of(JointSettings.Kind.BALL)
                    .anchors(hi.x, hi.y, hi.z, to.f_82479_, to.f_82480_, to.f_82481_));
        }
        for (PhysicsBlockEntity ent : ents) {
            level.m_7967_(ent);
        }
        return links;
    }

    // --- Cloth --------------------------------------------------------------------------------

    /**
     * A width×height sheet of blocks hanging from the top edge (centred at {@code topCentre},
     * spanning horizontally across {@code facing}), joined to their neighbours by ball joints and
     * braced by diagonal ropes. Unless {@code LOOSE} is set, the top row pins to world anchors.
     */
    public static int cloth(ServerLevel level, Vec3 topCentre, Vec3 facing, int width, int height,
                            BlockState state, int flags) {
        // Only the horizontal part of facing is used, so the sheet always hangs vertically.
        Vector3f h = new Vector3f((float) facing.f_82479_, 0, (float) facing.f_82481_);
        // A vertical or zero facing has no horizontal part, so the sheet falls back to facing +Z
        // instead of normalising a zero vector.
        if (h.lengthSquared() < 1.0e-6f) h.set(0, 0, 1);
        h.normalize();                                   // horizontal facing
        Vector3f r = new Vector3f(-h.z, 0, h.x);         // horizontal, across the width (h × up)
        // local x → r, local y → h, local z → up
        Quaternionf orient = new Quaternionf()
                .setFromNormalized(new Matrix3f(r.x, r.y, r.z, h.x, h.y, h.z, 0, 1, 0));

        AABB local = BlockBodies.localBounds(state);
        // The joint height is the middle of the block's shape in local y, shifted into the 0..1
        // cell, so joints sit on the visible surface of thin blocks.
        double cy = 0.5 + (local.f_82289_ + local.f_82292_) * 0.5;  // local y clearance centre
        PhysicsBlockEntity[][] ent = new PhysicsBlockEntity[width][height];
        for (int cx = 0; cx < width; cx++) {
            for (int cz = 0; cz < height; cz++) {
                // Columns are centred on topCentre, e.g. width 3 gives offsets -1, 0 and 1 along
                // r.
                double tx = cx - (width - 1) * 0.5;
                // Each row hangs one block lower, with the top row's centre half a block below
                // topCentre.
                Vec3 pos = topCentre.m_82520_(r.x * tx, -(cz + 0.5), r.z * tx);
                ent[cx][cz] = PhysicsBlockEntity.create(level, state, pos, orient, flags & ~LOOSE);
            }
        }
        for (int cx = 0; cx < width; cx++) {
            for (int cz = 0; cz < height; cz++) {
                // Local x maps to r, so the +x face of one block joins the -x face of its right
                // neighbour.
                if (cx + 1 < width) {  // across the width, surface faces at y = cy
                    ent[cx][cz].link(ent[cx + 1][cz], JointSettings.of(JointSettings.Kind.BALL)
                            .anchors(1.0, cy, 0.5, 0.0, cy, 0.5));
                }
                // Local z maps to world up, so a block's bottom face (z=0) joins the top face
                // (z=1) of the block beneath it.
                if (cz + 1 < height) {  // down the sheet
                    ent[cx][cz].link(ent[cx][cz + 1], JointSettings.of(JointSettings.Kind.BALL)
                            .anchors(0.5, cy, 0.0, 0.5, cy, 1.0));
                }
                // Both diagonals of each square are braced with rope joints between block centres,
                // which keeps the sheet from shearing flat.
                if (cx + 1 < width && cz + 1 < height) {  // diagonal ropes brace each square
                    ent[cx][cz].link(ent[cx + 1][cz + 1], JointSettings.of(JointSettings.Kind.ROPE)
                            .anchors(0.5, cy, 0.5, 0.5, cy, 0.5));
                    ent[cx + 1][cz].link(ent[cx][cz + 1], JointSettings.of(JointSettings.Kind.ROPE)
                            .anchors(0.5, cy, 0.5, 0.5, cy, 0.5));
                }
            }
        }
        // pin each top-row block at two inset points of its top edge to the matching world points
        if ((flags & LOOSE) == 0) {
            for (int cx = 0; cx < width; cx++) {
                double tx = cx - (width - 1) * 0.5;
                Vec3 pos = topCentre.m_82520_(r.x * tx, -0.5, r.z * tx);
                for (double s : new double[] {0.1, 0.9}) {  // two points along the top edge, inset
                    // The local anchor offset from the block centre is rotated into world space,
                    // so the world pin matches the local anchor at spawn and the joint starts
                    // unstretched.
                    Vector3f rot = orient.transform(new Vector3f((float) s - 0.5f, (float) cy - 0.5f, 0.5f));
                    ent[cx][0].link(null, JointSettings.of(JointSettings.Kind.BALL)
                            .anchors(s, cy, 1.0, pos.f_82479_ + rot.x, pos.f_82480_ + rot.y, pos.f_82481_ + rot.z));
                }
            }
        }
        for (PhysicsBlockEntity[] column : ent) {
            for (PhysicsBlockEntity e : column) {
                level.m_7967_(e);
            }
        }
        return width * height;
    }

    // --- Cars / bikes ----------------------------------------------------------------------------

    /**
     * A blocky car with four separate wheels. {@code wheel} is the wheels' block.
     * {@code manual} selects a manual gearbox.
     */
    public static PhysicsBlockEntity car(ServerLevel level, Vec3 at, Vec3 facing,
                                         BlockState body, BlockState wheel, boolean manual) {
        BlockGrid grid = new BlockGrid();
        for (int x = 0; x < 3; x++) {
            for (int z = 0; z < 6; z++) grid.add(x, 1, z, body, CellKind.SOLID);  // hull
            grid.add(x, 2, 5, body, CellKind.SOLID);                              // hood
        }
        VehicleSettings config = new VehicleSettings();
        config.wheelRadius = 0.55f;
        config.suspensionMax = 0.6f;
        config.steerFalloffSpeed = 10.0f;
        config.manualGearbox = manual;
        // Wheel positions are local (x, z) grid coordinates. z > 3 marks the front pair, which
        // sits near the hood at z = 5.
        float[][] wheels = {{3.0f, 5.1f}, {0.0f, 5.1f}, {3.0f, 0.9f}, {0.0f, 0.9f}};
        for (float[] w : wheels) {
            boolean front = w[1] > 3.0f;
            config.addWheel(w[0], 1.2f, w[1], front)
                    .suspension(Float.NaN, Float.NaN, front ? 1.5f : 1.7f, 0.5f);
        }
        GroupVehicle vehicle = new GroupVehicle(config, 1.5f, 2.0f, 2.5f);
        vehicle.wheelState = wheel;
        // extra ballast scaled by the body's block count and density
        vehicle.ballast(0.25f * grid.liveCount() * BlockBodies.density(body), 0, 1, 1, 3, 1.25f, 5);
        // (1.5, 3.0) is the middle of the 3×6 hull footprint.
        return spawnVehicle(level, at, facing, grid, vehicle, 1.5f, 3.0f);
    }

    /** A motorcycle: one steered front wheel, one driven rear wheel. */
    public static PhysicsBlockEntity motorcycle(ServerLevel level, Vec3 at, Vec3 facing,
                                                BlockState body, BlockState wheel) {
        BlockGrid grid = new BlockGrid();
        for (int z = 0; z < 3; z++) grid.add(0, 1, z, body, CellKind.SOLID);  // frame
        VehicleSettings config = new VehicleSettings();
        config.kind = VehicleSettings.Kind.MOTORCYCLE;
        config.wheelRadius = 0.55f;
        config.wheelWidth = 0.2f;
        config.suspensionMax = 0.6f;
        config.maxSteerAngle = 0.5f;
        config.steerFalloffSpeed = 6.0f;
        // Without drive(0) the front wheel would also be driven, which drive(0) prevents.
        config.addWheel(0.5f, 1.2f, 3.3f, true).drive(0.0f)     // front wheel steers, no drive
                .suspension(Float.NaN, Float.NaN, 1.5f, 0.5f);
        // The rear wheel sits just behind the frame, at z = -0.3.
        config.addWheel(0.5f, 1.2f, -0.3f, false).suspension(Float.NaN, Float.NaN, 1.8f, 0.5f);
        GroupVehicle vehicle = new GroupVehicle(config, 0.5f, 2.0f, 1.2f);
        vehicle.wheelState = wheel;
        return spawnVehicle(level, at, facing, grid, vehicle, 0.5f, 1.5f);
    }

    /** Places a vehicle body so its centre sits over the command spot, facing {@code facing}. */
    private static PhysicsBlockEntity spawnVehicle(ServerLevel level, Vec3 at, Vec3 facing,
                                                   BlockGrid grid, GroupVehicle vehicle,
                                                   float lx, float lz) {
        // The yaw is atan2(x, z), so local +Z turns onto the horizontal facing.
        Quaternionf orientation = new Quaternionf().rotationY(
                (float) Math.atan2(facing.f_82479_, facing.f_82481_));
        // The centre offset is rotated with the body, so the vehicle's middle, not its grid
        // origin, lands over the target after turning.
        Vector3f c = orientation.transform(new Vector3f(lx, 0, lz));  // local centre the command targets
        PhysicsBlockEntity entity = PhysicsBlockEntity.create(level, grid,
                new Vector3d(at.f_82479_ - c.x, at.f_82480_ - 0.30, at.f_82481_ - c.z),
                orientation, PhysicsBlockEntity.COLLISION);
        entity.setVehicle(vehicle);
        level.m_7967_(entity);
        return entity;
    }

    /** Whether the block's shape is much taller than it is wide or deep. */
    private static boolean longInY(BlockState state) {
        AABB aabb = BlockBodies.localBounds(state);
        // The shape must be more than 1.5 times taller than its larger horizontal extent, e.g. a
        // 0.2×1×0.2 chain qualifies.
        return aabb.m_82376_() > 1.5 * Math.max(aabb.m_82362_(), aabb.m_82385_());
    }

    /** Orientation taking local +X onto {@code dir}: yaw about Y, then pitch about Z. */
    private static Quaternionf alongX(Vector3f dir) {
        float horizontal = (float) Math.sqrt(dir.x * dir.x + dir.z * dir.z);
        // For a purely vertical direction the yaw is undefined, so it falls back to 0 and only the
        // pitch of ±90° is applied.
        float yaw = horizontal < 1.0e-4f ? 0 : (float) Math.atan2(-dir.z, dir.x);
        float pitch = (float) Math.atan2(dir.y, horizontal);
        return new Quaternionf().rotateY(yaw).rotateZ(pitch);
    }
}
