package com.brarira.zarith.api;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Client-side advance of the registered solids, and the carry and push-out applied to
 * the local player before her own tick.
 */
public final class SolidMotion {

    private SolidMotion() {}

    /**
     * Only one carry per frame reaches the player, so when several solids move her, only the first
     * in iteration order applies.
     */
    private static Vec3 pendingCarry;

    /** Advances every live solid in the level; the first non-null carry is kept for the local player's next tick. */
    public static void advanceAll(Level level, Player localPlayer) {
        // Cleared first so a carry from an earlier frame can never be applied twice.
        pendingCarry = null;
        if (level == null) {
            return;
        }
        for (ZarithSolid solid : ZarithSolids.in(level)) {
            if (solid.isSolidRemoved()) {
                continue;
            }
            Vec3 carry = solid.clientAdvance(localPlayer);
            if (carry != null && pendingCarry == null) {
                pendingCarry = carry;
            }
        }
    }

    /**
     * Before the local player's tick: apply the pending carry, clipped against blocks,
     * then push her out of every nearby solid.
     */
    public static void beforeLocalPlayerTick(Player player) {
        Vec3 carry = Vec3.f_82478_;
        if (pendingCarry != null) {
            // Only the block-clipped carry is passed on to pushOut, so solids see the movement
            // that actually happened.
            carry = SolidCollision.againstBlocks(player, pendingCarry); // clip the carry against blocks
            player.m_6034_(player.m_20185_() + carry.f_82479_, player.m_20186_() + carry.f_82480_, player.m_20189_() + carry.f_82481_);
            // Fall distance is reset after the carry is applied.
            player.m_183634_();
            pendingCarry = null;
        }
        if (!ZarithSolids.any(player.m_9236_())) {
            return;
        }
        // The search box is the player's bounds grown by 4 blocks.
        for (ZarithSolid solid : ZarithSolids.near(player.m_9236_(), player.m_20191_().m_82400_(4))) {
            solid.pushOut(player, carry);
        }
    }
}
