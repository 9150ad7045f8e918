// Stand-in for Minecraft's RotatedPillarBlock: a block (log, chain) along an axis.
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.properties.EnumProperty;

public class RotatedPillarBlock extends Block {
	public static final EnumProperty<Direction.Axis> f_55923_ = EnumProperty.m_61587_("axis", Direction.Axis.class);

	public RotatedPillarBlock(Properties properties) { super(properties, f_55923_); m_49959_(m_49966_().m_61124_(f_55923_, Direction.Axis.Y)); }
}
