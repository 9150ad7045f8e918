// Stand-in for Minecraft's PathNavigation: walks a mob straight toward a goal.
package net.minecraft.world.entity.ai.navigation;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;

public abstract class PathNavigation {
	protected final Mob mob;
	private Entity goal;
	private double speed;

	protected PathNavigation(Mob mob) { this.mob = mob; }
	public boolean m_5624_(Entity goal, double speed) { this.goal = goal; this.speed = speed; return goal != null; }
	public boolean isDone() { return goal == null; }
	public void m_26573_() { goal = null; }
	public void m_7638_() {
		if (goal == null) return;
		if (goal.m_213877_() || mob.m_20280_(goal) < 2.25) { goal = null; return; }
		// Heads straight at the goal; vanilla follows a computed path around blocks.
		mob.getMoveControl().setWantedPosition(goal.m_20185_(), goal.m_20186_(), goal.m_20189_(), speed);
	}
}
