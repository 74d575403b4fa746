/*
 * Keeps four sides and derives width, height, centre and size from them on each call, so the
 * results follow any change a subclass makes to the fields.
 */
package com.ralrotro.util;

/**
 * An axis-parallel rectangle that callers only read; y points up, so top is above bottom. The
 * sides are kept as given, a left beyond the right included.
 */
public class TSConstRect {
    protected double left;
    protected double bottom;
    protected double right;
    protected double top;

    public TSConstRect(double left, double bottom, double right, double top) {
        this.left = left;
        this.bottom = bottom;
        this.right = right;
        this.top = top;
    }

    public TSConstRect(TSConstRect r) {
        this(r.left, r.bottom, r.right, r.top);
    }

    public double getLeft() {
        return left;
    }

    public double getBottom() {
        return bottom;
    }

    public double getRight() {
        return right;
    }

    public double getTop() {
        return top;
    }

    /**
     * Negative when left lies beyond right; nothing here reorders the sides.
     */
    public double getWidth() {
        return right - left;
    }

    public double getHeight() {
        return top - bottom;
    }

    /**
     * For (0, 0, 10, 4) the centre is (5, 2).
     */
    public double getCenterX() {
        return (left + right) / 2.0;
    }

    public double getCenterY() {
        return (bottom + top) / 2.0;
    }

    /**
     * Returns a new point on every call, so changing it cannot move the rectangle.
     */
    public TSConstPoint getCenter() {
        return new TSConstPoint(getCenterX(), getCenterY());
    }

    public TSConstSize getSize() {
        return new TSConstSize(getWidth(), getHeight());
    }

    /**
     * Tells whether the point lies inside or on the border.
     */
    public boolean contains(TSConstPoint p) {
        // With left beyond right no x passes both tests, so such a rectangle contains no point.
        return p.getX() >= left && p.getX() <= right && p.getY() >= bottom && p.getY() <= top;
    }

    public String toString() {
        return "[" + left + ", " + bottom + ", " + right + ", " + top + "]";
    }
}
