// Stand-in for Minecraft's SheetedDecalTextureGenerator: the consumer for the block-breaking overlay; vertices pass through unchanged.
package com.mojang.blaze3d.vertex;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

public class SheetedDecalTextureGenerator implements VertexConsumer {
	private final VertexConsumer delegate;

	/**
	 * The two matrices and textureScale are ignored here, whereas Minecraft uses them to project
	 * each vertex position into overlay texture coordinates.
	 */
	public SheetedDecalTextureGenerator(VertexConsumer delegate, Matrix4f cameraPose, Matrix3f normalPose, float textureScale) { this.delegate = delegate; }
	@Override public void m_5954_(float x, float y, float z, float red, float green, float blue, float alpha, float u, float v, int overlay, int light, float normalX, float normalY, float normalZ) {
		delegate.m_5954_(x, y, z, red, green, blue, alpha, u, v, overlay, light, normalX, normalY, normalZ);
	}
}
