// Stand-in for Minecraft's AbstractArrow: flies under gravity, sticks where its ray (Level.clip) hits a block, falls when that block goes.
package net.minecraft.world.entity.projectile;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

public abstract class AbstractArrow extends Projectile {
	protected boolean f_36703_;
	protected int f_36704_;
	private BlockState f_36696_;
	private int life;

	protected AbstractArrow(EntityType<? extends AbstractArrow> type, Level level) { super(type, level); }
	@Override protected void m_8097_() {}
	@Override public void m_8119_() { tick(); }
	public void tick() {
		super.m_8119_();
		Level level = m_9236_();
		BlockPos pos = m_20183_();
		BlockState state = level.m_8055_(pos);
		if (!state.m_60795_() && !f_19794_) {
			VoxelShape shape = state.m_60812_(level, pos);
			for (AABB box : shape.m_83299_()) if (box.m_82338_(pos).m_82390_(m_20182_())) { f_36703_ = true; break; }
		}
		if (f_36703_ && !f_19794_) {
			if (f_36696_ != state && shouldFall()) m_36799_();
			else if (!level.f_46443_ && ++life >= 1200) m_146870_();
			f_36704_++;
			return;
		}
		f_36704_ = 0;
		Vec3 from = m_20182_();
		Vec3 to = from.m_82549_(m_20184_());
		BlockHitResult hit = level.clip(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
		// Only blocks are hit; vanilla arrows also strike and damage entities in their path.
		if (hit.m_6662_() != HitResult.Type.MISS && !f_19794_) m_8060_(hit);
		Vec3 v = m_20184_();
		m_6034_(m_20185_() + v.f_82479_, m_20186_() + v.f_82480_, m_20189_() + v.f_82481_);
		if (!f_36703_) m_20334_(v.f_82479_ * (m_20069_() ? 0.6 : 0.99), v.f_82480_ * (m_20069_() ? 0.6 : 0.99) - 0.05, v.f_82481_ * (m_20069_() ? 0.6 : 0.99));
	}
	protected void m_8060_(BlockHitResult hit) {
		f_36696_ = m_9236_().m_8055_(hit.m_82425_());
		Vec3 v = hit.m_82450_().m_82546_(m_20182_());
		m_20256_(v);
		Vec3 back = v.m_82541_().m_82490_(0.05);
		m_20343_(m_20185_() - back.f_82479_, m_20186_() - back.f_82480_, m_20189_() - back.f_82481_);
		// Pitch is fixed at 1.0 here; vanilla randomises it around 1.2.
		m_9236_().m_6263_(null, m_20185_(), m_20186_(), m_20189_(), SoundEvents.ARROW_HIT, SoundSource.NEUTRAL, 1.0F, 1.0F);
		f_36703_ = true;
	}
	private void m_36799_() {
		f_36703_ = false;
		Vec3 v = m_20184_();
		m_20256_(v.m_82542_(f_19796_.m_188501_() * 0.2F, f_19796_.m_188501_() * 0.2F, f_19796_.m_188501_() * 0.2F));
		life = 0;
	}
	@Override public void m_6478_(MoverType type, Vec3 movement) { super.m_6478_(type, movement); if (type != MoverType.SELF && shouldFall()) m_36799_(); }
	private boolean shouldFall() { return f_36703_ && m_9236_().noCollision(this, new AABB(m_20182_(), m_20182_()).m_82400_(0.06)); }
	@Override protected void m_7378_(CompoundTag tag) { f_36703_ = tag.m_128471_("inGround"); life = tag.m_128451_("life"); if (tag.m_128441_("lastState")) f_36696_ = NbtUtils.m_247651_(m_9236_().m_246945_(Registries.f_256747_), tag.m_128469_("lastState")); }
	@Override protected void m_7380_(CompoundTag tag) { tag.m_128379_("inGround", f_36703_); tag.m_128405_("life", life); if (f_36696_ != null) tag.m_128365_("lastState", NbtUtils.m_129202_(f_36696_)); }
}
