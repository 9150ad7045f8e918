package com.brarira.zarith.api;

import java.util.List;

import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

/** Static access to the solid index each level holds. */
public final class ZarithSolids {

    /** Implemented on every level by the level mixin. */
    public interface Holder {
        SolidIndex zarith$solids();
    }

    private ZarithSolids() {
    }

    private static SolidIndex index(Level level) {
        // A level without the Holder mixin fails here with a ClassCastException.
        return ((Holder) level).zarith$solids();
    }

    public static void add(ZarithSolid solid) {
        // The solid is filed under the level it reports now, so remove only finds it while it
        // reports the same level.
        SolidIndex index = index(solid.solidLevel());
        index.all.add(solid);
        // Marks the index stale after any change to the list; add and remove both must reset it,
        // or queries may work from the old set of solids.
        index.builtSize = -1;
    }

    public static void remove(ZarithSolid solid) {
        SolidIndex index = index(solid.solidLevel());
        index.all.remove(solid);
        index.builtSize = -1;
    }

    /** The solids whose bounds meet {@code area}, as a fresh list. */
    public static List<ZarithSolid> near(Level level, AABB area) {
        return index(level).near(level, area);
    }

    /** Whether the level holds any solid: a cheap early exit. */
    public static boolean any(Level level) {
        return !index(level).all.isEmpty();
    }

    public static Iterable<ZarithSolid> in(Level level) {
        return index(level).all();
    }

    /** The highest top a solid offers over a packed column, NaN if none. */
    public static double coverTop(Level level, long column) {
        return index(level).coverTop(level, column);
    }
}
