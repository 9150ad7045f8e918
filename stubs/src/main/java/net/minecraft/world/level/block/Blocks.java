// Stand-in for Minecraft's Blocks: the vanilla blocks the code, its data and the stand-in game use, with vanilla's hardness, friction, shapes and sounds.
package net.minecraft.world.level.block;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockBehaviour.Properties;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class Blocks {
	public static final IntegerProperty LAYERS = IntegerProperty.m_61631_("layers", 1, 8);
	public static final Block f_50016_ = register("air", new Block(Properties.of().air()));
	public static final Block STONE = register("stone", new Block(Properties.of().strength(1.5F, 6.0F)));
	public static final Block COBBLESTONE = register("cobblestone", new Block(Properties.of().strength(2.0F, 6.0F)));
	public static final Block DIRT = register("dirt", new Block(Properties.of().strength(0.5F).sound(SoundType.GRAVEL)));
	public static final Block GRASS_BLOCK = register("grass_block", new Block(Properties.of().strength(0.6F).sound(SoundType.GRASS)));
	/**
	 * A plain block, so it does not fall as vanilla's sand does.
	 */
	public static final Block SAND = register("sand", new Block(Properties.of().strength(0.5F).sound(SoundType.SAND)));
	public static final Block BEDROCK = register("bedrock", new Block(Properties.of().strength(-1.0F, 3600000.0F)));
	public static final Block OBSIDIAN = register("obsidian", new Block(Properties.of().strength(50.0F, 1200.0F)));
	/**
	 * Plain blocks carrying a fluid state; vanilla's liquid blocks let the fluid flow by scheduled
	 * ticks.
	 */
	public static final Block WATER = register("water", new Block(Properties.of().fluid(Fluids.WATER).strength(100.0F)));
	public static final Block LAVA = register("lava", new Block(Properties.of().fluid(Fluids.LAVA).strength(100.0F)));
	/**
	 * A plain block; vanilla's ice melts under strong block light.
	 */
	public static final Block ICE = register("ice", new Block(Properties.of().strength(0.5F).friction(0.98F).sound(SoundType.GLASS).noOcclusion()));
	public static final Block GLASS = register("glass", new Block(Properties.of().strength(0.3F).sound(SoundType.GLASS).noOcclusion()));
	public static final Block OAK_PLANKS = register("oak_planks", new Block(Properties.of().strength(2.0F, 3.0F).sound(SoundType.WOOD)));
	public static final Block OAK_LOG = register("oak_log", new RotatedPillarBlock(Properties.of().strength(2.0F).sound(SoundType.WOOD)));
	public static final Block STRIPPED_OAK_LOG = register("stripped_oak_log", new RotatedPillarBlock(Properties.of().strength(2.0F).sound(SoundType.WOOD)));
	public static final Block OAK_LEAVES = register("oak_leaves", new Block(Properties.of().strength(0.2F).sound(SoundType.GRASS).noOcclusion()));
	public static final Block WHITE_WOOL = register("white_wool", new Block(Properties.of().strength(0.8F).sound(SoundType.WOOL)));
	public static final Block WHITE_CARPET = register("white_carpet", new Block(Properties.of().strength(0.1F).sound(SoundType.WOOL).shape(s -> box(0, 0, 0, 16, 1, 16))));
	public static final Block BLACK_CONCRETE = register("black_concrete", new Block(Properties.of().strength(1.8F)));
	public static final Block IRON_BLOCK = register("iron_block", new Block(Properties.of().strength(5.0F, 6.0F).sound(SoundType.METAL)));
	public static final Block CHAIN = register("chain", new RotatedPillarBlock(Properties.of().strength(5.0F, 6.0F).sound(SoundType.CHAIN).noOcclusion().shape(s -> switch (s.m_61143_(RotatedPillarBlock.f_55923_)) {
		case X -> box(0, 6.5, 6.5, 16, 9.5, 9.5);
		case Y -> box(6.5, 0, 6.5, 9.5, 16, 9.5);
		case Z -> box(6.5, 6.5, 0, 9.5, 9.5, 16);
	})));
	/**
	 * Plain blocks here; vanilla's unwaxed copper blocks age a stage at a time on random ticks.
	 */
	public static final Block COPPER_BLOCK = register("copper_block", copper());
	public static final Block EXPOSED_COPPER = register("exposed_copper", copper());
	public static final Block WEATHERED_COPPER = register("weathered_copper", copper());
	public static final Block OXIDIZED_COPPER = register("oxidized_copper", copper());
	public static final Block WAXED_COPPER_BLOCK = register("waxed_copper_block", copper());
	public static final Block WAXED_EXPOSED_COPPER = register("waxed_exposed_copper", copper());
	public static final Block WAXED_WEATHERED_COPPER = register("waxed_weathered_copper", copper());
	public static final Block WAXED_OXIDIZED_COPPER = register("waxed_oxidized_copper", copper());
	public static final Block CAMPFIRE = register("campfire", new CampfireBlock(Properties.of().strength(2.0F).sound(SoundType.WOOD).noOcclusion().blockEntity().shape(s -> box(0, 0, 0, 16, 7, 16))));
	public static final Block f_50083_ = register("fire", new FireBlock(Properties.of().noCollission().replaceable().strength(0.0F).sound(SoundType.WOOL).shape(s -> box(0, 0, 0, 16, 1, 16))));
	/**
	 * A plain block here; vanilla's soul fire is a fire block that deals double damage, survives
	 * only on soul-fire base blocks and never spreads.
	 */
	public static final Block SOUL_FIRE = register("soul_fire", new Block(Properties.of().noCollission().replaceable().strength(0.0F).sound(SoundType.WOOL).shape(s -> box(0, 0, 0, 16, 1, 16))));
	public static final Block SNOW = register("snow", new Block(Properties.of().strength(0.1F).sound(SoundType.SNOW).noOcclusion().shape(s -> box(0, 0, 0, 16, 2 * s.m_61143_(LAYERS), 16)).collisionShape(s -> box(0, 0, 0, 16, 2 * (s.m_61143_(LAYERS) - 1), 16)), LAYERS));

	static {
		FireBlock fire = (FireBlock) f_50083_;
		fire.m_53444_(OAK_PLANKS, 5, 20);
		fire.m_53444_(OAK_LOG, 5, 5);
		fire.m_53444_(STRIPPED_OAK_LOG, 5, 5);
		fire.m_53444_(OAK_LEAVES, 30, 60);
		fire.m_53444_(WHITE_WOOL, 30, 60);
		fire.m_53444_(WHITE_CARPET, 60, 20);
		CAMPFIRE.m_49959_(CAMPFIRE.m_49966_().m_61124_(CampfireBlock.LIT, true));
	}

	private static Block register(String id, Block block) { return Registry.m_122965_(BuiltInRegistries.f_256975_, new ResourceLocation(id), block); }
	private static Block copper() { return new Block(Properties.of().strength(3.0F, 6.0F).sound(SoundType.COPPER)); }
	private static VoxelShape box(double x1, double y1, double z1, double x2, double y2, double z2) { return Shapes.m_83048_(x1 / 16, y1 / 16, z1 / 16, x2 / 16, y2 / 16, z2 / 16); }
}
