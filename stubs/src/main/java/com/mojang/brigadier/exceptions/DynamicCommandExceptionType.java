// Stand-in for Brigadier's DynamicCommandExceptionType: an error whose message depends on one value.
package com.mojang.brigadier.exceptions;

import java.util.function.Function;

import com.mojang.brigadier.Message;
import com.mojang.brigadier.StringReader;

public class DynamicCommandExceptionType {
	private final Function<Object, Message> function;

	public DynamicCommandExceptionType(Function<Object, Message> function) { this.function = function; }
	public CommandSyntaxException create(Object arg) { return new CommandSyntaxException(function.apply(arg)); }
	public CommandSyntaxException createWithContext(StringReader reader, Object arg) { return new CommandSyntaxException(function.apply(arg), reader.getString(), reader.getCursor()); }
}
