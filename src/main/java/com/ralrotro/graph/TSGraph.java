/*
 * Stores nodes, linked edges and waiting edges in three insertion-ordered lists and keeps them
 * consistent as nodes and edges come and go. An edge joins the linked list and its ends' edge
 * lists only while both ends are owned by this graph; otherwise it stays owned here in the
 * disconnected list. Inserting a node promotes waiting edges that touch it. Removing a node
 * demotes its linked edges back to waiting. Discarding goes further: it drops the node's waiting
 * edges and asks the owning manager to drop its intergraph edges.
 */
package com.ralrotro.graph;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A directed graph. Nodes and connected edges are kept in insertion order. An edge of this graph
 * whose ends are not both here waits in the disconnected-edge list until they are.
 */
public class TSGraph extends TSGraphObject {
    /**
     * Live lists handed out by nodes(), edges() and disconnectedEdges(); changing them from
     * outside skips the bookkeeping below.
     */
    private final List nodes = new TSGraphObjectList();
    private final List edges = new TSGraphObjectList();
    private final List disconnectedEdges = new TSGraphObjectList();

    public TSGraphManager getOwnerGraphManager() {
        return getOwner() instanceof TSGraphManager ? (TSGraphManager) getOwner() : null;
    }

    public boolean isViewable() {
        return isOwned();
    }

    /**
     * Returns the node this graph is nested in, or null.
     */
    protected TSNode getNestingNode() {
        // The base graph is never nested, so TSGraphManager's climb through enclosing graphs stops
        // here.
        return null;
    }

    /**
     * Factories that addNode and addEdge use, and that TSGraphManager.newEdge calls, so a
     * subclass's graph makes its own node and edge kinds.
     */
    protected TSNode newNode() {
        return new TSNode();
    }

    protected TSEdge newEdge() {
        return new TSEdge();
    }

    public List nodes() {
        return nodes;
    }

    public List edges() {
        return edges;
    }

    /**
     * The live list of this graph's edges that wait for an end.
     */
    public List disconnectedEdges() {
        return disconnectedEdges;
    }

    public int numberOfNodes() {
        return nodes.size();
    }

    public int numberOfEdges() {
        return edges.size();
    }

    public TSNode addNode() {
        TSNode node = newNode();
        insert(node);
        return node;
    }

    /**
     * Adds an edge; self-loops and parallel edges are allowed. It stays disconnected while an end
     * is not in this graph.
     */
    public TSEdge addEdge(TSNode source, TSNode target) {
        TSEdge edge = newEdge();
        // Ends are set before insert, which needs them to test hasBothEnds.
        edge.attach(source, target);
        insert(edge);
        return edge;
    }

    /**
     * Puts a node into this graph and connects each waiting edge whose ends are now both here.
     */
    public void insert(TSNode node) {
        // The owner must be set first, because hasBothEnds compares the ends' owners with this
        // graph.
        node.setOwner(this);
        nodes.add(node);
        // Iterates over a copy because matching edges are removed from disconnectedEdges inside
        // the loop. Example: an edge a to b added while only a is here waits; inserting b links
        // it.
        for (Iterator i = new ArrayList(disconnectedEdges).iterator(); i.hasNext();) {
            TSEdge edge = (TSEdge) i.next();
            if ((edge.getSourceNode() == node || edge.getTargetNode() == node) && hasBothEnds(edge)) {
                disconnectedEdges.remove(edge);
                connect(edge);
            }
        }
    }

    /**
     * Takes a node out; its connected edges stay in this graph and wait as disconnected edges.
     */
    public void remove(TSNode node) {
        // Collects the node's edges before unlinking, since unlink changes inEdges and outEdges. A
        // self-loop is listed twice, but the connected check skips the second copy.
        List incident = new ArrayList(node.inEdges);
        incident.addAll(node.outEdges);
        for (Iterator i = incident.iterator(); i.hasNext();) {
            TSEdge edge = (TSEdge) i.next();
            if (edge.connected) {
                edges.remove(edge);
                edge.unlink();
                disconnectedEdges.add(edge);
            }
        }
        nodes.remove(node);
        // Edges waiting here still point at the node after it leaves.
        node.setOwner(null);
    }

    /**
     * Puts an edge into this graph, connected if both its ends are here.
     */
    public void insert(TSEdge edge) {
        edge.setOwner(this);
        // An edge whose ends are in other graphs, or in no graph, waits here until both ends are
        // inserted.
        if (hasBothEnds(edge)) {
            connect(edge);
        } else {
            disconnectedEdges.add(edge);
        }
    }

    /**
     * Takes an edge out of this graph, keeping its ends.
     */
    public void remove(TSEdge edge) {
        if (edge.connected) {
            edges.remove(edge);
            edge.unlink();
        } else {
            // If the edge was never in this graph, both remove calls do nothing, but the owner is
            // still cleared.
            disconnectedEdges.remove(edge);
        }
        edge.setOwner(null);
    }

    /**
     * Deletes an edge for good.
     */
    public void discard(TSEdge edge) {
        remove(edge);
        edge.dispose();
    }

    /**
     * Deletes a node for good with all its edges, the waiting ones and intergraph ones included.
     */
    public void discard(TSNode node) {
        // Removing first moves the node's linked edges into disconnectedEdges, so the loop below
        // also discards them.
        remove(node);
        // Iterates over a copy because discard removes from disconnectedEdges.
        for (Iterator i = new ArrayList(disconnectedEdges).iterator(); i.hasNext();) {
            TSEdge edge = (TSEdge) i.next();
            if (edge.getSourceNode() == node || edge.getTargetNode() == node) {
                discard(edge);
            }
        }
        // A graph without a manager has no intergraph edges to clear.
        if (getOwnerGraphManager() != null) {
            getOwnerGraphManager().discardEdgesOf(node);
        }
    }

    /**
     * Deletes all nodes and edges.
     */
    public void emptyTopology() {
        while (!nodes.isEmpty()) {
            // Discards from the end of the list, which saves shifting the remaining nodes.
            discard((TSNode) nodes.get(nodes.size() - 1));
        }
        // Clears edges whose ends never came into this graph, which discarding the nodes does not
        // reach.
        while (!disconnectedEdges.isEmpty()) {
            discard((TSEdge) disconnectedEdges.get(0));
        }
    }

    public void setAllNodesVisited(boolean visited) {
        for (Iterator i = nodes.iterator(); i.hasNext();) {
            ((TSNode) i.next()).setVisited(visited);
        }
    }

    private boolean hasBothEnds(TSEdge edge) {
        // Both ends must be non-null, or this throws NullPointerException; a self-loop needs just
        // its one node here.
        return edge.getSourceNode().getOwner() == this && edge.getTargetNode().getOwner() == this;
    }

    private void connect(TSEdge edge) {
        edges.add(edge);
        edge.link();
    }
}
