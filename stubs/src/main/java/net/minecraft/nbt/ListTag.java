// Stand-in for Minecraft's ListTag: an NBT list whose elements share one type.
package net.minecraft.nbt;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

public class ListTag extends AbstractList<Tag> implements Tag {
	private final List<Tag> list = new ArrayList<>();
	private byte type;

	public byte m_7264_() { return type; }
	@Override public byte m_7060_() { return 9; }
	@Override public Tag get(int i) { return list.get(i); }
	@Override public int size() { return list.size(); }
	@Override public Tag set(int i, Tag t) { if (!accepts(t)) throw new UnsupportedOperationException("Trying to add tag of type " + t.m_7060_() + " to list of " + type); return list.set(i, t); }
	@Override public void add(int i, Tag t) { if (!accepts(t)) throw new UnsupportedOperationException("Trying to add tag of type " + t.m_7060_() + " to list of " + type); if (list.isEmpty()) type = t.m_7060_(); list.add(i, t); }
	@Override public Tag remove(int i) { Tag t = list.remove(i); if (list.isEmpty()) type = 0; return t; }
	private boolean accepts(Tag t) { return t.m_7060_() != 0 && (type == 0 || list.isEmpty() || type == t.m_7060_()); }
	public CompoundTag m_128728_(int i) { return i >= 0 && i < size() && get(i) instanceof CompoundTag c ? c : new CompoundTag(); }
	public double m_128772_(int i) { return i >= 0 && i < size() && get(i) instanceof DoubleTag d ? d.m_7061_() : 0.0; }
	public float m_128775_(int i) { return i >= 0 && i < size() && get(i) instanceof FloatTag f ? f.m_7057_() : 0.0F; }
	/**
	 * A non-string element gives "" here; vanilla returns that element's text form.
	 */
	public String m_128778_(int i) { return i >= 0 && i < size() && get(i) instanceof StringTag s ? s.m_7916_() : ""; }
	@Override public ListTag m_6426_() { ListTag copy = new ListTag(); for (Tag t : list) copy.add(t.m_6426_()); return copy; }
	/**
	 * Elements are joined by comma and space; vanilla prints commas only.
	 */
	@Override public String toString() { return list.toString(); }
}
