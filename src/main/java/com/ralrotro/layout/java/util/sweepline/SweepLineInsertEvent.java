/*
 * Marks the object as just added to the active list.
 */
package com.ralrotro.layout.java.util.sweepline;

/**
 * The line reaches an object's left side.
 */
public class SweepLineInsertEvent extends SweepLineEvent {
    public SweepLineInsertEvent(Object object) {
        super(object);
    }
}
