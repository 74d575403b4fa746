/*
 * Exercises HierarchicalSolver.solve on small graphs. graph resets the shared node rows, edge
 * list, route slots and levels, a test may then replace the constraint arrays, and solve fills
 * levels, rows and points in place. Each row holds x, y, width and height, with level 0 at the
 * largest y. The assertions read back levels, coordinates, bend points and each constraint's
 * isSatisfied flag.
 */
package com.ralrotro.layout.java.hierarchical;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.ralrotro.util.TSPoint;

import org.junit.Test;

/**
 * Runs HierarchicalSolver.solve the way the hierarchical layout calls it: levels top to bottom
 * (levelDir 1, nodeDir 0), spacings doubled, loops downward, empty levels not allowed.
 */
public class HierarchicalSolverTest {

    private static final double NODE_SPACING = 20;
    private static final double LEVEL_SPACING = 40;

    private double[][] rows;
    private int[][] edges;
    private TSPoint[][] points;
    private int[] levels;

    private int noEmptyLevels = 1;
    private NodeLevelRange[] ranges = {};
    private DistanceConstraint[] distances = {};
    private ChainConstraint[] chains = {};
    private StraightEdgesConstraint[] straight = {};

    /**
     * Every node starts 40 wide and 20 high at x 7i, y 3i; points gets one empty slot per edge,
     * which solve must fill.
     */
    private void graph(int nodeCount, int[][] edgeRows) {
        rows = new double[nodeCount][];
        for (int i = 0; i < nodeCount; i++) {
            rows[i] = new double[] {7 * i, 3 * i, 40, 20};
        }
        edges = edgeRows;
        points = new TSPoint[edgeRows.length][];
        levels = new int[nodeCount];
    }

    /**
     * The tests pass mode 1 throughout, and mode 2 only where rows must come back unchanged; a
     * fresh boolean array is built on every call.
     */
    private void solve(int mode) {
        new HierarchicalSolver().solve(mode, 1, 0, 0, 1, NODE_SPACING, 10, LEVEL_SPACING, 0, 0,
                rows, new boolean[rows.length], edges, points, noEmptyLevels,
                new LevelGroupConstraint[0], ranges, distances,
                new NodeLevelRange[0], new DistanceConstraint[0], chains, new OrderConstraint[0],
                straight, new DistanceConstraint[0], levels);
    }

    private double x(int node) {
        return rows[node][0];
    }

    @Test
    public void laysOutASmallDagInSpacedLevels() {
        graph(4, new int[][] {{0, 1}, {0, 2}, {1, 3}, {2, 3}, {0, 3}});
        solve(1);
        // Node 3 sits two edges below 0, so the edge 0 -> 3 spans level 1.
        assertArrayEquals(new int[] {0, 1, 1, 2}, levels);
        // Level 0 is on top; the levels lie 20 high with 40 between them.
        assertEquals(60, rows[0][1] - rows[1][1], 1e-6);
        assertEquals(rows[1][1], rows[2][1], 1e-6);
        assertEquals(60, rows[1][1] - rows[3][1], 1e-6);
        // The centres of 1 and 2 lie at least one width, 40, plus the node spacing, 20, apart.
        assertTrue(Math.abs(x(1) - x(2)) >= 40 + NODE_SPACING - 1e-6);
        for (TSPoint[] route : points) {
            assertNotNull(route);
        }
        // The long edge bends through level 1, beside its two nodes.
        assertEquals(2, points[4].length);
        // The first bend point lies on the top of level 1 and the second on its bottom, 10 from
        // its centre line because the nodes are 20 high.
        assertEquals(rows[1][1] + 10, points[4][0].getY(), 1e-6);
        assertEquals(rows[1][1] - 10, points[4][1].getY(), 1e-6);
        double bend = points[4][0].getX();
        // 20 is half a node's width, so the bend stays clear of both boxes.
        assertTrue(Math.abs(bend - x(1)) >= 20 && Math.abs(bend - x(2)) >= 20);
        assertEquals(0, points[0].length);
    }

    @Test
    public void reversesOneCycleEdgeAndDrawsTheLoopBelowItsNode() {
        graph(3, new int[][] {{0, 1}, {1, 2}, {2, 0}, {1, 1}});
        solve(1);
        int backwards = 0;
        for (int e = 0; e < 3; e++) {
            int from = levels[edges[e][0]];
            int to = levels[edges[e][1]];
            assertTrue(from != to);
            backwards += from > to ? 1 : 0;
        }
        assertEquals(1, backwards);
        assertEquals(2, points[3].length);
        for (TSPoint p : points[3]) {
            assertTrue(p.getY() < rows[1][1] - 10);
        }
    }

    @Test
    public void pinsANodeToItsLevelAndReportsTheLowerPriorityConflict() {
        graph(4, new int[][] {{0, 1}, {1, 2}});
        NodeLevelRange pin = new NodeLevelRange(5);
        pin.setNode(3);
        pin.setMinLevel(2);
        pin.setMaxLevel(2);
        NodeLevelRange top = new NodeLevelRange(1);
        top.setNode(3);
        top.setMinLevel(0);
        top.setMaxLevel(0);
        // Both ranges pin the unconnected node 3; pin, built with 5, wins over top, built with 1,
        // even though top comes first in the array.
        ranges = new NodeLevelRange[] {top, pin};
        solve(1);
        assertEquals(2, levels[3]);
        assertTrue(pin.isSatisfied());
        assertFalse(top.isSatisfied());
    }

    @Test
    public void leavesALevelEmptyForAPinOnlyWhereAllowed() {
        graph(3, new int[][] {{0, 1}});
        NodeLevelRange pin = new NodeLevelRange(1);
        pin.setNode(2);
        pin.setMinLevel(3);
        pin.setMaxLevel(3);
        ranges = new NodeLevelRange[] {pin};
        // Edge 0 -> 1 fills levels 0 and 1, so level 3 would leave level 2 empty. While empty
        // levels are refused, node 2 stays on an existing level; once they are allowed, it reaches
        // level 3.
        solve(1);
        assertFalse(pin.isSatisfied());
        assertTrue(levels[2] < 2);
        noEmptyLevels = 0;
        solve(1);
        assertTrue(pin.isSatisfied());
        assertArrayEquals(new int[] {0, 1, 3}, levels);
    }

    @Test
    public void keepsTheLevelDistanceOfAHigherLevelConstraint() {
        graph(5, new int[][] {{0, 1}, {1, 2}, {2, 3}, {0, 4}});
        DistanceConstraint far = new DistanceConstraint(1);
        far.addFirstNode(4);
        far.addSecondNode(0);
        // far asks node 4 to lie at least 3 levels below node 0.
        far.setDistance(3);
        distances = new DistanceConstraint[] {far};
        solve(1);
        assertTrue(levels[4] >= levels[0] + 3);
        assertTrue(far.isSatisfied());
    }

    @Test
    public void keepsALeftToRightOrderAndAStraightEdge() {
        graph(4, new int[][] {{0, 1}, {0, 2}, {0, 3}});
        ChainConstraint order = new ChainConstraint(1);
        order.addNode(3);
        order.addNode(2);
        order.addNode(1);
        chains = new ChainConstraint[] {order};
        StraightEdgesConstraint edge = new StraightEdgesConstraint(1);
        edge.addEdge(1);
        straight = new StraightEdgesConstraint[] {edge};
        solve(1);
        assertTrue(x(3) < x(2) && x(2) < x(1));
        // Edge 1 runs 0 -> 2, so keeping it straight puts 2 directly under 0.
        assertEquals(x(0), x(2), 1e-6);
        assertTrue(order.isSatisfied());
        assertTrue(edge.isSatisfied());
    }

    @Test
    public void readsTheLevelsOfHeldNodesFromTheirCoordinates() {
        graph(3, new int[][] {{0, 2}});
        rows[0] = new double[] {0, 100, 40, 20};
        rows[1] = new double[] {90, 95, 40, 30};
        rows[2] = new double[] {10, 0, 40, 20};
        double[][] before = {rows[0].clone(), rows[1].clone(), rows[2].clone()};
        points[0] = new TSPoint[0];
        solve(2);
        // Node 0 spans y 90 to 110 and node 1 y 80 to 110, so they overlap and share level 0; node
        // 2 lies below both and gets level 1.
        assertArrayEquals(new int[] {0, 0, 1}, levels);
        assertArrayEquals(before, rows);
    }
}
