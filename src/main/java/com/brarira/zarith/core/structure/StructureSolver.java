package com.brarira.zarith.core.structure;

import it.unimi.dsi.fastutil.floats.FloatArrayList;
import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.ints.IntList;
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.List;

/**
 * Load paths through a structure of face-bonded nodes. Each node's weight flows along the shortest
 * paths to the supported nodes, shared evenly between the neighbours one step nearer. A bond that
 * carries a node downwards (compression) always holds; a sideways or hanging bond gives way when
 * its load exceeds {@link #LOAD_PER_STRENGTH} times the weaker strength of its two nodes. Pure
 * Java, touching nothing of the game, so it can run on its own thread.
 */
public final class StructureSolver {

    /**
     * Load one unit of bond strength holds. With weights of block densities (stone 775) and
     * strengths from hardness (stone 1), a stone beam reaches out about 7 blocks.
     */
    public static final float LOAD_PER_STRENGTH = 6000.0F;
    /** Bonds give way in rounds, each after the loads have shifted; at most this many. */
    private static final int MAX_ROUNDS = 64;
    /**
     * Directions come in opposite pairs (0/1, 2/3, 4/5), so d ^ 1 is the reverse of d; the cut
     * bits rely on this.
     */
    private static final int[] DX = {1, -1, 0, 0, 0, 0};
    private static final int[] DY = {0, 0, 1, -1, 0, 0};
    private static final int[] DZ = {0, 0, 0, 0, 1, -1};

    /** What gave way: broken bonds as parallel node lists, and the node sets left unsupported. */
    public record Result(IntList brokenFrom, IntList brokenTo, List<IntArrayList> parts) {
        /**
         * Broken bonds alone are no collapse; only nodes that no support reaches any more count.
         */
        public boolean collapses() {
            return !parts.isEmpty();
        }
    }

    private final Long2IntOpenHashMap nodes = new Long2IntOpenHashMap();
    private final IntArrayList xs = new IntArrayList();
    private final IntArrayList ys = new IntArrayList();
    private final IntArrayList zs = new IntArrayList();
    private final FloatArrayList weights = new FloatArrayList();
    private final FloatArrayList strengths = new FloatArrayList();
    private final BitSet supported = new BitSet();

    public StructureSolver() {
        // -1 for empty positions lets next[] and parent() treat a missing neighbour as no link.
        nodes.defaultReturnValue(-1);
    }

    /** Adds a node and returns its index, which counts up from 0. */
    public int add(int x, int y, int z, float weight, float bondStrength) {
        int node = xs.size();
        nodes.put(key(x, y, z), node);
        xs.add(x);
        ys.add(y);
        zs.add(z);
        weights.add(weight);
        strengths.add(bondStrength);
        return node;
    }

    /** The node at a position, or -1. */
    public int at(int x, int y, int z) {
        return nodes.get(key(x, y, z));
    }

    /** Marks a node as resting on something outside the structure. */
    public void setSupport(int node, boolean held) {
        supported.set(node, held);
    }

    /** Solves the structure with gravity along minus the given grid axis. */
    public Result solve(int upX, int upY, int upZ) {
        int n = xs.size();
        // Stays -1 when the up vector is not a unit grid axis; then no bond counts as downward and
        // every bond can break.
        int down = -1;
        // Neighbour index per node and direction at i * 6 + d, -1 where no node sits.
        int[] next = new int[n * 6];
        for (int d = 0; d < 6; d++) {
            if (DX[d] == -upX && DY[d] == -upY && DZ[d] == -upZ) down = d;
        }
        for (int i = 0; i < n; i++) {
            for (int d = 0; d < 6; d++) {
                next[i * 6 + d] = at(xs.getInt(i) + DX[d], ys.getInt(i) + DY[d], zs.getInt(i) + DZ[d]);
            }
        }
        // Bit d is set when the bond along d is broken; six directions fit in a byte. Both ends of
        // a bond are always cut together.
        byte[] cut = new byte[n];
        int[] dist = new int[n];
        int[] order = new int[n];
        float[] load = new float[n];
        // Set for a node whose every parent bond breaks or leads to such a node, so it no longer
        // reaches a support.
        boolean[] beyond = new boolean[n];
        IntList from = new IntArrayList();
        IntList to = new IntArrayList();
        for (int round = 0; round < MAX_ROUNDS; round++) {
            // Distances are recomputed over the intact bonds each round, so loads reroute around
            // earlier breaks.
            int reached = spread(next, cut, dist, order);
            Arrays.fill(load, 0.0F);
            // Farthest first, so each node passes on its own weight and all that rests on it.
            for (int k = reached - 1; k >= 0; k--) {
                int i = order[k];
                load[i] += weights.getFloat(i);
                // Supported nodes keep what reaches them and pass nothing on.
                if (supported.get(i)) continue;
                // Never divides by zero: every reached unsupported node got its distance through
                // an intact bond to a node one step nearer. Example: a load of 1200 over two
                // parents sends 600 to each.
                float share = load[i] / parents(i, next, cut, dist);
                for (int d = 0; d < 6; d++) {
                    int p = parent(i, d, next, cut, dist);
                    if (p >= 0) load[p] += share;
                }
            }
            // Nearest first: a bond gives way only where its load still reaches a support, so the
            // bonds past a failure do not all fail with it.
            boolean broke = false;
            for (int k = 0; k < reached; k++) {
                int i = order[k];
                beyond[i] = false;
                if (supported.get(i)) continue;
                float share = load[i] / parents(i, next, cut, dist);
                boolean lost = true;
                for (int d = 0; d < 6; d++) {
                    int p = parent(i, d, next, cut, dist);
                    if (p < 0) continue;
                    // Example: between two stone nodes of strength 1, a sideways share of up to
                    // 6000 holds; 6001 breaks the bond.
                    boolean over = d != down
                            && share > LOAD_PER_STRENGTH * Math.min(strengths.getFloat(i), strengths.getFloat(p));
                    // A bond to a parent already cut off from support is left whole; that side
                    // falls anyway.
                    if (over && !beyond[p]) {
                        cut[i] |= (byte) (1 << d);
                        cut[p] |= (byte) (1 << (d ^ 1));
                        from.add(i);
                        to.add(p);
                        broke = true;
                    }
                    lost &= over || beyond[p];
                }
                beyond[i] = lost;
            }
            // Stops once a round breaks nothing, or after MAX_ROUNDS even if bonds are still
            // overloaded.
            if (!broke) break;
        }
        // Final distances after all cuts; -1 marks what falls.
        spread(next, cut, dist, order);
        // Whatever no support reaches any more falls, one part per piece still bonded together.
        List<IntArrayList> parts = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            if (dist[i] != -1) continue;
            IntArrayList part = new IntArrayList();
            // -2 marks a node already put into a part, so none lands in two.
            dist[i] = -2;
            part.add(i);
            for (int h = 0; h < part.size(); h++) {
                int j = part.getInt(h);
                for (int d = 0; d < 6; d++) {
                    int m = next[j * 6 + d];
                    if (m >= 0 && (cut[j] >> d & 1) == 0 && dist[m] == -1) {
                        dist[m] = -2;
                        part.add(m);
                    }
                }
            }
            parts.add(part);
        }
        return new Result(from, to, parts);
    }

    /** Breadth-first steps from the supported nodes over intact bonds; returns how many it reached. */
    private int spread(int[] next, byte[] cut, int[] dist, int[] order) {
        Arrays.fill(dist, -1);
        int tail = 0;
        // Support bits at or past the node count are ignored.
        for (int i = supported.nextSetBit(0); i >= 0 && i < dist.length; i = supported.nextSetBit(i + 1)) {
            dist[i] = 0;
            order[tail++] = i;
        }
        for (int head = 0; head < tail; head++) {
            int i = order[head];
            for (int d = 0; d < 6; d++) {
                int j = next[i * 6 + d];
                if (j >= 0 && (cut[i] >> d & 1) == 0 && dist[j] < 0) {
                    dist[j] = dist[i] + 1;
                    order[tail++] = j;
                }
            }
        }
        return tail;
    }

    /** The neighbour along d one step nearer a support over an intact bond, or -1. */
    private static int parent(int i, int d, int[] next, byte[] cut, int[] dist) {
        int j = next[i * 6 + d];
        // A parent is always exactly one step nearer, so load only flows towards supports and
        // never in circles.
        return j >= 0 && (cut[i] >> d & 1) == 0 && dist[j] == dist[i] - 1 ? j : -1;
    }

    private static int parents(int i, int[] next, byte[] cut, int[] dist) {
        int count = 0;
        for (int d = 0; d < 6; d++) {
            if (parent(i, d, next, cut, dist) >= 0) count++;
        }
        return count;
    }

    private static long key(int x, int y, int z) {
        // 21 bits per axis, so coordinates wrap modulo 2^21: two positions 2097152 apart on one
        // axis share a key. Example: x = -1 packs as 0x1FFFFF.
        return ((long) x & 0x1FFFFF) << 42 | ((long) y & 0x1FFFFF) << 21 | (z & 0x1FFFFF);
    }
}
