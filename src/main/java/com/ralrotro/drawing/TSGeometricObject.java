/*
 * Declares the four box sides; TSPEdge and TSGNode build their TSConstRect bounds from them in
 * left, bottom, right, top order.
 */
package com.ralrotro.drawing;

/**
 * An object with an axis-parallel extent in world coordinates; y points up.
 */
public interface TSGeometricObject {
    double getLeft();

    double getRight();

    double getBottom();

    double getTop();
}
