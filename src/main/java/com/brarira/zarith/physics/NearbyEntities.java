package com.brarira.zarith.physics;

import com.brarira.zarith.api.ZarithSolid;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.Predicate;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Per-tick grid of regular world entities (not ZarithSolids), bucketed into
 * 8-block columns by position, rebuilt lazily once per game tick.
 *
 * <p>Entities whose half extent plus speed plus one exceeds the bucket slack
 * are tracked as "large" and checked on every query, so they are never missed.
 */
public final class NearbyEntities {
    /**
     * A shift of 3 gives 8-block columns; for example x = 17 lands in column 2 and x = -1 in
     * column -1.
     */
    private static final int SHIFT = 3;
    /**
     * Entities reaching further than this from their position are not bucketed, so widening a
     * query by this much finds every bucketed entity.
     */
    private static final double MAX_REACH = 3.0;

    /**
     * A level's grid holds its entities, which hold the level, so weak keys alone never let an
     * unloaded level go: {@link #forget} drops its grid when it unloads.
     */
    private static final Map<ServerLevel, NearbyEntities> BY_LEVEL = new WeakHashMap<>();

    private final Long2ObjectOpenHashMap<List<Entity>> columns = new Long2ObjectOpenHashMap<>();
    private final List<Entity> large = new ArrayList<>();
    /**
     * Starts at an impossible tick so the first query always rebuilds.
     */
    private long builtAt = Long.MIN_VALUE;

    private NearbyEntities() {}

    /**
     * Entities touching {@code area} and accepted by {@code filter}: the large
     * ones plus those bucketed in the columns the area spans, widened by the
     * bucket slack.
     */
    public static List<Entity> near(ServerLevel level, AABB area, Predicate<? super Entity> filter) {
        NearbyEntities grid = BY_LEVEL.computeIfAbsent(level, l -> new NearbyEntities());
        // At most one rebuild per game tick per level; later queries in the same tick reuse it,
        // even if entities moved meanwhile.
        if (grid.builtAt != level.m_46467_()) grid.rebuild(level);
        // Small size, as most queries find few entities.
        List<Entity> out = new ArrayList<>(2);
        for (Entity entity : grid.large) take(entity, area, filter, out);
        int x0 = Mth.m_14107_(area.f_82288_ - MAX_REACH) >> SHIFT;
        int x1 = Mth.m_14107_(area.f_82291_ + MAX_REACH) >> SHIFT;
        int z0 = Mth.m_14107_(area.f_82290_ - MAX_REACH) >> SHIFT;
        int z1 = Mth.m_14107_(area.f_82293_ + MAX_REACH) >> SHIFT;
        for (int x = x0; x <= x1; x++) {
            for (int z = z0; z <= z1; z++) {
                List<Entity> column = grid.columns.get(key(x, z));
                if (column == null) continue;
                for (Entity entity : column) take(entity, area, filter, out);
            }
        }
        return out;
    }

    static void forget(ServerLevel level) {
        BY_LEVEL.remove(level);
    }

    private static void take(Entity entity, AABB area, Predicate<? super Entity> filter, List<Entity> out) {
        // A removed entity can still be in this tick's grid, so it is checked on every query.
        if (!entity.m_213877_() && entity.m_20191_().m_82381_(area) && filter.test(entity)) out.add(entity);
    }

    private void rebuild(ServerLevel level) {
        builtAt = level.m_46467_();
        columns.clear();
        large.clear();
        for (Entity entity : level.getAllEntities()) {
            if (entity == null || entity instanceof ZarithSolid) continue;
            Vec3 motion = entity.m_20184_();
            // Half the largest box side, plus this tick's speed, plus one block of margin; for
            // example 0.6 wide, 1.8 tall, speed 0.5 gives 0.9+0.5+1=2.4, which is bucketed.
            double reach = Math.max(entity.getBbWidth(), entity.getBbHeight()) * 0.5 + motion.m_82553_() + 1.0;
            if (reach > MAX_REACH) {
                large.add(entity);
                continue;
            }
            // Bucketed by the floored feet position; Y is ignored, so a column covers the full
            // height.
            columns.computeIfAbsent(key(Mth.m_14107_(entity.m_20185_()) >> SHIFT, Mth.m_14107_(entity.m_20189_()) >> SHIFT), k -> new ArrayList<>(4)).add(entity);
        }
    }

    private static long key(int x, int z) {
        // X goes in the high 32 bits and Z, masked so a negative Z cannot fill them with ones, in
        // the low bits.
        return ((long) x << 32) | (z & 0xFFFFFFFFL);
    }
}
