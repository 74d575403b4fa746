/*
 * Represents one straight segment of a drawn edge as its own small TSEdge whose ends are nodes or
 * bends. Its end points are the centres of those ends, except at the first and last segments,
 * which use the clipping points of the owning TSDEdge. Length, points along the way and the box
 * all derive from these two points, so they follow any change to the nodes, the bends or the
 * clipping.
 */
package com.ralrotro.drawing;

import com.ralrotro.util.TSConstPoint;
import com.ralrotro.util.TSConstRect;

/**
 * A straight segment of an edge's path, between two of its connectors and bends. The first and
 * last segments end where they meet the end nodes' borders (the clipping points).
 */
public class TSPEdge extends TSGEdge implements TSGeometricObject {
    /**
     * Links at once, so the segment appears in its ends' edge lists without being put into any
     * graph.
     */
    TSPEdge(TSDEdge owner, TSGNode source, TSGNode target) {
        setOwner(owner);
        attach(source, target);
        link();
    }

    private TSDEdge edge() {
        return (TSDEdge) getOwner();
    }

    void changeSource(TSGNode node) {
        // The segment is linked from construction, so setSourceNode also moves it from the old
        // source's out-edge list to the new one.
        setSourceNode(node);
    }

    void changeTarget(TSGNode node) {
        setTargetNode(node);
    }

    void detach() {
        // Removes the segment from its ends' lists but keeps both end references.
        unlink();
    }

    public TSConstPoint getSourcePoint() {
        // Only the edge's first segment uses the clipping point; inner segments start at a bend
        // centre.
        if (edge() != null && edge().getSourceEdge() == this) {
            return edge().getSourceClippingPoint();
        }
        // The end must be a TSGNode, because of this cast.
        return ((TSGNode) getSourceNode()).getCenter();
    }

    public TSConstPoint getTargetPoint() {
        if (edge() != null && edge().getTargetEdge() == this) {
            return edge().getTargetClippingPoint();
        }
        return ((TSGNode) getTargetNode()).getCenter();
    }

    public double length() {
        return getSourcePoint().distance(getTargetPoint());
    }

    /**
     * Returns the point at the given fraction of the way from the source point to the target.
     */
    public TSConstPoint getPointOnEdge(double fraction) {
        TSConstPoint s = getSourcePoint();
        TSConstPoint t = getTargetPoint();
        // Linear interpolation: fraction 0 gives the source point, 1 the target, 0.5 the midpoint,
        // and values outside 0 to 1 reach past the ends.
        return new TSConstPoint(s.getX() + fraction * (t.getX() - s.getX()),
                s.getY() + fraction * (t.getY() - s.getY()));
    }

    public double getLeft() {
        // A vertical segment has equal left and right, so its box has zero width.
        return Math.min(getSourceX(), getTargetX());
    }

    public double getRight() {
        return Math.max(getSourceX(), getTargetX());
    }

    public double getBottom() {
        return Math.min(getSourceY(), getTargetY());
    }

    public double getTop() {
        return Math.max(getSourceY(), getTargetY());
    }

    public TSConstRect getBounds() {
        return new TSConstRect(getLeft(), getBottom(), getRight(), getTop());
    }
}
