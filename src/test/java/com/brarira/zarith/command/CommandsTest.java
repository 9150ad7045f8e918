package com.brarira.zarith.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brarira.stubs.game.StandInGame;
import com.brarira.zarith.TestGame;
import com.brarira.zarith.core.physics.PhysicsSpace;
import com.brarira.zarith.core.physics.VehicleSettings;
import com.brarira.zarith.entity.PhysicsBlockEntity;
import com.brarira.zarith.physics.Grabs;
import com.brarira.zarith.physics.LevelPhysics;
import com.brarira.zarith.physics.Links;
import java.util.List;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class CommandsTest {

    /**
     * Shared by every test; anything reset does not undo carries from one test to the next.
     */
    private static StandInGame game;

    @BeforeAll
    static void start() {
        game = TestGame.start();
    }

    /** Every test starts with no physics blocks, Dev back at spawn looking +Z, physics running with normal gravity. */
    @BeforeEach
    void reset() {
        // The last tick lets the clear and teleport settle before the test body runs.
        TestGame.play(game, "/zarith clear", "/zarith resume", "/zarith gravity reset", "tp 0.5 0 0.5", "look 0 0", "tick");
    }

    private static String play(String... lines) {
        return TestGame.play(game, lines);
    }

    private static List<PhysicsBlockEntity> blocks() {
        return TestGame.all(game, PhysicsBlockEntity.class);
    }

    private static PhysicsSpace space() {
        // getIfPresent does not create a space, so it is null until something is simulated, as
        // stats checks.
        return LevelPhysics.getIfPresent(game.level);
    }

    private static void assertSaid(String out, String expected) {
        // The message supplier builds the long text only when the assertion fails.
        assertTrue(out.contains(expected), () -> "expected \"" + expected + "\" in:\n" + out);
    }

    private static List<String> suggest(String line) {
        // Permission level 4 lets the operator commands offer completions; callers pass lines
        // without the leading slash.
        CommandSourceStack source = new CommandSourceStack(game.level, game.dev.m_20182_(), game.dev, 4, (m, f) -> { });
        return game.commands.getCompletionSuggestions(line, source).getList();
    }

    @Test
    void stats() {
        // Unloading drops the level's space, so bare /zarith reports nothing simulated and space()
        // is null.
        LevelPhysics.onLevelUnload(game.level);
        assertSaid(play("/zarith"), " - nothing simulated in this dimension yet");
        assertNull(space());
        // One stone and one tick give exactly 1 body, awake, and no joints or vehicles in the
        // stats line.
        String out = play("/zarith spawn stone ~ ~2 ~3", "tick", "/zarith stats");
        assertTrue(out.matches("(?s).*Zarith on Jolt \\S+ - 1 bodies \\(1 awake\\), 0 joints, 0 vehicles, \\d+ terrain colliders,"
            + " step \\d+\\.\\d\\d ms, gravity \\(0\\.0, -9\\.8, 0\\.0\\)(\\n.*|$)"), out);
    }

    @Test
    void spawnStacksSolidBlocksAndRefusesBadCountOrFlag() {
        String out = play("/zarith spawn stone ~ ~ ~ 2 collision");
        assertSaid(out, "Spawned 2 physics blocks of Stone (solid)");
        List<PhysicsBlockEntity> two = blocks();
        assertEquals(2, two.size());
        for (PhysicsBlockEntity b : two) assertEquals(PhysicsBlockEntity.COLLISION, b.flags());
        // Stacked centres sit 1.02 apart vertically, a little more than one block.
        assertEquals(1.02, Math.abs(two.get(0).centerVec().f_82480_ - two.get(1).centerVec().f_82480_), 1e-6);

        // 65 is out of the count's range, so the line falls through to the flags sibling of pos
        assertSaid(play("/zarith spawn stone ~ ~ ~ 65"), "[error] Unknown flag '65'; use collision, float and/or loose");
        assertSaid(play("/zarith spawn stone ~ ~ ~ 2 float bouncy"), "[error] Unknown flag 'bouncy'; use collision, float and/or loose");
        // Air has nothing to simulate and is refused.
        assertSaid(play("/zarith spawn air"), "[error] That block has nothing to simulate.");
        // Every refused line spawned nothing, so the first two blocks remain.
        assertEquals(2, blocks().size());

        // flags straight after the block: placed three blocks along the look from the eye
        assertSaid(play("/zarith clear", "/zarith spawn sand floating loose"), "Spawned 1 physics block of Sand (floating, loose)");
        PhysicsBlockEntity sand = blocks().get(0);
        assertTrue(sand.floats());
        // Dev stands at z 0.5 facing +Z, so three blocks ahead is z 3.5, at eye height.
        assertEquals(3.5, sand.centerVec().f_82481_, 1e-6);
        assertEquals(game.dev.m_146892_().f_82480_, sand.centerVec().f_82480_, 1e-6);
    }

    @Test
    void flagSuggestionsOfferOnlyFlagsNotYetTyped() {
        // Every flag not yet typed is offered; a typed flag drops out, and a partial word such as
        // "l" filters to those it begins.
        assertEquals(List.of("collision", "float", "loose"), suggest("zarith spawn stone ~ ~ ~ 2 "));
        assertEquals(List.of("collision", "loose"), suggest("zarith spawn stone ~ ~ ~ 2 float "));
        assertEquals(List.of("loose"), suggest("zarith spawn stone ~ ~ ~ float collision l"));
        // With all three flags typed nothing is left to offer.
        assertEquals(List.of(), suggest("zarith physicify 0 0 0 1 1 1 loose float collision "));
    }

    @Test
    void physicifyTurnsTheBoxIntoBlocksAndRefusesAHugeBox() {
        // Corners may be given in either order: 4..3 along x still spans two blocks.
        assertSaid(play("/zarith physicify 4 -1 3 3 -1 3 solid"), "Physicified 2 blocks (solid)");
        assertEquals(2, blocks().size());
        // Physicified positions become air in the level.
        assertTrue(game.level.m_8055_(new BlockPos(3, -1, 3)).m_60795_());
        assertTrue(game.level.m_8055_(new BlockPos(4, -1, 3)).m_60795_());

        // x and z each span 41 blocks and y 11, so 41 × 11 × 41 = 18491, over the 16384 limit.
        assertSaid(play("/zarith physicify -20 -4 -20 20 6 20"), "[error] That box holds 18491 blocks; the limit is 16384");
        assertEquals(2, blocks().size());
    }

    @Test
    void assembleWeldsTheBoxIntoOneBodyOrRefuses() {
        // The box -5..-4, 0..1, z 5 has four positions; one is air, so the two planks and the
        // carpet make 3 cells in one body.
        String out = play("setblock -5 0 5 oak_planks", "setblock -5 1 5 oak_planks", "setblock -4 0 5 white_carpet",
            "/zarith assemble -5 0 5 -4 1 5");
        assertSaid(out, "Assembled 3 blocks into one body");
        assertEquals(1, blocks().size());
        assertEquals(3, blocks().get(0).grid().liveCount());
        assertTrue(game.level.m_8055_(new BlockPos(-5, 1, 5)).m_60795_());

        assertSaid(play("/zarith assemble -30 0 -30 -29 3 -29"), "[error] Nothing solid in that box to assemble");
        // 81 × 25 × 81 = 164025 positions, over the 131072 assemble limit.
        assertSaid(play("/zarith assemble -40 -4 -40 40 20 40"), "[error] That box holds 164025 blocks; the limit is 131072");
        assertEquals(1, blocks().size());
    }

    @Test
    void ropeHangsBetweenItsEndsOrRefusesItsLength() {
        // Ends 4 blocks apart along x give 4 links.
        assertSaid(play("/zarith rope ~ ~3 ~2 ~4 ~3 ~2"), "Hung a rope of 4 Chain links");
        assertEquals(4, blocks().size());
        play("tick 10");
        // 4 links end up with 5 joints once the rope has stepped.
        assertEquals(5, space().jointCount());
        // Spawned at y 3, every link must still be above y 2 after 10 ticks, so the ends hold it
        // up.
        for (PhysicsBlockEntity link : blocks()) assertTrue(link.centerVec().f_82480_ > 2.0, "the rope fell: " + link.centerVec());

        // A rope must run 0.5 to 64 blocks: 0.2 is too short and 70 too long.
        assertSaid(play("/zarith rope ~ ~3 ~2 ~ ~3 ~2.2"), "[error] A rope runs 0.5 to 64 blocks; that one would be 0.2");
        assertSaid(play("/zarith rope 0 3 0 0 3 70"), "[error] A rope runs 0.5 to 64 blocks; that one would be 70.0");
        assertSaid(play("/zarith rope ~ ~3 ~2 ~2 ~3 ~2 air"), "[error] That block has nothing to simulate.");
        assertEquals(4, blocks().size());
    }

    @Test
    void clothHangsAheadOfTheEye() {
        // 2 by 3 gives 6 blocks, all about three blocks ahead of Dev at z 3.5.
        assertSaid(play("/zarith cloth 2 3"), "Hung a 2 by 3 cloth of White Carpet");
        assertEquals(6, blocks().size());
        for (PhysicsBlockEntity b : blocks()) assertEquals(3.5, b.centerVec().f_82481_, 0.1);
    }

    @Test
    void carAndManualCarAreDrivableVehiclesAhead() {
        assertSaid(play("/zarith car"), "Spawned a car: right-click it to get in, WASD to drive, jump for the handbrake, sneak to get out");
        // Dev moves to z -20.5 first so the second car spawns clear of the first and the two can
        // be told apart by the sign of z.
        assertSaid(play("tp 0.5 0 -20.5", "/zarith car manual"), "Spawned a car: right-click it to get in, WASD to drive, jump for the handbrake,"
            + " R and V to change gear (back is the brake until you shift into reverse), sneak to get out");
        List<PhysicsBlockEntity> cars = blocks();
        assertEquals(2, cars.size());
        PhysicsBlockEntity auto = cars.get(0).centerVec().f_82481_ > 0 ? cars.get(0) : cars.get(1);
        PhysicsBlockEntity manual = auto == cars.get(0) ? cars.get(1) : cars.get(0);
        assertFalse(auto.vehicle().settings.manualGearbox);
        assertTrue(manual.vehicle().settings.manualGearbox);
        // The automatic car's centre lies about 5 blocks ahead of Dev at spawn.
        assertEquals(5.5, auto.centerVec().f_82481_, 0.6);
        play("tick");
        // Vehicles are counted only after a tick has stepped the space.
        assertEquals(2, space().vehicleCount());
    }

    @Test
    void motorcycleIsAVehicleAhead() {
        assertSaid(play("/zarith motorcycle"), "Spawned a motorcycle: right-click it to get in, WASD to ride, jump for the handbrake, sneak to get out");
        assertEquals(VehicleSettings.Kind.MOTORCYCLE, blocks().get(0).vehicle().settings.kind);
        play("tick");
        assertEquals(1, space().vehicleCount());
    }

    @Test
    void linkModesTurnDragOffAndLinkOffEndsThem() {
        for (Links.Mode mode : Links.Mode.values()) {
            // Drag is turned on before each mode so the check can see the link tool turn it off.
            String out = play("/zarith drag on", "/zarith link " + mode.id());
            assertSaid(out, mode == Links.Mode.UNLINK ? "Unlink: right-click a physics object to drop every joint on it"
                : "Link (" + mode.id() + "): right-click one physics object, then another; sneak-right-click pins one to the world");
            assertEquals(mode, Links.mode(game.dev));
            assertFalse(Grabs.isEnabled(game.dev));
        }
        assertSaid(play("/zarith link off"), "Link tool off");
        assertNull(Links.mode(game.dev));
        // A bare /zarith link with a mode set turns the tool off rather than reporting it.
        play("/zarith link rope");
        assertSaid(play("/zarith link"), "Link tool off");
        assertNull(Links.mode(game.dev));
    }

    @Test
    void dragOnOffAndToggle() {
        // Bare /zarith drag toggles, so it alternates on and off across the last two lines.
        String on = "Drag on: right-click a physics block to pick it up, right-click anywhere to drop it, left-click to throw, sneak to reel in";
        assertSaid(play("/zarith link weld", "/zarith drag on"), on);
        assertTrue(Grabs.isEnabled(game.dev));
        assertNull(Links.mode(game.dev));
        assertSaid(play("/zarith drag off"), "Drag off");
        assertFalse(Grabs.isEnabled(game.dev));
        assertSaid(play("/zarith drag"), on);
        assertTrue(Grabs.isEnabled(game.dev));
        assertSaid(play("/zarith drag"), "Drag off");
        assertFalse(Grabs.isEnabled(game.dev));
    }

    @Test
    void explodePushesNearbyBlocksAway() {
        // One stone lands near z 2.5 and one at z 20.5; only the near one is blasted.
        play("/zarith spawn stone ~ ~0.5 ~2", "/zarith spawn stone ~ ~0.5 ~20", "tick 5");
        PhysicsBlockEntity near = blocks().stream().filter(b -> b.centerVec().f_82481_ < 10).findFirst().orElseThrow();
        double z = near.centerVec().f_82481_;
        assertSaid(play("/zarith explode"), "Blasted 1 physics objects");
        play("tick 5");
        // The blast pushes the near stone on along +Z, away from Dev at the origin.
        assertTrue(near.centerVec().f_82481_ > z + 0.3, "not pushed: " + near.centerVec());
    }

    @Test
    void igniteSetsNearbyGroupsAlight() {
        // A plank ahead and a stone behind; only one group is set alight, and only one block ends
        // up on fire.
        play("/zarith spawn oak_planks ~ ~0.5 ~1.5", "/zarith spawn stone ~ ~0.5 ~-1.5", "tick");
        assertSaid(play("/zarith ignite"), "Set 1 block groups alight");
        assertEquals(1, blocks().stream().filter(PhysicsBlockEntity::onFire).count());
    }

    @Test
    void gravitySetsAndResets() {
        assertSaid(play("/zarith gravity 1.5 4 0"), "Gravity here is now (1.5, 4.0, 0.0) m/s²");
        // gravity() returns x, y, z in that order.
        float[] g = space().gravity();
        assertEquals(4.0F, g[1], 1e-6);
        assertEquals(1.5F, g[0], 1e-6);
        assertSaid(play("/zarith gravity reset"), "Gravity here is now (0.0, -9.81, 0.0) m/s²");
        assertEquals(-9.81F, space().gravity()[1], 1e-6);
    }

    @Test
    void pauseHoldsBodiesAndResumeLetsThemFall() {
        // the entity shows the body as it was after the last step, one tick late
        assertSaid(play("/zarith spawn stone ~ ~4 ~3", "tick", "/zarith pause", "tick"), "Physics paused");
        PhysicsBlockEntity block = blocks().get(0);
        // y is read after the pause has taken effect and must not change over 10 ticks.
        double y = block.centerVec().f_82480_;
        play("tick 10");
        assertEquals(y, block.centerVec().f_82480_, 1e-6);
        assertSaid(play("/zarith stats"), ", PAUSED");
        assertSaid(play("/zarith resume", "tick 10"), "Physics resumed");
        assertTrue(block.centerVec().f_82480_ < y - 0.3, "did not fall: " + block.centerVec());
    }

    @Test
    void clearRemovesAllOrThoseInRadius() {
        // One stone near Dev and two at 20, 1, 20; a 5-block radius reaches only the near one.
        play("/zarith spawn stone ~ ~1 ~2", "/zarith spawn stone 20 1 20 2");
        assertSaid(play("/zarith clear 5"), "Removed 1 physics blocks");
        assertEquals(2, blocks().size());
        assertSaid(play("/zarith clear"), "Removed 2 physics blocks");
        assertEquals(0, blocks().size());
    }
}
