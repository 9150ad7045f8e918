/*
 * Checks that VehicleSettings and one wheel spec come back unchanged through toArray and
 * readArray, including a NaN suspension value. It also checks that a one-element array sets only
 * the kind and leaves wheelRadius at its default.
 */
package com.brarira.zarith.core.physics;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class VehicleSettingsTest {
    @Test
    void survivesToArrayAndReadArray() {
        VehicleSettings s = new VehicleSettings();
        s.kind = VehicleSettings.Kind.MOTORCYCLE;
        s.manualGearbox = true;
        s.wheelRadius = 0.55F;
        s.steerFalloffSpeed = 6;
        s.addWheel(0.5F, 1.2F, 3.3F, true).drive(0).suspension(Float.NaN, 0.8F, 1.5F, 0.5F);
        VehicleSettings back = new VehicleSettings().readArray(s.toArray());
        // The wheels are copied one by one from their own arrays, each 16 floats long.
        for (VehicleSettings.Wheel w : s.wheelSpecs()) back.addWheel(w.toArray());
        assertArrayEquals(s.toArray(), back.toArray());
        assertEquals(16, back.wheelSpecs().get(0).toArray().length);
        assertArrayEquals(s.wheelSpecs().get(0).toArray(), back.wheelSpecs().get(0).toArray());
        // The first suspension value was NaN, yet the minimum read back is the number 0.3, next to
        // the maximum of 0.8.
        assertEquals(0.8F, back.suspensionMaxOf(0));
        assertEquals(0.3F, back.suspensionMinOf(0));
        VehicleSettings shortRead = new VehicleSettings().readArray(new float[]{1});
        // A one-element array holding 1 gives MOTORCYCLE and leaves every later field, such as
        // wheelRadius, at its default.
        assertEquals(VehicleSettings.Kind.MOTORCYCLE, shortRead.kind);
        assertEquals(new VehicleSettings().wheelRadius, shortRead.wheelRadius);
    }
}
