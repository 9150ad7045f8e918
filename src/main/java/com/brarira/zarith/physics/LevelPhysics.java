package com.brarira.zarith.physics;

import com.brarira.zarith.core.jolt.ZarithJolt;
import com.brarira.zarith.core.physics.PhysicsBody;
import com.brarira.zarith.core.physics.PhysicsSpace;
import com.brarira.zarith.group.BlockGroupEntity;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

/**
 * Owns the server-side {@link PhysicsSpace} for each {@link ServerLevel}, identity-keyed.
 * {@link #onLevelUnload} destroys a level's space; server stop destroys all remaining spaces
 * and clears the session state.
 */
public final class LevelPhysics {

    /**
     * Identity keys, so each level instance maps to its own space even if equals is overridden.
     */
    private static final Map<ServerLevel, PhysicsSpace> SPACES = new IdentityHashMap<>();

    private LevelPhysics() {
    }

    /** The physics space for a level, created lazily. Null if the JOLT backend can't be loaded. */
    public static PhysicsSpace get(ServerLevel level) {
        PhysicsSpace space = SPACES.get(level);
        if (space == null) {
            // Nothing is cached on failure, so the load is tried again on the next call.
            if (!ZarithJolt.load()) return null;
            space = new PhysicsSpace(level.m_46472_().m_135782_().toString(), new LevelTerrain(level));
            SPACES.put(level, space);
        }
        return space;
    }

    /** The physics space for a level if one already exists (never creates one). */
    public static PhysicsSpace getIfPresent(Level level) {
        return level instanceof ServerLevel sl ? SPACES.get(sl) : null;
    }

    /** Per-level server tick: drop bodies whose owner is gone, drive the grabs, then step the space. */
    public static void tick(ServerLevel level) {
        PhysicsSpace space = SPACES.get(level);
        if (space == null) return;

        // Destroy bodies whose block-group owner was removed or moved to another level.
        List<PhysicsBody> snapshot = new ArrayList<>(space.bodies());
        for (PhysicsBody body : snapshot) {
            if (body.owner() instanceof BlockGroupEntity e && (e.m_213877_() || e.m_9236_() != level)) {
                space.destroyBody(body);
                e.detachBody(body);
            }
        }

        // Grabs run before the step, so drive targets apply in this tick's simulation.
        Grabs.tick(level, space);
        space.step();
    }

    /** Destroy and drop this level's space and its entity grid. */
    public static void onLevelUnload(ServerLevel level) {
        // Removed before destroy, so a later get creates a new space instead of returning a
        // destroyed one.
        PhysicsSpace space = SPACES.remove(level);
        if (space != null) space.destroy();
        NearbyEntities.forget(level);
    }

    /** Destroy all spaces and clear the grab and link state. */
    public static void onServerStopped() {
        // Grabs and Links are cleared last, after every space is destroyed, so no held or linked
        // state outlives them.
        for (PhysicsSpace space : SPACES.values()) {
            space.destroy();
        }
        SPACES.clear();
        Grabs.clear();
        Links.clear();
    }
}
