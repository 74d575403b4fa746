/*
 * Holds the state every constraint shares and the growth helper that subclasses use for their node
 * and edge lists. Each add passes in the current count and must store the returned array back,
 * because the helper may replace the array.
 */
package com.ralrotro.layout.java.hierarchical;

import java.util.Arrays;

/**
 * Base of the hierarchical layout constraints. A constraint carries the int given to its
 * constructor, which callers read both as its priority and as its id, a satisfied flag that the
 * level assignment sets and the layout reports, and an applied flag that the in-layer
 * compatibility check sets.
 */
public abstract class LayoutConstraint {
    private final int id;
    private boolean satisfied;
    private boolean applied;

    protected LayoutConstraint(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public int getPriority() {
        // Priority and id are the same stored value, so constraints that share an id share a
        // priority.
        return id;
    }

    public boolean isSatisfied() {
        return satisfied;
    }

    public void setSatisfied(boolean satisfied) {
        this.satisfied = satisfied;
    }

    public boolean isApplied() {
        return applied;
    }

    public void setApplied(boolean applied) {
        this.applied = applied;
    }

    /**
     * Stores value at list[count], growing the list when it is full, and returns the list.
     */
    static int[] append(int[] list, int count, int value) {
        if (count == list.length) {
            // Growing to 2 * count + 2 still grows an empty array: a full list of 4 becomes 10
            // slots, and a list of 0 becomes 2.
            list = Arrays.copyOf(list, 2 * count + 2);
        }
        list[count] = value;
        return list;
    }
}
