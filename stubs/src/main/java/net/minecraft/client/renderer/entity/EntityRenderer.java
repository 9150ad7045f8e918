// Stand-in for Minecraft's EntityRenderer: draws one kind of entity. The game calls render(), which lights the entity where it stands
// (sky light through getSkyLightLevel) and calls m_7392_ with the pose at its interpolated position (world coordinates); m_5523_ culls.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;

public abstract class EntityRenderer<T extends Entity> {
	public void render(T entity, float partialTick, PoseStack poseStack, MultiBufferSource buffers) {
		BlockPos pos = entity.m_20183_();
		poseStack.m_85836_();
		poseStack.m_85837_(entity.f_19854_ + (entity.m_20185_() - entity.f_19854_) * partialTick, entity.f_19855_ + (entity.m_20186_() - entity.f_19855_) * partialTick,
			entity.f_19856_ + (entity.m_20189_() - entity.f_19856_) * partialTick);
		m_7392_(entity, entity.m_146908_(), partialTick, poseStack, buffers, getBlockLightLevel(entity, pos) << 4 | getSkyLightLevel(entity, pos) << 20);
		poseStack.m_85849_();
	}
	/**
	 * This ignores the camera arguments. Minecraft also checks the entity's render distance and
	 * grows the box by 0.5 before testing it.
	 */
	public boolean m_5523_(T entity, Frustum frustum, double camX, double camY, double camZ) { return frustum.m_113029_(entity.m_20191_()); }
	public void m_7392_(T entity, float yaw, float partialTick, PoseStack poseStack, MultiBufferSource buffers, int packedLight) {}
	protected int getBlockLightLevel(T entity, BlockPos pos) { return LevelRenderer.m_109541_(entity.m_9236_(), pos) >> 4 & 15; }
	protected int getSkyLightLevel(T entity, BlockPos pos) { return LevelRenderer.skyLight(entity.m_9236_(), pos); }
}
