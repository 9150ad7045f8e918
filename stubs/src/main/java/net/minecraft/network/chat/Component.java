// Stand-in for Minecraft's Component: chat text, literal or translated through assets/<ns>/lang/en_us.json on the class path.
package net.minecraft.network.chat;

import com.mojang.brigadier.Message;

public interface Component extends Message {
	static MutableComponent m_237113_(String text) { return new MutableComponent(text, null); }
	static MutableComponent m_237115_(String key) { return new MutableComponent(key, new Object[0]); }
	static MutableComponent m_237110_(String key, Object... args) { return new MutableComponent(key, args); }
	@Override String getString();
}
