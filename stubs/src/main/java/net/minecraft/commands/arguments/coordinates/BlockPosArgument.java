// Stand-in for Minecraft's BlockPosArgument: a block position, which must be loaded and inside the world's height.
package net.minecraft.commands.arguments.coordinates;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

public class BlockPosArgument implements ArgumentType<Coordinates> {
	private static final SimpleCommandExceptionType NOT_LOADED = new SimpleCommandExceptionType(() -> "That position is not loaded");
	private static final SimpleCommandExceptionType OUT_OF_WORLD = new SimpleCommandExceptionType(() -> "That position is out of this world");

	public static BlockPosArgument m_118239_() { return new BlockPosArgument(); }

	public static BlockPos m_118242_(CommandContext<CommandSourceStack> context, String name) throws CommandSyntaxException {
		BlockPos pos = BlockPos.m_274446_(context.getArgument(name, Coordinates.class).position(context.getSource()));
		ServerLevel level = context.getSource().m_81372_();
		if (!level.m_7232_(pos.m_123341_() >> 4, pos.m_123343_() >> 4)) throw NOT_LOADED.create();
		// Only the build height is checked; the game's class also rejects x or z outside
		// ±30,000,000.
		if (pos.m_123342_() < level.m_141937_() || pos.m_123342_() >= level.m_151558_()) throw OUT_OF_WORLD.create();
		return pos;
	}

	@Override public Coordinates parse(StringReader reader) throws CommandSyntaxException { return Coordinates.parse(reader, false, true); }
}
