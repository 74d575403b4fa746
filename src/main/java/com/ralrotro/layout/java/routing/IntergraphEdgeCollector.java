package com.ralrotro.layout.java.routing;

import com.ralrotro.complexity.TSNestingManager;
import com.ralrotro.drawing.TSDEdge;
import com.ralrotro.drawing.TSDGraph;
import com.ralrotro.drawing.TSGEdge;
import com.ralrotro.graph.GraphObjectList;
import com.ralrotro.graph.TSEdge;
import com.ralrotro.graph.TSGraphMember;
import com.ralrotro.graph.TSGraphObject;
import com.ralrotro.util.TSSystem;

import java.util.Iterator;
import java.util.List;

/**
 * Utility class that collects intergraph edges of a graph.
 * Only edges whose source and target belong to graphs of the
 * same graph manager are collected.
 */
public class IntergraphEdgeCollector {
    /**
     * A NONE flag.
     */
    public static final int NONE = -1;

    /**
     * The graph whose intergraph edges are examined.
     */
    private TSDGraph ownerGraph;

    /**
     * Default constructor.
     */
    public IntergraphEdgeCollector() {
        resetGraph();
    }

    /**
     * Resets this class to the initial state.
     */
    private void resetGraph() {
        ownerGraph = null;
    }

    /**
     * Sets the graph whose intergraph edges are examined.
     *
     * @param graph The new graph, may be null.
     * @return Always <code>true</code>.
     */
    public boolean setGraph(TSDGraph graph) {
        boolean result = true;
        ownerGraph = graph;
        return result;
    }

    /**
     * Collects the intergraph edges of the graph manager of the given
     * graph whose transform graph is the given graph and whose source
     * and target are managed by the same graph manager.
     * @param graph The graph whose intergraph edges are
     *     to be collected.
     * @return The intergraph edges of the graph.
     */
    public List collectIntergraphEdges(TSDGraph graph) {
        // A null graph fails here on the isViewable call; the candidate edges come from this
        // graph's owner graph manager.
        TSSystem.tsAssert(graph.isViewable(),
                "graph supposed to be visible and owned");
        List intergraphEdges = new GraphObjectList();
        // iterate edges under the graph manager
        for (TSDEdge edge :
                (List<TSDEdge>) (List) graph.getOwnerGraphManager().intergraphEdges()) {
            // Edges that are not viewable, or whose ends sit under different graph managers, are
            // dropped before the transform graph is checked.
            if (!isWithinSameManager(edge)) {
                continue;
            }
            // Compared by identity, so edges whose transform graph is a graph nested in this one
            // are not collected.
            if (((TSGEdge) edge).getTransformGraph() != graph) {
                continue;
            }
            // Edges are added in the order the manager lists them.
            intergraphEdges.add(edge);
        }

        return intergraphEdges;
    }

    /**
     * Finds the graphs containing the ends of the given intergraph edges,
     * up to the graph set on this collector.
     * @param intergraphEdges Intergraph edges of the graph.
     * @return The marked graphs.
     */    
    public List findMarkedGraphs(List intergraphEdges) {
        // An empty input returns at once without reading ownerGraph or touching any mark, so the
        // collector may still be unset then.
        List foundGraphs = new GraphObjectList();
        if (intergraphEdges.isEmpty()) {
            return foundGraphs;
        }        
        // ownerGraph must have been set through setGraph with a non-null graph before a non-empty
        // list is passed. There is one saved flag per graph of the manager, and saveAndSetMarks
        // asserts the graph list fits.
        boolean[] marks = new boolean[
                ownerGraph.getOwnerGraphManager().numberOfGraphs()];
        Iterator iter = intergraphEdges.iterator();
        TSDGraph rootGraph = ownerGraph; // least common graph
        // The same list is used to save, read and restore the marks, so marks[i] always belongs to
        // the i-th graph of this list.
        List allGraphs = rootGraph.getOwnerGraphManager().graphs(false);
        // clear the marks of all graphs, keeping the old values
        saveAndSetMarks(allGraphs, marks, false);
        ((TSGraphObject) rootGraph).setMarked(true);
        // mark all parent graphs of edge's source or target
        while (iter.hasNext()) {
            TSEdge edge = (TSEdge) iter.next();
            TSSystem.tsAssert(
                    ((TSGraphMember) edge).getTransformGraph() == rootGraph,
                    "intergraph edge has different least common graph.");
            if (edge.isOwned() && edge.isIntergraphEdge()
                    && ((TSGraphMember) edge).getTransformGraph() == rootGraph) {
                // Walks up the nesting from the source's graph. It stops at the root (marked
                // beforehand), at the top (null), or at a graph already marked, because every
                // graph up the chain from a marked graph was marked by an earlier walk.
                for (TSDGraph graph = (TSDGraph) edge.getSourceNode().getOwnerGraph();
                        graph != null && graph != rootGraph
                        && !((TSGraphObject) graph).isMarked();
                        graph = TSNestingManager.nestedWithinGraph(graph)) {
                    ((TSGraphObject) graph).setMarked(true);
                }
                // The same walk for the target end; graphs shared with the source chain are
                // visited only once.
                for (TSDGraph graph = (TSDGraph) edge.getTargetNode().getOwnerGraph();
                        graph != null && graph != rootGraph
                        && !((TSGraphObject) graph).isMarked();
                        graph = TSNestingManager.nestedWithinGraph(graph)) {
                    ((TSGraphObject) graph).setMarked(true);
                }
            }
            else {
                // An owned non-intergraph edge with this transform graph marks only the root.
                if (edge.isOwned() && !edge.isIntergraphEdge()
                        && ((TSGraphMember) edge).getTransformGraph()
                                == rootGraph) {
                    ((TSGraphObject) ((TSGraphMember) edge).getTransformGraph())
                            .setMarked(true);
                }
            }
        }
        
        // The result is read before restoreMarks, which overwrites the marks that carry it. Graphs
        // appear in the order of allGraphs.
        iter = allGraphs.iterator();
        while (iter.hasNext()) {
            TSGraphObject graph = (TSDGraph) iter.next();
            if (graph.isMarked()) {
                foundGraphs.add(graph);
            }
        }
        // Restores the old mark values
        restoreMarks(allGraphs, marks);

        return foundGraphs;
    }
    
    /**
     * Sets the mark for the graph.
     * @param graph The graph of the operation.
     * @param mark The new value of the mark.
     */    
    private void setGraphMarked(TSDGraph graph, boolean mark) {
        TSSystem.tsAssert(graph.isViewable(),
                "graph supposed to be visible and owned");
        ((TSGraphObject) graph).setMarked(mark);
    }
    
    /**
     * Gets a value of the mark of the graph.
     * @param graph The graph, whose mark is acquired.
     * @return A value of the mark of the graph.
     */    
    private boolean isGraphMarked(TSDGraph graph) {
        TSSystem.tsAssert(graph.isViewable(),
                "graph supposed to be visible and owned");
        return ((TSGraphObject) graph).isMarked();
    }
    
    /**
     * Saves a value of the marks on the array of the values
     * and sets the new value.
     * @param graphs The list of the graphs.
     * @param marks The list keeping old values of the marks.
     * @param mark The new value of the mark.
     */    
    private void saveAndSetMarks(List graphs, boolean[] marks,
            boolean mark) {
        // Asserts only; the loop indexes marks by list position, so the array must hold one entry
        // per listed graph.
        TSSystem.tsAssert(marks.length >= (graphs.size()),
                "Size of marks array is too small");
        TSDGraph graph = null;
        Iterator iter = graphs.iterator();
        for (int i = 0; iter.hasNext(); ++i) {
            graph = (TSDGraph) iter.next();
            marks[i] = ((TSGraphObject) graph).isMarked();
            ((TSGraphObject) graph).setMarked(mark);
        }
    }
    
    /**
     * Restores old values of the marks.
     * @param graphs The list of the graphs.
     * @param marks The list keeping old values of the marks.
     */    
    private void restoreMarks(List graphs, boolean[] marks) {
        TSSystem.tsAssert(marks.length >= (graphs.size()),
                "Size of marks array is too small");
        TSDGraph graph = null;
        Iterator iter = graphs.iterator();
        for (int i = 0; iter.hasNext(); ++i) {
            graph = (TSDGraph) iter.next();
            ((TSGraphObject) graph).setMarked(marks[i]);
        }
    }
    
    /**
     * Indicates whether the edge is viewable and its source and target
     * belong to graphs of the same graph manager.
     * @param edge An edge from the list of intergraph edges.
     * @return <code>true</code>, if the edge is viewable and its source
     *     and target are managed by the same graph manager,
     *     <code>false</code> - otherwise.
     */
    public boolean isWithinSameManager(TSDEdge edge) {
        // The graph managers of both ends are compared by identity.
        return edge.isViewable()
                && ((TSEdge)edge).getSourceNode().getOwnerGraph()
                        .getOwnerGraphManager()
                == ((TSEdge)edge).getTargetNode().getOwnerGraph()
                        .getOwnerGraphManager();
    }    
}
