// Stand-in for Minecraft's Player: abilities, messages, stats, mining speed and sneaking at edges.
package net.minecraft.world.entity.player;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.network.chat.Component;
import net.minecraft.stats.Stat;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public abstract class Player extends LivingEntity {
	private final String name;
	private final Abilities abilities = new Abilities();
	// Host-only: messages shown to this player, "chat: …" or "actionbar: …", for the game to print.
	public final List<String> messages = new ArrayList<>();
	// Host-only: stats awarded so far.
	public final Map<Stat<?>, Integer> stats = new LinkedHashMap<>();
	private float exhaustion;

	protected Player(Level level, String name) { super(EntityType.PLAYER, level); this.name = name; }
	public String m_6302_() { return name; }
	public Abilities m_150110_() { return abilities; }
	public boolean m_7500_() { return abilities.f_35937_; }
	public boolean m_7578_() { return false; }
	@Override public boolean m_6109_() { return m_7578_(); }
	public boolean m_36341_() { return m_6144_(); }
	/**
	 * Always true here; vanilla checks whether the block needs a proper tool.
	 */
	public boolean m_36298_(BlockState state) { return true; }
	/**
	 * No enchantment, haste or fatigue effects apply here, unlike vanilla's mining speed.
	 */
	public float m_36281_(BlockState state) {
		float speed = m_21205_().m_41691_(state);
		if (m_20069_()) speed /= 5.0F;
		if (!m_20096_()) speed /= 5.0F;
		return speed;
	}
	public void m_36399_(float amount) { if (!abilities.f_35934_) exhaustion += amount; }
	public float m_36324_() { return exhaustion; }
	public void m_36246_(Stat<?> stat) { stats.merge(stat, 1, Integer::sum); }
	public void displayClientMessage(Component message, boolean actionBar) { messages.add((actionBar ? "actionbar: " : "chat: ") + message.getString()); }
	@Override public boolean m_6469_(DamageSource source, float amount) { return !abilities.f_35934_ && super.m_6469_(source, amount); }
	/**
	 * Heals to full and keeps the player in the world; vanilla drops the inventory and leaves the
	 * player dead.
	 */
	@Override public void m_6667_(DamageSource source) { m_21153_(m_21233_()); messages.add("chat: " + name + " died (" + source + ")"); }
	/**
	 * Fixed 1.62 here; vanilla lowers eye height when crouching.
	 */
	@Override public float m_20192_() { return 1.62F; }
	@Override public void m_8119_() { tick(); }
	public void tick() { f_19794_ = m_5833_(); super.m_8119_(); }
	// Sneaking gets a rider off on the server, as vanilla's passenger tick does.
	@Override public void m_6083_() { if (!m_9236_().f_46443_ && m_6144_() && m_20159_()) { m_8127_(); m_20260_(false); } else super.m_6083_(); }
	@Override protected Vec3 maybeBackOffFromEdge(Vec3 move, MoverType type) {
		if (abilities.f_35935_ || move.f_82480_ > 0.0 || type != MoverType.SELF && type != MoverType.PLAYER || !m_6144_() || !isAboveGround()) return move;
		double dx = move.f_82479_, dz = move.f_82481_, step = 0.05, down = -m_274421_();
		while (dx != 0.0 && m_9236_().noCollision(this, m_20191_().m_82386_(dx, down, 0.0))) dx = dx < step && dx >= -step ? 0.0 : dx > 0.0 ? dx - step : dx + step;
		while (dz != 0.0 && m_9236_().noCollision(this, m_20191_().m_82386_(0.0, down, dz))) dz = dz < step && dz >= -step ? 0.0 : dz > 0.0 ? dz - step : dz + step;
		while (dx != 0.0 && dz != 0.0 && m_9236_().noCollision(this, m_20191_().m_82386_(dx, down, dz))) {
			dx = dx < step && dx >= -step ? 0.0 : dx > 0.0 ? dx - step : dx + step;
			dz = dz < step && dz >= -step ? 0.0 : dz > 0.0 ? dz - step : dz + step;
		}
		return new Vec3(dx, move.f_82480_, dz);
	}
	private boolean isAboveGround() { AABB box = m_20191_(); return m_20096_() || f_19789_ < m_274421_() && !m_9236_().noCollision(this, box.m_82386_(0.0, f_19789_ - m_274421_(), 0.0)); }
	@Override public String toString() { return name + super.toString(); }
}
