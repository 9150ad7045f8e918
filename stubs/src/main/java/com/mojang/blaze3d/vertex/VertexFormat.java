// Stand-in for Minecraft's VertexFormat: only its size in bytes per vertex.
package com.mojang.blaze3d.vertex;

public class VertexFormat {
	private final int vertexSize;

	public VertexFormat(int vertexSize) { this.vertexSize = vertexSize; }
	public int m_86020_() { return vertexSize; }
}
