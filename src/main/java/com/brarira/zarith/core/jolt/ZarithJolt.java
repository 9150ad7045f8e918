package com.brarira.zarith.core.jolt;

import com.github.stephengold.joltjni.JobSystem;
import com.github.stephengold.joltjni.JobSystemThreadPool;
import com.github.stephengold.joltjni.Jolt;
import com.github.stephengold.joltjni.TempAllocator;
import com.github.stephengold.joltjni.TempAllocatorImpl;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Loads the bundled jolt-jni natives and initializes JoltPhysics.
 *
 * <p>{@link #load()} catches every failure and returns {@code false} instead
 * of throwing: physics then stays unavailable. Callers must check
 * {@link #isReady()} and no-op their physics path otherwise.
 */
public final class ZarithJolt {

    public static final Logger LOGGER = LoggerFactory.getLogger("Zarith");

    /**
     * The Jolt version of the bundled natives; also names the extraction
     * folder.
     */
    public static final String JOLT_JNI_VERSION = "6.0.0";

    private static final String RESOURCE_ROOT = "com/github/stephengold/";
    private static final int TEMP_ALLOCATOR_BYTES = 32 * 1024 * 1024;

    private static volatile boolean attempted;
    private static volatile boolean ready;
    private static volatile String failureReason;
    private static volatile Path gameDirectory;
    private static TempAllocator sharedTempAllocator;
    private static JobSystem sharedJobSystem;

    private ZarithJolt() {
    }

    /**
     * {@code true} once JoltPhysics is initialized. Check this before touching
     * any Jolt class: it is also how physics degrades to a no-op on platforms
     * Zarith has no natives for.
     */
    public static boolean isReady() {
        return ready;
    }

    /**
     * Why {@link #load()} failed, or {@code null} if it succeeded or has not
     * run yet.
     */
    public static String failureReason() {
        return failureReason;
    }

    /**
     * Points native extraction at the game directory. A {@code null}
     * directory is ignored.
     */
    public static void setGameDirectory(Path directory) {
        if (directory != null) {
            gameDirectory = directory;
        }
    }

    /**
     * Loads the natives, registers the default allocator, installs the
     * trace callback and registers Jolt's types. Only the first call does
     * the work; every failure is logged and reported through the return value
     * instead of being thrown.
     *
     * @return whether Jolt is now {@linkplain #isReady() ready}
     */
    public static synchronized boolean load() {
        // Once a load has been tried, later calls only report the first result; a failed load is
        // never retried in this JVM.
        if (attempted) {
            return ready;
        }
        // Set before any work so that a throw partway through still counts as the one attempt.
        attempted = true;
        try {
            Platform platform = Platform.detect();
            if (platform == null) {
                return fail("no Jolt native is bundled for os.name=" +
                        System.getProperty("os.name") + " os.arch=" + System.getProperty("os.arch"));
            }
            // Try the stock native first; if it fails to link, retry with the
            // platform's "-compat" build when there is one.
            try {
                // System.load needs an absolute path to a real file, which is why the native is
                // first copied out of the jar.
                System.load(extract(platform).toAbsolutePath().toString());
            } catch (UnsatisfiedLinkError tooOld) {
                if (platform.fallback == null) {
                    // Rethrowing lands in the outer catch, which records the failure rather than
                    // letting it escape load().
                    throw tooOld; // no compat build for this platform to retry with
                }
                LOGGER.warn("Zarith: stock Jolt native failed to load ({}), trying the old-Linux build",
                        tooOld.getMessage());
                // From here on, platform names the compat build, so the ready log reports the
                // library that actually loaded.
                platform = platform.fallback;
                System.load(extract(platform).toAbsolutePath().toString());
            }
            // The native library is bound to this class's loader; if the
            // jolt-jni classes came from a different loader, refuse to go on.
            ClassLoader ours = ZarithJolt.class.getClassLoader();
            ClassLoader jolts = Jolt.class.getClassLoader();
            // If both loaders differ, Jolt's native methods would not link against the library
            // loaded here, so continuing would fail later.
            if (ours != jolts) {
                return fail("jolt-jni classes were loaded by " + jolts + " but the native library is bound to " + ours +
                        ". Another mod probably bundles its own jolt-jni; only Zarith may.");
            }
            Jolt.registerDefaultAllocator();
            Jolt.installDefaultTraceCallback();
            // Types are registered only after the factory exists; a false here leaves ready unset.
            if (!Jolt.newFactory()) {
                return fail("Jolt.newFactory() returned false");
            }
            Jolt.registerTypes();
            // Written only on full success; fail() writes false on every other path, so ready
            // never reports a half-initialized Jolt.
            ready = true;
            LOGGER.info("Zarith: Jolt physics ready ({}, {})", safeVersion(), platform.resourcePath);
            return true;
        } catch (Throwable t) { // UnsatisfiedLinkError, ExceptionInInitializerError, linkage errors...
            LOGGER.error("Zarith: failed to load the Jolt natives", t);
            return fail(t.getClass().getSimpleName() + ": " + t.getMessage());
        }
    }

    /**
     * Jolt's version string, or {@code "unavailable"} when physics is not
     * loaded.
     */
    public static String versionString() {
        // safeVersion is reached only after load succeeded, so Jolt classes are never touched on
        // an unsupported platform.
        return ready ? safeVersion() : "unavailable";
    }

    /**
     * The shared temp allocator, created lazily.
     */
    public static synchronized TempAllocator sharedTempAllocator() {
        requireReady();
        if (sharedTempAllocator == null) {
            // 32 * 1024 * 1024 = 33,554,432 bytes, created once and reused by every caller.
            sharedTempAllocator = new TempAllocatorImpl(TEMP_ALLOCATOR_BYTES);
        }
        return sharedTempAllocator;
    }

    /**
     * The shared job system, created lazily with half the available
     * processors as threads (at least 1, at most 4).
     */
    public static synchronized JobSystem sharedJobSystem() {
        requireReady();
        if (sharedJobSystem == null) {
            // Example: 16 processors gives 16 / 2 = 8, capped to 4; 1 processor gives 0, raised to
            // 1.
            int threads = Math.max(1, Math.min(4, Runtime.getRuntime().availableProcessors() / 2));
            // Created once; every caller shares the same thread pool.
            sharedJobSystem = new JobSystemThreadPool(2048, 8, threads);
        }
        return sharedJobSystem;
    }

    private static void requireReady() {
        if (!ready) {
            throw new IllegalStateException("Jolt is not loaded: call ZarithJolt.load() first");
        }
    }

    private static String safeVersion() {
        try {
            return Jolt.versionString();
        } catch (Throwable ignored) {
            // A failing version lookup must not turn a successful load into a failure.
            return "unknown";
        }
    }

    private static boolean fail(String reason) {
        failureReason = reason;
        ready = false;
        LOGGER.error("Zarith: Jolt physics unavailable: {}", reason);
        return false;
    }

    /**
     * Copies the bundled native out of the jar to a real file and returns it.
     * Extraction is skipped when a file of the same size is already there;
     * writes go through a temp file that is then moved into place.
     */
    private static Path extract(Platform platform) throws IOException {
        Path directory = resolveGameDirectory()
                .resolve(".zarith").resolve("natives").resolve(JOLT_JNI_VERSION);
        // Only the compat record has no fallback and a "-compat/" path, so stock and compat
        // builds, which share a file name, get separate folders.
        if (platform.fallback == null && platform.resourcePath.contains("-compat/")) {
            directory = directory.resolve("compat"); // the old-glibc build lives in its own folder
        }
        Files.createDirectories(directory);
        Path target = directory.resolve(platform.libraryFileName);
        try (InputStream in = ZarithJolt.class.getClassLoader().getResourceAsStream(platform.resourcePath)) {
            if (in == null) {
                throw new IOException("bundled native not found on the classpath: " + platform.resourcePath);
            }
            // The size check is the only freshness test; a file with equal size but other bytes is
            // reused as it is.
            if (Files.exists(target)) {
                // sizeOf opens its own stream because the one already open still has to be copied
                // in full if the sizes differ.
                long bundledSize = sizeOf(platform.resourcePath);
                // A size of -1 means the resource could not be measured, so the file is rewritten.
                if (bundledSize >= 0 && Files.size(target) == bundledSize) {
                    return target;
                }
            }
            // Writing to a temp file first keeps a partly written library from ever sitting under
            // the final name.
            Path temporary = directory.resolve(platform.libraryFileName + ".tmp");
            try (OutputStream out = Files.newOutputStream(temporary)) {
                in.transferTo(out);
            }
            try {
                Files.move(temporary, target, StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException moveFailed) {
                // An existing final file is still usable; anything else is a
                // real failure.
                Files.deleteIfExists(temporary);
                // A move can fail when another process holds or has just written the target; that
                // file is kept and used.
                if (!Files.exists(target)) {
                    throw moveFailed;
                }
            }
        }
        return target;
    }

    /**
     * The game directory, without hard dependencies on either loader:
     * the configured directory if set, else NeoForge's or Forge's
     * {@code FMLPaths.GAMEDIR}, else Fabric's {@code FabricLoader}, all looked
     * up by reflection. Falls back to the working directory.
     */
    static Path resolveGameDirectory() {
        Path configured = gameDirectory;
        if (configured != null) {
            return configured;
        }
        // Each row is a class name and the static field holding that loader's game-directory
        // supplier.
        String[][] candidates = {
                {"net.neoforged.fml.loading.FMLPaths", "GAMEDIR"},
                {"net.minecraftforge.fml.loading.FMLPaths", "GAMEDIR"},
        };
        for (String[] candidate : candidates) {
            try {
                Class<?> paths = Class.forName(candidate[0]);
                Object gameDir = paths.getField(candidate[1]).get(null);
                // The field's value is read through a no-argument get(), which must return a Path
                // to be accepted.
                Object path = gameDir.getClass().getMethod("get").invoke(gameDir);
                if (path instanceof Path p) {
                    return p;
                }
            } catch (Throwable ignored) {
                // not this loader
            }
        }
        try {
            Class<?> fabric = Class.forName("net.fabricmc.loader.api.FabricLoader");
            Object loader = fabric.getMethod("getInstance").invoke(null);
            Object path = fabric.getMethod("getGameDir").invoke(loader);
            if (path instanceof Path p) {
                return p;
            }
        } catch (Throwable ignored) {
            // not fabric either
        }
        // Last resort: the process working directory, made absolute.
        return Paths.get("").toAbsolutePath();
    }

    private static long sizeOf(String resourcePath) {
        try (InputStream in = ZarithJolt.class.getClassLoader().getResourceAsStream(resourcePath)) {
            if (in == null) {
                return -1;
            }
            long total = 0;
            byte[] buffer = new byte[16 * 1024];
            int read;
            // Counts every byte of the resource; the stream is read to its end.
            while ((read = in.read(buffer)) > 0) {
                total += read;
            }
            return total;
        } catch (IOException ignored) {
            return -1;
        }
    }

    /**
     * The native to load for the running platform, with the old-glibc build
     * as a second attempt on Linux.
     */
    private record Platform(String resourcePath, String libraryFileName, Platform fallback) {

        static Platform detect() {
            String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
            String arch = System.getProperty("os.arch", "").toLowerCase(Locale.ROOT);
            boolean x64 = arch.equals("amd64") || arch.equals("x86_64") || arch.equals("x64");
            boolean arm64 = arch.equals("aarch64") || arch.equals("arm64");

            if (os.contains("win")) {
                // Only x86-64 is bundled for Windows; any other architecture gets null and physics
                // stays off.
                return x64 ? of("windows/x86-64/", "joltjni.dll") : null;
            }
            if (os.contains("mac") || os.contains("darwin")) {
                if (x64) return of("osx/x86-64/", "libjoltjni.dylib");
                if (arm64) return of("osx/aarch64/", "libjoltjni.dylib");
                return null;
            }
            if (os.contains("linux")) {
                // The stock Linux build is tried first; the compat build is its fallback for when
                // the stock one fails to link.
                if (x64) return of("linux/x86-64/", "libjoltjni.so", of("linux/x86-64-compat/", "libjoltjni.so", null));
                if (arm64) return of("linux/aarch64/", "libjoltjni.so", of("linux/aarch64-compat/", "libjoltjni.so", null));
                return null;
            }
            return null;
        }

        private static Platform of(String directory, String library) {
            return of(directory, library, null);
        }

        private static Platform of(String directory, String library, Platform fallback) {
            // Example: "linux/x86-64/" and "libjoltjni.so" give
            // "linux/x86-64/com/github/stephengold/libjoltjni.so".
            return new Platform(directory + RESOURCE_ROOT + library, library, fallback);
        }
    }
}
