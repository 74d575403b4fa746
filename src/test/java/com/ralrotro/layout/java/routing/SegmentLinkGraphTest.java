/*
 * Tests SegmentLinkGraph, whose links are read by walking firstEdge and nextEdge until -1. It
 * checks that links come back newest first and that the graph grows beyond the sizes given at
 * construction. It also checks building from parallel pair arrays, and a topological ranking that
 * copes with a cycle.
 */
package com.ralrotro.layout.java.routing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SegmentLinkGraphTest {

    @Test
    public void listsNewestFirstAndGrowsPastItsCapacities() {
        SegmentLinkGraph graph = new SegmentLinkGraph(2, 1, true, false, true);

        graph.link(0, 1);
        graph.link(0, 5);
        graph.link(0, 3);
        StringBuilder targets = new StringBuilder();
        // Links added as 1, 5, 3 come back as 3, 5, 1.
        for (int e = graph.firstEdge(0); e != -1; e = graph.nextEdge(e)) {
            targets.append(graph.edgeTarget(e));
        }
        assertEquals("351", targets.toString());

        SegmentLinkGraph pairs = SegmentLinkGraph.fromPairs(1, new int[] {2}, new int[] {4});
        assertEquals(4, pairs.edgeTarget(pairs.firstEdge(2)));
        // A node with no links answers -1.
        assertEquals(-1, pairs.firstEdge(9));
    }

    @Test
    public void ranksFollowLinksAndBreakCycles() {
        SegmentLinkGraph graph = new SegmentLinkGraph(5, 10, true, false);
        graph.addEdge(3, 0);
        graph.addEdge(0, 4);
        graph.addEdge(1, 2);
        graph.addEdge(2, 1);
        graph.addEdge(2, 4);
        int[] rank = new int[5];

        graph.sortTopological(rank);

        // Only links outside the cycle between 1 and 2 fix an order: 3 before 0 before 4, and 2
        // before 4.
        assertTrue(rank[3] < rank[0] && rank[0] < rank[4] && rank[2] < rank[4]);
        boolean[] seen = new boolean[5];
        // Five ranks, each within 0..4, with every value seen make the ranks a permutation. A rank
        // outside that range would throw here.
        for (int r : rank) {
            seen[r] = true;
        }
        for (boolean s : seen) {
            assertTrue(s);
        }
    }
}
