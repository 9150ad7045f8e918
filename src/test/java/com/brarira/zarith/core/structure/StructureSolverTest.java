/*
 * Loads a seven-node horizontal beam into StructureSolver, marks some nodes as supported and
 * solves under the direction (0, 1, 0). It then checks whether the result collapses, which bonds
 * break and which unsupported part falls away.
 */
package com.brarira.zarith.core.structure;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import it.unimi.dsi.fastutil.ints.IntArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;

class StructureSolverTest {

    /** A stone-like beam of seven nodes along x, supported at the given ends. */
    private static StructureSolver.Result beam(float strength, int... held) {
        StructureSolver solver = new StructureSolver();
        // Nodes get the indices 0 to 6 in the order they are added, at x 0 to 6, each with 775 and
        // the given bond strength. The held indices therefore name the ends.
        for (int x = 0; x < 7; x++) solver.add(x, 5, 0, 775.0F, strength);
        for (int node : held) solver.setSupport(node, true);
        return solver.solve(0, 1, 0);
    }

    @Test
    void beamHeldAtBothEndsStands() {
        StructureSolver.Result result = beam(0.5F, 0, 6);
        assertFalse(result.collapses());
        assertTrue(result.brokenFrom().isEmpty());
    }

    @Test
    void beamHeldAtOneEndWithWeakBondLosesItsUnsupportedPart() {
        // At strength 1.0, one support at node 0 holds the six-node overhang. At 0.5 the bond from
        // node 1 to node 0 breaks, and nodes 1 to 6 fall away as one part.
        assertFalse(beam(1.0F, 0).collapses());
        StructureSolver.Result result = beam(0.5F, 0);
        assertTrue(result.collapses());
        assertEquals(List.of(1), result.brokenFrom());
        assertEquals(List.of(0), result.brokenTo());
        assertEquals(1, result.parts().size());
        IntArrayList part = result.parts().get(0);
        // The part is sorted because its order does not matter to the check.
        part.sort(null);
        assertEquals(List.of(1, 2, 3, 4, 5, 6), part);
    }
}
