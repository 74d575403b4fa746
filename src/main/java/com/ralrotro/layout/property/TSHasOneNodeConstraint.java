/*
 * Declares read and write access to the single drawing node that a constraint applies to.
 */
package com.ralrotro.layout.property;

import com.ralrotro.drawing.TSDNode;

/**
 * A layout constraint on a single node.
 */
public interface TSHasOneNodeConstraint {
    TSDNode getNode();

    void setNode(TSDNode node);
}
