// Stand-in for Minecraft's Fluid: a fluid type with one (source) state.
package net.minecraft.world.level.material;

import net.minecraft.world.level.block.state.StateDefinition;

public class Fluid {
	private final FluidState defaultState = new StateDefinition<Fluid, FluidState>(this, FluidState::new).m_61090_();

	public FluidState m_76145_() { return defaultState; }
	@Override public String toString() { return String.valueOf(net.minecraft.core.registries.BuiltInRegistries.FLUID.m_7981_(this)); }
}
