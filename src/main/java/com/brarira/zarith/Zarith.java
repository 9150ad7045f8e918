/*
 * Holds the mod's id and shared logger. At startup it hands the game directory to the physics
 * backend, and it builds resource locations in the mod's namespace.
 */
package com.brarira.zarith;

import com.brarira.zarith.core.jolt.ZarithJolt;

import java.nio.file.Path;

import net.minecraft.resources.ResourceLocation;

import org.slf4j.Logger;

public final class Zarith {
	public static final String MOD_ID = "zarith";

	public static final Logger LOGGER = ZarithJolt.LOGGER;

	private Zarith() {}

	public static void init(Path gameDirectory) {
		ZarithJolt.setGameDirectory(gameDirectory);
	}

	public static ResourceLocation id(String path) {
		return new ResourceLocation(MOD_ID, path);
	}
}
