/*
 * Checks three things: expanding a node sizes it around its child graph plus margins, moving it
 * carries the child nodes along, and updateBounds regrows it.
 */
package com.ralrotro.drawing;

import static org.junit.Assert.assertEquals;

import com.ralrotro.complexity.TSNestingManager;
import com.ralrotro.util.TSConstRect;

import org.junit.Test;

public class TSDNodeTest {
    private static void assertRect(double l, double b, double r, double t, TSConstRect rect) {
        assertEquals(l, rect.getLeft(), 1e-9);
        assertEquals(b, rect.getBottom(), 1e-9);
        assertEquals(r, rect.getRight(), 1e-9);
        assertEquals(t, rect.getTop(), 1e-9);
    }

    @Test
    public void expandedNodeFollowsItsChildGraphAndCarriesIt() {
        TSDGraphManager manager = new TSDGraphManager();
        TSDNode parent = manager.getMainDisplayGraph().addNode();
        TSDGraph child = (TSDGraph) manager.addGraph();
        parent.setChildGraph(child);
        child.addNode().setBounds(0, 0, 20, 10);
        TSDNode inner = child.addNode();
        inner.setBounds(30, 20, 40, 40);
        child.getTailor().setLeftConstantMargin(5);

        TSNestingManager.expand(parent);
        // The child nodes span 0..40 both ways. The left margin of 5 gives -5, and the other sides
        // grow by 10.
        assertRect(-5, -10, 50, 50, parent.getBounds());

        parent.setCenter(parent.getCenterX() + 100, parent.getCenterY());
        assertEquals(135, inner.getCenterX(), 1e-9);
        assertEquals(35, inner.getLocalCenterX(), 1e-9);

        inner.setBounds(130, 20, 160, 40);
        child.updateBounds();
        // The nodes now span 100..160 in x, so the bounds become 95..170, while y keeps -10..50.
        assertRect(95, -10, 170, 50, parent.getBounds());
    }
}
