// Stand-in for Minecraft's Zombie: a mob that walks toward the nearest player within 16 blocks.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class Zombie extends Mob {
	public Zombie(EntityType<? extends Zombie> type, Level level) { super(type, level); m_7910_(0.23F); f_20902_ = 0.0F; }
	@Override protected void m_8097_() {}
	@Override protected void m_7378_(net.minecraft.nbt.CompoundTag tag) {}
	@Override protected void m_7380_(net.minecraft.nbt.CompoundTag tag) {}
	@Override public void m_8107_() {
		if (m_6109_()) {
			Player near = null;
			// Nearest living player within 16 blocks (256 is 16 squared); vanilla zombies pick
			// targets through goals and follow range.
			for (Player p : m_9236_().m_6907_()) if (p.m_6084_() && !p.m_5833_() && m_20280_(p) < 256.0 && (near == null || m_20280_(p) < m_20280_(near))) near = p;
			m_6710_(near);
			if (near != null) getNavigation().m_5624_(near, 1.0);
		}
		super.m_8107_();
	}
}
