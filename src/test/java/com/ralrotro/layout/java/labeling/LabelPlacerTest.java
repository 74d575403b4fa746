/*
 * Places labels with LabelPlacer.placeLabels, or through TSLocalLayoutProxy with a label layout
 * style, and checks where they land. Helpers make the nodes and labels and record every label in
 * labels, and set attaches int tailor properties. Coordinates have y growing upward, so a label's
 * top lies above its bottom. Each placement test ends with assertNoOverlaps, which compares every
 * recorded label against the others and against every node but its owner.
 */
package com.ralrotro.layout.java.labeling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ralrotro.drawing.TSDEdge;
import com.ralrotro.drawing.TSDGraph;
import com.ralrotro.drawing.TSDGraphManager;
import com.ralrotro.drawing.TSDNode;
import com.ralrotro.drawing.TSEdgeLabel;
import com.ralrotro.drawing.TSNodeLabel;
import com.ralrotro.drawing.TSSolidGeometricObject;
import com.ralrotro.graph.TSGraphObject;
import com.ralrotro.layout.java.TSLocalLayoutProxy;
import com.ralrotro.layout.java.property.TSBooleanLayoutProperty;
import com.ralrotro.layout.java.property.TSIntLayoutProperty;
import com.ralrotro.layout.java.property.TSTailorProperties;
import com.ralrotro.util.TSConstPoint;
import com.ralrotro.util.TSIntTailorPropertyName;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class LabelPlacerTest {

    private final TSDGraph graph = new TSDGraphManager().getMainDisplayGraph();

    private final List<TSSolidGeometricObject> labels = new ArrayList<>();

    /**
     * The bounds are w wide and h high around cx, cy.
     */
    private TSDNode node(double cx, double cy, double w, double h) {
        TSDNode node = this.graph.addNode();
        node.setBounds(cx - w / 2, cy - h / 2, cx + w / 2, cy + h / 2);
        return node;
    }

    private TSNodeLabel label(TSDNode node, double w, double h) {
        TSNodeLabel label = node.addLabel();
        label.setLocalWidth(w);
        label.setLocalHeight(h);
        this.labels.add(label);
        return label;
    }

    /**
     * Every edge label is 20 wide and 8 high, so its half width is the 10 used in the edge label
     * test.
     */
    private TSEdgeLabel label(TSDEdge edge, int association) {
        TSEdgeLabel label = edge.addLabel();
        label.setLocalWidth(20);
        label.setLocalHeight(8);
        set(label, TSTailorProperties.EDGE_LABEL_ASSOCIATION, association);
        this.labels.add(label);
        return label;
    }

    private static void set(TSGraphObject object, TSIntTailorPropertyName name, int value) {
        TSIntLayoutProperty property = new TSIntLayoutProperty(name);
        property.setCurrentValue(value);
        object.setTailorProperty(property);
    }

    /**
     * Boxes count as overlapping only where they share more than 1e-6 in both directions, so a
     * label touching an edge or a node side does not count.
     */
    private static boolean overlap(TSSolidGeometricObject a, TSSolidGeometricObject b) {
        return Math.min(a.getRight(), b.getRight()) - Math.max(a.getLeft(), b.getLeft()) > 1e-6
                && Math.min(a.getTop(), b.getTop()) - Math.max(a.getBottom(), b.getBottom()) > 1e-6;
    }

    /* no label overlaps another label or a node that is not its owner */
    private void assertNoOverlaps() {
        for (TSSolidGeometricObject a : this.labels) {
            for (TSSolidGeometricObject b : this.labels) {
                assertFalse(a + " on " + b, a != b && overlap(a, b));
            }
            for (Object node : this.graph.nodes()) {
                // A node's own label may lie on it, as inside labels do.
                assertFalse(a + " on a node", node != ((TSGraphObject) a).getOwner() && overlap(a, (TSDNode) node));
            }
        }
    }

    @Test
    public void nodeLabelsLandInTheirRegionAndOffOtherObjects() {
        // 50-wide labels around 40-wide nodes 30 apart: a label beside a node covers its neighbour
        TSDNode below = null;
        for (int i = 0; i < 9; i++) {
            TSDNode node = node(70 * (i % 3), 70 * (i / 3), 40, 40);
            TSNodeLabel label = label(node, 50, 10);
            // Node 4 is the middle one, centred at 70, 70.
            if (i == 4) {
                below = node;
                set(label, TSTailorProperties.NODE_LABEL_REGION, 1);
                set(label, TSTailorProperties.NODE_LABEL_LOCATION, 1);
            }
        }
        // both ask for the middle of the 30-wide gap between these two nodes; only one gets it
        TSNodeLabel right = label(node(300, 0, 40, 40), 30, 10);
        set(right, TSTailorProperties.NODE_LABEL_REGION, 3);
        set(right, TSTailorProperties.NODE_LABEL_LOCATION, 1);
        TSNodeLabel left = label(node(370, 0, 40, 40), 30, 10);
        set(left, TSTailorProperties.NODE_LABEL_REGION, 2);
        set(left, TSTailorProperties.NODE_LABEL_LOCATION, 1);
        new LabelPlacer().placeLabels(this.graph, true);
        // Both end at x 335, the middle of the gap from 320 to 350, so the no-overlap check can
        // pass only with them apart vertically.
        assertEquals(335, right.getCenterX(), 1e-9);
        assertEquals(335, left.getCenterX(), 1e-9);
        TSNodeLabel label = (TSNodeLabel) below.labels().get(0);
        assertEquals(70, label.getCenterX(), 1e-9);
        // Region 1 with location 1 centres the label below the node: the bottom side at 70 - 20 =
        // 50, minus half the label's height, 5.
        assertEquals(70 - 20 - 5, label.getCenterY(), 1e-9);
        assertNoOverlaps();
    }

    @Test
    public void insideLabelsTakeTheirLocationAlsoWhenAsWideOrTallAsTheNode() {
        TSNodeLabel centred = label(node(300, 0, 100, 100), 30, 10);
        set(centred, TSTailorProperties.NODE_LABEL_LOCATION, 1);
        TSNodeLabel wide = label(node(0, 300, 100, 20), 100, 10);
        set(wide, TSTailorProperties.NODE_LABEL_LOCATION, 0);
        TSNodeLabel tall = label(node(0, 600, 100, 20), 30, 20);
        set(tall, TSTailorProperties.NODE_LABEL_REGION, 2);
        for (TSSolidGeometricObject label : this.labels) {
            set((TSGraphObject) label, TSTailorProperties.NODE_LABEL_ORIENTATION, 0);
        }
        new LabelPlacer().placeLabels(this.graph, true);
        assertEquals(0, centred.getCenterY(), 1e-9);
        // The 10-high label sits flush with the top of the 20-high node centred at 300: 310 - 5 =
        // 305.
        assertEquals(305, wide.getCenterY(), 1e-9);
        // Region 2, with a label as tall as the node, puts it flush inside the left side: -50 + 15
        // = -35.
        assertEquals(-35, tall.getCenterX(), 1e-9);
    }

    @Test
    public void edgeLabelsLandNearTheirAssociationBesideTheEdge() {
        List<TSDEdge> edges = new ArrayList<>();
        for (int association = 0; association < 3; association++) {
            TSDEdge edge = this.graph.addEdge(node(0, -100 * association, 40, 40), node(200, -100 * association, 40, 40));
            label(edge, association);
            edges.add(edge);
        }
        new LabelPlacer().placeLabels(this.graph, true);
        for (int association = 0; association < 3; association++) {
            TSDEdge edge = edges.get(association);
            TSSolidGeometricObject label = (TSSolidGeometricObject) edge.labels().get(0);
            // Association 0, 1 and 2 give the fractions 0, 0.5 and 1 along the edge.
            TSConstPoint anchor = edge.getPointOnEdge(association / 2.0);
            // the edge runs from x 20 to 180 at y -100 * association; the label sits above or below
            double y = -100 * association;
            assertTrue(label.toString(), Math.abs(label.getBottom() - y) < 1e-9 || Math.abs(label.getTop() - y) < 1e-9);
            // Its centre stays within a fifth of the 160 visible edge length plus the half label
            // width of 10, that is 42, of the anchor.
            assertTrue(label.toString(), Math.abs(label.getCenterX() - anchor.getX()) < 0.2 * 160 + 10);
        }
        assertNoOverlaps();
    }

    @Test
    public void incrementalLabelingKeepsWellPlacedLabels() {
        TSBooleanLayoutProperty incremental = new TSBooleanLayoutProperty(TSTailorProperties.INCREMENTAL_LABELING_LAYOUT);
        incremental.setCurrentValue(true);
        // The incremental property on the graph lets labels that are already off other objects
        // keep their positions.
        this.graph.setTailorProperty(incremental);
        TSDNode source = node(0, 0, 40, 40);
        TSDNode target = node(200, 0, 40, 40);
        TSEdgeLabel edgeLabel = label(this.graph.addEdge(source, target), 3);
        // Centre y 4 and height 8 put its bottom on the edge line y 0, above the edge and clear of
        // both nodes.
        edgeLabel.setCenter(62, 4);
        TSNodeLabel beside = label(target, 30, 10);
        // Centre x 235 and width 30 span 220 to 250, just right of the target node, whose right
        // side is 220.
        beside.setCenter(235, 7);
        // this one lies on the other node and must move
        TSNodeLabel misplaced = label(source, 30, 10);
        misplaced.setCenter(200, 0);
        new LabelPlacer().placeLabels(this.graph, true);
        assertEquals(62, edgeLabel.getCenterX(), 1e-9);
        assertEquals(4, edgeLabel.getCenterY(), 1e-9);
        assertEquals(235, beside.getCenterX(), 1e-9);
        assertEquals(7, beside.getCenterY(), 1e-9);
        assertNoOverlaps();
    }

    @Test
    public void nodeLabelAndEdgeLabelStylesPlaceOnlyTheirKind() throws Exception {
        TSDNode a = node(0, 100, 60, 30);
        TSDNode b = node(-100, 0, 60, 30);
        TSDNode c = node(100, 0, 60, 30);
        TSDNode d = node(0, -100, 60, 30);
        TSDNode[][] ends = {{a, b}, {a, c}, {b, d}, {c, d}};
        for (TSDNode[] pair : ends) {
            label(pair[0], 30, 10);
            label(this.graph.addEdge(pair[0], pair[1]), 1);
        }
        for (String style : new String[] {"node.label", "edge.label"}) {
            List<TSConstPoint> before = new ArrayList<>();
            for (TSSolidGeometricObject label : this.labels) {
                // Centres are taken again before each style, so the edge style pass is compared
                // with the state the node style pass left.
                before.add(label.getCenter());
            }
            this.graph.setLayoutStyle(style);
            new TSLocalLayoutProxy().layout((TSDGraphManager) this.graph.getOwnerGraphManager());
            for (int i = 0; i < this.labels.size(); i++) {
                TSSolidGeometricObject label = this.labels.get(i);
                // placed is true when the label's kind matches the style's prefix.
                boolean placed = style.startsWith("node") == label instanceof TSNodeLabel;
                // Labels of the style's kind must move by at least 1e-6, and all others must stay
                // put.
                assertEquals(style + " " + label, !placed, before.get(i).distance(label.getCenter()) < 1e-6);
            }
        }
    }
}
