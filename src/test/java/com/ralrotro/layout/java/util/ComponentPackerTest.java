package com.ralrotro.layout.java.util;

import static org.junit.Assert.assertEquals;

import com.ralrotro.drawing.TSDGraph;
import com.ralrotro.drawing.TSDGraphManager;
import com.ralrotro.drawing.TSDNode;
import com.ralrotro.util.TSDList;
import com.ralrotro.util.TSRect;

import org.junit.Test;

public class ComponentPackerTest {
    private final TSDGraphManager manager = new TSDGraphManager();

    /** A component of two 40 x 20 nodes side by side, 100 wide, its bottom left corner at (x, y). */
    private TSDGraph component(double x, double y) {
        TSDGraph graph = (TSDGraph) manager.addGraph();
        TSDNode a = graph.addNode();
        TSDNode b = graph.addNode();
        a.setBounds(x, y, x + 40, y + 20);
        b.setBounds(x + 60, y, x + 100, y + 20);
        graph.addEdge(a, b);
        graph.updateBounds();
        return graph;
    }

    private static double left(TSDGraph graph) {
        return graph.getBounds().getLeft();
    }

    @Test
    public void incrementalPackingSeparatesOverlapsAndFillsSpacesOnlyWhenAsked() {
        TSDList graphs = new TSDList();
        TSDGraph big = component(0, 0);
        big.addNode().setBounds(0, -200, 40, -180);
        big.updateBounds();
        TSDGraph overlapping = component(50, -100);
        TSDGraph far = component(1000, -100);
        graphs.add(big);
        graphs.add(overlapping);
        graphs.add(far);
        TSRect[] bounds = new TSRect[3];
        for (int i = 0; i < 3; i++) {
            bounds[i] = new TSRect(((TSDGraph) graphs.get(i)).getBounds());
        }
        new ComponentPacker().pack(40, 0, graphs, true, bounds, 1, false);
        // the largest stays; the overlapping one goes to the nearest free place, 40 right of it
        assertEquals(0, left(big), 1e-9);
        assertEquals(140, left(overlapping), 1e-9);
        assertEquals(1000, left(far), 1e-9);

        for (int i = 0; i < 3; i++) {
            bounds[i] = new TSRect(((TSDGraph) graphs.get(i)).getBounds());
        }
        new ComponentPacker().pack(40, 0, graphs, true, bounds, 1, true);
        assertEquals(0, left(big), 1e-9);
        assertEquals(140, left(overlapping), 1e-9);
        assertEquals(280, left(far), 1e-9);
    }
}
