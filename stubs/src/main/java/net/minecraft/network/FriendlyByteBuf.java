// Stand-in for Minecraft's FriendlyByteBuf: vanilla's varint/array encodings over a netty ByteBuf, plus the ByteBuf calls the code makes.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;

/**
 * Wraps a ByteBuf rather than extending it, so only the calls listed here exist and it cannot be
 * passed where a ByteBuf is expected.
 */
public class FriendlyByteBuf {
	private final ByteBuf source;

	public FriendlyByteBuf(ByteBuf source) { this.source = source; }
	public FriendlyByteBuf m_130130_(int v) {
		while ((v & -128) != 0) { source.writeByte(v & 127 | 128); v >>>= 7; }
		source.writeByte(v);
		return this;
	}
	public int m_130242_() {
		int v = 0, shift = 0;
		byte b;
		do {
			if (shift >= 35) throw new RuntimeException("VarInt too big");
			b = source.readByte();
			v |= (b & 127) << shift;
			shift += 7;
		} while ((b & 128) != 0);
		return v;
	}
	public FriendlyByteBuf m_130103_(long v) {
		while ((v & -128L) != 0L) { source.writeByte((int) (v & 127L) | 128); v >>>= 7; }
		source.writeByte((int) v);
		return this;
	}
	public long m_130258_() {
		long v = 0;
		int shift = 0;
		byte b;
		do {
			if (shift >= 70) throw new RuntimeException("VarLong too big");
			b = source.readByte();
			v |= (long) (b & 127) << shift;
			shift += 7;
		} while ((b & 128) != 0);
		return v;
	}
	public FriendlyByteBuf m_130089_(int[] a) { m_130130_(a.length); for (int v : a) m_130130_(v); return this; }
	public int[] m_130100_() {
		int n = m_130242_();
		// Throws a plain RuntimeException; vanilla throws netty's DecoderException, a subclass,
		// for an oversized length.
		if (n > readableBytes()) throw new RuntimeException("VarIntArray with size " + n + " is bigger than allowed " + readableBytes());
		int[] a = new int[n];
		for (int i = 0; i < n; i++) a[i] = m_130242_();
		return a;
	}
	public FriendlyByteBuf m_130091_(long[] a) { m_130130_(a.length); for (long v : a) source.writeLong(v); return this; }
	public long[] m_178381_() {
		int n = m_130242_();
		if (n > readableBytes() / 8) throw new RuntimeException("LongArray with size " + n + " is bigger than allowed " + readableBytes() / 8);
		long[] a = new long[n];
		for (int i = 0; i < n; i++) a[i] = source.readLong();
		return a;
	}
	public ByteBuf writeByte(int v) { return source.writeByte(v); }
	public byte readByte() { return source.readByte(); }
	public ByteBuf writeBoolean(boolean v) { return source.writeBoolean(v); }
	public boolean readBoolean() { return source.readBoolean(); }
	public ByteBuf writeShort(int v) { return source.writeShort(v); }
	public short readShort() { return source.readShort(); }
	public ByteBuf writeInt(int v) { return source.writeInt(v); }
	public int readInt() { return source.readInt(); }
	public ByteBuf writeLong(long v) { return source.writeLong(v); }
	public long readLong() { return source.readLong(); }
	public ByteBuf writeFloat(float v) { return source.writeFloat(v); }
	public float readFloat() { return source.readFloat(); }
	public ByteBuf writeDouble(double v) { return source.writeDouble(v); }
	public double readDouble() { return source.readDouble(); }
	public int readableBytes() { return source.readableBytes(); }
	public ByteBuf readBytes(byte[] dst) { return source.readBytes(dst); }
}
