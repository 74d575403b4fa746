/*
 * Routes an edge between two 10-by-10 nodes over two bends, then checks how path nodes split and
 * rejoin path edges and where the ends are clipped.
 */
package com.ralrotro.drawing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.ralrotro.util.TSConstPoint;
import com.ralrotro.util.TSPoint;

import org.junit.Test;

public class TSDEdgeTest {
    @Test
    public void bendsSplitAndJoinSegmentsAndEndsClipAtBorders() {
        TSDGraph g = new TSDGraphManager().getMainDisplayGraph();
        TSDNode a = g.addNode();
        a.setBounds(0, 0, 10, 10);
        TSDNode b = g.addNode();
        b.setBounds(100, 0, 110, 10);
        TSDEdge e = g.addEdge(a, b);
        TSPEdge first = e.getSourceEdge();

        TSPNode p1 = e.addPathNode(first, new TSPoint(5, 50));
        TSPNode p2 = e.addPathNode(p1.getOutEdge(), new TSPoint(105, 50));
        assertEquals(2, e.numberOfPathNodes());
        assertEquals(3, e.numberOfPathEdges());
        assertSame(first, e.getSourceEdge());
        assertSame(p1, first.getTargetNode());
        assertSame(p2, p1.getOutEdge().getTargetNode());
        assertSame(e.getTargetConnector(), e.getTargetEdge().getTargetNode());
        assertEquals(new TSConstPoint(5, 10), e.getSourceClippingPoint());
        // Clipped at the node tops, y = 10, the path runs 40 up, 100 across and 40 down.
        assertEquals(40 + 100 + 40, e.length(), 1e-9);
        // Half of 180 is 90: 40 up the first leg, then 50 across from (5, 50).
        assertEquals(new TSConstPoint(55, 50), e.getPointOnEdge(0.5));

        e.discard(p1);
        assertSame(p2, first.getTargetNode());
        assertEquals(1, e.numberOfPathNodes());
        assertEquals(1, e.getSourceConnector().outDegree());

        e.discardAllPathNodes();
        assertSame(e.getTargetConnector(), first.getTargetNode());
        // Without bends the line joins the centres (5, 5) and (105, 5), so it leaves a at its
        // right side and enters b at its left.
        assertEquals(new TSConstPoint(10, 5), e.getSourceClippingPoint());
        assertEquals(new TSConstPoint(100, 5), e.getTargetClippingPoint());
    }
}
