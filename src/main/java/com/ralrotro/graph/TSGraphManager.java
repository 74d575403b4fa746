/*
 * Owns the graphs and the edges whose ends lie in different graphs. addEdge sends an edge to the
 * ends' shared graph when there is one. Otherwise the manager owns the edge and lists it without
 * linking it into the ends' edge lists. getCommonOwnerGraph finds the graph whose coordinates such
 * an edge uses by climbing from each end through enclosing graphs. TSGraph.discard calls
 * discardEdgesOf so that deleting a node also removes its intergraph edges.
 */
package com.ralrotro.graph;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Holds graphs and the intergraph edges, whose ends lie in different graphs.
 */
public class TSGraphManager extends TSGraphObject {
    private final List graphs = new TSGraphObjectList();
    private final List intergraphEdges = new TSGraphObjectList();

    protected TSGraph newGraph() {
        return new TSGraph();
    }

    public TSGraph addGraph() {
        TSGraph graph = newGraph();
        // The owner must be set before the graph is used, since TSGraph.getOwnerGraphManager reads
        // it.
        graph.setOwner(this);
        graphs.add(graph);
        return graph;
    }

    public void remove(TSGraph graph) {
        // The graph's nodes keep pointing at it; intergraph edges touching them stay in this
        // manager.
        graphs.remove(graph);
        graph.setOwner(null);
    }

    public int numberOfGraphs() {
        return graphs.size();
    }

    /**
     * Returns the graphs in the order they were added.
     *
     * @param viewableOnly leave out graphs that are not viewable
     */
    public List graphs(boolean viewableOnly) {
        // Returns a new list each time, so changing the result does not change the manager.
        List result = new TSGraphObjectList();
        for (Iterator i = graphs.iterator(); i.hasNext();) {
            TSGraph graph = (TSGraph) i.next();
            if (!viewableOnly || graph.isViewable()) {
                result.add(graph);
            }
        }
        return result;
    }

    /**
     * The live list of intergraph edges.
     */
    public List intergraphEdges() {
        return intergraphEdges;
    }

    /**
     * Adds an edge: to the ends' graph when they share one, else as an intergraph edge owned by
     * this manager.
     */
    public TSEdge addEdge(TSNode source, TSNode target) {
        TSGraph graph = source.getOwnerGraph();
        // Two ends with no graph at all do not count as sharing a graph.
        if (graph != null && graph == target.getOwnerGraph()) {
            return graph.addEdge(source, target);
        }
        // At least one end must lie in a graph, whose factory makes the edge; the source's graph
        // is preferred.
        TSEdge edge = newEdge(graph != null ? graph : target.getOwnerGraph());
        edge.attach(source, target);
        edge.setOwner(this);
        // Not linked, so the edge stays out of both ends' inEdges and outEdges and isConnected is
        // false.
        intergraphEdges.add(edge);
        return edge;
    }

    /**
     * Makes an edge of the kind the given graph makes.
     */
    protected TSEdge newEdge(TSGraph graph) {
        return graph.newEdge();
    }

    /**
     * Returns the lowest graph holding both ends of the edge, directly or nested, or null.
     */
    public TSGraph getCommonOwnerGraph(TSEdge edge) {
        List sourceGraphs = new ArrayList();
        // Lists the source's graph and every graph around it, innermost first.
        for (TSGraph g = edge.getSourceNode().getOwnerGraph(); g != null; g = enclosing(g)) {
            sourceGraphs.add(g);
        }
        // The first target-side graph found in the source list is the lowest common one. Example:
        // source in C nested in R, target in R gives source list [C, R], and R is returned.
        for (TSGraph g = edge.getTargetNode().getOwnerGraph(); g != null; g = enclosing(g)) {
            if (sourceGraphs.contains(g)) {
                return g;
            }
        }
        return null;
    }

    private TSGraph enclosing(TSGraph graph) {
        // With the base getNestingNode, which returns null, the chain stops at the node's own
        // graph.
        TSNode node = graph.getNestingNode();
        return node == null ? null : node.getOwnerGraph();
    }

    void discardEdgesOf(TSNode node) {
        // Iterates over a copy because matching edges are removed inside the loop.
        for (Iterator i = new ArrayList(intergraphEdges).iterator(); i.hasNext();) {
            TSEdge edge = (TSEdge) i.next();
            if (edge.getSourceNode() == node || edge.getTargetNode() == node) {
                intergraphEdges.remove(edge);
                // The owner is cleared before dispose, so isIntergraphEdge is false by then.
                edge.setOwner(null);
                edge.dispose();
            }
        }
    }
}
