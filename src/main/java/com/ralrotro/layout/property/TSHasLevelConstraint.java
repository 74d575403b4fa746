/*
 * Declares read and write access to one integer level number; no range is enforced here.
 */
package com.ralrotro.layout.property;

/**
 * A layout constraint that refers to one level number.
 */
public interface TSHasLevelConstraint {
    int getLevel();

    void setLevel(int level);
}
