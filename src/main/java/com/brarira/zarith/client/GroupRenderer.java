package com.brarira.zarith.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.SheetedDecalTextureGenerator;
import com.brarira.zarith.group.BlockGrid;
import com.brarira.zarith.group.BlockGroupEntity;
import com.brarira.zarith.group.GroupVehicle;

import it.unimi.dsi.fastutil.ints.IntArrayList;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.model.ModelBakery;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3d;
import org.joml.Vector3f;

/**
 * Draws a block group in its interpolated pose: the baked {@link GroupMesh}, the crack overlay on
 * the cell being mined and a vehicle's wheels.
 */
public final class GroupRenderer extends EntityRenderer<BlockGroupEntity> {

    // Squared distance the group may drift from where it was last fully relit before the next
    // tick relights it again.
    private static final double RELIGHT_DISTANCE_SQR = 1.0E-4;

    private final List<GroupMesh.Brick> visible = new ArrayList<>();
    private final IntArrayList masks = new IntArrayList();
    private final Vector3d origin = new Vector3d();
    private final Quaternionf rotation = new Quaternionf();
    // The culling frustum of the frame, kept from the visibility test that precedes drawing.
    private Frustum frustum;

    public GroupRenderer() {}

    @Override
    public boolean m_5523_(BlockGroupEntity group, Frustum frustum, double camX, double camY, double camZ) {
        // Drawing reads this frustum, so it relies on this test having run earlier in the same
        // frame; it stays null until the first test.
        this.frustum = frustum;
        return super.m_5523_(group, frustum, camX, camY, camZ);
    }

    @Override
    public void m_7392_(BlockGroupEntity group, float yaw, float partialTick, PoseStack poseStack,
                        MultiBufferSource buffers, int packedLight) {
        BlockGrid grid = group.grid();
        // Fills the shared origin and rotation fields, which relighting, culling, drawing and the
        // crack overlay all read afterwards.
        group.renderPose(partialTick, origin, rotation);
        GroupMesh mesh = GroupMesh.get(group);
        relight(group, mesh, grid);

        // The camera in grid space picks which faces of each brick can be seen.
        Vec3 eye = Minecraft.m_91087_().f_91063_.m_109153_().m_90583_();
        // Rotates the camera's world offset back into the grid frame, where the brick faces are
        // laid out.
        Vector3f camera = rotation.transformInverse(new Vector3f((float) (eye.f_82479_ - origin.x),
                (float) (eye.f_82480_ - origin.y), (float) (eye.f_82481_ - origin.z)));
        mesh.prepare(grid, frustum, origin, rotation, camera, visible, masks);

        poseStack.m_85836_();
        // The pose stack stands at the entity's interpolated position; the mesh is drawn from the
        // grid origin.
        poseStack.m_85837_(origin.x - (group.f_19854_ + (group.m_20185_() - group.f_19854_) * partialTick),
                origin.y - (group.f_19855_ + (group.m_20186_() - group.f_19855_) * partialTick),
                origin.z - (group.f_19856_ + (group.m_20189_() - group.f_19856_) * partialTick));
        poseStack.m_252781_(rotation);
        // Shades are rebuilt every frame because they follow the current rotation.
        mesh.draw(poseStack.m_85850_(), buffers::m_6299_, visible, masks, shades());
        crack(group, grid, poseStack, buffers);
        wheels(group.vehicle(), partialTick, poseStack, buffers, packedLight);
        // Popped before the super call, so it sees the pose stack without the grid offset and
        // rotation.
        poseStack.m_85849_();
        super.m_7392_(group, yaw, partialTick, poseStack, buffers, packedLight);
    }

    /**
     * A full relight when the group moved (at most once a tick), otherwise the bricks that changed
     * and one slice of the rolling relight per tick.
     */
    private void relight(BlockGroupEntity group, GroupMesh mesh, BlockGrid grid) {
        int tick = group.f_19797_;
        // The && binds first: a mesh never lit (NaN) always relights; otherwise it relights only
        // on a new tick after moving more than 0.01 blocks, the square root of
        // RELIGHT_DISTANCE_SQR.
        if (Double.isNaN(mesh.lightX) || mesh.lightTick != tick
                && origin.distanceSquared(mesh.lightX, mesh.lightY, mesh.lightZ) > RELIGHT_DISTANCE_SQR) {
            mesh.relight(group, origin, rotation);
            mesh.lightTick = tick;
            mesh.lightX = origin.x;
            mesh.lightY = origin.y;
            mesh.lightZ = origin.z;
            // Records the grid version so the changed-brick pass below is not repeated for what
            // this relight already covered.
            mesh.lightVersion = grid.version();
            // A full relight also stands in for this tick's slice.
            return;
        }
        if (mesh.lightVersion != grid.version()) {
            mesh.relightChanged(group, origin, rotation);
            mesh.lightVersion = grid.version();
        }
        if (mesh.sliceTick != tick) {
            // floorMod keeps the slice in 0..LIGHT_SLICES-1 even if the tick count is negative.
            mesh.relightSlice(group, origin, rotation, Math.floorMod(tick, GroupMesh.LIGHT_SLICES));
            mesh.sliceTick = tick;
        }
    }

    /** Per grid facing, the level's directional shade of where that facing points in the world. */
    private float[] shades() {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        float[] shades = new float[6];
        Vector3f n = new Vector3f();
        for (Direction d : Direction.values()) {
            // n is reset from the facing before each transform, so one vector serves all six.
            rotation.transform(n.set(d.m_122429_(), d.m_122430_(), d.m_122431_()));
            // A tilted face blends the shades of the world axes it leans towards by the squares of
            // its normal, which sum to one.
            shades[d.ordinal()] = n.x * n.x * level.m_7717_(n.x > 0 ? Direction.EAST : Direction.WEST, true)
                    + n.y * n.y * level.m_7717_(n.y > 0 ? Direction.UP : Direction.DOWN, true)
                    + n.z * n.z * level.m_7717_(n.z > 0 ? Direction.SOUTH : Direction.NORTH, true);
        }
        return shades;
    }

    /** The block-breaking overlay on the aimed cell while it is being mined. */
    private void crack(BlockGroupEntity group, BlockGrid grid, PoseStack poseStack, MultiBufferSource buffers) {
        ZarithClient.Target target = ZarithClient.target();
        // The target may name a cell that is no longer live, or another group's cell.
        if (target == null || target.group() != group || !grid.isLive(target.cellId())) {
            return;
        }
        int cell = target.cellId();
        int stage = ZarithClient.crackStage(group, cell);
        // A negative stage means the cell is not being mined.
        if (stage < 0) {
            return;
        }
        Vector3f centre = rotation.transform(new Vector3f(grid.x(cell) + 0.5f, grid.y(cell) + 0.5f, grid.z(cell) + 0.5f));
        // The world block holding the cell's rotated centre, handed to the block renderer with the
        // cell's state.
        BlockPos pos = BlockPos.m_274561_(origin.x + centre.x, origin.y + centre.y, origin.z + centre.z);
        poseStack.m_85836_();
        // Grid units are enough here: the pose stack still carries the grid rotation from the mesh
        // draw.
        poseStack.m_85837_(grid.x(cell), grid.y(cell), grid.z(cell));
        PoseStack.Pose pose = poseStack.m_85850_();
        Minecraft.m_91087_().m_91289_().m_110918_(grid.state(cell), pos, group.m_9236_(), poseStack,
                new SheetedDecalTextureGenerator(buffers.m_6299_(ModelBakery.f_119229_.get(stage)),
                        pose.m_252922_(), pose.m_252943_(), 1.0f));
        poseStack.m_85849_();
    }

    /** Each wheel as its block, stretched to the wheel's size, in the pose the telemetry gives. */
    private static void wheels(GroupVehicle vehicle, float partialTick, PoseStack poseStack,
                               MultiBufferSource buffers, int packedLight) {
        if (vehicle == null) {
            return;
        }
        float radius = vehicle.settings.wheelRadius;
        float width = vehicle.settings.wheelWidth;
        Vector3f centre = new Vector3f();
        Quaternionf turn = new Quaternionf();
        for (int wheel = 0; wheel < vehicle.wheelCount(); wheel++) {
            // Fills centre and turn afresh for each wheel; the centre is applied inside the grid
            // transform, so it is read as a grid-frame point.
            vehicle.wheelPose(wheel, partialTick, centre, turn);
            poseStack.m_85836_();
            poseStack.m_85837_(centre.x, centre.y, centre.z);
            poseStack.m_252781_(turn);
            // The wheel rolls about X, so its axle runs along X and its round side spans Y and Z.
            poseStack.m_85841_(width, radius * 2.0f, radius * 2.0f);
            // Applied to vertices before the scale, so the unit block is first centred on the
            // origin and then stretched around the wheel centre.
            poseStack.m_85837_(-0.5, -0.5, -0.5);
            Minecraft.m_91087_().m_91289_().m_110912_(vehicle.wheelState, poseStack, buffers, packedLight,
                    OverlayTexture.f_118083_);
            poseStack.m_85849_();
        }
    }
}
