// Stand-in for Minecraft's FireBlock: fire, with vanilla's burn and ignite odds per block.
package net.minecraft.world.level.block;

import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;

public class FireBlock extends BaseFireBlock {
	private final Map<Block, Integer> igniteOdds = new IdentityHashMap<>();
	private final Map<Block, Integer> burnOdds = new IdentityHashMap<>();

	public FireBlock(Properties properties) { super(properties); }
	private int getBurnOdds(BlockState state) { return burnOdds.getOrDefault(state.m_60734_(), 0); }
	private int getIgniteOdds(BlockState state) { return igniteOdds.getOrDefault(state.m_60734_(), 0); }
	public void m_53444_(Block block, int ignite, int burn) { igniteOdds.put(block, ignite); burnOdds.put(block, burn); }
	boolean canSurvive(BlockGetter level, BlockPos pos) {
		// Needs a full-cube collision shape below, where Minecraft asks for a sturdy top face.
		if (level.m_8055_(pos.m_7495_()).m_60838_(level, pos.m_7495_())) return true;
		// Waterlogged neighbours still count here, unlike Minecraft.
		for (Direction d : Direction.values()) if (getIgniteOdds(level.m_8055_(pos.m_121945_(d))) > 0) return true;
		return false;
	}
}
