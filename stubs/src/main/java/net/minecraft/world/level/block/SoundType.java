// Stand-in for Minecraft's SoundType: the sounds of a block.
package net.minecraft.world.level.block;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;

public class SoundType {
	public static final SoundType WOOD = of("wood");
	public static final SoundType GRAVEL = of("gravel");
	public static final SoundType GRASS = of("grass");
	public static final SoundType STONE = of("stone");
	public static final SoundType METAL = of("metal");
	public static final SoundType GLASS = of("glass");
	public static final SoundType WOOL = of("wool");
	public static final SoundType SAND = of("sand");
	public static final SoundType SNOW = of("snow");
	public static final SoundType CHAIN = of("chain");
	public static final SoundType COPPER = of("copper");
	private final float volume;
	private final float pitch;
	private final SoundEvent breakSound, stepSound, placeSound, hitSound, fallSound;

	public SoundType(float volume, float pitch, SoundEvent breakSound, SoundEvent stepSound, SoundEvent placeSound, SoundEvent hitSound, SoundEvent fallSound) {
		this.volume = volume; this.pitch = pitch; this.breakSound = breakSound; this.stepSound = stepSound; this.placeSound = placeSound; this.hitSound = hitSound; this.fallSound = fallSound;
	}
	/**
	 * Every constant gets volume 1, pitch 1 and the ids block.<name>.<event>, whereas Minecraft's
	 * METAL plays at pitch 1.5.
	 */
	private static SoundType of(String name) { String b = "block." + name + "."; return new SoundType(1.0F, 1.0F, SoundEvents.of(b + "break"), SoundEvents.of(b + "step"), SoundEvents.of(b + "place"), SoundEvents.of(b + "hit"), SoundEvents.of(b + "fall")); }
	public float m_56773_() { return volume; }
	public float m_56774_() { return pitch; }
	public SoundEvent m_56775_() { return breakSound; }
	public SoundEvent m_56776_() { return stepSound; }
	public SoundEvent m_56777_() { return placeSound; }
	public SoundEvent m_56778_() { return hitSound; }
	public SoundEvent m_56779_() { return fallSound; }
}
