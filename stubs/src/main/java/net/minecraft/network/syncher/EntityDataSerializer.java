// Stand-in for Minecraft's EntityDataSerializer: how a synched value goes over the wire.
package net.minecraft.network.syncher;

import net.minecraft.network.FriendlyByteBuf;

public interface EntityDataSerializer<T> {
	void m_6856_(FriendlyByteBuf buf, T value);
	T m_6709_(FriendlyByteBuf buf);
	default EntityDataAccessor<T> m_135021_(int id) { return new EntityDataAccessor<>(id, this); }
}
