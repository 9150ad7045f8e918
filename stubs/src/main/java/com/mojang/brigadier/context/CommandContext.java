// Stand-in for Brigadier's CommandContext: the source, the typed line and the parsed arguments by name.
package com.mojang.brigadier.context;

import java.util.HashMap;
import java.util.Map;

import com.mojang.brigadier.Command;

public class CommandContext<S> {
	private final S source;
	private final String input;
	private final Map<String, Object> arguments;
	private Command<S> command;

	public CommandContext(S source, String input) { this(source, input, new HashMap<>()); }
	private CommandContext(S source, String input, Map<String, Object> arguments) {
		this.source = source;
		this.input = input;
		this.arguments = arguments;
	}
	public S getSource() { return source; }
	public String getInput() { return input; }
	public Command<S> getCommand() { return command; }
	public void setCommand(Command<S> command) { this.command = command; }
	public void setArgument(String name, Object value) { arguments.put(name, value); }
	public CommandContext<S> copy() { return new CommandContext<>(source, input, new HashMap<>(arguments)); }

	public <V> V getArgument(String name, Class<V> type) {
		Object value = arguments.get(name);
		if (value == null) throw new IllegalArgumentException("No such argument '" + name + "' exists on this command");
		// A stored value of another type throws ClassCastException here, unlike Brigadier, which
		// throws IllegalArgumentException naming the defined type.
		return type.cast(value);
	}
}
