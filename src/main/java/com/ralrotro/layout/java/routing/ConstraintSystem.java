package com.ralrotro.layout.java.routing;

import com.ralrotro.layout.java.util.CompactionSolver;
import com.ralrotro.util.TSSystem;

/**
 * Collects relations, pair terms and per-variable terms and hands
 * them to the compaction solver.
 */
public class ConstraintSystem {


    /**
     * Until allocation both capacities are UNSET, so every add is refused and returns false.
     */
    static final int UNSET = -1;
    /**
     * Size of the relations array.
     */
    private int relationCapacity;
    /**
     * Size of the constraints array.
     */
    private int constraintCapacity;
    /**
     * Number of relations.
     */
    private int relationCount;
    /**
     * Number of constraints.
     */
    private int constraintCount;
    /**
     * Number of variables.
     */
    private int variableCount;
    /**
     * First variable of each relation.
     */
    private int[] relationFrom;
    /**
     * Second variable of each relation.
     */
    private int[] relationTo;
    /**
     * Value of each relation.
     */
    private double[] relationWeight;
    /**
     * First variable of each constraint.
     */
    private int[] constraintFrom;
    /**
     * Second variable of each constraint.
     */
    private int[] constraintTo;
    /**
     * Weight of each constraint.
     */
    private double[] constraintWeight;
    /**
     * Quadratic weight of each variable.
     */
    private double[] variableWeight;
    /**
     * Linear coefficient of each variable.
     */
    private double[] variableOffset;

    /**
     * Initializes all internal data structures.
     * @param numberOfVariables The number of variables.
     */
    public ConstraintSystem(int numberOfVariables) {
        initialize(numberOfVariables);
    }

    /**
     * Initializes all internal structures.
     * @param numberOfVariables The number of variables.
     */
    private void initialize(int numberOfVariables) {
        relationCapacity = UNSET;
        constraintCapacity = UNSET;
        variableCount = numberOfVariables;
        relationCount = 0;
        constraintCount = 0;
    }

    /**
     * Allocates internal memory for relations.
     * @param relationLimit The maximum number of the relations.
     */
    public void allocateRelations(int relationLimit) {
        // init internal data structures
        relationCapacity = relationLimit;
        // relationCount is not reset here, so allocate before adding relations.
        relationFrom = new int[relationCapacity];
        relationTo = new int[relationCapacity];
        relationWeight = new double[relationCapacity];
    }
    /**
     * Allocates internal memory for constraints and variable terms.
     * @param constraintLimit The maximum number of the constraints.
     */
    public void allocateConstraints(int constraintLimit) {
        // init internal data structures
        constraintCapacity = constraintLimit;
        constraintFrom = new int[constraintCapacity];
        constraintTo = new int[constraintCapacity];
        constraintWeight = new double[constraintCapacity];
        // The per-variable arrays are created here, so per-variable terms need allocateConstraints
        // first.
        variableWeight = new double[variableCount];
        variableOffset = new double[variableCount];
    }

    /** Runs the solver on the collected terms. */
    public void solve(double[] xRef, double xTolerance) {
        CompactionSolver solver = new CompactionSolver();
        // Both tolerances get one tenth of xTolerance, e.g. 4.0 becomes 0.4.
        solver.solveRefined(variableCount, xRef,
                            constraintCount, constraintFrom, constraintTo, constraintWeight,
                            variableWeight, variableOffset,
                            relationCount, relationFrom, relationTo, relationWeight,
                            xTolerance*0.1, xTolerance*0.1);
    }

    /** Runs the solver on the collected terms using the given order. */
    public void solveWithOrder(double[] xRef, int[] order, double xTolerance) {
        CompactionSolver solver = new CompactionSolver();
        solver.solveWithMerges(variableCount, xRef,
                               constraintCount, constraintFrom, constraintTo, constraintWeight,
                               variableWeight, variableOffset,
                               relationCount, relationFrom, relationTo, relationWeight,
                               xTolerance*0.1, xTolerance*0.1, true, order);
    }

    /**
     * Adds pair terms between the first variable of segment i1 and
     * variable i2, and between i2 and the second variable of segment i1.
     * @param i1 Index of the segment.
     * @param i2 Index of the second variable.
     * @param weight The weight of the terms.
     * @return <code>true</code>, if the terms were added. <code>false</code> otherwise.
     */
    public boolean addSymmetricPair(int i1, int i2, double weight) {
        // checks whether i2 is one of the segment's own variables
        boolean result = (i2 != i1 * 2) && (i2 != i1 * 2 + 1);
        // checks whether there is enough space
        result = result && (constraintCount+2 <= constraintCapacity);
        // Needs two free constraint slots.
        TSSystem.tsAssert(result, "too small array.");
        if (result) {
            // Segment i1 owns variables 2 * i1 and 2 * i1 + 1, e.g. 3 gives 6 and 7.
            int firstVariable = i1 * 2;
            addPairTerm(firstVariable, i2, weight);
            addPairTerm(i2, firstVariable + 1, weight);
        }
        return result;
    }

    /**
     * Adds a pair term between the two variables of segment i.
     * @param i Index of the segment.
     * @param weight The weight of the term.
     * @return <code>true</code>, if the term was added. <code>false</code> otherwise.
     */
    public boolean addSelfConstraint(int i, double weight) {
        return addPairTerm(i*2, i*2+1, weight);
    }

    /**
     * Adds a term pulling variable i towards the given position.
     * @param i Index of the variable.
     * @param pos The position.
     * @param weight The weight of the term.
     * @return <code>true</code>, if the term was added. <code>false</code> otherwise.
     */
    public boolean addNodeTerm(int i, double pos, double weight) {
        // Uses no constraint slot, yet is refused once the constraint array is full.
        boolean result = constraintCount < constraintCapacity;
        TSSystem.tsAssert(result, "initialized 'aa' array too small.");
        if (result) {
            // For example, weight 4 at pos 10 adds 1 to the quadratic weight and -20 to the
            // offset.
            variableWeight[i]   += weight * 0.25;
            variableOffset[i]   -= 0.5 * pos * weight;
        }
        return result;
    }

    /**
     * Adds a weighted term pulling two variables together.
     * @param i1 Index of the first variable.
     * @param i2 Index of the second variable.
     * @param weight The weight of the term.
     * @return <code>true</code>, if the term was added. <code>false</code> otherwise.
     */
    public boolean addPairTerm(int i1, int i2, double weight) {
        boolean result = constraintCount < constraintCapacity;
        TSSystem.tsAssert(result, "initialized 'aa' array too small.");
        if (result) {
            // For example, weight 2 stores a constraint of -1 and adds 0.5 to each variable
            // weight.
            addConstraint(i1, i2, -0.5 * weight);
            variableWeight[i1] += weight * 0.25;
            variableWeight[i2] += weight * 0.25;
        }
        return result;
    }

    /**
     * Adds a weighted term on both variables of a segment with the
     * given target value.
     * @param i0 Index of the segment.
     * @param dist The target value.
     * @param weight The weight of the term.
     * @return <code>true</code>, if the term was added. <code>false</code> otherwise.
     */
    public boolean addSpacingTerm(int i0, double dist, double weight) {
        boolean result = constraintCount < constraintCapacity;
        TSSystem.tsAssert(result, "initialized 'aa' array too small.");
        if (result) {
            int i = 2*i0;
            // Unlike addPairTerm, the cross term is positive, and both offsets move by weight
            // times dist.
            addConstraint(i, i+1, 0.5 * weight);
            variableWeight[i]   += weight * 0.25;
            variableWeight[i+1] += weight * 0.25;
            variableOffset[i]   -= weight * dist;
            variableOffset[i+1] -= weight * dist;
        }
        return result;
    }

    /**
     * Adds a weighted term on both variables of a segment with the
     * given target value, whose pair part is reduced by the bias.
     * @param i0 Index of the segment.
     * @param dist The target value.
     * @param weight The weight of the term.
     * @param bias The bias added to the variable weights.
     * @return <code>true</code>, if the term was added. <code>false</code> otherwise.
     */
    public boolean addBoundTerm(int i0, double dist, double weight, double bias) {
        boolean result = constraintCount < constraintCapacity;
        TSSystem.tsAssert(result, "initialized 'aa' array too small.");
        if (result) {
            int i = 2*i0;
            // With bias 0 this matches addSpacingTerm. For example, bias 0.1 and weight 10 give
            // 3.5 per variable and a cross term of 3.0.
            variableWeight[i]   += (0.25 + bias) * weight;
            variableWeight[i+1] += (0.25 + bias) * weight;
            variableOffset[i]   -= dist * weight;
            variableOffset[i+1] -= dist * weight;
            addConstraint(i, i+1, (0.5 - 2.0 * bias) * weight);
        }
        return result;
    }

    /**
     * Adds a relation between two variables.
     * @param i1  Index of the first variable.
     * @param i2  Index of the second variable.
     * @param weight The value of the relation.
     * @return <code>true</code>, if the relation was added. <code>false</code> otherwise.
     */
    public boolean addRelation(int i1, int i2, double weight) {
        // add pair structure onto arrays
        boolean result = relationCount < relationCapacity;
        // Stored before the index assert, so an out-of-range index is still recorded while there
        // is room.
        if (result) {
            relationFrom[relationCount]=i1;
            relationTo[relationCount]=i2;
            relationWeight[relationCount++]=weight;
        }
        TSSystem.tsAssert(i1 >= 0 && i1 < variableCount
                && i2 >=0 && i2 < variableCount,
                "wrong number of the variable.");
        TSSystem.tsAssert(result, "size of the relation array too small.");
        return result;
    }

    /**
     * Adds a weighted constraint between two variables.
     * @param q1  Index of the first variable.
     * @param q2  Index of the second variable.
     * @param weight The weight of the constraint.
     * @return <code>true</code>, if the constraint was added. <code>false</code> otherwise.
     */
    public boolean addConstraint(int q1, int q2, double weight) {
        boolean result = constraintCount < constraintCapacity;
        // As with relations, the entry is stored before the indices are asserted.
        if (result) {
            constraintFrom[constraintCount]=q1;
            constraintTo[constraintCount]=q2;
            constraintWeight[constraintCount++]=weight;
        }
        TSSystem.tsAssert(q1 >= 0 && q1 < variableCount
                && q2 >=0 && q2 < variableCount,
                "wrong number of the variable.");
        TSSystem.tsAssert(result, "size of the array too small.");
        return result;
    }    
    
}
