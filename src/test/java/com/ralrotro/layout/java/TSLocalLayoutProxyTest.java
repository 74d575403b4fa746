/*
 * Tests TSLocalLayoutProxy, which lays out a graph manager or a single graph in the style set on
 * the graph and must write positions, bends and labels back onto the caller's own node, edge and
 * graph objects. The tests cover every available style in turn, separation and aspect-ratio
 * packing of disconnected components, a nested graph laid out before its parent node is sized
 * around it, global and incremental runs that restore the caller's settings, label placement, and
 * a constraint that cannot be copied. The helpers build 40 x 20 nodes and 30 x 10 labels, set
 * properties, compute bounding boxes and check gaps between rectangles.
 */
package com.ralrotro.layout.java;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.ralrotro.drawing.TSDEdge;
import com.ralrotro.drawing.TSDGraph;
import com.ralrotro.drawing.TSDGraphManager;
import com.ralrotro.drawing.TSDNode;
import com.ralrotro.drawing.TSNodeLabel;
import com.ralrotro.graph.TSGraphObjectTable;
import com.ralrotro.layout.java.property.TSBooleanLayoutProperty;
import com.ralrotro.layout.java.property.TSDoubleLayoutProperty;
import com.ralrotro.layout.java.property.TSLayoutConstraintProperty;
import com.ralrotro.layout.java.property.TSTailorProperties;
import com.ralrotro.layout.java.property.hierarchical.TSSameLevelConstraint;
import com.ralrotro.layout.property.TSBaseIntLayoutProperty;
import com.ralrotro.util.TSBooleanTailorPropertyName;
import com.ralrotro.util.TSConstRect;
import com.ralrotro.util.TSParser;
import com.ralrotro.util.TSTailorPropertyName;

import java.io.Writer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.junit.Test;

public class TSLocalLayoutProxyTest {
    private final TSDGraphManager manager = new TSDGraphManager();
    private final TSDGraph graph = manager.getMainDisplayGraph();
    /**
     * The manager, its main graph and the proxy are new for each test method. The every-style test
     * makes its own manager per style.
     */
    private final TSLocalLayoutProxy proxy = new TSLocalLayoutProxy();

    private static TSDNode node(TSDGraph graph, double x, double y) {
        TSDNode node = graph.addNode();
        node.setLocalWidth(40);
        node.setLocalHeight(20);
        node.setLocalCenter(x, y);
        return node;
    }

    /**
     * A label smaller than its node can sit fully inside it, so insideNode really tells whether a
     * layout moved the label off the node.
     */
    private static TSNodeLabel label(TSDNode node) {
        TSNodeLabel label = node.addLabel();
        label.setLocalWidth(30);
        label.setLocalHeight(10);
        return label;
    }

    private static void set(TSDGraph graph, TSBooleanTailorPropertyName name, boolean value) {
        TSBooleanLayoutProperty property = new TSBooleanLayoutProperty(name);
        property.setCurrentValue(value);
        graph.setTailorProperty(property);
    }

    /**
     * Sets the aspect ratio the component packing aims for, stored on the main graph.
     */
    private void setAspectRatio(double ratio) {
        TSDoubleLayoutProperty property = new TSDoubleLayoutProperty(TSTailorProperties.SPECIFIED_ASPECT_RATIO);
        property.setCurrentValue(ratio);
        graph.setTailorProperty(property);
    }

    private static TSConstRect box(List nodes) {
        // Starting at the opposite extremes lets the first node set all four sides. An empty list
        // would give an inverted box.
        double l = Double.MAX_VALUE, b = Double.MAX_VALUE, r = -Double.MAX_VALUE, t = -Double.MAX_VALUE;
        for (Iterator i = nodes.iterator(); i.hasNext(); ) {
            TSConstRect n = ((TSDNode) i.next()).getBounds();
            l = Math.min(l, n.getLeft());
            b = Math.min(b, n.getBottom());
            r = Math.max(r, n.getRight());
            t = Math.max(t, n.getTop());
        }
        return new TSConstRect(l, b, r, t);
    }

    /** The rectangles lie at least gap apart, beside or above each other. */
    private static void assertApart(double gap, TSConstRect... boxes) {
        for (int i = 0; i < boxes.length; i++) {
            for (int j = i + 1; j < boxes.length; j++) {
                TSConstRect p = boxes[i];
                TSConstRect q = boxes[j];
                // On each axis the gap is the larger of the two one-sided distances, which is
                // positive only when the boxes are separated. For example, p right at 20 and q
                // left at 40 give 20. The message prints both rectangles on failure.
                assertTrue(p + " " + q, Math.max(q.getLeft() - p.getRight(), p.getLeft() - q.getRight()) >= gap - 1e-6
                        || Math.max(q.getBottom() - p.getTop(), p.getBottom() - q.getTop()) >= gap - 1e-6);
            }
        }
    }

    private static boolean insideNode(TSNodeLabel label) {
        // The test counts a label as inside when its centre falls within the owner node's bounds.
        return ((TSDNode) label.getOwner()).getBounds().contains(label.getCenter());
    }

    @Test
    public void everyStyleWritesItsResultsOntoTheManagersOwnObjects() throws Exception {
        // The available styles come back as one comma-separated string ending in a period. The
        // period is stripped before splitting, and exactly six styles are expected.
        String[] styles = proxy.getAvailableStyles().replaceAll("\\.$", "").split(", ");
        assertEquals(6, styles.length);
        for (String style : styles) {
            // Each style gets a fresh manager so no result or property carries over from the
            // previous style.
            TSDGraphManager manager = new TSDGraphManager();
            TSDGraph graph = manager.getMainDisplayGraph();
            graph.setLayoutStyle(style);
            // Four nodes form a diamond, each 100 from the origin, with a label on a.
            TSDNode a = node(graph, 0, 100);
            TSDNode b = node(graph, -100, 0);
            TSDNode c = node(graph, 100, 0);
            TSDNode d = node(graph, 0, -100);
            TSNodeLabel label = label(a);
            TSDEdge ab = graph.addEdge(a, b);
            graph.addEdge(a, c);
            graph.addEdge(b, d);
            TSDEdge ad = graph.addEdge(a, d);
            TSSameLevelConstraint same = new TSSameLevelConstraint("b c", new Vector(Arrays.asList(b, c)), 1);
            graph.setTailorProperty(same);
            set(graph, TSTailorProperties.HIERARCHICAL_ORTHOGONAL_ROUTING, true);
            // The node list is copied before layout so order and identity can be compared
            // afterwards.
            List nodes = new ArrayList(graph.nodes());
            proxy.layout(manager);

            assertEquals(style, nodes, graph.nodes());
            assertSame(style, a, ab.getSourceNode());
            // The layout adds no graph to the manager: after layout it still holds exactly one.
            assertEquals(style, 1, manager.graphs(false).size());
            for (int i = 0; i < nodes.size(); i++) {
                for (int j = i + 1; j < nodes.size(); j++) {
                    // The random style only promises no overlap, so a zero gap. Every other style
                    // must leave a small positive gap.
                    assertApart(style.equals("random") ? 0 : 1e-3,
                            ((TSDNode) nodes.get(i)).getBounds(), ((TSDNode) nodes.get(j)).getBounds());
                }
            }
            // The route.edges style and the label styles keep node positions, so b stays at x =
            // -100 and d at y = -100.
            if (style.equals("route.edges") || style.endsWith(".label")) {
                assertEquals(style, -100, b.getLocalCenterX(), 1e-9);
                assertEquals(style, -100, d.getLocalCenterY(), 1e-9);
            }
            assertFalse(style, insideNode(label));
            if (style.equals("hierarchical")) {
                assertTrue(same.isFulfilled());
                assertEquals(b.getCenterY(), c.getCenterY(), 1e-9);
                // a is on level 0 and b on level 1. d follows b, so it is on level 2, and that is
                // why the direct edge a to d needs a bend.
                assertEquals(2, ((TSBaseIntLayoutProperty) d.getTailorProperty(
                        TSTailorProperties.HIERARCHICAL_NODE_ACTUAL_LEVEL_NUMBER_POST_LAYOUT)).getCurrentValue());
                // a to d skips level 1
                assertTrue(ad.numberOfPathNodes() > 0);
                // the routes come back with the connectors they leave their nodes at
                TSConnectedLayoutTest.assertOrthogonal(graph);
            } else {
                // Only the hierarchical style leaves a level number on the nodes.
                assertNull(style, d.getTailorProperty(
                        TSTailorProperties.HIERARCHICAL_NODE_ACTUAL_LEVEL_NUMBER_POST_LAYOUT));
            }
        }
    }

    @Test
    public void aGraphLaidOutAloneInTheRandomStyleGetsItsNodesPlacedApart() throws Exception {
        graph.setLayoutStyle("random");
        TSDNode[] n = components();
        // The graph itself is passed here, not the manager, in the random style.
        proxy.layout(graph);
        // Only the pairs of each chain are checked, since the random style makes no promise across
        // components.
        for (int i = 0; i < 6; i += 2) {
            assertApart(0, n[i].getBounds(), n[i + 1].getBounds());
        }
    }

    /** Three chains of two nodes and two tall isolated nodes, all at the origin. */
    private TSDNode[] components() {
        TSDNode[] nodes = new TSDNode[8];
        for (int i = 0; i < nodes.length; i++) {
            nodes[i] = node(graph, 0, 0);
        }
        // The two isolated nodes are 160 high, so packing them differs visibly from stacking the
        // chains.
        nodes[6].setLocalHeight(160);
        nodes[7].setLocalHeight(160);
        // Edges join 0 to 1, 2 to 3 and 4 to 5, forming three chains of two.
        for (int i = 0; i < 6; i += 2) {
            graph.addEdge(nodes[i], nodes[i + 1]);
        }
        return nodes;
    }

    /** The chains lie 40 apart, the isolated nodes 30 (the mean of 40 and 20) from them. */
    private void assertComponentsApart(TSDNode[] n) {
        TSConstRect chain0 = box(Arrays.asList(n[0], n[1]));
        TSConstRect chain1 = box(Arrays.asList(n[2], n[3]));
        TSConstRect chain2 = box(Arrays.asList(n[4], n[5]));
        assertApart(40, chain0, chain1, chain2);
        TSConstRect isolated = box(Arrays.asList(n[6], n[7]));
        assertApart(30, chain0, isolated);
        assertApart(30, chain1, isolated);
        assertApart(30, chain2, isolated);
    }

    @Test
    public void componentsAreLaidOutApartAndPackedNearTheAspectRatio() throws Exception {
        TSDNode[] n = components();
        // A ratio of 5 asks for a result wider than it is tall.
        setAspectRatio(5);
        proxy.layout(manager);
        // the two isolated nodes are packed together, 20 apart
        assertApart(20, n[6].getBounds(), n[7].getBounds());
        assertComponentsApart(n);
        TSConstRect all = box(graph.nodes());
        assertTrue(all.getWidth() > all.getHeight());
        for (int i = 0; i < 6; i += 2) {
            // Within each chain the edge source is drawn above its target.
            assertTrue(n[i].getCenterY() > n[i + 1].getCenterY());
        }

        // At 0.2 the packing goes taller than wide, so the chains no longer share one row and n0
        // and n2 differ in y by more than 1.
        setAspectRatio(0.2);
        proxy.layout(manager);
        assertComponentsApart(n);
        all = box(graph.nodes());
        assertTrue(all.getWidth() < all.getHeight());
        assertNotEquals(n[0].getCenterY(), n[2].getCenterY(), 1);

        // isolated nodes that are not gathered are spaced like components
        set(graph, TSTailorProperties.DETECT_DISCONNECTED_NODES, false);
        proxy.layout(manager);
        // Without gathering, the two isolated nodes count as separate components and are 40 apart
        // like the chains.
        assertApart(40, n[6].getBounds(), n[7].getBounds());

        // a constraint across two components lays them out as one
        TSSameLevelConstraint same = new TSSameLevelConstraint("1 3", new Vector(Arrays.asList(n[1], n[3])), 1);
        graph.setTailorProperty(same);
        proxy.layout(manager);
        assertTrue(same.isFulfilled());
        assertEquals(n[1].getCenterY(), n[3].getCenterY(), 1e-9);
        assertApart(40, box(Arrays.asList(n[0], n[1], n[2], n[3])), box(Arrays.asList(n[4], n[5])));

        // without detection, one layout of the whole graph puts every source on the top level
        graph.removeAllTailorProperties();
        setAspectRatio(0.2);
        set(graph, TSTailorProperties.DETECT_DISCONNECTED_COMPONENTS, false);
        proxy.layout(manager);
        // With component detection off, the whole graph gets one layout, and the sources n0, n2
        // and n4 share the top level.
        assertEquals(n[0].getCenterY(), n[2].getCenterY(), 1e-9);
        assertEquals(n[0].getCenterY(), n[4].getCenterY(), 1e-9);
    }

    @Test
    public void nestedGraphIsLaidOutFirstAndItsNodeGrowsAroundIt() throws Exception {
        TSDNode a = node(graph, 0, 100);
        TSDNode group = node(graph, 0, -100);
        TSDGraph inner = (TSDGraph) manager.addGraph();
        // All four inner nodes start at the same centre, so any separation between them comes from
        // the nested layout.
        TSDNode x = node(inner, 0, -100);
        TSDNode y = node(inner, 0, -100);
        TSDNode z = node(inner, 0, -100);
        TSDNode w = node(inner, 0, -100);
        inner.addEdge(x, y);
        inner.addEdge(x, z);
        inner.addEdge(y, w);
        // This constraint belongs to the inner graph and must still hold after the main-graph
        // constraint added later.
        inner.setTailorProperty(new TSSameLevelConstraint("z w", new Vector(Arrays.asList(z, w)), 1));
        group.setChildGraph(inner);
        // The child graph is laid out and the group node grown around it only while the group is
        // expanded.
        group.setExpanded(true);
        graph.addEdge(a, group);
        // An edge from the main graph into the nested graph, created through the manager.
        TSDEdge intergraph = (TSDEdge) manager.addEdge(a, y);
        proxy.layout(manager);

        assertApart(1e-3, x.getBounds(), y.getBounds(), z.getBounds());
        // x is drawn above y because of the edge x to y.
        assertTrue(x.getCenterY() > y.getCenterY());
        TSConstRect children = box(inner.nodes());
        TSConstRect outer = group.getBounds();
        assertTrue(outer.getLeft() < children.getLeft() && children.getRight() < outer.getRight());
        // The group's bounds strictly contain the bounding box of its children on all four sides.
        assertTrue(outer.getBottom() < children.getBottom() && children.getTop() < outer.getTop());
        assertApart(1e-3, a.getBounds(), outer);
        assertEquals(Arrays.asList(intergraph), manager.intergraphEdges());
        // The manager still holds this same edge object, and it still ends at y.
        assertSame(y, intergraph.getTargetNode());

        // a main-graph constraint naming a node of the nested graph leaves the nested graph alone
        double dy = x.getCenterY() - w.getCenterY();
        graph.setTailorProperty(new TSSameLevelConstraint("a x", new Vector(Arrays.asList(a, x)), 1));
        proxy.layout(manager);
        assertEquals(z.getCenterY(), w.getCenterY(), 1e-9);
        assertEquals(dy, x.getCenterY() - w.getCenterY(), 1e-9);
    }

    /**
     * The property is returned so the test can check the proxy leaves this very object, with its
     * value, on the graph.
     */
    private TSBooleanLayoutProperty incrementalWithin(boolean value) {
        TSBooleanLayoutProperty property =
                new TSBooleanLayoutProperty(TSTailorProperties.HIERARCHICAL_INCREMENTAL_WITHIN_COMPONENT_LAYOUT);
        property.setCurrentValue(value);
        graph.setTailorProperty(property);
        return property;
    }

    /**
     * Exchanges only the x centres of the two nodes, leaving y as it was.
     */
    private static void swapX(TSDNode p, TSDNode q) {
        double x = p.getLocalCenterX();
        p.setLocalCenterX(q.getLocalCenterX());
        q.setLocalCenterX(x);
    }

    @Test
    public void globalLayoutStartsAfreshAndIncrementalKeepsPlacesBothPuttingTheSettingsBack() throws Exception {
        TSDNode a = node(graph, 0, 100);
        TSDNode b = node(graph, -100, 0);
        TSDNode c = node(graph, 100, 0);
        graph.addEdge(a, b);
        graph.addEdge(a, c);
        TSDNode e = node(graph, 1000, 1000);
        // A second component far off at (1000, 1000) and (1000, 900), used to check that
        // incremental runs keep far-off positions.
        graph.addEdge(e, node(graph, 1000, 900));
        proxy.layout(manager);
        boolean bLeft = b.getCenterX() < c.getCenterX();

        swapX(b, c);
        TSBooleanLayoutProperty own = incrementalWithin(true);
        proxy.globalLayout(manager);
        // The global run ignores the swapped positions and brings back the order of the first
        // layout.
        assertEquals(bLeft, b.getCenterX() < c.getCenterX());
        assertSame(own, graph.getTailorProperty(TSTailorProperties.HIERARCHICAL_INCREMENTAL_WITHIN_COMPONENT_LAYOUT));
        assertTrue(own.getCurrentValueAsBoolean());
        // The proxy must not leave an incremental-components property behind on the graph.
        assertNull(graph.getTailorProperty(TSTailorProperties.INCREMENTAL_COMPONENTS_LAYOUT));

        // move the components apart and swap b and c: an incremental layout keeps both
        e.setCenter(e.getCenterX() + 1000, e.getCenterY() + 1000);
        ((TSDNode) graph.nodes().get(4)).setCenter(e.getCenterX(), e.getCenterY() - 100);
        swapX(b, c);
        own.setCurrentValue(false);
        TSDNode d = node(graph, 0, 0);
        graph.addEdge(a, d);
        // An incremental run keeps the swapped b and c, places the new node d apart from them, and
        // leaves the moved component far out.
        proxy.incrementalLayout(manager);
        assertEquals(!bLeft, b.getCenterX() < c.getCenterX());
        assertApart(1e-3, b.getBounds(), c.getBounds(), d.getBounds());
        assertTrue(e.getCenterX() > 1000 && e.getCenterY() > 500);
        // The caller's value of false is what remains on the graph after the run.
        assertFalse(own.getCurrentValueAsBoolean());
        assertNull(graph.getTailorProperty(TSTailorProperties.INCREMENTAL_COMPONENTS_LAYOUT));
    }

    @Test
    public void labelsArePlacedAfterALabelStyleLayout() throws Exception {
        TSDNode a = node(graph, 0, 100);
        TSDNode group = node(graph, 0, 0);
        graph.addEdge(a, group);
        TSNodeLabel label = label(a);
        // the nested graph is laid out first, in a label style
        TSDGraph inner = (TSDGraph) manager.addGraph();
        inner.setLayoutStyle("all.label");
        TSNodeLabel innerLabel = label(node(inner, 0, 0));
        group.setChildGraph(inner);
        group.setExpanded(true);
        proxy.layout(manager);
        // The label of the inner node is moved off its node even though the inner graph is laid
        // out first, in its own label style.
        assertFalse(insideNode(innerLabel));
        assertFalse(insideNode(label));

        // The label's offset is reset to zeros before another run, which must still leave the
        // label outside the node.
        label.setLocalOffset(0, 0, 0, 0);
        proxy.layout(manager);
        assertFalse(insideNode(label));
    }

    @Test
    public void aConstraintThatCannotBeMadeAgainIsLeftOffTheCopy() throws Exception {
        TSDNode a = node(graph, 0, 100);
        TSDNode b = node(graph, 0, 0);
        graph.addEdge(a, b);
        // an anonymous class has no public constructor without arguments
        TSLayoutConstraintProperty odd = new TSLayoutConstraintProperty(
                new TSTailorPropertyName("layout.java.hierarchical", "odd")) {
            // The empty bodies give the constraint no behaviour of its own, so only the copying
            // step decides what happens to it.
            public void computeIfValidConstraint() {
            }

            public void write(TSGraphObjectTable table, Writer writer) {
            }

            public void read(TSGraphObjectTable table, TSParser parser) {
            }
        };
        graph.setTailorProperty(odd);
        proxy.layout(manager);
        // The layout still runs and keeps a above b, while the constraint it could not copy is
        // never reported as fulfilled.
        assertTrue(a.getCenterY() > b.getCenterY());
        assertFalse(odd.isFulfilled());
    }
}
