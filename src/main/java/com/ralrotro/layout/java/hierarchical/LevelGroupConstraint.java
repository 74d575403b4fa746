/*
 * Collects the node ids of one group in a growable array, and carries a level range that only the
 * setter changes. The range stays 0 until it is set. nodeCount and getNodeCount report the same
 * count.
 */
package com.ralrotro.layout.java.hierarchical;

/**
 * Puts a group of nodes on a common level; the level range is the number of levels the group may
 * span as the layout hands it on.
 */
public class LevelGroupConstraint extends LayoutConstraint {
    private int[] nodes = new int[4];
    private int count;
    private int levelRange;

    public LevelGroupConstraint(int priority) {
        super(priority);
    }

    public void addNode(int node) {
        // count++ hands append the old count as the slot to fill. The array append returns is
        // stored back because it may be a new one.
        nodes = append(nodes, count++, node);
    }

    public int nodeCount() {
        return count;
    }

    public int getNodeCount() {
        return count;
    }

    public int getNode(int i) {
        return nodes[i];
    }

    public int getLevelRange() {
        return levelRange;
    }

    public void setLevelRange(int levelRange) {
        this.levelRange = levelRange;
    }
}
