/*
 * sweep copies the objects and sorts them by left side, then visits them in that order. Before
 * each insertion it drains pending removals whose right side lies strictly left of the next
 * object's left. Removals wait in a priority queue keyed by right side and then insertion index.
 * An object joins the active list before its insert handler runs, and its right side is read after
 * the handler returns. Objects still active at the end are removed in order of their right sides.
 */
package com.ralrotro.layout.java.util.sweepline;

import com.ralrotro.drawing.TSGeometricObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.PriorityQueue;

/**
 * A vertical line swept left to right over geometric objects. Each object is inserted when the
 * line reaches its left side and removed when the line passes its right side; at equal x,
 * insertions come first. Sides are read when the event happens, so a handler may move the
 * object it was handed.
 */
public abstract class SweepLine {
    private final List geometries;
    private final List activeObjects = new ArrayList();

    public SweepLine(List geometries) {
        this.geometries = geometries;
    }

    /**
     * Handles one event; the active objects already include an inserted object and no longer
     * include a removed one.
     */
    public abstract void handleEvent(SweepLineEvent event);

    /**
     * Returns the objects the line currently crosses, in insertion order.
     */
    protected List getActiveObjects() {
        // The live list is returned, not a copy, so it changes as the sweep runs.
        return activeObjects;
    }

    /**
     * Runs the sweep over all objects.
     */
    public void sweep() {
        List inserts = new ArrayList(geometries);
        // List.sort is stable, so objects with equal left sides keep the list's order.
        inserts.sort(Comparator.comparingDouble(g -> ((TSGeometricObject) g).getLeft()));
        PriorityQueue<double[]> removals = new PriorityQueue<>((a, b) ->
                a[0] != b[0] ? Double.compare(a[0], b[0]) : Double.compare(a[1], b[1]));
        activeObjects.clear();
        for (int i = 0; i < inserts.size(); i++) {
            TSGeometricObject g = (TSGeometricObject) inserts.get(i);
            // The comparison is strict, so an object ending exactly where the next one begins is
            // still active during that insertion.
            while (!removals.isEmpty() && removals.peek()[0] < g.getLeft()) {
                remove(inserts.get((int) removals.poll()[1]));
            }
            activeObjects.add(g);
            handleEvent(new SweepLineInsertEvent(g));
            // The insertion index is stored as a double next to the right side and read back by
            // casting.
            removals.add(new double[] {g.getRight(), i});
        }
        while (!removals.isEmpty()) {
            remove(inserts.get((int) removals.poll()[1]));
        }
    }

    private void remove(Object g) {
        // Removes the first element equal to g.
        activeObjects.remove(g);
        handleEvent(new SweepLineRemoveEvent(g));
    }
}
