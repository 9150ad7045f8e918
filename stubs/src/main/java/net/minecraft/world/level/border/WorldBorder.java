// Stand-in for Minecraft's WorldBorder: a border too far away to matter.
package net.minecraft.world.level.border;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class WorldBorder {
	public boolean m_187566_(Entity entity, AABB box) { return false; }
	public VoxelShape m_61946_() { return Shapes.m_83040_(); }
}
