// Stand-in for Minecraft's DefaultVertexFormat: BLOCK is position, colour, uv, light and normal in 32 bytes (8 ints).
package com.mojang.blaze3d.vertex;

public class DefaultVertexFormat {
	public static final VertexFormat f_85811_ = new VertexFormat(32);
}
