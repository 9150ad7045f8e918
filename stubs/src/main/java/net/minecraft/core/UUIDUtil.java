// Stand-in for Minecraft's UUIDUtil: UUID <-> int[4].
package net.minecraft.core;

import java.util.UUID;

public final class UUIDUtil {
	public static int[] m_235881_(UUID u) { long m = u.getMostSignificantBits(), l = u.getLeastSignificantBits(); return new int[] {(int) (m >> 32), (int) m, (int) (l >> 32), (int) l}; }
	public static UUID m_235885_(int[] a) { return new UUID((long) a[0] << 32 | a[1] & 0xFFFFFFFFL, (long) a[2] << 32 | a[3] & 0xFFFFFFFFL); }
}
