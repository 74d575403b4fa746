/*
 * Gives node and edge labels a width and a height that are the same in local and world terms. The
 * class stays abstract because the centre and setCenter required by TSSolidGeometricObject come
 * from each kind of label.
 */
package com.ralrotro.drawing;

import com.ralrotro.graph.TSGraphObject;

/**
 * What node and edge labels share: a graph object with a width and a height, placed relative to
 * its owner.
 */
abstract class TSLabel extends TSGraphObject implements TSSolidGeometricObject {
    /**
     * Both start at 0 until a setter is called.
     */
    private double width;
    private double height;

    public double getWidth() {
        return width;
    }

    public double getHeight() {
        return height;
    }

    public double getLocalWidth() {
        return width;
    }

    public double getLocalHeight() {
        return height;
    }

    /**
     * The local and world setters share one field, so setting the local width also sets the width.
     */
    public void setLocalWidth(double width) {
        this.width = width;
    }

    public void setLocalHeight(double height) {
        this.height = height;
    }
}
