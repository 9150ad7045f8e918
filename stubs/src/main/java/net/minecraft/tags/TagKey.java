// Stand-in for Minecraft's TagKey: a named tag of a registry, its members read from data/<ns>/tags/<registry>/<path>.json on the class path.
package net.minecraft.tags;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.GsonHelper;

public final class TagKey<T> {
	private final ResourceKey<? extends Registry<T>> registry;
	private final ResourceLocation location;
	private Set<ResourceLocation> members;

	private TagKey(ResourceKey<? extends Registry<T>> registry, ResourceLocation location) { this.registry = registry; this.location = location; }
	public static <T> TagKey<T> m_203882_(ResourceKey<? extends Registry<T>> registry, ResourceLocation id) { return new TagKey<>(registry, id); }
	public ResourceLocation f_203868_() { return location; }
	/**
	 * Has no vanilla counterpart: vanilla resolves members through the registry, while this reads
	 * the data files on the first call and keeps them cached for good.
	 */
	public boolean contains(ResourceLocation id) {
		if (members == null) { Set<ResourceLocation> m = new HashSet<>(); collect(location, m, new HashSet<>()); members = m; }
		return members.contains(id);
	}
	private void collect(ResourceLocation tag, Set<ResourceLocation> out, Set<ResourceLocation> seen) {
		if (!seen.add(tag)) return;
		String dir = switch (registry.m_135782_().m_135815_()) { case "block", "item", "fluid", "entity_type", "game_event" -> registry.m_135782_().m_135815_() + "s"; default -> registry.m_135782_().m_135815_(); };
		for (JsonObject json : GsonHelper.readAll("data/" + tag.m_135827_() + "/tags/" + dir + "/" + tag.m_135815_() + ".json")) {
			if (json.has("replace") && json.get("replace").getAsBoolean()) out.clear();
			for (JsonElement e : json.getAsJsonArray("values")) {
				String v = e.isJsonObject() ? e.getAsJsonObject().get("id").getAsString() : e.getAsString();
				if (v.startsWith("#")) collect(new ResourceLocation(v.substring(1)), out, seen);
				else out.add(new ResourceLocation(v));
			}
		}
	}
	@Override public boolean equals(Object o) { return o instanceof TagKey<?> t && t.registry.equals(registry) && t.location.equals(location); }
	@Override public int hashCode() { return 31 * registry.hashCode() + location.hashCode(); }
	@Override public String toString() { return "TagKey[" + registry.m_135782_() + " / " + location + "]"; }
}
