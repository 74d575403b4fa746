/*
 * Keeps a node's linked in-edges and out-edges, which TSEdge.link and unlink update directly
 * through the package-visible lists. It reports its graph from its owner. It can also gather the
 * manager's intergraph edges that touch it, with an option to climb through nested graphs so that
 * edges touching inner nodes count as well.
 */
package com.ralrotro.graph;

import java.util.Iterator;
import java.util.List;

/**
 * A node: it keeps its connected in-edges and out-edges in insertion order.
 */
public class TSNode extends TSGraphObject implements TSGraphMember {
    /**
     * Only linked edges are listed; waiting and intergraph edges never appear here.
     */
    final List inEdges = new TSGraphObjectList();
    final List outEdges = new TSGraphObjectList();

    /**
     * The live list of connected edges ending here.
     */
    public List inEdges() {
        return inEdges;
    }

    /**
     * The live list of connected edges starting here.
     */
    public List outEdges() {
        return outEdges;
    }

    public int inDegree() {
        return inEdges.size();
    }

    public int outDegree() {
        return outEdges.size();
    }

    /**
     * Returns the first out-edge, or null; a path node has exactly one.
     */
    public TSEdge outEdge() {
        // When there are several out-edges, this returns the first one inserted.
        return outEdges.isEmpty() ? null : (TSEdge) outEdges.get(0);
    }

    public TSGraph getOwnerGraph() {
        // Null for a node outside any graph.
        return getOwner() instanceof TSGraph ? (TSGraph) getOwner() : null;
    }

    public TSGraph getTransformGraph() {
        return getOwnerGraph();
    }

    /**
     * Returns the intergraph edges of the manager that touch this node.
     *
     * @param nested also edges touching nodes nested at any depth inside this one, but not
     *     those with both ends inside it
     * @param incomingOnly only edges whose target is here (or nested here)
     * @param outgoingOnly only edges whose source is here (or nested here)
     * @param viewableOnly only viewable edges
     */
    public List buildIncidentIntergraphEdgeList(boolean nested, boolean incomingOnly,
            boolean outgoingOnly, boolean viewableOnly) {
        List result = new TSGraphObjectList();
        TSGraph graph = getOwnerGraph();
        // A node outside a graph, or in a graph without a manager, has no intergraph edges.
        if (graph == null || graph.getOwnerGraphManager() == null) {
            return result;
        }
        for (Iterator i = graph.getOwnerGraphManager().intergraphEdges().iterator(); i.hasNext();) {
            TSEdge edge = (TSEdge) i.next();
            boolean atSource = isAtOrWithin(edge.getSourceNode(), nested);
            boolean atTarget = isAtOrWithin(edge.getTargetNode(), nested);
            // Equal flags drop edges with no end here and, with nested on, edges with both ends
            // inside this node. Example: an edge from a node nested here to one outside gives
            // atSource true and atTarget false, so it is kept unless incomingOnly is set.
            if (atSource == atTarget || (incomingOnly && !atTarget) || (outgoingOnly && !atSource)
                    || (viewableOnly && !edge.isViewable())) {
                continue;
            }
            result.add(edge);
        }
        return result;
    }

    private boolean isAtOrWithin(TSNode node, boolean nested) {
        // With nested false the loop does not run and only identity counts. Otherwise it climbs
        // from the end's graph to that graph's nesting node until it reaches this node or a null
        // step.
        while (node != null && node != this && nested) {
            TSGraph g = node.getOwnerGraph();
            node = g == null ? null : g.getNestingNode();
        }
        return node == this;
    }
}
