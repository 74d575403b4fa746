/*
 * Drives the constraint solver through its required order: create it with the number of variables,
 * allocate room for relations and constraints, add relations and cost terms, then solve into a
 * caller's array. The tests check the quadratic optimum worked through below, the refusal of some
 * symmetric pairs, and the error reported for cyclic relations.
 */
package com.ralrotro.layout.java.routing;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

public class ConstraintSystemTest {

    /**
     * Minimise x0² + (x1 - x2)² + (x2 - 10)² subject to x1 - x0 >= 2 and x2 - x1 >= 3. From
     * x = 0 the pushes make both separations tight at (-2.5, -0.5, 2.5); moved as one block the
     * three land at (2.5, 4.5, 7.5), where the first separation has multiplier -5 and is released
     * while the second keeps +1. The optimum is x0 = 0 and x1 = x2 - 3 with x2 = 10.
     */
    @Test
    public void solveReachesTheQuadraticOptimum() {
        ConstraintSystem system = new ConstraintSystem(3);
        system.allocateRelations(2);
        system.allocateConstraints(3);
        // By the comment above, each relation reads as x[second] - x[first] >= weight, giving x1 -
        // x0 >= 2 and x2 - x1 >= 3.
        system.addRelation(0, 1, 2.0);
        system.addRelation(1, 2, 3.0);
        system.addNodeTerm(0, 0.0, 4.0);
        system.addNodeTerm(2, 10.0, 4.0);
        system.addPairTerm(1, 2, 4.0);

        double[] x = new double[3];
        // At the result (0, 7, 10) the first separation is 7, which is slack, and the second is
        // exactly 3.
        system.solve(x, 0.001);
        assertArrayEquals(new double[] {0.0, 7.0, 10.0}, x, 0.01);
    }

    @Test
    public void symmetricPairsAreRefusedOnlyOnTheSegmentsOwnVariables() {
        ConstraintSystem system = new ConstraintSystem(4);
        system.allocateConstraints(6);
        // Refusal comes back as a false return, not as an exception.
        assertTrue(system.addSymmetricPair(1, 1, 1.0));
        assertFalse(system.addSymmetricPair(1, 2, 1.0));
        assertFalse(system.addSymmetricPair(1, 3, 1.0));
    }

    @Test
    public void cyclicRelationsAreReported() {
        ConstraintSystem system = new ConstraintSystem(2);
        system.allocateRelations(2);
        system.allocateConstraints(1);
        system.addRelation(0, 1, 1.0);
        system.addRelation(1, 0, 1.0);
        // fail throws an AssertionError, which is not a RuntimeException, so a cycle that goes
        // unreported is not swallowed by the catch.
        try {
            system.solve(new double[2], 0.001);
            fail("cycle not reported");
        } catch (RuntimeException e) {
            assertEquals("Funcmin: graph not acyclic", e.getMessage());
        }
    }
}
