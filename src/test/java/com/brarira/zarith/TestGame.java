package com.brarira.zarith;

import com.brarira.zarith.core.jolt.ZarithJolt;

import java.nio.file.Path;
import java.nio.file.Paths;

/** The one game directory every test uses, so the Jolt native is extracted once, under it. */
public final class TestGame {
    public static final Path DIR = Paths.get("target", "game").toAbsolutePath();

    private TestGame() {
    }

    /** Points Zarith at {@link #DIR} and loads Jolt; false where the native cannot load here. */
    public static boolean jolt() {
        Zarith.init(DIR);
        return ZarithJolt.load();
    }
}
