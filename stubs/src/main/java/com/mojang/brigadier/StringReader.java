// Stand-in for Brigadier's StringReader: a cursor over the typed line that argument types read from.
package com.mojang.brigadier;

import java.util.function.Function;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

public class StringReader {
	private final String string;
	private int cursor;

	public StringReader(String string) { this.string = string; }
	public String getString() { return string; }
	public int getCursor() { return cursor; }
	public void setCursor(int cursor) { this.cursor = cursor; }
	public boolean canRead() { return cursor < string.length(); }
	public char peek() { return string.charAt(cursor); }
	public void skip() { cursor++; }
	public String getRemaining() { return string.substring(cursor); }

	/**
	 * Takes every character up to the next space, unlike Brigadier, which stops at any character
	 * other than digits, letters, underscore, minus, dot or plus.
	 */
	public String readUnquotedString() {
		int start = cursor;
		while (canRead() && peek() != ' ') cursor++;
		return string.substring(start, cursor);
	}

	public int readInt() throws CommandSyntaxException { return readNumber("integer", Integer::parseInt); }
	public float readFloat() throws CommandSyntaxException { return readNumber("float", Float::parseFloat); }
	public double readDouble() throws CommandSyntaxException { return readNumber("double", Double::parseDouble); }

	private <T> T readNumber(String kind, Function<String, T> parse) throws CommandSyntaxException {
		int start = cursor;
		while (canRead() && (Character.isDigit(peek()) || peek() == '.' || peek() == '-')) cursor++;
		String number = string.substring(start, cursor);
		if (number.isEmpty()) throw CommandSyntaxException.at(this, "Expected " + kind);
		try {
			return parse.apply(number);
		} catch (NumberFormatException e) {
			cursor = start;
			throw CommandSyntaxException.at(this, "Invalid " + kind + " '" + number + "'");
		}
	}
}
