// Stand-in for Minecraft's BiomeTags: vanilla biome tag keys.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.biome.Biome;

public final class BiomeTags {
	public static final TagKey<Biome> f_263839_ = TagKey.m_203882_(Registries.BIOME, new ResourceLocation("increased_fire_burnout"));
}
