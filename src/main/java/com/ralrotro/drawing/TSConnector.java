/*
 * A point on a drawn node where edge ends attach, placed relative to the node so it follows the
 * node's moves and resizes. Its centre is derived on every read from the node's centre and size,
 * and its frame is borrowed from the node. dispose works together with the node's reattachEdgeEnds
 * to move edge ends off a removed connector.
 */
package com.ralrotro.drawing;

/**
 * An attachment point of edge ends on a node, at the node centre plus a proportional offset (in
 * node sizes) plus a constant offset. Its in- and out-edges are the path segments ending or
 * starting at it, one per edge end using it.
 */
public class TSConnector extends TSGNode implements Cloneable {
    private double proportionalXOffset;
    private double proportionalYOffset;
    private double constantXOffset;
    private double constantYOffset;
    private boolean movable = true;
    private boolean specified;

    TSConnector(TSDNode owner) {
        setOwner(owner);
    }

    private TSDNode node() {
        return (TSDNode) getOwner();
    }

    /**
     * The frame comes from the node, so the connector is placed in the same coordinates as its
     * node.
     */
    protected double frameX() {
        return node().frameX();
    }

    protected double frameY() {
        return node().frameY();
    }

    public double getLocalCenterX() {
        // Example: a node centred at x 0 and 40 wide, with proportional offset 0.5 and constant
        // offset 3, gives 0 + 20 + 3 = 23.
        return node().getLocalCenterX() + proportionalXOffset * node().getWidth() + constantXOffset;
    }

    public double getLocalCenterY() {
        return node().getLocalCenterY() + proportionalYOffset * node().getHeight() + constantYOffset;
    }

    /**
     * Moves the connector by changing its constant offsets.
     */
    public void setLocalCenter(double x, double y) {
        // Only the constant offsets change, so the proportional part still scales with the node.
        // Moving from 23 to 25 adds 2 to a constant x offset of 3, giving 5.
        constantXOffset += x - getLocalCenterX();
        constantYOffset += y - getLocalCenterY();
    }

    public double getProportionalXOffset() {
        return proportionalXOffset;
    }

    public void setProportionalXOffset(double offset) {
        proportionalXOffset = offset;
    }

    public double getProportionalYOffset() {
        return proportionalYOffset;
    }

    public void setProportionalYOffset(double offset) {
        proportionalYOffset = offset;
    }

    public double getLocalConstantXOffset() {
        return constantXOffset;
    }

    public void setLocalConstantXOffset(double offset) {
        constantXOffset = offset;
    }

    public double getLocalConstantYOffset() {
        return constantYOffset;
    }

    public void setLocalConstantYOffset(double offset) {
        constantYOffset = offset;
    }

    public boolean isMovable() {
        return movable;
    }

    public void setMovable(boolean movable) {
        this.movable = movable;
    }

    public boolean isSpecified() {
        return specified;
    }

    public void setSpecified(boolean specified) {
        this.specified = specified;
    }

    /**
     * Takes the connector off its node; edge ends still on it go to the node's default connector.
     */
    public void dispose() {
        // The node is read before the owner is cleared, since reattaching needs it afterwards.
        TSDNode node = node();
        if (node == null) {
            return;
        }
        node.connectors.remove(this);
        setOwner(null);
        // Runs last, while the connector's segments still end at it, so replaceConnector can find
        // and move them.
        node.reattachEdgeEnds(this, node.getDefaultConnector());
    }

    /**
     * Returns a connector with the same offsets and flags, on no node and used by no edge.
     */
    public Object clone() {
        // The copy starts with no owner, and no segments are attached to it here.
        TSConnector copy = new TSConnector(null);
        copy.proportionalXOffset = proportionalXOffset;
        copy.proportionalYOffset = proportionalYOffset;
        copy.constantXOffset = constantXOffset;
        copy.constantYOffset = constantYOffset;
        copy.movable = movable;
        copy.specified = specified;
        return copy;
    }

    void setNode(TSDNode node) {
        setOwner(node);
    }
}
