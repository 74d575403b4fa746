/*
 * Builds route boxes, channels and points by hand and tests OrthogonalRoute on them. A route built
 * from an edge or from two boxes gets path points, which are straightened and checked.
 * createRoutePoints turns those points into points on channels, reset turns them into a chain of
 * steps, and applyToEdge writes the path back to the edge. Boxes collect, on their own channels,
 * the points of every route that uses them.
 */
package com.ralrotro.layout.java.routing.orthogonal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.ralrotro.drawing.TSDEdge;
import com.ralrotro.drawing.TSDGraph;
import com.ralrotro.drawing.TSDGraphManager;
import com.ralrotro.drawing.TSDNode;
import com.ralrotro.drawing.TSPEdge;
import com.ralrotro.util.TSConstPoint;
import com.ralrotro.util.TSPoint;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;

import org.junit.Test;

public class OrthogonalRouteTest {

    private static RoutePoint end(double x, double y, int index) {
        RoutePoint p = new RoutePoint();
        p.x = x;
        p.y = y;
        p.index = index;
        return p;
    }

    private static RouteChannel channel(int id, double y, double minX, double maxX) {
        RouteChannel c = new RouteChannel();
        c.id = id;
        c.y = y;
        c.minX = minX;
        c.maxX = maxX;
        c.points = new TreeSet<RoutePoint>();
        // Ends get indices 10 * id and 10 * id + 1, so each channel's two ends are distinct and
        // differ from every other channel's ends.
        c.leftEnd = end(minX, y, 10 * id);
        c.rightEnd = end(maxX, y, 10 * id + 1);
        return c;
    }

    private static RouteBox box(RouteBox parent, int kind, double left, double bottom, double right, double top) {
        RouteBox b = new RouteBox();
        b.parent = parent;
        b.kind = kind;
        b.left = left;
        b.bottom = bottom;
        b.right = right;
        b.top = top;
        // Channel ids follow from kind: the root (kind 0) gets 1 and 2, and node boxes (kind 1)
        // get 3 and 4. That leaves 7 and up free for the channels a route creates.
        b.bottomChannel = channel(2 * kind + 1, bottom, left, right);
        b.topChannel = channel(2 * kind + 2, top, left, right);
        return b;
    }

    private static TSDNode node(TSDGraph g, double left, double bottom, double right, double top) {
        TSDNode n = g.addNode();
        n.setBounds(left, bottom, right, top);
        return n;
    }

    private static RouteBox nodeBox(RouteBox root, TSDNode node) {
        RouteBox b = box(root, 1, node.getLeft(), node.getBottom(), node.getRight(), node.getTop());
        b.node = node;
        // The node's utility object points to its box, linking the drawing to the box tree.
        node.setUtilityObject(b);
        return b;
    }

    private static List<TSConstPoint> path(TSDEdge e) {
        List<TSConstPoint> points = new ArrayList<TSConstPoint>();
        // Unlike OrthogonalRouterTest.path, this uses the segments' own source and target points.
        for (Iterator i = e.pathIterator(); i.hasNext();) {
            TSPEdge segment = (TSPEdge) i.next();
            if (points.isEmpty()) {
                points.add(segment.getSourcePoint());
            }
            points.add(segment.getTargetPoint());
        }
        return points;
    }

    @Test
    public void routesAnEdgeWithOneBendBetweenTwoNodesOfARootBox() {
        TSDGraph g = new TSDGraphManager().getMainDisplayGraph();
        TSDNode a = node(g, 0, 20, 10, 30);
        TSDNode b = node(g, 30, 0, 40, 10);
        TSDEdge e = g.addEdge(a, b);
        // a spans x 0 to 10 and y 20 to 30, and b spans x 30 to 40 and y 0 to 10. The bend (5, 5)
        // lies below a and level with b.
        e.addPathNode(e.getSourceEdge(), new TSPoint(5, 5));

        RouteBox root = box(null, 0, -10, -10, 50, 40);
        RouteBox s = nodeBox(root, a);
        RouteBox t = nodeBox(root, b);

        OrthogonalRoute route = new OrthogonalRoute(e);
        // Building a route from an edge makes the route the edge's utility object.
        assertSame(route, e.getUtilityObject());
        route.buildPath();
        assertTrue(route.straightenPath(new DirectionTester(1.0E-5)));

        // Down out of a into a's bottom channel, then right in a new channel into b's side.
        List channels = route.createRoutePoints(7);
        assertEquals(1, channels.size());
        RouteChannel c = (RouteChannel) channels.get(0);
        // The new channel takes the id passed in and the bend's y of 5.
        assertEquals(7, c.id);
        assertEquals(5.0, c.y, 0.0);
        assertEquals(1, s.bottomChannel.points.size());
        RoutePoint first = s.bottomChannel.points.first();
        assertSame(first, c.leftEnd.partner);
        assertSame(c.leftEnd, first.partner);
        RoutePoint last = c.rightEnd;
        // The right end pairs with the left end of t's bottom channel and copies its index, 10 * 3
        // = 30.
        assertSame(t.bottomChannel.leftEnd, last.partner);
        assertEquals(t.bottomChannel.leftEnd.index, last.index);
        assertEquals(last.channel.id, last.channelId);

        // Up from a to the root, turning there, down into b.
        route.reset();
        // The steps run root with direction -1, then root with 0, then t with 1, and end there.
        RouteStep step = route.firstStep;
        assertSame(root, step.box);
        assertEquals(-1, step.direction);
        step = step.next;
        assertSame(root, step.box);
        assertEquals(0, step.direction);
        step = step.next;
        assertSame(t, step.box);
        assertEquals(1, step.direction);
        assertNull(step.next);

        // 0 comes back here. The path starts at a's bottom (5, 20), bends at (5, 5) and ends on
        // b's left side (30, 5).
        assertEquals(0, route.applyToEdge());
        List<TSConstPoint> expected = new ArrayList<TSConstPoint>();
        expected.add(new TSConstPoint(5, 20));
        expected.add(new TSConstPoint(5, 5));
        expected.add(new TSConstPoint(30, 5));
        assertEquals(expected, path(e));
    }

    @Test
    public void applyToEdgeWithoutAPathReturnsMinusOne() {
        TSDGraph g = new TSDGraphManager().getMainDisplayGraph();
        RouteBox root = box(null, 0, -10, -10, 50, 20);
        TSDNode a = node(g, 0, 0, 10, 10);
        TSDNode b = node(g, 30, 0, 40, 10);
        nodeBox(root, a);
        nodeBox(root, b);

        // Without buildPath the route has no points, and applyToEdge reports -1.
        assertEquals(-1, new OrthogonalRoute(g.addEdge(a, b)).applyToEdge());
    }

    @Test
    public void nearlyAxisParallelPathsAreStraightenedAndPathsTurningBackRejected() {
        RouteBox root = box(null, 0, -10, -10, 20, 20);
        // The route runs from a box spanning x 3 to 5 and y 8 to 10 to a box around the origin.
        OrthogonalRoute route = new OrthogonalRoute(box(root, 1, 3, 8, 5, 10), box(root, 1, -1, -1, 1, 1));
        DirectionTester tester = new DirectionTester(1.0E-5);

        route.pathPoints = new TSPoint[] {new TSPoint(4, 9), new TSPoint(4.1, 5), new TSPoint(0, 5.2), new TSPoint(0, 0)};
        // Drifts of 0.1 and 0.2 off the axes are snapped onto the neighbouring points' lines,
        // leaving only right angles.
        assertTrue(route.straightenPath(tester));
        TSPoint[] straight = {new TSPoint(4, 9), new TSPoint(4, 5), new TSPoint(0, 5), new TSPoint(0, 0)};
        assertArrayEquals(straight, route.pathPoints);

        route.pathPoints = new TSPoint[] {new TSPoint(4, 9), new TSPoint(4, 3), new TSPoint(4, 6), new TSPoint(0, 6), new TSPoint(0, 0)};
        // This path goes down from 9 to 3 and back up to 6 on one vertical line, and checkPath
        // rejects it.
        assertFalse(route.checkPath(tester));
    }

    @Test
    public void routesLeavingABoxAtTheSameXBothJoinItsChannel() {
        RouteBox root = box(null, 0, -10, -10, 50, 40);
        RouteBox s = box(root, 1, 0, 20, 10, 30);
        RouteBox t = box(root, 1, 30, 0, 40, 10);

        // Two routes with the same points take new channel ids 7 and 8.
        for (int i = 0; i < 2; i++) {
            OrthogonalRoute route = new OrthogonalRoute(s, t);
            route.pathPoints = new TSPoint[] {new TSPoint(5, 20), new TSPoint(5, 5), new TSPoint(30, 5)};
            assertEquals(1, route.createRoutePoints(7 + i).size());
        }
        // A TreeSet drops elements that compare equal, so keeping both shows two route points at
        // the same x are still told apart.
        assertEquals(2, s.bottomChannel.points.size());
    }
}
