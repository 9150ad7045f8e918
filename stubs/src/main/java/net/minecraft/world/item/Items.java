// Stand-in for Minecraft's Items: the tools the code checks for, and an item for every block that has one.
package net.minecraft.world.item;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

public class Items {
	public static final Item AIR = register("air", new BlockItem(Blocks.f_50016_));
	public static final Item IRON_AXE = register("iron_axe", new AxeItem(250, 6.0F));
	public static final Item FLINT_AND_STEEL = register("flint_and_steel", new FlintAndSteelItem());
	public static final Item FIRE_CHARGE = register("fire_charge", new FireChargeItem());
	public static final Item HONEYCOMB = register("honeycomb", new HoneycombItem());
	public static final Item ARROW = register("arrow", new Item(0));

	/**
	 * Vanilla declares each block item as a field; this gives a plain block item to every itemless
	 * block except air, fluids and fires.
	 */
	public static void bootstrap() {
		for (Block block : BuiltInRegistries.f_256975_) {
			ResourceLocation id = BuiltInRegistries.f_256975_.m_7981_(block);
			if (!BuiltInRegistries.ITEM.m_6566_().contains(id) && !block.m_49966_().m_60795_() && block.m_49966_().m_60819_().m_76178_() && !id.m_135815_().endsWith("fire")) register(id.m_135815_(), new BlockItem(block));
		}
	}
	private static Item register(String id, Item item) { return Registry.m_122965_(BuiltInRegistries.ITEM, new ResourceLocation(id), item); }
}
