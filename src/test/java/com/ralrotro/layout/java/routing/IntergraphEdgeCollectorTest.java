/*
 * Builds a three-deep nesting and checks how edges crossing graph boundaries are gathered. top
 * holds outer and b, outer's child graph holds c1 and c2, and c2's graph holds d1. Both parents
 * are expanded, and one edge crosses each boundary. The test checks that each crossing edge is
 * collected under one graph only, and that findMarkedGraphs returns the graphs of an edge's ends
 * while leaving none of them marked.
 */
package com.ralrotro.layout.java.routing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.ralrotro.complexity.TSNestingManager;
import com.ralrotro.drawing.TSDGraph;
import com.ralrotro.drawing.TSDGraphManager;
import com.ralrotro.drawing.TSDNode;
import com.ralrotro.graph.TSEdge;

import java.util.Arrays;
import java.util.Collections;
import org.junit.Test;

public class IntergraphEdgeCollectorTest {
    @Test
    public void collectsByTransformGraphAndMarksTheEndGraphs() {
        TSDGraphManager manager = new TSDGraphManager();
        TSDGraph top = manager.getMainDisplayGraph();
        TSDNode outer = top.addNode();
        TSDNode b = top.addNode();
        TSDGraph child = (TSDGraph) manager.addGraph();
        outer.setChildGraph(child);
        TSDNode c1 = child.addNode();
        TSDNode c2 = child.addNode();
        TSDGraph grandChild = (TSDGraph) manager.addGraph();
        c2.setChildGraph(grandChild);
        TSDNode d1 = grandChild.addNode();
        TSNestingManager.expand(c2);
        TSNestingManager.expand(outer);
        // Edges across graphs are added through the manager. topEdge joins top and child, and
        // childEdge joins child and the grandchild graph.
        TSEdge topEdge = manager.addEdge(b, c1);
        TSEdge childEdge = manager.addEdge(c1, d1);

        IntergraphEdgeCollector collector = new IntergraphEdgeCollector();
        assertEquals(Collections.singletonList(topEdge), collector.collectIntergraphEdges(top));
        assertEquals(Collections.singletonList(childEdge), collector.collectIntergraphEdges(child));

        collector.setGraph(top);
        // The graphs that hold topEdge's two ends, b and c1.
        assertEquals(Arrays.asList(top, child),
                collector.findMarkedGraphs(Collections.singletonList(topEdge)));
        // Marks used during the search must be cleared before the method returns.
        assertFalse(top.isMarked() || child.isMarked());
    }
}
