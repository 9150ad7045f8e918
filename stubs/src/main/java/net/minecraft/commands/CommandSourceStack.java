// Stand-in for Minecraft's CommandSourceStack: who runs a command (level, position, entity or none, permission level)
// and where its feedback and errors go.
package net.minecraft.commands;

import java.util.function.Supplier;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class CommandSourceStack {
	private static final SimpleCommandExceptionType NOT_PLAYER = new SimpleCommandExceptionType(() -> "A player is required to run this command here");
	private final ServerLevel level;
	private final Vec3 position;
	private final Entity entity;
	private final int permission;
	private final Sink sink;

	public interface Sink {
		void send(Component message, boolean failure);
	}

	public CommandSourceStack(ServerLevel level, Vec3 position, Entity entity, int permission, Sink sink) {
		this.level = level;
		this.position = position;
		this.entity = entity;
		this.permission = permission;
		this.sink = sink;
	}
	public boolean m_6761_(int level) { return permission >= level; }
	public Vec3 m_81371_() { return position; }
	public ServerLevel m_81372_() { return level; }
	public Entity m_81373_() { return entity; }
	public ServerPlayer m_81375_() throws CommandSyntaxException { if (entity instanceof ServerPlayer player) return player; throw NOT_PLAYER.create(); }
	public void m_81352_(Component message) { sink.send(message, true); }
	/**
	 * broadcastToOps is ignored and the supplier always runs; the game's class also tells
	 * operators when it is true, and skips silent sources.
	 */
	public void m_288197_(Supplier<Component> message, boolean broadcastToOps) { sink.send(message.get(), false); }
}
