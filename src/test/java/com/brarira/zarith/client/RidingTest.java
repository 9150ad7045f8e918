package com.brarira.zarith.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brarira.stubs.game.StandInGame;
import com.brarira.zarith.TestGame;
import com.brarira.zarith.group.BlockGroupEntity;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Blocks;

import org.joml.Vector3f;
import org.junit.jupiter.api.Test;

/** Riding, driving, and standing on groups, and the shade and rain they make, played through the stand-in game. */
class RidingTest {

    /**
     * One %s slot takes the gear as regex text; speed and rpm match any digits, so "D 1" matches a
     * line such as "[action bar] 12 km/h  D 1  3000 rpm", with two spaces on each side of the
     * gear.
     */
    private static final String DASHBOARD = "\\[action bar] \\d+ km/h  %s  \\d+ rpm";

    private static String play(StandInGame game, String... lines) {
        return TestGame.play(game, lines);
    }

    /**
     * Returns the first group in the level's entity iteration, so it only suits tests with one
     * group; with none, the failure carries the game's own entity listing.
     */
    private static BlockGroupEntity group(StandInGame game) {
        for (Entity e : game.level.getAllEntities()) {
            if (e instanceof BlockGroupEntity g) return g;
        }
        throw new AssertionError("no group in " + play(game, "entities"));
    }

    /** A 3 by 2 slab of blocks at height y over x -1..1, z 4..5, welded into one solid group. */
    private static BlockGroupEntity slab(StandInGame game, int y, String block) {
        // Six setblock lines, x -1..1 times z 4..5, then one assemble over the same corners with
        // the collision flag.
        List<String> lines = new ArrayList<>();
        for (int x = -1; x <= 1; x++) {
            for (int z = 4; z <= 5; z++) lines.add("setblock " + x + " " + y + " " + z + " " + block);
        }
        lines.add("/zarith assemble -1 " + y + " 4 1 " + y + " 5 collision");
        // All lines go in one play call, in list order, so every block is placed before assemble
        // reads the box.
        play(game, lines.toArray(String[]::new));
        return group(game);
    }

    /**
     * The sign tells direction: the reverse check below expects it under -0.2 while backing up.
     */
    private static float speed(BlockGroupEntity car) {
        return car.vehicle().vehicle().forwardSpeed();
    }

    private static float fallSpeed(BlockGroupEntity group) {
        // linearVelocity fills the vector passed in; y is negative while the body moves down.
        return group.body().linearVelocity(new Vector3f()).y;
    }

    private static boolean shows(String out, String gear) {
        // String.matches must match the whole line, so the gear must sit exactly between the
        // double spaces.
        return out.lines().anyMatch(l -> l.matches(String.format(DASHBOARD, gear)));
    }

    /** The sky light the game would render an entity with at a place. */
    private static final class Light extends EntityRenderer<Entity> {
        int sky(Entity entity, BlockPos pos) {
            return getSkyLightLevel(entity, pos);
        }
    }

    @Test
    void getsIntoAndOutOfCar() {
        StandInGame game = TestGame.start();
        // "look 0 10" pitches the view slightly down onto the car spawned ahead; this first use is
        // made while sneaking.
        String out = play(game, "/zarith car", "look 0 10", "sneak on", "use", "tick 1");
        assertNull(game.dev.m_20202_(), "sneaking use must not mount\n" + out);
        out = play(game, "sneak off", "use", "tick 1");
        BlockGroupEntity car = group(game);
        assertSame(car, game.dev.m_20202_(), out);
        // Server and client sides each hold their own entity, so the ridden entities are matched
        // by m_19879_ values rather than by identity.
        assertEquals(car.m_19879_(), game.player.m_20202_().m_19879_(), "the client rides the same car");
        // Sneaking while seated must dismount on both sides.
        play(game, "sneak on", "tick 1");
        assertNull(game.dev.m_20202_());
        assertNull(game.player.m_20202_());
    }

    @Test
    void drivesCarWithThrottleSteeringAndBrakes() {
        StandInGame game = TestGame.start();
        play(game, "/zarith car", "look 0 10", "use");
        BlockGroupEntity car = group(game);
        // Starting x and z are kept so later moves are measured from the spawn point.
        double x = car.m_20185_(), z = car.m_20189_();
        String out = play(game, "key forward 62");
        assertTrue(speed(car) > 0.5F && car.m_20189_() > z + 0.5, "throttle drives forward: " + speed(car));
        assertTrue(shows(out, "D 1"), "the dashboard shows the automatic's gear\n" + out);
        // Facing +Z, right is -X, so a right turn shows as x dropping more than 0.05.
        play(game, "key right 20");
        assertTrue(car.m_20185_() < x - 0.05, "steering right turns towards -x: " + car.m_20185_());
        // Each brake step is measured against the speed left by the step before, so brake and
        // handbrake must each shed over 0.1 on their own.
        float before = speed(car);
        play(game, "key back 10");
        float braked = speed(car);
        assertTrue(braked < before - 0.1F, "brake: " + before + " -> " + braked);
        play(game, "key jump 10");
        assertTrue(speed(car) < braked - 0.1F, "handbrake: " + braked + " -> " + speed(car));
    }

    @Test
    void shiftsGearsOfManualCar() {
        StandInGame game = TestGame.start();
        play(game, "/zarith car manual", "look 0 10", "use");
        BlockGroupEntity car = group(game);
        // The manual car starts in first, so one shift down lands in neutral.
        String out = play(game, "key zarith.shift_down", "tick 60");
        assertTrue(shows(out, "N"), "down from first is neutral\n" + out);
        double z = car.m_20189_();
        // A second shift down goes from neutral into reverse, where the back key drives backwards
        // instead of braking.
        out = play(game, "key zarith.shift_down", "key back 30");
        assertTrue(shows(out, "R"), out);
        assertTrue(speed(car) < -0.2F && car.m_20189_() < z - 0.1, "reverse backs up: " + speed(car));
        // Three shifts up from reverse pass through N and 1 to 2, which must show bare, without a
        // D.
        out = play(game, "key zarith.shift_up", "key zarith.shift_up", "key zarith.shift_up", "tick 1");
        assertTrue(shows(out, "2"), "a manual gear shows without D\n" + out);
    }

    @Test
    void brakesManualCarInGear() {
        StandInGame game = TestGame.start();
        // In a manual car still in gear the back key is the brake, so speed must fall by more than
        // 0.2.
        play(game, "/zarith car manual", "look 0 10", "use", "key forward 40");
        BlockGroupEntity car = group(game);
        float before = speed(car);
        play(game, "key back 20");
        assertTrue(speed(car) < before - 0.2F, "brake: " + before + " -> " + speed(car));
    }

    @Test
    void ridesMotorcycle() {
        StandInGame game = TestGame.start();
        play(game, "/zarith motorcycle", "look 0 10", "tick 5", "use");
        BlockGroupEntity bike = group(game);
        assertSame(bike, game.dev.m_20202_());
        double x = bike.m_20185_(), z = bike.m_20189_();
        String out = play(game, "key forward 60");
        assertTrue(bike.m_20189_() > z + 1.0, "throttle: " + bike.m_20189_());
        // The gear slot is regex, so "D \\d" accepts any automatic gear.
        assertTrue(shows(out, "D \\d"), out);
        play(game, "key right 10");
        assertTrue(bike.m_20185_() < x - 0.05, "steers right: " + bike.m_20185_());
        assertSame(bike, game.dev.m_20202_(), "still seated");
    }

    @Test
    void pushesGroupByWalkingIntoIt() {
        StandInGame game = TestGame.start();
        // One collision plank at z 2.5, walked into along +Z for 20 steps.
        String out = play(game, "/zarith spawn oak_planks 0.5 0.5 2.5 1 collision", "walk 1 0 20");
        BlockGroupEntity block = group(game);
        // The plank's near face is at z 2.0, so Dev must stop short of it while the plank moves
        // past 2.55.
        assertTrue(game.dev.m_20189_() < 2.0, "the block stops the player: " + game.dev.m_20189_());
        assertTrue(block.m_20189_() > 2.55, "walking into it pushes it: " + block.m_20189_() + "\n" + out);
    }

    @Test
    void standsOnRidesAlongAndIsBumpedByGroup() {
        StandInGame game = TestGame.start();
        // Slab blocks at y 0 put its top at 1.0.
        BlockGroupEntity slab = slab(game, 0, "oak_planks");
        play(game, "tp 0.5 1.2 4.5", "tick 5");
        assertEquals(1.0, game.dev.m_20186_(), 0.01, "stands on its top");
        double x = slab.m_20185_();
        // Gravity 8 along +X and -9.81 down makes the slab slide in +X; Dev must stay at y 1 and
        // move about as far, within 0.3.
        play(game, "/zarith gravity 8 -9.81 0", "tick 20");
        double moved = slab.m_20185_() - x;
        assertTrue(moved > 0.5, "the slab slides: " + moved);
        assertEquals(1.0, game.dev.m_20186_(), 0.01, "still on top");
        assertEquals(0.5 + moved, game.dev.m_20185_(), 0.3, "carried along");
        // Dev is put at x 4.5, in the slab's path, and must end up past x slab + 1.4, in front of
        // its leading side.
        play(game, "tp 4.5 0 4.5", "tick 20");
        assertTrue(game.dev.m_20185_() > slab.m_20185_() + 1.4, "pushed ahead of the slab: " + game.dev.m_20185_());
    }

    @Test
    void landingPushesGroupDown() {
        StandInGame game = TestGame.start();
        // Zero gravity keeps the slab hanging at y 3, top at 4, so only contact moves it.
        play(game, "/zarith gravity 0 0 0");
        BlockGroupEntity slab = slab(game, 3, "oak_planks");
        play(game, "tp 0.5 4 4.5", "tick 5");
        // Placed right at the top height, Dev meets the slab with no fall, so its vertical speed
        // stays near 0.
        assertEquals(0.0F, fallSpeed(slab), 0.01F, "stepping on gently");
        // From y 7 Dev falls 3 blocks onto the top at 4 and must push the slab down faster than
        // 0.05.
        play(game, "tp 0.5 7 4.5", "tick 12");
        assertEquals(4.0, game.dev.m_20186_(), 0.1, "landed on it");
        assertTrue(fallSpeed(slab) < -0.05F, "the landing pushes it down: " + fallSpeed(slab));
        // A 4-block fall ends with a 0.65 step, begun further above the top than the probe under the feet reached.
        play(game, "/zarith spawn oak_planks 6.5 3.5 4.5 collision", "summon zombie 6.5 8 4.5", "tick 12");
        // Index 1 is taken as the block spawned here, after the slab.
        BlockGroupEntity block = TestGame.all(game, BlockGroupEntity.class).get(1);
        assertTrue(fallSpeed(block) < -0.05F, "a zombie's landing pushes it down: " + fallSpeed(block));
    }

    @Test
    void backsOffEdgesIsNotKickedAndMinesAtGroundSpeed() {
        StandInGame game = TestGame.start();
        play(game, "/zarith gravity 0 0 0");
        BlockGroupEntity slab = slab(game, 3, "glass");
        // Yaw -90 faces +X; from x 1.5 the sneaking walk heads for the slab's edge at x 2.0.
        String out = play(game, "tp 1.5 4 4.5", "look -90 0", "sneak on", "walk 1 0 20");
        assertEquals(4.0, game.dev.m_20186_(), 0.01, "sneaking stops at the edge\n" + out);
        // Dev's half width is 0.3, so hanging past the edge at 2.0 stays under 2.35.
        assertTrue(game.dev.m_20185_() < 2.35, "at the edge: " + game.dev.m_20185_());
        // out accumulates both plays so the kick check covers standing still for 62 ticks as well.
        out += play(game, "sneak off", "walk 0 0 1", "tick 62");
        assertFalse(out.contains("[kick]"), out);
        // Glass breaks by hand in 9 ticks on the ground, 45 in the air; an earlier break may leave 5 ticks of delay.
        play(game, "tp 0.5 4 4.5", "look 0 90", "attack 20");
        // Six cells minus the one mined leaves 5.
        assertEquals(5, slab.grid().liveCount(), "mined the cell underfoot");
    }

    @Test
    void shadesAndShelters() {
        StandInGame game = TestGame.start();
        play(game, "/zarith gravity 0 0 0");
        slab(game, 3, "oak_planks");
        // seen keeps all output from these ticks, client particle lines included.
        String seen = play(game, "rain on", "tp 0.5 0 4.5", "tick 25");
        Light light = new Light();
        // Column 0,4 lies under the slab; x 5 is past its x -1..1 span and must see full sky.
        assertTrue(light.sky(game.player, new BlockPos(0, 1, 4)) < 15, "shade under the slab");
        assertEquals(15, light.sky(game.player, new BlockPos(5, 1, 4)), "open sky beside it");
        // Shade brightness is 0.2 at a group cell, y 3, and 1.0 at z 6, just beyond the slab's z
        // 4..5.
        assertEquals(0.2F, Blocks.f_50016_.m_49966_().getShadeBrightness(game.clientLevel, new BlockPos(0, 3, 4)), "in a cell");
        assertEquals(1.0F, Blocks.f_50016_.m_49966_().getShadeBrightness(game.clientLevel, new BlockPos(0, 3, 6)), "next to it");
        // Rain in column 0,4 stops at the slab's top, height 4; column 5,4 falls through to 0.
        assertEquals(4, game.rainHeight(0, 4), "rain stops on the top");
        assertEquals(0, game.rainHeight(5, 4));
        // (?s) lets .* cross lines; the splash must sit at y 4.01 with x and z inside the slab's
        // footprint.
        assertTrue(seen.matches("(?s).*\\[client] particle minecraft:rain at -?[01]\\.\\d\\d 4\\.01 [45]\\.\\d\\d.*"), "splashes on the top");
    }
}
