package com.ralrotro.layout.java.hierarchical.constraintcompatibility;

import com.ralrotro.graph.TSEdge;
import com.ralrotro.graph.TSGraph;
import com.ralrotro.graph.TSGraphManager;
import com.ralrotro.graph.TSNode;
import com.ralrotro.layout.java.hierarchical.LayoutConstraint;
import com.ralrotro.layout.java.hierarchical.OrderConstraint;
import com.ralrotro.layout.java.hierarchical.StraightEdgesConstraint;
import com.ralrotro.layout.java.hierarchical.ChainConstraint;
import com.ralrotro.layout.java.hierarchical.DistanceConstraint;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * This class maintains two graphs for checking for conflicts in the layout
 * constraint set, the primary graph and the secondary graph. All the layout
 * constraints are applied sequencially, one by one.  Before applying a
 * constraint, it's compatibility with already applied constraints is checked.
 * If incompatible constraints are detected, the constraint is not applied.
 * Otherwise, the constraint is applied and all graphs are updated accordingly.
 *
 */
public class CompatibilityGraphs {
    /**
     * The total number of the nodes.
     */
    private int nodeCount;

    /**
     * An array contains all the node groups, therefore the number of groups of
     * vertices is equal to the size of this array, while consequently each
     * element of this array is also an array containing the node indices of
     * the group.
     */
    protected int[] nodeGroups[];

    /**
     * A list containing all layout constraints.
     */
    private List constraints;

    /**
     * The i-th element of the array indexMap contains the vertex index from
     * the original graph.
     */
    private int[] indexMap;

    /**
     * The i-th element of the array groupIndex is the index of the group in the
     * <code>nodeGroups</code>. DO NOT CONFUSE with the index as in
     * indexMap !!!
     */
    private int[] groupIndex;

    /**
     * The primary graph maintains the conflicts between chains and hierarchical
     * order.
     */
    private TSGraph primaryGraph;

    /**
     * The primary nodes are a one-to-one map from the indices, in other words,
     * the i-th node corresponds to the vertex with index i in the original
     * graph. In our updating algorithm, nodes in the primary graph itself might
     * be deleted, but this array will remain intact.
     */
    private TSNode[] primaryNodes;

    /**
     * The secondary graph maintains conflicts between equivalence relations
     * among vertices (straight-line edges). We are concerned the acyclic
     * property of the graph.
     */
    private TSGraph secondaryGraph;

    /**
     * The secondary nodes are a one-to-one map from the indices, in other
     * words, the i-th node corresponds to the vertex with index i in the
     * original graph, but unlike the primary nodes, this one will trace the
     * current node by the utility object held by the node.
     */
    private TSNode[] secondaryNodes;

    /**
     * The array <code>grouped</code> indicates whether a vertex is contained
     * in some previously applied order constraint.
     */
    private boolean[] grouped;

    /**
     * Number of node groups.
     */
    private int groupCount;

    /**
     * An array used to store temporal information on the node groups.
     */
    private boolean[] groupSeen;

    /**
     * The list of edges added to the primary graph in applying the current
     * constraint.
     */
    private List addedPrimaryEdges;

    /**
     * The list of edges added to the secondary graph in applying the current
     * constraint.
     */
    private List addedSecondaryEdges;

    /**
     * The auxiliary node associated with the last hierarchical distance
     * constraint applied.
     */
    private TSNode auxPrimaryNode;

    /**
     * The auxiliary node in the secondary graph.
     */
    private TSNode auxSecondaryNode;

    /**
     * The list of merged nodes in the secondary graph in applying the current
     * constraint.
     */
    private List mergedNodes;

    /**
     * The list of nodes in the secondary graph that are visited by the merging
     * phase.
     */
    private List touchedNodes;


    /**
     * Each <code>StraightEdgesConstraint</code> in the <code>constraints</code>
     * should filter the nodes according to these keys.
     */
    private int[] xKeys;
    private int[] yKeys;

    /**
     * A map from key -> index of constraint.
     */
    private Map xIndex;
    private Map yIndex;

    /**
     * Sets up the different structures required for fast application and
     * undo of layout constraints.
     */
    public CompatibilityGraphs(final int nodeCount,
                               final int[][] nodeGroups,
                               final int[] xKeys,
                               final int[] yKeys,
                               final List constraints,
                               final int[] indexMap) {
        this.nodeCount = nodeCount;
        this.nodeGroups = nodeGroups;
        this.xKeys = xKeys;
        this.yKeys = yKeys;
        this.constraints = constraints;
        this.indexMap = indexMap;

        // getting the number of node groups
        groupCount = this.nodeGroups.length;

        // initializing groupIndex
        groupIndex = new int[nodeCount];
        // A node index listed in no group keeps group 0, and an index listed in several groups
        // takes the last group that lists it.
        for (int ii = 0; ii < groupCount; ++ii) {
            for (int jj = 0; jj < this.nodeGroups[ii].length; ++jj) {
                groupIndex[this.nodeGroups[ii][jj]] = ii;
            }
        }

        // initializing the primary graph and the primary nodes
        TSGraphManager gm = new TSGraphManager();
        primaryGraph = gm.addGraph();
        primaryNodes = new TSNode[this.nodeCount];

        // initializing the secondary graph, secondary nodes, and grouped
        secondaryGraph = gm.addGraph();
        // Several entries may point to the same node once nodes are merged; each index always maps
        // to the node that currently represents it.
        secondaryNodes = new TSNode[this.nodeCount];
        grouped = new boolean[this.nodeCount];

        addedPrimaryEdges = new LinkedList();
        addedSecondaryEdges = new LinkedList();
        touchedNodes = new LinkedList();
        mergedNodes = new LinkedList();

        groupSeen = new boolean[groupCount];
        xIndex = new HashMap();
        yIndex = new HashMap();
    }

    /**
     * Applies the constraints one by one, undoing those that would create
     * conflicts.
     */
    public void applyConstraints() {
        // Both graphs are rebuilt from scratch, so each constraint is tested only against
        // constraints accepted earlier in this same pass.
        resetGraphs();
        for (final Iterator ii = constraints.iterator(); ii.hasNext();) {
            // obtain the next constraint
            final LayoutConstraint currentConstraint = (LayoutConstraint)ii.next();
            // Cleared first, so a rejected constraint always reports not applied.
            currentConstraint.setApplied(false);

            // first check if the constraint can be applied
            if (!canApply(currentConstraint)) {
                // A constraint rejected here has changed nothing, so no undo is needed.
                continue;
            }

            // apply the constraint
            applyConstraint(currentConstraint);

            // check for cycles
            if (!isAcyclic()) {
                // Undo relies on the edge and node lists filled by applyConstraint for this same
                // constraint; they are reset on every apply, so only the latest constraint can be
                // undone.
                undoConstraint(currentConstraint);
            } else {
                currentConstraint.setApplied(true);
                if ((currentConstraint instanceof StraightEdgesConstraint) ||
                    (currentConstraint instanceof OrderConstraint)) {
                    // Only constraints that merge secondary nodes clear the disconnected edges
                    // after acceptance; chain and distance constraints skip this.
                    secondaryGraph.disconnectedEdges().clear();
                }
                if (currentConstraint instanceof StraightEdgesConstraint) {
                    // Keys are recorded only for accepted constraints, so checkNodeGroup compares
                    // only against applied straight-edge constraints.
                    recordIndices((StraightEdgesConstraint)currentConstraint);
                }
            }
        }
    }

    /**
     * Resets all the graphs used in the applying process to empty topology
     * and forgets the keys recorded in an earlier pass.
     */
    protected void resetGraphs() {
        primaryGraph.emptyTopology();
        secondaryGraph.emptyTopology();
        xIndex.clear();
        yIndex.clear();
        for (int ii = 0; ii < nodeCount; ++ii) {
            // for the primary graph and primary nodes
            final TSNode primaryNode = primaryGraph.addNode();
            primaryNodes[ii] = primaryNode;
            // Primary nodes carry an Integer index, while secondary nodes carry a List of indices
            // that grows as nodes merge.
            primaryNode.setUtilityObject(new Integer(ii));

            // for the secondary graph and secondary nodes
            final TSNode secondaryNode = secondaryGraph.addNode();
            final List indices = new LinkedList();
            indices.add(new Integer(ii));
            secondaryNode.setUtilityObject(indices);
            secondaryNodes[ii] = secondaryNode;
            grouped[ii] = false;
        }
    }

    /**
     * Checks if a constraint can be applied without creating conflicts.  For
     * those constraints for which a conflict is reported, we cannot immediately
     * conclude that they cannot be applied since some already applied
     * constraints might be less strict than the given constraint.  Keep in mind
     * that local search needs to find a "locally minimal" configuration such
     * that relaxing any selected constraint would immediate introduce cyclic
     * relation among nodes.
     */
    private boolean canApply(final LayoutConstraint constraint) {
        // Chain and distance constraints have no pre-check; only the cycle test after applying can
        // reject them.
        boolean checkSuccessful = true;
        if (constraint instanceof StraightEdgesConstraint) {
            checkSuccessful =
                checkNodeGroup((StraightEdgesConstraint)constraint);
        } else if (constraint instanceof OrderConstraint) {
            checkSuccessful =
                checkClusterConflicts((OrderConstraint)constraint);
        }
        // anything else is OK
        return checkSuccessful;
    }

    /**
     * Checks if the straight line edge constraint can be applied without
     * conflict.
     */
    private boolean checkNodeGroup(final StraightEdgesConstraint groupConstraint) {
        boolean checkSuccessful = true;

        // check conflicts in the group
        for (int ii = 0; ii < groupConstraint.groupNodeCount(); ++ii) {
            // if one of the vertices is already constrained, no compatible
            final int nodeIndex = indexMap[groupConstraint.groupNodeAt(ii)];
            // A node already fixed by an accepted order constraint cannot join a straight-edge
            // group.
            if (grouped[nodeIndex]) {
                checkSuccessful = false;
                break;
            }
        }

        if (checkSuccessful) {
            // make sure none of the other groups may be merged with the current
            // group
            if (!checkGroupConflicts(groupConstraint)) {
                checkSuccessful = false;
            }
        }

        // make sure that none of the constraints in the current group has
        // alternative compatible constraints.  Entire detection for cyclic is
        // not done at this moment.
        if (checkSuccessful) {
            for (int ii = 0;
                 ii < groupConstraint.constraintCount() && checkSuccessful; ++ii) {
                final int constraintIndex = groupConstraint.constraintIndexAt(ii);
                // Each x key and each y key may belong to only one accepted constraint index. A
                // different index with the same key rejects this group; the same index passes.
                final Integer recordedXIndex =
                    (Integer)xIndex.get(new Integer(xKeys[constraintIndex]));
                final Integer recordedYIndex =
                    (Integer)yIndex.get(new Integer(yKeys[constraintIndex]));
                if (recordedXIndex != null
                    && recordedXIndex.intValue() != constraintIndex) {
                    checkSuccessful = false;
                } else if (recordedYIndex != null
                    && recordedYIndex.intValue() != constraintIndex) {
                    checkSuccessful = false;
                }
            }
        }
        return checkSuccessful;
    }

    /**
     * Checks if any group will have two vertices after merging.
     */
    private boolean checkGroupConflicts(final StraightEdgesConstraint groupConstraint) {
        boolean checkSuccessful = true;
        for (int ii = 0; ii < groupCount; ++ii) {
            // groupSeen is shared scratch space, so it is cleared on every call.
            groupSeen[ii] = false;
        }
        for (int ii = 0; ii < groupConstraint.groupNodeCount(); ++ii) {
            int nodeIndex = indexMap[groupConstraint.groupNodeAt(ii)];
            TSNode node = secondaryNodes[nodeIndex];
            // The visited flag makes each secondary node count once even when several group
            // members already map to it.
            if (!node.isVisited()) {
                for (Iterator jj = ((List)node.getUtilityObject()).iterator();
                     jj.hasNext();) {
                    int currentIndex = ((Integer)jj.next()).intValue();
                    // Merging fails if the combined node would hold two indices of one group. For
                    // example, indices 2 and 5 both in group 0 fail here.
                    if (groupSeen[groupIndex[currentIndex]]) {
                        checkSuccessful = false;
                        break;
                    } else {
                        groupSeen[groupIndex[currentIndex]] = true;
                    }
                }
                node.setVisited(true);
            }
            if (!checkSuccessful) {
                break;
            }
        }
        // The visited flags are cleared for every group node, even after an early break, because
        // mergeNodes later treats visited nodes as merge members.
        for (int ii = 0; ii < groupConstraint.groupNodeCount(); ++ii) {
            int nodeIndex = indexMap[groupConstraint.groupNodeAt(ii)];
            secondaryNodes[nodeIndex].setVisited(false);
        }
        return checkSuccessful;
    }

    /**
     * Checks columns conflicts with the given <code>OrderConstraint</code>.
     */
    private boolean checkClusterConflicts(final OrderConstraint clusterConstraint) {
        boolean checkSuccessful = true;
        final List indexList = new LinkedList();
        for (int ii = 0; ii < clusterConstraint.clusterNodeCount(); ++ii) {
            indexList.add(new Integer(indexMap[clusterConstraint.clusterNodeAt(ii)]));
        }

        for (final Iterator groupIter = groupByIndex(indexList).iterator();
             groupIter.hasNext() && checkSuccessful;) {
            final List group = (List)groupIter.next();
            // Groups with one cluster node are ignored. In a larger group, a member whose
            // secondary node already stands for several indices rejects the constraint.
            if (group.size() > 1) {
                for (Iterator jj = group.iterator(); jj.hasNext();) {
                    if (((List)secondaryNodes[((Integer)jj.next()).intValue()].getUtilityObject()).size() > 1) {
                        checkSuccessful = false;
                        break;
                    }
                }
            }
        }

        return checkSuccessful;
    }

    /**
     * Applies the given <code>LayoutConstraint</code> by updating both graphs.
     */
    protected void applyConstraint(final LayoutConstraint currentConstraint) {
        if (currentConstraint instanceof ChainConstraint) {
            addPrimaryEdges((ChainConstraint)currentConstraint);
        } else if (currentConstraint instanceof DistanceConstraint) {
            addAuxNodes((DistanceConstraint)currentConstraint);
        } else if (currentConstraint instanceof StraightEdgesConstraint) {
            collapseGroup((StraightEdgesConstraint)currentConstraint);
        } else {
            // Any constraint that is not a chain, distance or straight-edge constraint is cast to
            // OrderConstraint, so the list may hold only these four kinds.
            collapseClusters((OrderConstraint)currentConstraint);
        }
    }

    /**
     * Adds constraint edges on the primary graph according to the given
     * <code>ChainConstraint</code>.
     */
    private void addPrimaryEdges(final ChainConstraint chainConstraint) {
        // Both lists are cleared so that removeAddedEdges undoes only this chain.
        addedPrimaryEdges.clear();
        addedSecondaryEdges.clear();
        final List indexList = new LinkedList();
        for (int ii = 0; ii < chainConstraint.chainNodeCount(); ++ii) {
            indexList.add(new Integer(indexMap[chainConstraint.chainNodeAt(ii)]));
        }
        for (final Iterator nodeIndexIter = groupByIndex(indexList).iterator();
             nodeIndexIter.hasNext();) {
            // obtain the group of nodes
            final List nodeIndices = (List)nodeIndexIter.next();
            // Chain nodes are split by group and linked in chain order within each group. For
            // example, a, b, c in one group give a->b and b->c, while a group with one node adds
            // nothing.
            if (nodeIndices.size() >= 2) {
                // obtain the first node index in the group of chain nodes
                Iterator nodeGroupIter = nodeIndices.iterator();
                int oldNodeIndex = ((Integer)nodeGroupIter.next()).intValue();
                while (nodeGroupIter.hasNext()) {
                    final int newNodeIndex =
                        ((Integer)nodeGroupIter.next()).intValue();

                    // first update the primary graph
                    final TSNode primarySource = primaryNodes[oldNodeIndex];
                    final TSNode primaryTarget = primaryNodes[newNodeIndex];
                    final TSEdge primaryEdge =
                        primaryGraph.addEdge(primarySource, primaryTarget);
                    addedPrimaryEdges.add(primaryEdge);

                    // updates the secondary graph accordingly,
                    final TSNode secondarySource = secondaryNodes[oldNodeIndex];
                    final TSNode secondaryTarget = secondaryNodes[newNodeIndex];
                    // add the secondary edge only when the edge is not
                    // redundant
                    if (!isRedundantEdge(secondarySource, secondaryTarget)) {
                        final TSEdge secondaryEdge =
                            secondaryGraph.addEdge(secondarySource,
                                                   secondaryTarget);
                        addedSecondaryEdges.add(secondaryEdge);
                    }

                    // advance to the next node in the group
                    oldNodeIndex = newNodeIndex;
                }

            }
        }
    }

    /**
     * Adds auxiliary nodes for the <code>DistanceConstraint</code>.
     */
    private void addAuxNodes(final DistanceConstraint distanceConstraint) {
        // add the auxiliary node and append relation to the primary graph
        auxPrimaryNode = primaryGraph.addNode();
        auxSecondaryNode = secondaryGraph.addNode();
        // Source -> auxiliary -> target edges place every source before every target in both
        // graphs.
        for (int ii = 0; ii < distanceConstraint.sourceNodeCount(); ++ii) {
            int nodeIndex = indexMap[distanceConstraint.sourceNodeAt(ii)];

            // add an edge from the vertex to the auxiliary node
            primaryGraph.addEdge(primaryNodes[nodeIndex], auxPrimaryNode);

            // add an edge from the vertex to the auxiliary node
            secondaryGraph.addEdge(secondaryNodes[nodeIndex], auxSecondaryNode);
        }

        for (int ii = 0; ii < distanceConstraint.targetNodeCount(); ++ii) {
            final int nodeIndex = indexMap[distanceConstraint.targetNodeAt(ii)];

            // add an edge from the auxiliary node to the vertex
            primaryGraph.addEdge(auxPrimaryNode, primaryNodes[nodeIndex]);

            // add an edge from the auxiliary node to the vertex
            secondaryGraph.addEdge(auxSecondaryNode, secondaryNodes[nodeIndex]);
        }
    }

    /**
     * Merge all nodes appeared in the <code>StraightEdgesConstraint</code>
     * on the secondary graph.
     */
    private void collapseGroup(final StraightEdgesConstraint groupConstraint) {
        touchedNodes.clear();
        mergedNodes.clear();
        // collect the nodes to be merged
        for (int ii = 0; ii < groupConstraint.groupNodeCount(); ++ii) {
            int nodeIndex = indexMap[groupConstraint.groupNodeAt(ii)];
            final TSNode node = secondaryNodes[nodeIndex];
            // Group nodes already merged into one secondary node are collected once. touchedNodes
            // keeps the originals for restoreMergedNodes.
            if (!node.isVisited()) {
                touchedNodes.add(node);
                node.setVisited(true);
            }
        }
        // Self-loops are not removed here, unlike collapseClusters, so any existing edge between
        // group members becomes a cycle and the group is undone.
        mergeNodes(touchedNodes);
    }

    /**
     * Merges the nodes of each group in the <code>OrderConstraint</code> into a
     * single node while appending indices lists in the utility object of the
     * new node, then removes the self-loops left on the merged nodes.
     */
    private void collapseClusters(final OrderConstraint clusterConstraint) {
        touchedNodes.clear();
        mergedNodes.clear();
        final List indexList = new LinkedList();
        for (int ii = 0; ii < clusterConstraint.clusterNodeCount(); ++ii) {
            indexList.add(new Integer(indexMap[clusterConstraint.clusterNodeAt(ii)]));
        }
        for (final Iterator nodeIndexIter = groupByIndex(indexList).iterator();
             nodeIndexIter.hasNext();) {
            // obtain the group of nodes
            final List nodeIndices = (List)nodeIndexIter.next();
            // Only groups with more than one cluster node are merged and marked as grouped.
            if (nodeIndices.size() > 1) {
                final List targetNodes = new LinkedList();
                for (Iterator jj = nodeIndices.iterator(); jj.hasNext();) {
                    final int index = ((Integer)jj.next()).intValue();
                    final TSNode node = secondaryNodes[index];
                    // Visited is set group by group, so an edge to a node of a later group is kept
                    // as an ordinary edge rather than folded into this merge.
                    if (!node.isVisited()) {
                        targetNodes.add(node);
                        node.setVisited(true);
                        grouped[index] = true;
                    }
                }
                mergeNodes(targetNodes);
                touchedNodes.addAll(targetNodes);
            }
        }
        // Edges between members of a merged group turn into self-loops. They are dropped so they
        // do not count as cycles. They are collected first and discarded afterwards so that
        // outEdges() is not changed during iteration.
        final LinkedList selfLoops = new LinkedList();
        for (final Iterator jj = mergedNodes.iterator(); jj.hasNext();) {
            final TSNode node = (TSNode)jj.next();
            for (final Iterator kk = node.outEdges().iterator(); kk.hasNext();) {
                final TSEdge edge = (TSEdge)kk.next();
                if(edge.getTargetNode() == node) {
                    // collect the v -> v edges
                    selfLoops.add(edge);
                }
            }
        }
        for (final Iterator kk = selfLoops.iterator(); kk.hasNext();) {
            secondaryGraph.discard((TSEdge) kk.next());
        }
    }

    /**
     * Merges the given <code>List</code> of nodes into a single node.  All the
     * information carried by the utility objects of these previous nodes will
     * be merged.
     */
    private void mergeNodes(final List nodeList) {
        // merge all the information
        final List indexList = new LinkedList();

        // create the new node
        final TSNode mergedNode = secondaryGraph.addNode();
        // Recorded so that restoreMergedNodes can discard it on undo.
        mergedNodes.add(mergedNode);

        // All Objects in the list <tt>nodeList</tt> will be deleted
        // afterwards, therefore any operation on those vertices should be
        // done here
        for (final Iterator ii = nodeList.iterator(); ii.hasNext();) {
            final TSNode currentNode = (TSNode)ii.next();
            // The merged node stands for every index of its members, in member order.
            indexList.addAll((List)currentNode.getUtilityObject());

            // directs/redirects all the edges to the newly created merged node
            for(final Iterator jj = currentNode.inEdges().iterator(); jj.hasNext();) {
                final TSEdge currentEdge = (TSEdge)jj.next();
                TSNode sourceNode = currentEdge.getSourceNode();

                //  in-edges from visited (mergeable) nodes start at the
                //  merged node instead
                if(sourceNode.isVisited()) {
                    sourceNode = mergedNode;
                }
                // An edge between two members is seen both as an out-edge and as an in-edge, so it
                // yields two self-loops on the merged node.
                secondaryGraph.addEdge(sourceNode, mergedNode);
            }

            for(final Iterator jj = currentNode.outEdges().iterator(); jj.hasNext();) {
                final TSEdge currentEdge = (TSEdge)jj.next();
                TSNode targetNode = currentEdge.getTargetNode();

                //  out-edges to visited (mergeable) nodes end at the
                //  merged node instead
                if(targetNode.isVisited()) {
                    targetNode = mergedNode;
                }
                secondaryGraph.addEdge(mergedNode, targetNode);
            }
        }

        for (final Iterator ii = indexList.iterator(); ii.hasNext();) {
            final int nodeIndex = ((Integer)ii.next()).intValue();
            // All original indices are re-pointed so that lookups through secondaryNodes reach the
            // merged node.
            secondaryNodes[nodeIndex] = mergedNode;
        }
        mergedNode.setUtilityObject(indexList);

        // delete old nodes
        for (final Iterator ii = nodeList.iterator(); ii.hasNext();) {
            // The old nodes are removed rather than discarded, because restoreMergedNodes inserts
            // these same objects back.
            secondaryGraph.remove((TSNode)ii.next());
        }
    }

    /**
     * Returns the index lists separated according to the indices of the groups.
     */
    private Collection groupByIndex(final List indexList) {
        // Each list keeps the input order of its indices, while the order of the lists follows the
        // HashMap and is unspecified. Empty input gives an empty collection.
        final Map groupMap = new HashMap();
        for (final Iterator ii = indexList.iterator(); ii.hasNext();) {
            final int index = ((Integer)ii.next()).intValue();

            List groupIndexList =
                (List)groupMap.get(new Integer(groupIndex[index]));
            if (groupIndexList == null) {
                groupIndexList = new LinkedList();
                groupMap.put(new Integer(groupIndex[index]), groupIndexList);
            }
            groupIndexList.add(new Integer(index));
        }

        return groupMap.values();
    }

    /**
     * Checks if the constraint graphs are acyclic.
     */
    protected boolean isAcyclic() {
        boolean checkSuccessful = true;
        // The secondary graph is checked only when the primary graph is acyclic.
        if (!isDag(primaryGraph)) {
            checkSuccessful = false;
        } else if (!isDag(secondaryGraph)) {
            checkSuccessful = false;
        }
        return checkSuccessful;
    }

    /**
     * Checks whether the given graph is acyclic by sorting it topologically.
     */
    private boolean isDag(final TSGraph currentGraph) {
        final TopologicalSorter sorter = new TopologicalSorter(currentGraph);
        // sortAndCheck reports into the sorter's result and creates one only when none is set.
        final SortResult result = new SortResult(sorter);

        sorter.sortAndCheck();
        return result.isAcyclic();
    }

    /**
     * Undo the given <code>LayoutConstraint</code> so that both graphs will be
     * the same as before it was applied.
     */
    private void undoConstraint(final LayoutConstraint currentConstraint) {
        // The branches mirror applyConstraint, so the same four constraint kinds are required.
        if (currentConstraint instanceof ChainConstraint) {
            removeAddedEdges();
        } else if (currentConstraint instanceof DistanceConstraint) {
            removeAuxNodes();
        } else if (currentConstraint instanceof StraightEdgesConstraint) {
            undoGroup();
        } else {
            undoClusters((OrderConstraint)currentConstraint);
        }
    }

    /**
     * Removes the edges that were being added in the latest application of
     * a chain constraint.
     */
    private void removeAddedEdges() {
        for (Iterator ii = addedPrimaryEdges.iterator(); ii.hasNext();) {
            primaryGraph.discard((TSEdge)ii.next());
        }
        for (Iterator ii = addedSecondaryEdges.iterator(); ii.hasNext();) {
            secondaryGraph.discard((TSEdge)ii.next());
        }
    }

    /**
     * Removes the auxiliary nodes in both the primary and the secondary graphs.
     */
    private void removeAuxNodes() {
        // Only the auxiliary nodes from the latest distance constraint are tracked, so earlier
        // ones cannot be removed here.
        primaryGraph.discard(auxPrimaryNode);
        secondaryGraph.discard(auxSecondaryNode);
    }

    /**
     * Reverses the node merging process found in the applying stage.
     */
    private void undoGroup() {
        restoreMergedNodes();
    }

    /**
     * Reverses the clusters being collapsed in the applying stage.
     */
    private void undoClusters(final OrderConstraint clusterConstraint) {
        restoreMergedNodes();
        for (int ii = 0; ii < clusterConstraint.clusterNodeCount(); ++ii) {
            // first extract the index in the original graph
            final int nodeIndex = indexMap[clusterConstraint.clusterNodeAt(ii)];
            // Only the nodes this constraint merged were flagged by it.
            if (touchedNodes.contains(secondaryNodes[nodeIndex])) {
                grouped[nodeIndex] = false;
            }
        }
    }

    /**
     * Restores the secondary graph to the state before the merging phase that
     * was found in the latest constraint application.
     */
    private void restoreMergedNodes() {
        for (final Iterator ii = mergedNodes.iterator(); ii.hasNext();) {
            // The merged nodes are discarded before the originals are reinserted, so each index
            // ends up pointing at its original node.
            secondaryGraph.discard((TSNode)ii.next());
        }
        for (final Iterator ii = touchedNodes.iterator(); ii.hasNext();) {
            final TSNode currentNode = (TSNode)ii.next();
            // Visited is cleared so that later checks and merges do not treat this node as a merge
            // member.
            currentNode.setVisited(false);

            // restore the secondary graph
            final List indexList = (List)currentNode.getUtilityObject();
            secondaryGraph.insert(currentNode);

            for (Iterator jj = indexList.iterator(); jj.hasNext();) {
                secondaryNodes[((Integer)jj.next()).intValue()] = currentNode;
            }
        }
    }

    /**
     * @return <code>true</code> if the edge is redundant;  <code>false</code>
     *  otherwise.
     */
    private boolean isRedundantEdge(final TSNode src, final TSNode tar) {
        boolean isRedundantEdge = false;
        if (src == tar) {
            if (isFixedNode(src)) {
                isRedundantEdge = true;
            }
        }
        return isRedundantEdge;
    }

    /**
     * Checks whether a node is covered by a previous order constraint by
     * looking at the list of indices in its utility object.
     */
    protected boolean isFixedNode(final TSNode node) {
        boolean isFixed = false;
        final List nodeList = (List)node.getUtilityObject();
        // Nodes with no index list, such as auxiliary secondary nodes, are never fixed.
        if (nodeList != null && nodeList.size() > 0) {
            // Only the first index decides whether the whole merged node counts as fixed.
            int nodeIndex = ((Integer)nodeList.get(0)).intValue();
            if (grouped[nodeIndex]) {
                isFixed = true;
            }
        }
        return isFixed;
    }

    /**
     * Records the indices of keys in the keys array.
     */
    private void recordIndices(final StraightEdgesConstraint groupConstraint) {
        for (int ii = 0; ii < groupConstraint.constraintCount(); ++ii) {
            final int constraintIndex = groupConstraint.constraintIndexAt(ii);
            // checkNodeGroup rejects a different index for a key that is already recorded, so
            // these puts only ever store the same index again.
            xIndex.put(new Integer(xKeys[constraintIndex]),
                            new Integer(constraintIndex));
            yIndex.put(new Integer(yKeys[constraintIndex]),
                            new Integer(constraintIndex));
        }
    }


    /**
     * Returns the <code>constraints</code> list holding all the constraints.
     * 
     */
    protected List getConstraints(){
        return constraints;
    }

    /**
     * Returns the primary node with the specified index.
     */
    protected TSNode getPrimaryNode(final int nodeIndex) {
        return primaryNodes[nodeIndex];
    }

    /**
     * Returns the secondary node with the specified index.
     */
    protected TSNode getSecondaryNode(final int nodeIndex) {
        return secondaryNodes[nodeIndex];
    }

    /**
     * @return the primary graph.
     */
    protected TSGraph getPrimaryGraph() {
        return primaryGraph;
    }

    /**
     * @return the secondary graph.
     */
    protected TSGraph getSecondaryGraph() {
        return secondaryGraph;
    }
}
