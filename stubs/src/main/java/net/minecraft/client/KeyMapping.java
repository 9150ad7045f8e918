// Stand-in for Minecraft's KeyMapping: a named key; the game drives it with setDown (a press also counts a click).
package net.minecraft.client;

import java.util.LinkedHashMap;
import java.util.Map;

import com.mojang.blaze3d.platform.InputConstants;

public class KeyMapping {
	public static final Map<String, KeyMapping> ALL = new LinkedHashMap<>();
	private final String name;
	private final InputConstants.Type type;
	private final int key;
	private final String category;
	private boolean down;
	private int clickCount;

	public KeyMapping(String name, InputConstants.Type type, int key, String category) {
		this.name = name;
		this.type = type;
		this.key = key;
		this.category = category;
		ALL.put(name, this);
	}
	public String getName() { return name; }
	public boolean m_90857_() { return down; }
	public boolean m_90859_() { if (clickCount == 0) return false; clickCount--; return true; }
	public void setDown(boolean down) { if (down && !this.down) clickCount++; this.down = down; }
}
