// Stand-in for Minecraft's LivingEntity: health, held items, movement input, jumping and walking with gravity and friction.
package net.minecraft.world.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public abstract class LivingEntity extends Entity {
	public float f_20900_;
	public float f_20901_;
	public float f_20902_;
	protected boolean jumping;
	public boolean f_20911_;
	private float health = 20.0F;
	private float speed = 0.1F;
	private ItemStack mainHand = ItemStack.f_41583_;
	private ItemStack offHand = ItemStack.f_41583_;

	protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) { super(type, level); m_274367_(0.6F); }
	public float m_21223_() { return health; }
	public void m_21153_(float health) { this.health = Mth.m_14036_(health, 0.0F, m_21233_()); }
	/**
	 * Fixed at 20 here, while vanilla reads maximum health from the entity's attribute.
	 */
	public float m_21233_() { return 20.0F; }
	@Override public boolean m_6084_() { return !m_213877_() && health > 0.0F; }
	/**
	 * No invulnerability ticks, armour or knockback apply here, so each call takes the full
	 * amount, unlike vanilla.
	 */
	@Override public boolean m_6469_(DamageSource source, float amount) {
		if (m_9236_().f_46443_ || !m_6084_()) return false;
		m_21153_(health - amount);
		if (health <= 0.0F) m_6667_(source);
		return true;
	}
	/**
	 * Removes the entity at once; vanilla first drops loot and keeps the body through a death
	 * animation before removal.
	 */
	public void m_6667_(DamageSource source) { m_142687_(RemovalReason.KILLED); }
	@Override public boolean m_6087_() { return !m_213877_(); }
	@Override public boolean m_6094_() { return m_6084_(); }
	@Override public float m_20192_() { return getBbHeight() * 0.85F; }

	// Items
	public ItemStack m_21120_(InteractionHand hand) { return hand == InteractionHand.MAIN_HAND ? mainHand : offHand; }
	public void m_21008_(InteractionHand hand, ItemStack stack) { if (hand == InteractionHand.MAIN_HAND) mainHand = stack; else offHand = stack; }
	public ItemStack m_21205_() { return mainHand; }
	public ItemStack m_21206_() { return offHand; }
	public void m_21011_(InteractionHand hand, boolean updateSelf) { f_20911_ = true; }
	public void m_6674_(InteractionHand hand) { m_21011_(hand, false); }
	public void m_21190_(InteractionHand hand) { m_9236_().effects.add("item broke in " + this + "'s " + hand); }
	public boolean m_6117_() { return false; }

	// Movement
	public void m_6862_(boolean jumping) { this.jumping = jumping; }
	public float m_6113_() { return speed; }
	public void m_7910_(float speed) { this.speed = speed; }
	/**
	 * A fixed 0.42 upward speed with no sprint boost or block jump factor, unlike vanilla's jump.
	 */
	protected void m_6135_() { Vec3 v = m_20184_(); m_20334_(v.f_82479_, 0.42, v.f_82481_); }
	@Override public void m_8119_() { super.m_8119_(); m_8107_(); }
	public void m_8107_() {
		if (!m_6109_()) return;
		if (jumping && m_20096_() && !m_20069_()) m_6135_();
		else if (jumping && m_20069_()) m_5997_(0.0, 0.04, 0.0);
		f_20900_ *= 0.98F;
		f_20902_ *= 0.98F;
		m_7023_(new Vec3(f_20900_, f_20901_, f_20902_));
	}
	public void m_7023_(Vec3 input) {
		if (m_20069_() || m_20077_()) {
			m_19920_(0.02F, input);
			m_6478_(MoverType.SELF, m_20184_());
			Vec3 v = m_20184_().m_82490_(m_20069_() ? 0.8 : 0.5);
			m_20334_(v.f_82479_, v.f_82480_ - 0.08 / 4.0, v.f_82481_);
			return;
		}
		BlockPos below = BlockPos.m_274561_(m_20185_(), m_20191_().f_82289_ - 0.5000001, m_20189_());
		float friction = m_20096_() ? m_9236_().m_8055_(below).m_60734_().m_49958_() : 1.0F;
		float drag = m_20096_() ? friction * 0.91F : 0.91F;
		m_19920_(m_20096_() ? m_6113_() * (0.21600002F / (friction * friction * friction)) : 0.02F, input);
		m_6478_(MoverType.SELF, m_20184_());
		Vec3 v = m_20184_();
		m_20334_(v.f_82479_ * drag, (v.f_82480_ - 0.08) * 0.98, v.f_82481_ * drag);
	}
	public void m_19920_(float amount, Vec3 input) {
		double len = input.m_82556_();
		if (len < 1.0E-7) return;
		Vec3 v = (len > 1.0 ? input.m_82541_() : input).m_82490_(amount);
		float sin = Mth.m_14031_(m_146908_() * ((float) Math.PI / 180F)), cos = Mth.m_14089_(m_146908_() * ((float) Math.PI / 180F));
		m_20256_(m_20184_().m_82520_(v.f_82479_ * cos - v.f_82481_ * sin, v.f_82480_, v.f_82481_ * cos + v.f_82479_ * sin));
	}
}
