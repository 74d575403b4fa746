/*
 * Places a label relative to its node, so the label follows the node's centre and size. The world
 * centre is the node's world centre, plus the proportional offset times the node's width or
 * height, plus the constant offset. setCenter only changes the constant part, so a label that is
 * moved still scales with later changes to the node's size.
 */
package com.ralrotro.drawing;


/**
 * A label of a node. Its centre is the node centre plus a proportional offset (in node sizes)
 * plus a constant offset; moving the label changes the constant offset.
 */
public class TSNodeLabel extends TSLabel {
    /**
     * Proportional offsets are in node sizes: 0.5 puts the label centre on the node's right side.
     */
    private double proportionalOffsetX;
    private double proportionalOffsetY;
    private double constantOffsetX;
    private double constantOffsetY;

    /**
     * The owner must be a TSDNode, because node() casts to it.
     */
    TSNodeLabel(TSDNode owner) {
        setOwner(owner);
    }

    private TSDNode node() {
        return (TSDNode) getOwner();
    }

    public double getCenterX() {
        // Example: node centre x 0, width 40, proportional 0.5 and constant 5 give 0 + 20 + 5 =
        // 25.
        return node().getCenterX() + proportionalOffsetX * node().getWidth() + constantOffsetX;
    }

    public double getCenterY() {
        return node().getCenterY() + proportionalOffsetY * node().getHeight() + constantOffsetY;
    }

    public void setCenter(double x, double y) {
        // Adds the gap between the wanted and the current centre to the constant offset. From the
        // example, setCenter(30, y) raises the constant offset from 5 to 10.
        constantOffsetX += x - getCenterX();
        constantOffsetY += y - getCenterY();
    }

    public void setLocalOffset(double proportionalX, double proportionalY, double constantX,
            double constantY) {
        // Replaces all four offsets at once and does not check their values.
        proportionalOffsetX = proportionalX;
        proportionalOffsetY = proportionalY;
        constantOffsetX = constantX;
        constantOffsetY = constantY;
    }

    public double getProportionalOffsetX() {
        return proportionalOffsetX;
    }

    public double getProportionalOffsetY() {
        return proportionalOffsetY;
    }

    public double getLocalConstantOffsetX() {
        return constantOffsetX;
    }

    public double getLocalConstantOffsetY() {
        return constantOffsetY;
    }
}
