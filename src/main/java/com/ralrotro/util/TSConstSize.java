/*
 * Stores a width and a height unchecked, so zero or negative values pass through; subclasses may
 * change the protected fields.
 */
package com.ralrotro.util;

/**
 * A width and a height.
 */
public class TSConstSize {
    protected double width;
    protected double height;

    public TSConstSize(double width, double height) {
        this.width = width;
        this.height = height;
    }

    public double getWidth() {
        return width;
    }

    public double getHeight() {
        return height;
    }
}
