package com.ralrotro.graph;

/**
 * An object that belongs to a graph: a node or an edge.
 */
public interface TSGraphMember {
    /**
     * Returns the graph holding this object.
     */
    TSGraph getOwnerGraph();

    /**
     * Returns the graph in whose coordinates this object lies: the owner graph, and for an
     * intergraph edge the lowest graph holding both its ends.
     */
    TSGraph getTransformGraph();
}
