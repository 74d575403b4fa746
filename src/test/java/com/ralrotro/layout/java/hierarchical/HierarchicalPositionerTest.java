/*
 * Calls HierarchicalPositioner.computePositions, which rewrites pos in place as the centre of each
 * node within its layer, then checks spacing, crossings and constraints on the result. The first
 * test mixes crossing reduction with a chain, and the second an alignment with a width-aware
 * separation. The last two go through place, which runs without constraints and with the boolean
 * flag set.
 */
package com.ralrotro.layout.java.hierarchical;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HierarchicalPositionerTest {

    /**
     * Two edges cross when their sources and their targets lie in opposite orders, which makes the
     * product of the two differences negative; a shared end gives zero and is not counted.
     * Example: edges 0->5 and 1->4 at pos 0, 20 and 40, 20 give (0 - 20) * (40 - 20) = -400.
     */
    private static int crossings(double[] pos, int[] sources, int[] targets) {
        int count = 0;
        for (int e = 0; e < sources.length; e++) {
            for (int f = e + 1; f < sources.length; f++) {
                if ((pos[sources[e]] - pos[sources[f]]) * (pos[targets[e]] - pos[targets[f]]) < 0) {
                    count++;
                }
            }
        }
        return count;
    }

    @Test
    public void placesLayersWithoutOverlapFewerCrossingsAndKeptOrder() {
        // layer 0: 0, 1, 2 and layer 1: 3, 4, 5, edges drawn fully reversed (3 crossings)
        int[] sources = {0, 1, 2};
        int[] targets = {5, 4, 3};
        int[] layers = {0, 0, 0, 1, 1, 1};
        double[] pos = {0, 20, 40, 0, 20, 40};
        double[] widths = {10, 10, 10, 10, 10, 10};
        // The chain asks for 1 left of 0, the reverse of the starting positions.
        ChainConstraint chain = new ChainConstraint(7);
        chain.addNode(1);
        chain.addNode(0);
        LayoutConstraint[] consts = {chain};
        new HierarchicalPositioner().computePositions(6, 0, new StraightEdgesConstraint[0], 0,
            new DistanceConstraint[0], 1, consts, 6, 3, pos, widths, new boolean[6], sources, targets,
            layers, false, 1, 10, 10, 10, 10);
        for (int a = 0; a < 6; a++) {
            for (int b = a + 1; b < 6; b++) {
                if (layers[a] == layers[b]) {
                    // With all widths 10, centres at least 10 apart mean boxes that at most touch.
                    assertTrue(Math.abs(pos[a] - pos[b]) >= 10 - 1e-6);
                }
            }
        }
        assertTrue(crossings(pos, sources, targets) < 3);
        assertTrue(pos[1] < pos[0]);
    }

    @Test
    public void separationClearsTheWidthOfItsOwnNodes() {
        // 0 above 1 aligned; 2 left of the separation, the wide 3 right of it
        StraightEdgesConstraint aligned = new StraightEdgesConstraint(0);
        aligned.addNode(0);
        aligned.addNode(1);
        DistanceConstraint separation = new DistanceConstraint(1);
        separation.addLeftNode(2);
        separation.addRightNode(3);
        double[] pos = {0, 0, 20, 20};
        new HierarchicalPositioner().computePositions(4, 1, new StraightEdgesConstraint[] {aligned}, 1,
            new DistanceConstraint[] {separation}, 0, new LayoutConstraint[0], 4, 2, pos,
            new double[] {10, 10, 10, 100}, new boolean[4], new int[] {0, 2}, new int[] {1, 3},
            new int[] {0, 1, 0, 1}, false, 0, 10, 10, 10, 10);
        assertTrue(pos[0] == pos[1]);
        // Node 3 is 100 wide and node 2 10 wide, so this asks for a gap of at least 10 between 3's
        // left side and 2's right side; with pos[2] at 20, pos[3] must reach 85.
        assertTrue(pos[3] - 50 - 10 >= pos[2] + 5 - 1e-6);
    }

    private static double[] place(int[] layers, int[] sources, int[] targets, boolean[] held, double[] pos) {
        double[] widths = new double[layers.length];
        java.util.Arrays.fill(widths, 10);
        new HierarchicalPositioner().computePositions(layers.length, 0, new StraightEdgesConstraint[0], 0,
            new DistanceConstraint[0], 0, new LayoutConstraint[0], layers.length, sources.length, pos, widths,
            held, sources, targets, layers, true, 1, 10, 10, 10, 10);
        return pos;
    }

    @Test
    public void treeStartsFromItsLongestPath() {
        // chain 0-1-2-4-5-6-7 with the leaf 3 on 4 listed last, so 4's first branch is the leaf;
        // on the longest path 2 comes before 4, where the leaf starts
        double[] pos = place(new int[] {0, 1, 2, 2, 3, 4, 5, 6}, new int[] {0, 1, 2, 4, 5, 6, 3},
            new int[] {1, 2, 4, 5, 6, 7, 4}, new boolean[8], new double[8]);
        assertTrue(pos[2] < pos[3]);
    }

    @Test
    public void freeVerticesFollowTheHeldOneInSweepOrder() {
        // 0 forks to the held 1 and to the free 2 and 3, which come after 1 in that order
        double[] pos = place(new int[] {0, 1, 1, 1}, new int[] {0, 0, 0}, new int[] {1, 2, 3},
            new boolean[] {false, true, false, false}, new double[] {0, 50, 80, 90});
        // Starting at 50, 80 and 90, the three children must keep that left-to-right order.
        assertTrue(pos[1] < pos[2] && pos[2] < pos[3]);
    }
}
