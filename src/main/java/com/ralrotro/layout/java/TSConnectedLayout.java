/*
 * Sends one graph to a layout style and supplies the conversions that subclass algorithms rely on.
 * getArrayRepresentation and getNewNodeFlags read the graph into parallel arrays indexed like
 * nodes() and edges(), the algorithm works on those arrays, and setNodePositions, routeEdges and
 * clipEdges write the results back. layoutGraph and needsCompaction are set on each call and read
 * by subclasses and the caller. setUnembeddedNodeSet must be called before layout for
 * getNewNodeFlags to mark any node.
 */
package com.ralrotro.layout.java;

import com.ralrotro.drawing.TSDEdge;
import com.ralrotro.drawing.TSDGraph;
import com.ralrotro.drawing.TSDNode;
import com.ralrotro.drawing.TSGNode;
import com.ralrotro.graph.TSEdge;
import com.ralrotro.graph.TSNode;
import com.ralrotro.layout.TSRandomLayout;
import com.ralrotro.layout.java.labeling.LabelPlacer;
import com.ralrotro.layout.java.property.TSTailorProperties;
import com.ralrotro.layout.java.routing.EdgeBendMover;
import com.ralrotro.layout.java.routing.OrthogonalRouter;
import com.ralrotro.layout.property.TSProperties;
import com.ralrotro.util.TSPoint;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Lays out one graph for the layout proxy: a connected component in the hierarchical and
 * symmetric styles (through the subclasses), or a whole graph in the grid, route.edges and label
 * styles, and a component in the random style. Nodes are numbered in the order of nodes() and
 * edges in the order of edges(); all coordinates are local to the graph.
 */
class TSConnectedLayout {

    /** True when node positions were computed, so the proxy packs components and moves bends. */
    boolean needsCompaction;

    /** The graph being laid out. */
    TSDGraph layoutGraph;

    /** The nodes that were never placed (found at local (0, 0)); null if none were handed over. */
    private Set unembeddedNodes;

    /**
     * The set is stored by reference, so later changes the caller makes to it show up in
     * getNewNodeFlags.
     */
    void setUnembeddedNodeSet(Set nodes) {
        unembeddedNodes = nodes;
    }

    /**
     * Lays out the graph. The proxy chose this class by the graph's own style and hands over its
     * own style, which only counts when it is route.edges or a label style.
     */
    void layout(TSDGraph graph, String style) {
        layoutGraph = graph;
        // Reset first, so that a style that moves no nodes (route.edges, a label style or an
        // unmatched style) reports false even after an earlier call set it.
        needsCompaction = false;

        String effective = graph.getLayoutStyle();
        // Example: a graph styled grid that is handed the proxy style hierarchical stays grid,
        // while the proxy style node.label replaces grid.
        if (style.equalsIgnoreCase("route.edges") || isLabelStyle(style)) {
            effective = style;
        }

        if (effective.equalsIgnoreCase("hierarchical")) {
            hierarchicalLayout(graph);
            needsCompaction = true;
        } else if (effective.equalsIgnoreCase("grid")) {
            gridLayout();
            needsCompaction = true;
        } else if (effective.equalsIgnoreCase("random")) {
            new TSRandomLayout().layout(graph);
            needsCompaction = true;
        } else if (effective.equalsIgnoreCase("route.edges")) {
            // Nodes keep their positions in this branch and only edge paths change, so
            // needsCompaction stays false.
            new EdgeBendMover(graph).removeExtraRanks();
            new OrthogonalRouter().route(graph);
        } else if (isLabelStyle(effective)) {
            LabelPlacer placer = new LabelPlacer();
            // all.label passes true for both flags, edge.label clears the first flag and
            // node.label clears the second.
            placer.setPlacedLabels(!effective.equalsIgnoreCase("edge.label"), !effective.equalsIgnoreCase("node.label"));
            placer.placeLabels(graph, true);
        }
    }

    private static boolean isLabelStyle(String style) {
        return style.equalsIgnoreCase("all.label") ||
                style.equalsIgnoreCase("edge.label") ||
                style.equalsIgnoreCase("node.label");
    }

    /** Lays out layoutGraph in the hierarchical style; TSHierarchicalConnectedLayout does it. */
    void hierarchicalLayout(TSDGraph graph) {
    }

    /**
     * Places the nodes of layoutGraph in the cells of a grid, in the order of nodes(), row by row
     * (GRID_LEFT_TO_RIGHT) or column by column. The grid's top left corner is the origin; the y
     * axis points up. Edges become straight.
     */
    private void gridLayout() {
        // An empty graph returns before any property is read, which also keeps gridColumns from
        // ever seeing a count of zero.
        int count = layoutGraph.numberOfNodes();
        if (count == 0) {
            return;
        }

        List nodes = layoutGraph.nodes();
        TSDGraph g = layoutGraph;
        double cellWidth = TSProperties.getValue(g, TSTailorProperties.GRID_CELL_WIDTH);
        double cellHeight = TSProperties.getValue(g, TSTailorProperties.GRID_CELL_HEIGHT);
        boolean autoWidth = TSProperties.getValue(g, TSTailorProperties.GRID_AUTOMATIC_CELL_WIDTH);
        boolean autoHeight = TSProperties.getValue(g, TSTailorProperties.GRID_AUTOMATIC_CELL_HEIGHT);

        if (autoWidth || autoHeight) {
            double maxWidth = 0;
            double maxHeight = 0;
            for (Iterator i = nodes.iterator(); i.hasNext(); ) {
                TSDNode node = (TSDNode) i.next();
                maxWidth = Math.max(maxWidth, node.getLocalWidth());
                maxHeight = Math.max(maxHeight, node.getLocalHeight());
            }
            // Automatic sizes take the largest node extent on each axis separately, so one axis
            // can be automatic while the other stays fixed.
            cellWidth = autoWidth ? maxWidth : cellWidth;
            cellHeight = autoHeight ? maxHeight : cellHeight;
        }

        double stepX = cellWidth + TSProperties.getValue(g, TSTailorProperties.GRID_HORIZONTAL_SPACING);
        double stepY = cellHeight + TSProperties.getValue(g, TSTailorProperties.GRID_VERTICAL_SPACING);
        int columns = gridColumns(count, stepX, stepY);
        // Rows round up: 7 nodes in 3 columns give 3 rows, the last one holding a single node.
        int rows = (count + columns - 1) / columns;
        boolean leftToRight = TSProperties.getValue(g, TSTailorProperties.GRID_LEFT_TO_RIGHT);

        int index = 0;
        for (Iterator i = nodes.iterator(); i.hasNext(); index++) {
            TSDNode node = (TSDNode) i.next();
            // Example with 7 nodes, 3 columns and 3 rows: index 4 lands at column 1, row 1 either
            // way, but index 6 goes to column 0, row 2 when filling left to right, and to column
            // 2, row 0 when filling column by column.
            int column = leftToRight ? index % columns : index / rows;
            int row = leftToRight ? index / columns : index % rows;
            // Each centre sits half a cell in from its cell's top left corner; y is negated so
            // that rows run downward on the y-up axis.
            node.setLocalCenter(column * stepX + cellWidth / 2, -(row * stepY + cellHeight / 2));
        }

        for (Iterator i = layoutGraph.edges().iterator(); i.hasNext(); ) {
            ((TSDEdge) i.next()).discardAllPathNodes();
        }
        // Clipping runs after the bends are cleared, so the end points are computed for the new
        // straight edges.
        clipEdges();
    }

    /**
     * The number of grid columns: the asked number of columns, or enough columns for the asked
     * number of rows, unless GRID_USE_ASPECT_RATIO is set or neither is asked; then the number
     * whose grid width over height comes closest to GRID_ASPECT_RATIO.
     */
    private int gridColumns(int count, double stepX, double stepY) {
        int columns = TSProperties.getValue(layoutGraph, TSTailorProperties.GRID_NUMBER_OF_COLUMNS);
        int rows = TSProperties.getValue(layoutGraph, TSTailorProperties.GRID_NUMBER_OF_ROWS);

        if (!TSProperties.getValue(layoutGraph, TSTailorProperties.GRID_USE_ASPECT_RATIO)) {
            if (columns > 0) {
                // An asked column count is capped at the node count, so asking for 10 columns with
                // 4 nodes gives 4.
                return Math.min(columns, count);
            }
            if (rows > 0) {
                // Columns round up so the asked rows suffice: 10 nodes in 3 rows need 4 columns.
                return (count + rows - 1) / rows;
            }
        }

        double ratio = TSProperties.getValue(layoutGraph, TSTailorProperties.GRID_ASPECT_RATIO);
        int best = 1;
        double bestError = Double.MAX_VALUE;
        for (int c = 1; c <= count; c++) {
            int r = (count + c - 1) / c;
            // Clamping both steps to at least 1 keeps a zero-sized cell from making the shape zero
            // or infinite.
            double shape = (c * Math.max(stepX, 1.0)) / (r * Math.max(stepY, 1.0));
            // The log makes a grid twice too wide count as bad as one twice too tall. Example: 4
            // nodes, equal steps and ratio 1 give error ln 4 for one column and error 0 for two,
            // so 2 wins; the strict < keeps the smallest column count on ties.
            double error = Math.abs(Math.log(shape / ratio));
            if (error < bestError) {
                bestError = error;
                best = c;
            }
        }
        return best;
    }

    /**
     * Fills the arrays from the graph: node i is the i-th of nodes() (local centre, width,
     * height), edge j the j-th of edges() with the indices of its end nodes.
     */
    void getArrayRepresentation(TSDGraph graph, double[] x, double[] y, double[] w, double[] h,
                                int[] source, int[] target) {
        // x, y, w and h need at least one slot per node, and source and target one slot per edge,
        // or the writes run out of bounds.
        Map index = new HashMap();
        int i = 0;
        for (Iterator it = graph.nodes().iterator(); it.hasNext(); i++) {
            TSDNode node = (TSDNode) it.next();
            index.put(node, Integer.valueOf(i));
            x[i] = node.getLocalCenterX();
            y[i] = node.getLocalCenterY();
            w[i] = node.getLocalWidth();
            h[i] = node.getLocalHeight();
        }

        int j = 0;
        for (Iterator it = graph.edges().iterator(); it.hasNext(); j++) {
            TSEdge edge = (TSEdge) it.next();
            // Both end nodes must be among graph.nodes(); otherwise the lookup yields null and
            // unboxing it throws.
            source[j] = ((Integer) index.get(edge.getSourceNode())).intValue();
            target[j] = ((Integer) index.get(edge.getTargetNode())).intValue();
        }
    }

    /** Sets points[j] to the local bend points of the j-th edge, source to target. */
    void getEdgePoints(TSDGraph graph, TSPoint[][] points) {
        int j = 0;
        for (Iterator it = graph.edges().iterator(); it.hasNext(); j++) {
            TSDEdge edge = (TSDEdge) it.next();
            TSPoint[] bends = new TSPoint[edge.numberOfPathNodes()];
            // The bends form a chain: starting at the target node of the source end edge, each
            // next bend is the target of the current bend's out edge, repeated numberOfPathNodes
            // times.
            TSNode bend = edge.getSourceEdge().getTargetNode();
            for (int k = 0; k < bends.length; k++) {
                bends[k] = new TSPoint(((TSGNode) bend).getLocalCenter());
                bend = bend.outEdge().getTargetNode();
            }
            points[j] = bends;
        }
    }

    /** Sets flags[i] to 1 for the i-th node if it was never placed, else to 0. */
    void getNewNodeFlags(TSDGraph graph, int[] flags) {
        int i = 0;
        for (Iterator it = graph.nodes().iterator(); it.hasNext(); i++) {
            Object node = it.next();
            // When no set was handed over, every flag is 0 and all nodes count as placed.
            flags[i] = unembeddedNodes != null && unembeddedNodes.contains(node) ? 1 : 0;
        }
    }

    /** Moves the i-th node of layoutGraph to the local centre (x[i], y[i]). */
    void setNodePositions(double[] x, double[] y) {
        int i = 0;
        // Writes by position in nodes(), so that order must not change between reading the arrays
        // and writing them back.
        for (Iterator it = layoutGraph.nodes().iterator(); it.hasNext(); i++) {
            ((TSDNode) it.next()).setLocalCenter(x[i], y[i]);
        }
    }

    /** Replaces the bends of the j-th edge of the graph by the local points points[j]. */
    void routeEdges(TSDGraph graph, TSPoint[][] points) {
        int j = 0;
        for (Iterator it = graph.edges().iterator(); it.hasNext(); j++) {
            TSDEdge edge = (TSDEdge) it.next();
            // All existing bends are dropped first, so an empty points[j] leaves the edge
            // straight.
            edge.discardAllPathNodes();
            for (int k = 0; k < points[j].length; k++) {
                // Each point is added at the edge's target end, in the order the points appear in
                // points[j].
                edge.addLocalPathNode(edge.getTargetEdge(), points[j][k]);
            }
        }
    }

    /** Clips the end segments of layoutGraph's edges at the outlines of their end nodes. */
    void clipEdges() {
        for (Iterator it = layoutGraph.edges().iterator(); it.hasNext(); ) {
            TSDEdge edge = (TSDEdge) it.next();
            edge.computeSourceClippingPoint();
            edge.computeTargetClippingPoint();
        }
    }
}
