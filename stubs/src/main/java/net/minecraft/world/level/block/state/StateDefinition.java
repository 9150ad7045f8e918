// Stand-in for Minecraft's StateDefinition: every state of a block (or fluid), one per combination of property values.
package net.minecraft.world.level.block.state;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.world.level.block.state.properties.Property;

public class StateDefinition<O, S extends StateHolder<O, S>> {
	private final O owner;
	private final Map<String, Property<?>> properties = new LinkedHashMap<>();
	private final List<S> states = new ArrayList<>();

	public StateDefinition(O owner, Factory<O, S> factory, Property<?>... props) {
		this.owner = owner;
		// Properties keep the given order, and a repeated name silently replaces the earlier one;
		// Minecraft sorts them by name and rejects a duplicate.
		for (Property<?> p : props) properties.put(p.m_61708_(), p);
		List<Map<Property<?>, Comparable<?>>> combos = new ArrayList<>();
		combos.add(new LinkedHashMap<>());
		for (Property<?> p : props) {
			List<Map<Property<?>, Comparable<?>>> next = new ArrayList<>();
			for (Map<Property<?>, Comparable<?>> c : combos) for (Comparable<?> v : p.m_6908_()) { Map<Property<?>, Comparable<?>> m = new LinkedHashMap<>(c); m.put(p, v); next.add(m); }
			combos = next;
		}
		Map<Map<Property<?>, Comparable<?>>, S> table = new HashMap<>();
		for (Map<Property<?>, Comparable<?>> c : combos) { S s = factory.create(owner, c); table.put(c, s); states.add(s); }
		for (S s : states) s.table = table;
	}
	public O m_61091_() { return owner; }
	public S m_61090_() { return states.get(0); }
	public List<S> m_61056_() { return states; }
	public Property<?> m_61081_(String name) { return properties.get(name); }
	public Collection<Property<?>> m_61092_() { return properties.values(); }

	public interface Factory<O, S> {
		S create(O owner, Map<Property<?>, Comparable<?>> values);
	}
}
