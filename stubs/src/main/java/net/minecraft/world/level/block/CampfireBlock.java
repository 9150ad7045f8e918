// Stand-in for Minecraft's CampfireBlock: a low block that may be lit.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

public class CampfireBlock extends Block {
	public static final BooleanProperty LIT = BooleanProperty.m_61465_("lit");

	/**
	 * Only the lit property is defined here; vanilla campfires also have facing, signal_fire and
	 * waterlogged.
	 */
	public CampfireBlock(Properties properties) { super(properties, LIT); }
	public static boolean m_51319_(BlockState state) { return state.m_60734_() instanceof CampfireBlock && state.m_61143_(LIT); }
}
