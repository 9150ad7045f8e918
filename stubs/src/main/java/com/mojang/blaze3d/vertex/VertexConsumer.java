// Stand-in for Minecraft's VertexConsumer: takes whole vertices; Recorder keeps them instead of drawing.
package com.mojang.blaze3d.vertex;

import java.util.ArrayList;
import java.util.List;

public interface VertexConsumer {
	/**
	 * Abstract here, whereas Minecraft's version is a default method that calls the per-element
	 * setters and then ends the vertex.
	 */
	void m_5954_(float x, float y, float z, float red, float green, float blue, float alpha, float u, float v, int overlay, int light, float normalX, float normalY, float normalZ);

	record Vertex(float x, float y, float z, float red, float green, float blue, float alpha, float u, float v, int overlay, int light, float normalX, float normalY, float normalZ) {}

	class Recorder implements VertexConsumer {
		public final List<Vertex> vertices = new ArrayList<>();

		@Override
		public void m_5954_(float x, float y, float z, float red, float green, float blue, float alpha, float u, float v, int overlay, int light, float normalX, float normalY, float normalZ) {
			vertices.add(new Vertex(x, y, z, red, green, blue, alpha, u, v, overlay, light, normalX, normalY, normalZ));
		}
	}
}
