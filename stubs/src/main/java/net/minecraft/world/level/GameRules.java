// Stand-in for Minecraft's GameRules: the boolean rules the code and the game read.
package net.minecraft.world.level;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.server.MinecraftServer;

public class GameRules {
	public static final Key<BooleanValue> f_46131_ = new Key<>("doFireTick", true);
	private final Map<Key<?>, BooleanValue> rules = new HashMap<>();

	public BooleanValue m_46170_(Key<BooleanValue> key) { return rules.computeIfAbsent(key, k -> new BooleanValue(key.initial)); }
	public boolean m_46207_(Key<BooleanValue> key) { return m_46170_(key).m_46223_(); }

	public static final class Key<T extends Value<T>> {
		private final String id;
		private final boolean initial;

		Key(String id, boolean initial) { this.id = id; this.initial = initial; }
		@Override public String toString() { return id; }
	}

	public abstract static class Value<T extends Value<T>> {
	}

	public static class BooleanValue extends Value<BooleanValue> {
		private boolean value;

		BooleanValue(boolean value) { this.value = value; }
		public boolean m_46223_() { return value; }
		/**
		 * Ignores the server; vanilla also runs the rule's change callback with it.
		 */
		public void m_46246_(boolean value, MinecraftServer server) { this.value = value; }
	}
}
