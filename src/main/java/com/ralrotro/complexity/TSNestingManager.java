/*
 * Answers nesting questions by following two links, a node's child graph and a graph's parent
 * node, together with each node's expanded flag. getExpandedParentOf climbs from a node to its
 * ancestor in a given graph and gives up at a collapsed node. The list builders walk downward,
 * either one level or depth-first through all levels. Only updateOnNestedGraphBoundsChange changes
 * anything, and it does so through TSDGraph.updateBounds.
 */
package com.ralrotro.complexity;

import com.ralrotro.drawing.TSDGraph;
import com.ralrotro.drawing.TSDGraphManager;
import com.ralrotro.drawing.TSDNode;

import java.util.Iterator;
import java.util.List;

/**
 * Queries and updates on nested graphs: a TSDNode may have a child graph, shown inside the node
 * when the node is expanded.
 */
public class TSNestingManager {
    private final TSDGraphManager manager;

    private TSNestingManager(TSDGraphManager manager) {
        this.manager = manager;
    }

    /**
     * Returns the nesting manager of the given graph manager.
     */
    public static TSNestingManager getManager(TSDGraphManager manager) {
        // A new instance on every call; it keeps only the manager, so instances share no state.
        return new TSNestingManager(manager);
    }

    /**
     * Fits the expanded node around its child graph again, after the graph or its margins
     * changed, and the graphs holding it in turn.
     */
    public void updateOnNestedGraphBoundsChange(TSDNode node) {
        // A collapsed node, or one without a child graph, is left as it is.
        if (node.isExpanded() && node.getChildGraph() != null) {
            node.getChildGraph().updateBounds();
        }
    }

    /**
     * Expands the node: its child graph is shown and its bounds follow the child graph's.
     */
    public static void expand(TSDNode node) {
        node.setExpanded(true);
    }

    public static TSDGraph getNestedGraph(TSDNode node) {
        return node.getChildGraph();
    }

    /**
     * Returns the graph holding the node whose child graph is the given one, or null.
     */
    public static TSDGraph nestedWithinGraph(TSDGraph graph) {
        TSDNode node = graph.getParentNode();
        // Null both for a top graph and for a parent node that is not owned by a drawn graph.
        return node != null && node.getOwner() instanceof TSDGraph ? (TSDGraph) node.getOwner() : null;
    }

    /**
     * Returns the node of the given graph that is the given node or holds it, nested through
     * expanded nodes only; null if there is none.
     */
    public static TSDNode getExpandedParentOf(TSDGraph graph, TSDNode node) {
        // Each pass moves from a node to the parent node of the graph owning it. For x in inner
        // and the main graph: inner's parent is group, group is expanded and owned by main, so
        // group is returned; were group collapsed, the result would be null. A node already in the
        // graph is returned as is, and climbing past a top graph ends with null.
        while (node != null && node.getOwner() != graph) {
            TSDGraph owner = node.getOwner() instanceof TSDGraph ? (TSDGraph) node.getOwner() : null;
            node = owner == null ? null : owner.getParentNode();
            if (node != null && !node.isExpanded()) {
                return null;
            }
        }
        return node;
    }

    /**
     * Appends the child graphs of the graph's nodes, in node order.
     *
     * @param includeCollapsed also the child graphs of collapsed nodes
     */
    public static void buildNestedGraphList(TSDGraph graph, List list, boolean includeCollapsed) {
        for (Iterator i = graph.nodes().iterator(); i.hasNext();) {
            TSDNode node = (TSDNode) i.next();
            if (node.getChildGraph() != null && (includeCollapsed || node.isExpanded())) {
                list.add(node.getChildGraph());
            }
        }
    }

    /**
     * Appends the graphs nested in the graph at any depth, each before those nested in it.
     */
    public static void buildAllNestedGraphList(TSDGraph graph, List list, boolean includeCollapsed) {
        // Only listed children are descended into, so with includeCollapsed false nothing below a
        // collapsed node is added at any depth. A graph whose single expanded node holds inner
        // yields inner followed by inner's own nested graphs.
        List children = new java.util.ArrayList();
        buildNestedGraphList(graph, children, includeCollapsed);
        for (Iterator i = children.iterator(); i.hasNext();) {
            TSDGraph child = (TSDGraph) i.next();
            list.add(child);
            buildAllNestedGraphList(child, list, includeCollapsed);
        }
    }
}
