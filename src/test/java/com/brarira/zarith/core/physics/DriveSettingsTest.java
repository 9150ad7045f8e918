/*
 * Checks that every drive's settings survive toArray then readArray, and that a shorter array
 * given to readArray changes only the leading values it holds.
 */
package com.brarira.zarith.core.physics;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Supplier;

import org.junit.jupiter.api.Test;

class DriveSettingsTest {

    /** Changed values round-trip; a short array changes only what it holds and keeps the rest default. */
    private static <S> void roundTrips(Supplier<S> fresh, Function<S, float[]> out, BiFunction<S, float[], S> in) {
        float[] defaults = out.apply(fresh.get());
        assertTrue(defaults.length > 0 && defaults.length <= 256);
        float[] changed = new float[defaults.length];
        // Element 0 becomes 1 and each other becomes default × 0.5 + i, so a default 10 at index 3
        // turns into 8.
        for (int i = 0; i < changed.length; i++) changed[i] = i == 0 ? 1 : defaults[i] * 0.5F + i;
        assertArrayEquals(changed, out.apply(in.apply(fresh.get(), changed)));
        float[] expected = defaults.clone();
        expected[0] = changed[0];
        // A one-element array may change only element 0.
        assertArrayEquals(expected, out.apply(in.apply(fresh.get(), new float[]{changed[0]})));
        // An empty array must leave every default in place.
        assertArrayEquals(defaults, out.apply(in.apply(fresh.get(), new float[0])));
    }

    @Test
    void settingsRoundTripAndKeepDefaultsForShortArrays() {
        roundTrips(BoatSettings::new, BoatSettings::toArray, BoatSettings::readArray);
        roundTrips(HelicopterSettings::new, HelicopterSettings::toArray, HelicopterSettings::readArray);
        roundTrips(PlaneSettings::new, PlaneSettings::toArray, PlaneSettings::readArray);
        roundTrips(RocketSettings::new, RocketSettings::toArray, RocketSettings::readArray);
        roundTrips(HoverSettings::new, HoverSettings::toArray, HoverSettings::readArray);
        // parkWhenEmpty must also come back after a round trip.
        HoverSettings parked = new HoverSettings();
        parked.parkWhenEmpty = true;
        assertTrue(new HoverSettings().readArray(parked.toArray()).parkWhenEmpty);
    }
}
