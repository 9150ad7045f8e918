package com.brarira.zarith.client;

import com.brarira.zarith.api.ZarithSolid;
import com.brarira.zarith.api.ZarithSolids;

import it.unimi.dsi.fastutil.longs.Long2DoubleMap;
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongArrayFIFOQueue;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ChunkPos;

/**
 * Client side sky light shade under the level's solids: per column, how high the shade reaches
 * and how much sky light still gets beneath it.
 */
public final class SolidShade {

    private SolidShade() {}

    /**
     * The shade as one immutable capture of the level's solids.
     *
     * @param top topmost shaded block per column, {@link Integer#MIN_VALUE} where none
     * @param sky sky light cap per column: 15 by default, 14 on the rim of a covered area and
     *            one less per column further in
     * @param cells every cell a solid occupies
     */
    private record Snapshot(Long2IntOpenHashMap top, Long2IntOpenHashMap sky, LongOpenHashSet cells) {}

    /**
     * One shared empty capture that is never written to, used both at start and after a level
     * change.
     */
    private static final Snapshot EMPTY = empty();

    private static Snapshot empty() {
        Long2IntOpenHashMap top = new Long2IntOpenHashMap();
        top.defaultReturnValue(Integer.MIN_VALUE);
        Long2IntOpenHashMap sky = new Long2IntOpenHashMap();
        sky.defaultReturnValue(15);
        return new Snapshot(top, sky, new LongOpenHashSet());
    }

    /** Replaced wholesale by the client tick, so readers never take a lock. */
    private static volatile Snapshot current = EMPTY;

    /** The level {@link #current} was built for, so a level change cannot leak shade across. */
    private static ClientLevel shadedLevel;

    /** Vanilla's sky light, capped below the top of a shaded column. */
    public static int sky(BlockPos pos, int sky) {
        Snapshot shade = current;
        // Without any shaded column, or with no sky light to cap, the vanilla value passes through
        // untouched.
        if (shade.top.isEmpty() || sky <= 0) return sky;
        long key = ChunkPos.m_45589_(pos.m_123341_(), pos.m_123343_());
        int top = shade.top.getOrDefault(key, Integer.MIN_VALUE);
        // At or above the shaded top the column counts as open sky.
        if (pos.m_123342_() >= top) return sky;
        return Math.min(sky, shade.sky.get(key));
    }

    /** Whether a cell is currently occupied by one of the level's solids. */
    public static boolean occupied(BlockPos pos) {
        LongOpenHashSet cells = current.cells;
        return !cells.isEmpty() && cells.contains(pos.m_121878_());
    }

    /** Rebuilds the shade from the level's solids every fifth tick. */
    static void tick(Minecraft mc) {
        ClientLevel level = mc.f_91073_;
        // This runs before the tick check so a level switch drops the old shade at once, even on a
        // tick that builds nothing.
        if (level != shadedLevel) {
            shadedLevel = level;
            current = EMPTY;
        }
        // Rebuilding runs every fifth game tick only.
        if (level == null || level.m_46467_() % 5 != 0) return;
        // Nothing to build and nothing to clear.
        if (!ZarithSolids.any(level) && current.top.isEmpty() && current.cells.isEmpty()) return;

        Long2IntOpenHashMap top = new Long2IntOpenHashMap();
        top.defaultReturnValue(Integer.MIN_VALUE);
        LongOpenHashSet cells = new LongOpenHashSet();
        for (ZarithSolid solid : ZarithSolids.in(level)) {
            if (solid.isSolidRemoved() || !solid.castsShade()) continue;
            cells.addAll(solid.shadeCells());
            for (Long2DoubleMap.Entry entry : solid.shadeTops().long2DoubleEntrySet()) {
                double y = entry.getDoubleValue();
                if (Double.isNaN(y)) continue;
                // Adding 0.5 rounds the top to the nearest block: a top at 64.4 gives 64, one at
                // 64.6 gives 65.
                int t = Mth.m_14107_(y + 0.5);
                long key = entry.getLongKey();
                // Where solids overlap a column, the highest top wins.
                if (t > top.get(key)) top.put(key, t);
            }
        }
        Snapshot old = current;
        // Same tops and cells as before means no new capture and no redraw.
        if (top.equals(old.top) && cells.equals(old.cells)) return;

        // Sky light leaks in from the rim of the shaded area: columns missing a shaded neighbour
        // get 14, and the flood drops it by one per column inward.
        Long2IntOpenHashMap sky = new Long2IntOpenHashMap();
        sky.defaultReturnValue(15);
        LongArrayFIFOQueue queue = new LongArrayFIFOQueue();
        for (long key : top.keySet()) {
            int x = ChunkPos.m_45592_(key);
            int z = ChunkPos.m_45602_(key);
            // A column with any of its four neighbours unshaded is on the rim and seeds the flood.
            if (!top.containsKey(ChunkPos.m_45589_(x + 1, z))
                    || !top.containsKey(ChunkPos.m_45589_(x - 1, z))
                    || !top.containsKey(ChunkPos.m_45589_(x, z + 1))
                    || !top.containsKey(ChunkPos.m_45589_(x, z - 1))) {
                sky.put(key, 14);
                queue.enqueue(key);
            }
        }
        while (!queue.isEmpty()) {
            long key = queue.dequeueLong();
            int light = sky.get(key) - 1;
            // Once the cap would go below zero the flood stops spreading from this column.
            if (light < 0) continue;
            int x = ChunkPos.m_45592_(key);
            int z = ChunkPos.m_45602_(key);
            for (long next : new long[] {
                    ChunkPos.m_45589_(x + 1, z), ChunkPos.m_45589_(x - 1, z),
                    ChunkPos.m_45589_(x, z + 1), ChunkPos.m_45589_(x, z - 1)}) {
                // Breadth-first order means the first value a column gets is its shortest distance
                // from the rim; a column 3 in gets 11.
                if (top.containsKey(next) && !sky.containsKey(next)) {
                    sky.put(next, light);
                    queue.enqueue(next);
                }
            }
        }

        // The new capture is swapped in whole only after it is complete, so readers on other
        // threads never see it half built.
        current = new Snapshot(top, sky, cells);
        redraw(mc, old, current);
    }

    /**
     * Marks blocks dirty around cells whose occupancy changed, and down from the top of every
     * column whose shade or sky cap changed.
     */
    private static void redraw(Minecraft mc, Snapshot old, Snapshot now) {
        LongOpenHashSet flipped = new LongOpenHashSet(old.cells);
        flipped.addAll(now.cells);
        for (long pos : flipped) {
            // Only cells that changed occupancy get their 3 by 3 by 3 surroundings redrawn.
            if (old.cells.contains(pos) == now.cells.contains(pos)) continue;
            int x = BlockPos.m_121983_(pos);
            int y = BlockPos.m_122008_(pos);
            int z = BlockPos.m_122015_(pos);
            mc.f_91060_.m_109494_(x - 1, y - 1, z - 1, x + 1, y + 1, z + 1);
        }
        LongOpenHashSet columns = new LongOpenHashSet(old.top.keySet());
        columns.addAll(now.top.keySet());
        for (long key : columns) {
            int before = old.top.get(key);
            int after = now.top.get(key);
            if (before == after && old.sky.get(key) == now.sky.get(key)) continue;
            // The higher of the old and new tops covers both, and 16 blocks below it get redrawn;
            // a missing top reads as Integer.MIN_VALUE, so the other top is the higher.
            int high = Math.max(before, after);
            int x = ChunkPos.m_45592_(key);
            int z = ChunkPos.m_45602_(key);
            mc.f_91060_.m_109494_(x, high - 16, z, x, high, z);
        }
    }

}
