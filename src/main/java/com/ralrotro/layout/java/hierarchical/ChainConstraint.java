/*
 * Stores one chain as a list of node indices grown through append; count is the number of entries
 * in use, and every count and node accessor is an alias over those two fields.
 */
package com.ralrotro.layout.java.hierarchical;

/**
 * An ordered list of nodes, each to be placed after the one before it: on a later level for the
 * level assignment, further along the layer for the in-layer order.
 */
public class ChainConstraint extends LayoutConstraint {
    private int[] nodes = new int[4];
    private int count;

    public ChainConstraint(int id) {
        super(id);
    }

    public void addNode(int node) {
        nodes = append(nodes, count++, node);
    }

    public void addChainNode(int node) {
        addNode(node);
    }

    public int nodeCount() {
        return count;
    }

    public int getNodeCount() {
        return count;
    }

    public int size() {
        return count;
    }

    public int getChainNodeCount() {
        return count;
    }

    public int chainNodeCount() {
        return count;
    }

    /**
     * Reads the raw array, so i must be below count; slots past it hold no chain node.
     */
    public int getNode(int i) {
        return nodes[i];
    }

    public int getChainNode(int i) {
        return nodes[i];
    }

    public int chainNodeAt(int i) {
        return nodes[i];
    }
}
