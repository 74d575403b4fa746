/*
 * Stores a node's centre in coordinates local to its graph and its size as plain width and height,
 * and turns them into world values on request. The world centre is the local centre plus the frame
 * offset of the owning TSDGraph, or zero when the owner is anything else. So moving the owning
 * graph's frame moves the node in the world without changing its local values. Sides and bounds
 * come from the TSSolidGeometricObject defaults, which read the world centre and the size.
 */
package com.ralrotro.drawing;

import com.ralrotro.graph.TSGraphObject;
import com.ralrotro.graph.TSNode;
import com.ralrotro.util.TSConstPoint;
import com.ralrotro.util.TSConstRect;
import com.ralrotro.util.TSConstSize;

/**
 * A node with geometry. The centre is kept in the local coordinates of the graph the node lies
 * in; the world centre adds that graph's offset (see TSDGraph.getTransform).
 */
public abstract class TSGNode extends TSNode implements TSSolidGeometricObject {
    /**
     * The local centre and size; only the centre is shifted by the frame.
     */
    protected double localX;
    protected double localY;
    protected double localWidth;
    protected double localHeight;

    /**
     * Returns the world x of this node's local origin.
     */
    protected double frameX() {
        // A node outside any TSDGraph, such as one whose owner is null, has frame 0, so its local
        // and world centres are the same.
        TSGraphObject owner = getOwner();
        return owner instanceof TSDGraph ? ((TSDGraph) owner).frameX() : 0.0;
    }

    protected double frameY() {
        TSGraphObject owner = getOwner();
        return owner instanceof TSDGraph ? ((TSDGraph) owner).frameY() : 0.0;
    }

    public double getLocalCenterX() {
        return localX;
    }

    public double getLocalCenterY() {
        return localY;
    }

    public TSConstPoint getLocalCenter() {
        // Builds a new point on each call, so changing it later does not move the node.
        return new TSConstPoint(getLocalCenterX(), getLocalCenterY());
    }

    public void setLocalCenter(double x, double y) {
        localX = x;
        localY = y;
    }

    public void setLocalCenter(TSConstPoint p) {
        setLocalCenter(p.getX(), p.getY());
    }

    public void setLocalCenterX(double x) {
        // Keeps the current local y; only x changes.
        setLocalCenter(x, getLocalCenterY());
    }

    public void setLocalCenterY(double y) {
        setLocalCenter(getLocalCenterX(), y);
    }

    public double getCenterX() {
        // Example: local x 30 in a graph whose frame x is 100 gives world x 130.
        return getLocalCenterX() + frameX();
    }

    public double getCenterY() {
        return getLocalCenterY() + frameY();
    }

    public void setCenter(double x, double y) {
        // Turns world into local by subtracting the frame: with frame (100, 50), setCenter(130,
        // 60) stores local (30, 10).
        setLocalCenter(x - frameX(), y - frameY());
    }

    public void setCenter(TSConstPoint p) {
        setCenter(p.getX(), p.getY());
    }

    public void setCenterX(double x) {
        // Reads the world y and passes it back unchanged, so only x moves.
        setCenter(x, getCenterY());
    }

    public void setCenterY(double y) {
        setCenter(getCenterX(), y);
    }

    public double getLocalWidth() {
        return localWidth;
    }

    public double getLocalHeight() {
        return localHeight;
    }

    public void setLocalWidth(double width) {
        localWidth = width;
    }

    public void setLocalHeight(double height) {
        localHeight = height;
    }

    public double getWidth() {
        // Width and height are not scaled by the frame, so world and local sizes are equal.
        return localWidth;
    }

    public double getHeight() {
        return localHeight;
    }

    public TSConstSize getSize() {
        return new TSConstSize(getWidth(), getHeight());
    }

    public TSConstRect getBounds() {
        // Argument order is left, bottom, right, top, matching TSPEdge.getBounds.
        return new TSConstRect(getLeft(), getBottom(), getRight(), getTop());
    }

    /**
     * Places and sizes the node to the given world sides.
     */
    public void setBounds(double left, double bottom, double right, double top) {
        // Example: setBounds(0, 0, 40, 20) stores width 40 and height 20 and a world centre of
        // (20, 10). If right is less than left, the width comes out negative.
        setLocalWidth(right - left);
        setLocalHeight(top - bottom);
        setCenter((left + right) / 2.0, (bottom + top) / 2.0);
    }
}
