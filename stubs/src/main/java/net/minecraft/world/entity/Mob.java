// Stand-in for Minecraft's Mob: a living entity steered by navigation, move and jump controls.
package net.minecraft.world.entity;

import java.util.function.Consumer;

import net.minecraft.world.entity.ai.control.JumpControl;
import net.minecraft.world.entity.ai.control.MoveControl;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.level.Level;

public abstract class Mob extends LivingEntity {
	// Host-only: runs for every mob on the server after its navigation picked where to go and before it moves.
	public static Consumer<Mob> beforeMove = mob -> {};
	private final MoveControl moveControl = new MoveControl(this);
	private final JumpControl jumpControl = new JumpControl(this);
	/**
	 * Always ground navigation here; Minecraft lets each mob kind create its own.
	 */
	private final PathNavigation navigation = new GroundPathNavigation(this);
	private LivingEntity target;

	protected Mob(EntityType<? extends Mob> type, Level level) { super(type, level); }
	public PathNavigation getNavigation() { return navigation; }
	public MoveControl getMoveControl() { return moveControl; }
	public JumpControl getJumpControl() { return jumpControl; }
	public LivingEntity getTarget() { return target; }
	public void m_6710_(LivingEntity target) { this.target = target; }
	@Override public void m_7910_(float speed) { super.m_7910_(speed); f_20902_ = speed; }
	@Override public void m_8107_() {
		if (m_6109_()) {
			navigation.m_7638_();
			beforeMove.accept(this);
			moveControl.m_8126_();
			jumpControl.m_8124_();
		}
		super.m_8107_();
	}
}
