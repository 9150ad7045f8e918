// Stand-in for Minecraft's LevelRenderer: records the block boxes marked for redraw. Light is plain: full sky light
// where the column above is open (below the MOTION_BLOCKING height none), no block light.
package net.minecraft.client.renderer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

public class LevelRenderer {
	public final List<int[]> dirty = new ArrayList<>();

	public void m_109494_(int x0, int y0, int z0, int x1, int y1, int z1) { dirty.add(new int[] {x0, y0, z0, x1, y1, z1}); }
	public static int m_109541_(BlockGetter level, BlockPos pos) { return m_109537_(level, level.m_8055_(pos), pos); }
	public static int m_109537_(BlockGetter level, BlockState state, BlockPos pos) { return skyLight(level, pos) << 20; }

	public static int skyLight(BlockGetter level, BlockPos pos) {
		return level instanceof Level l && pos.m_123342_() < l.m_6924_(Heightmap.Types.MOTION_BLOCKING, pos.m_123341_(), pos.m_123343_()) ? 0 : 15;
	}
}
