/*
 * Computes a linear order of graph nodes that keeps as many edges as it can pointing forward while
 * honouring node level ranges, distance groups and chains. computeOrder copies the constraints
 * into plain arrays and finds strongly connected components. It keeps only edges inside a
 * component, in doubly linked in and out lists, and buckets nodes by in-degree minus out-degree.
 * It then fills the order array greedily from both ends: placeLevelNodes forces nodes whose bounds
 * leave no choice, and a cascade of fallbacks runs when both ends stall. finalizeOrder turns that
 * order into an acyclic graph with one extra vertex per group, adds cross-component edges that
 * close no cycle, and re-sorts it topologically. All state sits in fields that computeOrder resets
 * per call, so the helpers only work in the sequence it calls them.
 */
package com.ralrotro.layout.java.hierarchical;

import com.ralrotro.layout.java.util.graph.algorithm.StronglyConnectedComponents;

class ConstrainedOrdering {
    private int nodeCount;
    private int edgeCount;
    private int[] edgeSources;
    private int[] edgeTargets;
    private int constraintCount;
    private LayoutConstraint[] constraints;
    /**
     * One row {node, lower, upper} per NodeLevelRange, in the order the constraints appear.
     */
    private int[][] rankConstraintData;
    /**
     * Per DistanceConstraint, entry [0] holds the first node set and entry [1] the second.
     */
    private int[][][] groupConstraintData;
    private int[][] chainConstraintData;
    /**
     * Largest level in use: at least nodeCount - 1, so every slot index is a valid level, and
     * raised by any larger upper bound; for example 5 nodes with an upper bound of 9 give 9.
     */
    private int maxRank;
    private int[] lowerBound;
    private int[] upperBound;
    /**
     * Per level, the number of still unplaced nodes whose lower bound is that level.
     */
    private int[] rankNodeCounts;
    /**
     * Largest lower bound among nodes placed on the left; it never decreases.
     */
    private int currentLevel;
    /**
     * Highest level whose count in rankNodeCounts is still nonzero, or -1 once every count is
     * zero.
     */
    private int highestOpenLevel;
    private int componentCount;
    private int[] componentOf;
    /**
     * Heads of each node's out and in edge lists, -1 when empty; the lists hold only live edges
     * between unplaced nodes.
     */
    private int[] edgeOutHead;
    private int[] edgeInHead;
    private int[] outEdgeCount;
    private int[] inEdgeCount;
    /**
     * The arrays from here to inPrev are indexed by edge list index, not by input edge index.
     */
    private int[] listEdgeTarget;
    private int[] inListEntry;
    private int[] outNext;
    private int[] outPrev;
    private int[] listEdgeSource;
    private int[] outListEntry;
    private int[] inNext;
    private int[] inPrev;
    /**
     * Largest initial in-degree over kept edges; also the bucket value that sinks use.
     */
    private int maxInDegree;
    /**
     * Largest initial out-degree; adding it to a bucket value, which ranges from -bucketOffset to
     * maxInDegree, gives the bucketHeads index, so index 0 is the source bucket.
     */
    private int bucketOffset;
    /**
     * Lowest and highest values seen for nodes with both in and out edges; both start at 0, so the
     * range always includes 0.
     */
    private int minBucket;
    private int maxBucket;
    private int[] bucketHeads;
    private int[] bucketNext;
    private int[] bucketPrev;
    /**
     * Bucket value (not array index) that each node was last inserted under.
     */
    private int[] nodeBucket;
    private int remainingCount;
    /**
     * Next free slot from the left, counting up, and next free slot from the right, counting down.
     */
    private int leftPlacedCount;
    private int rightPlacedIndex;
    private int[] order;
    /**
     * Inverse of order: the slot of each node, or -1 while it is unplaced.
     */
    private int[] position;
    private boolean restartNeeded;
    private int totalVertexCount;
    private int totalEdgeCount;
    /**
     * Edges of the final graph, whose vertices are the nodes plus one vertex per group at
     * nodeCount + i.
     */
    private int[] augEdgeFrom;
    private int[] augEdgeTo;
    private int[] topoOrder;

    /**
     * On return result[v] is the final slot of node v, so result needs at least nodeCount entries
     * and every edge end must be a node index below nodeCount.
     */
    void computeOrder(int nodeCount, int edgeCount, int[] edgeSources, int[] edgeTargets, int constraintCount,
            LayoutConstraint[] constraints, int[] result) {
        this.nodeCount = nodeCount;
        this.edgeCount = edgeCount;
        this.edgeSources = edgeSources;
        this.edgeTargets = edgeTargets;
        this.constraintCount = constraintCount;
        this.constraints = constraints;
        // Must precede initRankBounds, which sizes rankNodeCounts from the maxRank computed here.
        buildConstraintData();
        componentOf = new int[this.nodeCount];
        // componentOf has to exist before buildEdgeLists, which filters edges by component.
        componentCount = new StronglyConnectedComponents().computeComponents(this.nodeCount, this.edgeCount,
                this.edgeSources, this.edgeTargets, componentOf);
        buildEdgeLists();
        // Bucket ranges depend on the degrees counted by buildEdgeLists.
        initBuckets();
        initPlacement();
        initRankBounds();
        // Each pass first drains checked placements from the left and then from the right,
        // restarting whenever a forced placement happened; only if both stall does it place a
        // single node through the first fallback that succeeds, then loops so forced placements
        // are checked again.
        while (remainingCount > 0) {
            placeFromLeft();
            if (restartNeeded) {
                continue;
            }
            placeFromRight();
            if (restartNeeded || remainingCount <= 0)
                continue;
            // Fallbacks run from most to least preferred: nodes with more out than in edges go
            // left and more in than out go right, then each group goes to the other end, then
            // sources and sinks go to the opposite end, and finally nodes are placed without any
            // constraint check.
            if (tryPlaceLeftHighest())
                continue;
            if (tryPlaceRightLowest())
                continue;
            if (tryPlaceRightDescending())
                continue;
            if (tryPlaceLeftAscending())
                continue;
            if (tryPlaceRightFromSources())
                continue;
            if (tryPlaceLeftFromSinks())
                continue;
            if (tryPlaceLeftFromSources())
                continue;
            if (tryPlaceRightFromSinks())
                continue;
            if (tryPlaceLeftFromMin())
                continue;
            if (tryPlaceRightFromMax())
                continue;
        }
        finalizeOrder();
        for (int i = 0; i < this.nodeCount; i++) {
            // Inverts order into result; for example order [2, 0, 1] gives result[2] = 0,
            // result[0] = 1 and result[1] = 2.
            result[order[i]] = i;
        }
    }

    /**
     * Copies each constraint kind with two passes, one to count and one to fill, so each array
     * keeps the constraints' relative order within its kind.
     */
    private void buildConstraintData() {
        int rankCount = 0;
        for (int j = 0; j < constraintCount; j++) {
            if (constraints[j] instanceof NodeLevelRange) {
                rankCount++;
            }
        }
        maxRank = nodeCount - 1;
        rankConstraintData = new int[rankCount][];
        int rankIndex = 0;
        for (int j = 0; j < constraintCount; j++) {
            if (constraints[j] instanceof NodeLevelRange) {
                NodeLevelRange nodeLevelRange = (NodeLevelRange) constraints[j];
                rankConstraintData[rankIndex] = new int[3];
                rankConstraintData[rankIndex][0] = nodeLevelRange.getNode();
                rankConstraintData[rankIndex][1] = nodeLevelRange.getLower();
                rankConstraintData[rankIndex][2] = nodeLevelRange.getUpper();
                maxRank = Math.max(maxRank, nodeLevelRange.getUpper());
                rankIndex++;
            }
        }
        int groupCount = 0;
        for (int j = 0; j < constraintCount; j++) {
            if (constraints[j] instanceof DistanceConstraint) {
                groupCount++;
            }
        }
        groupConstraintData = new int[groupCount][][];
        int groupIndex = 0;
        for (int j = 0; j < constraintCount; j++) {
            if (constraints[j] instanceof DistanceConstraint) {
                DistanceConstraint distanceConstraint = (DistanceConstraint) constraints[j];
                groupConstraintData[groupIndex] = new int[2][];
                int firstCount = distanceConstraint.getFirstCount();
                groupConstraintData[groupIndex][0] = new int[firstCount];
                for (int k = 0; k < firstCount; k++) {
                    groupConstraintData[groupIndex][0][k] = distanceConstraint.getFirstNode(k);
                }
                int secondCount = distanceConstraint.getSecondCount();
                groupConstraintData[groupIndex][1] = new int[secondCount];
                for (int k = 0; k < secondCount; k++) {
                    groupConstraintData[groupIndex][1][k] = distanceConstraint.getSecondNode(k);
                }
                groupIndex++;
            }
        }
        int chainCount = 0;
        for (int j = 0; j < constraintCount; j++) {
            if (constraints[j] instanceof ChainConstraint) {
                chainCount++;
            }
        }
        chainConstraintData = new int[chainCount][];
        int chainIndex = 0;
        for (int j = 0; j < constraintCount; j++) {
            if (constraints[j] instanceof ChainConstraint) {
                ChainConstraint chainConstraint = (ChainConstraint) constraints[j];
                int chainSize = chainConstraint.size();
                chainConstraintData[chainIndex] = new int[chainSize];
                for (int k = 0; k < chainSize; k++) {
                    chainConstraintData[chainIndex][k] = chainConstraint.getNode(k);
                }
                chainIndex++;
            }
        }
    }

    /**
     * Repeatedly puts on the left the first node of the source bucket that canPlaceLeft accepts,
     * stopping when none qualifies.
     */
    private void placeFromLeft() {
        restartNeeded = false;
        while (true) {
            // Forced placements are rechecked before every pick, because each placement changes
            // the level counts and highestOpenLevel; any forced placement ends the pass with
            // restartNeeded set.
            if (placeLevelNodes()) {
                restartNeeded = true;
                return;
            }
            int node;
            for (node = bucketHeads[0]; node > -1 && !canPlaceLeft(node); node = bucketNext[node])
                ;
            if (node <= -1)
                return;
            placeLeft(node);
        }
    }

    private void placeFromRight() {
        restartNeeded = false;
        while (true) {
            if (placeLevelNodes()) {
                restartNeeded = true;
                return;
            }
            int node;
            // This index is the sink bucket; when the largest in-degree and out-degree are both 0
            // it is the same list as the source bucket.
            for (node = bucketHeads[bucketOffset + maxInDegree]; node > -1
                    && !canPlaceRight(node); node = bucketNext[node])
                ;
            if (node <= -1)
                return;
            placeRight(node);
        }
    }

    /**
     * Scans buckets from the most negative in-minus-out value up to 0 and puts the first node
     * canPlaceLeft accepts on the left, so a node with in 1 and out 4 (bucket -3) is tried before
     * one in bucket -1.
     */
    private boolean tryPlaceLeftHighest() {
        // minBucket only moves up here, past empty buckets; insertIntoBucket lowers it again when
        // a re-bucketed node lands below.
        while (this.minBucket <= 0 && bucketHeads[bucketOffset + this.minBucket] < 0) {
            this.minBucket++;
        }
        for (int bucket = this.minBucket; bucket <= 0; bucket++) {
            if (bucketHeads[bucketOffset + bucket] > -1) {
                int node;
                for (node = bucketHeads[bucketOffset + bucket]; node > -1 && !canPlaceLeft(node); node = bucketNext[node])
                    ;
                if (node > -1) {
                    placeLeft(node);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Mirror of tryPlaceLeftHighest: scans from the largest in-minus-out value down to 0 and puts
     * the first node canPlaceRight accepts on the right.
     */
    private boolean tryPlaceRightLowest() {
        while (0 <= this.maxBucket && bucketHeads[bucketOffset + this.maxBucket] < 0) {
            this.maxBucket--;
        }
        for (int bucket = this.maxBucket; 0 <= bucket; bucket--) {
            if (bucketHeads[bucketOffset + bucket] > -1) {
                int node;
                for (node = bucketHeads[bucketOffset + bucket]; node > -1
                        && !canPlaceRight(node); node = bucketNext[node])
                    ;
                if (node > -1) {
                    placeRight(node);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Tries the out-heavy buckets again, from 0 downward, but for the right end.
     */
    private boolean tryPlaceRightDescending() {
        for (int bucket = 0; minBucket <= bucket; bucket--) {
            if (bucketHeads[bucketOffset + bucket] > -1) {
                int node;
                for (node = bucketHeads[bucketOffset + bucket]; node > -1
                        && !canPlaceRight(node); node = bucketNext[node])
                    ;
                if (node > -1) {
                    placeRight(node);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Tries the in-heavy buckets again, from 0 upward, but for the left end.
     */
    private boolean tryPlaceLeftAscending() {
        for (int bucket = 0; bucket <= maxBucket; bucket++) {
            if (bucketHeads[bucketOffset + bucket] > -1) {
                int node;
                for (node = bucketHeads[bucketOffset + bucket]; node > -1
                        && !canPlaceLeft(node); node = bucketNext[node])
                    ;
                if (node > -1) {
                    placeLeft(node);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * A source is sent to the right end, still subject to canPlaceRight.
     */
    private boolean tryPlaceRightFromSources() {
        int node;
        for (node = bucketHeads[0]; node > -1 && !canPlaceRight(node); node = bucketNext[node])
            ;
        if (node > -1) {
            placeRight(node);
            return true;
        }
        return false;
    }

    /**
     * A sink is sent to the left end, still subject to canPlaceLeft.
     */
    private boolean tryPlaceLeftFromSinks() {
        int node;
        for (node = bucketHeads[bucketOffset + maxInDegree]; node > -1 && !canPlaceLeft(node); node = bucketNext[node])
            ;
        if (node > -1) {
            placeLeft(node);
            return true;
        }
        return false;
    }

    private boolean tryPlaceLeftFromSources() {
        // No constraint check from here on: these last fallbacks place a bucket head regardless of
        // bounds, groups and chains.
        int node = bucketHeads[0];
        if (node > -1) {
            placeLeft(node);
            return true;
        }
        return false;
    }

    private boolean tryPlaceRightFromSinks() {
        int node = bucketHeads[bucketOffset + maxInDegree];
        if (node > -1) {
            placeRight(node);
            return true;
        }
        return false;
    }

    private boolean tryPlaceLeftFromMin() {
        int node = bucketHeads[bucketOffset + minBucket];
        if (node > -1) {
            placeLeft(node);
            return true;
        }
        return false;
    }

    private boolean tryPlaceRightFromMax() {
        int node = bucketHeads[bucketOffset + maxBucket];
        if (node > -1) {
            placeRight(node);
            return true;
        }
        return false;
    }

    private void initPlacement() {
        order = new int[nodeCount];
        position = new int[nodeCount];
        remainingCount = nodeCount;
        leftPlacedCount = 0;
        // The left end fills upward from slot 0 and the right end downward from the last slot;
        // each placement takes one free slot, so the two ends meet when remainingCount reaches 0.
        rightPlacedIndex = nodeCount - 1;
        for (int i = 0; i < nodeCount; i++) {
            position[i] = -1;
        }
    }

    private void placeLeft(int node) {
        // removeNode runs first so neighbours' degrees and buckets reflect the placement;
        // updateCurrentLevel then reads the node just stored at leftPlacedCount - 1.
        removeNode(node);
        order[leftPlacedCount] = node;
        position[node] = leftPlacedCount++;
        updateCurrentLevel();
        decrementRankCount(node);
    }

    private void placeRight(int node) {
        removeNode(node);
        order[rightPlacedIndex] = node;
        position[node] = rightPlacedIndex--;
        // Right placements do not touch currentLevel, which tracks only the left end.
        decrementRankCount(node);
    }

    // Only edges between distinct nodes of the same strongly connected component are kept.
    private void buildEdgeLists() {
        // Each kept edge gets a list index and sits in two doubly linked lists at once, its
        // source's out list and its target's in list, so removeNode can unlink it from either side
        // without a search; new edges are pushed at the head.
        this.edgeOutHead = new int[nodeCount];
        edgeInHead = new int[nodeCount];
        this.outEdgeCount = new int[nodeCount];
        inEdgeCount = new int[nodeCount];
        listEdgeTarget = new int[edgeCount];
        this.inListEntry = new int[edgeCount];
        outNext = new int[edgeCount];
        this.outPrev = new int[edgeCount];
        listEdgeSource = new int[edgeCount];
        outListEntry = new int[edgeCount];
        inNext = new int[edgeCount];
        inPrev = new int[edgeCount];
        for (int i = 0; i < nodeCount; i++) {
            edgeInHead[i] = -1;
            this.edgeOutHead[i] = -1;
            inEdgeCount[i] = 0;
            this.outEdgeCount[i] = 0;
        }
        int listIndex = 0;
        for (int i = 0; i < edgeCount; i++) {
            int source = edgeSources[i];
            int target = edgeTargets[i];
            // Self-loops and cross-component edges never take part in the greedy phase; the
            // cross-component ones come back in buildAugmentedEdges.
            if (source != target && componentOf[source] == componentOf[target]) {
                listEdgeTarget[listIndex] = target;
                listEdgeSource[listIndex] = source;
                outListEntry[listIndex] = listIndex;
                this.inListEntry[listIndex] = listIndex;
                inPrev[listIndex] = -1;
                this.outPrev[listIndex] = -1;
                int oldOutHead = this.edgeOutHead[source];
                outNext[listIndex] = oldOutHead;
                if (oldOutHead > -1) {
                    this.outPrev[oldOutHead] = listIndex;
                }
                int oldInHead = edgeInHead[target];
                inNext[listIndex] = oldInHead;
                if (oldInHead > -1) {
                    inPrev[oldInHead] = listIndex;
                }
                edgeInHead[target] = listIndex;
                this.edgeOutHead[source] = listIndex;
                this.outEdgeCount[source]++;
                inEdgeCount[target]++;
                listIndex++;
            }
        }
    }

    /**
     * The bucket array spans values -bucketOffset to maxInDegree; for example a largest out-degree
     * of 3 and largest in-degree of 2 give 6 entries, with sources at index 0, value 0 at index 3
     * and sinks at index 5.
     */
    private void initBuckets() {
        maxBucket = 0;
        minBucket = 0;
        bucketOffset = -Integer.MAX_VALUE;
        maxInDegree = -Integer.MAX_VALUE;
        for (int i = 0; i < nodeCount; i++) {
            if (maxInDegree < inEdgeCount[i]) {
                maxInDegree = inEdgeCount[i];
            }
            if (bucketOffset < outEdgeCount[i]) {
                bucketOffset = outEdgeCount[i];
            }
        }
        bucketHeads = new int[bucketOffset + maxInDegree + 1];
        bucketNext = new int[nodeCount];
        bucketPrev = new int[nodeCount];
        nodeBucket = new int[nodeCount];
        for (int i = -bucketOffset; i <= maxInDegree; i++) {
            bucketHeads[bucketOffset + i] = -1;
        }
        for (int i = 0; i < nodeCount; i++) {
            // Insertion pushes at the head, so each bucket lists newer entries first and initially
            // tries higher node indices first.
            insertIntoBucket(i);
        }
    }

    // Sources go to the lowest bucket, sinks to the highest, others by in-degree minus out-degree.
    private void insertIntoBucket(int node) {
        int bucket;
        // A node with no edges at all has in-degree 0 and so counts as a source.
        if (inEdgeCount[node] == 0) {
            bucket = -bucketOffset;
        } else if (outEdgeCount[node] == 0) {
            bucket = maxInDegree;
        } else {
            // With both degrees at least 1 the value lies between 1 - bucketOffset and maxInDegree
            // - 1, so it never collides with the source or sink bucket; for example in 2 and out 1
            // give bucket 1 at index bucketOffset + 1.
            bucket = inEdgeCount[node] - outEdgeCount[node];
            if (minBucket > bucket) {
                minBucket = bucket;
            }
            if (maxBucket < bucket) {
                maxBucket = bucket;
            }
        }
        int head = bucketHeads[bucketOffset + bucket];
        if (head > -1) {
            bucketPrev[head] = node;
        }
        bucketNext[node] = head;
        bucketPrev[node] = -1;
        bucketHeads[bucketOffset + bucket] = node;
        nodeBucket[node] = bucket;
    }

    private void removeFromBucket(int node) {
        // Uses the stored bucket value rather than current degrees, so it works even after a
        // degree has changed; the node's own links are left stale until insertIntoBucket
        // overwrites them.
        int bucket = nodeBucket[node];
        int next = bucketNext[node];
        int prev = bucketPrev[node];
        if (next > -1) {
            bucketPrev[next] = prev;
        }
        if (prev > -1) {
            bucketNext[prev] = next;
        } else {
            bucketHeads[bucketOffset + bucket] = next;
        }
    }

    private void removeNode(int node) {
        // The node's own lists are left intact and walked, while each edge is unlinked from the
        // neighbour's opposite list, so afterwards no live list reaches the placed node.
        removeFromBucket(node);
        remainingCount--;
        for (int e = edgeOutHead[node]; e > -1; e = outNext[e]) {
            int target = listEdgeTarget[e];
            // inListEntry and outListEntry hold each edge's own index, not a node, so inEntry
            // here and outEntry below are edge indices. listEdgeSource holds the source node.
            int inEntry = inListEntry[e];
            int next = inNext[inEntry];
            int prev = inPrev[inEntry];
            if (next > -1) {
                inPrev[next] = prev;
            }
            if (prev > -1) {
                inNext[prev] = next;
            } else {
                edgeInHead[target] = next;
            }
            // Re-bucketing takes the node out under its old value and inserts it under the new
            // degree; for example a target with in 1 and out 2 moves from bucket -1 to the source
            // bucket.
            removeFromBucket(target);
            inEdgeCount[target]--;
            insertIntoBucket(target);
        }
        for (int e = edgeInHead[node]; e > -1; e = inNext[e]) {
            int source = listEdgeSource[e];
            int outEntry = outListEntry[e];
            int next = outNext[outEntry];
            int prev = outPrev[outEntry];
            if (next > -1) {
                outPrev[next] = prev;
            }
            if (prev > -1) {
                outNext[prev] = next;
            } else {
                edgeOutHead[source] = next;
            }
            removeFromBucket(source);
            outEdgeCount[source]--;
            insertIntoBucket(source);
        }
    }

    private void initRankBounds() {
        lowerBound = new int[nodeCount];
        upperBound = new int[nodeCount];
        rankNodeCounts = new int[maxRank + 1];
        for (int i = 0; i < nodeCount; i++) {
            lowerBound[i] = 0;
            // Nodes without a NodeLevelRange may sit on any level; if a node has several ranges
            // the last one wins.
            upperBound[i] = maxRank;
        }
        for (int i = 0; i <= maxRank; i++) {
            rankNodeCounts[i] = 0;
        }
        for (int i = 0; i < rankConstraintData.length; i++) {
            final int[] row = rankConstraintData[i];
            lowerBound[row[0]] = row[1];
            upperBound[row[0]] = row[2];
        }
        for (int i = 0; i < nodeCount; i++) {
            // Every lower bound must lie within 0 to maxRank, or this index is out of range.
            rankNodeCounts[lowerBound[i]]++;
        }
        currentLevel = 0;
        highestOpenLevel = maxRank;
    }

    private void updateCurrentLevel() {
        if (leftPlacedCount == 0) {
            return;
        }
        // currentLevel becomes the largest lower bound of any left-placed node.
        currentLevel = Math.max(currentLevel, lowerBound[order[leftPlacedCount - 1]]);
    }

    private void decrementRankCount(int node) {
        rankNodeCounts[lowerBound[node]]--;
        // Skips down past levels that no longer have unplaced nodes.
        while (highestOpenLevel > -1 && rankNodeCounts[highestOpenLevel] == 0) {
            highestOpenLevel--;
        }
    }

    /**
     * Level L above 0 is forced when its c unplaced nodes satisfy rightPlacedIndex + 1 - c == L,
     * meaning they exactly fill the right-hand slots down to slot L; for example with
     * rightPlacedIndex 7 and two nodes at level 6, 7 + 1 - 2 = 6, so both go right into slots 7
     * and 6.
     */
    private boolean placeLevelNodes() {
        boolean placed = false;
        // rankNodeCounts, rightPlacedIndex and highestOpenLevel change inside this loop, so each
        // lower level is tested against the right end as already shrunk.
        for (int level = highestOpenLevel; level > 0; level--) {
            if (level == rightPlacedIndex + 1 - rankNodeCounts[level]) {
                for (int i = 0; i < nodeCount; i++) {
                    if (position[i] == -1 && lowerBound[i] == level) {
                        placeRight(i);
                        placed = true;
                    }
                }
            }
        }
        if (placed) {
            return true;
        }
        // Only when nothing was forced right does every unplaced node whose upper bound equals
        // currentLevel go left at once.
        for (int i = 0; i < nodeCount; i++) {
            if (position[i] == -1 && upperBound[i] == currentLevel) {
                placeLeft(i);
                placed = true;
            }
        }
        return placed;
    }

    /**
     * A node may go left only if the next left slot is at least its lower bound, every group
     * listing it only in the second set has all first-set nodes placed, and every chain has all
     * members before its first occurrence placed; placed means at either end.
     */
    private boolean canPlaceLeft(int node) {
        if (leftPlacedCount < lowerBound[node]) {
            return false;
        }
        for (int g = 0; g < groupConstraintData.length; g++) {
            int k;
            for (k = 0; k < groupConstraintData[g][0].length; k++) {
                if (groupConstraintData[g][0][k] != node) {
                    continue;
                }
                break;
            }
            if (k < groupConstraintData[g][0].length) {
                continue;
            }
            int m;
            for (m = 0; m < groupConstraintData[g][1].length; m++) {
                if (groupConstraintData[g][1][m] != node) {
                    continue;
                }
                break;
            }
            if (m == groupConstraintData[g][1].length) {
                continue;
            }
            for (int n = 0; n < groupConstraintData[g][0].length; n++) {
                if (position[groupConstraintData[g][0][n]] == -1) {
                    return false;
                }
            }
        }
        for (int c = 0; c < chainConstraintData.length; c++) {
            int k;
            for (k = 0; k < chainConstraintData[c].length; k++) {
                if (chainConstraintData[c][k] != node) {
                    continue;
                }
                break;
            }
            if (k == chainConstraintData[c].length) {
                continue;
            }
            for (int m = 0; m < k; m++) {
                if (position[chainConstraintData[c][m]] == -1) {
                    return false;
                }
            }
        }
        return true;
    }

    private boolean canPlaceRight(int node) {
        // Mirror of canPlaceLeft: the upper bound must reach highestOpenLevel, groups listing the
        // node only in the first set need all second-set nodes placed, and chains need all members
        // after its first occurrence placed.
        if (upperBound[node] < highestOpenLevel) {
            return false;
        }
        for (int g = 0; g < groupConstraintData.length; g++) {
            int k;
            for (k = 0; k < groupConstraintData[g][1].length; k++) {
                if (groupConstraintData[g][1][k] != node) {
                    continue;
                }
                break;
            }
            if (k < groupConstraintData[g][1].length) {
                continue;
            }
            int m;
            for (m = 0; m < groupConstraintData[g][0].length; m++) {
                if (groupConstraintData[g][0][m] != node) {
                    continue;
                }
                break;
            }
            if (m == groupConstraintData[g][0].length) {
                continue;
            }
            for (int n = 0; n < groupConstraintData[g][1].length; n++) {
                if (position[groupConstraintData[g][1][n]] == -1) {
                    return false;
                }
            }
        }
        for (int c = 0; c < chainConstraintData.length; c++) {
            int k;
            for (k = 0; k < chainConstraintData[c].length; k++) {
                if (chainConstraintData[c][k] != node) {
                    continue;
                }
                break;
            }
            if (k == chainConstraintData[c].length) {
                continue;
            }
            for (int m = k + 1; m < chainConstraintData[c].length; m++) {
                if (position[chainConstraintData[c][m]] == -1) {
                    return false;
                }
            }
        }
        return true;
    }

    private void finalizeOrder() {
        buildAugmentedEdges();
        topologicalSort();
        collectOrder();
    }

    private void buildAugmentedEdges() {
        totalVertexCount = nodeCount + groupConstraintData.length;
        // First an upper bound used for sizing: nodeCount covers the links inside components,
        // edgeCount covers the cross-component edges, and group memberships and chain links are
        // added; it is then reset and reused as the fill counter.
        totalEdgeCount = nodeCount + edgeCount;
        for (int i = 0; i < groupConstraintData.length; i++) {
            totalEdgeCount += groupConstraintData[i][0].length + groupConstraintData[i][1].length;
        }
        for (int i = 0; i < chainConstraintData.length; i++) {
            totalEdgeCount += chainConstraintData[i].length - 1;
        }
        augEdgeFrom = new int[totalEdgeCount];
        augEdgeTo = new int[totalEdgeCount];
        int[] lastInComponent = new int[componentCount];
        for (int i = 0; i < componentCount; i++) {
            lastInComponent[i] = -1;
        }
        totalEdgeCount = 0;
        // Links each node to the previous node of its component in the greedy order, which fixes
        // the greedy order inside every component.
        for (int i = 0; i < nodeCount; i++) {
            int node = order[i];
            int comp = componentOf[node];
            int prevInComp = lastInComponent[comp];
            if (prevInComp > -1) {
                augEdgeFrom[totalEdgeCount] = prevInComp;
                augEdgeTo[totalEdgeCount++] = node;
            }
            lastInComponent[comp] = node;
        }
        for (int i = 0; i < chainConstraintData.length; i++) {
            int len = chainConstraintData[i].length - 1;
            for (int j = 0; j < len; j++) {
                int a = chainConstraintData[i][j];
                int b = chainConstraintData[i][j + 1];
                // A chain link is kept only when it agrees with the greedy slots, so it never
                // opposes the links above.
                if (position[a] < position[b]) {
                    augEdgeFrom[totalEdgeCount] = a;
                    augEdgeTo[totalEdgeCount++] = b;
                }
            }
        }
        for (int i = 0; i < groupConstraintData.length; i++) {
            int groupNode = nodeCount + i;
            int firstLength = groupConstraintData[i][0].length;
            // Second-set nodes get an edge from the group vertex only if placed after every
            // first-set node; for example first-set slots 2 and 5 give maxPos 5, so a second-set
            // node at 7 is linked and one at 4 is not.
            int maxPos = 0;
            for (int j = 0; j < firstLength; j++) {
                int n = groupConstraintData[i][0][j];
                maxPos = Math.max(maxPos, position[n]);
                augEdgeFrom[totalEdgeCount] = n;
                augEdgeTo[totalEdgeCount++] = groupNode;
            }
            int secondLength = groupConstraintData[i][1].length;
            for (int j = 0; j < secondLength; j++) {
                int n = groupConstraintData[i][1][j];
                if (maxPos < position[n]) {
                    augEdgeFrom[totalEdgeCount] = groupNode;
                    augEdgeTo[totalEdgeCount++] = n;
                }
            }
        }
        // Every edge so far runs from a lower to a higher slot, going through the group vertex in
        // between, so the graph is acyclic here.
        int[] scratch = new int[totalVertexCount];
        StronglyConnectedComponents counter = new StronglyConnectedComponents();
        for (int i = 0; i < edgeCount; i++) {
            int a = edgeSources[i];
            int b = edgeTargets[i];
            if (componentOf[a] != componentOf[b]) {
                augEdgeFrom[totalEdgeCount] = a;
                augEdgeTo[totalEdgeCount++] = b;
                // Drop the edge again if it closes a cycle.
                if (totalVertexCount > counter.computeComponents(totalVertexCount, totalEdgeCount, augEdgeFrom,
                        augEdgeTo, scratch)) {
                    totalEdgeCount--;
                }
            }
        }
    }

    /**
     * Kahn's algorithm that always takes the ready node placed first in the current order, so the
     * order and its rank bounds survive wherever the edges allow. The graph is acyclic, so every
     * vertex is emitted.
     */
    private void topologicalSort() {
        topoOrder = new int[totalVertexCount];
        // Adjacency is built in two passes: count out-degrees, allocate, then reset the counts and
        // refill, after which outCounts again equals each out-degree.
        int[][] adjacency = new int[totalVertexCount][];
        int[] outCounts = new int[totalVertexCount];
        int[] inCounts = new int[totalVertexCount];
        for (int i = 0; i < totalVertexCount; i++) {
            inCounts[i] = 0;
            outCounts[i] = 0;
        }
        for (int i = 0; i < totalEdgeCount; i++) {
            outCounts[augEdgeFrom[i]]++;
            inCounts[augEdgeTo[i]]++;
        }
        for (int i = 0; i < totalVertexCount; i++) {
            adjacency[i] = new int[outCounts[i]];
        }
        for (int i = 0; i < totalVertexCount; i++) {
            outCounts[i] = 0;
        }
        for (int i = 0; i < totalEdgeCount; i++) {
            int from = augEdgeFrom[i];
            adjacency[from][outCounts[from]++] = augEdgeTo[i];
        }
        java.util.PriorityQueue<Integer> ready = new java.util.PriorityQueue<>((a, b) ->
                Integer.compare(a < nodeCount ? position[a] : -1, b < nodeCount ? position[b] : -1));
        for (int i = 0; i < totalVertexCount; i++) {
            if (inCounts[i] == 0) {
                ready.add(i);
            }
        }
        for (int i = 0; i < totalVertexCount; i++) {
            int v = topoOrder[i] = ready.poll();
            for (int j = 0; j < outCounts[v]; j++) {
                int w = adjacency[v][j];
                if (--inCounts[w] == 0) {
                    ready.add(w);
                }
            }
        }
    }

    private void collectOrder() {
        // Drops the group vertices and overwrites order with the real nodes in sorted order;
        // position keeps the greedy slots and is not updated.
        int count = 0;
        for (int i = 0; i < totalVertexCount; i++) {
            int v = topoOrder[i];
            if (v < nodeCount) {
                order[count++] = v;
            }
        }
    }
}
