/*
 * Drives a four-wheel vehicle built on a fresh PhysicsSpace over the flat terrain of
 * PhysicsSpaceTest, calling control() and space.step() once per tick. car() both creates the space
 * and settles the vehicle, so each test has one space, which destroy() frees only if it was made.
 * The whole class is skipped when Jolt does not load.
 */
package com.brarira.zarith.core.physics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.brarira.zarith.core.jolt.ZarithJolt;

import java.nio.file.Paths;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** A 3x1x6 car on the flat stone of {@link PhysicsSpaceTest.Flat}, facing +Z. */
class PhysicsVehicleTest {
    private PhysicsSpace space;

    @BeforeAll
    static void jolt() {
        ZarithJolt.setGameDirectory(Paths.get("target", "game").toAbsolutePath());
        assumeTrue(ZarithJolt.load(), "Jolt does not load here");
    }

    @AfterEach
    void destroy() {
        if (space != null) space.destroy();
    }

    private PhysicsVehicle car(boolean manual) {
        space = new PhysicsSpace("test", new PhysicsSpaceTest.Flat());
        // The chassis is one 3x2x6 box with density 150, placed with its origin at 64.2, just
        // above the stone top at 64.
        PhysicsBody chassis = space.createBody(new BodyShape().add(0, 1, 0, 3, 2, 6, 150, true),
                new BodySettings().at(0, 64.2, 0));
        VehicleSettings settings = new VehicleSettings();
        settings.wheelRadius = 0.55F;
        settings.suspensionMax = 0.6F;
        settings.manualGearbox = manual;
        // Wheels sit at x 0 and 3 and at z 0.9 and 5.1. Only the two at z 5.1 get true as the
        // fourth argument, and the steering test expects wheel 0 (z 5.1) to turn while wheel 2 (z
        // 0.9) stays straight.
        for (float[] w : new float[][]{{3, 5.1F}, {0, 5.1F}, {3, 0.9F}, {0, 0.9F}}) {
            settings.addWheel(w[0], 1.2F, w[1], w[1] > 3);
        }
        PhysicsVehicle car = space.createVehicle(chassis, settings);
        car.setGear(1);
        // Twenty idle steps in gear 1 let the car settle on its suspension before any test checks
        // it.
        drive(car, 20, 0, 0, false);
        return car;
    }

    private void drive(PhysicsVehicle car, int ticks, float accelerate, float right, boolean handBrake) {
        for (int i = 0; i < ticks; i++) {
            car.control(accelerate, right, handBrake);
            space.step();
        }
    }

    @Test
    void drivesUnderThrottleAndStopsUnderTheHandBrake() {
        PhysicsVehicle car = car(false);
        // Wheel 0 must be on the ground with its suspension shorter than the 0.6 set as
        // suspensionMax.
        assertTrue(car.onGround(0) && car.suspensionLength(0) < 0.6F && space.vehicleCount() == 1);
        drive(car, 60, 1, 0, false);
        assertTrue(car.forwardSpeed() > 2 && car.engineRpm() > 0 && car.gear() > 0, () -> "at " + car.forwardSpeed());
        drive(car, 100, 0, 0, true);
        assertEquals(0, car.forwardSpeed(), 0.2);
    }

    @Test
    void steeringRightTurnsTowardsMinusX() {
        PhysicsVehicle car = car(false);
        drive(car, 60, 1, 1, false);
        // The car faces +Z, so its right is -X. After 60 steps at full right, wheel 0 must be
        // turned below -0.1 and the car must have moved more than 1 toward -X.
        assertTrue(car.steerAngle(0) < -0.1F && Math.abs(car.steerAngle(2)) < 1.0e-3F, () -> "steer " + car.steerAngle(0));
        assertTrue(PhysicsSpaceTest.origin(car.chassis).x < -1, () -> "at " + PhysicsSpaceTest.origin(car.chassis));
    }

    @Test
    void parkedCarKeepsItsGround() {
        PhysicsVehicle car = car(false);
        // After 200 idle steps the space must still hold terrain colliders, and wheel 0 must still
        // be on the ground.
        drive(car, 200, 0, 0, false);
        assertTrue(space.terrainColliderCount() > 0 && car.onGround(0));
    }

    @Test
    void manualReversesOnlyInReverse() {
        PhysicsVehicle car = car(true);
        // In gear 1 with a manual box, negative throttle must not roll the car backward faster
        // than 0.2. Two downshifts from gear 1 must reach gear -1.
        drive(car, 40, -1, 0, false);
        assertTrue(car.forwardSpeed() > -0.2F);
        car.shiftDown();
        car.shiftDown();
        assertEquals(-1, car.gear());
        drive(car, 60, -1, 0, false);
        assertTrue(car.forwardSpeed() < -1, () -> "at " + car.forwardSpeed());
        // Destroying the chassis body directly must also destroy the vehicle and drop it from the
        // space's count.
        car.chassis.destroy();
        assertTrue(car.isDestroyed() && space.vehicleCount() == 0);
    }
}
