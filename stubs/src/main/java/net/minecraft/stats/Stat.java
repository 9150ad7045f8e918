// Stand-in for Minecraft's Stat: one statistic, e.g. a block mined.
package net.minecraft.stats;

public class Stat<T> {
	private final StatType<T> type;
	private final T value;

	Stat(StatType<T> type, T value) { this.type = type; this.value = value; }
	public T m_12867_() { return value; }
	@Override public String toString() { return type + ":" + value; }
}
