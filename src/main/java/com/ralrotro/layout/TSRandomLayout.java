package com.ralrotro.layout;

import com.ralrotro.complexity.TSNestingManager;
import com.ralrotro.drawing.TSDEdge;
import com.ralrotro.drawing.TSDGraph;
import com.ralrotro.drawing.TSDGraphManager;
import com.ralrotro.drawing.TSDNode;
import com.ralrotro.graph.TSGraph;
import com.ralrotro.graph.TSGraphObjectList;

import java.util.Iterator;
import java.util.List;
import java.util.Random;

/**
 * Random layout of a graph manager: the nodes of the main display graph and of every nested graph
 * (nested graphs first, so that expanded nodes have their final size) get random local centres in
 * a square four times the area of the nodes, without overlaps as long as a few random tries find
 * room. All bends are removed.
 */
public class TSRandomLayout {

    private static final int TRIES = 100;

    private final Random random = new Random();

    public void layout(TSDGraphManager manager) {
        layoutGraph(manager.getMainDisplayGraph());

        for (Iterator i = manager.intergraphEdges().iterator(); i.hasNext(); ) {
            ((TSDEdge) i.next()).discardAllPathNodes();
        }
    }

    private void layoutGraph(TSDGraph graph) {
        TSGraphObjectList nested = new TSGraphObjectList();
        TSNestingManager.buildNestedGraphList(graph, nested, false);
        for (Iterator i = nested.iterator(); i.hasNext(); ) {
            layoutGraph((TSDGraph) i.next());
        }

        List nodes = ((TSGraph) graph).nodes();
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
        double side = Math.max(2 * Math.sqrt(area), largest);

        for (int i = 0; i < count; i++) {
            boolean overlaps = true;
            for (int t = 0; t < TRIES && overlaps; t++) {
                x[i] = (random.nextDouble() - 0.5) * (side - w[i]);
                y[i] = (random.nextDouble() - 0.5) * (side - h[i]);
                overlaps = false;
                for (int k = 0; k < i && !overlaps; k++) {
                    overlaps = Math.abs(x[i] - x[k]) < (w[i] + w[k]) / 2 &&
                            Math.abs(y[i] - y[k]) < (h[i] + h[k]) / 2;
                }
            }
            ((TSDNode) nodes.get(i)).setLocalCenter(x[i], y[i]);
        }

        for (Iterator i = ((TSGraph) graph).edges().iterator(); i.hasNext(); ) {
            ((TSDEdge) i.next()).discardAllPathNodes();
        }
        graph.updateBounds();
    }
}
