/*
 * Single-side setters move only that side and so shift the centre, unlike the width and height
 * setters.
 */
package com.ralrotro.util;

/**
 * A rectangle whose sides can be changed. Changing the width or the height keeps the centre.
 */
public class TSRect extends TSConstRect {
    public TSRect(double left, double bottom, double right, double top) {
        super(left, bottom, right, top);
    }

    public TSRect(TSConstRect r) {
        super(r);
    }

    public void setLeft(double left) {
        this.left = left;
    }

    public void setBottom(double bottom) {
        this.bottom = bottom;
    }

    public void setRight(double right) {
        this.right = right;
    }

    public void setTop(double top) {
        this.top = top;
    }

    /**
     * For sides 0 and 10 and width 4 the centre stays at 5, giving left 3 and right 7; a negative
     * width puts left beyond right.
     */
    public void setWidth(double width) {
        double cx = getCenterX();
        left = cx - width / 2.0;
        right = cx + width / 2.0;
    }

    public void setHeight(double height) {
        double cy = getCenterY();
        bottom = cy - height / 2.0;
        top = cy + height / 2.0;
    }

    public void setSize(TSConstSize size) {
        setWidth(size.getWidth());
        setHeight(size.getHeight());
    }
}
