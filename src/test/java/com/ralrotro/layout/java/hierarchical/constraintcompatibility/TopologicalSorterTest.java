/*
 * Checks that TopologicalSorter reports a small graph as acyclic until a self-loop is added.
 */
package com.ralrotro.layout.java.hierarchical.constraintcompatibility;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ralrotro.graph.TSGraph;
import com.ralrotro.graph.TSGraphManager;
import com.ralrotro.graph.TSNode;

import org.junit.Test;

public class TopologicalSorterTest {
    private static boolean acyclic(TSGraph g) {
        // A new sorter is built for each check, so the second check sees the edge added after the
        // first.
        TopologicalSorter sorter = new TopologicalSorter(g);
        sorter.sortAndCheck();
        return sorter.getResult().isAcyclic();
    }

    @Test
    public void tellsAcyclicFromCyclicGraphs() {
        TSGraph g = new TSGraphManager().addGraph();
        TSNode a = g.addNode();
        TSNode b = g.addNode();
        TSNode c = g.addNode();
        g.addEdge(a, b);
        g.addEdge(a, c);
        g.addEdge(b, c);
        assertTrue(acyclic(g));

        // The loop on c alone makes the graph cyclic.
        g.addEdge(c, c);
        assertFalse(acyclic(g));
    }
}
