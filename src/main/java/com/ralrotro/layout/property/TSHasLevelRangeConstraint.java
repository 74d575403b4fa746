/*
 * Declares read and write access to a level range count, with no bounds checked here.
 */
package com.ralrotro.layout.property;

/**
 * A layout constraint that keeps its nodes within a number of levels.
 */
public interface TSHasLevelRangeConstraint {
    int getLevelRange();

    void setLevelRange(int levelRange);
}
