/*
 * Plays server-side block-group behaviour through the console game that TestGame starts once for
 * the whole class, so every test shares one level. Each test types lines through play(), lets
 * ticks pass, then finds the groups it made with group() by nearest horizontal position. It checks
 * cells, wear, fire, velocities, stuck arrows and saved state. clearUp removes every non-player
 * entity and resets the rain, the player's position and the look after each test. Blocks placed
 * with setblock or fill are not undone, which is why each test uses its own patch of ground.
 */
package com.brarira.zarith.group;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brarira.stubs.game.StandInGame;
import com.brarira.zarith.TestGame;
import com.brarira.zarith.entity.PhysicsBlockEntity;
import com.brarira.zarith.physics.StuckArrow;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import org.joml.Quaternionf;
import org.joml.Vector3d;
import org.joml.Vector3f;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The server's world jobs on block groups, played through the stand-in game; each test keeps to its own patch of ground. */
class WorldJobsTest {

    private static StandInGame game;

    @BeforeAll
    static void start() {
        game = TestGame.start();
    }

    @AfterEach
    void clearUp() {
        for (Entity e : game.level.getAllEntities()) if (!(e instanceof Player)) e.m_146870_();
        // The trailing tick lets the reset take effect on the server and client before the next
        // test.
        play("rain off", "tp 0.5 0 0.5", "look 0 0", "tick");
    }

    private static String play(String... lines) {
        return TestGame.play(game, lines);
    }

    /**
     * Both corners are inclusive, with one setblock per cell; x from -30 to -29 with y and z fixed
     * places two blocks.
     */
    private static void fill(int x0, int y0, int z0, int x1, int y1, int z1, String block) {
        for (int x = x0; x <= x1; x++) for (int y = y0; y <= y1; y++) for (int z = z0; z <= z1; z++)
            play("setblock " + x + " " + y + " " + z + " " + block);
    }

    private static <T extends Entity> List<T> all(Class<T> type) {
        return TestGame.all(game, type);
    }

    /** The group whose position is nearest to (x, z) horizontally. */
    private static BlockGroupEntity group(double x, double z) {
        // Returns null when there is no group at all; on a tie, the first one found is kept.
        BlockGroupEntity best = null;
        for (BlockGroupEntity g : all(BlockGroupEntity.class))
            if (best == null || dist(g, x, z) < dist(best, x, z)) best = g;
        return best;
    }

    private static double dist(Entity e, double x, double z) {
        return Math.hypot(e.m_20185_() - x, e.m_20189_() - z);
    }

    private static Vector3f velocity(BlockGroupEntity g) {
        return g.body().linearVelocity(new Vector3f());
    }

    @Test
    void aFallingIronBlockKillsTheZombieUnderIt() {
        // The iron block starts 5 above the zombie's feet at the same x and z, and the fall gets
        // 18 ticks.
        play("summon zombie -40.5 0 -40.5", "/zarith spawn iron_block -40.5 5 -40.5");
        Zombie zombie = all(Zombie.class).get(0);
        play("tick 18");
        assertFalse(zombie.m_6084_(), "crushed at health " + zombie.m_21223_());
    }

    @Test
    void aLandingSoundsAndRaisesDust() {
        play("/zarith spawn stone -30.5 2 -30.5");
        // The text printed during these ticks is kept so the landing's sound and particle lines
        // can be looked for in it.
        String seen = play("tick 14");
        assertTrue(seen.contains("[server] sound minecraft:block.stone."), seen);
        assertTrue(seen.contains("[server] particles") && seen.contains("minecraft:block minecraft:stone at"), seen);
    }

    @Test
    void hardLandingsWearCellsAndBreakBrittleOnes() {
        // Two glass cells and two planks cells, each pair assembled into its own group, drop from
        // y 6 onto the ground at y 0. After 25 ticks the glass must be down to one cell, while the
        // planks keep both cells and show some wear.
        fill(-30, 6, -20, -29, 6, -20, "glass");
        fill(-26, 6, -20, -25, 6, -20, "oak_planks");
        play("/zarith assemble -30 6 -20 -29 6 -20", "/zarith assemble -26 6 -20 -25 6 -20", "tick 25");
        BlockGroupEntity glass = group(-29.5, -19.5), planks = group(-25, -19.5);
        assertEquals(1, glass.grid().liveCount());
        assertEquals(2, planks.grid().liveCount());
        assertTrue(planks.wearOf(0) + planks.wearOf(1) > 0.0F);
    }

    @Test
    void overhangingLeavesBreakOffTheSettledPillarAsDebris() {
        // A row of seven leaves at y 2 from x -33 to -27 gets a stone column at x -30 from y 0 to
        // 2. The stone overwrites the middle leaves cell, leaving three leaves on each side of the
        // pillar.
        fill(-33, 2, -10, -27, 2, -10, "oak_leaves");
        fill(-30, 0, -10, -30, 2, -10, "stone");
        // Within 35 ticks the assembled shape must end up as exactly three groups: the three-cell
        // pillar, which is not debris, and two three-cell debris groups.
        play("/zarith assemble -33 0 -10 -27 2 -10", "tick 35");
        List<BlockGroupEntity> groups = all(BlockGroupEntity.class);
        assertEquals(3, groups.size());
        BlockGroupEntity pillar = group(-29.5, -9.5);
        assertEquals(3, pillar.grid().liveCount());
        assertFalse(pillar.isDebris());
        for (BlockGroupEntity g : groups) {
            if (g == pillar) continue;
            assertEquals(3, g.grid().liveCount());
            assertTrue(g.isDebris());
        }
    }

    @Test
    void fireCatchesSpreadsBurnsCellsAndGoesOutInWater() {
        fill(-30, 0, 0, -28, 0, 2, "white_wool");
        play("/zarith assemble -30 0 0 -28 0 2", "tp -28.5 1 1.5");
        assertTrue(play("/zarith ignite 2").contains("Set 1 block groups alight"));
        BlockGroupEntity wool = group(-28.5, 1.5);
        // Fire is chance; a fixed seed makes the run repeatable.
        wool.f_19796_.m_188584_(1);
        // lit holds the nine fire spots present right after ignition; any spot seen later that is
        // not in it counts as spread.
        Set<Long> lit = new HashSet<>(wool.fires());
        assertEquals(9, lit.size());
        boolean spread = false;
        for (int i = 0; i < 35; i++) {
            play("tick");
            for (long spot : wool.fires()) spread |= !lit.contains(spot);
        }
        assertTrue(spread, "no new fire");
        assertTrue(wool.grid().liveCount() < 9, "nothing burnt");
        // One remaining fire spot is mapped to world space, and the block that contains it is set
        // to water. On the next tick that spot must go out, and the extinguish sound must play.
        long spot = wool.fires().iterator().nextLong();
        Vector3d at = wool.spotToWorld(spot, new Vector3d());
        String seen = play(String.format(Locale.ROOT, "setblock %d %d %d water", (int) Math.floor(at.x), (int) Math.floor(at.y), (int) Math.floor(at.z)), "tick");
        assertFalse(wool.fires().contains(spot));
        assertTrue(seen.contains("sound minecraft:block.fire.extinguish"), seen);
    }

    @Test
    void explosionsBreakPushAndIgnite() {
        // The blast of power 2 at x -30 is 0.5 from the glass and 1.5 from the stone, while the
        // planks are about 9.5 away. Three groups must become two as the glass goes, and the stone
        // must move off in +x.
        play("/zarith spawn glass -30.5 0.5 10.5", "/zarith spawn stone -28.5 0.5 10.5",
                "/zarith spawn oak_planks -20.5 0.5 10.5", "tick 2", "explode -30 0.5 10.5 2", "tick");
        assertEquals(2, all(BlockGroupEntity.class).size(), "the glass is blown apart");
        assertTrue(velocity(group(-28.5, 10.5)).x > 2.0F, "the stone is blown away from the blast");
        // The explode verb is never incendiary; a fire blast calls the same entry point.
        BlockGroupEntity planks = group(-20.5, 10.5);
        planks.f_19796_.m_188584_(1);
        // This incendiary blast is about 1.9 from the planks. It must set them alight while
        // leaving their one cell in place.
        BlockGroupEntity.onExplosion(game.level, new Vec3(-22.4, 0.5, 10.5), 2.0F, true);
        assertTrue(planks.onFire());
        assertEquals(1, planks.grid().liveCount());
    }

    @Test
    void arrowsStickRideAlongAndFallWhenTheGroupGoes() {
        // Pitch 8 aims slightly down at the stone 5 blocks ahead; three ticks let the arrow hit it
        // and stick.
        play("tp 20.5 0 -40.5", "look 0 8", "/zarith spawn stone 20.5 0.5 -35.5", "shoot", "tick 3");
        AbstractArrow arrow = all(AbstractArrow.class).get(0);
        // The cast only works because the arrow also implements StuckArrow.
        StuckArrow stuck = (StuckArrow) arrow;
        BlockGroupEntity stone = group(20.5, -35.5);
        assertSame(stone, stuck.zarith$holder());
        Vec3 arrowAt = arrow.m_20182_(), stoneAt = stone.m_20182_();
        // The blast beside the stone moves it by more than 0.1. The arrow must move by the same
        // offset to within 0.05, which is why the stone's move is subtracted from the arrow's.
        play("explode 20.5 0.2 -34.5 1", "tick 3");
        Vec3 moved = stone.m_20182_().m_82546_(stoneAt);
        assertTrue(moved.m_82553_() > 0.1, "the blast moves the stone");
        assertEquals(0.0, arrow.m_20182_().m_82546_(arrowAt).m_82546_(moved).m_82553_(), 0.05);
        // Once /zarith clear removes the group, the arrow must lose its holder, stop counting as
        // in the ground, and drop more than 0.1.
        play("/zarith clear", "tick 3");
        assertNull(stuck.zarith$holder());
        assertFalse(stuck.zarith$inGround());
        assertTrue(arrow.m_20186_() < arrowAt.f_82480_ - 0.1, "the arrow falls");
    }

    @Test
    void floatingBlocksFloatAndSwayWhileStoneSinks() {
        // Both blocks start above the pool, which covers x 8 to 13 and z -3 to 2 with water from y
        // -3 to -1. The planks get the float option and the stone does not. After 22 ticks the
        // planks must stay above -1 and the stone must sink below -2.
        String seen = play("/zarith spawn oak_planks 9.5 2 -0.5 1 float", "/zarith spawn stone 12.5 2 -0.5", "tick 22");
        BlockGroupEntity planks = group(9.5, -0.5), stone = group(12.5, -0.5);
        assertTrue(seen.contains("sound minecraft:entity.generic.splash"), seen);
        assertTrue(planks.m_20186_() > -1.0, "floats at " + planks.m_20186_());
        assertTrue(stone.m_20186_() < -2.0, "sinks to " + stone.m_20186_());
        // Sway is judged by horizontal speed above 0.02, as only horizontal motion counts here.
        Vector3f swell = velocity(planks);
        assertTrue(Math.hypot(swell.x, swell.z) > 0.02, "the swell moves it: " + swell);
    }

    @Test
    void zombiesPushLightGroupsAndHopOntoHeavyOnes() {
        // Wool and obsidian groups with the collision option, each with a zombie two blocks away
        // along z. The test takes the second zombie found as the one at the obsidian.
        play("/zarith spawn white_wool 0.5 0.5 3.5 1 collision", "/zarith spawn obsidian 0.5 0.5 -2.5 1 collision",
                "summon zombie 0.5 0 5.5", "summon zombie 0.5 0 -4.5");
        BlockGroupEntity wool = group(0.5, 3.5);
        Zombie climber = all(Zombie.class).get(1);
        float pushed = 0.0F;
        for (int i = 0; i < 25; i++) {
            play("tick");
            // pushed keeps the most negative z velocity seen over 25 ticks. The wool must reach
            // below -0.2, away from its zombie at z 5.5, and must end up short of its start at
            // 3.5.
            pushed = Math.min(pushed, velocity(wool).z);
        }
        assertTrue(pushed < -0.2F, "pushed at " + pushed);
        assertTrue(wool.m_20189_() < 3.48, "wool at " + wool.m_20189_());
        // The climber must stand on top of the obsidian block at y 1, which is the ground at 0
        // plus one block.
        assertEquals(1.0, climber.m_20186_(), 0.02);
        assertTrue(climber.m_20096_());
    }

    @Test
    void groupsKeepTheRainOffWhatIsBelowThem() {
        // The stone group is centred at y 3.5, so its top is at 4. Column (20, 20) under it must
        // be dry on both server and client with a rain height of 4, while column (22, 20) beside
        // it keeps rain and a height of 0.
        play("rain on", "/zarith spawn stone 20.5 3.5 20.5");
        BlockPos under = new BlockPos(20, 0, 20), beside = new BlockPos(22, 0, 20);
        assertFalse(game.level.m_46758_(under));
        assertTrue(game.level.m_46758_(beside));
        assertFalse(game.clientLevel.m_46758_(under));
        assertEquals(4, game.rainHeight(20, 20));
        assertEquals(0, game.rainHeight(22, 20));
    }

    @Test
    void restingGroupsSleepAndKnockbackWakesThemCapped() {
        play("/zarith spawn stone 30.5 0.5 -30.5", "/zarith spawn stone 33.5 0.5 -30.5", "tick 32");
        BlockGroupEntity soft = group(30.5, -30.5), hard = group(33.5, -30.5);
        assertFalse(soft.body().isActive());
        assertFalse(hard.body().isActive());
        soft.m_20256_(new Vec3(0.5, 0.0, 0.0));
        hard.m_20256_(new Vec3(5.0, 0.0, 0.0));
        play("tick");
        assertTrue(soft.body().isActive());
        // 12 times the knockback, less one step of ground friction; capped at 25.
        assertEquals(5.7, velocity(soft).x, 0.3);
        // 5 x 12 = 60 is over the cap, so the hard group starts at 25 and friction takes it to
        // about 24.7. The soft group goes from 0.5 x 12 = 6 to about 5.7.
        assertEquals(24.7, velocity(hard).x, 0.3);
        // The velocity set on the entity must read back as zero after the tick.
        assertEquals(0.0, soft.m_20184_().m_82556_());
    }

    @Test
    void groupsFallingBelowTheWorldVanish() {
        // Bodies go 64 blocks below the lowest block (-64); the ground ends at x 48.
        play("/zarith spawn stone 60.5 -127.95 60.5", "/zarith spawn stone 60.5 -120 55.5", "tick 5");
        List<BlockGroupEntity> left = all(BlockGroupEntity.class);
        assertEquals(1, left.size());
        // Both spawns lie past x 48, where there is no ground. The cutoff is -64 - 64 = -128, so
        // the group spawned at -127.95 crosses it within 5 ticks, while the one spawned at -120 is
        // still above it.
        assertEquals(55.5, left.get(0).m_20189_(), 1e-6);
    }

    @Test
    void savedGroupsReloadWithCellsPoseFlagsFiresJointsAndArrows() {
        // A stone group with an arrow stuck in it, a rotated planks entity, fires and a rope. The
        // saved and reloaded scene must come to exactly five entities.
        play("tp 30.5 0 30.5", "look 0 8", "/zarith spawn stone 30.5 0.5 35.5", "shoot", "tick 3");
        game.level.m_7967_(PhysicsBlockEntity.create(game.level, Blocks.OAK_PLANKS.m_49966_(),
                new Vec3(35.5, 0.5, 30.5), new Quaternionf().rotateY(0.5F), PhysicsBlockEntity.COLLISION));
        play("/zarith ignite 5", "/zarith rope 40.5 3 30.5 42.5 3 30.5", "tick 2");
        List<String> before = describe();
        assertTrue(play("save").contains("Saved 5 entities"));
        assertTrue(play("load").contains("Loaded 5 entities"));
        // describe() must give identical lines before and after the reload, down to four decimals
        // of position and rotation, plus the flags and fire spots.
        assertEquals(before, describe());
        // Two ticks after loading, the stats must report three joints.
        assertTrue(play("tick 2", "/zarith stats").contains(", 3 joints"));
        StuckArrow arrow = (StuckArrow) all(AbstractArrow.class).get(0);
        // The reloaded arrow must be held by the reloaded stone group and count as in the ground.
        assertSame(group(30.5, 35.5), arrow.zarith$holder());
        assertTrue(arrow.zarith$inGround());
    }

    /**
     * The lists are compared in order, so the reload must list groups in the same order as before.
     */
    private static List<String> describe() {
        List<String> out = new ArrayList<>();
        for (BlockGroupEntity g : all(BlockGroupEntity.class)) {
            Quaternionf r = g.currentRotation();
            out.add(String.format(Locale.ROOT, "%s x%d at %.4f %.4f %.4f turn %.4f %.4f %.4f %.4f flags %d fires %s",
                    g.grid().state(g.grid().firstLive()), g.grid().liveCount(), g.m_20185_(), g.m_20186_(), g.m_20189_(),
                    r.x, r.y, r.z, r.w, ((PhysicsBlockEntity) g).flags(), g.fires()));
        }
        return out;
    }
}
