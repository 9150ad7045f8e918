// Stand-in for Minecraft's LongArrayTag: an NBT long array.
package net.minecraft.nbt;

import java.util.Arrays;

public class LongArrayTag implements Tag {
	private final long[] data;

	public LongArrayTag(long[] data) { this.data = data; }
	public long[] m_128851_() { return data; }
	@Override public byte m_7060_() { return 12; }
	@Override public Tag m_6426_() { return new LongArrayTag(data.clone()); }
	@Override public boolean equals(Object o) { return o instanceof LongArrayTag t && Arrays.equals(t.data, data); }
	@Override public int hashCode() { return Arrays.hashCode(data); }
	/**
	 * Prints [L;1, 2]; vanilla prints [L;1L,2L], with suffixes and no spaces.
	 */
	@Override public String toString() { return "[L;" + Arrays.toString(data).replaceAll("[\\[\\]]", "") + "]"; }
}
