package com.brarira.zarith.group;

import it.unimi.dsi.fastutil.ints.Int2FloatFunction;
import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.ints.IntList;
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;
import java.util.function.IntPredicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderGetter;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The cells of a block group: a sparse set of block states on integer grid positions, each with a
 * {@link CellKind}. Ids count up from 0 and stay stable: a removed cell keeps its id and data, is
 * never reused and can be restored.
 */
public final class BlockGrid {

    private static final int[] DX = {1, -1, 0, 0, 0, 0};
    private static final int[] DY = {0, 0, 1, -1, 0, 0};
    private static final int[] DZ = {0, 0, 0, 0, 1, -1};

    /** A box of merged cells in grid coordinates, max exclusive. */
    public record Box(int minX, int minY, int minZ, int maxX, int maxY, int maxZ, float density, CellKind kind) {
    }

    private final IntArrayList xs = new IntArrayList();
    private final IntArrayList ys = new IntArrayList();
    private final IntArrayList zs = new IntArrayList();
    private final List<BlockState> states = new ArrayList<>();
    private final List<CellKind> kinds = new ArrayList<>();
    /**
     * Ids index the parallel lists, which only grow; this bit marks which ids are live.
     */
    private final BitSet live = new BitSet();
    /** Live cell by packed position. */
    private final Long2IntOpenHashMap at = new Long2IntOpenHashMap();
    private int liveCount;
    private int liveSolidCount;
    /**
     * Every bump invalidates the cached bounds.
     */
    private int version;
    private int[] bounds;
    /**
     * -1 differs from the starting version 0, so the first bounds() call computes.
     */
    private int boundsVersion = -1;

    public BlockGrid() {
        at.defaultReturnValue(-1);
    }

    /** Adds a live cell and returns its id. */
    public int add(int x, int y, int z, BlockState state, CellKind kind) {
        int id = xs.size();
        xs.add(x);
        ys.add(y);
        zs.add(z);
        states.add(state);
        kinds.add(kind);
        revive(id);
        return id;
    }

    /** Removes a live cell, keeping its id and data; false when it was not live. */
    public boolean remove(int id) {
        if (!isLive(id)) return false;
        live.clear(id);
        // Removes the entry only while it still maps to this id, so another live cell at the same
        // position keeps its entry.
        at.remove(key(xs.getInt(id), ys.getInt(id), zs.getInt(id)), id);
        liveCount--;
        if (kinds.get(id).collides()) liveSolidCount--;
        version++;
        return true;
    }

    /** Brings a removed cell back, unless another live cell took its place. */
    public void restore(int id) {
        // Does nothing for an id out of range, already live, or whose position another live cell
        // now holds.
        if (id < 0 || id >= xs.size() || live.get(id) || liveAt(xs.getInt(id), ys.getInt(id), zs.getInt(id)) >= 0) return;
        revive(id);
    }

    private void revive(int id) {
        live.set(id);
        at.put(key(xs.getInt(id), ys.getInt(id), zs.getInt(id)), id);
        liveCount++;
        if (kinds.get(id).collides()) liveSolidCount++;
        version++;
    }

    /**
     * Also works on removed ids, which then come back with the new state on restore.
     */
    public void setState(int id, BlockState state) {
        states.set(id, state);
        version++;
    }

    /** Changes on every add, remove, restore and state change. */
    public int version() {
        return version;
    }

    /** One past the highest id ever given out. */
    public int idLimit() {
        return xs.size();
    }

    /** Whether the id holds a cell that is still there. */
    public boolean exists(int id) {
        return isLive(id);
    }

    /** Whether the id is a live cell; safe for any int. */
    public boolean isLive(int id) {
        return id >= 0 && id < xs.size() && live.get(id);
    }

    /** The first live id, or -1. */
    public int firstLive() {
        return live.nextSetBit(0);
    }

    /** The next live id after {@code id}, or -1. */
    public int nextLive(int id) {
        return live.nextSetBit(id + 1);
    }

    public int liveCount() {
        return liveCount;
    }

    /** Live cells whose kind collides. */
    public int liveSolidCount() {
        return liveSolidCount;
    }

    public IntList liveIds() {
        IntArrayList ids = new IntArrayList(liveCount);
        for (int id = firstLive(); id >= 0; id = nextLive(id)) ids.add(id);
        return ids;
    }

    /** The live cell at a position, or -1. */
    public int liveAt(int x, int y, int z) {
        return at.get(key(x, y, z));
    }

    public int x(int id) {
        return xs.getInt(id);
    }

    public int y(int id) {
        return ys.getInt(id);
    }

    public int z(int id) {
        return zs.getInt(id);
    }

    /** The centre of a cell, which spans [x, x + 1). */
    public double cx(int id) {
        return xs.getInt(id) + 0.5;
    }

    public double cy(int id) {
        return ys.getInt(id) + 0.5;
    }

    public double cz(int id) {
        return zs.getInt(id) + 0.5;
    }

    /** The cell's position packed as a block position. */
    public long pos(int id) {
        // Packed the BlockPos way, which differs from the grid's own key.
        return BlockPos.m_121882_(xs.getInt(id), ys.getInt(id), zs.getInt(id));
    }

    public BlockState state(int id) {
        return states.get(id);
    }

    public CellKind kind(int id) {
        return kinds.get(id);
    }

    /** {minX, minY, minZ, maxX, maxY, maxZ} of the live cells, max exclusive; zeros when empty. */
    public int[] bounds() {
        if (boundsVersion != version) {
            int[] b = {Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE,
                    Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE};
            for (int id = firstLive(); id >= 0; id = nextLive(id)) {
                b[0] = Math.min(b[0], xs.getInt(id));
                b[1] = Math.min(b[1], ys.getInt(id));
                b[2] = Math.min(b[2], zs.getInt(id));
                b[3] = Math.max(b[3], xs.getInt(id) + 1);
                b[4] = Math.max(b[4], ys.getInt(id) + 1);
                b[5] = Math.max(b[5], zs.getInt(id) + 1);
            }
            // An empty grid gives zeros rather than the MAX/MIN start values.
            bounds = liveCount == 0 ? new int[6] : b;
            boundsVersion = version;
        }
        // A copy, so callers cannot alter the cache.
        return bounds.clone();
    }

    /** The face-connected groups of live cells, as fresh lists. */
    public List<IntList> components() {
        List<IntList> out = new ArrayList<>();
        BitSet seen = new BitSet();
        for (int id = firstLive(); id >= 0; id = nextLive(id)) {
            if (seen.get(id)) continue;
            IntArrayList part = new IntArrayList();
            part.add(id);
            seen.set(id);
            for (int h = 0; h < part.size(); h++) {
                int c = part.getInt(h);
                for (int d = 0; d < 6; d++) {
                    // Looks up live cells only, so a removed cell splits the groups it joined.
                    int n = liveAt(xs.getInt(c) + DX[d], ys.getInt(c) + DY[d], zs.getInt(c) + DZ[d]);
                    if (n >= 0 && !seen.get(n)) {
                        seen.set(n);
                        part.add(n);
                    }
                }
            }
            out.add(part);
        }
        return out;
    }

    /**
     * Greedily merges neighbouring live cells for which {@code mergeable} holds, of equal density and
     * kind, into boxes: each grows along z, then y, then x as far as it can.
     */
    public List<Box> mergedBoxes(IntPredicate mergeable, Int2FloatFunction density) {
        Long2IntOpenHashMap open = new Long2IntOpenHashMap();
        open.defaultReturnValue(-1);
        // Indexed by id, so sized to the id limit; only mergeable live ids get a value.
        float[] densities = new float[xs.size()];
        IntArrayList seeds = new IntArrayList();
        for (int id = firstLive(); id >= 0; id = nextLive(id)) {
            if (!mergeable.test(id)) continue;
            densities[id] = density.get(id);
            open.put(key(xs.getInt(id), ys.getInt(id), zs.getInt(id)), id);
            seeds.add(id);
        }
        // Lowest corner first, so each seed is the min corner of its box.
        seeds.sort((a, b) -> xs.getInt(a) != xs.getInt(b) ? Integer.compare(xs.getInt(a), xs.getInt(b))
                : ys.getInt(a) != ys.getInt(b) ? Integer.compare(ys.getInt(a), ys.getInt(b))
                : Integer.compare(zs.getInt(a), zs.getInt(b)));
        List<Box> boxes = new ArrayList<>();
        for (int i = 0; i < seeds.size(); i++) {
            int s = seeds.getInt(i);
            int x0 = xs.getInt(s), y0 = ys.getInt(s), z0 = zs.getInt(s);
            // Skips a seed that an earlier box already took in.
            if (open.get(key(x0, y0, z0)) != s) continue;
            float d = densities[s];
            CellKind k = kinds.get(s);
            // z grows along one column, then y with the full z span, then x with the full y-z
            // face; each step takes a whole slab or nothing. Example: a 2x1x3 block of alike cells
            // seeded at its low corner grows z to 3, keeps y at 1, grows x to 2, giving one box.
            int x1 = x0 + 1, y1 = y0 + 1, z1 = z0 + 1;
            while (fits(open, densities, d, k, x0, x0 + 1, y0, y0 + 1, z1, z1 + 1)) z1++;
            while (fits(open, densities, d, k, x0, x0 + 1, y1, y1 + 1, z0, z1)) y1++;
            while (fits(open, densities, d, k, x1, x1 + 1, y0, y1, z0, z1)) x1++;
            for (int x = x0; x < x1; x++) {
                for (int y = y0; y < y1; y++) {
                    for (int z = z0; z < z1; z++) open.remove(key(x, y, z));
                }
            }
            boxes.add(new Box(x0, y0, z0, x1, y1, z1, d, k));
        }
        return boxes;
    }

    private boolean fits(Long2IntOpenHashMap open, float[] densities, float d, CellKind k,
                         int x0, int x1, int y0, int y1, int z0, int z1) {
        for (int x = x0; x < x1; x++) {
            for (int y = y0; y < y1; y++) {
                for (int z = z0; z < z1; z++) {
                    int id = open.get(key(x, y, z));
                    // Densities must match exactly as floats, kinds by identity.
                    if (id < 0 || densities[id] != d || kinds.get(id) != k) return false;
                }
            }
        }
        return true;
    }

    /** A new grid of the given cells at the same coordinates. */
    public BlockGrid subset(IntList ids) {
        // The new grid numbers its cells from 0 in list order, all live, whatever their ids or
        // liveness here.
        BlockGrid out = new BlockGrid();
        for (int i = 0; i < ids.size(); i++) {
            int id = ids.getInt(i);
            out.add(xs.getInt(id), ys.getInt(id), zs.getInt(id), states.get(id), kinds.get(id));
        }
        return out;
    }

    /**
     * The "Blocks" tag: a palette of block states, five ints per id (x, y, z, palette index, kind)
     * and the removed ids.
     */
    public CompoundTag save() {
        Object2IntOpenHashMap<BlockState> index = new Object2IntOpenHashMap<>();
        ListTag palette = new ListTag();
        // Removed ids are written too, so every id survives a reload unchanged.
        int[] cells = new int[xs.size() * 5];
        IntArrayList removed = new IntArrayList();
        for (int id = 0; id < xs.size(); id++) {
            BlockState state = states.get(id);
            if (!index.containsKey(state)) {
                index.put(state, palette.size());
                palette.add(NbtUtils.m_129202_(state));
            }
            cells[id * 5] = xs.getInt(id);
            cells[id * 5 + 1] = ys.getInt(id);
            cells[id * 5 + 2] = zs.getInt(id);
            cells[id * 5 + 3] = index.getInt(state);
            // Stored as the ordinal, so reordering CellKind changes what saved grids load as.
            cells[id * 5 + 4] = kinds.get(id).ordinal();
            if (!live.get(id)) removed.add(id);
        }
        CompoundTag tag = new CompoundTag();
        tag.m_128365_("Palette", palette);
        tag.m_128385_("Cells", cells);
        tag.m_128385_("Removed", removed.toIntArray());
        return tag;
    }

    /** Reads a {@link #save} tag, resolving block states through the level's block registry. */
    public static BlockGrid load(CompoundTag tag, Level level) {
        HolderGetter<Block> blocks = level.m_246945_(Registries.f_256747_);
        // 10 is the NBT compound tag type, which each palette entry is.
        ListTag palette = tag.m_128437_("Palette", 10);
        BlockState[] states = new BlockState[palette.size()];
        for (int i = 0; i < states.length; i++) states[i] = NbtUtils.m_247651_(blocks, palette.m_128728_(i));
        int[] cells = tag.m_128465_("Cells");
        BlockGrid grid = new BlockGrid();
        // A trailing record of fewer than five ints is dropped.
        for (int i = 0; i + 4 < cells.length; i += 5) {
            // Adding every id before removing any gives each cell its saved id back.
            grid.add(cells[i], cells[i + 1], cells[i + 2], states[cells[i + 3]], CellKind.values()[cells[i + 4]]);
        }
        for (int id : tag.m_128465_("Removed")) grid.remove(id);
        return grid;
    }

    /** Every id in order: x, y, z, block state id, then the kind with 4 added when removed. */
    public void write(FriendlyByteBuf buf) {
        buf.m_130130_(xs.size());
        for (int id = 0; id < xs.size(); id++) {
            buf.m_130130_(xs.getInt(id));
            buf.m_130130_(ys.getInt(id));
            buf.m_130130_(zs.getInt(id));
            buf.m_130130_(Block.m_49956_(states.get(id)));
            // Ordinals fit in bits 0-1; bit 2 marks a removed cell.
            buf.writeByte(kinds.get(id).ordinal() | (live.get(id) ? 0 : 4));
        }
    }

    public static BlockGrid read(FriendlyByteBuf buf) {
        BlockGrid grid = new BlockGrid();
        // Reads in exactly the order write() wrote.
        int n = buf.m_130242_();
        for (int id = 0; id < n; id++) {
            int x = buf.m_130242_(), y = buf.m_130242_(), z = buf.m_130242_();
            // The state id must resolve to the same state on both sides.
            BlockState state = Block.m_49803_(buf.m_130242_());
            int flags = buf.readByte();
            grid.add(x, y, z, state, CellKind.values()[flags & 3]);
            // id matches the id add just gave out, since a fresh grid counts from 0.
            if ((flags & 4) != 0) grid.remove(id);
        }
        return grid;
    }

    private static long key(int x, int y, int z) {
        // Same packing as the structure solver, 21 bits per axis; coordinates 2097152 apart on an
        // axis collide.
        return ((long) x & 0x1FFFFF) << 42 | ((long) y & 0x1FFFFF) << 21 | (z & 0x1FFFFF);
    }
}
