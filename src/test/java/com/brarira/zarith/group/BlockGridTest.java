/*
 * Tests BlockGrid ids, removal and restore, and copying. Ids are handed out in the order cells are
 * added, a removed id keeps its slot so restore can bring it back, and all of this must survive
 * both the tag save/load path and the byte-buffer write/read path. The tests also cover connected
 * components after a cut, bounds, and mergedBoxes covering each live, included cell exactly once
 * with the right density.
 */
package com.brarira.zarith.group;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.netty.buffer.Unpooled;
import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.ints.IntList;
import java.util.List;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.state.BlockState;
import org.junit.jupiter.api.Test;

class BlockGridTest {

    private static BlockState block(String id) {
        return BuiltInRegistries.f_256975_.m_7745_(new ResourceLocation(id)).m_49966_();
    }

    /**
     * Every id below idLimit is compared, removed ones included, so a round trip must not renumber
     * ids.
     */
    private static void assertSame(BlockGrid a, BlockGrid b) {
        assertEquals(a.idLimit(), b.idLimit());
        for (int id = 0; id < a.idLimit(); id++) {
            assertEquals(a.isLive(id), b.isLive(id));
            assertEquals(a.pos(id), b.pos(id));
            assertEquals(a.state(id), b.state(id));
            assertEquals(a.kind(id), b.kind(id));
        }
    }

    @Test
    void roundTripsKeepIdsRemovedCellsAndStates() {
        BlockGrid grid = new BlockGrid();
        grid.add(0, 0, 0, block("stone"), CellKind.SOLID);
        grid.add(-3, 7, 2, block("oak_log").m_61124_(RotatedPillarBlock.f_55923_, Direction.Axis.X), CellKind.SOFT);
        grid.add(1, 0, 0, block("white_carpet"), CellKind.LOOSE);
        grid.add(2, 0, 0, block("stone"), CellKind.SOLID);
        // Id 3 is the second stone, at (2, 0, 0). Removing it leaves only id 0 as a live SOLID
        // cell, so the copy read back must count one.
        grid.remove(3);
        BlockGrid loaded = BlockGrid.load(grid.save(), new ServerLevel(new MinecraftServer()));
        assertSame(grid, loaded);
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        grid.write(buf);
        BlockGrid read = BlockGrid.read(buf);
        assertSame(grid, read);
        assertEquals(1, read.liveSolidCount());
        // Restoring id 3 brings it back at (2, 0, 0) under the same id and raises the solid count
        // back to 2.
        read.restore(3);
        assertEquals(3, read.liveAt(2, 0, 0));
        assertEquals(2, read.liveSolidCount());
    }

    @Test
    void componentsSplitAGridCutInTwo() {
        BlockGrid grid = new BlockGrid();
        for (int x = 0; x < 5; x++) grid.add(x, 0, 0, block("stone"), CellKind.SOLID);
        assertEquals(1, grid.components().size());
        // Removing a cell must change version.
        int version = grid.version();
        grid.remove(2);
        assertNotEquals(version, grid.version());
        // Removing id 2, the cell at x 2, splits the row into ids 0 and 1 and ids 3 and 4.
        assertEquals(List.of(IntList.of(0, 1), IntList.of(3, 4)), grid.components());
        // The bounds are min x, y, z, then max x, y, z with the max exclusive. The cells at x 0
        // and 4 remain, so the bounds still run 0 to 5 along x on a one-cell cross-section.
        assertEquals(List.of(0, 0, 0, 5, 1, 1), IntArrayList.wrap(grid.bounds()));
    }

    @Test
    void mergedBoxesCoverEachMergeableCellOnce() {
        BlockGrid grid = new BlockGrid();
        // A 4x3x3 block with obsidian in the x 3 layer. The centre of the stone part is removed
        // and one corner cell is left out by the filter, so the boxes must work around two holes.
        for (int x = 0; x < 4; x++) {
            for (int y = 0; y < 3; y++) {
                for (int z = 0; z < 3; z++) grid.add(x, y, z, block(x == 3 ? "obsidian" : "stone"), CellKind.SOLID);
            }
        }
        grid.remove(grid.liveAt(1, 1, 1));
        int odd = grid.liveAt(0, 2, 2);
        int[] covered = new int[grid.idLimit()];
        // The first function leaves out odd. The second gives density 3000 at x 3 and 775
        // elsewhere, and every cell inside a box must match the box's density, so no box may span
        // both.
        for (BlockGrid.Box box : grid.mergedBoxes(id -> id != odd, id -> grid.x(id) == 3 ? 3000F : 775F)) {
            for (int x = box.minX(); x < box.maxX(); x++) {
                for (int y = box.minY(); y < box.maxY(); y++) {
                    for (int z = box.minZ(); z < box.maxZ(); z++) {
                        int id = grid.liveAt(x, y, z);
                        assertTrue(id >= 0 && id != odd);
                        assertEquals(grid.x(id) == 3 ? 3000F : 775F, box.density());
                        covered[id]++;
                    }
                }
            }
        }
        for (int id = 0; id < grid.idLimit(); id++) {
            // Each live cell other than odd must be covered exactly once; removed cells and odd
            // must not be covered at all.
            assertEquals(grid.isLive(id) && id != odd ? 1 : 0, covered[id]);
        }
    }
}
