/*
 * Exercises graphs holding edges whose ends are not both present. Removing a node or moving an
 * edge parks edges in disconnectedEdges. They rejoin the edge lists of their nodes once both ends
 * are in the graph.
 */
package com.ralrotro.graph;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import org.junit.Test;

public class TSGraphTest {
    @Test
    public void removedNodeKeepsItsEdgesWaitingUntilInserted() {
        TSGraph g = new TSGraphManager().addGraph();
        TSNode a = g.addNode();
        TSNode b = g.addNode();
        TSEdge ab = g.addEdge(a, b);
        TSEdge loop = g.addEdge(b, b);

        g.remove(b);
        assertEquals(Collections.singletonList(a), g.nodes());
        assertTrue(a.outEdges().isEmpty() && g.edges().isEmpty());
        // The loop waits too, listed in the order the edges were created.
        assertEquals(Arrays.asList(ab, loop), g.disconnectedEdges());

        g.insert(b);
        assertEquals(Arrays.asList(ab), a.outEdges());
        // Both ab and the loop end at b, so both come back as its in-edges.
        assertEquals(Arrays.asList(ab, loop), b.inEdges());
        assertTrue(g.disconnectedEdges().isEmpty());

        // discard, unlike remove, drops b together with its edges.
        g.discard(b);
        assertTrue(a.outEdges().isEmpty() && g.disconnectedEdges().isEmpty());
    }

    @Test
    public void edgeMovedToAnotherGraphConnectsOnceBothEndsFollow() {
        TSGraphManager manager = new TSGraphManager();
        TSGraph g = manager.addGraph();
        TSGraph component = manager.addGraph();
        TSNode a = g.addNode();
        TSNode b = g.addNode();
        TSEdge ab = g.addEdge(a, b);

        g.remove(ab);
        component.insert(ab);
        assertTrue(a.outEdges().isEmpty());
        assertEquals(Collections.singletonList(ab), component.disconnectedEdges());
        // Only after both a and b reach component does ab become one of its edges.
        for (TSNode n : new TSNode[] {a, b}) {
            g.remove(n);
            component.insert(n);
        }
        assertSame(component, ab.getOwner());
        assertEquals(Collections.singletonList(ab), component.edges());
        assertEquals(Collections.singletonList(ab), b.inEdges());

        TSNode c = g.addNode();
        // An edge between nodes of two graphs is made by the manager, listed there, and left out
        // of the out-edges of a.
        TSEdge intergraph = manager.addEdge(a, c);
        assertTrue(intergraph.isIntergraphEdge() && manager.intergraphEdges().contains(intergraph));
        assertTrue(a.outEdges().equals(Collections.singletonList(ab)));
    }
}
