// Stand-in for Brigadier's CommandDispatcher: holds the command tree, parses a typed line against it word by
// word, runs the deepest executes reached, and lists completions for the word being typed.
package com.mojang.brigadier;

import java.util.ArrayList;
import java.util.List;
import java.util.StringJoiner;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;

public class CommandDispatcher<S> {
	private final LiteralCommandNode<S> root = new LiteralCommandNode<>("", null, s -> true);

	public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
		LiteralCommandNode<S> node = command.build();
		root.addChild(node);
		return node;
	}
	public CommandNode<S> getRoot() { return root; }

	// Parses and runs one line (a leading '/' is skipped); returns the command's result.
	public int execute(String input, S source) throws CommandSyntaxException {
		CommandContext<S> context = parse(root, reader(input), new CommandContext<>(source, input));
		return context.getCommand().run(context);
	}

	// Completions for the last word of a partial line, from every branch the line so far can follow.
	public Suggestions getCompletionSuggestions(String input, S source) {
		List<Suggestions> found = new ArrayList<>();
		suggest(root, reader(input), new CommandContext<>(source, input), found);
		return Suggestions.merge(input, found);
	}

	private static StringReader reader(String input) {
		StringReader reader = new StringReader(input);
		// Brigadier's own dispatcher does not skip a slash; this one does.
		if (reader.canRead() && reader.peek() == '/') reader.skip();
		return reader;
	}

	// Tries the children in order (a literal matching the next word, else the arguments) and keeps the first branch
	// that reaches the end of the line at a node with a command; otherwise throws the error that got furthest.
	private CommandContext<S> parse(CommandNode<S> node, StringReader reader, CommandContext<S> context) throws CommandSyntaxException {
		if (!reader.canRead()) {
			if (node.getCommand() == null) throw CommandSyntaxException.at(reader, "Unknown or incomplete command");
			context.setCommand(node.getCommand());
			return context;
		}
		if (node != root) {
			if (reader.peek() != ' ') throw CommandSyntaxException.at(reader, "Expected whitespace to end one argument, but found trailing data");
			reader.skip();
		}
		int start = reader.getCursor();
		String word = reader.readUnquotedString();
		reader.setCursor(start);
		CommandNode<S> literal = node.getChild(word);
		List<CommandNode<S>> candidates = new ArrayList<>();
		if (literal instanceof LiteralCommandNode<S>) candidates.add(literal);
		else for (CommandNode<S> child : node.getChildren()) if (!(child instanceof LiteralCommandNode<S>)) candidates.add(child);
		CommandSyntaxException best = null;
		StringJoiner expected = new StringJoiner(", ");
		for (CommandNode<S> child : node.getChildren()) if (child.canUse(context.getSource())) expected.add(child.getUsageText());
		for (CommandNode<S> child : candidates) {
			if (!child.canUse(context.getSource())) continue;
			reader.setCursor(start);
			CommandContext<S> branch = context.copy();
			try {
				child.parse(reader, branch);
				return parse(child, reader, branch);
			} catch (CommandSyntaxException e) {
				if (best == null || e.getCursor() > best.getCursor()) best = e;
			}
		}
		reader.setCursor(start);
		if (best != null) throw best;
		if (word.isEmpty()) throw CommandSyntaxException.at(reader, "Unknown or incomplete command");
		throw CommandSyntaxException.at(reader, (node == root ? "Unknown command '" : "Unknown argument '") + word + "'" + (expected.length() > 0 ? ", expected " + expected : ""));
	}

	private void suggest(CommandNode<S> node, StringReader reader, CommandContext<S> context, List<Suggestions> found) {
		int start = reader.getCursor();
		for (CommandNode<S> child : node.getChildren()) {
			if (!child.canUse(context.getSource())) continue;
			reader.setCursor(start);
			CommandContext<S> branch = context.copy();
			boolean parsed;
			try {
				child.parse(reader, branch);
				parsed = true;
			} catch (CommandSyntaxException e) {
				parsed = false;
			}
			if (parsed && reader.canRead()) {
				if (reader.peek() != ' ') continue;
				reader.skip();
				suggest(child, reader, branch, found);
			} else {
				try {
					found.add(child.listSuggestions(branch, new SuggestionsBuilder(reader.getString(), start)).join());
				} catch (CommandSyntaxException e) {
					// a provider that cannot suggest here offers nothing
				}
			}
		}
	}
}
