package com.ralrotro.layout.java;

import com.ralrotro.complexity.TSNestingManager;
import com.ralrotro.drawing.TSConnector;
import com.ralrotro.drawing.TSDEdge;
import com.ralrotro.drawing.TSDGraph;
import com.ralrotro.drawing.TSDGraphManager;
import com.ralrotro.drawing.TSDNode;
import com.ralrotro.drawing.TSEdgeLabel;
import com.ralrotro.drawing.TSGNode;
import com.ralrotro.drawing.TSGraphTailor;
import com.ralrotro.drawing.TSNodeLabel;
import com.ralrotro.drawing.TSNodeShape;
import com.ralrotro.graph.TSEdge;
import com.ralrotro.graph.TSGraph;
import com.ralrotro.graph.TSGraphManager;
import com.ralrotro.graph.TSGraphObject;
import com.ralrotro.graph.TSGraphObjectList;
import com.ralrotro.graph.TSNode;
import com.ralrotro.graph.TSTailorMap;
import com.ralrotro.graph.TSTailorProperty;
import com.ralrotro.layout.TSLayoutServer;
import com.ralrotro.layout.TSRandomLayout;
import com.ralrotro.layout.java.labeling.LabelPlacer;
import com.ralrotro.layout.java.property.TSBooleanLayoutProperty;
import com.ralrotro.layout.java.property.TSLayoutConstraintProperty;
import com.ralrotro.layout.java.property.TSTailorProperties;
import com.ralrotro.layout.java.property.hierarchical.TSLevelConstraint;
import com.ralrotro.layout.java.property.hierarchical.TSOrderConstraint;
import com.ralrotro.layout.java.routing.EdgeBendMover;
import com.ralrotro.layout.java.util.ComponentPacker;
import com.ralrotro.layout.java.util.RectanglePacker;
import com.ralrotro.layout.property.TSHasDistanceConstraint;
import com.ralrotro.layout.property.TSHasLevelConstraint;
import com.ralrotro.layout.property.TSHasLevelRangeConstraint;
import com.ralrotro.layout.property.TSHasOneEdgeListConstraint;
import com.ralrotro.layout.property.TSHasOneNodeConstraint;
import com.ralrotro.layout.property.TSHasOneNodeListConstraint;
import com.ralrotro.layout.property.TSHasPriorityConstraint;
import com.ralrotro.layout.property.TSHasTwoNodeListsConstraint;
import com.ralrotro.layout.property.TSProperties;
import com.ralrotro.util.LayoutMessages;
import com.ralrotro.util.TSConstPoint;
import com.ralrotro.util.TSConstRect;
import com.ralrotro.util.TSDList;
import com.ralrotro.util.TSRect;

import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.Vector;

public class TSLocalLayoutProxy
        implements TSLayoutServer {
    /**
     * Components of the graph that layoutGraph is currently handling. It is replaced with an empty
     * list on each layoutGraph call and then filled by splitConnectedComponents, either with new
     * component graphs or with the graph itself when detection is off.
     */
    private TSDList connectedGraphs;
    /**
     * Snapshot of the graph's nodes taken before splitting empties the graph. compactComponents
     * uses it to move every node back into the graph.
     */
    private Object[] savedNodes;
    /**
     * Snapshot of the graph's edges taken before splitting, used the same way as savedNodes to put
     * each edge back into the graph after packing.
     */
    private Object[] savedEdges;
    /**
     * One rectangle per component, in the same order as connectedGraphs. It is recorded right
     * after splitting and merging, and compactComponents refreshes it before handing it to the
     * packer.
     */
    private TSRect[] componentBounds;
    /**
     * Copied from each connected layout after it runs. When true, layoutGraph packs the components
     * and spaces the edge bends.
     */
    private boolean needsCompaction;
    /**
     * Style read from the graph passed to layout. In layoutGraph a proxy style of route.edges or
     * one of the label styles overrides the style of every graph it reaches, and it is always the
     * style string passed to each connected layout.
     */
    private String layoutStyle;
    /**
     * Maps originals to copies: graphs, nodes, connectors, node and edge labels, edges, and cloned
     * constraints. copyManager rebuilds it, and restoreGraph, restoreEdge and
     * updateConstraintFulfillment read it.
     */
    private Hashtable copyMap;
    /**
     * True only while copyManager runs. Outside that window copyConstraint returns the constraint
     * object itself instead of a remapped clone.
     */
    private boolean cloningConstraints;
    /**
     * Decided per graph by configureDisconnectedDetection. When it is false the graph is laid out
     * as one component, and there is no packing and no moving of saved nodes back.
     */
    private boolean detectDisconnected;
    /**
     * Nodes whose local center was exactly (0, 0) when collected. The set is handed to each
     * component layout.
     */
    private Set unembeddedNodes;


    /**
     * Get the available layout styles for the server.
     *
     * @return the available layout styles for the server
     */
    public String getAvailableStyles() {
        // The returned text is a fixed constant and is not built from the style checks made in
        // layoutGraph.
        return "symmetric, hierarchical, all.label, route.edges, grid, random.";
    }


    /**
     * Get the version for the server.
     *
     * @return the version for the server
     */
    public String getServerVersion() {
        return "5.5.0.250";
    }


    /**
     * Get the type for the server.
     *
     * @return the type for the server
     */
    public String getServerType() {
        return "Java";
    }


    /**
     * Get whether this is a pure java layout package or not.
     *
     * @return whether this is a pure java layout package or not
     */
    public boolean isPureJavaLayout() {
        return true;
    }


    /**
     * Perform a global layout on the graph.
     *
     * @param graph Graph to be global laid out.
     * @throws Exception if there is an error performing the layout
     */
    public void globalLayout(TSDGraph graph) throws Exception {
        // The processor is built from the graph's owner manager, so the incremental switch it sets
        // for this graph is recorded there. No finally block guards the layout, so if layout
        // throws, restoreValues is not reached.
        TSIncrementalProcessor processor =
                new TSIncrementalProcessor((TSDGraphManager) graph.getOwnerGraphManager());
        processor.setIncremental(graph, false);
        layout(graph);
        processor.restoreValues(graph);
    }


    /**
     * Perform a global layout on the graph manager.
     *
     * @param graphManager Graph manager to be global laid out.
     * @throws Exception if there is an error performing the layout
     */
    public void globalLayout(TSDGraphManager graphManager) throws Exception {
        // Unlike the graph overload, setIncremental here takes no graph and restoreValues takes
        // none either, so the switch applies to the manager as a whole.
        TSIncrementalProcessor processor =
                new TSIncrementalProcessor(graphManager);
        processor.setIncremental(false);
        layout(graphManager);
        processor.restoreValues();
    }


    /**
     * Perform an incremental layout on the graph.
     *
     * @param graph Graph to be incrementally laid out.
     * @throws Exception if there is an error performing the layout
     */
    public void incrementalLayout(TSDGraph graph) throws Exception {
        // Same sequence as the global variant, but with the incremental switch forced to true for
        // this graph during the layout.
        TSIncrementalProcessor processor =
                new TSIncrementalProcessor((TSDGraphManager) graph.getOwnerGraphManager());
        processor.setIncremental(graph, true);
        layout(graph);
        processor.restoreValues(graph);
    }


    /**
     * Perform an incremental layout on the graph manager.
     *
     * @param graphManager Graph manager to be incrementally laid out.
     * @throws Exception if there is an error performing the layout
     */
    public void incrementalLayout(TSDGraphManager graphManager)
            throws Exception {
        // Sets the incremental switch to true at manager level, lays out the whole manager on a
        // copy, and then restores the previous switch values.
        TSIncrementalProcessor processor =
                new TSIncrementalProcessor(graphManager);
        processor.setIncremental(true);
        layout(graphManager);
        processor.restoreValues();
    }


    /**
     * Perform a layout on the layout methods.  Style determined by current
     * layout style of graph.
     *
     * @param graph Graph to be laid out.
     * @throws Exception if there is an error performing the layout
     */
    public void layout(TSDGraph graph) throws Exception {
        // This overload lays out the given graph in place without copying it. Only the graph
        // itself is scanned for unembedded nodes, and its nested graphs are not laid out first.
        LayoutMessages.reset();
        layoutStyle = graph.getLayoutStyle();

        collectUnembeddedNodes(graph, false);
        layoutGraph(graph);
    }


    /**
     * Depth-first over nested graphs: each nested graph is laid out, and has its bounds updated at
     * the end of layoutGraph, before the graph containing it is laid out.
     */
    private void layoutNestedGraphs(TSDGraph graph) throws Exception {
        TSGraphObjectList list = new TSGraphObjectList();
        TSNestingManager.buildNestedGraphList(graph, list, false);
        Iterator iter = list.iterator();
        while (iter.hasNext()) {
            layoutNestedGraphs((TSDGraph) iter.next());
        }
        layoutGraph(graph);
    }


    /**
     * Perform a layout on the layout methods.  Style determined by current
     * layout style of graph.
     *
     * @param graphManager Graph manager to be laid out.
     * @throws Exception if there is an error performing the layout
     */
    public void layout(TSDGraphManager graphManager) throws Exception {
        // Messages and geometry-change notification are turned off for the whole call.
        // Notification is switched back on only after the restored values are in place, so the
        // original manager reports the new geometry in one step.
        LayoutMessages.reset();
        graphManager.setGeometryChangeNotified(false);

        // create a copy of the GraphManager - and perform a layout on the
        // copy.
        // we "set" the layout locations back in the original
        // graph manager afterwards.

        // we need to map the original and clone Nodes and Edges together.
        // we do this by creating a hashtable.  After creation, we can use
        // this hashtable
        // after the layout to reset the graph manager.

        cloningConstraints = true;

        // Builds the copy and fills copyMap. Constraints are cloned and remapped onto copied nodes
        // and edges only while cloningConstraints is true.
        TSDGraphManager copiedManager = copyManager(graphManager);

        copiedManager.setGeometryChangeNotified(false);

        // From here on, copyTailorProperties shares constraint objects instead of cloning them. So
        // components created during splitting carry the same constraint instances as the copied
        // graph they came from.
        cloningConstraints = false;

        TSDGraph copiedMainDisplayGraph = copiedManager.getMainDisplayGraph();

        // Random layout runs once over the whole copied manager, without nested-graph recursion or
        // component splitting; the labels are placed after it as after every layout.
        if (copiedMainDisplayGraph.getLayoutStyle().equalsIgnoreCase("random")) {
            // The random layout gets the whole copied manager, so no unembedded-node set is
            // collected and no component splitting or packing happens in this branch.
            new TSRandomLayout().layout(copiedManager);
            List graphs = new LinkedList();
            TSNestingManager.buildAllNestedGraphList(copiedMainDisplayGraph, graphs, false);
            graphs.add(copiedMainDisplayGraph);
            for (Object graph : graphs) {
                new LabelPlacer().placeLabels((TSDGraph) graph, true);
            }

            needsCompaction = true;
        } else {
            // The proxy style is taken from the copy's main display graph. Each nested graph is
            // still laid out with its own style unless this proxy style is route.edges or a label
            // style.
            layoutStyle = copiedMainDisplayGraph.getLayoutStyle();

            // Recursive here, unlike the graph overload: every node at (0, 0) in any nested graph
            // of the copy is collected.
            collectUnembeddedNodes(copiedMainDisplayGraph, true);

            layoutNestedGraphs(copiedMainDisplayGraph);
        }

        // Walks the original main display graph and pulls each value from its copy through
        // copyMap. Every original node and edge reached must therefore have been copied.
        restoreLayout(graphManager);
        // copy the computed layout back onto the original graph manager.

        graphManager.setGeometryChangeNotified(true);
    }


    private void collectUnembeddedNodes(TSDGraph graph, boolean recursive) {
        // A new set is built on each call, so nodes collected by an earlier layout do not carry
        // over.
        unembeddedNodes = new HashSet();
        List graphs = new LinkedList();

        // When recursive is false only graph itself is scanned, because it is added to the list
        // after this branch in both cases.
        if (recursive) {
            TSNestingManager.buildAllNestedGraphList(graph, graphs, false);
        }

        graphs.add(graph);

        Iterator iterator = graphs.iterator();

        while (iterator.hasNext()) {
            for (TSDNode node : (List<TSDNode>) (List) ((TSDGraph) iterator.next()).nodes()) {
                // Both coordinates must be exactly zero. For example, a node centered at (0, 0.5)
                // is not treated as unembedded.
                if ((node.getLocalCenterX() == 0) &&
                        (node.getLocalCenterY() == 0)) {
                    unembeddedNodes.add(node);
                }
            }
        }
    }


    /**
     * For a graph with style symmetric the result is layout.java.global followed by
     * layout.java.symmetric. The style string is used as given, with no case change.
     */
    private String[] getLayoutPropertyKeys(TSDGraph graph) {
        String[] keys = new String[2];
        keys[0] = "layout.java.global";
        keys[1] = new StringBuffer()
                .append("layout.java.")
                .append(graph.getLayoutStyle())
                .toString();
        return keys;
    }


    private void layoutGraph(TSDGraph graph) throws Exception {
        // Read once, before any layout, and used only to choose between the incremental and global
        // message.
        boolean incremental = isIncrementalComponentsLayout(graph);
        // Snapshot of the LABELING message value, compared after the layout to tell whether this
        // call added a labeling message.
        int labelingBefore = LayoutMessages.get(LayoutMessages.LABELING);

        // check the graph size and warn.
        if (graph.numberOfNodes() > 250) {
            LayoutMessages.add(LayoutMessages.LARGE_GRAPH);
        }


        // This local variable hides the field of the same name, so the proxy-wide style is reached
        // through this.layoutStyle below.
        String layoutStyle = graph.getLayoutStyle();
        // special stuff for label styles.
        boolean labelStyle = false;

        // set up the labelStyle variable
        if (layoutStyle.equals("all.label") ||
                layoutStyle.equals("edge.label") ||
                layoutStyle.equals("node.label")) {
            // Each of the three label style names sets the flag. They are compared
            // case-sensitively here, while the checks against the proxy style below ignore case.
            labelStyle = true;
        }

        // Label styles get no global message, but they still get the incremental one when the
        // incremental components property is on.
        if (incremental) {
            LayoutMessages.add(LayoutMessages.INCREMENTAL_LAYOUT);
        } else if (labelStyle == false) {
            LayoutMessages.add(LayoutMessages.GLOBAL_LAYOUT);
        }

        // The scan over the global and style-specific property keys only records messages: one
        // CONSTRAINTS message is added for each constraint property found. It does not change how
        // the graph is laid out.
        TSTailorMap map = graph.getTailorMap();
        TSTailorProperty property = null;
        if (map != null) {
            List properties = map.getTailorPropertyList(getLayoutPropertyKeys(graph));
            if (properties != null) {
                for (TSTailorProperty tailorProperty : (List<TSTailorProperty>) properties) {
                    property = tailorProperty;
                    if (property != null) {
                        if (property instanceof TSLayoutConstraintProperty) {
                            // the graph carries Java API constraints.
                            LayoutMessages.add(LayoutMessages.CONSTRAINTS);
                        }
                    }
                }
            }
        }

        // Bounds updating is switched off during the layout and set back to its earlier value at
        // the end. If the layout throws, it stays off.
        boolean boundsUpdatingEnabled = graph.isBoundsUpdatingEnabled();
        graph.setBoundsUpdatingEnabled(false);

        connectedGraphs = new TSDList();

        // These branches only add messages. The layout class itself is chosen further down.
        if (layoutStyle.equals("hierarchical")) {
            if (TSProperties.getValue(graph,
                    TSTailorProperties.HIERARCHICAL_ORTHOGONAL_ROUTING)) {
                LayoutMessages.add(LayoutMessages.HIERARCHICAL_ORTHOGONAL);
            } else {
                LayoutMessages.add(LayoutMessages.HIERARCHICAL_POLYLINE);
            }
        } else if (layoutStyle.equals("symmetric")) {
            LayoutMessages.add(LayoutMessages.SYMMETRIC);
        } else if (layoutStyle.equals("route.edges")) {
            LayoutMessages.add(LayoutMessages.EDGE_ROUTING);
        } else if (labelStyle) {
            LayoutMessages.add(LayoutMessages.LABELING);
        }

        // unless the style set on the proxy is route.edges or a label style,
        // reset the margins; otherwise that style is used for this graph.
        if (!(this.layoutStyle.equalsIgnoreCase("route.edges") ||
                this.layoutStyle.equalsIgnoreCase("all.label") ||
                this.layoutStyle.equalsIgnoreCase("edge.label") ||
                this.layoutStyle.equalsIgnoreCase("node.label"))) {
            // Margins are set back to their original values before any style except the label
            // styles and route.edges on the proxy.
            resetMargins(graph);
        } else {
            // When the proxy style is route.edges or a label style, it replaces the graph's own
            // style. So every nested graph of the copy is routed or labeled, not laid out with its
            // own style.
            layoutStyle = this.layoutStyle;
        }

        // reset margins for route.edges as well.
        if (layoutStyle.equalsIgnoreCase("route.edges")) {
            // Covers the case where route.edges came from the proxy style and skipped the first
            // reset. Only the three label styles keep the current margins. For example, proxy
            // route.edges resets here, proxy hierarchical resets above, and proxy all.label never
            // resets.
            resetMargins(graph);
        }

        // Grid, edge routing and the label styles run one TSConnectedLayout over the whole graph,
        // with no component splitting and no packing.
        if (layoutStyle.equals("grid") ||
                layoutStyle.equals("route.edges") ||
                layoutStyle.equals("all.label") ||
                layoutStyle.equals("edge.label") ||
                layoutStyle.equals("node.label")) {
            // The connected layout is given the proxy style, not the local one. In this branch the
            // two differ only for grid graphs under a non-overriding proxy style.
            TSConnectedLayout connectedLayout = new TSConnectedLayout();

            connectedLayout.layout(graph, this.layoutStyle);
            needsCompaction = connectedLayout.needsCompaction;
        } else {
            // all other layouts.
            splitConnectedComponents(graph);
            // Each component gets a new layout object. The class is chosen from the local style,
            // while the style string passed in is the proxy style.
            Iterator iter = connectedGraphs.iterator();
            while (iter.hasNext()) {
                TSDGraph con = (TSDGraph) iter.next();

                TSConnectedLayout connectedLayout = null;
                if (layoutStyle.equalsIgnoreCase("hierarchical")) {
                    connectedLayout = new TSHierarchicalConnectedLayout();
                } else if (layoutStyle.equalsIgnoreCase("symmetric")) {
                    connectedLayout = new TSSymmetricConnectedLayout();
                } else {
                    connectedLayout = new TSConnectedLayout();
                }

                // Every component receives the same full set, including nodes that belong to other
                // components or nested graphs.
                connectedLayout.setUnembeddedNodeSet(unembeddedNodes);

                connectedLayout.layout(con, this.layoutStyle);

                needsCompaction = connectedLayout.needsCompaction;
                // Component bounds are refreshed here so that compactComponents reads post-layout
                // sizes.
                con.updateBounds();
            }

            // Clears the visited flags left by the breadth-first search in
            // splitConnectedComponents.
            graph.setAllNodesVisited(false);


            // After packing, compactComponents has moved every saved node and edge back into
            // graph. Each component graph is then removed from its manager, and edges added during
            // splitting for intergraph links are not among the saved edges.
            if (detectDisconnected) {
                compactComponents(graph);
                Iterator iterator = connectedGraphs.iterator();
                while (iterator.hasNext()) {
                    TSDGraph con = (TSDGraph) iterator.next();
                    con.getOwnerGraphManager().remove(con);
                }
            }

            if (needsCompaction) {
                // Runs over the whole restored graph after packing, with a spacing of 10 between
                // bends.
                EdgeBendMover ebm = new EdgeBendMover(graph, false, true);
                ebm.setSpacing(10);
                ebm.moveBends();
            }
        }

        // An unchanged count means this graph was not laid out in a labeling style. Label styles
        // skip this extra placement pass.
        if (LayoutMessages.get(LayoutMessages.LABELING) == labelingBefore) {
            // Passes true as the second argument, as the random branch of the manager layout also
            // does.
            LabelPlacer placer = new LabelPlacer();
            placer.placeLabels(graph, true);
        }

        // Bounds are recomputed once before the saved setting is restored. The parent graph's
        // layout, run next in layoutNestedGraphs, then sees this graph's final extent.
        graph.updateBounds();
        graph.setBoundsUpdatingEnabled(boundsUpdatingEnabled);
    }


    /**
     * Copies each of the four original constant margins onto the matching current margin.
     * Proportional margins are not touched.
     */
    private void resetMargins(TSDGraph graph) {
        TSGraphTailor tailor = graph.getTailor();

        tailor.setTopConstantMargin(tailor.getOriginalTopConstantMargin());
        tailor.setBottomConstantMargin
                (tailor.getOriginalBottomConstantMargin());
        tailor.setLeftConstantMargin(tailor.getOriginalLeftConstantMargin());
        tailor.setRightConstantMargin
                (tailor.getOriginalRightConstantMargin());
    }


    /**
     * A new copyMap drops every entry from the previous layout. Only the main display graph is
     * copied directly; nested graphs are reached through expanded nodes in copyGraph.
     */
    private TSDGraphManager copyManager(TSDGraphManager manager) {
        copyMap = new Hashtable();
        TSDGraphManager managerCopy = new TSDGraphManager();

        managerCopy.setMainDisplayGraph
                (copyGraph(manager.getMainDisplayGraph(), managerCopy));

        return managerCopy;
    }


    /**
     * Order matters: the graph is mapped first, then nodes with their connectors, labels and child
     * graphs, then edges, then intergraph edges, and last the graph's own properties. Each later
     * step looks up copies made by the earlier ones.
     */
    private TSDGraph copyGraph(TSDGraph graph, TSDGraphManager managerCopy) {
        TSDGraph graphCopy = (TSDGraph) managerCopy.addGraph();
        graphCopy.setGeometryChangeNotified(false);
        // The copy takes the same transform as the original, so local coordinates copied below
        // keep their meaning.
        graphCopy.updateTransform(graph.getTransform());
        copyMap.put(graph, graphCopy);

        Iterator nodeIter = graph.nodes().iterator();
        TSGraphTailor tailor = graph.getTailor();
        // The whole graph tailor, margins included, is copied. restoreGraph copies it back in the
        // other direction after the layout.
        graphCopy.getTailor().copy(tailor);

        TSDNode node = null;
        TSDNode nodeCopy = null;
        TSConnector defaultConnector = null;
        TSDEdge edgeCopy = null;
        TSDGraph childGraph = null;
        TSDGraph childGraphCopy = null;
        TSNodeShape shape = null;

        while (nodeIter.hasNext()) {
            node = (TSDNode) nodeIter.next();

            // copy the footprint of the node.
            nodeCopy = graphCopy.addNode();
            // Constraints on a node can be remapped only to objects already in copyMap. A one-node
            // constraint whose node is not copied yet is dropped, and list constraints lose
            // members not yet copied.
            copyTailorProperties(node, nodeCopy);

            copyMap.put(node, nodeCopy);

            // The shape is cloned and given the copy as owner, so the layout on the copy does not
            // act on the original node's shape.
            if (node.getNodeShape() != null) {
                shape = (TSNodeShape) node.getNodeShape().clone();
                shape.setOwner(nodeCopy);
                nodeCopy.setShape(shape);
            }

            // The default connector is cloned and mapped, because copyEdge looks up each edge
            // end's connector in copyMap, and many edges end on the default connector.
            defaultConnector = node.getDefaultConnector();
            nodeCopy.setDefaultConnector
                    ((TSConnector) defaultConnector.clone());
            copyMap.put
                    (defaultConnector, nodeCopy.getDefaultConnector());

            Iterator connIter = node.connectors().iterator();
            TSConnector conn = null;
            TSConnector connCopy = null;
            while (connIter.hasNext()) {
                conn = (TSConnector) connIter.next();

                // The default connector was handled above. Every other connector gets a new
                // connector on the copy with the same constant and proportional offsets, movable
                // flag and specified flag.
                if (conn != defaultConnector) {
                    connCopy = nodeCopy.addConnector();
                    copyMap.put(conn, connCopy);
                    connCopy.setLocalConstantXOffset
                            (conn.getLocalConstantXOffset());
                    connCopy.setLocalConstantYOffset
                            (conn.getLocalConstantYOffset());
                    connCopy.setProportionalXOffset
                            (conn.getProportionalXOffset());
                    connCopy.setProportionalYOffset
                            (conn.getProportionalYOffset());
                    connCopy.setMovable(conn.isMovable());
                    connCopy.setSpecified(conn.isSpecified());
                }
            }

            Iterator labelIter = node.labels().iterator();
            TSNodeLabel lab = null;
            TSNodeLabel labCopy = null;
            while (labelIter.hasNext()) {
                lab = (TSNodeLabel) labelIter.next();
                labCopy = nodeCopy.addLabel();
                copyTailorProperties(lab, labCopy);

                copyMap.put(lab, labCopy);

                // Both the proportional and the constant offsets are carried over, and
                // restoreGraph writes the same four values back after the layout.
                labCopy.setLocalOffset(lab.getProportionalOffsetX(),
                        lab.getProportionalOffsetY(),
                        lab.getLocalConstantOffsetX(),
                        lab.getLocalConstantOffsetY());

                labCopy.setLocalWidth(lab.getLocalWidth());
                labCopy.setLocalHeight(lab.getLocalHeight());
            }

            childGraph = node.getChildGraph();
            // An expanded node with a child graph gets a recursively copied child graph and is
            // expanded on the copy, so its size comes from that child graph. A collapsed node
            // keeps its explicit size and original size, and its child graph is not copied or laid
            // out.
            if (childGraph != null && node.isExpanded()) {
                childGraphCopy = copyGraph(childGraph, managerCopy);
                copyMap.put(childGraph, childGraphCopy);
                nodeCopy.setChildGraph(childGraphCopy);
                TSNestingManager.expand(nodeCopy);
            } else {
                nodeCopy.setLocalWidth(node.getLocalWidth());
                nodeCopy.setLocalHeight(node.getLocalHeight());
                nodeCopy.setOriginalSize
                        (node.getOriginalSize());
            }

            // The center is set after expansion, so the copy ends up at the original position
            // whichever way its size was set.
            nodeCopy.setLocalCenterX(node.getLocalCenterX());
            nodeCopy.setLocalCenterY(node.getLocalCenterY());

            // The child graph copy takes the original child graph's transform again, now that the
            // node's center is in place.
            if (nodeCopy.isExpanded()) {
                nodeCopy.getChildGraph().updateTransform
                        (node.getChildGraph().getTransform());
            }
        }
        // end nodeIter while;

        Iterator edgeIter = graph.edges().iterator();

        TSDEdge oldEdge = null;
        // Edges are copied after all nodes of this graph, so both end nodes are already in copyMap
        // when addEdge looks them up.
        while (edgeIter.hasNext()) {
            oldEdge = (TSDEdge) edgeIter.next();
            edgeCopy = graphCopy.addEdge((TSDNode) copyMap.get(oldEdge.getSourceNode()),
                    (TSDNode) copyMap.get(oldEdge.getTargetNode()));
            copyMap.put(oldEdge, edgeCopy);
            copyEdge(oldEdge, edgeCopy);
        }

        TSGraphManager managerCopy2 = graphCopy.getOwnerGraphManager();

        // copy the viewable intergraph edges.
        edgeIter = getIntergraphEdgesOf(graph).iterator();
        TSDEdge intergraphEdgeCopy = null;

        // Only intergraph edges whose transform graph is this graph are copied, and only viewable
        // ones. restoreGraph applies the same test, so no unmapped intergraph edge is restored.
        while (edgeIter.hasNext()) {
            oldEdge = (TSDEdge) edgeIter.next();
            if (oldEdge.isViewable() == true) {
                intergraphEdgeCopy = (TSDEdge) managerCopy2.addEdge((TSDNode) copyMap.get(oldEdge.getSourceNode()),
                        (TSDNode) copyMap.get(oldEdge.getTargetNode()));
                copyMap.put(oldEdge, intergraphEdgeCopy);
                copyEdge(oldEdge, intergraphEdgeCopy);
            }
        }

        // Graph-level properties are copied last, so graph constraints can be remapped onto every
        // node and edge of this graph and of its expanded child graphs.
        copyGraphAttributes(graph, graphCopy);

        // Local bounds are copied last, after all nodes and edges have been added.
        graphCopy.setLocalBounds(graph.getLocalBounds());

        return graphCopy;
    }


    /**
     * Copies tailor properties, end connectors, bend points and labels of one edge onto its
     * already created copy. The end connectors are looked up in copyMap, so they must have been
     * copied with their nodes.
     */
    private void copyEdge(TSDEdge edge, TSDEdge edgeCopy) {
        copyTailorProperties(edge, edgeCopy);

        TSDGraphManager ownerManager = (TSDGraphManager) ((TSDGraph) edge.getOwnerGraph()).getOwnerGraphManager();

        edgeCopy.setSourceConnector
                ((TSConnector)
                        copyMap.get(edge.getSourceConnector()));
        edgeCopy.setTargetConnector
                ((TSConnector)
                        copyMap.get(edge.getTargetConnector()));

        // connectors are already copied - now we need to do the path nodes.
        TSGNode nextNode;

        // Bends are read by walking the original's segment chain: start at the target node of the
        // source segment and follow each bend's out-edge, once per path node.
        int count = 0;
        int pathCount = edge.numberOfPathNodes();

        TSEdge seg = edge.getSourceEdge();
        nextNode = (TSGNode) seg.getTargetNode();

        TSConstPoint point = null;
        while (count < pathCount) {
            count++;
            point = nextNode.getLocalCenter();
            // Each point is inserted before the copy's target segment, which keeps the order. For
            // example, bends A then B give A inserted before the target, then B inserted between A
            // and the target.
            edgeCopy.addLocalPathNode
                    (edgeCopy.getTargetEdge(), point);
            nextNode = (TSGNode) nextNode.outEdge().getTargetNode();
        }

        Iterator labelIter = edge.labels().iterator();
        TSEdgeLabel lab = null;
        TSEdgeLabel labCopy = null;
        while (labelIter.hasNext()) {
            lab = (TSEdgeLabel) labelIter.next();
            labCopy = edgeCopy.addLabel();
            copyTailorProperties(lab, labCopy);

            copyMap.put(lab, labCopy);

            // Edge labels carry a plain local offset and a distance from the source, unlike node
            // labels, which carry proportional and constant parts.
            labCopy.setLocalOffset(lab.getLocalOffsetX(),
                    lab.getLocalOffsetY());
            labCopy.setDistanceFromSource(lab.getDistanceFromSource());
            labCopy.setLocalWidth(lab.getLocalWidth());
            labCopy.setLocalHeight(lab.getLocalHeight());
        }
    }


    private void restoreLayout(TSDGraphManager manager) {
        restoreGraph(manager.getMainDisplayGraph());
    }


    /**
     * Mirrors copyGraph over the original graph, pulling each value from its copy through copyMap.
     * Child graphs are entered only through expanded nodes, which are exactly the ones whose child
     * graphs were copied.
     */
    private void restoreGraph(TSDGraph graph) {
        Iterator nodeIter = graph.nodes().iterator();

        TSDNode node = null;
        TSDNode nodeCopy = null;
        while (nodeIter.hasNext()) {
            node = (TSDNode) nodeIter.next();
            nodeCopy = (TSDNode) copyMap.get(node);

            // An expanded node's size follows its restored child graph, so only collapsed nodes
            // take width and height from the copy.
            if (node.isExpanded()) {
                restoreGraph(node.getChildGraph());
            } else {
                node.setLocalWidth(nodeCopy.getLocalWidth());
                node.setLocalHeight(nodeCopy.getLocalHeight());
            }

            // The center is written for every node, expanded or not.
            node.setLocalCenter(nodeCopy.getLocalCenter());

            // The post-layout level number computed on the copy is passed to the original only
            // when the layout set it.
            TSTailorProperty tailorProperty =
                    nodeCopy.getTailorProperty(
                            TSTailorProperties.HIERARCHICAL_NODE_ACTUAL_LEVEL_NUMBER_POST_LAYOUT);

            if (tailorProperty != null) {
                node.setTailorProperty(tailorProperty);
            }

            Iterator connIter = node.connectors().iterator();
            TSConnector conn = null;
            TSConnector connCopy = null;
            TSConnector defaultConnector =
                    node.getDefaultConnector();

            while (connIter.hasNext()) {
                conn = (TSConnector) connIter.next();
                // Only specified, non-default connectors are updated in place here. Unspecified
                // connectors are discarded or recreated per edge in restoreEdge.
                if (conn != defaultConnector &&
                        conn.isSpecified()) {
                    connCopy = (TSConnector) copyMap.get(conn);
                    conn.setLocalConstantXOffset
                            (connCopy.getLocalConstantXOffset());
                    conn.setLocalConstantYOffset
                            (connCopy.getLocalConstantYOffset());
                    conn.setProportionalXOffset
                            (connCopy.getProportionalXOffset());
                    conn.setProportionalYOffset
                            (connCopy.getProportionalYOffset());
                }
            }

            // Only offsets come back from node labels; label sizes stay as they were on the
            // original.
            Iterator labelIter = node.labels().iterator();
            TSNodeLabel lab = null;
            TSNodeLabel labCopy = null;
            while (labelIter.hasNext()) {
                lab = (TSNodeLabel) labelIter.next();
                labCopy = (TSNodeLabel) copyMap.get(lab);

                lab.setLocalOffset(labCopy.getProportionalOffsetX(),
                        labCopy.getProportionalOffsetY(),
                        labCopy.getLocalConstantOffsetX(),
                        labCopy.getLocalConstantOffsetY());
            }
        }

        // Edges are restored after all nodes, because restoreEdge adds connectors to the end nodes
        // and reads bends from the copy.
        Iterator edgeIter = graph.edges().iterator();

        while (edgeIter.hasNext()) {
            TSDEdge edge = (TSDEdge) edgeIter.next();
            restoreEdge(edge);
        }

        // restore the viewable intergraph edges.
        edgeIter = getIntergraphEdgesOf(graph).iterator();

        // Uses the same viewable test as copyGraph, so each intergraph edge restored here has a
        // copy.
        while (edgeIter.hasNext()) {
            TSDEdge edge = (TSDEdge) edgeIter.next();
            if (edge.isViewable() == true) {
                restoreEdge(edge);
            }
        }

        // need to update whether or not Constraints get fulfilled.
        updateConstraintFulfillment(graph);

        // The tailor comes back from this graph's copy, so any margin change made during the
        // layout reaches the original.
        TSGraphTailor copiedTailor =
                ((TSDGraph) copyMap.get(graph)).getTailor();
        graph.getTailor().copy(copiedTailor);

        graph.updateBounds();
    }


    /**
     * Rebuilds the original edge's connectors and bends from its copy. First, unspecified
     * connectors that are not the default are discarded. Then a new unspecified, movable connector
     * is added wherever the copy ended on a connector of that kind.
     */
    private void restoreEdge(TSDEdge edge) {
        TSDEdge edgeCopy = (TSDEdge) copyMap.get(edge);

        // connectors and end nodes of the original edge
        TSConnector sourceConnector = edge.getSourceConnector();
        TSConnector targetConnector = edge.getTargetConnector();
        TSDNode sourceNode = (TSDNode) edge.getSourceNode();
        TSDNode targetNode = (TSDNode) edge.getTargetNode();

        // connectors and end nodes of the copied edge
        TSConnector copySourceConnector = edgeCopy.getSourceConnector();
        TSConnector copyTargetConnector = edgeCopy.getTargetConnector();
        TSDNode copySourceNode = (TSDNode) edgeCopy.getSourceNode();
        TSDNode copyTargetNode = (TSDNode) edgeCopy.getTargetNode();

        TSDGraphManager manager =
                (TSDGraphManager) ((TSDGraph) edge.getOwnerGraph()).getOwnerGraphManager();

        // copy the connectors first.
        if (!sourceConnector.isSpecified()) {
            // reset if inserted connectors
            if (sourceConnector != sourceNode.getDefaultConnector()) {
                // Unspecified non-default connectors on the original are dropped and the edge is
                // moved back to the node's default connector before the copy's connector is
                // examined.
                sourceNode.discard(sourceConnector);
                edge.setSourceConnector(sourceNode.getDefaultConnector());
            }
        }
        if (!copySourceConnector.isSpecified()) {
            // For example, if the layout gave the copy a new source connector at proportional
            // offset (0.5, 0), the original node gets a fresh connector with that offset. A later
            // layout would discard that connector again at the step above.
            if (copySourceConnector != copySourceNode.getDefaultConnector()) {
                sourceConnector = sourceNode.addConnector();
                sourceConnector.setSpecified(false);
                sourceConnector.setMovable(true);
                edge.setSourceConnector(sourceConnector);
                sourceConnector.setLocalConstantXOffset
                        (copySourceConnector.getLocalConstantXOffset());
                sourceConnector.setLocalConstantYOffset
                        (copySourceConnector.getLocalConstantYOffset());
                sourceConnector.setProportionalXOffset
                        (copySourceConnector.getProportionalXOffset());
                sourceConnector.setProportionalYOffset
                        (copySourceConnector.getProportionalYOffset());
            }
        }

        // The target end follows the same two steps as the source end, against the target node and
        // its default connector.
        if (!targetConnector.isSpecified()) {
            // reset if inserted connectors
            if (targetConnector != targetNode.getDefaultConnector()) {
                targetNode.discard(targetConnector);
                edge.setTargetConnector(targetNode.getDefaultConnector());
            }
        }

        if (!copyTargetConnector.isSpecified()) {
            if (copyTargetConnector != copyTargetNode.getDefaultConnector()) {
                targetConnector = targetNode.addConnector();
                targetConnector.setSpecified(false);
                targetConnector.setMovable(true);
                edge.setTargetConnector(targetConnector);
                targetConnector.setLocalConstantXOffset
                        (copyTargetConnector.getLocalConstantXOffset());
                targetConnector.setLocalConstantYOffset
                        (copyTargetConnector.getLocalConstantYOffset());
                targetConnector.setProportionalXOffset
                        (copyTargetConnector.getProportionalXOffset());
                targetConnector.setProportionalYOffset
                        (copyTargetConnector.getProportionalYOffset());
            }
        }

        // add the nodePath nodes.
        TSGNode nextNode;
        int count = 0;
        int pathCount = edgeCopy.numberOfPathNodes();

        TSEdge seg = edgeCopy.getSourceEdge();
        nextNode = (TSGNode) seg.getTargetNode();
        TSConstPoint point = null;

        // All existing bends of the original are removed first, so the rebuilt chain holds exactly
        // the copy's bends in the copy's order.
        edge.discardAllPathNodes();
        // Same walk as in copyEdge, now reading from the copy and inserting each point before the
        // original's target segment.
        while (count < pathCount) {
            count++;
            point = nextNode.getLocalCenter();
            edge.addLocalPathNode(
                    edge.getTargetEdge(), point);
            nextNode = (TSGNode) nextNode.outEdge().getTargetNode();
        }

        Iterator labelIter = edge.labels().iterator();
        TSEdgeLabel lab = null;
        TSEdgeLabel labCopy = null;

        // Offsets and distance from source are copied back. Label sizes on the original are left
        // as they were.
        while (labelIter.hasNext()) {
            lab = (TSEdgeLabel) labelIter.next();
            labCopy = (TSEdgeLabel) copyMap.get(lab);

            lab.setLocalOffset(labCopy.getLocalOffsetX(),
                    labCopy.getLocalOffsetY());
            lab.setDistanceFromSource(labCopy.getDistanceFromSource());
        }
    }


    private void splitConnectedComponents(TSDGraph graph) {
        // Intergraph edges in this graph's transform lose their bends and have unspecified
        // connectors reset before the split, whether or not detection turns out to be on.
        resetEdges(graph);

        configureDisconnectedDetection(graph);

        // Styles other than hierarchical always detect. Hierarchical detects only when its
        // property allows it and no blocking constraint is set.
        if (detectDisconnected) {
            // only perform detection if "Detect Disconnected" is true.
            // need to use these for re-constructing.
            savedNodes = graph.nodes().toArray();
            // The arrays are taken before the search empties the graph, and compactComponents
            // later uses them to move everything back.
            savedEdges = graph.edges().toArray();

            TSDList que = new TSDList();
            TSDGraph con;
            TSDGraphManager manager =
                    (TSDGraphManager) graph.getOwnerGraphManager();
            Iterator intergraphIter;
            List list;
            TSEdge edge;
            TSNode node, nextNode, parent;

            // Visited flags mark nodes already queued, so each node enters exactly one component's
            // queue.
            graph.setAllNodesVisited(false);

            // Each pass starts a new component from whichever node is first in graph, and stops
            // once graph has no nodes left. For example, nodes a-b joined by an edge plus an
            // isolated c give two components, {a, b} and {c}.
            while (graph.numberOfNodes() > 0) {
                node = (TSDNode) graph.nodes().get(0);

                try {
                    con = (TSDGraph) manager.addGraph();
                } catch (Throwable e) {
                    con = null;
                }
                con.setBoundsUpdatingEnabled(false);
                con.setGeometryChangeNotified(false);

                connectedGraphs.add(con);
                // Every component takes the graph's style and tailor properties. Since cloning is
                // off here, its constraints are the same objects as the graph's.
                copyGraphAttributes(graph, con);

                que.add(node);
                node.setVisited(true);

                while (!que.isEmpty()) {
                    node = (TSDNode) que.get(0);

                    list = node.inEdges();
                    // The loop always takes the head of the live edge list and ends only because
                    // removing the edge from graph takes it out of that list.
                    while (!list.isEmpty()) {
                        edge = (TSDEdge) list.get(0);
                        nextNode = edge.getSourceNode();

                        // The far end is taken whichever direction the edge runs. For a self-loop
                        // both ends are this node, which is already visited.
                        if (nextNode == node) {
                            nextNode = edge.getTargetNode();
                        }

                        // An edge moves into the component the first time either end is processed,
                        // so it cannot be moved twice.
                        graph.remove(edge);
                        con.insert(edge);

                        if (!nextNode.isVisited()) {
                            nextNode.setVisited(true);
                            que.add(nextNode);
                        }
                    }

                    list = node.outEdges();
                    while (!list.isEmpty()) {
                        edge = (TSDEdge) list.get(0);
                        nextNode = edge.getSourceNode();

                        if (nextNode == node) {
                            nextNode = edge.getTargetNode();
                        }

                        graph.remove(edge);
                        con.insert(edge);

                        if (!nextNode.isVisited()) {
                            nextNode.setVisited(true);
                            que.add(nextNode);
                        }
                    }

                    // Intergraph edges at this node do not sit in graph. Each is stood in for by
                    // an edge between this node and the expanded ancestor, at this graph's level,
                    // of the edge's other end.
                    list = node.buildIncidentIntergraphEdgeList(true, false,
                            false, true);

                    intergraphIter = list.iterator();

                    boolean inverse = true;
                    while (intergraphIter.hasNext()) {
                        edge = (TSDEdge) intergraphIter.next();

                        // we need to make parent a node on the current graph.
                        // therefore, we need to make it be either a parent on
                        // this level of the hierarchy
                        // or the current node.
                        parent = TSNestingManager.getExpandedParentOf
                                (graph,
                                        (TSDNode) edge.getSourceNode());

                        inverse = false;
                        // The source end's ancestor is tried first. If that ancestor is this node
                        // itself, the target end's ancestor is used, and inverse records that the
                        // edge now runs outward from this node.
                        if (parent == node) {
                            parent = TSNestingManager.getExpandedParentOf
                                    (graph,
                                            (TSDNode) edge.getTargetNode());
                            inverse = true;
                        }

                        if (parent != null) {
                            if (inverse) {
                                if (!hasDisconnectedEdge(con, node,
                                        parent)) {
                                    con.addEdge(node, parent);
                                }
                            } else {
                                if (!hasDisconnectedEdge(con, parent,
                                        node)) {
                                    con.addEdge(parent, node);
                                }
                            }

                            // The ancestor joins the search, so nodes linked only through nested
                            // content land in the same component.
                            if (!parent.isVisited()) {
                                parent.setVisited(true);
                                que.add(parent);
                            }
                        }
                    }

                    // The node leaves graph only after all of its edges have been handled, which
                    // keeps its edge lists reachable during the loops above.
                    que.remove(node);
                    graph.remove(node);
                    con.insert(node);
                }
            }

            // merge components that share constraints before the bounds are recorded.
            String style = graph.getLayoutStyle();
            // Merging happens before the bounds array is built, so the array length matches the
            // number of components left.
            if (style.equalsIgnoreCase("hierarchical")) {
                mergeHierarchicalComponents();
            } else if (style.equalsIgnoreCase("symmetric")) {
                mergeSymmetricComponents();
            }

            // perform this once all of the connected components have been created.
            componentBounds = new TSRect[connectedGraphs.size()];
            int i = 0;
            for (java.util.Iterator iter = connectedGraphs.iterator();
                 iter.hasNext(); ) {
                con = (TSDGraph) iter.next();

                // make sure bounds are updated for packing.
                con.updateBounds();
                // Each rectangle is a new TSRect built from the component's bounds, so later edits
                // to the array do not touch the graph.
                componentBounds[i++] = new TSRect(con.getBounds());
            }

        } else {
            // With detection off, the graph itself is the single component and the saved arrays
            // are not refilled.
            connectedGraphs.add(graph);
        }
    }


    private void resetEdges(TSDGraph graph) {
        // called only by layout method.
        List intergraphEdges =
                getIntergraphEdgesOf(graph);
        for (java.util.Iterator iterator = intergraphEdges.iterator();
             iterator.hasNext(); ) {
            // Covers only intergraph edges whose transform graph is this graph.
            resetEdgeConnectors((TSDEdge) iterator.next());
        }
    }


    private boolean hasDisconnectedEdge(TSGraph graph, TSNode sNode,
                                        TSNode tNode) {
        // whether the graph already has a disconnected edge from sNode to tNode.
        for (java.util.Iterator i = graph.disconnectedEdges().iterator();
             i.hasNext(); ) {
            TSEdge e = (TSEdge) i.next();
            // Direction matters: an edge b to a does not count as an edge a to b.
            if (e.getSourceNode() == sNode && e.getTargetNode() == tNode) {
                return true;
            }
        }
        return false;
    }


    private void resetEdgeConnectors(TSDEdge edge) {
        TSConnector defaultConnector = null;


        // Every bend is removed, whether or not the connectors are specified.
        edge.discardAllPathNodes();

        TSConnector sourceConnector = edge.getSourceConnector();
        TSConnector targetConnector = edge.getTargetConnector();

        // An unspecified connector takes all four offsets of its node's default connector, so it
        // sits where the default does. Specified connectors keep their offsets.
        if (!sourceConnector.isSpecified()) {
            defaultConnector = ((TSDNode) edge.getSourceNode()).getDefaultConnector();
            sourceConnector.setProportionalXOffset(defaultConnector.getProportionalXOffset());
            sourceConnector.setProportionalYOffset(defaultConnector.getProportionalYOffset());
            sourceConnector.setLocalConstantXOffset(defaultConnector.getLocalConstantXOffset());
            sourceConnector.setLocalConstantYOffset(defaultConnector.getLocalConstantYOffset());
        }

        if (!targetConnector.isSpecified()) {
            defaultConnector = ((TSDNode) edge.getTargetNode()).getDefaultConnector();
            targetConnector.setProportionalXOffset(defaultConnector.getProportionalXOffset());
            targetConnector.setProportionalYOffset(defaultConnector.getProportionalYOffset());
            targetConnector.setLocalConstantXOffset(defaultConnector.getLocalConstantXOffset());
            targetConnector.setLocalConstantYOffset(defaultConnector.getLocalConstantYOffset());
        }
    }


    /**
     * Components carry the graph's constraints from splitting. Each component repeatedly absorbs
     * any other component that owns an object named together with one of its own in a constraint,
     * until none is found.
     */
    private void mergeHierarchicalComponents() {
        // merge the components that are linked by constraints.
        Vector toMerge = new Vector();
        TSDGraph con = null;

        for (java.util.Iterator iterator = connectedGraphs.iterator();
             iterator.hasNext(); ) {
            con = (TSDGraph) iterator.next();
            TSDGraph found;
            // For example, a constraint listing node x in C1 and node y in C3 moves C3's nodes
            // into C1, and the next search from C1 goes on to other constraints.
            do {
                found = findConstraintComponent(con);
                if (found != null) {
                    // add to the list to merge.
                    moveContentsInto(con, found);
                    // The absorbed component loses its properties. When the outer loop reaches it
                    // later, it has no constraints, so findConstraintComponent returns null and
                    // nothing is merged back.
                    found.removeAllTailorProperties();
                    toMerge.add(found);
                }
            } while (found != null);
        }


        // discard the merged components.
        Iterator mergedIter = toMerge.iterator();
        // Removal waits until the iteration is over, because connectedGraphs cannot change while
        // its iterator is in use.
        while (mergedIter.hasNext()) {
            con = (TSDGraph) mergedIter.next();
            connectedGraphs.remove(con);
            ((TSDGraphManager) con.getOwnerGraphManager()).remove(con);
        }

        // loop through the rest of the graphs.  Remove all non-relational
        // constraints.
        Iterator iter = connectedGraphs.iterator();
        // Each remaining component keeps only the list constraints that name at least one of its
        // own objects.
        while (iter.hasNext()) {
            con = (TSDGraph) iter.next();
            pruneConstraints(con);
        }
    }


    /**
     * The first argument receives and the second is emptied. Nodes move first, then whatever is
     * left in the source's disconnected edges. Each loop ends only because removal shrinks the
     * live list.
     */
    private void moveContentsInto(TSDGraph graph, TSDGraph con) {
        List list = con.nodes();
        TSDEdge edge;
        TSDNode node;

        while (!list.isEmpty()) {
            node = (TSDNode) list.get(0);
            con.remove(node);
            graph.insert(node);
        }

        list = con.disconnectedEdges();
        while (!list.isEmpty()) {
            edge = (TSDEdge) list.get(0);
            con.remove(edge);
            graph.insert(edge);
        }
    }


    /**
     * Only node-list, two-node-list and edge-list constraints can link components; one-node
     * constraints are ignored here. The first other component found is returned.
     */
    private TSDGraph findConstraintComponent(TSDGraph graph) {
        Iterator iter = null;
        List list = null;
        TSTailorMap map = graph.getTailorMap();
        if (map != null) {
            list = map.toList();
        }
        if (list != null) {
            TSTailorProperty property = null;
            iter = list.iterator();
            while (iter.hasNext()) {
                property = (TSTailorProperty) iter.next();
                if (property instanceof TSLayoutConstraintProperty) {
                    if (property instanceof TSHasOneNodeListConstraint) {
                        List nodeList =
                                ((TSHasOneNodeListConstraint) property).getList();
                        if (anyOwnedBy(nodeList, graph)) {
                            TSDGraph con = findOwnerGraph(nodeList, graph);
                            if (con != null) {
                                return con;
                            }
                        }
                    } else if (property instanceof TSHasTwoNodeListsConstraint) {
                        List firstList =
                                ((TSHasTwoNodeListsConstraint) property).getFirstList();
                        List secondList =
                                ((TSHasTwoNodeListsConstraint) property).getSecondList();
                        // A two-list constraint counts if either list has an object in this graph.
                        // The first list is then searched for another component before the second.
                        if (anyOwnedBy(firstList, graph) ||
                                anyOwnedBy(secondList, graph)) {
                            TSDGraph con = findOwnerGraph(firstList, graph);
                            if (con != null) {
                                return con;
                            }
                            con = findOwnerGraph(secondList, graph);
                            if (con != null) {
                                return con;
                            }
                        }
                    } else if (property instanceof TSHasOneEdgeListConstraint) {
                        List edgeList =
                                ((TSHasOneEdgeListConstraint) property).getList();
                        if (anyOwnedBy(edgeList, graph)) {
                            TSDGraph con = findOwnerGraph(edgeList, graph);
                            if (con != null) {
                                return con;
                            }
                        }
                    }
                }
            }
        }
        return null;
    }


    private void pruneConstraints(TSDGraph graph) {
        List bads = new Vector();
        // A component with no tailor map has nothing to prune.
        if (graph.getTailorMap() == null) {
            return;
        }
        List list = graph.getTailorMap().toList();
        Iterator iter = list.iterator();
        TSTailorProperty property = null;
        while (iter.hasNext()) {
            property = (TSTailorProperty) iter.next();
            List l1 = null;
            List l2 = null;

            if (property instanceof TSHasOneNodeListConstraint) {
                l1 = ((TSHasOneNodeListConstraint) property).getList();
            } else if (property instanceof TSHasTwoNodeListsConstraint) {
                l1 = ((TSHasTwoNodeListsConstraint) property).getFirstList();
                l2 = ((TSHasTwoNodeListsConstraint) property).getSecondList();
            } else if (property instanceof TSHasOneEdgeListConstraint) {
                l1 = ((TSHasOneEdgeListConstraint) property).getList();
            }

            // Properties without object lists are always kept. A list constraint is dropped when
            // neither list names an object owned by this graph. For example, a two-list constraint
            // with its first list in C2 and second in C1 stays in both.
            if (l1 != null) {
                if (!anyOwnedBy(l1, graph) &&
                        !anyOwnedBy(l2, graph)) {
                    bads.add(property);
                }
            }
        }
        // Removal is deferred until after the scan over the map's list.
        TSTailorMap map = graph.getTailorMap();
        iter = bads.iterator();
        while (iter.hasNext()) {
            property = (TSTailorProperty) iter.next();
            map.removeTailorProperty(property);
        }
    }


    /**
     * Returns the owner of the first owned object that is another component than graph. Unowned
     * objects and objects of other graphs are skipped.
     */
    private TSDGraph findOwnerGraph(List list, TSDGraph graph) {
        TSGraphObject obj = null;
        Iterator iter = list.iterator();
        while (iter.hasNext()) {
            obj = (TSGraphObject) iter.next();
            if (obj.isOwned()) {
                TSGraphObject owner = (obj).getOwner();
                // Only owners still in connectedGraphs count, so a component already merged away
                // and removed from the list is never returned.
                if (owner != graph && connectedGraphs.contains(owner)) {
                    return (TSDGraph) owner;
                }
            }
        }
        return null;
    }


    /**
     * A null list counts as not owned, which covers the missing second list when pruneConstraints
     * checks one-list constraints.
     */
    private boolean anyOwnedBy(List list, TSDGraph graph) {
        if (list == null) {
            return false;
        }
        TSGraphObject object = null;
        Iterator iter = list.iterator();

        while (iter.hasNext()) {
            object = (TSGraphObject) iter.next();
            // The owner is compared by reference, so an object inside a nested graph of this
            // component is owned by that nested graph and does not count.
            if (object.isOwned() && object.getOwner() == graph) {
                return true;
            }
        }
        return false;
    }


    /**
     * Unlike the hierarchical merge, every component with a constrained node is folded into the
     * first such component, whether or not the constraints refer to each other, and no properties
     * are pruned or removed.
     */
    private void mergeSymmetricComponents() {
        // combine each constrained component into the first one.
        Vector toMerge = new Vector();
        TSDGraph con = null;
        TSDGraph constrainedGraph = null;

        for (java.util.Iterator iterator = connectedGraphs.iterator();
             iterator.hasNext(); ) {
            con = (TSDGraph) iterator.next();
            // One CONSTRAINTS message is added for each constrained component. For example, with
            // C2 and C4 constrained and C1 and C3 not, C4's content moves into C2 and two messages
            // are added.
            if (hasSymmetricConstraint(con)) {
                LayoutMessages.add(LayoutMessages.CONSTRAINTS);
                if (constrainedGraph == null) {
                    constrainedGraph = con;
                } else {
                    // add to the list to merge.
                    moveContentsInto(constrainedGraph, con);
                    toMerge.add(con);
                }
            }
        }

        // discard the merged components.
        Iterator mergedIter = toMerge.iterator();
        while (mergedIter.hasNext()) {
            con = (TSDGraph) mergedIter.next();
            connectedGraphs.remove(con);
            ((TSDGraphManager) con.getOwnerGraphManager()).remove(con);
        }
    }


    private boolean hasSymmetricConstraint(TSDGraph graph) {
        TSTailorProperty prop;

        for (Iterator i = graph.nodes().iterator(); i.hasNext(); ) {
            prop = ((TSDNode) i.next()).getTailorProperty(
                    TSTailorProperties.SYMMETRIC_NODE_CONSTRAINED);

            if (prop != null) {
                // The property is cast to a boolean layout property, and the first node whose
                // value is true ends the search.
                if (((TSBooleanLayoutProperty) prop)
                        .getCurrentValueAsBoolean()) {
                    return true;
                }
            }
        }

        return false;
    }


    /**
     * Packs the laid-out components, when needed, and then moves every saved node and edge back
     * into graph. The second step runs even when no packing happens.
     */
    private void compactComponents(TSDGraph graph) {
        // this routine performs the pack of all of the graphs.

        boolean incrementalLayout = isIncrementalComponentsLayout(graph);
        double componentSpacing = getComponentConstantSpacing(graph);
        double componentPropSpacing = TSProperties.getValue(graph,
                TSTailorProperties.COMPONENTS_PROPORTIONAL_SPACING);
        double aspectRatio = TSProperties.getValue(graph,
                TSTailorProperties.SPECIFIED_ASPECT_RATIO);

        ComponentPacker packer;
        boolean detectDisconnectedNodes =
                TSProperties.getValue(graph, TSTailorProperties.DETECT_DISCONNECTED_NODES);
        double disconnectedNodeSpacing =
                TSProperties.getValue(graph, TSTailorProperties.DISCONNECTED_NODES_CONSTANT_SPACING);
        double disconnectedNodePropSpacing =
                TSProperties.getValue(graph, TSTailorProperties.DISCONNECTED_NODES_PROPORTIONAL_SPACING);

        if (needsCompaction) {
            // Single-node components are combined only in a non-incremental layout with the detect
            // disconnected nodes property on.
            if (detectDisconnectedNodes && !incrementalLayout) {
                // perform this conditionally
                mergeSingleNodeComponents(aspectRatio);
            }

            // The index walks connectedGraphs in step with componentBounds, whose order was set at
            // splitting.
            int i = 0;

            for (java.util.Iterator iter = connectedGraphs.iterator();
                 iter.hasNext(); ) {
                TSDGraph con = (TSDGraph) iter.next();

                TSConstRect bounds = con.getBounds();

                // replace the old maximum with the new calculate one.
                if (incrementalLayout) {
                    // In an incremental layout only the size of the rectangle recorded at
                    // splitting is replaced, so the packer starts from the earlier placement.
                    componentBounds[i].setSize(bounds.getSize());
                } else {
                    // In a global layout the rectangle is rebuilt from the component's current
                    // bounds.
                    componentBounds[i] = new TSRect(bounds);
                }
                i++;
            }


            // The fill-spaces switch comes from the incremental compaction property.
            boolean fillSpaces = isIncrementalCompaction(graph);
            packer = new ComponentPacker();
            packer.setDisconnectedNodeSpacing(disconnectedNodeSpacing, disconnectedNodePropSpacing);
            packer.pack(componentSpacing, componentPropSpacing, connectedGraphs,
                    incrementalLayout, componentBounds, aspectRatio, fillSpaces);
        }

        // Nodes are moved back before edges, so both ends of every edge already belong to graph
        // when the edge is inserted.
        for (int i = 0; i < savedNodes.length; i++) {
            TSDNode node = (TSDNode) savedNodes[i];
            ((TSDGraph) node.getOwner()).remove(node);
            graph.insert(node);

            // An expanded node moved between graphs has its nested graph's bounds recomputed.
            if (node.isExpanded()) {
                TSNestingManager.getNestedGraph(node).updateBounds();
            }
        }

        for (int i = 0; i < savedEdges.length; i++) {
            TSDEdge edge = (TSDEdge) savedEdges[i];
            ((TSDGraph) edge.getOwner()).remove(edge);
            graph.insert(edge);
        }
    }


    /**
     * Reads the constant spacing between components from the graph's properties.
     */
    private double getComponentConstantSpacing(TSDGraph graph) {
        return TSProperties.getValue(graph,
                TSTailorProperties.COMPONENTS_CONSTANT_SPACING);
    }


    /**
     * Tells the packer whether to fill gaps between components.
     */
    private boolean isIncrementalCompaction(TSDGraph graph) {
        return TSProperties.getValue(graph,
                TSTailorProperties.COMPONENTS_INCREMENTAL_COMPACTION);
    }


    /**
     * Read in layoutGraph for messages and in compactComponents to choose how bounds are refreshed
     * and packed.
     */
    private boolean isIncrementalComponentsLayout(TSDGraph graph) {
        return TSProperties.getValue(graph,
                TSTailorProperties.INCREMENTAL_COMPONENTS_LAYOUT);
    }


    /**
     * Used both when copying graphs and when creating components. Whether constraints are cloned
     * depends on cloningConstraints at the time of the call.
     */
    private void copyGraphAttributes(TSDGraph srcGraph, TSDGraph dstGraph) {
        dstGraph.setLayoutStyle(srcGraph.getLayoutStyle());
        copyTailorProperties(srcGraph, dstGraph);
    }


    private void copyTailorProperties(TSGraphObject src, TSGraphObject dst) {
        TSTailorMap map = src.getTailorMap();
        List propList = null;
        if (map != null) {
            propList = map.toList();
        }
        if (propList != null) {
            Iterator iter = null;
            TSTailorProperty old = null;
            TSLayoutConstraintProperty copy = null;

            iter = propList.iterator();
            while (iter.hasNext()) {
                old = (TSTailorProperty) iter.next();
                // Properties that are not constraints are set on the destination as the same
                // objects.
                if (!(old instanceof TSLayoutConstraintProperty)) {
                    dst.setTailorProperty(old);
                } else {
                    copy = copyConstraint(
                            (TSLayoutConstraintProperty) old);
                    // A constraint whose copy fails is left off the destination rather than set as
                    // null.
                    if (copy != null) {
                        dst.setTailorProperty(copy);
                    }
                }
            }
        }
    }


    /**
     * Only constraints in this object's own tailor map are updated; restoreGraph calls it for each
     * restored graph.
     */
    private void updateConstraintFulfillment(TSGraphObject object) {
        // take over the fulfillment state from the copied constraints.
        TSLayoutConstraintProperty constraintCopy;
        TSTailorMap map = object.getTailorMap();
        List propList = null;
        if (map != null) {
            propList = map.toList();
        }
        if (propList != null) {
            Iterator iter = null;
            TSTailorProperty old = null;

            iter = propList.iterator();
            while (iter.hasNext()) {
                old = (TSTailorProperty) iter.next();
                // An original constraint counts as fulfilled only if a mapped copy exists and
                // reports fulfilled, so a constraint with no copy is marked unfulfilled.
                if (old instanceof TSLayoutConstraintProperty) {
                    constraintCopy =
                            (TSLayoutConstraintProperty) copyMap.get(old);
                    ((TSLayoutConstraintProperty) old).setFulfilled
                            (constraintCopy != null && constraintCopy.isFulfilled());
                }
            }
        }
    }


    private TSLayoutConstraintProperty copyConstraint(TSLayoutConstraintProperty constraint) {
        // Outside copyManager the constraint itself is shared, with no remapping.
        if (!cloningConstraints) {
            return constraint;
        }

        TSLayoutConstraintProperty constraintCopy = null;
        boolean failure = false;

        try {
            // The copy is made through the class's no-argument constructor. If that fails, null is
            // returned and the caller drops the constraint.
            constraintCopy = (TSLayoutConstraintProperty) constraint.getClass().newInstance();
        } catch (Exception e) {
            return null;
        }
        // The mapping is stored before the fields are copied, so updateConstraintFulfillment can
        // find the copy later.
        copyMap.put(constraint, constraintCopy);

        // Each capability interface the constraint implements has its values copied separately, so
        // one constraint can receive several of these settings.
        if (constraint instanceof TSHasDistanceConstraint) {
            ((TSHasDistanceConstraint) constraintCopy).setDistance(
                    ((TSHasDistanceConstraint) constraint).getDistance());
        }

        if (constraint instanceof TSHasLevelConstraint) {
            ((TSHasLevelConstraint) constraintCopy).setLevel(
                    ((TSHasLevelConstraint) constraint).getLevel());
        }

        if (constraint instanceof TSHasLevelRangeConstraint) {
            ((TSHasLevelRangeConstraint) constraintCopy).setLevelRange(
                    ((TSHasLevelRangeConstraint) constraint).getLevelRange());
        }

        if (constraint instanceof TSHasPriorityConstraint) {
            ((TSHasPriorityConstraint) constraintCopy).setPriority(
                    ((TSHasPriorityConstraint) constraint).getPriority());
        }

        // hierarchical specific
        if (constraint instanceof TSLevelConstraint) {
            ((TSLevelConstraint) constraintCopy).setConstraintType(
                    ((TSLevelConstraint) constraint).getConstraintType());
        }

        if (constraint instanceof TSOrderConstraint) {
            ((TSOrderConstraint) constraintCopy).setConstraintType(
                    ((TSOrderConstraint) constraint).getConstraintType());
        }

        // need to remap the node and edges from the original graph to the
        // duplicate (new one in constraintCopy)
        if (constraint instanceof TSHasOneNodeConstraint) {
            // A one-node constraint whose node has no copy marks the whole copy as failed, and
            // null is returned.
            TSDNode node =
                    ((TSHasOneNodeConstraint) constraint).getNode();
            TSDNode nodeCopy = (TSDNode) copyMap.get(node);
            if (nodeCopy != null) {
                ((TSHasOneNodeConstraint) constraintCopy).setNode(nodeCopy);
            } else {
                failure = true;
            }
        }

        // List members without a copy are dropped silently. For example, a list [n1, n2, n3] where
        // n3 is not copied yet becomes [n1', n2'].
        if (constraint instanceof TSHasOneNodeListConstraint) {
            List nodes =
                    ((TSHasOneNodeListConstraint) constraint).getList();
            ((TSHasOneNodeListConstraint) constraintCopy).
                    setList(mapToCopies(nodes));
        }

        if (constraint instanceof TSHasTwoNodeListsConstraint) {
            List list1 =
                    ((TSHasTwoNodeListsConstraint) constraint).getFirstList();
            List newlist = mapToCopies(list1);
            ((TSHasTwoNodeListsConstraint) constraintCopy).setFirstList(newlist);

            list1 = ((TSHasTwoNodeListsConstraint) constraint).getSecondList();
            newlist = mapToCopies(list1);
            ((TSHasTwoNodeListsConstraint) constraintCopy).setSecondList(newlist);
        }

        if (constraint instanceof TSHasOneEdgeListConstraint) {
            List edges = ((TSHasOneEdgeListConstraint) constraint).getList();
            ((TSHasOneEdgeListConstraint) constraintCopy).setList
                    (mapToCopies(edges));
        }

        if (failure) {
            constraintCopy = null;
        }
        return constraintCopy;
    }


    /**
     * Keeps the input order, skips objects with no copy, and always returns a new list, which is
     * empty for an empty input.
     */
    private List mapToCopies(List old) {
        List copyList = new Vector();
        for (Object object : old) {
            Object copy = copyMap.get(object);
            if (copy != null) {
                copyList.add(copy);
            }
        }
        return copyList;
    }


    /**
     * Components with exactly one node and no edges are folded into the first of them, and their
     * graphs leave both the list and the manager. For example, four isolated nodes become one
     * component of four, and three graphs are removed.
     */
    private void mergeSingleNodeComponents(double aspectRatio) {
        TSDList list = new TSDList();
        TSDGraph mergedGraph = null;
        TSDNode node = null;
        TSGraph graph = null;

        Iterator iter = connectedGraphs.iterator();

        while (iter.hasNext()) {
            graph = (TSDGraph) iter.next();
            if (graph.numberOfNodes() == 1 &&
                    graph.numberOfEdges() == 0) {
                list.add(graph);
            }
        }

        // With no such component, or only one, there is nothing to combine.
        if (list.size() <= 1) {
            return;
        }

        // save the first graph, use it for merging.
        mergedGraph = (TSDGraph) list.get(0);
        list.remove(mergedGraph);

        iter = list.iterator();
        while (iter.hasNext()) {
            graph = (TSDGraph) iter.next();
            connectedGraphs.remove(graph);

            node = (TSDNode) graph.nodes().get(0);
            graph.remove(node);
            mergedGraph.insert(node);
            (graph.getOwnerGraphManager()).remove(graph);
        }

        // The combined nodes are then arranged as a block by the rectangle packer.
        spaceDisconnectedNodes(mergedGraph, aspectRatio);
    }


    /**
     * Packs one rectangle per node, then centers each node on its packed rectangle. This relies on
     * nodes() returning the same order in both loops.
     */
    private void spaceDisconnectedNodes(TSDGraph graph,
                                        double aspectRatio) {
        int count = graph.numberOfNodes();
        Iterator iter = graph.nodes().iterator();

        TSRect[] boxes = new TSRect[count];
        int i = 0;
        TSDNode node = null;

        while (iter.hasNext()) {
            node = (TSDNode) iter.next();
            boxes[i++] = new TSRect(node.getBounds());
        }


        double distance =
                TSProperties.getValue(graph, TSTailorProperties.DISCONNECTED_NODES_CONSTANT_SPACING);
        double propSep =
                TSProperties.getValue(graph, TSTailorProperties.DISCONNECTED_NODES_PROPORTIONAL_SPACING);
        // Uses the disconnected-node spacing properties of this graph and the aspect ratio passed
        // in by the caller.
        RectanglePacker.pack(distance, propSep, count,
                boxes, aspectRatio);

        iter = graph.nodes().iterator();
        i = 0;
        while (iter.hasNext()) {
            node = (TSDNode) iter.next();
            node.setCenter(boxes[i++].getCenter());
        }
        graph.updateBounds();
    }


    /**
     * Starts from true, so every style other than hierarchical detects components. For
     * hierarchical graphs the property can turn detection off, and so can certain graph-level
     * constraints.
     */
    private void configureDisconnectedDetection(TSDGraph graph) {
        // this routine resets detectDisconnected if necessary.

        detectDisconnected = true;

        if (!graph.getLayoutStyle().equalsIgnoreCase("hierarchical")) {
            // only set available for hierarchical layout
            return;
        }

        // From here on only hierarchical graphs are handled.
        detectDisconnected =
                TSProperties.getValue(graph, TSTailorProperties.DETECT_DISCONNECTED_COMPONENTS);

        // is it disabled?
        if (!detectDisconnected) {
            return;
        }

        // check if there are any problems with the constraints:

        TSTailorMap map = graph.getTailorMap();
        List list = null;

        if (map != null) {
            list = map.toList();
        }

        // Only the graph's own tailor map is checked, and the first blocking constraint found ends
        // the check.
        if (list != null) {
            TSTailorProperty property = null;

            for (java.util.Iterator i = list.iterator(); i.hasNext(); ) {
                property = (TSTailorProperty) i.next();
                if (property instanceof TSLevelConstraint) {
                    int type = ((TSLevelConstraint) property).getConstraintType();
                    // Level constraints of any type other than a level range or the same level
                    // turn detection off.
                    if (type != TSLevelConstraint.CONSTRAINT_LEVEL_RANGE &&
                            type != TSLevelConstraint.CONSTRAINT_IN_SAME_LEVEL) {
                        detectDisconnected = false;
                        return;
                    }
                }

                if (property instanceof TSOrderConstraint) {
                    int type =
                            ((TSOrderConstraint) property).getConstraintType();

                    // Which order-constraint types turn detection off depends on level
                    // orientation: leftmost and rightmost when vertical, topmost and bottommost
                    // otherwise.
                    if (isLevelOrientationVertical(graph)) {
                        if (type == TSOrderConstraint.CONSTRAINT_LEFTMOST ||
                                type == TSOrderConstraint.CONSTRAINT_RIGHTMOST) {
                            detectDisconnected = false;
                            return;
                        }
                    } else {
                        if (type == TSOrderConstraint.CONSTRAINT_TOPMOST ||
                                type == TSOrderConstraint.CONSTRAINT_BOTTOMMOST) {
                            detectDisconnected = false;
                            return;
                        }
                    }
                }
            }
        }
    }


    /**
     * Returns true only for orientation values 3 and 1; any other value counts as not vertical.
     */
    private boolean isLevelOrientationVertical(TSDGraph graph) {
        int orientation =
                TSProperties.getValue(graph, TSTailorProperties.HIERARCHICAL_LEVEL_ORIENTATION);
        return (orientation == 3 ||
                orientation == 1);
    }


    /**
     * Scans every intergraph edge of the whole manager on each call and returns a new list of
     * those whose transform graph is exactly this graph.
     */
    private List getIntergraphEdgesOf(TSDGraph graph) {
        List intergraphEdges = new TSGraphObjectList();
        TSDEdge intergraphEdge = null;

        Iterator iter = graph.getOwnerGraphManager().intergraphEdges().iterator();
        while (iter.hasNext()) {
            intergraphEdge = (TSDEdge) iter.next();
            if (intergraphEdge.getTransformGraph() == graph) {
                intergraphEdges.add(intergraphEdge);
            }
        }

        return intergraphEdges;
    }
}
