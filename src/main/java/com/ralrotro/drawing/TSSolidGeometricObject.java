/*
 * Gives movable objects their sides, centre point and moveBy from just a centre, a size and
 * setCenter. Any class that supplies those gets the rest from the defaults.
 */
package com.ralrotro.drawing;

import com.ralrotro.util.TSConstPoint;

/**
 * A geometric object with a centre and a size that can be moved: nodes and labels.
 */
public interface TSSolidGeometricObject extends TSGeometricObject {
    double getCenterX();

    double getCenterY();

    double getWidth();

    double getHeight();

    /**
     * Moves the object so that its centre lands on (x, y).
     */
    void setCenter(double x, double y);

    /**
     * Builds a new point from the current centre on each call.
     */
    default TSConstPoint getCenter() {
        return new TSConstPoint(getCenterX(), getCenterY());
    }

    default double getLeft() {
        // Example: centre (20, 10), width 40 and height 20 give left 0, right 40, bottom 0 and top
        // 20.
        return getCenterX() - getWidth() / 2.0;
    }

    default double getRight() {
        return getCenterX() + getWidth() / 2.0;
    }

    default double getBottom() {
        return getCenterY() - getHeight() / 2.0;
    }

    default double getTop() {
        return getCenterY() + getHeight() / 2.0;
    }

    default void moveBy(double dx, double dy) {
        // Goes through setCenter, so on a TSNodeLabel a move changes the constant offset.
        setCenter(getCenterX() + dx, getCenterY() + dy);
    }
}
