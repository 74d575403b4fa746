/*
 * Runs the random layout over a whole graph manager and checks three results: nodes in the main
 * graph and in an expanded nested graph end up pairwise apart, no node is left at local centre (0,
 * 0), and an edge bend is removed. The nodes helper makes nodes of one known size, and
 * assertPlacedApart checks them pair by pair.
 */
package com.ralrotro.layout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ralrotro.complexity.TSNestingManager;
import com.ralrotro.drawing.TSDEdge;
import com.ralrotro.drawing.TSDGraph;
import com.ralrotro.drawing.TSDGraphManager;
import com.ralrotro.drawing.TSDNode;
import com.ralrotro.util.TSConstPoint;

import org.junit.Test;

public class TSRandomLayoutTest {

    /**
     * Every node is 30 wide and 20 high, so the separation check works with fixed sizes.
     */
    private static TSDNode[] nodes(TSDGraph graph, int count) {
        TSDNode[] nodes = new TSDNode[count];
        for (int i = 0; i < count; i++) {
            nodes[i] = graph.addNode();
            nodes[i].setLocalWidth(30);
            nodes[i].setLocalHeight(20);
        }
        return nodes;
    }

    /**
     * Two boxes are apart when, on at least one axis, their centres differ by at least half the
     * sum of their sizes. For two 30 x 20 nodes that means 30 apart in x or 20 apart in y.
     * Touching borders pass.
     */
    private static void assertPlacedApart(TSDNode[] nodes) {
        for (int i = 0; i < nodes.length; i++) {
            assertFalse(nodes[i].getLocalCenterX() == 0 && nodes[i].getLocalCenterY() == 0);
            for (int k = 0; k < i; k++) {
                assertTrue(Math.abs(nodes[i].getCenterX() - nodes[k].getCenterX())
                        >= (nodes[i].getWidth() + nodes[k].getWidth()) / 2
                        || Math.abs(nodes[i].getCenterY() - nodes[k].getCenterY())
                        >= (nodes[i].getHeight() + nodes[k].getHeight()) / 2);
            }
        }
    }

    @Test
    public void placesTheNodesOfEveryGraphApartAndDropsBends() {
        TSDGraphManager manager = new TSDGraphManager();
        TSDGraph main = manager.getMainDisplayGraph();
        TSDNode[] outer = nodes(main, 4);
        TSDGraph child = (TSDGraph) manager.addGraph();
        TSDNode[] inner = nodes(child, 3);
        // The nested graph only gets laid out by the manager-wide call once it is attached to
        // outer[3] and expanded.
        outer[3].setChildGraph(child);
        TSNestingManager.expand(outer[3]);
        TSDEdge edge = main.addEdge(outer[0], outer[1]);
        // This bend at (5, 5) should be gone after the random layout, as the final assertion
        // checks.
        edge.addLocalPathNode(edge.getSourceEdge(), new TSConstPoint(5, 5));

        new TSRandomLayout().layout(manager);

        assertPlacedApart(inner);
        assertPlacedApart(outer);
        assertEquals(0, edge.numberOfPathNodes());
    }
}
