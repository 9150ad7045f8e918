package com.brarira.zarith.physics;

import com.brarira.zarith.api.SolidCollision;
import com.brarira.zarith.api.ZarithSolid;
import com.brarira.zarith.api.ZarithSolids;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.control.MoveControl;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

/**
 * Lets ground mobs hop onto Zarith solids that block their way, and step
 * toward a nearby target standing on one.
 *
 * <p>A grounded mob that wants to move and has collided horizontally probes a
 * short step ahead; if a solid is there and the space above both the mob and
 * the spot ahead is clear, it jumps.
 */
public final class SolidHops {
    /** Height above the mob (and the spot ahead) that must be clear to hop. */
    private static final double HOP = 1.15;

    /** How near (blocks) a target has to be for the mob to chase it. */
    private static final double CHASE = 3.0;

    private SolidHops() {}

    /** Checks whether the mob should hop onto a solid before it moves. */
    public static void beforeMove(Mob mob) {
        Level level = mob.m_9236_();
        // Cheap early exit when the level has no solids at all.
        if (!ZarithSolids.any(level)) return;
        // Only a grounded mob, not riding, and not in water or lava.
        if (!mob.m_20096_() || mob.m_20159_() || mob.m_20069_() || mob.m_20077_()) return;
        // Only walking navigation; flying or swimming mobs are left alone.
        if (!(mob.getNavigation() instanceof GroundPathNavigation)) return;

        MoveControl move = mob.getMoveControl();
        // With nowhere to go, try heading toward a target standing on a solid.
        if (!move.hasWanted()) chase(mob, move);
        // Hop only a mob that wants to move and is blocked sideways.
        if (!move.hasWanted() || !mob.horizontalCollision) return;

        double dx = move.getWantedX() - mob.m_20185_();
        double dz = move.getWantedZ() - mob.m_20189_();
        double len = Math.sqrt(dx * dx + dz * dz);
        // A target almost straight above gives no direction to probe in.
        if (len < 1.0E-4) return;

        AABB box = mob.m_20191_();
        // Probes 0.3 blocks along the wanted direction.
        AABB ahead = box.m_82386_(dx / len * 0.3, 0.0, dz / len * 0.3);
        // Is there a solid in the way above the mob's step height?
        if (!SolidCollision.touches(mob, level, ahead.deflate(0.0, 0.01, 0.0).m_82386_(0.0, Math.max(mob.m_274421_(), 0.01), 0.0))) return;

        AABB overhead = box.m_82386_(0.0, HOP, 0.0);
        AABB landing = ahead.m_82386_(0.0, HOP, 0.0);
        // Both the space above the mob and the landing spot must be clear of blocks, not only of
        // solids.
        if (!level.noCollision(mob, overhead) || !level.noCollision(mob, landing)) return;
        // Also clear of every solid up there.
        if (SolidCollision.touches(mob, level, overhead) || SolidCollision.touches(mob, level, landing)) return;

        mob.getJumpControl().jump();
    }

    /**
     * Walk toward a target that stands on a solid, when the navigation is done,
     * the target is close, and it is higher than a step but within hop reach.
     */
    private static void chase(Mob mob, MoveControl move) {
        LivingEntity target = mob.getTarget();
        // Only when pathing has finished, so a live path is not overridden.
        if (target == null || !target.m_6084_() || !mob.getNavigation().isDone()) return;
        double rise = target.m_20186_() - mob.m_20186_();
        // Higher than a step but no higher than about 1.35 blocks, the reach of a hop.
        if (rise <= mob.m_274421_() || rise > HOP + 0.2) return;
        double dx = target.m_20185_() - mob.m_20185_();
        double dz = target.m_20189_() - mob.m_20189_();
        // Compared squared, so only targets within 3 blocks horizontally count.
        if (dx * dx + dz * dz > CHASE * CHASE) return;
        if (!onSolid(target)) return;
        move.setWantedPosition(target.m_20185_(), target.m_20186_(), target.m_20189_(), 1.0);
    }

    private static boolean onSolid(LivingEntity target) {
        Level level = target.m_9236_();
        AABB feet = target.m_20191_();
        // A sliver under the target's feet: only something it actually stands on.
        AABB under = new AABB(feet.f_82288_, feet.f_82289_ - 0.2, feet.f_82290_, feet.f_82291_, feet.f_82289_ + 0.05, feet.f_82293_);
        for (ZarithSolid part : ZarithSolids.near(level, under)) {
            // Ignored and non-solid parts do not count as ground.
            if (part.isSolid() && !part.ignores(target) && part.touches(under)) return true;
        }
        return false;
    }
}
