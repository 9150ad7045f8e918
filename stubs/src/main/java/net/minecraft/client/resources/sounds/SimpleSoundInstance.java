// Stand-in for Minecraft's SimpleSoundInstance: a sound at a position, kept as plain values.
package net.minecraft.client.resources.sounds;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

public class SimpleSoundInstance implements SoundInstance {
	public final SoundEvent sound;
	public final SoundSource source;
	public final float volume, pitch;
	public final double x, y, z;

	/**
	 * Ignores random, which the game's class keeps to pick sound variants.
	 */
	public SimpleSoundInstance(SoundEvent sound, SoundSource source, float volume, float pitch, RandomSource random, double x, double y, double z) {
		this.sound = sound;
		this.source = source;
		this.volume = volume;
		this.pitch = pitch;
		this.x = x;
		this.y = y;
		this.z = z;
	}
}
