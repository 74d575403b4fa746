/*
 * Keeps the cluster's node ids in insertion order in one growable array. Its three pairs of
 * accessors, count and node at i, all read that same array, and addOrderedNode simply adds.
 */
package com.ralrotro.layout.java.hierarchical;

/**
 * A list of nodes to keep together, one after the other, inside each layer they share (a
 * cluster of consecutive nodes).
 */
public class OrderConstraint extends LayoutConstraint {
    private int[] nodes = new int[4];
    private int count;

    public OrderConstraint(int id) {
        super(id);
    }

    public void addNode(int node) {
        // Nothing filters duplicates, so adding a node twice lists it twice.
        nodes = append(nodes, count++, node);
    }

    public void addOrderedNode(int node) {
        addNode(node);
    }

    public int nodeCount() {
        return count;
    }

    public int getOrderedNodeCount() {
        return count;
    }

    public int clusterNodeCount() {
        return count;
    }

    public int getNode(int i) {
        return nodes[i];
    }

    public int getOrderedNode(int i) {
        return nodes[i];
    }

    public int clusterNodeAt(int i) {
        return nodes[i];
    }
}
