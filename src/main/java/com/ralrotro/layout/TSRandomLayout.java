/*
 * Scatters the nodes of each graph on its own, in local coordinates. layout(manager) recurses
 * through the nested graphs and then clears the intergraph bends, while layout(graph) places one
 * graph's nodes by rejection sampling and refreshes its bounds. One unseeded Random is shared by
 * every call on an instance, so results differ between runs.
 */
package com.ralrotro.layout;

import com.ralrotro.complexity.TSNestingManager;
import com.ralrotro.drawing.TSDEdge;
import com.ralrotro.drawing.TSDGraph;
import com.ralrotro.drawing.TSDGraphManager;
import com.ralrotro.drawing.TSDNode;
import com.ralrotro.graph.TSGraphObjectList;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

/**
 * Random layout of a graph manager: the nodes of the main display graph and of every nested graph
 * (nested graphs first, so that expanded nodes have their final size) get random local centres
 * without overlaps, largest nodes first, in a square about four times the area of the nodes that
 * widens whenever a node finds no room in a number of tries. All bends are removed.
 */
public class TSRandomLayout {

    /**
     * Failed attempts allowed per growth step: on every TRIES-th try for one node, the square
     * widens by half.
     */
    private static final int TRIES = 100;

    private final Random random = new Random();

    public void layout(TSDGraphManager manager) {
        layoutGraph(manager.getMainDisplayGraph());

        // layout(graph) only clears the bends of each graph's edges(), so this loop clears the
        // bends of the manager's intergraph edges as well.
        for (Iterator i = manager.intergraphEdges().iterator(); i.hasNext(); ) {
            ((TSDEdge) i.next()).discardAllPathNodes();
        }
    }

    private void layoutGraph(TSDGraph graph) {
        TSGraphObjectList nested = new TSGraphObjectList();
        // The recursion goes depth first, so the deepest nested graphs are done before the graphs
        // that hold them.
        TSNestingManager.buildNestedGraphList(graph, nested, false);
        for (Iterator i = nested.iterator(); i.hasNext(); ) {
            layoutGraph((TSDGraph) i.next());
        }
        layout(graph);
    }

    /**
     * Random centres for the nodes of one graph, its nested graphs left as they are; its bends are
     * removed.
     */
    public void layout(TSDGraph graph) {
        List nodes = graph.nodes();
        int count = nodes.size();
        double[] x = new double[count];
        double[] y = new double[count];
        double[] w = new double[count];
        double[] h = new double[count];
        double area = 0;
        double largest = 0;
        for (int i = 0; i < count; i++) {
            TSDNode node = (TSDNode) nodes.get(i);
            w[i] = node.getLocalWidth();
            h[i] = node.getLocalHeight();
            area += w[i] * h[i];
            largest = Math.max(largest, Math.max(w[i], h[i]));
        }
        // Example: nodes of 10x10 and 20x10 give area 300 and largest side 20, so side = 2 * 17.32
        // + 20 = 54.64.
        double side = 2 * Math.sqrt(area) + largest;

        // Larger nodes go first; a node that finds no room in TRIES tries widens the square.
        Integer[] order = new Integer[count];
        for (int i = 0; i < count; i++) {
            order[i] = i;
        }
        // Sorts the indices by descending area, so large nodes are placed while the square is
        // still empty; ties keep index order because the object sort is stable.
        Arrays.sort(order, (p, q) -> Double.compare(w[q] * h[q], w[p] * h[p]));
        for (int placed = 0; placed < count; placed++) {
            int i = order[placed];
            boolean overlaps = true;
            for (int t = 1; overlaps; t++) {
                // Each centre falls within (side - w)/2 of the origin, so the whole node stays
                // inside a square centred at the origin.
                x[i] = (random.nextDouble() - 0.5) * (side - w[i]);
                y[i] = (random.nextDouble() - 0.5) * (side - h[i]);
                overlaps = false;
                for (int k = 0; k < placed && !overlaps; k++) {
                    int j = order[k];
                    // Two boxes overlap only if their centres are closer than half their summed
                    // extents on both axes; boxes that merely touch count as free.
                    overlaps = Math.abs(x[i] - x[j]) < (w[i] + w[j]) / 2 &&
                            Math.abs(y[i] - y[j]) < (h[i] + h[j]) / 2;
                }
                if (t % TRIES == 0) {
                    // The next try already uses the widened side, and side is never reset between
                    // nodes, so later nodes inherit the growth.
                    side *= 1.5;
                }
            }
            ((TSDNode) nodes.get(i)).setLocalCenter(x[i], y[i]);
        }

        for (Iterator i = graph.edges().iterator(); i.hasNext(); ) {
            ((TSDEdge) i.next()).discardAllPathNodes();
        }
        graph.updateBounds();
    }
}
