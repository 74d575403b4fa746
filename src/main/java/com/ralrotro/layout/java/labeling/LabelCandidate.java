/*
 * Describes one place a label could go as an axis-aligned box, with the lower-left corner at x, y
 * and the size read once from the label. The cost and index fields are plain package fields set
 * and read by the placement code. getDistance and getPathNormalizer supply the displacement and
 * the box diagonal used to scale costs. clone gives an independent copy of the place that still
 * refers to the same label object.
 */
package com.ralrotro.layout.java.labeling;

import com.ralrotro.drawing.TSSolidGeometricObject;

/**
 * One possible place of a label: the label's box with its lower-left corner at (x, y), the size
 * the label had when the candidate was made, and the cost LabelPlacer sums for that place. A
 * discarded candidate has its labelObject cleared; its box getters keep working.
 */
class LabelCandidate implements Cloneable {

    double x;

    double y;

    double cost;

    TSSolidGeometricObject labelObject;

    int labelIndex;

    /**
     * Width and height are fixed at construction, so a later resize of the label does not change
     * this candidate's box.
     */
    private final double width;

    private final double height;

    LabelCandidate(double x, double y, TSSolidGeometricObject labelObject, int labelIndex) {
        this.x = x;
        this.y = y;
        this.labelObject = labelObject;
        this.labelIndex = labelIndex;
        this.width = labelObject.getWidth();
        this.height = labelObject.getHeight();
    }

    double getLeft() {
        return this.x;
    }

    double getRight() {
        return this.x + this.width;
    }

    double getBottom() {
        return this.y;
    }

    double getTop() {
        return this.y + this.height;
    }

    double getCenterX() {
        return this.x + (this.width / 2.0d);
    }

    double getCenterY() {
        return this.y + (this.height / 2.0d);
    }

    double getArea() {
        return this.width * this.height;
    }

    /**
     * Returns how far the label's centre would move from where it is now to this place.
     */
    double getDistance() {
        // This reads the label's current centre, so it needs labelObject and cannot run on a
        // discarded candidate. For example, a 10 by 4 label centred at (5, 2) with a candidate at
        // x = 10, y = 0 has its centre at (15, 2), giving a distance of 10.
        return Math.hypot(getCenterX() - this.labelObject.getCenterX(), getCenterY() - this.labelObject.getCenterY());
    }

    /**
     * Returns the longest run a straight segment can have through the box, its diagonal, so a
     * crossing segment's inside length over it is the share of the box it cuts.
     */
    double getPathNormalizer() {
        // For example, a 3 by 4 box has a diagonal of 5.
        return Math.hypot(this.width, this.height);
    }

    @Override
    protected LabelCandidate clone() {
        try {
            // The copy is shallow: coordinates and cost are copied, but both candidates share the
            // same labelObject. Since the class is Cloneable, the catch cannot be reached.
            return (LabelCandidate) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }
}
