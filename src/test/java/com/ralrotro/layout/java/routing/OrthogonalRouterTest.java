/*
 * Supplies the shared drawing helpers that the other routing tests import, and tests
 * OrthogonalRouter.route on small graphs. Nodes are placed by centre and size, and edges get their
 * bends in order. path lists every point from the source connector to the last segment's end. The
 * tests check that routes stay orthogonal with their ends on node borders, that overlapping
 * parallel segments are spread apart, and that node sizes survive routing. They also check that
 * cross and inner costs reuse the weights of pair costs, recorded through a ConstraintSystem that
 * only stores them.
 */
package com.ralrotro.layout.java.routing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ralrotro.complexity.TSNestingManager;
import com.ralrotro.drawing.TSConnector;
import com.ralrotro.drawing.TSDEdge;
import com.ralrotro.drawing.TSDGraph;
import com.ralrotro.drawing.TSDGraphManager;
import com.ralrotro.drawing.TSDNode;
import com.ralrotro.drawing.TSGNode;
import com.ralrotro.drawing.TSPEdge;
import com.ralrotro.graph.TSEdge;
import com.ralrotro.util.TSConstPoint;
import com.ralrotro.util.TSPoint;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class OrthogonalRouterTest {

    static TSDNode node(TSDGraph graph, double x, double y, double w, double h) {
        TSDNode node = graph.addNode();
        // Bounds go left, bottom, right, top, with bottom below top, as the tests read them.
        node.setBounds(x - w / 2, y - h / 2, x + w / 2, y + h / 2);
        return node;
    }

    static TSDEdge edge(TSDGraph graph, TSDNode a, TSDNode b, double... bends) {
        TSDEdge edge = graph.addEdge(a, b);
        TSPEdge segment = edge.getSourceEdge();
        // Bends come as x, y pairs; an odd count would read past the end of the array.
        for (int k = 0; k < bends.length; k += 2) {
            // Each new bend goes on the segment after the previous one, so the bends keep the
            // order given.
            segment = edge.addPathNode(segment, new TSPoint(bends[k], bends[k + 1])).getOutEdge();
        }
        return edge;
    }

    /** A specified, immovable connector on the node, at the centre plus (dx, 0). */
    static TSConnector fixedConnector(TSDNode node, double dx) {
        TSConnector connector = node.addConnector();
        connector.setSpecified(true);
        connector.setMovable(false);
        // The offset is along x from the node's centre. EdgeBendMoverTest expects an end on such a
        // connector to stay where it is.
        connector.setLocalConstantXOffset(dx);
        return connector;
    }

    /** The path from the source connector through the bends to the target connector. */
    static List<TSConstPoint> path(TSDEdge edge) {
        List<TSConstPoint> points = new ArrayList<TSConstPoint>();
        points.add(edge.getSourceConnector().getCenter());
        // Every path segment adds its target point, so the list holds the bends plus one point at
        // each end.
        for (Iterator i = edge.pathIterator(); i.hasNext();) {
            points.add(((TSGNode) ((TSPEdge) i.next()).getTargetNode()).getCenter());
        }
        return points;
    }

    static boolean near(double a, double b) {
        // 0.1 is the tolerance used by all the geometric checks here.
        return Math.abs(a - b) < 0.1;
    }

    /** Every segment horizontal or vertical, and each end on its node's border. */
    static void assertOrthogonalOnBorders(TSDEdge edge) {
        List<TSConstPoint> p = path(edge);
        for (int k = 1; k < p.size(); k++) {
            // Each consecutive pair of points must share x or y within that tolerance.
            assertTrue(p.toString(), near(p.get(k - 1).getX(), p.get(k).getX()) || near(p.get(k - 1).getY(), p.get(k).getY()));
        }
        assertOnBorder((TSDNode) ((TSEdge) edge).getSourceNode(), p.get(0));
        assertOnBorder((TSDNode) ((TSEdge) edge).getTargetNode(), p.get(p.size() - 1));
    }

    static void assertOnBorder(TSDNode node, TSConstPoint p) {
        // inside uses bounds widened by 0.1, and onSide needs closeness to one side's line.
        // Together they reject points on a side's extension beyond the node and points deep inside
        // it.
        boolean inside = p.getX() > node.getLeft() - 0.1 && p.getX() < node.getRight() + 0.1
                && p.getY() > node.getBottom() - 0.1 && p.getY() < node.getTop() + 0.1;
        boolean onSide = near(p.getX(), node.getLeft()) || near(p.getX(), node.getRight())
                || near(p.getY(), node.getBottom()) || near(p.getY(), node.getTop());
        assertTrue(p + " on " + node.getBounds(), inside && onSide);
    }

    @Test
    public void routeKeepsEdgesOrthogonalAndSpacesOverlappingSegments() {
        TSDGraph graph = new TSDGraphManager().getMainDisplayGraph();
        TSDNode a = node(graph, 0, 0, 40, 40);
        TSDNode b = node(graph, 200, 100, 40, 40);
        TSDNode c = node(graph, 0, 50, 40, 20);
        TSDNode d = node(graph, 200, 150, 40, 20);
        // two vertical segments on x = 100 that share y 50..100
        TSDEdge e1 = edge(graph, a, b, 100, 0, 100, 100);
        // e1 runs along x 100 from y 0 to 100 and e2 from 50 to 150, so they overlap from 50 to
        // 100.
        TSDEdge e2 = edge(graph, c, d, 100, 50, 100, 150);

        new OrthogonalRouter().route(graph);

        assertOrthogonalOnBorders(e1);
        assertOrthogonalOnBorders(e2);
        // Their vertical segments must end up at least 10 apart in x.
        assertTrue(Math.abs(path(e1).get(1).getX() - path(e2).get(1).getX()) >= 10.0 - 0.1);
        // The node sizes come through routing unchanged.
        assertEquals(40.0, a.getWidth(), 1e-6);
        assertEquals(40.0, b.getHeight(), 1e-6);
        assertEquals(20.0, c.getHeight(), 1e-6);
        assertEquals(40.0, d.getWidth(), 1e-6);
    }

    /** A system that only records the weight of each relation, keyed by its two variables. */
    static ConstraintSystem recorder(int variables, Map<String, Double> weights) {
        // Only addRelation is overridden, and it does not call super, so nothing reaches a real
        // system. A repeated pair keeps only the last weight.
        return new ConstraintSystem(variables) {
            public boolean addRelation(int i1, int i2, double weight) {
                weights.put(i1 + " " + i2, weight);
                return true;
            }
        };
    }

    @Test
    public void crossAndInnerCostsWeighTheirPairsAsPairCostsDo() {
        TSDGraph graph = new TSDGraphManager().getMainDisplayGraph();
        edge(graph, node(graph, 0, 0, 40, 40), node(graph, 200, 100, 40, 40), 100, 0, 100, 100);
        edge(graph, node(graph, 0, 50, 40, 20), node(graph, 200, 150, 40, 20), 100, 50, 100, 150);
        Map<String, Double> pairs = new HashMap<String, Double>();
        Map<String, Double> cross = new HashMap<String, Double>();
        Map<String, Double> inner = new HashMap<String, Double>();

        new OrthogonalRouter() {
            // The three cost kinds are recorded from the router's own segment data before super
            // runs, so the real routing still completes.
            protected void computeSegments(int total, int count, int[] first, int[] second) {
                addPairCosts(count, first, second, recorder(total, pairs));
                addCrossCosts(count, first, second, recorder(total, cross), 1.0);
                addInnerCosts(count, first, second, recorder(total, inner), 1.0);
                super.computeSegments(total, count, first, second);
            }
        }.route(graph);

        for (Map<String, Double> costs : Arrays.asList(cross, inner)) {
            assertFalse(costs.isEmpty());
            // Every cross and inner entry, key and weight alike, must appear among the pair costs.
            assertTrue(costs + " in " + pairs, pairs.entrySet().containsAll(costs.entrySet()));
        }
    }

    @Test
    public void edgeWithoutLengthBetweenTouchingNodesGetsBothEndsBack() {
        TSDGraph graph = new TSDGraphManager().getMainDisplayGraph();
        TSDNode a = node(graph, 0, 0, 40, 40);
        TSDNode b = node(graph, 0, 40, 40, 40);
        TSDNode c = node(graph, 200, 0, 40, 40);
        // vertical from (5, 0) to b's bottom at (5, 20), which is also a's top
        TSDEdge straight = edge(graph, a, b);
        // Read as offsets from each node's centre, (5, 0) on a and (5, -20) on b, whose centre is
        // at y 40, give the two points in the comment above.
        EdgeBendMover.moveBend(5, 0, true, straight);
        EdgeBendMover.moveBend(5, -20, false, straight);
        edge(graph, a, c, 100, 0, 100, -50, 200, -50);

        new OrthogonalRouter().route(graph);

        assertOrthogonalOnBorders(straight);
    }

    @Test
    public void expandedNodeGoesBackToTheExtentOfItsOriginalMargins() {
        TSDGraphManager manager = new TSDGraphManager();
        TSDGraph graph = manager.getMainDisplayGraph();
        TSDNode parent = graph.addNode();
        TSDGraph child = (TSDGraph) manager.addGraph();
        parent.setChildGraph(child);
        // The child's only node spans 0 to 40 in x.
        child.addNode().setBounds(0, 0, 40, 40);
        // left margin 5 as originally, right margin 10 against an original 5
        child.getTailor().setLeftConstantMargin(5);
        child.getTailor().setOriginalLeftConstantMargin(5);
        child.getTailor().setRightConstantMargin(10);
        child.getTailor().setOriginalRightConstantMargin(5);
        TSNestingManager.expand(parent);
        TSDNode b = node(graph, 200, 100, 40, 40);
        edge(graph, parent, b, 100, 20, 100, 100);

        new OrthogonalRouter().route(graph);

        // 50 is 5 + 40 + 5, using the original right margin of 5; the current right margin of 10
        // would give 55.
        assertEquals(50.0, parent.getWidth(), 1e-6);
    }

    @Test
    public void coincidentNodesAreOrderedByTheirOwnSides() {
        TSDGraph graph = new TSDGraphManager().getMainDisplayGraph();
        TSDNode n1 = node(graph, 0, 0, 40, 20);
        TSDNode n2 = node(graph, 0, 0, 40, 20);
        TSDNode n3 = node(graph, 0, 0, 40, 20);
        graph.addEdge(n1, n2);
        graph.addEdge(n1, n3);

        new OrthogonalRouter().route(graph);

        // Three nodes share one spot with two edges among them, and routing must leave every
        // centre at the origin.
        for (TSDNode n : new TSDNode[] {n1, n2, n3}) {
            assertEquals(0.0, n.getCenterX(), 0.1);
            assertEquals(0.0, n.getCenterY(), 0.1);
        }
    }

    @Test
    public void straightEdgeFromAFixedConnectorOnTheXAxisGetsNoBend() {
        TSDGraph graph = new TSDGraphManager().getMainDisplayGraph();
        TSDNode a = node(graph, 0, 0, 40, 40);
        TSDNode b = node(graph, 100, 0, 40, 40);
        TSDNode c = node(graph, 100, 100, 40, 40);
        TSDEdge straight = edge(graph, a, b);
        // The connector 20 right of a's centre sits on a's right side at (20, 0). b's left side is
        // at x 80 on the same y, so a straight horizontal edge fits.
        straight.setSourceConnector(fixedConnector(a, 20));
        edge(graph, a, c, 0, 100);

        new OrthogonalRouter().route(graph);

        // No path nodes means no bend was added.
        assertEquals(0, straight.numberOfPathNodes());
        assertOrthogonalOnBorders(straight);
    }
}
