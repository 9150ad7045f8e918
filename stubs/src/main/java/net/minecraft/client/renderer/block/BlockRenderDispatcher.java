// Stand-in for Minecraft's BlockRenderDispatcher: every block state gets a plain unit cube model, one quad a side.
package net.minecraft.client.renderer.block;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.Direction;

public class BlockRenderDispatcher {
	private static final Map<Direction, List<BakedQuad>> CUBE = new EnumMap<>(Direction.class);
	private static final BakedModel MODEL = (state, side, random) -> side == null ? List.of() : CUBE.get(side);

	static {
		for (Direction d : Direction.values()) CUBE.put(d, List.of(face(d)));
	}

	public BakedModel m_110910_(net.minecraft.world.level.block.state.BlockState state) { return MODEL; }

	// Corners counter-clockwise seen from outside: t1 and t2 span the face with t1 x t2 = n.
	private static BakedQuad face(Direction d) {
		int nx = d.m_122429_(), ny = d.m_122430_(), nz = d.m_122431_();
		int t1x = ny != 0 ? 1 : 0, t1y = ny != 0 ? 0 : 1;
		int t2x = -nz * t1y, t2y = nz * t1x, t2z = nx * t1y - ny * t1x;
		int[] data = new int[32];
		int[][] corners = {{-1, -1}, {1, -1}, {1, 1}, {-1, 1}};
		for (int v = 0; v < 4; v++) {
			int s = corners[v][0], t = corners[v][1];
			float x = 0.5f + 0.5f * (nx + s * t1x + t * t2x), y = 0.5f + 0.5f * (ny + s * t1y + t * t2y), z = 0.5f + 0.5f * (nz + t * t2z);
			int at = v * 8;
			data[at] = Float.floatToRawIntBits(x);
			data[at + 1] = Float.floatToRawIntBits(y);
			data[at + 2] = Float.floatToRawIntBits(z);
			data[at + 3] = -1;
			data[at + 4] = Float.floatToRawIntBits((s + 1) / 2f);
			data[at + 5] = Float.floatToRawIntBits((t + 1) / 2f);
			data[at + 7] = (nx * 127 & 0xFF) | (ny * 127 & 0xFF) << 8 | (nz * 127 & 0xFF) << 16;
		}
		return new BakedQuad(data, -1, d, true);
	}
}
