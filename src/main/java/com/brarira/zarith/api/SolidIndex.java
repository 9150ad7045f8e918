package com.brarira.zarith.api;

import it.unimi.dsi.fastutil.longs.Long2DoubleOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.util.Mth;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

/**
 * Registry of the solids in a level, plus a column-grid broadphase built on top of it.
 * The grid is rebuilt lazily when the level time advances or the live set changes.
 */
public final class SolidIndex {

    /** 1 << SHIFT blocks per cell. */
    private static final int SHIFT = 3;
    /** Up to this many solids, the set is scanned directly instead of through the grid. */
    private static final int SMALL = 12;

    /**
     * Concurrent set so registrations from other threads and the pruning in near() can run while
     * it is being iterated.
     */
    final Set<ZarithSolid> all = ConcurrentHashMap.newKeySet();

    private final Long2ObjectOpenHashMap<List<ZarithSolid>> columns = new Long2ObjectOpenHashMap<>();
    private long builtAt = Long.MIN_VALUE;
    /**
     * Together with builtAt, the cached grid is used only within one level tick and only while the
     * set is unchanged.
     */
    int builtSize = -1; // rebuild when the live set changes size or an add or remove resets this

    /** Per-tick memo for {@link #coverTop}, reset whenever the level time changes. */
    private volatile Long2DoubleOpenHashMap tops = new Long2DoubleOpenHashMap();
    private volatile long topsAt = Long.MIN_VALUE;

    /**
     * The solids whose bounds intersect {@code area} in {@code level}. Prunes removed
     * solids on the fly. The result is a fresh list.
     */
    public List<ZarithSolid> near(Level level, AABB area) {
        if (all.isEmpty()) {
            return new ArrayList<>(0);
        }
        List<ZarithSolid> out = new ArrayList<>(2);

        if (all.size() <= SMALL) {
            Iterator<ZarithSolid> it = all.iterator();
            while (it.hasNext()) {
                ZarithSolid solid = it.next();
                if (solid.isSolidRemoved()) {
                    // Removing during iteration is valid here because the set is concurrent.
                    all.remove(solid);
                } else if (solid.solidBounds().m_82381_(area)) {
                    out.add(solid);
                }
            }
            return out;
        }

        // A pure swap (one add plus one remove in the same tick) keeps the size the same, so
        // ZarithSolids resets builtSize on each to trigger a rebuild.
        if (level.m_46467_() != builtAt || all.size() != builtSize) {
            rebuild(level);
        }
        int x0 = Mth.m_14107_(area.f_82288_) >> SHIFT;
        int x1 = Mth.m_14107_(area.f_82291_) >> SHIFT;
        int z0 = Mth.m_14107_(area.f_82290_) >> SHIFT;
        int z1 = Mth.m_14107_(area.f_82293_) >> SHIFT;
        // Wide queries scan the whole set instead of walking many cells.
        if ((long) (x1 - x0 + 1) * (z1 - z0 + 1) > 64L) {
            Iterator<ZarithSolid> it = all.iterator();
            while (it.hasNext()) {
                ZarithSolid solid = it.next();
                if (!solid.isSolidRemoved() && solid.solidBounds().m_82381_(area)) {
                    out.add(solid);
                }
            }
            return out;
        }
        // A solid spans several cells, so multi-cell queries de-duplicate by identity; a single
        // cell cannot list it twice.
        Map<ZarithSolid, Boolean> seen = x0 == x1 && z0 == z1 ? null : new IdentityHashMap<>();
        for (int x = x0; x <= x1; x++) {
            for (int z = z0; z <= z1; z++) {
                List<ZarithSolid> cell = columns.get(key(x, z));
                if (cell == null) {
                    continue;
                }
                for (ZarithSolid solid : cell) {
                    if (!solid.isSolidRemoved() && solid.solidBounds().m_82381_(area)
                            && (seen == null || seen.put(solid, Boolean.TRUE) == null)) {
                        out.add(solid);
                    }
                }
            }
        }
        return out;
    }

    private void rebuild(Level level) {
        builtAt = level.m_46467_();
        columns.clear();
        all.removeIf(ZarithSolid::isSolidRemoved);
        builtSize = all.size();
        for (ZarithSolid solid : all) {
            AABB box = solid.solidBounds();
            // Bounds are padded by 2 blocks before bucketing, so a solid is filed in neighbouring
            // cells too.
            int x0 = Mth.m_14107_(box.f_82288_ - 2) >> SHIFT;
            int x1 = Mth.m_14107_(box.f_82291_ + 2) >> SHIFT;
            int z0 = Mth.m_14107_(box.f_82290_ - 2) >> SHIFT;
            int z1 = Mth.m_14107_(box.f_82293_ + 2) >> SHIFT;
            for (int x = x0; x <= x1; x++) {
                for (int z = z0; z <= z1; z++) {
                    columns.computeIfAbsent(key(x, z), k -> new ArrayList<>(4)).add(solid);
                }
            }
        }
    }

    /**
     * The highest top a registered solid offers over a block column (NaN if none).
     * Memoised per (level time, column).
     */
    public synchronized double coverTop(Level level, long column) {
        if (all.isEmpty()) {
            return Double.NaN;
        }
        long time = level.m_46467_();
        // The map is replaced, not cleared, when time changes, and the field is volatile.
        Long2DoubleOpenHashMap cache = tops;
        if (time != topsAt) {
            cache = new Long2DoubleOpenHashMap();
            topsAt = time;
            tops = cache;
        }
        if (cache.containsKey(column)) {
            return cache.get(column);
        }
        int x = ChunkPos.m_45592_(column), z = ChunkPos.m_45602_(column);
        double best = Double.NaN;
        // The query box spans y from -10000 to 10000 so every solid over the column is found
        // whatever its height.
        for (ZarithSolid solid : near(level, new AABB(x, -10000, z, x + 1, 10000, z + 1))) {
            double top = solid.coverTop(x, z);
            if (!Double.isNaN(top) && (Double.isNaN(best) || top > best)) {
                best = top;
            }
        }
        cache.put(column, best);
        return best;
    }

    /** Unmodifiable live view of the registered solids. */
    public Set<ZarithSolid> all() {
        return Collections.unmodifiableSet(all);
    }

    private static long key(int x, int z) {
        // Packs the cell x into the high 32 bits and z into the low 32; masking z keeps a negative
        // z from overwriting x.
        return ((long) x << 32) | (z & 0xffff_ffffL);
    }
}
