// Stand-in for Brigadier's CommandNode: one word of a command tree, with its children, command and requirement.
package com.mojang.brigadier.tree;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.function.Predicate;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

public abstract class CommandNode<S> {
	private final Map<String, CommandNode<S>> children = new LinkedHashMap<>();
	private final Predicate<S> requirement;
	private Command<S> command;

	protected CommandNode(Command<S> command, Predicate<S> requirement) {
		this.command = command;
		this.requirement = requirement;
	}
	public Command<S> getCommand() { return command; }
	public boolean canUse(S source) { return requirement.test(source); }
	public Collection<CommandNode<S>> getChildren() { return children.values(); }
	public CommandNode<S> getChild(String name) { return children.get(name); }

	// A child named like an existing one is merged into it, as registering the same root twice does.
	public void addChild(CommandNode<S> node) {
		CommandNode<S> old = children.putIfAbsent(node.getName(), node);
		if (old == null) return;
		if (node.command != null) old.command = node.command;
		for (CommandNode<S> child : node.getChildren()) old.addChild(child);
	}

	public abstract String getName();
	public abstract String getUsageText();
	public abstract void parse(StringReader reader, CommandContext<S> context) throws CommandSyntaxException;
	public abstract CompletableFuture<Suggestions> listSuggestions(CommandContext<S> context, SuggestionsBuilder builder) throws CommandSyntaxException;
}
