/*
 * A plain holder for one node id and its two level bounds, all 0 until set. getLower and getUpper
 * return the same fields as getMinLevel and getMaxLevel.
 */
package com.ralrotro.layout.java.hierarchical;

/**
 * Keeps one node between a lowest and a highest level. The level order of the nodes also reads
 * the bounds as the lower and upper bound of the node's place.
 */
public class NodeLevelRange extends LayoutConstraint {
    private int node;
    private int minLevel;
    /**
     * Both bounds are stored exactly as given; nothing here orders or clamps them against each
     * other.
     */
    private int maxLevel;

    public NodeLevelRange(int priority) {
        super(priority);
    }

    public int getNode() {
        return node;
    }

    public void setNode(int node) {
        this.node = node;
    }

    public int getMinLevel() {
        return minLevel;
    }

    public void setMinLevel(int minLevel) {
        this.minLevel = minLevel;
    }

    public int getMaxLevel() {
        return maxLevel;
    }

    public void setMaxLevel(int maxLevel) {
        this.maxLevel = maxLevel;
    }

    public int getLower() {
        return minLevel;
    }

    public int getUpper() {
        return maxLevel;
    }
}
