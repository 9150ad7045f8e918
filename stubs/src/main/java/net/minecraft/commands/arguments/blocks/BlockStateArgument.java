// Stand-in for Minecraft's BlockStateArgument: a block id from the block registry with optional [property=value,...].
package net.minecraft.commands.arguments.blocks;

import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

public class BlockStateArgument implements ArgumentType<BlockInput> {
	/**
	 * Ignores the build context; blocks come from the global registry, not from the context's
	 * lookup as in the game.
	 */
	public static BlockStateArgument m_234650_(CommandBuildContext context) { return new BlockStateArgument(); }
	public static BlockInput m_116123_(CommandContext<CommandSourceStack> context, String name) { return context.getArgument(name, BlockInput.class); }

	@Override
	public BlockInput parse(StringReader reader) throws CommandSyntaxException {
		int start = reader.getCursor();
		String id = readUntil(reader, "[ ");
		ResourceLocation location = ResourceLocation.m_135820_(id);
		if (location == null || !BuiltInRegistries.f_256975_.m_7804_(location)) {
			reader.setCursor(start);
			throw CommandSyntaxException.at(reader, "Unknown block type '" + id + "'");
		}
		Block block = BuiltInRegistries.f_256975_.m_7745_(location);
		BlockState state = block.m_49966_();
		// No block-entity data in braces is read here, unlike the game's parser.
		if (!reader.canRead() || reader.peek() != '[') return new BlockInput(state);
		reader.skip();
		while (true) {
			if (!reader.canRead()) throw CommandSyntaxException.at(reader, "Expected closing ] for block state properties");
			if (reader.peek() == ']') break;
			int at = reader.getCursor();
			String name = readUntil(reader, "=,] ");
			Property<?> property = block.m_49965_().m_61081_(name);
			if (property == null) {
				reader.setCursor(at);
				throw CommandSyntaxException.at(reader, "Block " + location + " does not have property '" + name + "'");
			}
			if (!reader.canRead() || reader.peek() != '=') throw CommandSyntaxException.at(reader, "Expected value for property '" + name + "' on block " + location);
			reader.skip();
			at = reader.getCursor();
			String value = readUntil(reader, ",] ");
			BlockState next = with(state, property, value);
			if (next == null) {
				reader.setCursor(at);
				throw CommandSyntaxException.at(reader, "Block " + location + " does not accept '" + value + "' for " + name + " property");
			}
			// A repeated property just overwrites the earlier value; the game's parser rejects it.
			state = next;
			if (reader.canRead() && reader.peek() == ',') reader.skip();
			else if (!reader.canRead() || reader.peek() != ']') throw CommandSyntaxException.at(reader, "Expected closing ] for block state properties");
		}
		reader.skip();
		return new BlockInput(state);
	}

	@Override
	public <S> CompletableFuture<Suggestions> listSuggestions(CommandContext<S> context, SuggestionsBuilder builder) {
		String typed = builder.getRemaining();
		// Only block ids are suggested, none after '['; the game also suggests properties and
		// values.
		if (typed.indexOf('[') < 0) {
			for (ResourceLocation id : BuiltInRegistries.f_256975_.m_6566_()) {
				String text = id.toString().startsWith("minecraft:") ? id.toString().substring(10) : id.toString();
				if (text.startsWith(typed) || id.toString().startsWith(typed)) builder.suggest(text);
			}
		}
		return builder.buildFuture();
	}

	private static String readUntil(StringReader reader, String stops) {
		int start = reader.getCursor();
		while (reader.canRead() && stops.indexOf(reader.peek()) < 0) reader.skip();
		return reader.getString().substring(start, reader.getCursor());
	}

	private static <T extends Comparable<T>> BlockState with(BlockState state, Property<T> property, String value) {
		Optional<T> parsed = property.m_6215_(value);
		return parsed.isPresent() ? state.m_61124_(property, parsed.get()) : null;
	}
}
