/*
 * Marks the object as already dropped from the active list.
 */
package com.ralrotro.layout.java.util.sweepline;

/**
 * The line leaves an object's right side.
 */
public class SweepLineRemoveEvent extends SweepLineEvent {
    public SweepLineRemoveEvent(Object object) {
        super(object);
    }
}
