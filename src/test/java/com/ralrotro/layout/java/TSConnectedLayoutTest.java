/*
 * Exercises TSConnectedLayout on one main display graph. The first test covers the grid style with
 * a fixed column count filled row by row, then a fixed row count filled column by column. The
 * second covers the route.edges run, which keeps nodes near where they were and routes every edge
 * in straight horizontal and vertical segments that stay clear of all nodes. The set helpers
 * attach typed tailor properties to the graph. assertOrthogonal is shared with the hierarchical
 * and proxy tests.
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
import com.ralrotro.layout.java.property.TSIntLayoutProperty;
import com.ralrotro.layout.java.property.TSTailorProperties;
import com.ralrotro.util.TSBooleanTailorPropertyName;
import com.ralrotro.util.TSConstPoint;
import com.ralrotro.util.TSIntTailorPropertyName;

import java.util.Iterator;

import org.junit.Test;

public class TSConnectedLayoutTest {
    /**
     * JUnit makes a new instance for each test method, so each test starts with an empty graph
     * from a fresh manager.
     */
    private final TSDGraph graph = new TSDGraphManager().getMainDisplayGraph();

    /**
     * The node gets its size before its centre, so its bounds are known where the layout reads
     * them.
     */
    private TSDNode node(double x, double y, double width, double height) {
        TSDNode node = graph.addNode();
        node.setLocalWidth(width);
        node.setLocalHeight(height);
        node.setLocalCenter(x, y);
        return node;
    }

    /**
     * Wraps a boolean value in a layout property keyed by name and stores it on the graph.
     */
    private void set(TSBooleanTailorPropertyName name, boolean value) {
        TSBooleanLayoutProperty property = new TSBooleanLayoutProperty(name);
        property.setCurrentValue(value);
        graph.setTailorProperty(property);
    }

    /**
     * Integer counterpart of the boolean set helper, used for the column and row counts.
     */
    private void set(TSIntTailorPropertyName name, int value) {
        TSIntLayoutProperty property = new TSIntLayoutProperty(name);
        property.setCurrentValue(value);
        graph.setTailorProperty(property);
    }

    /** Grid cells are automatic (widest and highest node) and 20 apart by default. */
    @Test
    public void gridPutsEachNodeInItsCellInTheAskedOrder() {
        graph.setLayoutStyle("grid");
        set(TSTailorProperties.GRID_USE_ASPECT_RATIO, false);
        set(TSTailorProperties.GRID_NUMBER_OF_COLUMNS, 2);
        TSDNode[] nodes = new TSDNode[5];
        for (int i = 0; i < nodes.length; i++) {
            // Widths are 40, 35, 30, 25, 20 and heights are 10, 15, 20, 25, 30. Automatic cells
            // therefore measure 40 x 30, the widest by the highest.
            nodes[i] = node(0, 0, 40 - 5 * i, 10 + 5 * i);
        }
        // The edge does not change grid placement. The cell formula below applies to both of its
        // ends.
        graph.addEdge(nodes[0], nodes[4]);
        TSConnectedLayout layout = new TSConnectedLayout();
        layout.layout(graph, "hierarchical");

        // cells of 40 x 30, steps of 60 and 50; rows go down
        for (int i = 0; i < nodes.length; i++) {
            // Column step is 40 + 20 = 60 and the first centre is at half the cell width, 20. Node
            // 3 sits in column 1, so x = 80.
            assertEquals(20 + 60 * (i % 2), nodes[i].getLocalCenterX(), 1e-9);
            // Row step is 30 + 20 = 50 and rows grow toward negative y. Node 3 sits in row 1, so y
            // = -15 - 50 = -65.
            assertEquals(-15 - 50 * (i / 2), nodes[i].getLocalCenterY(), 1e-9);
        }
        // After a grid run the layout reports that compaction is needed.
        assertTrue(layout.needsCompaction);

        // top to bottom with 2 rows: three columns filled one after the other
        set(TSTailorProperties.GRID_LEFT_TO_RIGHT, false);
        set(TSTailorProperties.GRID_NUMBER_OF_COLUMNS, 0);
        set(TSTailorProperties.GRID_NUMBER_OF_ROWS, 2);
        new TSConnectedLayout().layout(graph, "grid");
        for (int i = 0; i < nodes.length; i++) {
            // With two rows filled column by column, node 4 starts the third column: x = 20 + 60 *
            // 2 = 140 and y = -15.
            assertEquals(20 + 60 * (i / 2), nodes[i].getLocalCenterX(), 1e-9);
            assertEquals(-15 - 50 * (i % 2), nodes[i].getLocalCenterY(), 1e-9);
        }
    }

    @Test
    public void routeEdgesStyleGivesStraightEdgesOrthogonalRoutesAroundTheNodes() {
        graph.setLayoutStyle("hierarchical");
        // The x, y pairs of the five node centres, spread out so routes have to go around the
        // nodes.
        double[] centres = {0, 0, 200, 120, -150, 200, 100, -180, 60, 60};
        TSDNode[] n = new TSDNode[5];
        for (int i = 0; i < n.length; i++) {
            n[i] = node(centres[2 * i], centres[2 * i + 1], 40, 30);
        }
        // Pairs of edge ends. The last pair, 3 to 2, runs in parallel with 2 to 3 in the opposite
        // direction.
        int[] ends = {0, 1, 0, 2, 1, 3, 2, 3, 0, 4, 3, 2};
        for (int k = 0; k < ends.length; k += 2) {
            graph.addEdge(n[ends[k]], n[ends[k + 1]]);
        }
        TSConnectedLayout layout = new TSConnectedLayout();
        layout.layout(graph, "route.edges");

        // Unlike the grid run, route.edges does not ask for compaction.
        assertFalse(layout.needsCompaction);
        assertOrthogonal(graph);
        for (int i = 0; i < n.length; i++) {
            // Nodes may move by up to 10 from their starting centres.
            assertEquals(centres[2 * i], n[i].getLocalCenterX(), 10);
            assertEquals(centres[2 * i + 1], n[i].getLocalCenterY(), 10);
        }
        // every segment keeps out of every node, so each end lies on its node's border
        for (Iterator i = graph.edges().iterator(); i.hasNext(); ) {
            for (Iterator s = ((TSDEdge) i.next()).pathEdges().iterator(); s.hasNext(); ) {
                TSPEdge segment = (TSPEdge) s.next();
                for (TSDNode node : n) {
                    // A segment keeps out of a node when it lies wholly left, right, below or
                    // above it. The 1e-6 slack lets a segment end exactly on the border.
                    assertTrue(Math.max(segment.getSourceX(), segment.getTargetX()) <= node.getLeft() + 1e-6
                            || Math.min(segment.getSourceX(), segment.getTargetX()) >= node.getRight() - 1e-6
                            || Math.max(segment.getSourceY(), segment.getTargetY()) <= node.getBottom() + 1e-6
                            || Math.min(segment.getSourceY(), segment.getTargetY()) >= node.getTop() - 1e-6);
                }
            }
        }
    }

    /**
     * Each path segment of every edge must be vertical or horizontal, within 1e-6. Both ends are
     * read from the segment itself.
     */
    static void assertOrthogonal(TSDGraph graph) {
        for (Iterator i = graph.edges().iterator(); i.hasNext(); ) {
            for (Iterator s = ((TSDEdge) i.next()).pathEdges().iterator(); s.hasNext(); ) {
                TSPEdge segment = (TSPEdge) s.next();
                assertTrue(Math.abs(segment.getSourceX() - segment.getTargetX()) < 1e-6
                        || Math.abs(segment.getSourceY() - segment.getTargetY()) < 1e-6);
            }
        }
    }
}
