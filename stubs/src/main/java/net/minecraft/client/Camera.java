// Stand-in for Minecraft's Camera: sits at the camera entity's eyes.
package net.minecraft.client;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class Camera {
	public Vec3 m_90583_() { Entity entity = Minecraft.m_91087_().m_91288_(); return entity != null ? entity.m_146892_() : Vec3.f_82478_; }
}
