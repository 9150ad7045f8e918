// Stand-in for Minecraft's LongTag: an NBT long.
package net.minecraft.nbt;

public class LongTag extends NumericTag {
	private final long value;

	private LongTag(long value) { this.value = value; }
	/**
	 * Vanilla caches small values; this always allocates.
	 */
	public static LongTag m_128882_(long value) { return new LongTag(value); }
	@Override public byte m_7060_() { return 4; }
	@Override public Number m_8103_() { return value; }
	@Override public String toString() { return value + "L"; }
}
