/*
 * Keeps an edge's geometry as an ordered list of segments that, once attached, runs from the
 * source connector through the bends to the target connector. An end resolves to its node's
 * default connector while no explicit one is set, so replacing a default also moves those ends;
 * replaceConnector is how nodes and connectors push such moves into the segments. Bends are added
 * by splitting a segment and removed by merging two, which keeps the chain unbroken. Distances
 * along the path, used by edge labels, and end clipping against node borders are computed from the
 * current geometry on each call.
 */
package com.ralrotro.drawing;

import com.ralrotro.graph.TSEdge;
import com.ralrotro.graph.TSGraphObjectList;
import com.ralrotro.graph.TSNode;
import com.ralrotro.util.TSConstPoint;
import com.ralrotro.util.TSConstRect;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A drawn edge. Its path runs from the source connector through the bends (TSPNode) to the
 * target connector as a chain of segments (TSPEdge). An end uses its node's default connector
 * unless another one is set.
 */
public class TSDEdge extends TSGEdge {
    private final List path = new ArrayList();
    private final List labels = new TSGraphObjectList();
    private TSConnector sourceConnector;
    private TSConnector targetConnector;
    private TSConstPoint sourceClippingPoint;
    private TSConstPoint targetClippingPoint;

    protected void attach(TSNode source, TSNode target) {
        super.attach(source, target);
        // The first segment runs straight between the two resolved connectors; from here on the
        // path has at least one segment, which getSourceEdge and getTargetEdge rely on.
        path.add(new TSPEdge(this, getSourceConnector(), getTargetConnector()));
    }

    protected void dispose() {
        for (Iterator i = path.iterator(); i.hasNext();) {
            ((TSPEdge) i.next()).detach();
        }
    }

    public boolean isViewable() {
        return isOwned() && ((TSDNode) getSourceNode()).isViewable()
                && ((TSDNode) getTargetNode()).isViewable();
    }

    public TSConnector getSourceConnector() {
        // Resolved on each call, so a later change of the node's default connector is followed.
        return sourceConnector != null ? sourceConnector
                : ((TSDNode) getSourceNode()).getDefaultConnector();
    }

    public TSConnector getTargetConnector() {
        return targetConnector != null ? targetConnector
                : ((TSDNode) getTargetNode()).getDefaultConnector();
    }

    /**
     * Sets the source connector; null stands for the source node's default connector.
     */
    public void setSourceConnector(TSConnector connector) {
        sourceConnector = connector;
        // The first segment is moved to the resolved connector, so passing null puts it back on
        // the default connector.
        getSourceEdge().changeSource(getSourceConnector());
    }

    /**
     * Sets the target connector; null stands for the target node's default connector.
     */
    public void setTargetConnector(TSConnector connector) {
        targetConnector = connector;
        getTargetEdge().changeTarget(getTargetConnector());
    }

    void replaceConnector(TSConnector from, TSConnector to) {
        // Each end is checked against the segment's actual end, so a self-loop with both ends on
        // from has both moved. An explicit field equal to from is cleared so that the end falls
        // back to the default, which is to in both node callers.
        if (getSourceEdge().getSourceNode() == from) {
            sourceConnector = sourceConnector == from ? null : sourceConnector;
            getSourceEdge().changeSource(to);
        }
        if (getTargetEdge().getTargetNode() == from) {
            targetConnector = targetConnector == from ? null : targetConnector;
            getTargetEdge().changeTarget(to);
        }
    }

    public TSPEdge getSourceEdge() {
        return (TSPEdge) path.get(0);
    }

    public TSPEdge getTargetEdge() {
        return (TSPEdge) path.get(path.size() - 1);
    }

    public Iterator pathIterator() {
        return pathEdges().iterator();
    }

    /**
     * Returns the segments from source to target.
     */
    public List pathEdges() {
        // A copy, so callers cannot change the path through it.
        return new ArrayList(path);
    }

    /**
     * Returns the number of bends.
     */
    public int numberOfPathNodes() {
        return path.size() - 1;
    }

    public int numberOfPathEdges() {
        return path.size();
    }

    /**
     * Adds a bend at the world point p, splitting the segment: the segment keeps its source and
     * ends at the bend, and a new segment runs from the bend to the old target.
     */
    public TSPNode addPathNode(TSEdge segment, TSConstPoint p) {
        TSPNode bend = new TSPNode(this);
        bend.setCenter(p);
        split((TSPEdge) segment, bend);
        return bend;
    }

    /**
     * Adds a bend like addPathNode, at a point local to the edge's transform graph.
     */
    public TSPNode addLocalPathNode(TSEdge segment, TSConstPoint p) {
        TSPNode bend = new TSPNode(this);
        bend.setLocalCenter(p);
        split((TSPEdge) segment, bend);
        return bend;
    }

    private void split(TSPEdge segment, TSPNode bend) {
        TSGNode oldTarget = (TSGNode) segment.getTargetNode();
        segment.changeTarget(bend);
        // The segment must be one of this edge's. Example: with path [s0 from source to target],
        // splitting s0 at b makes s0 run from source to b and inserts a new segment from b to
        // target at index 1.
        path.add(path.indexOf(segment) + 1, new TSPEdge(this, bend, oldTarget));
    }

    /**
     * Removes a bend: its in-segment takes over the target of its out-segment.
     */
    public void discard(TSPNode bend) {
        TSPEdge in = bend.getInEdge();
        TSPEdge out = bend.getOutEdge();
        // Retargeting before detaching keeps the chain joined; the bend is released last, once no
        // segment refers to it.
        in.changeTarget((TSGNode) out.getTargetNode());
        out.detach();
        path.remove(out);
        bend.release();
    }

    public void discardAllPathNodes() {
        // Always removes the first bend, the target of the first segment, until one segment is
        // left; each pass removes one segment, so the loop ends.
        while (path.size() > 1) {
            discard((TSPNode) getSourceEdge().getTargetNode());
        }
    }

    /**
     * Returns the length of the path.
     */
    public double length() {
        double length = 0.0;
        for (Iterator i = path.iterator(); i.hasNext();) {
            length += ((TSPEdge) i.next()).length();
        }
        return length;
    }

    /**
     * Returns the point at the given fraction of the path length from the source.
     */
    public TSConstPoint getPointOnEdge(double fraction) {
        return pointAtDistance(fraction * length());
    }

    /**
     * Returns the point at the given distance along the path, kept within the path.
     */
    TSConstPoint pointAtDistance(double distance) {
        TSPEdge segment = null;
        for (Iterator i = path.iterator(); i.hasNext();) {
            segment = (TSPEdge) i.next();
            double l = segment.length();
            // The last segment also takes any overshoot, and the fraction is clamped to 0..1. With
            // segments of 30 and 40, distance 50 passes the first, leaves 20 and gives fraction
            // 0.5 of the second; 100 gives the target end; a negative distance gives the start. A
            // zero-length segment yields fraction 0.
            if (distance <= l || !i.hasNext()) {
                return segment.getPointOnEdge(l > 0.0 ? Math.max(0.0, Math.min(1.0, distance / l)) : 0.0);
            }
            distance -= l;
        }
        // Reached only when the path is empty, before attach.
        return null;
    }

    public TSConstPoint getSourcePoint() {
        return getSourceClippingPoint();
    }

    public TSConstPoint getTargetPoint() {
        return getTargetClippingPoint();
    }

    /**
     * Computes where the first segment, coming from its far end, meets the source node's border.
     */
    public void computeSourceClippingPoint() {
        // The far end is the first bend, or the target connector when there are no bends.
        sourceClippingPoint = clip((TSDNode) getSourceNode(), getSourceConnector().getCenter(),
                ((TSGNode) getSourceEdge().getTargetNode()).getCenter());
    }

    public void computeTargetClippingPoint() {
        targetClippingPoint = clip((TSDNode) getTargetNode(), getTargetConnector().getCenter(),
                ((TSGNode) getTargetEdge().getSourceNode()).getCenter());
    }

    /**
     * Returns the source clipping point, computed afresh from the current geometry.
     */
    public TSConstPoint getSourceClippingPoint() {
        // The field is overwritten on every call, so a point computed earlier is not kept.
        computeSourceClippingPoint();
        return sourceClippingPoint;
    }

    public TSConstPoint getTargetClippingPoint() {
        computeTargetClippingPoint();
        return targetClippingPoint;
    }

    /**
     * Returns the first point where the segment from far to end enters the node's bounds, or end
     * when far lies inside them or the segment misses them.
     */
    private static TSConstPoint clip(TSDNode node, TSConstPoint end, TSConstPoint far) {
        // Liang–Barsky clipping with t running from 0 at far to 1 at end: entering borders raise
        // enter, leaving borders lower leave, and bottom lies below top. Example: bounds x -20..20
        // and y 90..110, end (0, 100), far (0, 0): dy is 100, the bottom border gives enter -90 /
        // -100 = 0.9, the top gives 1.1 capped at 1, so the result is (0, 90).
        TSConstRect r = node.getBounds();
        // A far point inside the node, such as a bend within it, leaves nothing to clip, so the
        // connector point is used.
        if (r.contains(far)) {
            return end;
        }
        double dx = end.getX() - far.getX();
        double dy = end.getY() - far.getY();
        double enter = 0.0;
        double leave = 1.0;
        double[] p = {-dx, dx, -dy, dy};
        double[] q = {far.getX() - r.getLeft(), r.getRight() - far.getX(),
            far.getY() - r.getBottom(), r.getTop() - far.getY()};
        for (int i = 0; i < 4; i++) {
            if (p[i] == 0.0) {
                // A segment parallel to a border and outside it misses the node.
                if (q[i] < 0.0) {
                    return end;
                }
            } else if (p[i] < 0.0) {
                enter = Math.max(enter, q[i] / p[i]);
            } else {
                leave = Math.min(leave, q[i] / p[i]);
            }
        }
        // enter beyond leave means the segment passes the rectangle without entering it.
        if (enter > leave) {
            return end;
        }
        return new TSConstPoint(far.getX() + enter * dx, far.getY() + enter * dy);
    }

    public List labels() {
        return labels;
    }

    public TSEdgeLabel addLabel() {
        TSEdgeLabel label = new TSEdgeLabel(this);
        labels.add(label);
        return label;
    }
}
