/*
 * Sets up and solves a weighted quadratic problem on the solver graph from the LayoutSolver base
 * class. The constructor keeps its own copy of the weights. buildQuadraticProblem turns the
 * weights into a diagonal, a right-hand side and a sparse matrix that ties each variable to the
 * auxiliary node. It then passes these, with the graph's edges, to CompactionSolver.solveOnce.
 */
package com.ralrotro.layout.java.hierarchical.constraintcompatibility;

import com.ralrotro.layout.java.util.CompactionSolver;

import java.util.List;

public class QuadraticLayoutSolver extends LayoutSolver {
    private int[] weights;

    public QuadraticLayoutSolver(int nodeCount, List constraints, int[] weights) {
        super(nodeCount, constraints, weights);
        // Reads exactly nodeCount entries, so the passed array must hold at least that many; later
        // writes to the caller's array do not reach this copy.
        this.weights = new int[nodeCount];
        for (int i = 0; i < nodeCount; ++i) {
            this.weights[i] = weights[i];
        }
    }

    /**
     * Runs the base-class steps in this order, calling solve again after refine.
     */
    public void applyLayout() {
        setUp();
        solve();
        refine();
        solve();
    }

    protected void buildQuadraticProblem(double[] x, int[] edgeSrcIndex,
                                         int[] edgeTarIndex,
                                         double[] edgeWeight) {
        int nVar = variableCount(); // number of constraint variables
        double[] diag = new double[solverGraph().numberOfNodes()];
        double[] rhs = new double[solverGraph().numberOfNodes()];

        // this is the "J" matrix in the compaction solver
        int[] rowIndex = new int[nVar];
        int[] colIndex = new int[nVar];
        double[] value = new double[nVar];
        
        // initialization
        for (int i = 0; i < solverGraph().numberOfNodes(); ++i) {
            diag[i] = 0.;
            rhs[i] = 0.;
        }
        
        // The auxiliary node's tag is its row in diag and rhs, so it must be below numberOfNodes.
        int nAux = ((Integer)auxiliaryNode().getTag()).intValue();
        diag[nAux] = variableCount();
        // For weights {1, 3}, rhs becomes {-20, -60} and rhs[nAux] becomes 80, so the right-hand
        // side sums to zero.
        for (int i = 0; i < variableCount(); ++i) {
            diag[i] = 1;
            rhs[i] = -2 * weights[i] * 10;

            // center rhs on the auxiliary node
            rhs[nAux] += 2 * weights[i] * 10;
            
            rowIndex[i] = nAux;
            colIndex[i] = i;
            value[i] = -2.;
        }

        new CompactionSolver().solveOnce(
                                         solverGraph().numberOfNodes(),
                                         x,
                                         nVar,
                                         rowIndex, 
                                         colIndex,
                                         value,
                                         diag,
                                         rhs,
                                         solverGraph().numberOfEdges(), 
                                         edgeSrcIndex, 
                                         edgeTarIndex, 
                                         edgeWeight,
                                         0.01,
                                         0.01);
    }
}
