package com.brarira.zarith.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brarira.stubs.game.StandInGame;
import com.brarira.zarith.TestGame;
import com.brarira.zarith.group.BlockGroupEntity;
import com.brarira.zarith.physics.Grabs;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3d;
import org.joml.Vector3f;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The player's tools on groups through the stand-in game: aim, mine, put out, axe, light, drag, link; mirror and drawing. */
class PlayerToolsTest {
    /**
     * Shared by every test, so each one starts from whatever reset leaves behind rather than from
     * a fresh world.
     */
    private static StandInGame game;

    @BeforeAll
    static void start() {
        // TestGame.start fails a JUnit assumption when Jolt is not ready, and a failed assumption
        // here skips every test in the class.
        game = TestGame.start();
    }

    /** No entities but the player, both tools off, empty hands, Dev at spawn looking +Z. */
    @BeforeEach
    void reset() {
        for (Entity e : game.level.getAllEntities()) {
            if (!(e instanceof Player)) e.m_146870_();
        }
        // Each line runs in order and its output is dropped; facing +Z from (0.5, 0, 0.5) is what
        // the tests' spawn positions at z 3.5 are aimed from.
        play("/zarith drag off", "/zarith link off", "sneak off", "hold air", "tp 0.5 0 0.5", "look 0 0", "tick 0");
    }

    private static String play(String... lines) {
        // Returns only what these lines printed, so an assertSaid cannot match text left by an
        // earlier call.
        return TestGame.play(game, lines);
    }

    /** The server's live groups, oldest first. */
    private static List<BlockGroupEntity> groups() {
        return TestGame.all(game, BlockGroupEntity.class);
    }

    private static BlockGroupEntity copy(BlockGroupEntity group) {
        // The cast lets a null lookup through, which the checks for a missing client copy depend
        // on.
        return (BlockGroupEntity) game.clientLevel.m_6815_(group.m_19879_());
    }

    private static Block block(BlockGroupEntity group) {
        // Reads the lowest live id, which for the one-cell groups spawned here is the only cell.
        return group.grid().state(group.grid().firstLive()).m_60734_();
    }

    private static void assertSaid(String out, String expected) {
        // The failure message is built only on failure and shows the whole output, so a near-miss
        // in wording is visible.
        assertTrue(out.contains(expected), () -> "expected \"" + expected + "\" in:\n" + out);
    }

    @Test
    void aimNamesTheCellAndHeldAttackMinesItOnBothSides() {
        play("/zarith spawn minecraft:oak_leaves 0.5 0.5 3.5", "tick 2", "look 0 30", "tick 0");
        BlockGroupEntity leaves = groups().get(0), mirror = copy(leaves);
        int cell = leaves.grid().firstLive();
        ZarithClient.Target aim = ZarithClient.target();
        assertNotNull(aim, "no aim at the group in front");
        assertSame(mirror, aim.group());
        assertEquals(cell, aim.cellId());
        // The cell spans z 3 to 4 around its centre at 3.5, so a hit on the face towards the
        // player, who stands at z 0.5, lies at z 3.0.
        assertEquals(3.0, aim.hit().f_82481_, 0.05, "hit off the near face");
        assertTrue(game.mc.f_91077_ instanceof EntityHitResult hit && hit.m_82443_() == mirror, "crosshair not on the group");
        play("look 0 -60", "tick 0");
        // Looking up at pitch -60 misses the group, and the aim must clear on that very frame.
        assertNull(ZarithClient.target(), "the aim outlived a frame that missed");

        // Survival by hand: leaves take 6 ticks, so after 3 the cell stands, cracked.
        play("look 0 30", "attack 3");
        assertTrue(leaves.grid().isLive(cell) && mirror.grid().isLive(cell), "broke before its time");
        int stage = ZarithClient.crackStage(mirror, cell);
        assertTrue(stage > 0 && stage < 9, "crack stage " + stage);
        // Together with the earlier 3 ticks this makes 9 ticks of holding, past the 6 the leaves
        // need.
        String seen = play("attack 6");
        assertTrue(leaves.m_213877_(), "the server kept the mined cell");
        assertFalse(mirror.grid().isLive(cell), "the client kept the mined cell");
        // The group held only this cell, so mining it empties the group and removes it on both
        // sides.
        assertNull(game.clientLevel.m_6815_(leaves.m_19879_()), "the emptied group stays on the client");
        assertSaid(seen, "[server] event 2001");

        // A mine request for an unbreakable cell, with no earlier break timed, breaks nothing.
        play("/zarith spawn minecraft:bedrock 0.5 0.5 3.5", "tick 2");
        BlockGroupEntity bedrock = groups().get(0);
        // Calls mineCell directly instead of attacking, so no break time has been counted first.
        bedrock.mineCell(game.dev, bedrock.grid().firstLive());
        assertFalse(bedrock.m_213877_(), "a survival player broke bedrock");
    }

    @Test
    void flintLightsTheAimedCellAndAttackOnTheFirePutsItOut() {
        play("/zarith spawn minecraft:oak_log 0.5 0.5 3.5", "tick 1", "hold flint_and_steel", "look 0 30", "use", "tick 1");
        BlockGroupEntity log = groups().get(0), mirror = copy(log);
        int cell = log.grid().firstLive();
        // The fire sits on the side facing the player, the -Z side.
        long spot = BlockPos.m_121882_(log.grid().x(cell), log.grid().y(cell), log.grid().z(cell) - 1);
        // The supplier prints the fire set only when the check fails.
        assertTrue(log.fires().contains(spot), () -> "fires " + log.fires());
        assertEquals(log.fires(), mirror.fires());
        assertEquals(1, game.dev.m_21205_().m_41773_(), "flint and steel not worn");
        ZarithClient.Target aim = ZarithClient.target();
        assertNotNull(aim, "no aim at the fire");
        // Aiming at a fire gives no cell id, -1, and carries the fire's packed position instead.
        assertEquals(-1, aim.cellId());
        assertEquals(spot, aim.fire());

        String seen = play("attack");
        assertFalse(log.fires().contains(spot) || mirror.fires().contains(spot), "the fire burns on");
        assertSaid(seen, "[server] event 1009");

        // The view has not moved, so the fire charge aims at the same spot the attack just put
        // out.
        play("hold fire_charge", "use");
        assertTrue(log.fires().contains(spot), "a fire charge lit nothing");
        assertTrue(game.dev.m_21205_().m_41619_(), "the fire charge was not used up");
    }

    @Test
    void axeStripsALogScrapesAndUnwaxesCopper() {
        // Three one-block groups sit 1.02 apart; pitches 30, 0 and -20 aim at the lowest, middle
        // and top one in turn, the same order groups() returns them in.
        play("/zarith spawn minecraft:oak_log 0.5 0.5 3.5", "/zarith spawn minecraft:exposed_copper 0.5 1.52 3.5",
                "/zarith spawn minecraft:waxed_copper_block 0.5 2.54 3.5", "tick 1", "hold iron_axe",
                "look 0 30", "use", "look 0 0", "use", "look 0 -20", "use");
        List<BlockGroupEntity> stack = groups();
        Block[] want = {Blocks.STRIPPED_OAK_LOG, Blocks.COPPER_BLOCK, Blocks.COPPER_BLOCK};
        for (int i = 0; i < 3; i++) {
            assertSame(want[i], block(stack.get(i)), "server cell " + i);
            assertSame(want[i], block(copy(stack.get(i))), "client cell " + i);
        }
        // One wear for each of the three uses.
        assertEquals(3, game.dev.m_21205_().m_41773_(), "axe wear");
    }

    @Test
    void dragGrabsCarriesReelsDropsAndThrows() {
        play("/zarith spawn minecraft:oak_planks 0.5 0.5 3.5", "tick 1");
        assertSaid(play("/zarith drag on"), "Drag on");
        play("look 0 30", "use");
        BlockGroupEntity box = groups().get(0);
        assertEquals(game.dev.m_19879_(), box.holderId(), "use in drag mode grabbed nothing");
        // The client copy names the client's player as holder, not the server's one.
        assertEquals(game.player.m_19879_(), copy(box).holderId(), "the client does not see the hold");

        play("look 0 0", "tick 8");
        Vec3 carried = box.centerVec();
        assertTrue(carried.f_82480_ > 1.2, () -> "not lifted to eye level: " + carried);
        double far = game.dev.m_146892_().m_82554_(carried);
        play("sneak on", "tick 8", "sneak off");
        double near = game.dev.m_146892_().m_82554_(box.centerVec());
        // Sneaking for 8 ticks must bring the group at least 0.6 nearer the eyes.
        assertTrue(near < far - 0.6, () -> "reeled from " + far + " to " + near);

        play("use");
        // A holder id of -1 means nothing holds the group.
        assertEquals(-1, box.holderId(), "use did not drop the held group");
        assertEquals(-1, copy(box).holderId());

        play("tick 1", "use");
        assertEquals(game.dev.m_19879_(), box.holderId(), "no second grab");
        ServerPlayer alex = new ServerPlayer(game.level, "Alex");
        Grabs.setEnabled(alex, true);
        // Even with drag enabled, a second player only gets PASS while the group is held.
        assertEquals(InteractionResult.PASS, Grabs.interact(box, alex, InteractionHand.MAIN_HAND));
        assertEquals(game.dev.m_19879_(), box.holderId(), "another player took the held group");
        play("attack");
        Vector3f v = box.body().linearVelocity(new Vector3f());
        assertEquals(-1, box.holderId(), "still held after the throw");
        // The player looks along +Z, so the throw must show up as z velocity over 10.
        assertTrue(v.z > 10, () -> "thrown at " + v);
    }

    @Test
    void linkWeldsTwoPartsPinsOneAndUnlinkDropsEveryJointOnIt() {
        play("/zarith spawn minecraft:oak_planks 0.5 0.5 3.5 2", "tick 1");
        assertSaid(play("/zarith link weld"), "Link (weld)");
        assertSaid(play("look 0 30", "use"), "Now right-click what to join it to");
        assertSaid(play("look 0 0", "use", "tick 1"), "Joined (weld)");
        // The weld between the two parts is the first joint; pinning adds the second.
        assertSaid(play("/zarith stats"), ", 1 joints");
        assertSaid(play("sneak on", "use", "tick 1", "sneak off"), "Pinned to the world (weld)");
        assertSaid(play("/zarith stats"), ", 2 joints");
        play("/zarith link unlink");
        // The upper part holds its pin; the weld is held by the lower part but ends on this body too.
        assertSaid(play("use"), "Removed 2 joints");
        assertSaid(play("/zarith stats"), ", 0 joints");
        assertTrue(groups().get(0).joints().isEmpty());
        assertSaid(play("/zarith link off"), "Link tool off");
    }

    @Test
    void assembledGroupIsMirroredCellForCellFollowsAndIsDrawn() {
        // The two stacked blocks become one group of two cells; 20 ticks give it time to fall.
        play("setblock -10 2 3 oak_log", "setblock -10 3 3 stone", "/zarith assemble -10 2 3 -10 3 3", "tick 20");
        BlockGroupEntity group = groups().get(0), mirror = copy(group);
        assertNotNull(mirror, "no client copy");
        assertEquals(2, mirror.grid().liveCount());
        for (int c = group.grid().firstLive(); c >= 0; c = group.grid().nextLive(c)) {
            assertSame(group.grid().state(c), mirror.grid().state(c), "cell " + c);
        }
        // The cells started at y 2 and 3, so an origin below 1.5 shows the group dropped.
        assertTrue(group.m_20186_() < 1.5, "did not fall: " + group.m_20186_());
        Vector3d seen = new Vector3d();
        // With a partial tick of 1.0 the pose should match the server's current origin.
        mirror.renderPose(1.0F, seen, new Quaternionf());
        assertEquals(group.currentOrigin().y, seen.y, 0.1, "client pose");
        String out = play("render");
        // (?s) lets .* run across lines; the quad count must start with 1 to 9, so it cannot be
        // zero.
        assertTrue(out.matches("(?s).*render " + mirror.m_19879_() + " zarith:physics_block quads [1-9].*"), out);
    }

    @Test
    void assembledBlocksLeaveTheClientWorldSoTheGroupCanBeAimedAt() {
        // Standing at x 20.5 and looking +Z at pitch 30 aims at the single assembled block at (20,
        // 0, 3).
        play("setblock 20 0 3 oak_log", "/zarith assemble 20 0 3 20 0 3", "tp 20.5 0 0.5", "tick 1", "look 0 30", "tick 0");
        // Had the block stayed in the client world, the aim would hit it rather than the group.
        assertTrue(game.clientLevel.m_8055_(new BlockPos(20, 0, 3)).m_60795_(), "the client world still holds the assembled block");
        assertNotNull(ZarithClient.target(), "no aim at the assembled group");
    }
}
