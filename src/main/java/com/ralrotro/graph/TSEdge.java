/*
 * Keeps an edge's two ends and whether it is linked into their edge lists. TSGraph decides when to
 * link: it links an edge when both ends are in the graph and unlinks it when an end leaves.
 * Intergraph edges added through TSGraphManager are never linked, so they never appear in a node's
 * edge lists. The owner also decides which graph the edge's coordinates belong to.
 */
package com.ralrotro.graph;

/**
 * A directed edge. It is owned by a graph, and then connected (listed in its ends' edge lists)
 * only while both ends are in that graph, or by the graph manager as an intergraph edge.
 */
public class TSEdge extends TSGraphObject implements TSGraphMember {
    private TSNode source;
    private TSNode target;
    /**
     * Package-visible so that TSGraph can read the link state directly while it moves edges
     * between lists.
     */
    boolean connected;

    public TSNode getSourceNode() {
        return source;
    }

    public TSNode getTargetNode() {
        return target;
    }

    /**
     * Sets both ends of a new edge.
     */
    protected void attach(TSNode source, TSNode target) {
        // Only stores the ends and touches no list; ends may be equal, which gives a self-loop.
        this.source = source;
        this.target = target;
    }

    /**
     * Replaces the source and keeps the edge in the right out-edge list.
     */
    protected void setSourceNode(TSNode node) {
        // The old source's list must be updated before the field is overwritten, or the old node
        // would keep the edge. An edge that is not linked only changes its reference.
        if (connected) {
            source.outEdges.remove(this);
            node.outEdges.add(this);
        }
        source = node;
    }

    /**
     * Replaces the target and keeps the edge in the right in-edge list.
     */
    protected void setTargetNode(TSNode node) {
        if (connected) {
            target.inEdges.remove(this);
            node.inEdges.add(this);
        }
        target = node;
    }

    /**
     * Lists this edge in its ends' edge lists.
     */
    protected void link() {
        // Both ends must be non-null here. A self-loop goes into the same node's out-list and
        // in-list.
        source.outEdges.add(this);
        target.inEdges.add(this);
        connected = true;
    }

    /**
     * Takes this edge out of its ends' edge lists.
     */
    protected void unlink() {
        // The ends are kept, so the edge can be linked again later.
        source.outEdges.remove(this);
        target.inEdges.remove(this);
        connected = false;
    }

    /**
     * Called when the edge is deleted for good.
     */
    protected void dispose() {
    }

    public boolean isConnected() {
        return connected;
    }

    public boolean isIntergraphEdge() {
        // True only when a TSGraphManager owns the edge, as TSGraphManager.addEdge sets for ends
        // in different graphs.
        return getOwner() instanceof TSGraphManager;
    }

    public boolean isViewable() {
        return isOwned();
    }

    /**
     * Returns the owning graph; for an intergraph edge, its transform graph.
     */
    public TSGraph getOwnerGraph() {
        // A graph owner is returned directly; otherwise the transform graph is used, which is null
        // for an edge with no owner.
        return getOwner() instanceof TSGraph ? (TSGraph) getOwner() : getTransformGraph();
    }

    public TSGraph getTransformGraph() {
        if (isIntergraphEdge()) {
            // The manager works out the lowest graph that holds both ends.
            return ((TSGraphManager) getOwner()).getCommonOwnerGraph(this);
        }
        return getOwner() instanceof TSGraph ? (TSGraph) getOwner() : null;
    }
}
