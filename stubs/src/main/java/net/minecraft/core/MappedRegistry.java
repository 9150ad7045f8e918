// Stand-in for Minecraft's MappedRegistry: entries by id, filled on first use, optionally loaded from data files.
package net.minecraft.core;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class MappedRegistry<T> implements DefaultedRegistry<T>, HolderLookup<T> {
	private final ResourceKey<? extends Registry<T>> key;
	private final ResourceLocation defaultId;
	private final Runnable bootstrap;
	private final Function<ResourceLocation, T> loader;
	private final Map<ResourceLocation, T> byId = new LinkedHashMap<>();
	private final Map<T, ResourceLocation> byValue = new IdentityHashMap<>();
	private boolean booted;

	public MappedRegistry(ResourceKey<? extends Registry<T>> key, ResourceLocation defaultId, Runnable bootstrap, Function<ResourceLocation, T> loader) { this.key = key; this.defaultId = defaultId; this.bootstrap = bootstrap; this.loader = loader; }
	private void boot() { if (!booted) { booted = true; if (bootstrap != null) bootstrap.run(); } }
	public synchronized void register(ResourceLocation id, T value) {
		if (byId.containsKey(id)) throw new IllegalStateException("Duplicate id " + id + " in " + key.m_135782_());
		byId.put(id, value);
		// A value already under another id is accepted and re-keyed; the game's registry throws on
		// a duplicate value.
		byValue.put(value, id);
	}
	private synchronized T find(ResourceLocation id) {
		boot();
		T v = byId.get(id);
		if (v == null && loader != null && (v = loader.apply(id)) != null) register(id, v);
		return v;
	}
	@Override public ResourceKey<? extends Registry<T>> m_123023_() { return key; }
	@Override public T m_7745_(ResourceLocation id) { T v = id == null ? null : find(id); return v != null || defaultId == null ? v : byId.get(defaultId); }
	@Override public ResourceLocation m_7981_(T value) { boot(); ResourceLocation id = byValue.get(value); return id != null || defaultId == null ? id : defaultId; }
	/**
	 * Can load and register the id through the loader; the game's check only looks it up.
	 */
	@Override public boolean m_7804_(ResourceLocation id) { return find(id) != null; }
	@Override public Set<ResourceLocation> m_6566_() { boot(); return Collections.unmodifiableSet(byId.keySet()); }
	@Override public Holder.Reference<T> m_246971_(ResourceKey<T> k) { return m_254902_(k).orElseThrow(() -> new IllegalStateException("Missing key in " + key.m_135782_() + ": " + k.m_135782_())); }
	@Override public Optional<Holder.Reference<T>> m_254902_(ResourceKey<T> k) { T v = find(k.m_135782_()); return v == null ? Optional.empty() : Optional.of(new Holder.Reference<>(k, v)); }
	@Override public Iterator<T> iterator() { boot(); return Collections.unmodifiableCollection(byId.values()).iterator(); }
}
