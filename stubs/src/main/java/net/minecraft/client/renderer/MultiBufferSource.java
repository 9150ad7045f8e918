// Stand-in for Minecraft's MultiBufferSource: a vertex consumer per render layer; Recorder keeps what is drawn.
package net.minecraft.client.renderer;

import java.util.LinkedHashMap;
import java.util.Map;

import com.mojang.blaze3d.vertex.VertexConsumer;

public interface MultiBufferSource {
	VertexConsumer m_6299_(RenderType type);

	class Recorder implements MultiBufferSource {
		public final Map<RenderType, VertexConsumer.Recorder> buffers = new LinkedHashMap<>();

		public int quads() { return buffers.values().stream().mapToInt(b -> b.vertices.size()).sum() / 4; }
		@Override public VertexConsumer m_6299_(RenderType type) { return buffers.computeIfAbsent(type, t -> new VertexConsumer.Recorder()); }
	}
}
