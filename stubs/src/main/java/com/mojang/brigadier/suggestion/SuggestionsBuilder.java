// Stand-in for Brigadier's SuggestionsBuilder: collects completions that replace the line from start on.
package com.mojang.brigadier.suggestion;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

public class SuggestionsBuilder {
	private final String input;
	private final int start;
	private final List<String> result = new ArrayList<>();

	public SuggestionsBuilder(String input, int start) {
		this.input = input;
		this.start = start;
	}
	public int getStart() { return start; }
	public String getRemaining() { return input.substring(start); }
	public SuggestionsBuilder createOffset(int start) { return new SuggestionsBuilder(input, start); }
	public SuggestionsBuilder suggest(String text) { if (!text.equals(getRemaining())) result.add(text); return this; }
	public Suggestions build() { return new Suggestions(start, result); }
	public CompletableFuture<Suggestions> buildFuture() { return CompletableFuture.completedFuture(build()); }
}
