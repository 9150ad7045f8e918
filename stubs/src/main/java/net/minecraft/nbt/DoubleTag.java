// Stand-in for Minecraft's DoubleTag: an NBT double.
package net.minecraft.nbt;

public class DoubleTag extends NumericTag {
	private final double value;

	private DoubleTag(double value) { this.value = value; }
	/**
	 * Vanilla reuses one instance for zero; this always allocates.
	 */
	public static DoubleTag m_128500_(double value) { return new DoubleTag(value); }
	@Override public byte m_7060_() { return 6; }
	@Override public Number m_8103_() { return value; }
	@Override public String toString() { return value + "d"; }
}
