// Stand-in for Minecraft's MutableComponent: a literal or translatable text with appended siblings.
package net.minecraft.network.chat;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IllegalFormatException;
import java.util.List;
import java.util.Map;

import net.minecraft.util.GsonHelper;

public class MutableComponent implements Component {
	private static final Map<String, Map<String, String>> LANG = new HashMap<>();
	private final String text;
	private final Object[] args;
	private final List<Component> siblings = new ArrayList<>();

	MutableComponent(String text, Object[] args) { this.text = text; this.args = args; }
	public MutableComponent m_7220_(Component sibling) { siblings.add(sibling); return this; }
	public MutableComponent m_130946_(String text) { return m_7220_(Component.m_237113_(text)); }
	@Override public String getString() {
		StringBuilder out = new StringBuilder(args == null ? text : translate(text, args));
		for (Component c : siblings) out.append(c.getString());
		return out.toString();
	}
	private static String translate(String key, Object[] args) {
		String[] parts = key.split("\\.");
		String pattern = null;
		// Searches only the namespace in the key's second segment, then minecraft; vanilla uses
		// one table merged from all loaded language files.
		for (String ns : parts.length > 1 ? new String[] {parts[1], "minecraft"} : new String[] {"minecraft"}) if ((pattern = lang(ns).get(key)) != null) break;
		if (pattern == null) return key;
		Object[] shown = new Object[args.length];
		for (int i = 0; i < args.length; i++) shown[i] = args[i] instanceof Component c ? c.getString() : args[i];
		try { return String.format(pattern, shown); } catch (IllegalFormatException e) { return pattern; }
	}
	private static synchronized Map<String, String> lang(String ns) {
		return LANG.computeIfAbsent(ns, n -> {
			Map<String, String> m = new HashMap<>();
			for (JsonObject json : GsonHelper.readAll("assets/" + n + "/lang/en_us.json")) json.entrySet().forEach(e -> m.put(e.getKey(), e.getValue().getAsString()));
			return m;
		});
	}
	@Override public String toString() { return getString(); }
}
