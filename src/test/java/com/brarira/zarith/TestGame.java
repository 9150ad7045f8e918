package com.brarira.zarith;

import com.brarira.stubs.game.StandInGame;
import com.brarira.zarith.core.jolt.ZarithJolt;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.entity.Entity;

import org.junit.jupiter.api.Assumptions;

/** The one game directory every test uses, so the Jolt native is extracted once, under it; and the game tests play in. */
public final class TestGame {
    /**
     * Resolved against the working directory once, when the class loads.
     */
    public static final Path DIR = Paths.get("target", "game").toAbsolutePath();

    private TestGame() {
    }

    /** Points Zarith at {@link #DIR} and loads Jolt; false where the native cannot load here. */
    public static boolean jolt() {
        // Zarith is pointed at DIR first, since the native is extracted under it.
        Zarith.init(DIR);
        return ZarithJolt.load();
    }

    /** A new stand-in game; the test is skipped where Jolt cannot load. */
    public static StandInGame start() {
        StandInGame game = new StandInGame(DIR, System.out);
        Assumptions.assumeTrue(ZarithJolt.isReady(), "Jolt is unavailable here");
        return game;
    }

    /** Types the lines into the game and returns what it printed meanwhile, joined by new lines. */
    public static String play(StandInGame game, String... lines) {
        // Messages from before this call are left out.
        int from = game.messages.size();
        for (String line : lines) {
            game.run(line);
        }
        // A view of the list, joined at once before the game prints more.
        List<String> said = game.messages.subList(from, game.messages.size());
        return String.join("\n", said);
    }

    /** The server's entities of a type, oldest first. */
    public static <T extends Entity> List<T> all(StandInGame game, Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Entity e : game.level.getAllEntities()) {
            if (type.isInstance(e)) found.add(type.cast(e));
        }
        return found;
    }
}
