// Stand-in for Minecraft's WeatheringCopper: the copper weathering stages.
package net.minecraft.world.level.block;

import java.util.Map;
import java.util.Optional;

import net.minecraft.world.level.block.state.BlockState;

public interface WeatheringCopper {
	/**
	 * Full blocks only; Minecraft also maps cut copper, slabs and stairs.
	 */
	static Map<Block, Block> m_154904_() { return Map.of(Blocks.COPPER_BLOCK, Blocks.EXPOSED_COPPER, Blocks.EXPOSED_COPPER, Blocks.WEATHERED_COPPER, Blocks.WEATHERED_COPPER, Blocks.OXIDIZED_COPPER); }
	static Optional<BlockState> m_154899_(BlockState state) {
		for (Map.Entry<Block, Block> e : m_154904_().entrySet()) if (e.getValue() == state.m_60734_()) return Optional.of(e.getKey().m_152465_(state));
		return Optional.empty();
	}
}
