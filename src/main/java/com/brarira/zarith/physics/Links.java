package com.brarira.zarith.physics;

import com.brarira.zarith.core.physics.JointSettings;
import com.brarira.zarith.group.BlockGroupEntity;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;
import org.joml.Vector3f;

/**
 * The joining mode each player is in, and the joining itself: link one part to
 * another, or sneak-click to pin a part to the world at the point you clicked.
 * The part picked first is the first body of the joint.
 */
public final class Links {
    /**
     * Static-only holder of per-player joining state; not instantiable.
     */
    private Links() {}

    /** Motor tuning: target speed, and drive torque scaled by mass. */
    private static final float MOTOR_SPEED = 4f;

    private static final float MOTOR_TORQUE_PER_TONNE = 2.5e3f;

    /** Spring tuning: frequency and damping of a spring joint. */
    private static final float SPRING_FREQUENCY = 1.5f;

    private static final float SPRING_DAMPING = 0.2f;

    public enum Mode {
        WELD, BALL, HINGE, MOTOR, ROPE, SPRING, UNLINK;

        public String id() {
            return name().toLowerCase(Locale.ROOT);
        }
    }

    /**
     * Keyed by player UUID and never pruned here; entries leave only through setMode(null) or
     * clear().
     */
    private static final Map<UUID, Mode> MODES = new HashMap<>();
    /** First selected part, per player: level, entity, and its local point there. */
    private static final Map<UUID, Pick> PICKS = new HashMap<>();

    private record Pick(ServerLevel level, int entityId, Vector3d local) {}

    public static Mode mode(Player player) {
        return MODES.get(player.m_20148_());
    }

    /**
     * Switching modes, or leaving them, always drops a half-made selection so it cannot pair with
     * the new mode.
     */
    public static void setMode(ServerPlayer player, Mode mode) {
        PICKS.remove(player.m_20148_());
        if (mode == null) MODES.remove(player.m_20148_());
        else MODES.put(player.m_20148_(), mode);
    }

    /** The joining interaction on a part: two clicks link parts; sneak pins to the world. */
    public static InteractionResult interact(BlockGroupEntity entity, Player uncheckedPlayer, InteractionHand hand, Vec3 hitVec) {
        // Joining state lives only on the server; the client always passes so vanilla handling
        // goes on.
        if (entity.m_9236_().m_5776_()) return InteractionResult.PASS;
        if (!(uncheckedPlayer instanceof ServerPlayer player)) return InteractionResult.PASS;
        Mode mode = MODES.get(uncheckedPlayer.m_20148_());
        if (mode == null) return InteractionResult.PASS;
        // The off-hand click is consumed without acting, so one right-click cannot fire twice in
        // one interaction.
        if (hand != InteractionHand.MAIN_HAND) return InteractionResult.CONSUME;

        ServerLevel level = (ServerLevel) entity.m_9236_();
        UUID playerId = uncheckedPlayer.m_20148_();
        Vector3d point = new Vector3d(hitVec.f_82479_, hitVec.f_82480_, hitVec.f_82481_);
        // Unlink wins over sneak and over a pending pick, and also discards any pending pick.
        if (mode == Mode.UNLINK) {
            PICKS.remove(playerId);
            int removed = entity.unlinkAll();
            tell(player, removed == 0 ? "Nothing is joined to that" : "Removed " + removed + (removed == 1 ? " joint" : " joints"));
            return InteractionResult.SUCCESS;
        }
        // Sneaking pins the clicked part alone; the clicked point serves as both anchors and any
        // pending pick is dropped.
        if (uncheckedPlayer.m_36341_()) {
            PICKS.remove(playerId);
            entity.link(null, settings(mode, entity, null, point, point, uncheckedPlayer.m_20154_()));
            tell(player, "Pinned to the world (" + mode.id() + ")");
            return InteractionResult.SUCCESS;
        }
        // The pick is taken out whatever happens next, so every second click ends the selection.
        Pick pick = PICKS.remove(playerId);
        // The first part must still exist in this same level; otherwise this click starts a fresh
        // selection.
        BlockGroupEntity other = pick != null && pick.level == level && level.m_6815_(pick.entityId) instanceof BlockGroupEntity first && !first.m_213877_() ? first : null;
        if (other == null) {
            // The point is stored in the part's local frame so it follows the part if it moves
            // before the second click.
            PICKS.put(playerId, new Pick(level, entity.m_19879_(), entity.worldToLocal(point.x, point.y, point.z, new Vector3d())));
            tell(player, "Now right-click what to join it to (sneak-right-click pins it to the world)");
            return InteractionResult.SUCCESS;
        }
        // Clicking the first part again cancels, as it cannot be joined to itself.
        if (other == entity) {
            tell(player, "Cancelled");
            return InteractionResult.SUCCESS;
        }

        // The stored local point is turned back into world space using the first part's current
        // pose.
        Vector3d otherPoint = other.localToWorld(pick.local.x, pick.local.y, pick.local.z, new Vector3d());
        other.link(entity, settings(mode, other, entity, otherPoint, point, uncheckedPlayer.m_20154_()));
        tell(player, "Joined (" + mode.id() + ")");

        return InteractionResult.SUCCESS;
    }

    /** Build the joint between {@code a} and {@code b}; {@code b == null} means World. */
    private static JointSettings settings(Mode mode, BlockGroupEntity a, BlockGroupEntity b, Vector3d pointA, Vector3d pointB, Vec3 look) {
        // UNLINK never reaches here; it is caught in interact, so default only covers BALL.
        JointSettings.Kind kind = switch (mode) {
            case WELD -> JointSettings.Kind.WELD;
            case HINGE, MOTOR -> JointSettings.Kind.HINGE;
            case ROPE -> JointSettings.Kind.ROPE;
            case SPRING -> JointSettings.Kind.SPRING;
            default -> JointSettings.Kind.BALL;
        };
        // Rope and spring span the gap between both clicked points; the other
        // kinds anchor both bodies at the second clicked point.
        boolean spanning = kind == JointSettings.Kind.ROPE || kind == JointSettings.Kind.SPRING;
        // Example: a rope from A's point (0,64,0) to B's point (0,60,0) keeps each anchor where it
        // was clicked; a ball joint puts both at (0,60,0).
        Vector3d aHit = spanning ? pointA : pointB;
        Vector3d aLocal = a.worldToLocal(aHit.x, aHit.y, aHit.z, new Vector3d());
        // Without a second body the anchor stays in world coordinates.
        Vector3d bLocal = b == null ? new Vector3d(pointB) : b.worldToLocal(pointB.x, pointB.y, pointB.z, new Vector3d());

        JointSettings settings = JointSettings.of(kind).anchors(aLocal.x, aLocal.y, aLocal.z, bLocal.x, bLocal.y, bLocal.z);
        if (kind == JointSettings.Kind.HINGE) {
            // Snap the player's look to the nearest world axis, expressed in each body's frame.
            Vector3f axis = nearestAxis(look);
            // The inverse rotation turns the world axis into body-local axes; copies are passed so
            // the shared axis is not changed.
            Vector3f aAxis = a.currentRotation().transformInverse(new Vector3f(axis));
            Vector3f bAxis = b == null ? new Vector3f(axis) : b.currentRotation().transformInverse(new Vector3f(axis));
            settings.axes(aAxis.x, aAxis.y, aAxis.z, bAxis.x, bAxis.y, bAxis.z);
        }
        if (mode == Mode.MOTOR) {
            // Mass is divided by 1000 to give tonnes; with no second body only A counts.
            float tonnes = (a.mass() + (b == null ? 0f : b.mass())) / 1000f;
            // The 0.1-tonne floor keeps torque at 250 or more, so light parts still turn; 2 tonnes
            // gives 5000.
            settings.motor(MOTOR_SPEED, MOTOR_TORQUE_PER_TONNE * Math.max(0.1f, tonnes));
        }
        if (kind == JointSettings.Kind.SPRING) settings.spring(SPRING_FREQUENCY, SPRING_DAMPING);
        return settings;
    }

    /** The world axis most aligned with the look direction. */
    private static Vector3f nearestAxis(Vec3 look) {
        double ax = Math.abs(look.f_82479_), ay = Math.abs(look.f_82480_), az = Math.abs(look.f_82481_);
        // Ties favour Y, then X over Z, so a look with equal parts always picks an axis.
        if (ay >= ax && ay >= az) return new Vector3f(0, 1, 0);
        return ax >= az ? new Vector3f(1, 0, 0) : new Vector3f(0, 0, 1);
    }

    private static void tell(ServerPlayer player, String message) {
        // true shows the message on the action bar, not in chat.
        player.displayClientMessage(Component.m_237113_(message), true);
    }

    /** Drop all modes and selections. */
    public static void clear() {
        MODES.clear();
        PICKS.clear();
    }
}
