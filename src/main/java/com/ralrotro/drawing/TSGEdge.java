/*
 * Gives an edge world-space end points; subclasses decide where each end lies, and the coordinate
 * getters read x and y from those points.
 */
package com.ralrotro.drawing;

import com.ralrotro.graph.TSEdge;
import com.ralrotro.util.TSConstPoint;

/**
 * An edge with geometry: the points where it starts and ends, in world coordinates.
 */
public abstract class TSGEdge extends TSEdge {
    public abstract TSConstPoint getSourcePoint();

    public abstract TSConstPoint getTargetPoint();

    /**
     * Each coordinate getter asks for the point again, so reading x then y works out the end point
     * twice.
     */
    public double getSourceX() {
        return getSourcePoint().getX();
    }

    public double getSourceY() {
        return getSourcePoint().getY();
    }

    public double getTargetX() {
        return getTargetPoint().getX();
    }

    public double getTargetY() {
        return getTargetPoint().getY();
    }
}
