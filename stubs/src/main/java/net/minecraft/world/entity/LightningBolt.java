// Stand-in for Minecraft's LightningBolt: a strike that lasts a moment.
package net.minecraft.world.entity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.Level;

public class LightningBolt extends Entity {
	public LightningBolt(EntityType<? extends LightningBolt> type, Level level) { super(type, level); }
	@Override protected void m_8097_() {}
	@Override protected void m_7378_(CompoundTag tag) {}
	@Override protected void m_7380_(CompoundTag tag) {}
	/**
	 * Only removes itself after a few ticks; vanilla's bolt also sets fires and strikes nearby
	 * entities.
	 */
	@Override public void m_8119_() { super.m_8119_(); if (f_19797_ > 2) m_146870_(); }
}
