// Stand-in for Minecraft's ParticleTypes: the particle kinds the code uses.
package net.minecraft.core.particles;

/**
 * None of these is registered, unlike vanilla; each only holds its name.
 */
public class ParticleTypes {
	public static final ParticleType<BlockParticleOption> f_123794_ = new ParticleType<>("minecraft:block") {};
	public static final SimpleParticleType f_123755_ = new SimpleParticleType("minecraft:large_smoke");
	public static final SimpleParticleType f_123761_ = new SimpleParticleType("minecraft:rain");
	public static final SimpleParticleType f_123769_ = new SimpleParticleType("minecraft:splash");
	public static final SimpleParticleType f_123777_ = new SimpleParticleType("minecraft:campfire_cosy_smoke");
	public static final SimpleParticleType f_123795_ = new SimpleParticleType("minecraft:bubble");
}
