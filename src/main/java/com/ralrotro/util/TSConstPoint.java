/*
 * Holds two double coordinates behind getters, with distance, value equality and a printed form;
 * subclasses may change the protected fields.
 */
package com.ralrotro.util;

/**
 * A point in the plane that callers only read; y points up.
 */
public class TSConstPoint {
    protected double x;
    protected double y;

    public TSConstPoint() {
    }

    public TSConstPoint(double x, double y) {
        this.x = x;
        this.y = y;
    }

    public TSConstPoint(TSConstPoint p) {
        this(p.x, p.y);
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    /**
     * Skips the square root, so comparing distances this way is cheaper: (0, 0) to (3, 4) gives
     * 25.
     */
    public double distanceSquared(TSConstPoint p) {
        double dx = p.x - x;
        double dy = p.y - y;
        return dx * dx + dy * dy;
    }

    public double distance(TSConstPoint p) {
        return Math.sqrt(distanceSquared(p));
    }

    /**
     * Compares coordinates with == and accepts any subclass, so a TSPoint equals a TSConstPoint at
     * the same place.
     */
    public boolean equals(Object o) {
        return o instanceof TSConstPoint && ((TSConstPoint) o).x == x && ((TSConstPoint) o).y == y;
    }

    public int hashCode() {
        return Double.hashCode(x) * 31 + Double.hashCode(y);
    }

    public String toString() {
        return "(" + x + ", " + y + ")";
    }
}
