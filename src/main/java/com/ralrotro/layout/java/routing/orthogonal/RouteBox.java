/*
 * Describes one rectangle of the router's nested box tree as plain public fields, linked upward
 * through parent; its methods only read the four sides.
 */
package com.ralrotro.layout.java.routing.orthogonal;

import com.ralrotro.drawing.TSDNode;
import com.ralrotro.util.TSConstRect;
import com.ralrotro.util.TSRect;

/**
 * A box of the routing tree (y up, so top is larger than bottom). The root box stands for the
 * graph; each node gets a box nested in the box of the graph that holds it. kind 0 is a graph's
 * box and kind 1 a node's. The channels along the bottom and top of the box, when present, hold
 * the route points that reach the box vertically.
 */
public class RouteBox {

    public double left;

    public double right;

    public double bottom;

    public double top;

    public RouteBox parent;

    public int kind;

    public TSDNode node;

    public RouteChannel bottomChannel;

    public RouteChannel topChannel;

    /**
     * Returns true when the box has shrunk to a point: neither its width nor its height exceeds
     * tol.
     */
    public boolean isCollapsed(double tol) {
        // Example: with tol 1, a box 0.5 wide and 0.2 high counts as collapsed; one 2 wide does
        // not, whatever its height.
        return ((right - left) <= tol) && ((top - bottom) <= tol);
    }

    /**
     * Returns a new rectangle of the box's bounds; its contains() includes the border.
     */
    public TSConstRect getBounds() {
        // The fields go in as left, bottom, right, top. Each call builds a new rectangle from
        // copied doubles, so changing it never moves the box.
        return new TSRect(left, bottom, right, top);
    }

    /**
     * The data a route step through this box carries: the area the route crosses there.
     */
    public TSConstRect stepData() {
        return getBounds();
    }
}
