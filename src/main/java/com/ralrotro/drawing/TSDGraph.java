/*
 * Gives a graph geometry on top of its nodes and edges: a translation, bounds gathered from its
 * drawn objects, and margins held in a tailor. frameX and frameY add this graph's translation to
 * the parent node's frame, so nested coordinates are resolved through the chain of parent nodes.
 * Bounds are gathered in world coordinates from nodes, labels and path segments and then moved
 * into local ones. updateBounds stores them and refits expanded parent nodes, one level at a time,
 * up to a top graph.
 */
package com.ralrotro.drawing;

import com.ralrotro.graph.TSEdge;
import com.ralrotro.graph.TSNode;
import com.ralrotro.util.TSConstPoint;
import com.ralrotro.util.TSConstRect;
import com.ralrotro.util.TSRect;

import java.util.Iterator;

/**
 * A drawn graph: a layout style, margins (the tailor), bounds, and a transform. The transform
 * is a translation from this graph's local coordinates to those of the graph holding its parent
 * node; a top graph's world coordinates are its local ones plus its translation.
 */
public class TSDGraph extends com.ralrotro.graph.TSGraph {
    /**
     * Set by TSDNode.setChildGraph, which is why it is package-visible.
     */
    TSDNode parent;
    private String layoutStyle = "hierarchical";
    private final TSGraphTailor tailor = new TSGraphTailor();
    private TSRect localBounds = new TSRect(0.0, 0.0, 0.0, 0.0);
    private boolean boundsUpdatingEnabled = true;
    private boolean geometryChangeNotified = true;
    private double translateX;
    private double translateY;
    private TSDGraph hiddenGraph;

    protected TSNode newNode() {
        return new TSDNode();
    }

    protected TSEdge newEdge() {
        return new TSDEdge();
    }

    public TSDNode addNode() {
        return (TSDNode) super.addNode();
    }

    public TSDEdge addEdge(TSNode source, TSNode target) {
        return (TSDEdge) super.addEdge(source, target);
    }

    protected TSNode getNestingNode() {
        return parent;
    }

    /**
     * Returns the node whose child graph this is, or null.
     */
    public TSDNode getParentNode() {
        return parent;
    }

    /**
     * A graph is viewable when it belongs to a manager and, if nested, its node is expanded and
     * viewable.
     */
    public boolean isViewable() {
        // Checks the parent's expanded flag and then the parent's own viewability, so one
        // collapsed ancestor hides every graph nested below it.
        return isOwned() && (parent == null || (parent.isExpanded() && parent.isViewable()));
    }

    /**
     * Returns the graph that holds this graph's hidden objects. Nothing in this model hides
     * objects, so it stays empty; it is made on first use and belongs to no manager.
     */
    public TSDGraph hideGraph() {
        if (hiddenGraph == null) {
            hiddenGraph = new TSDGraph();
        }
        return hiddenGraph;
    }

    /**
     * Returns the layout style name; "hierarchical" until set.
     */
    public String getLayoutStyle() {
        return layoutStyle;
    }

    public void setLayoutStyle(String style) {
        layoutStyle = style;
    }

    public TSGraphTailor getTailor() {
        return tailor;
    }

    public void setGeometryChangeNotified(boolean notified) {
        geometryChangeNotified = notified;
    }

    double frameX() {
        // The parent's frame is added only when the parent is owned by a drawn graph; otherwise
        // only this graph's translation counts. Example: a translation of 5 and a parent frame of
        // 10 give 15.
        return translateX + (parent != null && parent.getOwner() instanceof TSDGraph ? parent.frameX() : 0.0);
    }

    double frameY() {
        return translateY + (parent != null && parent.getOwner() instanceof TSDGraph ? parent.frameY() : 0.0);
    }

    /**
     * Returns the translation from local coordinates to the enclosing graph's coordinates.
     */
    public TSConstPoint getTransform() {
        return new TSConstPoint(translateX, translateY);
    }

    public void updateTransform(TSConstPoint transform) {
        translateX = transform.getX();
        translateY = transform.getY();
    }

    /**
     * Changes only the translation, so everything in the graph moves together;
     * TSDNode.setLocalCenter uses it to carry an expanded node's child graph along.
     */
    void translate(double dx, double dy) {
        translateX += dx;
        translateY += dy;
    }

    public boolean isBoundsUpdatingEnabled() {
        return boundsUpdatingEnabled;
    }

    /**
     * While updating is on, the bounds follow the geometry; while off, they change only on
     * updateBounds.
     */
    public void setBoundsUpdatingEnabled(boolean enabled) {
        boundsUpdatingEnabled = enabled;
    }

    /**
     * Returns the local bounds of the nodes, bends and labels; those last set or computed when
     * there are none or updating is off.
     */
    public TSConstRect getLocalBounds() {
        // The stored bounds are copied, so callers cannot change them.
        return boundsUpdatingEnabled ? computeLocalBounds() : new TSConstRect(localBounds);
    }

    public void setLocalBounds(TSConstRect bounds) {
        localBounds = new TSRect(bounds);
    }

    public TSConstRect getBounds() {
        TSConstRect r = getLocalBounds();
        // Local bounds plus the frame; e.g. a local left of -50 with frame 15 gives -35.
        return new TSConstRect(r.getLeft() + frameX(), r.getBottom() + frameY(),
                r.getRight() + frameX(), r.getTop() + frameY());
    }

    /**
     * Recomputes the bounds; an expanded parent node is fitted around them, and so on upward.
     */
    public void updateBounds() {
        // Computed even while updating is off, so this is how the stored bounds are refreshed
        // then.
        localBounds = new TSRect(computeLocalBounds());
        // Refitting goes up one level per call: inner refits group, then group's owner graph
        // updates, and the climb stops at a graph without a parent or at a collapsed parent.
        if (parent != null && parent.isExpanded()) {
            parent.fitToChildGraph();
            if (parent.getOwner() instanceof TSDGraph) {
                ((TSDGraph) parent.getOwner()).updateBounds();
            }
        }
    }

    private TSConstRect computeLocalBounds() {
        TSRect r = null;
        // Objects report world coordinates; the frame is subtracted at the end to make the result
        // local.
        for (Iterator i = nodes().iterator(); i.hasNext();) {
            TSDNode node = (TSDNode) i.next();
            r = include(r, node);
            for (Iterator j = node.labels().iterator(); j.hasNext();) {
                r = include(r, (TSSolidGeometricObject) j.next());
            }
        }
        for (Iterator i = edges().iterator(); i.hasNext();) {
            TSDEdge edge = (TSDEdge) i.next();
            for (Iterator j = edge.pathIterator(); j.hasNext();) {
                r = include(r, (TSPEdge) j.next());
            }
            for (Iterator j = edge.labels().iterator(); j.hasNext();) {
                r = include(r, (TSSolidGeometricObject) j.next());
            }
        }
        // With no nodes or edges the last stored bounds are kept, all zero for a new graph.
        if (r == null) {
            return new TSConstRect(localBounds);
        }
        return new TSConstRect(r.getLeft() - frameX(), r.getBottom() - frameY(),
                r.getRight() - frameX(), r.getTop() - frameY());
    }

    private static TSRect include(TSRect r, TSGeometricObject g) {
        if (r == null) {
            // The first object starts the rectangle; later ones widen it in place and the same
            // object is returned.
            return new TSRect(g.getLeft(), g.getBottom(), g.getRight(), g.getTop());
        }
        r.setLeft(Math.min(r.getLeft(), g.getLeft()));
        r.setBottom(Math.min(r.getBottom(), g.getBottom()));
        r.setRight(Math.max(r.getRight(), g.getRight()));
        r.setTop(Math.max(r.getTop(), g.getTop()));
        return r;
    }
}
