// Stand-in for Minecraft and its mod loader together: a console program that loads Zarith into one
// server level and its client mirror, and turns typed lines into commands and player actions.
package com.brarira.stubs.game;

import com.brarira.zarith.Zarith;
import com.brarira.zarith.core.jolt.ZarithJolt;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.file.Path;
import java.nio.file.Paths;

public class StandInGame {
	final PrintStream out;

	public StandInGame(Path gameDir, PrintStream out) {
		this.out = out;
		Zarith.init(gameDir);
		if (ZarithJolt.load()) out.println("Physics ready: Jolt " + ZarithJolt.versionString());
		else out.println("Physics unavailable: " + ZarithJolt.failureReason());
	}

	/** Runs one typed line; false once the game should stop. */
	public boolean run(String line) {
		line = line.trim();
		if (line.isEmpty()) return true;
		if (line.equals("quit")) return false;
		out.println("Unknown command: " + line);
		return true;
	}

	public static void main(String[] args) throws Exception {
		Path gameDir = Paths.get(args.length > 0 ? args[0] : "run").toAbsolutePath();
		StandInGame game = new StandInGame(gameDir, System.out);
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		System.out.print("> ");
		for (String line; (line = in.readLine()) != null && game.run(line); ) System.out.print("> ");
	}
}
