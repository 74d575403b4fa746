package com.ralrotro.layout.java.hierarchical.constraintcompatibility;

import com.ralrotro.graph.TSEdge;
import com.ralrotro.graph.TSGraph;
import com.ralrotro.graph.TSNode;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Sorts by repeatedly removing nodes with zero in-degree; the graph is acyclic exactly when every
 * node gets removed.
 */
public class TopologicalSorter {
    private TSGraph graph;
    private SortResult result;

    public TopologicalSorter(final TSGraph g) {
        this.graph = g;
    }

    public void sortAndCheck() {
        // first store the initial in Degree in the information field
        final List readyNodes = new LinkedList();
        for (final Iterator i = graph.nodes().iterator(); i.hasNext();) {
            final TSNode currentNode = (TSNode)i.next();
            // remember the in degree
            currentNode.setUserObject(new Integer(currentNode.inDegree()));

            // pick up the nodes without incoming edges
            if (currentNode.inDegree() == 0) {
                readyNodes.add(currentNode);
            }
        }

        int visitedCount = 0;
        while (!readyNodes.isEmpty()) {
            final TSNode currentNode = (TSNode)readyNodes.get(0);
            // The first node is taken off; each node enters this list only once, when its count
            // reaches zero.
            readyNodes.remove(currentNode);
            for (final Iterator j = currentNode.outEdges().iterator(); j.hasNext();) {
                final TSNode targetNode = ((TSEdge)j.next()).getTargetNode();

                // decrease the in degree of the target node
                decrementInDegree(targetNode);
                // A node on a cycle or with a self-loop never reaches zero, so it is never
                // visited.
                if (hasZeroInDegree(targetNode)) {
                    readyNodes.add(targetNode);
                }
            }
            visitedCount++;
        }
        // A result is created only when none was set beforehand.
        if (result == null) {
            result = new SortResult(this);
        }
        // With three nodes where two form a cycle, only one is visited, so 1 != 3 marks the graph
        // cyclic. An empty graph gives 0 == 0 and counts as acyclic.
        if (visitedCount == graph.numberOfNodes() ) {
            result.setAcyclic( true);
        } else {
            result.setAcyclic( false );
        }
    }

    public void setResult(SortResult result) {
        this.result = result;
    }

    public SortResult getResult() {
        return result;
    }

    /**
     * Decrement the in-degree of the given node, which is stored in the
     * user object of a node as an Integer.
     */
    private void decrementInDegree(TSNode n) {
        int inDegree = ((Integer)n.getUserObject()).intValue();
        n.setUserObject(new Integer(inDegree - 1));
    }

    /**
     * Check if the in-degree of a node is zero. See <code>decrementInDegree</code>
     * for how it is stored.
     */
    private boolean hasZeroInDegree(TSNode n) {
        return ((Integer)n.getUserObject()).intValue() == 0;
    }
}
