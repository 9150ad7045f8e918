// Stand-in for Minecraft's Holder: a registry entry with its key and tags.
package net.minecraft.core;

import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;

public interface Holder<T> {
	T m_203334_();
	boolean m_203656_(TagKey<T> tag);

	class Reference<T> implements Holder<T> {
		private final ResourceKey<T> key;
		private final T value;

		public Reference(ResourceKey<T> key, T value) { this.key = key; this.value = value; }
		public ResourceKey<T> m_205785_() { return key; }
		@Override public T m_203334_() { return value; }
		@Override public boolean m_203656_(TagKey<T> tag) { return tag.contains(key.m_135782_()); }
	}
}
