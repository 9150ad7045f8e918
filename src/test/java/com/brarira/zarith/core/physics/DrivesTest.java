package com.brarira.zarith.core.physics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.brarira.zarith.TestGame;

import org.joml.Quaternionf;
import org.joml.Vector3d;
import org.joml.Vector3f;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Each drive over a 2x1x3 hull in a space whose ground is stone below y = 0. */
class DrivesTest {
    private static final Object STONE = new Object();
    private PhysicsSpace space;

    @BeforeEach
    void space() {
        assumeTrue(TestGame.jolt(), "Jolt does not load here");
        space = new PhysicsSpace("test", new TerrainSource() {
            public int minBuildY() { return -64; }
            public int maxBuildY() { return 320; }
            public boolean isLoaded(int x, int z) { return true; }
            public Object stateToken(int x, int y, int z) { return y < 0 ? STONE : null; }
            public void collisionBoxes(int x, int y, int z, BoxSink sink) { if (y < 0) sink.box(0, 0, 0, 1, 1, 1); }
            public boolean isFullCube(int x, int y, int z) { return y < 0; }
            public boolean isSoft(int x, int y, int z) { return false; }
            public float friction(int x, int y, int z) { return 0.6F; }
        });
    }

    @AfterEach
    void destroy() {
        if (space != null) space.destroy();
    }

    private PhysicsBody hull(double y, float friction, float speed) {
        BodySettings settings = new BodySettings().at(0, y, 0).moving(new Vector3f(0, 0, speed), new Vector3f());
        settings.friction = friction;
        settings.awake = true;
        return space.createBody(new BodyShape().add(0, 0, 0, 2, 1, 3, 500, true), settings);
    }

    private static double height(PhysicsBody body) {
        Vector3d origin = new Vector3d();
        body.readPose(origin, new Quaternionf());
        return origin.y;
    }

    private void run(int ticks, Runnable drive) {
        for (int i = 0; i < ticks; i++) {
            drive.run();
            space.step();
        }
    }

    @Test
    void boatMovesUnderThrottleOnlyWithAWetPropeller() {
        space.setGravity(0, 0, 0);
        PhysicsBoat wet = new PhysicsBoat(hull(5, 0.6F, 0), new BoatSettings());
        PhysicsBoat dry = new PhysicsBoat(hull(20, 0.6F, 0), new BoatSettings());
        wet.control(1, 0);
        dry.control(1, 0);
        run(20, () -> { wet.step(1, 1, 1); dry.step(0, 1, 1); });
        assertTrue(wet.forwardSpeed() > 1, () -> "wet " + wet.forwardSpeed());
        assertEquals(0, dry.forwardSpeed(), 0.01F);
    }

    @Test
    void helicopterWithFullCollectiveClimbs() {
        PhysicsHelicopter rotor = new PhysicsHelicopter(hull(0.05, 0.6F, 0), new HelicopterSettings());
        rotor.setEngine(true);
        rotor.control(1, 0, 0);
        run(100, rotor::step);
        assertTrue(height(rotor.body()) > 2 && rotor.airborne() && rotor.climbRate() > 1, () -> "at " + height(rotor.body()));
    }

    @Test
    void planeAtSpeedLiftsOff() {
        PhysicsPlane wings = new PhysicsPlane(hull(0.05, 0.05F, 25), new PlaneSettings());
        wings.setEngine(true);
        wings.control(1, 0, 0);
        run(40, wings::step);
        assertTrue(height(wings.body()) > 0.5 && wings.throttle() > 0.9F, () -> "at " + height(wings.body()));
    }

    @Test
    void rocketStopsThrustingWhenTheFuelIsGone() {
        PhysicsRocket motor = new PhysicsRocket(hull(0.05, 0.6F, 0), new RocketSettings());
        motor.setFuel(0.05F);
        motor.setEngine(true);
        motor.control(1, 0, 0);
        run(40, motor::step);
        assertEquals(0, motor.fuel());
        assertTrue(height(motor.body()) > 2, () -> "at " + height(motor.body()));
        Vector3f before = new Vector3f(), after = new Vector3f();
        motor.body().linearVelocity(before);
        run(10, motor::step);
        motor.body().linearVelocity(after);
        assertEquals(before.y - 4.9F, after.y, 0.5F);
    }

    @Test
    void hoverHoldsItsHeight() {
        PhysicsHover floater = new PhysicsHover(hull(5, 0.6F, 0), new HoverSettings());
        floater.setPower(true);
        floater.control(0, 0, 0);
        run(60, floater::step);
        assertEquals(5, height(floater.body()), 0.3);
        floater.control(1, 0, 0);
        run(20, floater::step);
        assertTrue(height(floater.body()) > 6, () -> "at " + height(floater.body()));
    }
}
