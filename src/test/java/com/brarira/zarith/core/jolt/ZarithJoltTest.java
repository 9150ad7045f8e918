/*
 * Checks that the native Jolt library is extracted under TestGame.DIR on first load and that a
 * later load succeeds without writing the file again.
 */
package com.brarira.zarith.core.jolt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brarira.zarith.TestGame;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

class ZarithJoltTest {
    @Test
    void loadsTheNativeOnceUnderTheGameDirectory() throws Exception {
        assertTrue(TestGame.jolt(), () -> "Jolt failed to load: " + ZarithJolt.failureReason());
        Path extracted = TestGame.DIR.resolve(".zarith/natives/" + ZarithJolt.JOLT_JNI_VERSION + "/libjoltjni.so");
        assertTrue(Files.size(extracted) > 0);
        assertTrue(ZarithJolt.isReady());
        assertFalse(ZarithJolt.versionString().isEmpty());

        // With the file deleted, a second load must still succeed and leave the file absent, so
        // nothing was extracted again.
        Files.delete(extracted);
        assertTrue(ZarithJolt.load());
        assertFalse(Files.exists(extracted), "a second load must not extract again");
        assertEquals(null, ZarithJolt.failureReason());
    }
}
