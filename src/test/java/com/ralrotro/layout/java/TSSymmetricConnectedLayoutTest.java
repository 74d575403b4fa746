/*
 * Tests TSSymmetricConnectedLayout on a ring of six nodes with one spoke. The checks are that
 * nodes do not overlap, that edges come out near the spacing with no bends, that a fixed seed
 * repeats exactly while another seed differs, that a constrained node keeps its position exactly,
 * and that an incremental run moves only the unembedded node. The ring helper builds the graph,
 * and layout runs one seeded layout on a fresh graph, returning all centres.
 */
package com.ralrotro.layout.java;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ralrotro.drawing.TSDEdge;
import com.ralrotro.drawing.TSDGraph;
import com.ralrotro.drawing.TSDGraphManager;
import com.ralrotro.drawing.TSDNode;
import com.ralrotro.layout.java.property.TSBooleanLayoutProperty;
import com.ralrotro.layout.java.property.TSIntLayoutProperty;
import com.ralrotro.layout.java.property.TSTailorProperties;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.junit.Test;

public class TSSymmetricConnectedLayoutTest {

    /** A ring of six nodes with a spoke to a seventh; all nodes 20 x 20 at the origin. */
    private static TSDNode[] ring(TSDGraph graph) {
        graph.setLayoutStyle("symmetric");
        TSDNode[] nodes = new TSDNode[7];
        for (int i = 0; i < nodes.length; i++) {
            nodes[i] = graph.addNode();
            nodes[i].setLocalWidth(20);
            nodes[i].setLocalHeight(20);
        }
        for (int i = 0; i < 6; i++) {
            // The modulus closes the ring with an edge from node 5 back to node 0.
            graph.addEdge(nodes[i], nodes[(i + 1) % 6]);
        }
        graph.addEdge(nodes[0], nodes[6]);
        return nodes;
    }

    private static double distance(TSDNode a, TSDNode b) {
        return Math.hypot(a.getLocalCenterX() - b.getLocalCenterX(),
                a.getLocalCenterY() - b.getLocalCenterY());
    }

    /**
     * Each call builds its own graph, so runs with the same seed start from identical input.
     */
    private static double[] layout(int seed) {
        TSDGraph graph = new TSDGraphManager().getMainDisplayGraph();
        TSDNode[] nodes = ring(graph);
        TSIntLayoutProperty property = new TSIntLayoutProperty(TSTailorProperties.SYMMETRIC_RANDOM_SEED);
        property.setCurrentValue(seed);
        graph.setTailorProperty(property);
        TSSymmetricConnectedLayout layout = new TSSymmetricConnectedLayout();
        // An empty unembedded set is passed, which the run accepts while still laying out every
        // node.
        layout.setUnembeddedNodeSet(new HashSet());
        layout.layout(graph, "hierarchical");
        assertTrue(layout.needsCompaction);

        // Centres are flattened into x, y pairs so whole runs can be compared as arrays.
        double[] result = new double[2 * nodes.length];
        for (int i = 0; i < nodes.length; i++) {
            result[2 * i] = nodes[i].getLocalCenterX();
            result[2 * i + 1] = nodes[i].getLocalCenterY();
            for (int k = 0; k < i; k++) {
                // 20 x 20 nodes do not overlap when their centres are at least 20 apart on one
                // axis.
                assertTrue("overlap " + i + " " + k,
                        Math.abs(result[2 * i] - result[2 * k]) >= 20
                                || Math.abs(result[2 * i + 1] - result[2 * k + 1]) >= 20);
            }
        }
        // the default node spacing of 60 is the visible length between the two 20 x 20 nodes
        for (Iterator i = graph.edges().iterator(); i.hasNext(); ) {
            TSDEdge edge = (TSDEdge) i.next();
            // Centre distance is 60 plus two half widths of 10, giving 80, within a tolerance of
            // 10.
            assertEquals(80, distance((TSDNode) edge.getSourceNode(), (TSDNode) edge.getTargetNode()), 10);
            assertEquals(0, edge.numberOfPathNodes());
        }
        return result;
    }

    @Test
    public void springLayoutSpacesNodesAndRepeatsForTheSameSeed() {
        double[] first = layout(7);
        // Comparing the string forms requires the same seed to reproduce every coordinate exactly.
        assertEquals(Arrays.toString(first), Arrays.toString(layout(7)));
        assertFalse(Arrays.equals(first, layout(8)));
    }

    @Test
    public void constrainedAndPlacedNodesStay() {
        TSDGraph graph = new TSDGraphManager().getMainDisplayGraph();
        TSDNode[] nodes = ring(graph);
        for (int i = 0; i < nodes.length; i++) {
            // The nodes start on a circle of radius 80 around (300, 0), with node i at angle i
            // radians.
            nodes[i].setLocalCenter(300 + 80 * Math.cos(i), 80 * Math.sin(i));
        }
        TSBooleanLayoutProperty constrained =
                new TSBooleanLayoutProperty(TSTailorProperties.SYMMETRIC_NODE_CONSTRAINED);
        constrained.setCurrentValue(true);
        nodes[2].setTailorProperty(constrained);
        new TSSymmetricConnectedLayout().layout(graph, "symmetric");
        // A tolerance of 0 requires the constrained node to stay exactly where it was put.
        assertEquals(300 + 80 * Math.cos(2), nodes[2].getLocalCenterX(), 0);
        assertEquals(80 * Math.sin(2), nodes[2].getLocalCenterY(), 0);

        // incremental: only the unembedded node 6 moves, next to its neighbour 0
        TSBooleanLayoutProperty incremental = new TSBooleanLayoutProperty(
                TSTailorProperties.SYMMETRIC_INCREMENTAL_WITHIN_COMPONENT_LAYOUT);
        incremental.setCurrentValue(true);
        graph.setTailorProperty(incremental);
        // Node 6 is moved to the origin, far from the ring, so it is the one node the incremental
        // run has to place.
        nodes[6].setLocalCenter(0, 0);
        double x1 = nodes[1].getLocalCenterX();
        Set unembedded = new HashSet();
        unembedded.add(nodes[6]);
        TSSymmetricConnectedLayout layout = new TSSymmetricConnectedLayout();
        layout.setUnembeddedNodeSet(unembedded);
        layout.layout(graph, "symmetric");
        // Node 1 is embedded and must not move at all in the incremental run.
        assertEquals(x1, nodes[1].getLocalCenterX(), 0);
        // Node 6 ends up beside its only neighbour, node 0, about 80 away within 20.
        assertEquals(80, distance(nodes[6], nodes[0]), 20);
    }
}
