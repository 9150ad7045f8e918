// Stand-in for Minecraft's SynchedEntityData: an entity's synched values with dirty tracking.
package net.minecraft.network.syncher;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

import net.minecraft.world.entity.Entity;

public class SynchedEntityData {
	private static final Map<Class<?>, Integer> ID_POOL = new HashMap<>();
	private final Entity entity;
	private final Map<Integer, DataItem<?>> items = new TreeMap<>();
	private boolean dirty;

	public SynchedEntityData(Entity entity) { this.entity = entity; }
	public static synchronized <T> EntityDataAccessor<T> m_135353_(Class<? extends Entity> clazz, EntityDataSerializer<T> serializer) {
		int id = 0;
		if (ID_POOL.containsKey(clazz)) id = ID_POOL.get(clazz) + 1;
		else for (Class<?> c = clazz.getSuperclass(); c != null; c = c.getSuperclass()) if (ID_POOL.containsKey(c)) { id = ID_POOL.get(c) + 1; break; }
		if (id > 254) throw new IllegalArgumentException("Data value id is too big with " + id + "! (Max is 254)");
		ID_POOL.put(clazz, id);
		return serializer.m_135021_(id);
	}
	/**
	 * Unlike vanilla, an unregistered serializer is not rejected.
	 */
	public <T> void m_135372_(EntityDataAccessor<T> key, T value) {
		if (items.containsKey(key.m_135015_())) throw new IllegalArgumentException("Duplicate id value for " + key.m_135015_() + "!");
		items.put(key.m_135015_(), new DataItem<>(key, value));
	}
	@SuppressWarnings("unchecked")
	private <T> DataItem<T> item(EntityDataAccessor<T> key) {
		DataItem<T> item = (DataItem<T>) items.get(key.m_135015_());
		if (item == null) throw new IllegalArgumentException("Unknown data value " + key.m_135015_() + " for " + entity);
		return item;
	}
	public <T> T m_135370_(EntityDataAccessor<T> key) { return item(key).value; }
	public <T> void m_135381_(EntityDataAccessor<T> key, T value) {
		DataItem<T> item = item(key);
		// Unlike vanilla, the entity gets no update callback on a change.
		if (!Objects.equals(item.value, value)) { item.value = value; item.dirty = true; dirty = true; }
	}
	public boolean m_135352_() { return dirty; }
	/**
	 * Gives an empty list when nothing is dirty; vanilla returns null.
	 */
	public List<DataValue<?>> m_135378_() {
		List<DataValue<?>> out = new ArrayList<>();
		if (dirty) for (DataItem<?> item : items.values()) if (item.dirty) { item.dirty = false; out.add(item.value()); }
		dirty = false;
		return out;
	}
	/**
	 * Gives an empty list when all values are defaults; vanilla returns null.
	 */
	public List<DataValue<?>> m_252804_() {
		List<DataValue<?>> out = new ArrayList<>();
		for (DataItem<?> item : items.values()) if (!Objects.equals(item.value, item.initial)) out.add(item.value());
		return out;
	}
	public void m_135356_(List<DataValue<?>> values) { for (DataValue<?> v : values) assign(v); }
	@SuppressWarnings("unchecked")
	private <T> void assign(DataValue<T> v) { DataItem<T> item = (DataItem<T>) items.get(v.id()); if (item != null) item.value = v.value(); }

	private static final class DataItem<T> {
		final EntityDataAccessor<T> accessor;
		final T initial;
		T value;
		boolean dirty;

		DataItem(EntityDataAccessor<T> accessor, T value) { this.accessor = accessor; this.initial = value; this.value = value; }
		DataValue<T> value() { return new DataValue<>(accessor.m_135015_(), accessor.m_135016_(), value); }
	}

	public record DataValue<T>(int id, EntityDataSerializer<T> serializer, T value) {
	}
}
