// Stand-in for Minecraft's DamageSources: factories for common damage sources.
package net.minecraft.world.damagesource;

import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class DamageSources {
	private final RegistryAccess registries;

	public DamageSources(RegistryAccess registries) { this.registries = registries; }
	/**
	 * Builds a new source on each call, while vanilla returns one cached instance.
	 */
	public DamageSource m_269387_() { return new DamageSource(registries.m_175515_(Registries.f_268580_).m_246971_(ResourceKey.m_135785_(Registries.f_268580_, new ResourceLocation("in_fire")))); }
}
