/*
 * Hands five nodes to SpacingSweepLine out of order with spacing 2 and checks that overlapping
 * nodes move right just enough to clear a neighbour, while separated ones and every bottom stay.
 */
package com.ralrotro.layout.java.util;

import static org.junit.Assert.assertEquals;

import com.ralrotro.drawing.TSDGraph;
import com.ralrotro.drawing.TSDGraphManager;
import com.ralrotro.drawing.TSDNode;

import java.util.Arrays;
import org.junit.Test;

public class SpacingSweepLineTest {
    private static TSDNode node(TSDGraph g, double left, double bottom, double right, double top) {
        TSDNode n = g.addNode();
        n.setBounds(left, bottom, right, top);
        return n;
    }

    @Test
    public void pushesOverlappingNodesRightAndLeavesSeparatedOnes() {
        TSDGraph g = new TSDGraphManager().getMainDisplayGraph();
        TSDNode a = node(g, 0, 0, 10, 10);
        TSDNode b = node(g, 6, 2, 16, 12);
        TSDNode c = node(g, 15, 8, 20, 18);
        TSDNode below = node(g, 3, -20, 13, -10);
        TSDNode far = node(g, 40, 0, 50, 10);

        new SpacingSweepLine(Arrays.asList(far, c, b, below, a), 2.0).sweep();

        assertEquals(0.0, a.getLeft(), 1e-9);
        // b shares heights 2..10 with a, so it goes to 10 + 2; c meets the moved b, whose right
        // side is 22, so it lands at 24.
        assertEquals(12.0, b.getLeft(), 1e-9);
        assertEquals(24.0, c.getLeft(), 1e-9);
        // below shares no heights with the others, and far already lies beyond c's new right side,
        // 29.
        assertEquals(3.0, below.getLeft(), 1e-9);
        assertEquals(40.0, far.getLeft(), 1e-9);
        assertEquals(2.0, b.getBottom(), 1e-9);
    }
}
