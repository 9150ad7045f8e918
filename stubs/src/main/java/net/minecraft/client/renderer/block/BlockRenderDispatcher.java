// Stand-in for Minecraft's BlockRenderDispatcher: every block state gets a plain unit cube model, one quad a side, drawn as posed.
package net.minecraft.client.renderer.block;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.ItemBlockRenderTypes;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockState;

import org.joml.Vector3f;

public class BlockRenderDispatcher {
	private static final Map<Direction, List<BakedQuad>> CUBE = new EnumMap<>(Direction.class);
	private static final BakedModel MODEL = (state, side, random) -> side == null ? List.of() : CUBE.get(side);

	static {
		for (Direction d : Direction.values()) CUBE.put(d, List.of(face(d)));
	}

	public BakedModel m_110910_(BlockState state) { return MODEL; }
	public void m_110918_(BlockState state, BlockPos pos, BlockGetter level, PoseStack poseStack, VertexConsumer consumer) { draw(state, poseStack.m_85850_(), consumer, LevelRenderer.m_109541_(level, pos), OverlayTexture.f_118083_); }
	public void m_110912_(BlockState state, PoseStack poseStack, MultiBufferSource buffers, int light, int overlay) { draw(state, poseStack.m_85850_(), buffers.m_6299_(ItemBlockRenderTypes.m_109282_(state)), light, overlay); }

	/**
	 * Draws all six faces with no check against neighbouring blocks and sends every vertex white
	 * and opaque, whatever the quad's tint index or shade flag, whereas the game's block renderer
	 * can skip hidden faces, applies tint colours and darkens faces by direction.
	 */
	private static void draw(BlockState state, PoseStack.Pose pose, VertexConsumer consumer, int light, int overlay) {
		if (state.m_60799_() != RenderShape.MODEL) return;
		Vector3f p = new Vector3f(), n = new Vector3f();
		for (Direction d : Direction.values()) {
			for (BakedQuad quad : MODEL.m_213637_(state, d, null)) {
				int[] data = quad.m_111303_();
				pose.m_252943_().transform(n.set(d.m_122429_(), d.m_122430_(), d.m_122431_()));
				for (int at = 0; at < data.length; at += 8) {
					pose.m_252922_().transformPosition(Float.intBitsToFloat(data[at]), Float.intBitsToFloat(data[at + 1]), Float.intBitsToFloat(data[at + 2]), p);
					consumer.m_5954_(p.x, p.y, p.z, 1, 1, 1, 1, Float.intBitsToFloat(data[at + 4]), Float.intBitsToFloat(data[at + 5]), overlay, light, n.x, n.y, n.z);
				}
			}
		}
	}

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
