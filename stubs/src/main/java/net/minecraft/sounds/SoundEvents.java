// Stand-in for Minecraft's SoundEvents: the sounds the code plays.
package net.minecraft.sounds;

import net.minecraft.resources.ResourceLocation;

public class SoundEvents {
	public static final SoundEvent f_11688_ = of("item.axe.strip");
	public static final SoundEvent f_144059_ = of("item.axe.scrape");
	public static final SoundEvent f_144060_ = of("item.axe.wax_off");
	public static final SoundEvent f_11874_ = of("item.firecharge.use");
	public static final SoundEvent f_11917_ = of("entity.generic.splash");
	public static final SoundEvent f_11936_ = of("block.fire.ambient");
	public static final SoundEvent f_11937_ = of("block.fire.extinguish");
	public static final SoundEvent f_11942_ = of("item.flintandsteel.use");
	public static final SoundEvent ARROW_HIT = of("entity.arrow.hit");

	/**
	 * Makes unregistered sounds, while vanilla registers each one in the sound event registry.
	 */
	public static SoundEvent of(String path) { return SoundEvent.m_262824_(new ResourceLocation(path)); }
}
