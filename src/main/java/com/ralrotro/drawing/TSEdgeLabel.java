/*
 * Places an edge label relative to a point on its edge's path, so the label moves with the edge.
 * The anchor is recomputed on every read through the edge's pointAtDistance, and only the offset
 * is stored.
 */
package com.ralrotro.drawing;

import com.ralrotro.util.TSConstPoint;

/**
 * A label of an edge. Its centre is the point at its distance from the source along the path,
 * plus an offset; moving the label changes the offset.
 */
public class TSEdgeLabel extends TSLabel {
    private double distanceFromSource;
    private double offsetX;
    private double offsetY;

    TSEdgeLabel(TSDEdge owner) {
        setOwner(owner);
    }

    private TSConstPoint anchor() {
        // A distance of 0, the default, anchors at the path's start; a distance past the end
        // anchors at the target end.
        return ((TSDEdge) getOwner()).pointAtDistance(distanceFromSource);
    }

    public double getCenterX() {
        return anchor().getX() + offsetX;
    }

    public double getCenterY() {
        return anchor().getY() + offsetY;
    }

    public void setCenter(double x, double y) {
        // Example: with the anchor at (0, 50), setting the centre to (10, 55) stores the offset
        // (10, 5).
        TSConstPoint anchor = anchor();
        offsetX = x - anchor.getX();
        offsetY = y - anchor.getY();
    }

    public void setLocalOffset(double x, double y) {
        offsetX = x;
        offsetY = y;
    }

    public double getLocalOffsetX() {
        return offsetX;
    }

    public double getLocalOffsetY() {
        return offsetY;
    }

    public double getDistanceFromSource() {
        return distanceFromSource;
    }

    public void setDistanceFromSource(double distance) {
        distanceFromSource = distance;
    }
}
