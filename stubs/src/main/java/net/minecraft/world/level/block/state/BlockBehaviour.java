// Stand-in for Minecraft's BlockBehaviour: a block's settings (hardness, friction, sound, shapes, fluid) and the state queries built on them.
package net.minecraft.world.level.block.state;

import java.util.Map;
import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraft.tags.TagKey;
import net.minecraft.core.registries.BuiltInRegistries;

public abstract class BlockBehaviour {
	protected final Properties f_60439_;

	protected BlockBehaviour(Properties properties) { this.f_60439_ = properties; }
	public float m_155943_() { return f_60439_.destroyTime; }
	public float m_49958_() { return f_60439_.friction; }
	public float m_7325_() { return f_60439_.explosionResistance; }

	public static class Properties {
		float destroyTime;
		float explosionResistance;
		float friction = 0.6F;
		SoundType soundType = SoundType.STONE;
		boolean hasCollision = true;
		boolean canOcclude = true;
		boolean isAir;
		boolean replaceable;
		boolean blockEntity;
		Fluid fluid = Fluids.EMPTY;
		Function<BlockState, VoxelShape> shape = s -> Shapes.m_83144_();
		Function<BlockState, VoxelShape> collisionShape;

		public static Properties of() { return new Properties(); }
		public Properties strength(float destroyTime, float resistance) { this.destroyTime = destroyTime; this.explosionResistance = resistance; return this; }
		public Properties strength(float destroyTime) { return strength(destroyTime, destroyTime); }
		public Properties friction(float friction) { this.friction = friction; return this; }
		public Properties sound(SoundType soundType) { this.soundType = soundType; return this; }
		public Properties noCollission() { hasCollision = false; canOcclude = false; return this; }
		public Properties noOcclusion() { canOcclude = false; return this; }
		public Properties air() { isAir = true; return noCollission().replaceable().shape(s -> Shapes.m_83040_()); }
		public Properties replaceable() { replaceable = true; return this; }
		public Properties blockEntity() { blockEntity = true; return this; }
		public Properties fluid(Fluid fluid) { this.fluid = fluid; return noCollission().replaceable().shape(s -> Shapes.m_83040_()); }
		public Properties shape(Function<BlockState, VoxelShape> shape) { this.shape = shape; return this; }
		public Properties collisionShape(Function<BlockState, VoxelShape> shape) { this.collisionShape = shape; return this; }
	}

	public abstract static class BlockStateBase extends StateHolder<Block, BlockState> {
		protected BlockStateBase(Block owner, Map<Property<?>, Comparable<?>> values) { super(owner, values); }
		private Properties props() { return f_61112_.f_60439_; }
		public Block m_60734_() { return f_61112_; }
		public boolean m_60713_(Block block) { return f_61112_ == block; }
		public boolean m_60795_() { return props().isAir; }
		public RenderShape m_60799_() { return props().isAir || props().fluid != Fluids.EMPTY ? RenderShape.INVISIBLE : RenderShape.MODEL; }
		public boolean m_60804_(BlockGetter level, BlockPos pos) { return props().canOcclude && m_60808_(level, pos) == Shapes.m_83144_(); }
		/**
		 * Tests by reference, so only the object Shapes.m_83144_ returns counts as full, whereas
		 * Minecraft compares the shape's geometry with the whole cube.
		 */
		public boolean m_60838_(BlockGetter level, BlockPos pos) { return m_60812_(level, pos) == Shapes.m_83144_(); }
		/**
		 * The level and position are ignored, so the shape depends only on the state; Minecraft
		 * passes them to the block, whose shape can vary with position.
		 */
		public VoxelShape m_60808_(BlockGetter level, BlockPos pos) { return props().shape.apply((BlockState) this); }
		public VoxelShape m_60812_(BlockGetter level, BlockPos pos) { return !props().hasCollision ? Shapes.m_83040_() : props().collisionShape != null ? props().collisionShape.apply((BlockState) this) : m_60808_(level, pos); }
		public FluidState m_60819_() { return props().fluid.m_76145_(); }
		public SoundType m_60827_() { return props().soundType; }
		public boolean m_155947_() { return props().blockEntity; }
		public boolean m_247087_() { return props().replaceable; }
		public boolean m_204336_(TagKey<Block> tag) { return tag.contains(BuiltInRegistries.f_256975_.m_7981_(f_61112_)); }
		public float m_60800_(BlockGetter level, BlockPos pos) { return props().destroyTime; }
		public float m_60625_(Player player, BlockGetter level, BlockPos pos) {
			float hardness = m_60800_(level, pos);
			if (hardness == -1.0F) return 0.0F;
			return player.m_36281_((BlockState) this) / hardness / (player.m_36298_((BlockState) this) ? 30 : 100);
		}
		public float getShadeBrightness(BlockGetter level, BlockPos pos) { return m_60838_(level, pos) ? 0.2F : 1.0F; }
	}
}
