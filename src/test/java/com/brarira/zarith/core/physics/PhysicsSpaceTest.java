/*
 * Exercises PhysicsSpace on the flat terrain of Flat, where y = 64 is the top of the stone. Each
 * test gets a fresh space from space(), which destroy() frees afterwards. Tests build cubes
 * through cube(), advance them with run() and read positions through origin(). The checks cover
 * resting contact, rope joints, explosions, pausing, waking when support is removed, and
 * reshaping. When Jolt does not load, the assumption in jolt() skips every test instead of failing
 * it.
 */
package com.brarira.zarith.core.physics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.brarira.zarith.core.jolt.ZarithJolt;

import java.nio.file.Paths;

import org.joml.Quaternionf;
import org.joml.Vector3d;
import org.joml.Vector3f;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** A space over flat stone whose top is y = 64. */
class PhysicsSpaceTest {
    /** Stone below y = 64, air above. */
    static final class Flat implements TerrainSource {
        /**
         * stateToken hands back one of these two shared objects, so every stone cell gives the
         * same token and every air cell gives the other.
         */
        static final Object STONE = new Object(), AIR = new Object();
        public int minBuildY() { return -64; }
        public int maxBuildY() { return 320; }
        public boolean isLoaded(int x, int z) { return true; }
        public Object stateToken(int x, int y, int z) { return y < 64 ? STONE : AIR; }
        /**
         * A stone cell reports one box from 0 to 1 on each axis; an air cell reports none.
         */
        public void collisionBoxes(int x, int y, int z, BoxSink sink) { if (y < 64) sink.box(0, 0, 0, 1, 1, 1); }
        public boolean isFullCube(int x, int y, int z) { return y < 64; }
        public boolean isSoft(int x, int y, int z) { return false; }
        public float friction(int x, int y, int z) { return 0.6F; }
    }

    private PhysicsSpace space;

    @BeforeAll
    static void jolt() {
        ZarithJolt.setGameDirectory(Paths.get("target", "game").toAbsolutePath());
        assumeTrue(ZarithJolt.load(), "Jolt does not load here");
    }

    @BeforeEach
    void space() {
        space = new PhysicsSpace("test", new Flat());
    }

    @AfterEach
    void destroy() {
        space.destroy();
    }

    /**
     * A cube with half extents 0.5 on each axis; one resting on the stone top at 64 is expected at
     * origin y 64.5, which fits an origin at the cube's centre.
     */
    private PhysicsBody cube(double x, double y, double z) {
        return space.createBody(BodyShape.box(0.5F, 0.5F, 0.5F), new BodySettings().at(x, y, z));
    }

    /**
     * Only the position is wanted; the rotation goes into a throwaway quaternion.
     */
    static Vector3d origin(PhysicsBody body) {
        Vector3d origin = new Vector3d();
        body.readPose(origin, new Quaternionf());
        return origin;
    }

    private void run(int ticks) {
        for (int i = 0; i < ticks; i++) space.step();
    }

    @Test
    void droppedBlockRestsOnTheStone() {
        PhysicsBody block = cube(0.5, 70, 0.5);
        run(60);
        // Stone top 64 plus half the cube height 0.5 gives 64.5, with a tolerance of 0.05.
        assertEquals(64.5, origin(block).y, 0.05);
        assertTrue(block.linearVelocity(new Vector3f()).length() < 0.1F);
        // At least one terrain collider must exist while bodyCount is 1, so terrain colliders are
        // not counted as bodies.
        assertTrue(space.terrainColliderCount() > 0 && space.bodyCount() == 1);
    }

    @Test
    void ropeHoldsItsLengthAndDiesWithItsBody() {
        // With gravity off, only the velocity given below moves the bodies.
        space.setGravity(0, 0, 0);
        PhysicsBody a = cube(0, 80, 0), b = cube(3, 80, 0);
        // With zero anchors, the rope joins the two centres, which are 3 apart; the next assertion
        // expects maxLength to take that distance.
        PhysicsJoint rope = space.createJoint(a, b, JointSettings.of(JointSettings.Kind.ROPE).anchors(0, 0, 0, 0, 0, 0));
        assertEquals(3, rope.settings().maxLength, 1.0e-4);
        // b is sent away from a at 10 along x. After 20 steps the rope must keep them under 3.05
        // apart and must have pulled a along +x faster than 1.
        b.setLinearVelocity(10, 0, 0);
        run(20);
        assertTrue(origin(a).distance(origin(b)) < 3.05, () -> "apart " + origin(a).distance(origin(b)));
        assertTrue(a.linearVelocity(new Vector3f()).x > 1);
        Vector3f last = b.linearVelocity(new Vector3f());
        // Destroying b must also destroy the rope, leaving a with no joints and the space with
        // zero. The destroyed body must still report the velocity it had last.
        space.destroyBody(b);
        assertTrue(rope.isDestroyed() && a.joints().isEmpty() && space.jointCount() == 0);
        assertEquals(last, b.linearVelocity(new Vector3f()));
    }

    @Test
    void explosionPushesOnlyBodiesInRange() {
        space.setGravity(0, 0, 0);
        PhysicsBody near = cube(2, 80, 0), far = cube(10, 80, 0);
        // A radius of 5 around (0, 80, 0) reaches the cube at distance 2 but not the one at 10,
        // and explode must report exactly one body. The far cube's velocity must stay at zero.
        assertEquals(1, space.explode(0, 80, 0, 5, 12));
        assertTrue(near.linearVelocity(new Vector3f()).x > 1);
        assertEquals(0, far.linearVelocity(new Vector3f()).length(), 1.0e-6);
    }

    @Test
    void pausedSpaceDoesNotMove() {
        PhysicsBody block = cube(0.5, 70, 0.5);
        // Five steps leave the block mid-fall. Pausing must then freeze its position exactly; the
        // comparison has no tolerance.
        run(5);
        Vector3d before = origin(block);
        space.setPaused(true);
        run(10);
        assertEquals(before, origin(block));
    }

    @Test
    void forcesGivenWhilePausedDoNotActOnResume() {
        space.setGravity(0, 0, 0);
        PhysicsBody block = cube(0.5, 80, 0.5);
        space.setPaused(true);
        // Each of the 100 paused steps gets a force of 10 times the mass, an upward acceleration
        // of 10; none of it may carry over to the first unpaused step.
        for (int i = 0; i < 100; i++) {
            block.addForceAndTorque(0, 10 * block.mass(), 0, 0, 0, 0);
            space.step();
        }
        space.setPaused(false);
        block.addForceAndTorque(0, 10 * block.mass(), 0, 0, 0, 0);
        run(1);
        // One unpaused step at acceleration 10 must give 0.5 of velocity, so a step lasts 0.05
        // seconds. Any force kept from the paused steps would raise this number.
        assertEquals(0.5F, block.linearVelocity(new Vector3f()).y, 0.01);
    }

    @Test
    void bodyRestingOnAnotherFallsOnceItIsDestroyed() {
        // under rests on the stone at 64.5, and top starts 0.02 above contact at 65.52. After 100
        // steps top must be asleep, so destroying under has to wake it for it to fall the one
        // block to 64.5.
        PhysicsBody under = cube(0.5, 64.5, 0.5), top = cube(0.5, 65.52, 0.5);
        run(100);
        assertFalse(top.isActive());
        space.destroyBody(under);
        run(30);
        assertEquals(64.5, origin(top).y, 0.05);
    }

    @Test
    void reshapeKeepsTheGridOrigin() {
        space.setGravity(0, 0, 0);
        // An off-grid x and a rotation about y make any shift of the origin during reshape show
        // up.
        BodySettings settings = new BodySettings().at(10.3, 80, 5).rotated(new Quaternionf().rotationY(0.7F));
        PhysicsBody body = space.createBody(new BodyShape().add(0, 0, 0, 1, 1, 1), settings);
        Vector3d before = origin(body);
        // A 3x1x1 box with density 500 replaces the unit cell, and reshape returns true. The
        // origin must stay within 1.0e-4, the centre of mass moves to the middle of the box (1.5,
        // 0.5, 0.5), and the mass becomes 3 x 500 = 1500.
        assertTrue(space.reshape(body, new BodyShape().add(0, 0, 0, 3, 1, 1, 500, true)));
        assertTrue(origin(body).distance(before) < 1.0e-4, () -> "moved to " + origin(body));
        assertEquals(new Vector3f(1.5F, 0.5F, 0.5F), body.localCenterOfMass());
        assertEquals(1500, body.mass(), 0.01);
        // Reshaping with the last argument of add false returns false and leaves the body
        // inactive.
        assertFalse(space.reshape(body, new BodyShape().add(0, 0, 0, 1, 1, 1, 500, false)));
        assertFalse(body.isActive());
    }
}
