// Stand-in for Minecraft's MoveControl: turns a mob toward where it wants to go and sets its speed.
package net.minecraft.world.entity.ai.control;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.Mob;

public class MoveControl {
	private final Mob mob;
	private double wantedX, wantedY, wantedZ, speedModifier;
	private boolean moveTo, jumpingUp;

	public MoveControl(Mob mob) { this.mob = mob; }
	public boolean hasWanted() { return moveTo; }
	public double getWantedX() { return wantedX; }
	public double getWantedY() { return wantedY; }
	public double getWantedZ() { return wantedZ; }
	public void setWantedPosition(double x, double y, double z, double speed) { wantedX = x; wantedY = y; wantedZ = z; speedModifier = speed; if (!jumpingUp) moveTo = true; }
	public void m_8126_() {
		if (jumpingUp) { mob.m_7910_((float) (speedModifier * mob.m_6113_())); if (mob.m_20096_()) jumpingUp = false; return; }
		if (!moveTo) { mob.f_20902_ = 0.0F; return; }
		moveTo = false;
		double dx = wantedX - mob.m_20185_(), dy = wantedY - mob.m_20186_(), dz = wantedZ - mob.m_20189_();
		if (dx * dx + dy * dy + dz * dz < 2.5E-7) { mob.f_20902_ = 0.0F; return; }
		// Snaps straight to the new yaw; vanilla turns at most 90 degrees a step.
		mob.m_146922_((float) (Mth.m_14136_(dz, dx) * 180.0 / Math.PI) - 90.0F);
		// Uses a fixed 0.23 base instead of the mob's movement-speed attribute as vanilla does.
		mob.m_7910_((float) (speedModifier * 0.23));
		if (dy > mob.m_274421_() && dx * dx + dz * dz < Math.max(1.0F, mob.getBbWidth())) { mob.getJumpControl().jump(); jumpingUp = true; }
	}
}
