// Stand-in for Minecraft's Biome: only plains, where it rains.
package net.minecraft.world.level.biome;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

public final class Biome {
	public static final Biome PLAINS = Registry.m_122965_(BuiltInRegistries.BIOME, new ResourceLocation("plains"), new Biome(Precipitation.RAIN));
	private final Precipitation precipitation;

	private Biome(Precipitation precipitation) { this.precipitation = precipitation; }
	/**
	 * Ignores the position; vanilla gives snow where it is cold enough.
	 */
	public Precipitation m_264600_(BlockPos pos) { return precipitation; }

	public enum Precipitation { NONE, RAIN, SNOW }
}
