// Stand-in for Minecraft's ServerLevel: the server's level, with UUID lookup, typed entity queries and particles sent to players (recorded).
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.entity.EntityTypeTest;

public class ServerLevel extends Level {
	private final MinecraftServer server;
	private final ServerChunkCache chunkSource = new ServerChunkCache(this);

	public ServerLevel(MinecraftServer server) { super(false); this.server = server; server.f_129762_.add(this); }
	@Override public MinecraftServer m_7654_() { return server; }
	@Override public ServerChunkCache m_7726_() { return chunkSource; }
	@Override public List<ServerPlayer> m_6907_() { List<ServerPlayer> out = new ArrayList<>(); for (Entity e : getAllEntities()) if (e instanceof ServerPlayer p) out.add(p); return out; }
	public Entity m_8791_(UUID uuid) { for (Entity e : getAllEntities()) if (e.m_20148_().equals(uuid)) return e; return null; }
	public <T extends Entity> List<? extends T> m_143280_(EntityTypeTest<Entity, T> test, Predicate<? super T> filter) {
		List<T> out = new ArrayList<>();
		for (Entity e : getAllEntities()) { T t = test.m_141992_(e); if (t != null && filter.test(t)) out.add(t); }
		return out;
	}
	/**
	 * Only records a line and returns count, while vanilla sends packets to nearby players and
	 * returns how many of them received the particles.
	 */
	public <T extends ParticleOptions> int m_8767_(T particle, double x, double y, double z, int count, double dx, double dy, double dz, double speed) { effects.add(String.format("particles %dx %s at %.2f %.2f %.2f", count, particle, x, y, z)); return count; }
}
