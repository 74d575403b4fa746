/*
 * Keeps two independent growable lists, node ids and edge indices, each with its own count. The
 * node accessors under their three names read one array, and the edge accessors under their two
 * names read the other. Filling one list never touches the other.
 */
package com.ralrotro.layout.java.hierarchical;

/**
 * Edges to draw straight. The layout adds the edges; the hierarchical solver adds the nodes that
 * must share one coordinate along the layers (the edges' end nodes and the vertices along them).
 * The in-layer compatibility check reads the nodes as the aligned group and the edges as the
 * indices of its keys.
 */
public class StraightEdgesConstraint extends LayoutConstraint {
    private int[] nodes = new int[4];
    private int nodeCount;
    private int[] edges = new int[4];
    private int edgeCount;

    public StraightEdgesConstraint(int priority) {
        super(priority);
    }

    public void addNode(int node) {
        // nodeCount++ gives the old count as the slot to fill. Duplicates are kept, so a node
        // shared by two edges appears twice unless the caller avoids it.
        nodes = append(nodes, nodeCount++, node);
    }

    public int nodeCount() {
        return nodeCount;
    }

    public int getAlignedNodeCount() {
        return nodeCount;
    }

    public int groupNodeCount() {
        return nodeCount;
    }

    public int getNode(int i) {
        return nodes[i];
    }

    public int getAlignedNode(int i) {
        return nodes[i];
    }

    public int groupNodeAt(int i) {
        return nodes[i];
    }

    public void addEdge(int edge) {
        // Edge indices are stored as given. ConstraintOrderer reads them back through
        // constraintIndexAt as key indices.
        edges = append(edges, edgeCount++, edge);
    }

    public int edgeCount() {
        return edgeCount;
    }

    public int constraintCount() {
        return edgeCount;
    }

    public int getEdge(int i) {
        return edges[i];
    }

    /**
     * ConstraintOrderer sizes its key array as the largest value returned here plus one, so these
     * values must be non-negative.
     */
    public int constraintIndexAt(int i) {
        return edges[i];
    }
}
