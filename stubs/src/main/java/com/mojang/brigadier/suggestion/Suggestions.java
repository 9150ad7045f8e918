// Stand-in for Brigadier's Suggestions: completion texts that replace the line from start on.
package com.mojang.brigadier.suggestion;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.TreeSet;

public class Suggestions {
	private final int start;
	private final List<String> list;

	public Suggestions(int start, List<String> list) {
		this.start = start;
		this.list = List.copyOf(list);
	}
	public int getStart() { return start; }
	public List<String> getList() { return list; }
	public boolean isEmpty() { return list.isEmpty(); }

	// Joins completions from several nodes; ones starting later get the typed text between the starts put in front.
	public static Suggestions merge(String input, Collection<Suggestions> all) {
		int start = input.length();
		for (Suggestions s : all) if (!s.isEmpty()) start = Math.min(start, s.start);
		TreeSet<String> texts = new TreeSet<>();
		for (Suggestions s : all) for (String text : s.list) texts.add(input.substring(start, s.start) + text);
		return new Suggestions(start, new ArrayList<>(texts));
	}
}
