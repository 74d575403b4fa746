/*
 * Checks HierarchicalLayoutRouter on small levelled drawings. The first test repeats one
 * four-node, five-edge graph in each of the four level orientations. It checks that every edge
 * leaves its source and enters its target on the sides that orientation calls for. The second test
 * checks that nodes lying within a tall node's range are aligned on its centre.
 */
package com.ralrotro.layout.java.routing;

import static com.ralrotro.layout.java.routing.OrthogonalRouterTest.assertOrthogonalOnBorders;
import static com.ralrotro.layout.java.routing.OrthogonalRouterTest.node;
import static com.ralrotro.layout.java.routing.OrthogonalRouterTest.path;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ralrotro.drawing.TSDEdge;
import com.ralrotro.drawing.TSDGraph;
import com.ralrotro.drawing.TSDGraphManager;
import com.ralrotro.drawing.TSDNode;
import com.ralrotro.graph.TSEdge;
import com.ralrotro.layout.java.property.TSIntLayoutProperty;
import com.ralrotro.layout.java.property.TSTailorProperties;
import com.ralrotro.util.TSConstPoint;

import java.util.List;

import org.junit.Test;

public class HierarchicalLayoutRouterTest {

    /** The coordinate of the node side with the given code: 1 left, 2 bottom, 4 right, 8 top. */
    static double side(TSDNode node, int code) {
        // Any code other than 1, 2 or 4 yields the top.
        return code == 1 ? node.getLeft() : code == 2 ? node.getBottom() : code == 4 ? node.getRight() : node.getTop();
    }

    @Test
    public void edgesLeaveAndEnterOnTheSidesOfTheOrientation() {
        // orientation: source side, target side
        int[][] sides = {{4, 1}, {8, 2}, {1, 4}, {2, 8}};

        // Row i of sides holds the source and target side codes for orientation i: right to left
        // for 0, top to bottom for 1, left to right for 2, and bottom to top for 3.
        for (int orientation = 0; orientation < 4; orientation++) {
            TSDGraph graph = new TSDGraphManager().getMainDisplayGraph();
            TSIntLayoutProperty property = new TSIntLayoutProperty(TSTailorProperties.HIERARCHICAL_LEVEL_ORIENTATION);
            property.setCurrentValue(orientation);
            graph.setTailorProperty(property);
            // levels 0, 1, 2 at 100, 0, -100 along the level direction; level 1 holds two nodes
            double[][] places = {{0, 100}, {-60, 0}, {60, 0}, {0, -100}};
            TSDNode[] nodes = new TSDNode[4];
            for (int i = 0; i < 4; i++) {
                double across = places[i][0];
                // Orientations 0 and 1 negate the level coordinate. For orientation 1, node 0 sits
                // at y -100 with its top at -90, facing node 1 at y 0.
                double along = orientation == 1 || orientation == 0 ? -places[i][1] : places[i][1];
                // Even orientations lay the levels along x and use 20 by 40 nodes, so the thin
                // side always faces the level direction.
                nodes[i] = orientation % 2 == 1 ? node(graph, across, along, 40, 20) : node(graph, along, across, 20, 40);
            }
            graph.addEdge(nodes[0], nodes[1]);
            graph.addEdge(nodes[0], nodes[2]);
            graph.addEdge(nodes[1], nodes[3]);
            graph.addEdge(nodes[2], nodes[3]);
            // The edge from node 0 to node 3 spans two levels and passes level 1 between nodes 1
            // and 2.
            graph.addEdge(nodes[0], nodes[3]);

            assertTrue(new HierarchicalLayoutRouter(graph).layoutGraph());

            // Only the coordinate along the level direction is compared; the position along the
            // side is free.
            boolean vertical = orientation % 2 == 1;
            for (Object object : graph.edges()) {
                TSDEdge edge = (TSDEdge) object;
                List<TSConstPoint> p = path(edge);
                TSConstPoint s = p.get(0);
                TSConstPoint t = p.get(p.size() - 1);

                assertOrthogonalOnBorders(edge);
                assertEquals(side((TSDNode) ((TSEdge) edge).getSourceNode(), sides[orientation][0]), vertical ? s.getY() : s.getX(), 0.1);
                assertEquals(side((TSDNode) ((TSEdge) edge).getTargetNode(), sides[orientation][1]), vertical ? t.getY() : t.getX(), 0.1);
            }
        }
    }

    @Test
    public void aTallNodeSharesOneLevelWithTheShortNodesItSpans() {
        TSDGraph graph = new TSDGraphManager().getMainDisplayGraph();
        TSDNode s = node(graph, 0, 200, 40, 20);
        // tall spans y 0 to 100, and high (70 to 90) and low (10 to 30) both fall inside it.
        TSDNode tall = node(graph, -100, 50, 40, 100);
        TSDNode high = node(graph, 0, 80, 40, 20);
        TSDNode low = node(graph, 100, 20, 40, 20);
        graph.addEdge(s, tall);
        graph.addEdge(s, high);
        graph.addEdge(s, low);

        assertTrue(new HierarchicalLayoutRouter(graph).layoutGraph());

        // one level, centred on the tall node
        assertEquals(50.0, high.getCenterY(), 0.1);
        // Both high and low are expected at y 50, the centre of tall.
        assertEquals(50.0, low.getCenterY(), 0.1);
    }
}
