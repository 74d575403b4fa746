/*
 * Builds disconnected components in one shared graph manager, packs them incrementally with
 * ComponentPacker, each wanted at its current bounds, and compares the resulting left sides: only
 * an overlapping component moves unless filling spaces is asked for.
 */
package com.ralrotro.layout.java.util;

import static org.junit.Assert.assertArrayEquals;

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
        // Bounds are refreshed after placing nodes, because the packer works from rectangles built
        // from getBounds.
        graph.updateBounds();
        return graph;
    }

    /** Packs incrementally, each component wanted where it is, and returns their left sides. */
    private static double[] packInPlace(TSDList graphs, boolean fillSpaces) {
        TSRect[] bounds = new TSRect[graphs.size()];
        for (int i = 0; i < bounds.length; i++) {
            bounds[i] = new TSRect(((TSDGraph) graphs.get(i)).getBounds());
        }
        new ComponentPacker().pack(40, 0, graphs, true, bounds, 1, fillSpaces);
        double[] lefts = new double[bounds.length];
        for (int i = 0; i < bounds.length; i++) {
            lefts[i] = ((TSDGraph) graphs.get(i)).getBounds().getLeft();
        }
        return lefts;
    }

    @Test
    public void incrementalPackingSeparatesOverlapsAndFillsSpacesOnlyWhenAsked() {
        TSDList graphs = new TSDList();
        TSDGraph big = component(0, 0);
        // The extra node stretches big to 0..100 by -200..20, making it the largest component.
        big.addNode().setBounds(0, -200, 40, -180);
        big.updateBounds();
        graphs.add(big);
        // This one spans 50..150 by -100..-80, inside big's bounds, so it overlaps.
        graphs.add(component(50, -100));
        graphs.add(component(1000, -100));
        // the largest stays; the overlapping one goes to the nearest free place, 40 right of it
        assertArrayEquals(new double[] {0, 140, 1000}, packInPlace(graphs, false), 1e-9);
        // Filling spaces pulls the far component to 280 = 140 + 100 + 40, right of the moved one
        // with the same clearance.
        assertArrayEquals(new double[] {0, 140, 280}, packInPlace(graphs, true), 1e-9);
    }
}
