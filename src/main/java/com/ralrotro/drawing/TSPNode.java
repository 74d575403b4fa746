/*
 * Represents a bend on an edge's path as a TSGNode owned by that edge. Its local centre is
 * measured in the frame of the edge's transform graph, not in the frame of the owner as with other
 * nodes. The path segments link into its edge lists, which supply the single in-segment and
 * out-segment.
 */
package com.ralrotro.drawing;

import com.ralrotro.graph.TSGraph;

/**
 * A bend of an edge's path: it has one in-segment and one out-segment. Its centre is local to
 * the edge's transform graph.
 */
public class TSPNode extends TSGNode {
    TSPNode(TSDEdge owner) {
        setOwner(owner);
    }

    protected double frameX() {
        // The owner here is the edge, so the frame comes from the edge's transform graph; a bend
        // with no owner, or whose transform graph is not a TSDGraph, has frame 0.
        TSGraph g = getOwner() == null ? null : ((TSDEdge) getOwner()).getTransformGraph();
        return g instanceof TSDGraph ? ((TSDGraph) g).frameX() : 0.0;
    }

    protected double frameY() {
        TSGraph g = getOwner() == null ? null : ((TSDEdge) getOwner()).getTransformGraph();
        return g instanceof TSDGraph ? ((TSDGraph) g).frameY() : 0.0;
    }

    void release() {
        // After release the frame is 0, so the world centre becomes equal to the local centre.
        setOwner(null);
    }

    public TSPEdge getInEdge() {
        // Expects exactly one linked in-segment; with none, get(0) throws
        // IndexOutOfBoundsException.
        return (TSPEdge) inEdges().get(0);
    }

    public TSPEdge getOutEdge() {
        return (TSPEdge) outEdges().get(0);
    }
}
