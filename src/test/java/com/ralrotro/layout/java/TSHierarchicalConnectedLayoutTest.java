/*
 * Tests TSHierarchicalConnectedLayout on a fixed graph with edges a to b, b to c, a to c and a to
 * d. The tests cover level numbers and both orientations, bends on the level-skipping edge a to c,
 * orthogonal loop routing, resolution of conflicting level constraints, incremental placement of a
 * new node, and the lower bound on node spacing. The constructor builds the graph, and each test
 * then calls layout, which runs a fresh layout object. The level helper reads the level number the
 * layout writes onto each node.
 */
package com.ralrotro.layout.java;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ralrotro.drawing.TSDEdge;
import com.ralrotro.drawing.TSDGraph;
import com.ralrotro.drawing.TSDGraphManager;
import com.ralrotro.drawing.TSDNode;
import com.ralrotro.drawing.TSGNode;
import com.ralrotro.drawing.TSPEdge;
import com.ralrotro.layout.java.property.TSBooleanLayoutProperty;
import com.ralrotro.layout.java.property.TSDoubleLayoutProperty;
import com.ralrotro.layout.java.property.TSIntLayoutProperty;
import com.ralrotro.layout.java.property.TSTailorProperties;
import com.ralrotro.layout.java.property.hierarchical.TSHigherNumberLevelConstraint;
import com.ralrotro.layout.java.property.hierarchical.TSSameLevelConstraint;
import com.ralrotro.layout.property.TSBaseIntLayoutProperty;
import com.ralrotro.util.TSBooleanTailorPropertyName;
import com.ralrotro.util.TSConstPoint;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

import org.junit.Test;

public class TSHierarchicalConnectedLayoutTest {
    private final TSDGraph graph = new TSDGraphManager().getMainDisplayGraph();
    /**
     * Field initialisers run in order before the constructor body, so graph already exists when
     * node() adds these nodes.
     */
    private final TSDNode a = node();
    private final TSDNode b = node();
    private final TSDNode c = node();
    private final TSDNode d = node();
    /**
     * Kept so the tests can inspect the bends of a to c, which spans two levels.
     */
    private final TSDEdge ac;

    public TSHierarchicalConnectedLayoutTest() {
        graph.setLayoutStyle("hierarchical");
        graph.addEdge(a, b);
        graph.addEdge(b, c);
        ac = graph.addEdge(a, c);
        graph.addEdge(a, d);
    }

    private TSDNode node() {
        TSDNode node = graph.addNode();
        node.setLocalWidth(30);
        node.setLocalHeight(20);
        return node;
    }

    private void set(TSBooleanTailorPropertyName name, boolean value) {
        TSBooleanLayoutProperty property = new TSBooleanLayoutProperty(name);
        property.setCurrentValue(value);
        graph.setTailorProperty(property);
    }

    /**
     * A null set means a full layout. A non-null set names the nodes to be placed into an existing
     * drawing.
     */
    private TSConnectedLayout layout(Set unembedded) {
        TSConnectedLayout layout = new TSHierarchicalConnectedLayout();
        layout.setUnembeddedNodeSet(unembedded);
        layout.layout(graph, "symmetric");
        return layout;
    }

    /**
     * The level is read from the post-layout property on the node, cast to the base int property
     * type.
     */
    private static int level(TSDNode node) {
        return ((TSBaseIntLayoutProperty) node.getTailorProperty(
                TSTailorProperties.HIERARCHICAL_NODE_ACTUAL_LEVEL_NUMBER_POST_LAYOUT)).getCurrentValue();
    }

    @Test
    public void levelsFollowTheOrientationWithPolylineBends() {
        assertTrue(layout(null).needsCompaction);
        // b and d sit one level below a. c lands on level 2 through b, even though a also links to
        // it directly.
        assertEquals(Arrays.asList(0, 1, 2, 1), Arrays.asList(level(a), level(b), level(c), level(d)));
        // top to bottom, y up
        assertTrue(a.getLocalCenterY() > b.getLocalCenterY() && b.getLocalCenterY() > c.getLocalCenterY());
        assertEquals(b.getLocalCenterY(), d.getLocalCenterY(), 1e-9);
        assertTrue(ac.numberOfPathNodes() > 0);
        // The source edge of ac ends at its first bend node, which must lie between the levels of
        // a and c.
        TSGNode bend = (TSGNode) ac.getSourceEdge().getTargetNode();
        assertTrue(bend.getLocalCenterY() < a.getLocalCenterY()
                && bend.getLocalCenterY() > c.getLocalCenterY());

        TSIntLayoutProperty orientation =
                new TSIntLayoutProperty(TSTailorProperties.HIERARCHICAL_LEVEL_ORIENTATION);
        // The assertions below show that orientation value 0 lays levels out from left to right.
        orientation.setCurrentValue(0);
        graph.setTailorProperty(orientation);
        layout(null);
        // left to right
        assertTrue(a.getLocalCenterX() < b.getLocalCenterX() && b.getLocalCenterX() < c.getLocalCenterX());
        assertEquals(b.getLocalCenterX(), d.getLocalCenterX(), 1e-9);
    }

    @Test
    public void orthogonalRoutingWithOnlyALoopKeepsTheSolversLoop() {
        // Uses a separate graph holding a single node with a self-loop, so a loop is the only edge
        // to route.
        TSDGraph single = new TSDGraphManager().getMainDisplayGraph();
        single.setLayoutStyle("hierarchical");
        TSDNode node = single.addNode();
        node.setLocalWidth(30);
        node.setLocalHeight(20);
        TSDEdge loop = single.addEdge(node, node);
        // The bend far away at (600, 600) must not survive: every segment end must come back to
        // within 50 of the node centre.
        loop.addLocalPathNode(loop.getTargetEdge(), new TSConstPoint(600, 600));
        TSBooleanLayoutProperty orthogonal =
                new TSBooleanLayoutProperty(TSTailorProperties.HIERARCHICAL_ORTHOGONAL_ROUTING);
        orthogonal.setCurrentValue(true);
        single.setTailorProperty(orthogonal);
        new TSHierarchicalConnectedLayout().layout(single, "hierarchical");

        assertTrue(loop.numberOfPathNodes() > 0);
        for (Iterator i = loop.pathEdges().iterator(); i.hasNext(); ) {
            TSPEdge segment = (TSPEdge) i.next();
            assertTrue(segment.getTargetPoint().distance(node.getCenter()) < 50);
        }
    }

    @Test
    public void orthogonalRoutingDrawsALoopBesideItsNodeWithStraightSegments() {
        TSDEdge loop = graph.addEdge(a, a);
        set(TSTailorProperties.HIERARCHICAL_ORTHOGONAL_ROUTING, true);
        layout(null);

        assertTrue(loop.numberOfPathNodes() > 0);
        TSConnectedLayoutTest.assertOrthogonal(graph);
        for (TSConstPoint end : Arrays.asList(loop.getSourcePoint(), loop.getTargetPoint())) {
            // Each loop end lies on a's border, 15 from the centre in x (half of width 30) or 10
            // in y (half of height 20).
            assertTrue(Math.abs(Math.abs(end.getX() - a.getCenterX()) - 15) < 1e-6
                    || Math.abs(Math.abs(end.getY() - a.getCenterY()) - 10) < 1e-6);
        }
    }

    @Test
    public void conflictingConstraintsAreFulfilledByPriority() {
        // Same level for a and b cannot hold together with b on a higher level number than a. The
        // test expects the constraint built with 5 to win over the one built with 1, 1.
        TSSameLevelConstraint same = new TSSameLevelConstraint("same", new Vector(Arrays.asList(a, b)), 5);
        TSHigherNumberLevelConstraint higher = new TSHigherNumberLevelConstraint(
                "higher", new Vector(Arrays.asList(b)), new Vector(Arrays.asList(a)), 1, 1);
        graph.setTailorProperty(same);
        graph.setTailorProperty(higher);
        layout(null);
        assertTrue(same.isFulfilled());
        assertFalse(higher.isFulfilled());
        assertEquals(level(a), level(b));
    }

    @Test
    public void incrementalLayoutKeepsTheHeldOrderAndPlacesNewNodes() {
        // A first full layout fixes the left-to-right order of b and d on level 1.
        layout(null);
        boolean bLeftOfD = b.getLocalCenterX() < d.getLocalCenterX();
        TSDNode e = node();
        graph.addEdge(a, e);
        set(TSTailorProperties.HIERARCHICAL_INCREMENTAL_WITHIN_COMPONENT_LAYOUT, true);
        // Only e is unembedded, so the incremental layout inserts it and keeps the held order of
        // the other nodes.
        Set unembedded = new HashSet();
        unembedded.add(e);
        layout(unembedded);

        assertEquals(bLeftOfD, b.getLocalCenterX() < d.getLocalCenterX());
        assertEquals(1, level(e));
        assertEquals(b.getLocalCenterY(), e.getLocalCenterY(), 1e-9);
        // e gets level 1 as a child of a, and its centre is at least one node width, 30, from both
        // b and d.
        assertTrue(Math.abs(e.getLocalCenterX() - b.getLocalCenterX()) >= 30
                && Math.abs(e.getLocalCenterX() - d.getLocalCenterX()) >= 30);
    }

    @Test
    public void nodeSpacingBelowOneIsRaisedToOne() {
        TSDoubleLayoutProperty spacing =
                new TSDoubleLayoutProperty(TSTailorProperties.HIERARCHICAL_CONSTANT_NODE_SPACING);
        // A negative spacing is raised to 1. b and d, both 30 wide on level 1, then end 30 + 2 =
        // 32 apart centre to centre.
        spacing.setCurrentValue(-10);
        graph.setTailorProperty(spacing);
        layout(null);
        // b and d share level 1: 30 wide, 2 apart (the floor of 1, doubled)
        assertEquals(32, Math.abs(b.getLocalCenterX() - d.getLocalCenterX()), 1e-9);
    }
}
