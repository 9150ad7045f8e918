// Stand-in for Minecraft's Vec3Argument: a position; whole absolute x and z are centred on their block.
package net.minecraft.commands.arguments.coordinates;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.world.phys.Vec3;

public class Vec3Argument implements ArgumentType<Coordinates> {
	public static Vec3Argument m_120841_() { return new Vec3Argument(); }
	public static Vec3 m_120844_(CommandContext<CommandSourceStack> context, String name) { return context.getArgument(name, Coordinates.class).position(context.getSource()); }
	@Override public Coordinates parse(StringReader reader) throws CommandSyntaxException { return Coordinates.parse(reader, true, false); }
}
