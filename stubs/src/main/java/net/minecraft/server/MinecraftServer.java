// Stand-in for Minecraft's MinecraftServer: holds the levels and the player list.
package net.minecraft.server;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;

public class MinecraftServer {
	public final List<ServerLevel> f_129762_ = new ArrayList<>();
	private final PlayerList playerList = new PlayerList(this);

	public PlayerList m_6846_() { return playerList; }
	/**
	 * Returns the first level added as the overworld, and throws if there is none.
	 */
	public ServerLevel m_129783_() { return f_129762_.get(0); }
	public Iterable<ServerLevel> m_129785_() { return f_129762_; }
}
