// Stand-in for Minecraft's PlayerList: the players in the server's levels.
package net.minecraft.server.players;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

public class PlayerList {
	private final MinecraftServer server;

	public PlayerList(MinecraftServer server) { this.server = server; }
	/**
	 * Gathered from the levels on each call, while vanilla keeps its own list.
	 */
	public List<ServerPlayer> m_11314_() { List<ServerPlayer> out = new ArrayList<>(); for (ServerLevel l : server.m_129785_()) out.addAll(l.m_6907_()); return out; }
	public ServerPlayer m_11259_(UUID uuid) { for (ServerPlayer p : m_11314_()) if (p.m_20148_().equals(uuid)) return p; return null; }
}
