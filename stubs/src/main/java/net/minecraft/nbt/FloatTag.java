// Stand-in for Minecraft's FloatTag: an NBT float.
package net.minecraft.nbt;

public class FloatTag extends NumericTag {
	private final float value;

	private FloatTag(float value) { this.value = value; }
	/**
	 * Vanilla reuses one instance for zero; this always allocates.
	 */
	public static FloatTag m_128566_(float value) { return new FloatTag(value); }
	@Override public byte m_7060_() { return 5; }
	@Override public Number m_8103_() { return value; }
	@Override public String toString() { return value + "f"; }
}
