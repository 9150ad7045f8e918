// Stand-in for Minecraft's EntityDataSerializers: the serializers the code uses.
package net.minecraft.network.syncher;

import net.minecraft.network.FriendlyByteBuf;

/**
 * Vanilla registers each serializer under a network id; these are not registered.
 */
public class EntityDataSerializers {
	public static final EntityDataSerializer<Byte> f_135027_ = new EntityDataSerializer<>() {
		@Override public void m_6856_(FriendlyByteBuf buf, Byte v) { buf.writeByte(v); }
		@Override public Byte m_6709_(FriendlyByteBuf buf) { return buf.readByte(); }
	};
	public static final EntityDataSerializer<Integer> f_135028_ = new EntityDataSerializer<>() {
		@Override public void m_6856_(FriendlyByteBuf buf, Integer v) { buf.m_130130_(v); }
		@Override public Integer m_6709_(FriendlyByteBuf buf) { return buf.m_130242_(); }
	};
}
