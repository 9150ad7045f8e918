// Stand-in for Minecraft's ParticleType: a named kind of particle.
package net.minecraft.core.particles;

public abstract class ParticleType<T extends ParticleOptions> {
	private final String name;

	protected ParticleType(String name) { this.name = name; }
	@Override public String toString() { return name; }
}
