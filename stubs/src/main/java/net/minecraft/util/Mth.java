// Stand-in for Minecraft's Mth: plain math helpers.
package net.minecraft.util;

public class Mth {
	public static double m_14008_(double v, double lo, double hi) { return v < lo ? lo : Math.min(v, hi); }
	public static float m_14036_(float v, float lo, float hi) { return v < lo ? lo : Math.min(v, hi); }
	public static int m_14045_(int v, int lo, int hi) { return Math.min(Math.max(v, lo), hi); }
	/**
	 * Uses exact Math.sin and Math.cos here, where vanilla reads a lookup table, so the values
	 * differ slightly.
	 */
	public static float m_14031_(float a) { return (float) Math.sin(a); }
	public static float m_14089_(float a) { return (float) Math.cos(a); }
	public static boolean m_14082_(double a, double b) { return Math.abs(b - a) < 1.0E-5; }
	public static int m_14107_(double v) { return (int) Math.floor(v); }
	public static int m_14143_(float v) { return (int) Math.floor(v); }
	public static int m_14165_(double v) { return (int) Math.ceil(v); }
	public static float m_14116_(float v) { return (float) Math.sqrt(v); }
	public static double m_14136_(double y, double x) { return Math.atan2(y, x); }
}
