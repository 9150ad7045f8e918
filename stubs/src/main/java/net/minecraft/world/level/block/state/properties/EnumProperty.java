// Stand-in for Minecraft's EnumProperty: a property over an enum's constants, named in lower case.
package net.minecraft.world.level.block.state.properties;

import java.util.Collection;
import java.util.List;
import java.util.Locale;

public class EnumProperty<T extends Enum<T>> extends Property<T> {
	private final List<T> values;

	protected EnumProperty(String name, Class<T> clazz) { super(name, clazz); values = List.of(clazz.getEnumConstants()); }
	public static <T extends Enum<T>> EnumProperty<T> m_61587_(String name, Class<T> clazz) { return new EnumProperty<>(name, clazz); }
	@Override public Collection<T> m_6908_() { return values; }
	/**
	 * Vanilla uses the constant's getSerializedName instead.
	 */
	@Override public String m_6940_(T value) { return value.name().toLowerCase(Locale.ROOT); }
}
