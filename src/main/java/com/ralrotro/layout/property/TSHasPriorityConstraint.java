/*
 * Declares read and write access to a constraint's integer priority, the value compared when
 * constraints contradict.
 */
package com.ralrotro.layout.property;

/**
 * A layout constraint with a priority. Constraints with a higher priority win when constraints
 * contradict each other.
 */
public interface TSHasPriorityConstraint {
    int getPriority();

    void setPriority(int priority);
}
