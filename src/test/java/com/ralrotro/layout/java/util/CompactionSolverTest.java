/*
 * Checks CompactionSolver's two routines: the straight one against exact least-squares positions
 * that keep the gaps, and the cyclic one only for keeping every gap, including the one wrapping
 * from the last position to the first.
 */
package com.ralrotro.layout.java.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CompactionSolverTest {

    /**
     * x = (0, 2.5, 2.5) with gaps 2: the last two pool at (1.5, 3.5), which then crowds the
     * first, so all three pool at s, s + 2, s + 4 with 3s + 6 = 5.
     */
    @Test
    public void poolAdjacentGivesLeastSquaresPositionsWithGaps() {
        double[] out = new double[3];
        CompactionSolver.poolAdjacent(3, new double[] {2.0, 2.0, 0.0}, new double[] {0.0, 2.5, 2.5}, out);
        assertArrayEquals(new double[] {-1.0 / 3, 5.0 / 3, 11.0 / 3}, out, 1e-9);
    }

    /** out[i + 1] - out[i] >= gap[i], and out[0] - out[n - 1] >= gap[n - 1] closes the ring. */
    @Test
    public void poolAdjacentCyclicKeepsEveryGap() {
        double[] gap = {0, 4, 9, 17, 7, -44};
        double[] out = new double[6];
        CompactionSolver.poolAdjacentCyclic(6, gap, new double[] {11, 26, 31, 88, 86, 84}, out);
        for (int i = 0; i < 6; i++) {
            // The gaps sum to -7, not above zero, so a ring meeting all six can exist; the modulo
            // wraps index 5 back to 0.
            assertTrue(out[(i + 1) % 6] - out[i] >= gap[i] - 1e-9);
        }
    }
}
