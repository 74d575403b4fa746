package com.ralrotro.layout.java.routing;

import static com.ralrotro.layout.java.routing.OrthogonalRouterTest.assertOrthogonalOnBorders;
import static com.ralrotro.layout.java.routing.OrthogonalRouterTest.edge;
import static com.ralrotro.layout.java.routing.OrthogonalRouterTest.node;
import static com.ralrotro.layout.java.routing.OrthogonalRouterTest.path;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import com.ralrotro.drawing.TSDEdge;
import com.ralrotro.drawing.TSDGraph;
import com.ralrotro.drawing.TSDGraphManager;
import com.ralrotro.drawing.TSDNode;

import org.junit.Test;

public class EdgeBendMoverTest {

    @Test
    public void moveBendsSeparatesEndsOnASideAndTakesTheirBendsAlong() {
        TSDGraph graph = new TSDGraphManager().getMainDisplayGraph();
        // one component around a, moved apart from the one around d; every end sits at its
        // node's centre, on the node's default connector
        TSDNode a = node(graph, 0, 0, 40, 40);
        TSDNode b = node(graph, -60, -100, 40, 20);
        TSDNode c = node(graph, 60, -100, 40, 20);
        TSDNode d = node(graph, 400, 0, 20, 20);
        TSDNode e = node(graph, 500, 0, 20, 20);
        TSDEdge ab = edge(graph, a, b, 0, -50, -60, -50);
        TSDEdge ac = edge(graph, a, c, 0, -50, 60, -50);
        TSDEdge de = edge(graph, d, e);

        EdgeBendMover mover = new EdgeBendMover(graph, false, true);
        mover.setSpacing(10);
        mover.moveBends();

        // the two ends on a's bottom are 10 apart around where they were, b's edge on the left
        assertEquals(-5.0, path(ab).get(0).getX(), 1e-9);
        assertEquals(5.0, path(ac).get(0).getX(), 1e-9);
        assertEquals(-5.0, path(ab).get(1).getX(), 1e-9);
        assertNotSame(ab.getSourceConnector(), ac.getSourceConnector());
        assertOrthogonalOnBorders(ab);
        assertOrthogonalOnBorders(ac);
        // a lone end keeps its place along its side
        assertEquals(-60.0, path(ab).get(3).getX(), 1e-9);
        assertEquals(410.0, path(de).get(0).getX(), 1e-9);
        assertEquals(490.0, path(de).get(1).getX(), 1e-9);
        assertEquals(0.0, path(de).get(1).getY(), 1e-9);
    }
}
