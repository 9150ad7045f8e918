// Stand-in for Brigadier's CommandSyntaxException: a command error, with where in the line it happened when known.
package com.mojang.brigadier.exceptions;

import com.mojang.brigadier.Message;
import com.mojang.brigadier.StringReader;

public class CommandSyntaxException extends Exception {
	private final Message message;
	private final String input;
	private final int cursor;

	public CommandSyntaxException(Message message) { this(message, null, -1); }
	public CommandSyntaxException(Message message, String input, int cursor) {
		// Records no stack trace, while Brigadier records one by default.
		super(null, null, false, false);
		this.message = message;
		this.input = input;
		this.cursor = cursor;
	}
	public static CommandSyntaxException at(StringReader reader, String message) { return new CommandSyntaxException(() -> message, reader.getString(), reader.getCursor()); }
	public Message getRawMessage() { return message; }
	public String getInput() { return input; }
	public int getCursor() { return cursor; }

	@Override
	public String getMessage() {
		if (input == null || cursor < 0) return message.getString();
		int at = Math.min(cursor, input.length());
		return message.getString() + " at position " + cursor + ": " + (at > 10 ? "..." : "") + input.substring(Math.max(0, at - 10), at) + "<--[HERE]";
	}
}
