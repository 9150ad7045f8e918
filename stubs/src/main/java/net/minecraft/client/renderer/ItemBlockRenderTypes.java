// Stand-in for Minecraft's ItemBlockRenderTypes: every block draws in the solid layer.
package net.minecraft.client.renderer;

import net.minecraft.world.level.block.state.BlockState;

public class ItemBlockRenderTypes {
	public static RenderType m_109282_(BlockState state) { return RenderType.m_110451_(); }
}
