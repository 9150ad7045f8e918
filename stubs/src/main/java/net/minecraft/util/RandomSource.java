// Stand-in for Minecraft's RandomSource: a seeded java.util.Random behind vanilla's interface.
package net.minecraft.util;

import java.util.Random;

public interface RandomSource {
	/**
	 * java.util.Random allows concurrent use, while vanilla's legacy source can throw on it.
	 */
	static RandomSource m_216327_() { return m_216335_(new Random().nextLong()); }
	static RandomSource m_216335_(long seed) {
		Random r = new Random(seed);
		return new RandomSource() {
			@Override public double m_188500_() { return r.nextDouble(); }
			@Override public float m_188501_() { return r.nextFloat(); }
			@Override public int m_188503_(int bound) { return r.nextInt(bound); }
			@Override public void m_188584_(long s) { r.setSeed(s); }
		};
	}
	double m_188500_();
	float m_188501_();
	int m_188503_(int bound);
	void m_188584_(long seed);
}
