// Stand-in for Minecraft's FluidState: a fluid at a position; every non-empty fluid here is a still source.
package net.minecraft.world.level.material;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.StateHolder;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.Vec3;

public final class FluidState extends StateHolder<Fluid, FluidState> {
	public FluidState(Fluid owner, Map<Property<?>, Comparable<?>> values) { super(owner, values); }
	public Fluid m_76152_() { return f_61112_; }
	public boolean m_76178_() { return f_61112_ == Fluids.EMPTY; }
	public boolean m_76170_() { return !m_76178_(); }
	public float m_76182_() { return m_76178_() ? 0.0F : 8 / 9.0F; }
	public float m_76155_(BlockGetter level, BlockPos pos) { return m_76178_() ? 0.0F : level.m_6425_(pos.m_7494_()).m_76152_() == f_61112_ ? 1.0F : m_76182_(); }
	/**
	 * Always zero here; Minecraft derives the flow from the heights of neighbouring fluid.
	 */
	public Vec3 m_76179_(BlockGetter level, BlockPos pos) { return Vec3.f_82478_; }
	public boolean m_205070_(TagKey<Fluid> tag) { return tag.contains(BuiltInRegistries.FLUID.m_7981_(f_61112_)); }
}
