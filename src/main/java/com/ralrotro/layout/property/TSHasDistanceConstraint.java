/*
 * Declares read and write access to one integer distance; no range is enforced here.
 */
package com.ralrotro.layout.property;

/**
 * A layout constraint that keeps a distance (in levels) between its parts.
 */
public interface TSHasDistanceConstraint {
    int getDistance();

    void setDistance(int distance);
}
