/*
 * Places nodes by centre and size with the helpers of OrthogonalRouterTest, runs one step of
 * EdgeBendMover, and checks where edge ends and bends land. moveBends spreads out ends that share
 * a node side. removeExtraRanks reroutes edges so they leave and enter by the sides set through
 * setSourceSide and setTargetSide, coded 1 left, 2 bottom, 4 right and 8 top, with null standing
 * for every edge. A last test checks that the hierarchical router declines a graph whose only edge
 * is a self-loop.
 */
package com.ralrotro.layout.java.routing;

import static com.ralrotro.layout.java.routing.OrthogonalRouterTest.assertOrthogonalOnBorders;
import static com.ralrotro.layout.java.routing.OrthogonalRouterTest.edge;
import static com.ralrotro.layout.java.routing.OrthogonalRouterTest.fixedConnector;
import static com.ralrotro.layout.java.routing.OrthogonalRouterTest.node;
import static com.ralrotro.layout.java.routing.OrthogonalRouterTest.path;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import com.ralrotro.drawing.TSDEdge;
import com.ralrotro.drawing.TSDGraph;
import com.ralrotro.drawing.TSDGraphManager;
import com.ralrotro.drawing.TSDNode;

import com.ralrotro.util.TSConstPoint;

import java.util.List;

import org.junit.Test;

public class EdgeBendMoverTest {

    @Test
    public void moveBendsSeparatesEndsOnASideAndTakesTheirBendsAlong() {
        TSDGraph graph = new TSDGraphManager().getMainDisplayGraph();
        // one component around a, moved apart from the one around d; every end sits at its
        // node's centre, on the node's default connector
        TSDNode a = node(graph, 0, 0, 40, 40);
        // node takes the centre and the size, so a spans -20 to 20 both ways and b spans x -80 to
        // -40, y -110 to -90.
        TSDNode b = node(graph, -60, -100, 40, 20);
        TSDNode c = node(graph, 60, -100, 40, 20);
        TSDNode d = node(graph, 400, 0, 20, 20);
        TSDNode e = node(graph, 500, 0, 20, 20);
        // ab and ac both leave a's bottom downward and each has two bends, so each path holds four
        // points.
        TSDEdge ab = edge(graph, a, b, 0, -50, -60, -50);
        TSDEdge ac = edge(graph, a, c, 0, -50, 60, -50);
        TSDEdge de = edge(graph, d, e);
        TSDEdge fg = edge(graph, node(graph, 0, 300, 20, 20), node(graph, 100, 400, 20, 20));

        EdgeBendMover mover = new EdgeBendMover(graph, false, true);
        // With spacing 10, the two ends that shared x 0 go to -5 and 5, keeping their midpoint.
        mover.setSpacing(10);
        mover.moveBends();

        // the two ends on a's bottom are 10 apart around where they were, b's edge on the left
        assertEquals(-5.0, path(ab).get(0).getX(), 1e-9);
        assertEquals(5.0, path(ac).get(0).getX(), 1e-9);
        // The first bend follows the moved end, so the first segment stays vertical.
        assertEquals(-5.0, path(ab).get(1).getX(), 1e-9);
        assertNotSame(ab.getSourceConnector(), ac.getSourceConnector());
        assertOrthogonalOnBorders(ab);
        assertOrthogonalOnBorders(ac);
        // a lone end keeps its place along its side
        assertEquals(-60.0, path(ab).get(3).getX(), 1e-9);
        // The end of ab on b, point 3 of four, stays at b's centre x of -60. de has no bends, and
        // its ends sit on d's right side at 410 and e's left side at 490, both still on y 0.
        assertEquals(410.0, path(de).get(0).getX(), 1e-9);
        assertEquals(490.0, path(de).get(1).getX(), 1e-9);
        assertEquals(0.0, path(de).get(1).getY(), 1e-9);
        // a slanted edge keeps its line, its ends where it meets the borders
        assertEquals(310.0, path(fg).get(0).getY(), 1e-9);
        // fg runs along y = x + 300. It meets the source's top at (10, 310) and the target,
        // spanning 90 to 110 and 390 to 410, at its corner (90, 390).
        assertEquals(90.0, path(fg).get(1).getX(), 1e-9);
        assertEquals(390.0, path(fg).get(1).getY(), 1e-9);
    }

    @Test
    public void removeExtraRanksGoesAroundABackwardEdgeAndLeavesFixedEnds() {
        TSDGraph graph = new TSDGraphManager().getMainDisplayGraph();
        TSDNode a = node(graph, 0, 0, 40, 20);
        TSDNode b = node(graph, 0, 100, 40, 20);
        TSDNode c = node(graph, 200, 0, 20, 20);
        // a's target b lies above it, behind a's bottom side
        TSDEdge ab = edge(graph, a, b, 50, 50);
        // a spans y -10 to 10 and b spans y 90 to 110, so leaving a's bottom and entering b's top
        // forces a detour around both.
        TSDEdge ca = edge(graph, c, a);
        // c's source end is fixed 10 left of its centre, at x 190, and removeExtraRanks must keep
        // it there.
        ca.setSourceConnector(fixedConnector(c, -10));

        EdgeBendMover mover = new EdgeBendMover(graph);
        mover.setSourceSide(null, 2);
        mover.setTargetSide(null, 8);
        mover.removeExtraRanks();

        List<TSConstPoint> p = path(ab);
        assertOrthogonalOnBorders(ab);
        // The source is on a's bottom at y -10 and the target on b's top at y 110.
        assertEquals(-10.0, p.get(0).getY(), 1e-9);
        assertEquals(110.0, p.get(p.size() - 1).getY(), 1e-9);
        for (TSConstPoint bend : p.subList(1, p.size() - 1)) {
            // the route passes below a, beside both nodes and above b
            assertTrue(bend.getY() < -10 || bend.getX() > 20 || bend.getY() > 110);
        }
        assertEquals(190.0, path(ca).get(0).getX(), 1e-9);
        assertOrthogonalOnBorders(ca);
    }

    @Test
    public void removeExtraRanksCrossesALevelBetweenItsNodes() {
        TSDGraph graph = new TSDGraphManager().getMainDisplayGraph();
        TSDNode a = node(graph, 0, 100, 40, 20);
        // m spans x -20 to 40 and y -10 to 10, squarely between a at y 100 and d at y -100.
        TSDNode m = node(graph, 10, 0, 60, 20);
        TSDNode d = node(graph, 0, -100, 40, 20);
        TSDEdge ad = edge(graph, a, d);

        EdgeBendMover mover = new EdgeBendMover(graph);
        mover.setSourceSide(null, 2);
        mover.setTargetSide(null, 8);
        mover.removeExtraRanks();

        assertOrthogonalOnBorders(ad);
        List<TSConstPoint> p = path(ad);
        // Each segment's bounding box must lie wholly on one side of m; touching m's border counts
        // as outside.
        for (int k = 1; k < p.size(); k++) {
            double left = Math.min(p.get(k - 1).getX(), p.get(k).getX());
            double right = Math.max(p.get(k - 1).getX(), p.get(k).getX());
            double bottom = Math.min(p.get(k - 1).getY(), p.get(k).getY());
            double top = Math.max(p.get(k - 1).getY(), p.get(k).getY());
            assertTrue(p.toString(), right <= m.getLeft() || left >= m.getRight() || top <= m.getBottom() || bottom >= m.getTop());
        }
    }

    @Test
    public void removeExtraRanksRoutesSidesFacingTheSameWayAndPerpendicularSides() {
        TSDGraph graph = new TSDGraphManager().getMainDisplayGraph();
        TSDNode q = node(graph, 0, -100, 40, 20);
        TSDNode r = node(graph, 0, -200, 40, 20);
        TSDNode p = node(graph, -150, -100, 40, 20);
        TSDEdge qr = edge(graph, q, r);
        TSDEdge pr = edge(graph, p, r);

        EdgeBendMover mover = new EdgeBendMover(graph);
        // These per-edge settings have qr leave q's top and enter r's top, though r lies below q.
        // pr leaves p's bottom and enters r's left side.
        mover.setSourceSide(qr, 8);
        mover.setTargetSide(qr, 8);
        mover.setSourceSide(pr, 2);
        mover.setTargetSide(pr, 1);
        mover.removeExtraRanks();

        // from q's top to r's top, beside q
        List<TSConstPoint> route = path(qr);
        assertOrthogonalOnBorders(qr);
        assertEquals(-90.0, route.get(0).getY(), 1e-9);
        assertEquals(-190.0, route.get(route.size() - 1).getY(), 1e-9);
        for (int k = 1; k < route.size(); k++) {
            TSConstPoint a = route.get(k - 1);
            TSConstPoint b = route.get(k);
            // q spans x -20 to 20 and y -110 to -90, and no segment may cut through that band
            // beside it.
            assertTrue(route.toString(), Math.min(a.getY(), b.getY()) >= -90 || Math.max(a.getX(), b.getX()) >= 20
                    || Math.max(a.getY(), b.getY()) <= -110);
        }
        // from p's bottom down to one corner, then right into r's left side
        assertEquals(3, path(pr).size());
        // With the size check above, the three points are the end on p's bottom, one corner, and
        // the end on r's left side.
        assertOrthogonalOnBorders(pr);
    }

    @Test
    public void hierarchicalRouterRoutesNothingWithoutAnEdgeBetweenTwoNodes() {
        TSDGraph graph = new TSDGraphManager().getMainDisplayGraph();
        TSDNode a = node(graph, 0, 0, 40, 20);
        TSDEdge loop = edge(graph, a, a, 0, -30, 40, -30, 40, 0);

        assertFalse(new HierarchicalLayoutRouter(graph).layoutGraph());
        // The loop still has the three bends the helper gave it.
        assertEquals(3, loop.numberOfPathNodes());
    }
}
