// Stand-in for Minecraft's IntTag: an NBT int.
package net.minecraft.nbt;

public class IntTag extends NumericTag {
	private final int value;

	private IntTag(int value) { this.value = value; }
	/**
	 * Vanilla caches small values; this always allocates.
	 */
	public static IntTag m_128679_(int value) { return new IntTag(value); }
	@Override public byte m_7060_() { return 3; }
	@Override public Number m_8103_() { return value; }
	@Override public String toString() { return value + ""; }
}
