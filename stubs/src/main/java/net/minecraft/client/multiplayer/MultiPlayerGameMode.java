// Stand-in for Minecraft's MultiPlayerGameMode: only the reach, longer in creative.
package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;

public class MultiPlayerGameMode {
	public float m_105286_() { LocalPlayer player = Minecraft.m_91087_().f_91074_; return player != null && player.m_7500_() ? 5.0F : 4.5F; }
}
