// Stand-in for Minecraft's JumpControl: makes a mob jump on its next step.
package net.minecraft.world.entity.ai.control;

import net.minecraft.world.entity.Mob;

public class JumpControl {
	private final Mob mob;
	private boolean jump;

	public JumpControl(Mob mob) { this.mob = mob; }
	public void jump() { jump = true; }
	public void m_8124_() { mob.m_6862_(jump); jump = false; }
}
