/*
 * Carries the object that reached or left the line.
 */
package com.ralrotro.layout.java.util.sweepline;

/**
 * An event of a sweep line: an object reaching or leaving the line.
 */
public class SweepLineEvent {
    private final Object object;

    public SweepLineEvent(Object object) {
        this.object = object;
    }

    public Object getObject() {
        return object;
    }
}
