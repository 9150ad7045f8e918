// Stand-in for Minecraft's EntityInLevelCallback: how an entity tells its level it moved or left.
package net.minecraft.world.level.entity;

import net.minecraft.world.entity.Entity;

public interface EntityInLevelCallback {
	EntityInLevelCallback f_156799_ = new EntityInLevelCallback() {
		@Override public void m_142044_() {}
		@Override public void m_142472_(Entity.RemovalReason reason) {}
	};

	void m_142044_();
	void m_142472_(Entity.RemovalReason reason);
}
