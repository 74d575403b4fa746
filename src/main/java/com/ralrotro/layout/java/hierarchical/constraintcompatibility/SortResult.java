/*
 * Creating a result is what connects it to a sorter, through setResult in the constructor. acyclic
 * reads false until the sorter sets it.
 */
package com.ralrotro.layout.java.hierarchical.constraintcompatibility;

/**
 * The outcome of a topological sort: whether the graph is acyclic. A new result registers
 * itself with its sorter, which then writes into it.
 */
public class SortResult {
    private boolean acyclic;

    public SortResult(TopologicalSorter sorter) {
        sorter.setResult(this);
    }

    public boolean isAcyclic() {
        return acyclic;
    }

    public void setAcyclic(boolean acyclic) {
        this.acyclic = acyclic;
    }
}
