// Stand-in for Minecraft's NbtUtils: block states to and from NBT ({Name, Properties}).
package net.minecraft.nbt;

import net.minecraft.core.HolderGetter;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

public final class NbtUtils {
	public static BlockState m_247651_(HolderGetter<Block> blocks, CompoundTag tag) {
		// An unparsable name gives air here; vanilla parses it strictly and throws.
		ResourceLocation id = ResourceLocation.m_135820_(tag.m_128461_("Name"));
		if (id == null) return Blocks.f_50016_.m_49966_();
		Block block = blocks.m_254902_(ResourceKey.m_135785_(Registries.f_256747_, id)).map(h -> h.m_203334_()).orElse(null);
		if (block == null) return Blocks.f_50016_.m_49966_();
		BlockState state = block.m_49966_();
		CompoundTag props = tag.m_128469_("Properties");
		for (String key : props.m_128431_()) {
			Property<?> p = block.m_49965_().m_61081_(key);
			if (p != null) state = with(state, p, props.m_128461_(key));
		}
		return state;
	}
	private static <T extends Comparable<T>> BlockState with(BlockState state, Property<T> p, String value) { return p.m_6215_(value).map(v -> state.m_61124_(p, v)).orElse(state); }
	public static CompoundTag m_129202_(BlockState state) {
		CompoundTag tag = new CompoundTag();
		tag.m_128359_("Name", BuiltInRegistries.f_256975_.m_7981_(state.m_60734_()).toString());
		if (!state.m_61148_().isEmpty()) {
			CompoundTag props = new CompoundTag();
			state.m_61148_().forEach((p, v) -> props.m_128359_(p.m_61708_(), name(p, v)));
			tag.m_128365_("Properties", props);
		}
		return tag;
	}
	@SuppressWarnings("unchecked")
	private static <T extends Comparable<T>> String name(Property<T> p, Comparable<?> v) { return p.m_6940_((T) v); }
}
