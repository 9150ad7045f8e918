/*
 * Drives each kind of GroupVehicle, boat, helicopter, plane, rocket and hover, on a one-plank
 * group that board spawns ahead of Dev and seats Dev in. The game is shared by all tests; reset
 * clears groups and restores normal gravity before each one. Tests hold keys through
 * TestGame.play, then check the group's position and its body's linear velocity.
 */
package com.brarira.zarith.core.physics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brarira.stubs.game.StandInGame;
import com.brarira.zarith.TestGame;
import com.brarira.zarith.group.BlockGroupEntity;
import com.brarira.zarith.group.GroupVehicle;

import java.util.List;

import org.joml.Vector3f;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Each drive on a one-plank hull spawned in the game, given its vehicle as a caller does and driven by Dev with the keys. */
class DrivesTest {
    private static StandInGame game;

    @BeforeAll
    static void start() {
        game = TestGame.start();
    }

    @BeforeEach
    void reset() {
        TestGame.play(game, "/zarith clear", "/zarith gravity reset", "tick");
    }

    /** Spawns a plank two blocks ahead of Dev standing at x y z, gives it the vehicle and has Dev look at it and get in. */
    private static BlockGroupEntity board(double x, double y, double z, GroupVehicle vehicle, String flags) {
        // Pitch 30 looks down at the plank spawned 2.5 blocks ahead and half a block up; flags
        // follow the position in the spawn line.
        TestGame.play(game, "tp " + x + " " + y + " " + z, "look 0 30",
                "/zarith spawn oak_planks " + x + " " + (y + 0.5) + " " + (z + 2.5) + flags, "tick");
        List<BlockGroupEntity> groups = TestGame.all(game, BlockGroupEntity.class);
        // The last group listed is taken as the one just spawned.
        BlockGroupEntity group = groups.get(groups.size() - 1);
        group.setVehicle(vehicle);
        // The group was already tracked, so Dev's client learns the vehicle as when a player starts tracking it.
        group.m_6457_(game.dev);
        // The use line and a tick must seat Dev, which the next line checks.
        TestGame.play(game, "use", "tick");
        assertSame(group, game.dev.m_20202_(), "Dev is not seated");
        return group;
    }

    private static Vector3f velocity(BlockGroupEntity group) {
        return group.body().linearVelocity(new Vector3f());
    }

    @Test
    void boatMovesUnderThrottleOnlyWhileItsPropellerIsWet() {
        BoatSettings boat = new BoatSettings();
        boat.thrust = 20; // more than the ground's grip, so only a dry propeller keeps it still on land
        // Count 1 with the float flag.
        BlockGroupEntity dry = board(0.5, 0, 0.5, new GroupVehicle(boat, 0.5F, 1, 0.5F), " 1 float");
        double z = dry.m_20189_();
        TestGame.play(game, "key forward 15");
        assertEquals(z, dry.m_20189_(), 0.05, "a boat on land moved");
        TestGame.play(game, "/zarith clear");
        // The second hull is boarded at 10.5, -4.5 and must cover over 1 block in +Z with its
        // velocity along z above 1.
        BlockGroupEntity wet = board(10.5, 0, -4.5, new GroupVehicle(boat, 0.5F, 1, 0.5F), " 1 float");
        double from = wet.m_20189_();
        TestGame.play(game, "key forward 15");
        assertTrue(wet.m_20189_() > from + 1 && velocity(wet).z > 1, () -> "boat at " + wet.m_20189_() + " from " + from);
    }

    @Test
    void helicopterWithItsEngineOnAndFullCollectiveClimbs() {
        HelicopterSettings rotor = new HelicopterSettings();
        rotor.spinUp = 0.5F;
        BlockGroupEntity group = board(0.5, 0, 0.5, new GroupVehicle(new VehicleSettings(), 0.5F, 1, 0.5F).helicopter(rotor), "");
        double y = group.m_20186_();
        // Holding jump for 90 must climb over 2 blocks, and the output must hold no kick line.
        String seen = TestGame.play(game, "key jump 90");
        assertTrue(group.m_20186_() > y + 2 && velocity(group).y > 1, () -> "helicopter at " + group.m_20186_() + " from " + y);
        assertFalse(seen.contains("[kick]"), seen);
    }

    @Test
    void planeAtSpeedLiftsOff() {
        BlockGroupEntity group = board(0.5, 0, -42.5, new GroupVehicle(new PlaneSettings(), 0.5F, 1, 0.5F), "");
        double y = group.m_20186_();
        // The plane is given 25 along +Z first so it starts at speed; it must rise over 0.5 and
        // keep z velocity above 10.
        group.body().setLinearVelocity(0, 0, 25);
        TestGame.play(game, "key jump 30");
        assertTrue(group.m_20186_() > y + 0.5 && velocity(group).z > 10, () -> "plane at " + group.m_20186_() + " from " + y);
    }

    @Test
    void rocketStopsThrustingWhenItsFuelIsGone() {
        BlockGroupEntity group = board(0.5, 0, 0.5, new GroupVehicle(new VehicleSettings(), 0.5F, 1, 0.5F)
                .rocket(new RocketSettings()).fuel(0.05F), "");
        double y = group.m_20186_();
        TestGame.play(game, "key jump 40");
        assertTrue(group.m_20186_() > y + 2, () -> "rocket at " + group.m_20186_() + " from " + y);
        float before = velocity(group).y;
        TestGame.play(game, "tick 10");
        // With its fuel gone the rocket only falls: 10 ticks at 20 per second is 0.5 s, and 9.81 ×
        // 0.5 ≈ 4.9 lost from its upward speed.
        assertEquals(before - 4.9F, velocity(group).y, 0.5F);
    }

    @Test
    void hoverHoldsItsHeight() {
        BlockGroupEntity group = board(0.5, 0, 0.5, new GroupVehicle(new VehicleSettings(), 0.5F, 1, 0.5F).hover(new HoverSettings()), "");
        double start = group.m_20186_();
        // Jump is held 15 to rise, then 40 idle ticks must keep the height within 0.3.
        TestGame.play(game, "key jump 15");
        double y = group.m_20186_();
        TestGame.play(game, "tick 40");
        assertTrue(y > start + 1, () -> "hover rose from " + start + " to " + y);
        assertEquals(y, group.m_20186_(), 0.3);
    }
}
