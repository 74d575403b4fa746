/*
 * Ties a shape object to one node and lets it be cloned. A clone has no owner until setOwner is
 * called on it.
 */
package com.ralrotro.drawing;

/**
 * The outline of a node; layouts treat every node as its bounding rectangle, so a shape only
 * belongs to a node and is copied along with it.
 */
public class TSNodeShape implements Cloneable {
    private TSDNode owner;

    public void setOwner(TSDNode owner) {
        this.owner = owner;
    }

    /**
     * Returns a shape like this one, on no node.
     */
    public Object clone() {
        // Object.clone copies fields shallowly; since the class implements Cloneable, the catch
        // branch is not expected to run.
        try {
            TSNodeShape copy = (TSNodeShape) super.clone();
            // Clears the owner so the copy does not point back at the original's node.
            copy.owner = null;
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }
}
