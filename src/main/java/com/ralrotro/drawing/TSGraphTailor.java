/*
 * Holds eight plain margin values for one graph: the current margin on each of the four sides and
 * a saved original value for each side. Every side starts at DEFAULT_MARGIN. The getters and
 * setters only read and write their own field, so nothing keeps a current margin in line with its
 * original value or within any range. copy takes over all eight values at once.
 */
package com.ralrotro.drawing;

/**
 * The margins of a graph: how far an expanded node reaches beyond its child graph on each side.
 * The original margins keep the values the layouts reset the margins to.
 */
public class TSGraphTailor {
    /**
     * The margin a new graph gets on every side.
     */
    public static final double DEFAULT_MARGIN = 10.0;

    /**
     * Current margins, which setters may change freely.
     */
    private double top = DEFAULT_MARGIN;
    private double bottom = DEFAULT_MARGIN;
    private double left = DEFAULT_MARGIN;
    private double right = DEFAULT_MARGIN;
    /**
     * Saved margins, kept apart from the current ones; no code here copies them back.
     */
    private double originalTop = DEFAULT_MARGIN;
    private double originalBottom = DEFAULT_MARGIN;
    private double originalLeft = DEFAULT_MARGIN;
    private double originalRight = DEFAULT_MARGIN;

    /**
     * Takes over all margins of the given tailor.
     */
    public void copy(TSGraphTailor t) {
        // Copies both current and original values, so the two tailors match fully afterwards; t
        // must not be null.
        top = t.top;
        bottom = t.bottom;
        left = t.left;
        right = t.right;
        originalTop = t.originalTop;
        originalBottom = t.originalBottom;
        originalLeft = t.originalLeft;
        originalRight = t.originalRight;
    }

    public double getTopConstantMargin() {
        return top;
    }

    /**
     * No check is made; a negative or zero margin is stored as given.
     */
    public void setTopConstantMargin(double margin) {
        top = margin;
    }

    public double getBottomConstantMargin() {
        return bottom;
    }

    public void setBottomConstantMargin(double margin) {
        bottom = margin;
    }

    public double getLeftConstantMargin() {
        return left;
    }

    public void setLeftConstantMargin(double margin) {
        left = margin;
    }

    public double getRightConstantMargin() {
        return right;
    }

    public void setRightConstantMargin(double margin) {
        right = margin;
    }

    public double getOriginalTopConstantMargin() {
        return originalTop;
    }

    /**
     * Changes only the saved value; the current top margin keeps its value.
     */
    public void setOriginalTopConstantMargin(double margin) {
        originalTop = margin;
    }

    public double getOriginalBottomConstantMargin() {
        return originalBottom;
    }

    public void setOriginalBottomConstantMargin(double margin) {
        originalBottom = margin;
    }

    public double getOriginalLeftConstantMargin() {
        return originalLeft;
    }

    public void setOriginalLeftConstantMargin(double margin) {
        originalLeft = margin;
    }

    public double getOriginalRightConstantMargin() {
        return originalRight;
    }

    public void setOriginalRightConstantMargin(double margin) {
        originalRight = margin;
    }
}
