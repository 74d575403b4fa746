/*
 * A node drawn as a rectangle that, when expanded, is sized by its child graph rather than by its
 * caller. The child graph link is two-way through setChildGraph. Expanding asks the child graph to
 * update its bounds, which calls back fitToChildGraph, and moving an expanded node translates its
 * child graph. A default connector is created with every node, and replacing or removing
 * connectors moves edge ends through reattachEdgeEnds.
 */
package com.ralrotro.drawing;

import com.ralrotro.graph.TSGraphObjectList;
import com.ralrotro.util.TSConstRect;
import com.ralrotro.util.TSConstSize;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A drawn node: a rectangle with connectors, labels, a shape, an original (wanted) size and
 * perhaps a child graph. An expanded node's bounds follow its child graph's bounds plus the
 * child graph's margins, and moving it moves the child graph along.
 */
public class TSDNode extends TSGNode {
    final List connectors = new TSGraphObjectList();
    private final List labels = new TSGraphObjectList();
    private TSConnector defaultConnector;
    private TSNodeShape shape;
    private TSConstSize originalSize;
    private TSDGraph childGraph;
    private boolean expanded;

    public TSDNode() {
        // Every node has a default connector from creation, first in the list, so edge ends always
        // have a connector to resolve to.
        defaultConnector = new TSConnector(this);
        connectors.add(defaultConnector);
    }

    public boolean isViewable() {
        return getOwner() instanceof TSDGraph && ((TSDGraph) getOwner()).isViewable();
    }

    /**
     * Moves the node; an expanded node takes its child graph along.
     */
    public void setLocalCenter(double x, double y) {
        if (expanded && childGraph != null) {
            // The offset is taken from the old centre before super moves it. Example: moving from
            // (0, -150) to (10, -150) translates the child graph by (10, 0).
            childGraph.translate(x - localX, y - localY);
        }
        super.setLocalCenter(x, y);
    }

    /**
     * Sizes and places this expanded node around its child graph's bounds and margins.
     */
    void fitToChildGraph() {
        // Child bounds are in world coordinates; the margins widen them and the node's frame turns
        // them local. Example: child bounds x -50..50 and y -160..-140, margins of 10 and frame 0
        // give a 120 by 40 node centred at (0, -150).
        TSConstRect r = childGraph.getBounds();
        TSGraphTailor t = childGraph.getTailor();
        double left = r.getLeft() - t.getLeftConstantMargin() - frameX();
        double right = r.getRight() + t.getRightConstantMargin() - frameX();
        double bottom = r.getBottom() - t.getBottomConstantMargin() - frameY();
        double top = r.getTop() + t.getTopConstantMargin() - frameY();
        // Fields are written directly rather than through setLocalCenter, so the child graph is
        // not translated again while being fitted.
        localWidth = right - left;
        localHeight = top - bottom;
        localX = (left + right) / 2.0;
        localY = (bottom + top) / 2.0;
    }

    public TSDGraph getChildGraph() {
        return childGraph;
    }

    public void setChildGraph(TSDGraph graph) {
        childGraph = graph;
        if (graph != null) {
            graph.parent = this;
        }
    }

    /**
     * Expands or collapses the node; an expanded node is fitted around its child graph.
     */
    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
        // Collapsing only clears the flag; the node keeps its fitted size.
        if (expanded && childGraph != null) {
            childGraph.updateBounds();
        }
    }

    public boolean isExpanded() {
        return expanded;
    }

    public List connectors() {
        return connectors;
    }

    public TSConnector getDefaultConnector() {
        return defaultConnector;
    }

    /**
     * Replaces the default connector; the edge ends on the old one move to the new one.
     */
    public void setDefaultConnector(TSConnector connector) {
        TSConnector old = defaultConnector;
        // The new connector is owned first, then takes the old one's place in the list, or is
        // appended when the old one is not there.
        connector.setNode(this);
        defaultConnector = connector;
        int i = connectors.indexOf(old);
        if (i >= 0) {
            connectors.set(i, connector);
        } else {
            connectors.add(connector);
        }
        reattachEdgeEnds(old, connector);
    }

    void reattachEdgeEnds(TSConnector from, TSConnector to) {
        // Copied before iterating, since replaceConnector moves segments off from. A
        // single-segment self-loop appears in both lists; the second call then finds no end on
        // from and changes nothing.
        List segments = new ArrayList(from.outEdges());
        segments.addAll(from.inEdges());
        for (Iterator i = segments.iterator(); i.hasNext();) {
            ((TSDEdge) ((TSPEdge) i.next()).getOwner()).replaceConnector(from, to);
        }
    }

    public TSConnector addConnector() {
        TSConnector connector = new TSConnector(this);
        connectors.add(connector);
        return connector;
    }

    public void discard(TSConnector connector) {
        connector.dispose();
    }

    public List labels() {
        return labels;
    }

    public TSNodeLabel addLabel() {
        TSNodeLabel label = new TSNodeLabel(this);
        labels.add(label);
        return label;
    }

    public TSNodeShape getNodeShape() {
        return shape;
    }

    public void setShape(TSNodeShape shape) {
        this.shape = shape;
    }

    /**
     * Returns the size the node was given before any layout resized it; its current size when
     * none was set.
     */
    public TSConstSize getOriginalSize() {
        // Falls back to the current size, so a node never given an original size reports whatever
        // size it has now.
        return originalSize != null ? originalSize : getSize();
    }

    public void setOriginalSize(TSConstSize size) {
        originalSize = size;
    }

    public double getOriginalWidth() {
        return getOriginalSize().getWidth();
    }

    public double getOriginalHeight() {
        return getOriginalSize().getHeight();
    }
}
