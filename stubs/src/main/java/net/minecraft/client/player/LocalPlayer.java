// Stand-in for Minecraft's LocalPlayer: the player on the client.
package net.minecraft.client.player;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.player.Player;

public class LocalPlayer extends Player {
	public LocalPlayer(ClientLevel level, String name) { super(level, name); }
	@Override public boolean m_7578_() { return true; }
	@Override protected void m_8097_() {}
	@Override protected void m_7378_(CompoundTag tag) {}
	@Override protected void m_7380_(CompoundTag tag) {}
}
