// Stand-in for Minecraft's RenderType: a named render layer, compared by identity.
package net.minecraft.client.renderer;

public class RenderType {
	private static final RenderType SOLID = new RenderType("solid");
	private final String name;

	public RenderType(String name) { this.name = name; }
	public static RenderType m_110451_() { return SOLID; }
	@Override public String toString() { return name; }
}
