/*
 * Adds setters that write the inherited fields directly. Since equals and hashCode use the
 * coordinates, a point moved while it is a hash key is not found under its new value.
 */
package com.ralrotro.util;

/**
 * A point whose coordinates can be changed.
 */
public class TSPoint extends TSConstPoint {
    public TSPoint() {
    }

    public TSPoint(double x, double y) {
        super(x, y);
    }

    public TSPoint(TSConstPoint p) {
        super(p);
    }

    public void setX(double x) {
        this.x = x;
    }

    public void setY(double y) {
        this.y = y;
    }

    public void setLocation(double x, double y) {
        this.x = x;
        this.y = y;
    }

    public void setLocation(TSConstPoint p) {
        setLocation(p.getX(), p.getY());
    }
}
