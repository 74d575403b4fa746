/*
 * Sweep-line pass that shifts each object as it is inserted. The object moves right until it
 * clears every active object whose vertical range comes within the spacing of its own. Removals
 * change nothing, and any other event type fails an assertion.
 */
package com.ralrotro.layout.java.util;

import com.ralrotro.drawing.TSGeometricObject;
import com.ralrotro.drawing.TSSolidGeometricObject;
import com.ralrotro.layout.java.util.sweepline.SweepLineInsertEvent;
import com.ralrotro.layout.java.util.sweepline.SweepLineEvent;
import com.ralrotro.layout.java.util.sweepline.SweepLineRemoveEvent;
import com.ralrotro.layout.java.util.sweepline.SweepLine;
import com.ralrotro.util.TSSystem;

import java.util.List;

public class SpacingSweepLine extends SweepLine {
    private double spacing = 0.0;

    public SpacingSweepLine(List geometries, double spacing) {
        super(geometries);
        this.spacing = spacing;
    }

    public void handleEvent(SweepLineEvent event) {
        if (event instanceof SweepLineInsertEvent) {
            this.shiftPastNeighbors((TSSolidGeometricObject)event.getObject());
        } else if (event instanceof SweepLineRemoveEvent) {
            this.handleRemoval((TSSolidGeometricObject)event.getObject());
        } else {
            TSSystem.tsAssert(false, "Unknown sweep line event");
        }

    }

    // Moves geom right until it keeps the spacing from every vertically overlapping active object.
    public void shiftPastNeighbors(TSSolidGeometricObject geom) {
        double originalLeft = geom.getLeft();
        double target = originalLeft;

        for(TSGeometricObject other : (List<TSGeometricObject>) this.getActiveObjects()) {
            // Vertical ranges clash unless one object's bottom reaches the other's top plus
            // spacing. The test ignores horizontal position, so a clashing object lying to the
            // right still pushes geom past its right edge.
            if (other != geom && !(other.getBottom() >= geom.getTop() + this.getSpacing()) && !(geom.getBottom() >= other.getTop() + this.getSpacing())) {
                target = Math.max(other.getRight() + this.getSpacing(), target);
            }
        }

        // target starts at the original left, so geom never moves left.
        if (target != originalLeft) {
            geom.moveBy(target - originalLeft, 0.0);
        }

    }

    public void handleRemoval(TSSolidGeometricObject geom) {
    }

    public double getSpacing() {
        return this.spacing;
    }
}
