package com.brarira.zarith.physics;

import com.brarira.zarith.mixin.AxeItemAccessor;
import com.brarira.zarith.mixin.FireBlockAccessor;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.item.AxeItem;
import net.minecraft.world.item.HoneycombItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.WeatheringCopper;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Vanilla block-tool reactions, read from the game instead of restated: fire odds from the
 * FireBlock tables, and the axe's strip / scrape / unwax results and sounds.
 */
public final class BlockTools {

    private BlockTools() {
    }

    // ── FireBlock table reads (via @Accessor) ──────────────────────────────────────────────────

    /** Burn odds for {@code state}. */
    public static int burnOdds(BlockState state) {
        return ((FireBlockAccessor) Blocks.f_50083_).zarith$burnOdds(state);
    }

    /** Ignite odds for {@code state}. */
    public static int igniteOdds(BlockState state) {
        return ((FireBlockAccessor) Blocks.f_50083_).zarith$igniteOdds(state);
    }

    // ── Axe: the vanilla result per block ──────────────────────────────────────────────────────

    /**
     * What an axe turns {@code state} into — strip, scrape copper, unwax — or null when it
     * isn't an axe or the block has no axe result. Stripping is checked first.
     */
    public static BlockState axeResult(BlockState state, ItemStack stack) {
        if (!(stack.m_41720_() instanceof AxeItem)) return null;
        // The strippables map is keyed by block, so only the block type decides the strip result.
        Block stripped = AxeItemAccessor.zarith$strippables().get(state.m_60734_());
        if (stripped != null) {
            BlockState result = stripped.m_49966_();
            // Stripping keeps the log's axis.
            return state.m_61138_(RotatedPillarBlock.f_55923_)
                    ? result.m_61124_(RotatedPillarBlock.f_55923_, state.m_61143_(RotatedPillarBlock.f_55923_))
                    : result;
        }
        BlockState scraped = WeatheringCopper.m_154899_(state).orElse(null);
        if (scraped != null) return scraped;
        // Unwaxing copies the properties of the current state onto the unwaxed block.
        Block unwaxed = HoneycombItem.f_150864_.get().get(state.m_60734_());
        return unwaxed == null ? null : unwaxed.m_152465_(state);
    }

    /** The vanilla sound of the axe reaction from {@code before} to {@code after}. */
    public static SoundEvent axeSound(BlockState before, BlockState after) {
        // Checked in the same order as axeResult, so the sound matches the reaction chosen there.
        if (AxeItemAccessor.zarith$strippables().containsKey(before.m_60734_())) {
            return SoundEvents.f_11688_;
        }
        // Anything neither stripped nor scraped gets the unwax sound, including states with no axe
        // result.
        return WeatheringCopper.m_154899_(before).isPresent()
                ? SoundEvents.f_144059_ : SoundEvents.f_144060_;
    }
}
