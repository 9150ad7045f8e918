// Stand-in for Minecraft's ClientLevel: the client's copy of the level; the game mirrors the server's blocks and entities into it; faces shade by direction.
package net.minecraft.client.multiplayer;

import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;

public class ClientLevel extends Level {
	public ClientLevel() { super(true); }
	public float m_7717_(Direction direction, boolean shade) { return !shade ? 1.0F : switch (direction) { case DOWN -> 0.5F; case UP -> 1.0F; case NORTH, SOUTH -> 0.8F; default -> 0.6F; }; }
}
