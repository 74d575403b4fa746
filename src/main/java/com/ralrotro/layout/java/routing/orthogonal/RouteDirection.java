/*
 * Wraps a direction code with tests for validity, known-ness and reversal, plus quarter-turn
 * rotation; rotate is the only method that changes the code.
 */
package com.ralrotro.layout.java.routing.orthogonal;

/**
 * A direction of travel by its DirectionTester code: 0 up, 1 right, 2 down, 3 left; -1 when it
 * could not be told and -2 for a step that is not axis-parallel.
 */
public class RouteDirection {

    private int code;

    public RouteDirection(int code) {
        this.code = code;
    }

    public RouteDirection(RouteDirection d) {
        this.code = d.code;
    }

    /**
     * Returns true for one of the four axis directions.
     */
    public boolean isValid() {
        return (code >= 0) && (code <= 3);
    }

    /**
     * Returns false only for a direction that could not be told (-1).
     */
    public boolean isKnown() {
        return code != -1;
    }

    /**
     * Returns true when this direction turns straight back on the previous one. Example: down
     * after up.
     */
    public boolean isReverse(RouteDirection previous) {
        // Opposite axis codes differ by 2: down 2 after up 0 gives (2 + 2) % 4 = 0, a reversal.
        return isValid() && previous.isValid() && (((code + 2) % 4) == previous.code);
    }

    /**
     * Turns an axis direction clockwise by n quarter turns (up, right, down, left); other codes
     * are left as they are.
     */
    public void rotate(int n) {
        if (isValid()) {
            // Java's % can return a negative value, so 4 is added before the second remainder:
            // code 0 turned by -1 gives ((0 - 1) % 4 + 4) % 4 = 3, left.
            code = (((code + n) % 4) + 4) % 4;
        }
    }
}
