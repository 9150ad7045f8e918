// Stand-in for Minecraft's BuiltInRegistries: blocks, items, fluids and entity types, plus the data-driven damage types and biomes.
package net.minecraft.core.registries;

import com.google.gson.JsonObject;

import java.util.List;
import java.util.Map;

import net.minecraft.core.DefaultedRegistry;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.GsonHelper;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;

public class BuiltInRegistries {
	/**
	 * Insertion-ordered map, so keys iterate in the order they were put; vanilla CompoundTag uses
	 * a HashMap with no set order.
	 */
	public static final DefaultedRegistry<Block> f_256975_ = new MappedRegistry<>(Registries.f_256747_, new ResourceLocation("air"), () -> Blocks.f_50016_.hashCode(), null);
	public static final DefaultedRegistry<Fluid> FLUID = new MappedRegistry<>(Registries.FLUID, new ResourceLocation("empty"), () -> Fluids.EMPTY.hashCode(), null);
	public static final DefaultedRegistry<Item> ITEM = new MappedRegistry<>(Registries.ITEM, new ResourceLocation("air"), Items::bootstrap, null);
	public static final DefaultedRegistry<EntityType<?>> ENTITY_TYPE = new MappedRegistry<>(Registries.ENTITY_TYPE, null, () -> EntityType.ARROW.hashCode(), null);
	/**
	 * Read from data/<ns>/damage_type/<path>.json on the class path, first match only, keeping
	 * just message_id and exhaustion; vanilla loads all fields from data packs.
	 */
	public static final Registry<DamageType> DAMAGE_TYPE = new MappedRegistry<>(Registries.f_268580_, null, null, id -> {
		List<JsonObject> json = GsonHelper.readAll("data/" + id.m_135827_() + "/damage_type/" + id.m_135815_() + ".json");
		return json.isEmpty() ? null : new DamageType(json.get(0).get("message_id").getAsString(), json.get(0).get("exhaustion").getAsFloat());
	});
	public static final Registry<Biome> BIOME = new MappedRegistry<>(Registries.BIOME, null, () -> Biome.PLAINS.hashCode(), null);
	/**
	 * Vanilla has no static RegistryAccess; it comes from a level or server.
	 */
	public static final RegistryAccess ACCESS = new RegistryAccess() {
		private final Map<ResourceKey<?>, Registry<?>> all = Map.of(Registries.f_256747_, f_256975_, Registries.FLUID, FLUID, Registries.ITEM, ITEM, Registries.ENTITY_TYPE, ENTITY_TYPE, Registries.f_268580_, DAMAGE_TYPE, Registries.BIOME, BIOME);
		@SuppressWarnings("unchecked")
		@Override public <E> Registry<E> m_175515_(ResourceKey<? extends Registry<? extends E>> key) {
			Registry<?> r = all.get(key);
			if (r == null) throw new IllegalStateException("Missing registry: " + key);
			return (Registry<E>) r;
		}
	};
}
