/*
 * Adds a holder reference and pin, release and state hooks to every arrow through StuckArrow, and
 * changes two parts of its tick. While group code holds an arrow, the head hook leaves it alone
 * until that holder is removed. Otherwise a pinned arrow is either handed to the group block that
 * BlockGroupEntity.stuckIn finds, on the side where f_46443_ is false, or passed to m_36799_ when
 * nothing around it holds it.
 */
package com.brarira.zarith.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.brarira.zarith.api.SolidCover;
import com.brarira.zarith.group.BlockGroupEntity;
import com.brarira.zarith.physics.StuckArrow;

import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(AbstractArrow.class)
public abstract class AbstractArrowMixin implements StuckArrow {

	@Shadow
	protected boolean f_36703_;

	@Shadow
	protected int f_36704_;

	@Shadow
	private BlockState f_36696_;

	/**
	 * Group block carrying this arrow, or null when free; cleared by zarith$release and by the
	 * tick head hook once the holder is removed.
	 */
	@Unique
	private BlockGroupEntity zarith$holder;

	@Shadow
	private void m_36799_() {
		throw new AssertionError();
	}

	@Override
	public BlockGroupEntity zarith$holder() {
		return zarith$holder;
	}

	@Override
	public void zarith$setHolder(BlockGroupEntity holder) {
		zarith$holder = holder;
	}

	@Override
	public boolean zarith$inGround() {
		return f_36703_;
	}

	@Override
	public void zarith$pin() {
		f_36703_ = true;
		((AbstractArrow) (Object) this).m_20256_(Vec3.f_82478_);
	}

	@Override
	public void zarith$release(Vec3 motion) {
		// Clearing the holder stops the head hook from returning early, so the arrow goes back
		// through the checks below.
		zarith$holder = null;
		f_36703_ = false;
		// Reset the in-ground lifetime counter.
		f_36704_ = 0;
		((AbstractArrow) (Object) this).m_20256_(motion);
	}

	/**
	 * Let the arrow's flight ray hit solids as well as blocks.
	 */
	@WrapOperation(
				method = "tick",
				at = @At(value = "INVOKE", target = "Lnet/minecraft/world/level/Level;clip(Lnet/minecraft/world/level/ClipContext;)Lnet/minecraft/world/phys/BlockHitResult;"))
	private BlockHitResult zarith$hitSolids(Level level, ClipContext context, Operation<BlockHitResult> original) {
		return SolidCover.clip(level, context.m_45702_(), context.m_45693_(), original.call(level, context));
	}

	@Inject(method = "tick", at = @At("HEAD"))
	private void zarith$stickInSolids(CallbackInfo ci) {
		AbstractArrow self = (AbstractArrow) (Object) this;
		// A live holder places the arrow itself, so none of the checks below run.
		if (zarith$holder != null) {
			if (!zarith$holder.m_213877_()) {
				return;
			}
			zarith$holder = null;
		}
		// Only an arrow with f_36703_ set, f_19794_ clear and an f_36696_ for which m_60795_ holds
		// goes on; any other arrow runs its normal tick untouched.
		if (!f_36703_ || self.f_19794_ || f_36696_ == null || !f_36696_.m_60795_()) {
			return;
		}
		if (!self.m_9236_().f_46443_) {
			// Already inside a group block: follow it like any other pin.
			BlockGroupEntity block = BlockGroupEntity.stuckIn(self);
			if (block != null) {
				block.attachArrow(self);
				return;
			}
		}
		if (self.m_9236_().m_8055_(self.m_20183_()).m_60795_()
					&& !SolidCover.overlaps(self.m_9236_(), self.m_20191_().m_82400_(0.06))) {
			// Nothing holds the arrow any more: drop back to flight rather
			// than pin to thin air.
			m_36799_();
		}
	}
}
