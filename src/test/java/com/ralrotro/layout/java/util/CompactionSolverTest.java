package com.ralrotro.layout.java.util;

import static org.junit.Assert.assertArrayEquals;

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
}
