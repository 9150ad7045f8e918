// Stand-in for Minecraft's ServerPlayer: a player on the server.
package net.minecraft.server.level;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.player.Player;

public class ServerPlayer extends Player {
	public ServerPlayer(ServerLevel level, String name) { super(level, name); }
	public ServerLevel m_284548_() { return (ServerLevel) m_9236_(); }
	@Override protected void m_8097_() {}
	/**
	 * Unlike vanilla, reads and writes no player data.
	 */
	@Override protected void m_7378_(CompoundTag tag) {}
	@Override protected void m_7380_(CompoundTag tag) {}
}
