package com.brarira.zarith.client;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.brarira.zarith.group.BlockGrid;
import com.brarira.zarith.group.BlockGroupEntity;
import com.brarira.zarith.group.CellKind;

import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.ints.IntOpenHashSet;
import it.unimi.dsi.fastutil.longs.Long2LongOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.LongPredicate;

import net.minecraft.client.Minecraft;
import net.minecraft.client.color.block.BlockColors;
import net.minecraft.client.renderer.ItemBlockRenderTypes;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3d;
import org.joml.Vector3f;

/**
 * Baked block geometry for one group, rebuilt incrementally — only the voxels
 * and neighbours a change touched — and grouped per render layer.
 *
 * <p>AO and light are not baked with the geometry: both depend on where the
 * group rests, so they are sampled from the live world on relight.
 */
final class GroupMesh {

    // The grid this mesh was built from; a mesh is only valid for that exact grid.
    BlockGrid grid;
    int version;

    record Quad(BakedQuad quad,
                float r, float g, float b,
                float[] ao, int[] light) {
        Quad(BakedQuad quad,
             float r, float g, float b) {
            this(quad, r, g, b, new float[]{1f, 1f, 1f, 1f}, new int[4]);
        }
    }

    final Map<RenderType, List<Quad>[]> layers =
            new LinkedHashMap<>();
    private boolean[] live;
    private BlockState[] states;
    // Own-cell world light per cell: the fallback for faces whose neighbour
    // samples no light.
    int[] light;
    int lightTick = Integer.MIN_VALUE;
    // The phase of the rolling slice relight this mesh last took.
    int sliceTick = Integer.MIN_VALUE;

    static final int STRIDE = 8;                   // x,y,z, u,v, colour, light, facing
    private static final int FIXED_SHADE = 8;      // facing stored, shading fixed
    // Number of buckets the rolling relight spreads the bricks over.
    static final int LIGHT_SLICES = 40;

    // Half-size of the culling box around a brick's centre: covers the 8³
    // brick's half-diagonal under any rotation.
    private static final double BRICK_REACH = 7.0;
    private static final int QUAD_STRIDE = DefaultVertexFormat.f_85811_.m_86020_() / 4;

    // Render layers in the order they first appeared, parallel to each brick's data.
    final List<RenderType> layerOrder = new ArrayList<>();
    final Long2ObjectOpenHashMap<Brick> bricks = new Long2ObjectOpenHashMap<>();
    // Bricks with rebaked voxels since the last relight.
    private final LongOpenHashSet changedBricks = new LongOpenHashSet();
    int lightVersion = -1;
    double lightX = Double.NaN;
    double lightY;
    double lightZ;

    private GroupMesh() {}

    static GroupMesh get(BlockGroupEntity group) {
        var grid = group.grid();
        // On a miss, the code below builds a fresh mesh. Every cell then starts not-live with a
        // null state, so the first update rebakes every live cell.
        if (group.renderCache instanceof GroupMesh m
                // A mesh is only valid for the exact grid it was built from.
                && m.grid == grid
                // A resized grid must be rebuilt, not indexed out of the
                // stale mesh's arrays.
                && m.live.length == grid.idLimit()) {
            if (m.version != grid.version()) {
                m.update(group);
            }
            return m;
        }
        GroupMesh m = new GroupMesh();
        m.live = new boolean[grid.idLimit()];
        m.states = new BlockState[grid.idLimit()];
        m.light = new int[grid.idLimit()];
        m.update(group);
        // grid is set only after update has run. Until then it stays null, so a half-built mesh
        // can never match a grid in the check above.
        m.grid = grid;
        group.renderCache = m;
        return m;
    }

    private void update(BlockGroupEntity group) {
        var grid = group.grid();
        IntOpenHashSet dirty = new IntOpenHashSet();
        for (int id = 0; id < live.length; id++) {
            boolean now = grid.isLive(id);
            // A reference comparison is enough here, because block states are shared instances.
            boolean swapped = now && states[id] != grid.state(id);
            if (swapped) {
                // An in-place state swap must rebake the voxel: the live-
                // occupancy diff alone never sees it.
                states[id] = grid.state(id);
                dirty.add(id);
            }
            if (now != live[id] || swapped) {
                live[id] = now;
                dirty.add(id);
                // A cell appearing, going away or changing state changes which of its neighbours'
                // faces are hidden, so each face-adjacent live neighbour is rebaked too.
                for (var face : Direction.values()) {
                    int n = grid.liveAt(grid.x(id) + face.m_122429_(),
                            grid.y(id) + face.m_122430_(), grid.z(id) + face.m_122431_());
                    if (n >= 0) {
                        dirty.add(n);
                    }
                }
            }
        }
        var builder = new Builder(group);
        for (int id : dirty) {
            builder.rebuild(this, id);
            // Each rebaked voxel marks its brick for repack and records it for the next
            // relightChanged.
            changedBricks.add(touch(grid, id));
        }
        version = grid.version();
    }

    private static long brickKey(BlockGrid grid, int id) {
        return BlockPos.m_121882_(grid.x(id) >> 3, grid.y(id) >> 3, grid.z(id) >> 3);
    }

    private long touch(BlockGrid grid, int id) {
        long key = brickKey(grid, id);
        Brick brick = bricks.get(key);
        if (brick == null) {
            brick = new Brick(grid.x(id) >> 3, grid.y(id) >> 3, grid.z(id) >> 3);
            bricks.put(key, brick);
        }
        brick.dirty = true;
        return key;
    }

    // A deterministic hash of the brick position into LIGHT_SLICES buckets —
    // each brick belongs to exactly one.
    static int lightSlice(long brickKey) {
        int x = BlockPos.m_121983_(brickKey), y = BlockPos.m_122008_(brickKey), z = BlockPos.m_122015_(brickKey);
        // XOR of large prime multiples spreads neighbouring brick coordinates over different
        // buckets. floorMod keeps the result in 0..LIGHT_SLICES-1 even when the hash is negative.
        return Math.floorMod(x * 73856093 ^ y * 19349663 ^ z * 83492791, LIGHT_SLICES);
    }

    /** Re-sample light for every block; AO per quad. */
    void relight(BlockGroupEntity group, Vector3d origin, Quaternionf rotation) {
        // Pending changes are dropped because the full sweep below relights every brick anyway.
        changedBricks.clear();   // a full sweep covers every voxel's own cell
        relight(group, origin, rotation, null);
    }

    /**
     * Re-light only the bricks touched by changes since the last relight. A
     * period with no edits costs nothing here.
     */
    void relightChanged(BlockGroupEntity group, Vector3d origin, Quaternionf rotation) {
        if (changedBricks.isEmpty()) {
            return;
        }
        // The set is copied before clearing, because relight calls touch, and the predicate must
        // test a snapshot rather than the live set.
        var changed = new LongOpenHashSet(changedBricks);
        changedBricks.clear();
        relight(group, origin, rotation, changed::contains);
    }

    /** One slice of the rolling relight. */
    void relightSlice(BlockGroupEntity group, Vector3d origin, Quaternionf rotation, int slice) {
        relight(group, origin, rotation, key -> lightSlice(key) == slice);
    }

    private void relight(BlockGroupEntity group, Vector3d origin, Quaternionf rotation,
                         LongPredicate sliceFilter) {
        var grid = group.grid();
        Sampler sampler = new Sampler(group.m_9236_(), grid, origin, rotation);
        // This marks which cells were relit in this pass. Quads of cells outside the filter keep
        // their previous AO and light.
        boolean[] onSlice = new boolean[live.length];
        for (int id = grid.firstLive(); id >= 0; id = grid.nextLive(id)) {
            if (sliceFilter != null && !sliceFilter.test(brickKey(grid, id))) {
                continue;
            }
            onSlice[id] = true;
            light[id] = sampler.own(id);
            // Flag the brick so it repacks with the new light.
            if (sliceFilter != null) {
                // Only filtered passes mark bricks here. A full sweep marks every brick after the
                // loop, including bricks with no live cells left.
                touch(grid, id);
            }
        }
        if (sliceFilter == null) {
            for (Brick b : bricks.values()) {
                b.dirty = true; // full sweep: all bytes change, full repack
            }
        }
        boolean smooth = Minecraft.m_91086_();

        for (List<Quad>[] layer : layers.values()) {
            for (int id = 0; id < layer.length; id++) {
                if (layer[id] == null || !onSlice[id]) {
                    continue;
                }
                for (Quad quad : layer[id]) {
                    var dir = quad.quad().m_111306_();
                    int nx = grid.x(id) + dir.m_122429_(),
                            ny = grid.y(id) + dir.m_122430_(),
                            nz = grid.z(id) + dir.m_122431_();
                    // c is the cell the face looks into, which gives both the face's light and its
                    // own AO term.
                    long c = sampler.at(nx, ny, nz);
                    int faceLight = Sampler.light(c);
                    // A neighbour that samples no light falls back to the
                    // block's own light instead of going pitch-black.
                    if (faceLight == 0) {
                        faceLight = light[id];
                    }
                    if (!smooth || grid.kind(id) == CellKind.LOOSE) {
                        // Flat lighting, or a loose cell: one light for the
                        // whole face and no AO.
                        Arrays.fill(quad.ao(), 1f);
                        Arrays.fill(quad.light(), faceLight);
                        continue;
                    }
                    // Smooth lighting: each vertex averages the four cells
                    // around it on the face plane — the two edge neighbours,
                    // their shared corner (replaced by the first edge when
                    // both edges are opaque, so no corner counts through a
                    // solid wall) and the face cell itself. Which side of
                    // each plane axis a vertex lies on picks the cells.
                    Direction.Axis a = dir.m_122434_(),
                            a1 = a == Direction.Axis.X ? Direction.Axis.Y : Direction.Axis.X,
                            a2 = a == Direction.Axis.Z ? Direction.Axis.Y : Direction.Axis.Z;
                    int[] verts = quad.quad().m_111303_();
                    for (int v = 0; v < 4; v++) {
                        float px = Float.intBitsToFloat(verts[v * QUAD_STRIDE]);
                        float py = Float.intBitsToFloat(verts[v * QUAD_STRIDE + 1]);
                        float pz = Float.intBitsToFloat(verts[v * QUAD_STRIDE + 2]);
                        // The vertex's position on each plane axis, inside the unit block, picks
                        // the neighbour side. A coordinate of 0.5 or more counts as the positive
                        // side, so a vertex at 1.0 samples +1 and one at 0.0 samples -1.
                        int s1 = a1.m_6150_(px, py, pz) >= 0.5 ? 1 : -1;
                        int s2 = a2.m_6150_(px, py, pz) >= 0.5 ? 1 : -1;
                        // a1 is only ever X or Y, and a2 only ever Y or Z, so the offsets they can
                        // never carry are left out.
                        int o1x = a1 == Direction.Axis.X ? s1 : 0,
                                o1y = a1 == Direction.Axis.Y ? s1 : 0,
                                o2y = a2 == Direction.Axis.Y ? s2 : 0,
                                o2z = a2 == Direction.Axis.Z ? s2 : 0;
                        // side1 moves only along a1, side2 only along a2, and corner along both.
                        // All three sit on the face's neighbour layer (nx, ny, nz).
                        long side1 = sampler.at(nx + o1x, ny + o1y, nz),
                                side2 = sampler.at(nx, ny + o2y, nz + o2z),
                                corner = Sampler.opaque(side1) && Sampler.opaque(side2)
                                        ? side1
                                        : sampler.at(nx + o1x, ny + o1y + o2y, nz + o2z);
                                // Each occluding sample counts 0.2 and each clear one counts 1, so
                                // four occluders give 0.2 and none give 1.
                                quad.ao()[v] = (Sampler.shade(side1) + Sampler.shade(side2)
                                        + Sampler.shade(corner) + Sampler.shade(c)) * 0.25f;
                        quad.light()[v] = blend(Sampler.light(side1), Sampler.light(side2),
                                Sampler.light(corner), faceLight);
                    }
                }
            }
        }
    }

    /**
     * Collects the bricks to draw, repacking dirty ones first, each with the
     * mask of faces that can point towards the camera (given in grid space).
     */
    void prepare(BlockGrid blocks, Frustum frustum, Vector3d origin, Quaternionf rotation, Vector3f camera,
                 List<Brick> visible, IntArrayList masks) {
        visible.clear();
        masks.clear();
        Vector3f centre = new Vector3f();
        for (Brick brick : bricks.values()) {
            if (brick.dirty) {
                pack(brick, blocks);
            }
            boolean any = false;
            for (int[] data : brick.data) {
                any |= data != null;
            }
            if (!any) {
                continue;
            }
            // Shifting by 3 turns brick coordinates back into block coordinates. Each brick spans
            // 8 blocks per axis.
            float x0 = brick.x << 3;
            float y0 = brick.y << 3;
            float z0 = brick.z << 3;
            if (frustum != null) {
                // The brick centre is rotated into world space and tested as an axis-aligned cube,
                // so the BRICK_REACH margin must cover any rotation.
                rotation.transform(centre.set(x0 + 4f, y0 + 4f, z0 + 4f));
                double cx = origin.x + centre.x;
                double cy = origin.y + centre.y;
                double cz = origin.z + centre.z;
                if (!frustum.m_113029_(new AABB(cx - BRICK_REACH, cy - BRICK_REACH, cz - BRICK_REACH,
                        cx + BRICK_REACH, cy + BRICK_REACH, cz + BRICK_REACH))) {
                    continue;
                }
            }
            int mask = 0;
            // A face direction can only be seen when the camera is on that side of the brick's far
            // plane. The tests are inclusive of the brick's own extent, so a camera inside the
            // brick enables both opposite faces.
            if (camera.y < y0 + 8f) {
                mask |= 1 << Direction.DOWN.ordinal();
            }
            if (camera.y > y0) {
                mask |= 1 << Direction.UP.ordinal();
            }
            if (camera.z < z0 + 8f) {
                mask |= 1 << Direction.NORTH.ordinal();
            }
            if (camera.z > z0) {
                mask |= 1 << Direction.SOUTH.ordinal();
            }
            if (camera.x < x0 + 8f) {
                mask |= 1 << Direction.WEST.ordinal();
            }
            if (camera.x > x0) {
                mask |= 1 << Direction.EAST.ordinal();
            }
            visible.add(brick);
            masks.add(mask);
        }
    }

    /** Packs every quad in the brick into one stream per layer, grouped by facing. */
    private void pack(Brick brick, BlockGrid blocks) {
        // The flag is cleared up front, and nothing in this method sets it again.
        brick.dirty = false;
        IntArrayList[][] scratch = new IntArrayList[layerOrder.size()][6];
        for (IntArrayList[] byFacing : scratch) {
            for (int f = 0; f < 6; f++) {
                byFacing[f] = new IntArrayList();
            }
        }
        int x0 = brick.x << 3;
        int y0 = brick.y << 3;
        int z0 = brick.z << 3;
        for (int y = y0; y < y0 + 8; y++) {
            for (int z = z0; z < z0 + 8; z++) {
                for (int x = x0; x < x0 + 8; x++) {
                    int id = blocks.liveAt(x, y, z);
                    // This guards against ids beyond the arrays this mesh was sized for.
                    if (id < 0 || id >= live.length) {
                        continue;
                    }
                    for (int layer = 0; layer < layerOrder.size(); layer++) {
                        List<Quad> quads = layers.get(layerOrder.get(layer))[id];
                        if (quads == null) {
                            continue;
                        }
                        for (Quad entry : quads) {
                            put(scratch[layer][entry.quad().m_111306_().ordinal()], entry, x, y, z);
                        }
                    }
                }
            }
        }
        brick.data.clear();
        brick.starts.clear();
        for (int layer = 0; layer < layerOrder.size(); layer++) {
            int total = 0;
            for (IntArrayList list : scratch[layer]) {
                total += list.size();
            }
            // starts always has seven entries, even for an empty layer, so it stays parallel to
            // data. Only data is null in that case.
            int[] starts = new int[7];
            if (total == 0) {
                brick.data.add(null);
                brick.starts.add(starts);
                continue;
            }
            int[] data = new int[total];
            int at = 0;
            for (int f = 0; f < 6; f++) {
                starts[f] = at;
                IntArrayList list = scratch[layer][f];
                list.getElements(0, data, at, list.size());
                at += list.size();
            }
            starts[6] = at;
            brick.data.add(data);
            brick.starts.add(starts);
        }
    }

    /**
     * A cubic bucket of blocks: its baked quads already packed into one int
     * array per render layer (and per face, in the cull order below), so a
     * draw is a transform-and-emit over packed memory — no per-quad work.
     */
    static final class Brick {
        final int x, y, z; // brick coordinates (block coordinates >> 3)
        // Flat vertex streams per render layer, parallel to the layerOrder
        // list, grouped by face so the renderer culls it with one mask test;
        // null for a layer with no quads here. starts holds seven int offsets
        // per layer: STRIDE-int vertex ranges [starts[f], starts[f + 1]) for
        // face ordinal f, starts[6] the end of the stream.
        final List<int[]> data = new ArrayList<>();
        final List<int[]> starts = new ArrayList<>();
        boolean dirty = true; // needs repacking before the next draw

        Brick(int x, int y, int z) {
            this.x = x;
            this.y = y;
            this.z = z;
        }
    }

    private static int channel(float value) {
        // Rounds to the nearest of 0..255 and clamps, so AO products just above 1 or below 0 still
        // give a valid byte. For example, 0.5 gives (int)128.0 = 128.
        return Math.max(0, Math.min(255, (int) (value * 255f + 0.5f)));
    }

    // One vertex per STRIDE ints: brick-relative position, uv, AO-tinted
    // colour, light and the facing (plus FIXED_SHADE for unshaded quads).
    private static void put(IntArrayList out, Quad entry, int x, int y, int z) {
        BakedQuad quad = entry.quad();
        int[] vertices = quad.m_111303_();
        int facing = quad.m_111306_().ordinal() | (quad.m_111307_() ? 0 : FIXED_SHADE);
        for (int v = 0; v < 4; v++) {
            int at = v * QUAD_STRIDE;
            float ao = entry.ao()[v];
            // Positions become relative to the brick's grid origin by adding the cell coordinate
            // to the model's 0..1 vertex position.
            out.add(Float.floatToRawIntBits(x + Float.intBitsToFloat(vertices[at])));
            out.add(Float.floatToRawIntBits(y + Float.intBitsToFloat(vertices[at + 1])));
            out.add(Float.floatToRawIntBits(z + Float.intBitsToFloat(vertices[at + 2])));
            out.add(vertices[at + 4]);
            out.add(vertices[at + 5]);
            // The AO value darkens the tint here, so AO is baked into the packed colour and any AO
            // change needs a repack.
            out.add(0xff000000 | channel(entry.r() * ao) << 16 | channel(entry.g() * ao) << 8
                    | channel(entry.b() * ao));
            out.add(entry.light()[v]);
            out.add(facing);
        }
    }

    private static int shaded(int colour, int shade) {
        // Each channel is scaled by shade/255 in integer maths. For example, a channel of 200 with
        // shade 204 gives 200*204/255 = 160. Alpha is forced opaque.
        return 0xff000000 | (colour >> 16 & 0xff) * shade / 255 << 16 | (colour >> 8 & 0xff) * shade / 255 << 8
                | (colour & 0xff) * shade / 255;
    }

    /** Emits the visible bricks' faces allowed by their masks, layer by layer. */
    void draw(PoseStack.Pose pose, Function<RenderType, VertexConsumer> buffers, List<Brick> visible,
              IntArrayList masks, float[] shades) {
        Matrix4f matrix = pose.m_252922_();
        Matrix3f normal = pose.m_252943_();
        float[] normals = new float[18];
        int[] grays = new int[6];
        Vector3f scratch = new Vector3f();
        for (Direction d : Direction.values()) {
            normal.transform(scratch.set(d.m_122429_(), d.m_122430_(), d.m_122431_()));
            normals[d.ordinal() * 3] = scratch.x;
            normals[d.ordinal() * 3 + 1] = scratch.y;
            normals[d.ordinal() * 3 + 2] = scratch.z;
            grays[d.ordinal()] = channel(shades[d.ordinal()]);
        }
        for (int layer = 0; layer < layerOrder.size(); layer++) {
            VertexConsumer consumer = null;
            for (int i = 0; i < visible.size(); i++) {
                Brick brick = visible.get(i);
                // This skips bricks whose packed lists are shorter than layerOrder, which happens
                // when they were packed before a layer was added.
                if (layer >= brick.data.size()) {
                    continue;
                }
                int[] data = brick.data.get(layer);
                if (data == null) {
                    continue;
                }
                // The buffer is fetched only when a layer has something to draw, so layers with no
                // visible quads never open a buffer.
                if (consumer == null) {
                    consumer = buffers.apply(layerOrder.get(layer));
                }
                int mask = masks.getInt(i);
                int[] starts = brick.starts.get(layer);
                for (int f = 0; f < 6; f++) {
                    if ((mask >> f & 1) == 0) {
                        continue;
                    }
                    for (int at = starts[f], end = starts[f + 1]; at < end; at += STRIDE) {
                        matrix.transformPosition(Float.intBitsToFloat(data[at]),
                                Float.intBitsToFloat(data[at + 1]), Float.intBitsToFloat(data[at + 2]), scratch);
                        int facing = data[at + 7];
                        // The low three bits hold the face ordinal (0..5) and bit 3 is the
                        // FIXED_SHADE flag, so masking with 7 strips the flag before the ordinal
                        // is used as an index.
                        int o = facing & 7;
                        // Quads flagged FIXED_SHADE keep their baked colour. All others are
                        // darkened by the per-facing shade passed in, so directional shading can
                        // change without a repack.
                        int colour = (facing & FIXED_SHADE) != 0 ? data[at + 5] : shaded(data[at + 5], grays[o]);
                        consumer.m_5954_(scratch.x, scratch.y, scratch.z,
                                (colour >> 16 & 0xff) / 255f, (colour >> 8 & 0xff) / 255f, (colour & 0xff) / 255f,
                                1f, Float.intBitsToFloat(data[at + 3]), Float.intBitsToFloat(data[at + 4]),
                                OverlayTexture.f_118083_, data[at + 6],
                                normals[o * 3], normals[o * 3 + 1], normals[o * 3 + 2]);
                    }
                }
            }
        }
    }

    private static final class Sampler {
        private static final long OCCLUDES = 1L << 32;
        private static final long OPAQUE = 1L << 33;

        final Level level;
        final BlockGrid grid;
        final Vector3d origin;
        final Quaternionf rotation;
        final Long2LongOpenHashMap cache = new Long2LongOpenHashMap();
        final Vector3f scratch = new Vector3f();
        final BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();

        Sampler(Level level, BlockGrid grid, Vector3d origin, Quaternionf rotation) {
            this.level = level;
            this.grid = grid;
            this.origin = origin;
            this.rotation = rotation;
            this.cache.defaultReturnValue(-1L);
        }

        static int light(long c) {
            return (int) c;
        }

        static float shade(long c) {
            return (c & OCCLUDES) != 0 ? 0.2f : 1f;
        }

        // A physically solid neighbour: decides whether the corner cell is
        // sampled at all.
        static boolean opaque(long c) {
            return (c & OPAQUE) != 0;
        }

        private void worldPos(int ix, int iy, int iz) {
            rotation.transform(scratch.set(ix + 0.5f, iy + 0.5f, iz + 0.5f));
            pos.m_122178_(Mth.m_14107_(origin.x + scratch.x), Mth.m_14107_(origin.y + scratch.y),
                    Mth.m_14107_(origin.z + scratch.z));
        }

        /** The voxel's own-cell light; inside a solid world block it reads the cell above. */
        int own(int id) {
            worldPos(grid.x(id), grid.y(id), grid.z(id));
            // A voxel sitting inside a solid world block would read zero light there, so the cell
            // above is sampled instead.
            if (level.m_8055_(pos).m_60804_(level, pos)) {
                pos.m_122173_(Direction.UP);
            }
            return LevelRenderer.m_109541_(level, pos);
        }

        /** Light + the neighbour's AO class for the cell at these coords. */
        long at(int gx, int gy, int gz) {
            long key = BlockPos.m_121882_(gx, gy, gz);
            long cached = cache.get(key);
            // -1 is the map's default and works as a "missing" marker. A real sample never has all
            // 64 bits set, because bits 34 and up are always zero.
            if (cached != -1) {
                return cached;
            }
            worldPos(gx, gy, gz);
            int neighbour = grid.liveAt(gx, gy, gz);
            long sample;
            if (neighbour >= 0) {
                // For a solid grid neighbour, solidity is tested at the origin position, with no
                // world position involved. Such a neighbour gives no light and counts as opaque.
                boolean carved = grid.state(neighbour).m_60804_(level, BlockPos.f_121853_);
                // The int light value is masked to 32 bits so it does not sign-extend into the
                // flag bits.
                long light = carved ? 0 : LevelRenderer.m_109541_(level, pos) & 0xFFFFFFFFL;
                long occlude = grid.kind(neighbour) != CellKind.LOOSE ? OCCLUDES : 0;
                long solid = carved ? OPAQUE : 0;
                sample = light | occlude | solid;
            } else {
                BlockState state = level.m_8055_(pos);
                long light = LevelRenderer.m_109537_(level, state, pos) & 0xFFFFFFFFL;
                long occlude = state.m_60838_(level, pos) ? OCCLUDES : 0;
                long solid = state.m_60804_(level, pos) ? OPAQUE : 0;
                sample = light | occlude | solid;
            }
            cache.put(key, sample);
            return sample;
        }
    }

    /** The quads to bake, grouped by the render layer they belong to. */
    private List<Quad>[] layer(RenderType type) {
        return layers.computeIfAbsent(type, t -> {
            layerOrder.add(t);
            // A new layer changes every brick's packed layer list, so all of
            // them must repack.
            for (Brick b : bricks.values()) {
                b.dirty = true;
            }
            return new List[live.length];
        });
    }

    private static int blend(int l1, int l2, int l3, int l4) {
        // A zero sample stands for a cell that gives no light, such as a carved solid neighbour.
        // It takes the face's own light so it cannot pull the vertex average towards black.
        if (l1 == 0) l1 = l4;
        if (l2 == 0) l2 = l4;
        if (l3 == 0) l3 = l4;
        // Each light value packs block light in the low 16 bits and sky light in the high 16 bits,
        // each field being a small level value. Adding four of them and shifting right by 2
        // averages both fields at once, and the 0xff00ff mask drops any low bits that spill across
        // a field boundary. For example, four block lights of 0xF0, 0xF0, 0x00→0xF0 (after
        // fallback), 0x80 sum to 0x350, and shifting gives 0xD4.
        return (l1 + l2 + l3 + l4) >> 2 & 0xff00ff;
    }

    // Rebakes single cells' quads from their block models.
    private static final class Builder {
        final BlockGrid grid;
        final BlockRenderDispatcher dispatcher;
        final BlockColors colors;
        final Level level;
        final BlockPos tintPos;
        final boolean cullSoft;
        final RandomSource random = RandomSource.m_216327_();

        Builder(BlockGroupEntity host) {
            var mc = Minecraft.m_91087_();
            this.grid = host.grid();
            this.dispatcher = mc.m_91289_();
            this.colors = mc.m_91298_();
            this.level = host.m_9236_();
            this.tintPos = host.m_20183_();
            this.cullSoft = host.cullsInnerSoft();
        }

        void rebuild(GroupMesh mesh, int id) {
            // Old quads are cleared in every layer first, because a changed state may move the
            // cell to a different layer or remove it.
            for (List<Quad>[] layer : mesh.layers.values()) {
                layer[id] = null;
            }
            if (!grid.isLive(id)) {
                return;
            }
            BlockState state = grid.state(id);
            if (state.m_60799_() != RenderShape.MODEL) {
                return;
            }
            BakedModel model = dispatcher.m_110910_(state);
            // With a fixed seed per cell id, the same random model variant comes back on every
            // rebake.
            long seed = 42L + id * 31L; // seeded per cell, so rebakes are deterministic
            random.m_188584_(seed);
            RenderType type = ItemBlockRenderTypes
                    .m_109282_(state);

            ArrayList<Quad> quads = new ArrayList<>();
            for (var direction : Direction.values()) {
                if (hidden(id, direction)) {
                    continue;
                }
                // The seed is reset before each face, so each face's variant does not depend on
                // which earlier faces were skipped as hidden.
                random.m_188584_(seed);
                for (var quad : model.m_213637_(state, direction, random)) {
                    quads.add(tinted(quad, state));
                }
            }
            random.m_188584_(seed);
            for (var quad : model.m_213637_(state, null, random)) {
                quads.add(tinted(quad, state));
            }
            if (!quads.isEmpty()) {
                // Only non-empty cells create or touch a layer, so a block with no quads never
                // adds a render layer.
                mesh.layer(type)[id] = quads;
            }
        }

        private Quad tinted(BakedQuad quad, BlockState state) {
            if (!quad.m_111304_()) {
                return new Quad(quad, 1f, 1f, 1f);
            }
            int color = colors.m_92577_(state, level, tintPos, quad.m_111305_());
            return new Quad(quad,
                    (color >> 16 & 0xFF) / 255f,
                    (color >> 8 & 0xFF) / 255f,
                    (color & 0xFF) / 255f);
        }

        private boolean hidden(int id, Direction direction) {
            int neighbour = grid.liveAt(
                    grid.x(id) + direction.m_122429_(),
                    grid.y(id) + direction.m_122430_(),
                    grid.z(id) + direction.m_122431_());
            if (neighbour < 0) {
                return false;
            }
            // Solidity is tested at the origin position rather than a world position, since grid
            // cells have no fixed world position.
            if (grid.state(neighbour).m_60804_(level, BlockPos.f_121853_)) {
                return true; // a solid neighbour hides the face
            }
            // Soft blocks hide each other's faces only on hosts that opt in.
            return cullSoft
                    && grid.kind(id) == CellKind.SOFT
                    && grid.kind(neighbour) == CellKind.SOFT;
        }
    }
}
