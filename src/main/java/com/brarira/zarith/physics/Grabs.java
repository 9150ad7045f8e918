package com.brarira.zarith.physics;

import com.brarira.zarith.core.physics.PhysicsBody;
import com.brarira.zarith.core.physics.PhysicsSpace;
import com.brarira.zarith.group.BlockGroupEntity;
import com.brarira.zarith.network.ZarithNetwork;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * Server-side drag mode: a toggleable grab of block-group bodies.
 *
 * <p>Players with drag mode enabled right-click a body ({@link #interact}) to hold it. A
 * {@link #HOLDS} entry keyed by player keeps the hold distance (reeled in while sneaking), and
 * {@link #tick} drives the body toward {@code eye + look * distance} each server tick.
 *
 * <p>{@link #attack} throws a held body, or shoves a body when the attacker has drag mode
 * enabled.
 */
public final class Grabs {
    /** Nearest a held body sits to the eye. */
    private static final double MIN_DISTANCE = 1.5;
    /**
     * Per server tick while sneaking; 0.15 blocks per tick is 3 blocks per second at 20 ticks.
     */
    private static final double REEL_PER_TICK = 0.15;
    private static final float RESPONSIVENESS = 12.0f;
    private static final float MAX_SPEED = 30.0f;
    private static final float THROW_SPEED = 20.0f;
    /** Speed given to shoved bodies. */
    private static final float SHOVE_SPEED = 6.0f;
    /**
     * Holds whose body ends up more than this far from the eye are dropped in tick.
     */
    private static final double LEASH = 16.0;

    /**
     * Keyed by player UUID; tick trims offline players every 100 ticks, and clear empties both
     * maps.
     */
    private static final Set<UUID> ENABLED = new HashSet<>();
    private static final Map<UUID, Hold> HOLDS = new HashMap<>();

    private static final class Hold {
        final ServerLevel level;
        final int entityId;
        double distance;

        Hold(ServerLevel level, int entityId, double distance) {
            this.level = level;
            this.entityId = entityId;
            this.distance = distance;
        }
    }

    private Grabs() {
    }

    public static boolean isEnabled(Player player) {
        return ENABLED.contains(player.m_20148_());
    }

    /** Turn drag mode on/off and mirror the state to the player's client. */
    public static void setEnabled(ServerPlayer player, boolean enabled) {
        if (enabled) {
            ENABLED.add(player.m_20148_());
        } else {
            ENABLED.remove(player.m_20148_());
            release(player.m_20148_()); // drag mode off → nothing stays held
        }
        ZarithNetwork.sendDragMode(player, enabled);
    }

    /**
     * Right-click (use): an enabled player picks up the body, swapping from any current hold;
     * clicking the held body again drops it.
     */
    public static InteractionResult interact(BlockGroupEntity entity, Player player, InteractionHand hand) {
        if (entity.m_9236_().m_5776_()) {
            // The client cannot see holds, so it only predicts success from the mirrored drag mode
            // flag.
            return ZarithNetwork.clientDragMode && hand == InteractionHand.MAIN_HAND
                    ? InteractionResult.SUCCESS : InteractionResult.PASS;
        }
        if (!(player instanceof ServerPlayer sp) || !isEnabled(sp)) return InteractionResult.PASS;
        // Only the main hand grabs; the off hand is consumed.
        if (hand != InteractionHand.MAIN_HAND) return InteractionResult.CONSUME;

        // A body another player holds is not taken from them.
        if (entity.holderId() >= 0 && entity.holderId() != player.m_19879_()) return InteractionResult.PASS;
        UUID id = player.m_20148_();
        Hold current = HOLDS.get(id);
        if (current != null) {
            // Any current hold is released first, so a player holds at most one body at a time.
            release(id);
            // Clicking the held body only drops it and does not grab it again.
            if (current.entityId == entity.m_19879_()) return InteractionResult.SUCCESS;
        }
        PhysicsBody body = entity.body();
        if (body == null || !(entity.m_9236_() instanceof ServerLevel sl)) return InteractionResult.PASS;

        // The start distance is the current eye-to-centre distance, never below MIN_DISTANCE.
        double distance = Math.max(MIN_DISTANCE, player.m_146892_().m_82554_(entity.centerVec()));
        HOLDS.put(id, new Hold(sl, entity.m_19879_(), distance));
        body.setHeld(true);
        entity.setHolder(player);
        entity.m_146915_(true);
        return InteractionResult.SUCCESS;
    }

    /** Left-click (attack): throws the attacker's held body; otherwise enabled players shove it. */
    public static void attack(BlockGroupEntity entity, Player player) {
        if (entity.m_9236_().m_5776_() || !(player instanceof ServerPlayer sp)) return;
        PhysicsBody body = entity.body();
        if (body == null) return;
        Hold hold = HOLDS.get(player.m_20148_());
        if (hold != null && hold.entityId == entity.m_19879_()) {
            throwHeld(sp);
            return;
        }
        if (!isEnabled(sp)) return;
        Vec3 look = player.m_20154_();
        entity.rememberThrower(player);
        // The 1.5 upward bonus is added to the look-scaled push, so a level shove also lifts the
        // body.
        body.addVelocity((float) look.f_82479_ * SHOVE_SPEED, (float) look.f_82480_ * SHOVE_SPEED + 1.5f,
                (float) look.f_82481_ * SHOVE_SPEED);
        // A random spin of up to ±3 on each axis.
        body.addAngularVelocity(
                (float) (Math.random() - 0.5) * 6f,
                (float) (Math.random() - 0.5) * 6f,
                (float) (Math.random() - 0.5) * 6f);
    }

    /** Drop whatever this player holds; drag mode stays as it is. */
    public static void drop(ServerPlayer player) {
        release(player.m_20148_());
    }

    /** Let go of the held body and launch it along the player's look direction. */
    public static void throwHeld(ServerPlayer player) {
        // The hold is removed before the lookup, so a missing entity still ends the hold.
        Hold hold = HOLDS.remove(player.m_20148_());
        if (hold == null) return;
        if (!(hold.level.m_6815_(hold.entityId) instanceof BlockGroupEntity e)) return;
        letGo(e);
        PhysicsBody body = e.body();
        if (body == null) return;

        Vec3 look = player.m_20154_();
        e.rememberThrower(player);
        // Throwing sets the velocity instead of adding to it, replacing the motion from
        // driveTowards.
        body.setLinearVelocity((float) look.f_82479_ * THROW_SPEED, (float) look.f_82480_ * THROW_SPEED,
                (float) look.f_82481_ * THROW_SPEED);
    }

    /** Per-server-tick: drive held bodies toward their players. Called by {@link LevelPhysics#tick}. */
    static void tick(ServerLevel level, PhysicsSpace space) {
        for (Iterator<Map.Entry<UUID, Hold>> it = HOLDS.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<UUID, Hold> entry = it.next();
            Hold hold = entry.getValue();
            // Holds from other levels are left for their own level's tick, which is also the level
            // the entity is looked up in.
            if (hold.level != level) continue; // driven by its own level's tick pass
            ServerPlayer player = level.m_7654_().m_6846_().m_11259_(entry.getKey());
            Entity ent = level.m_6815_(hold.entityId);
            // Only the hold is removed here, since there is no body left to let go of.
            if (!(ent instanceof BlockGroupEntity e) || e.m_213877_() || e.body() == null) {
                it.remove(); // body gone → the hold dies with it
                continue;
            }
            // A player who is offline, dead, in another level, or beyond LEASH releases the body.
            if (player == null || !player.m_6084_() || player.m_9236_() != level
                    || player.m_146892_().m_82554_(e.centerVec()) > LEASH) {
                it.remove();
                letGo(e);
                continue;
            }
            if (player.m_6144_()) { // sneaking reels the body in
                hold.distance = Math.max(MIN_DISTANCE, hold.distance - REEL_PER_TICK);
            }
            Vec3 target = player.m_146892_().m_82549_(player.m_20154_().m_82490_(hold.distance));
            e.body().driveTowards(target.f_82479_, target.f_82480_, target.f_82481_, RESPONSIVENESS, MAX_SPEED);
        }

        // Every 100 ticks, forget drag mode for players who are no longer online.
        if (level.m_46467_() % 100L == 0L) {
            ENABLED.removeIf(id -> level.m_7654_().m_6846_().m_11259_(id) == null);
        }
    }

    private static void release(UUID player) {
        Hold hold = HOLDS.remove(player);
        if (hold != null && hold.level.m_6815_(hold.entityId) instanceof BlockGroupEntity e) {
            letGo(e);
        }
    }

    /**
     * Clears every mark set in interact: held flag, holder, and the flag set by m_146915_.
     */
    private static void letGo(BlockGroupEntity e) {
        if (e.body() != null) e.body().setHeld(false);
        e.setHolder(null); // grip ownership ends too
        e.m_146915_(false);
    }

    /**
     * Entity flags are not reset here; this only forgets session state.
     */
    static void clear() {
        HOLDS.clear();
        ENABLED.clear();
    }
}
