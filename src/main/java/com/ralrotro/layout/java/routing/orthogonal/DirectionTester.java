/*
 * Turns the step between two points into an axis direction code, within a tolerance, and projects
 * a point along such a code onto one side of a rectangle. Apart from the tolerance set at
 * construction, both methods keep no state.
 */
package com.ralrotro.layout.java.routing.orthogonal;

import com.ralrotro.util.TSConstRect;
import com.ralrotro.util.TSPoint;

/**
 * Tells the direction of travel between two points as a RouteDirection code (0 up, i.e. +y,
 * 1 right, 2 down, 3 left). A move whose two components are both within the tolerance cannot be
 * told (-1). With a positive tolerance the larger component decides, so that a nearly
 * axis-parallel move gets its axis; with zero tolerance only an exactly axis-parallel move has a
 * direction. Any other move is not axis-parallel (-2).
 */
public class DirectionTester {

    private double tolerance;

    public DirectionTester(double tolerance) {
        this.tolerance = tolerance;
    }

    /**
     * Example: with tolerance 1e-5, (0,0) to (0.1,5) is 0 (up); with tolerance 0 it is -2.
     */
    public int getDirection(TSPoint a, TSPoint b) {
        double dx = b.getX() - a.getX();
        double dy = b.getY() - a.getY();
        double ax = Math.abs(dx);
        double ay = Math.abs(dy);

        // This test comes first; with zero tolerance only a step of zero length lands here.
        if ((ax <= tolerance) && (ay <= tolerance)) {
            return -1;
        }

        // Equal components pass neither test: with tolerance 1, (0,0) to (3,3) falls through to
        // -2.
        if ((ay > ax) && ((tolerance > 0) || (ax == 0))) {
            return (dy > 0) ? 0 : 2;
        }

        if ((ax > ay) && ((tolerance > 0) || (ay == 0))) {
            return (dx > 0) ? 1 : 3;
        }

        return -2;
    }

    /**
     * Returns a new point reached by moving p along direction dir onto the side of r that dir
     * points at: the top for 0, the right for 1, the bottom for 2, the left for 3. Returns null
     * for any other code or when p does not lie within r across dir. Example: r (0,0)-(10,10),
     * p (4,20) and dir 2 give (4,0).
     */
    public static TSPoint clipToBounds(TSConstRect r, TSPoint p, int dir) {
        TSPoint result;

        switch (dir) {
            case 0:
                result = new TSPoint(p.getX(), r.getTop());
                break;

            case 1:
                result = new TSPoint(r.getRight(), p.getY());
                break;

            case 2:
                result = new TSPoint(p.getX(), r.getBottom());
                break;

            case 3:
                result = new TSPoint(r.getLeft(), p.getY());
                break;

            default:
                return null;
        }

        // The new point always lies on r's side, so contains fails only when p's other coordinate
        // is outside r's span, e.g. p (12,20) with dir 2 for r (0,0)-(10,10).
        return r.contains(result) ? result : null;
    }
}
