// Stand-in for Minecraft's ByteTag: an NBT byte.
package net.minecraft.nbt;

public class ByteTag extends NumericTag {
	private final byte value;

	private ByteTag(byte value) { this.value = value; }
	/**
	 * Vanilla caches all 256 values; this always allocates.
	 */
	public static ByteTag m_128266_(byte value) { return new ByteTag(value); }
	@Override public byte m_7060_() { return 1; }
	@Override public Number m_8103_() { return value; }
	@Override public String toString() { return value + "b"; }
}
