/*
 * Decides, for each layout constraint in array order, whether it can be kept alongside the
 * constraints already accepted, and records the answer with setSatisfied. For each item,
 * processItems takes a snapshot, then applies a level range, a group merge or a set of arcs to
 * shared state (representatives in parent, per-node level bounds and linked arc lists). It then
 * runs isFeasible and rolls back to the snapshot if the check fails. Each distance constraint
 * routes its arcs through its own auxiliary node, numbered after the regular nodes. assignRanks is
 * the only entry point.
 */
package com.ralrotro.layout.java.hierarchical;

import com.ralrotro.layout.java.util.graph.algorithm.TopologicalSort;
import com.ralrotro.layout.java.util.queues.IntPriorityQueue;

/**
 * Applies layout constraints one at a time, keeping each constraint only if
 * the resulting set of level bounds and ordering arcs can still be satisfied.
 */
public class RankAssigner {
	
	private int itemCount;
	private LayoutConstraint[] items;
	
	/**
	 * Current number of node classes, which drops by one for each node a group merge absorbs;
	 * originalCount keeps the starting node count, so ids below it are real nodes.
	 */
	private int activeCount;    
	private int originalCount;  
	
	private int auxiliaryCount;   
	/**
	 * Maps an item index to its auxiliary node id; it is set only for distance constraints.
	 */
	private int[] auxiliaryNode;  
	
	private int edgeCount;    
	/**
	 * Scratch edge list that collectEdges fills for one item, sized by computeSizes to the largest
	 * single item.
	 */
	private int[] edgeFrom;   
	private int[] edgeTo;    

	private int arcCount;        
	/**
	 * Arcs form one doubly linked list per source node; headArc and tailArc hold its first and
	 * last arc, or -1 when the node has none.
	 */
	private int[] headArc;       
	private int[] tailArc;     
	private int[] arcTarget;   
	private int[] arcNext;   
	private int[] arcPrev;     
	/**
	 * Inclusive level range per node; parent maps each node to its representative, and visitMark
	 * holds the index of the group item that last absorbed the node.
	 */
	private int[] lowerBound;      
	private int[] upperBound;    
	private int[] parent;       
	private int[] visitMark;    

	/**
	 * Snapshot taken before each item so that a rejected item can be undone.
	 */
	private int savedActiveCount;   
	private int savedArcCount;      
	private int[] savedHeadArc;  
	private int[] savedTailArc; 
	private int[] savedArcTarget; 
	private int[] savedArcNext;   
	private int[] savedArcPrev;   
	private int[] savedLowerBound;    
	private int[] savedUpperBound;  
	private int[] savedParent;   

	/**
	 * Receives the topological order used by both bound propagation passes.
	 */
	private int[] order; 
	private TopologicalSort sorter; 

	private int[] sortedOrder; 
	private IntPriorityQueue queue; 
	private int[] bucketCount; 

	/**
	 * activeCount is the node count, so levels run from 0 to activeCount-1; with zero nodes
	 * nothing is allocated and no item gets a satisfied flag.
	 */
	public void assignRanks(int activeCount, int itemCount, LayoutConstraint[] items) {
		this.activeCount = activeCount;
		this.itemCount = itemCount;
		this.items = items;
		if (this.activeCount > 0) {
			allocate();
			processItems();
		}
	}
	
	/**
	 * Turns one item into edges between representatives: a chain a,b,c yields a->b and b->c, and a
	 * distance item yields source->auxiliary and auxiliary->target for each source and target.
	 */
	private void collectEdges(int index) {
		if (items[index] instanceof ChainConstraint) {
			ChainConstraint chain = (ChainConstraint) items[index];
			edgeCount = chain.getNodeCount() - 1;
			for (int j = 0; j < chain.getNodeCount() - 1; j++) {
				edgeFrom[j] = parent[chain.getNode(j)];
				edgeTo[j] = parent[chain.getNode(j + 1)];
			}
		} else if (items[index] instanceof DistanceConstraint) {
			DistanceConstraint distance = (DistanceConstraint) items[index];
			edgeCount = 0;
			for (int j = 0; j < distance.getSourceCount(); j++) {
				edgeFrom[edgeCount] = parent[distance.getSource(j)];
				edgeTo[edgeCount] = auxiliaryNode[index];
				edgeCount++;
			}
			for (int j = 0; j < distance.getTargetCount(); j++) {
				edgeFrom[edgeCount] = auxiliaryNode[index];
				edgeTo[edgeCount] = parent[distance.getTarget(j)];
				edgeCount++;
			}
		} else {
			edgeCount = 0;
		}
	}
	
	private void allocate() {
		// Must run first, because totalCount() depends on auxiliaryCount when the arrays are
		// sized.
		countAuxiliaryNodes();
		computeSizes();

		arcTarget = new int[arcCount];
		arcNext = new int[arcCount];
		arcPrev = new int[arcCount];

		headArc = new int[totalCount()];
		tailArc = new int[totalCount()];
		parent = new int[totalCount()];
		lowerBound = new int[totalCount()];
		upperBound = new int[totalCount()];
		visitMark = new int[totalCount()];
		order = new int[totalCount()];

		bucketCount = new int[activeCount];
		sortedOrder = new int[activeCount];

		savedArcTarget = new int[arcCount];
		savedArcNext = new int[arcCount];
		savedArcPrev = new int[arcCount];
		savedHeadArc = new int[totalCount()];
		savedTailArc = new int[totalCount()];
		savedParent = new int[totalCount()];
		savedLowerBound = new int[totalCount()];
		savedUpperBound = new int[totalCount()];
		sorter = new TopologicalSort(); 
		queue = new IntPriorityQueue(activeCount);

		// Until now arcCount held the total arc capacity; from here on it counts the arcs actually
		// stored.
		arcCount = 0;
		originalCount = activeCount;

		// Each node starts as its own representative, with no arcs and the full range
		// 0..activeCount-1.
		for (int i = 0; i < totalCount(); i++) {
			headArc[i] = -1;
			tailArc[i] = -1;
			parent[i] = i;
			lowerBound[i] = 0;
			// A node fits only while lowerBound <= upperBound.
			upperBound[i] = activeCount - 1;
			visitMark[i] = -1;
		}
	}
	
	/**
	 * Ids grow with auxiliaryCount: with 5 nodes and distance items at indices 1 and 4, those
	 * items get auxiliary nodes 5 and 6.
	 */
	private void countAuxiliaryNodes() {
		auxiliaryNode = new int[itemCount];
		auxiliaryCount = 0;
		for (int i = 0; i < itemCount; i++) {
			if (items[i] instanceof DistanceConstraint) {
				// each distance constraint gets an auxiliary node after the regular ones
				auxiliaryNode[i] = totalCount();
				auxiliaryCount++;
			}
		}
	}
	
	/**
	 * Sums the edges each item can add, for example 3 for a chain of four nodes and 3 for a
	 * distance item with two sources and one target.
	 */
	private void computeSizes() {
		int maxSize = 0;
		arcCount = 0;
		for (int i = 0; i < itemCount; i++) {
			if (items[i] instanceof ChainConstraint) {
				int size = ((ChainConstraint) items[i]).getNodeCount() - 1;
				if (size > maxSize) maxSize = size;
				arcCount += size;
			} else if (items[i] instanceof DistanceConstraint) {
				DistanceConstraint distance = (DistanceConstraint) items[i];
				int size = distance.getSourceCount() + distance.getTargetCount();
				if (size > maxSize) maxSize = size;
				arcCount += size;
			}
		}
		edgeFrom = new int[maxSize];
		edgeTo = new int[maxSize];
	}
	
	/**
	 * Each item is tested against every earlier accepted item, so in a conflict the later item is
	 * the one rejected.
	 */
	private void processItems() {
		for (int i = 0; i < itemCount; i++) {
			saveState();
			
			if (items[i] instanceof NodeLevelRange) {
				updateBounds(i);
			} else if (items[i] instanceof LevelGroupConstraint) {
				mergeGroup(i);
			} else {
				addArcs(i);
			}
			
			if (!isFeasible()) {
				restoreState();
				items[i].setSatisfied(false);
			} else {
				items[i].setSatisfied(true);
			}
		}
	}
	
	/**
	 * Only ever narrows the representative's range: [0,9] becomes [2,5] under range [2,5], and a
	 * later [4,7] leaves [4,5].
	 */
	private void updateBounds(int index) {
		NodeLevelRange range = (NodeLevelRange) items[index];
		int node = parent[range.getNode()];
		if (range.getMinLevel() > lowerBound[node]) {
			lowerBound[node] = range.getMinLevel();
		}
		if (range.getMaxLevel() < upperBound[node]) {
			upperBound[node] = range.getMaxLevel();
		}
	}
	
	/**
	 * Folds every distinct representative in the group into the first member's representative by
	 * intersecting ranges, joining arc lists and redirecting parents and arc targets; an empty
	 * group changes nothing.
	 */
	private void mergeGroup(int index) {
		LevelGroupConstraint group = (LevelGroupConstraint) items[index];
		if (group.getNodeCount() == 0) return;

		int root = parent[group.getNode(0)];
		for (int j = 1; j < group.getNodeCount(); j++) {
			int other = parent[group.getNode(j)];
			// Skips members already in the root's class and duplicates already absorbed by this
			// same item.
			if (other == root || visitMark[other] == index) continue;

			// Tagging with the item index tells this merge apart from earlier ones without
			// clearing visitMark.
			visitMark[other] = index;    
			activeCount--;
			if (lowerBound[other] > lowerBound[root]) { 
				lowerBound[root] = lowerBound[other];
			}
			if (upperBound[other] < upperBound[root]) {
				upperBound[root] = upperBound[other];
			}
			// Appends the absorbed node's whole arc list to the root's tail in constant time.
			if (headArc[other] != -1) {
				if (headArc[root] == -1) {
					headArc[root] = headArc[other];
					tailArc[root] = tailArc[other];
				} else {
					arcNext[tailArc[root]] = headArc[other];
					arcPrev[headArc[other]] = tailArc[root];
					tailArc[root] = tailArc[other];
				}
			}
		}

		// Repoints every real node whose representative was absorbed, not just the listed members.
		for (int j = 0; j < originalCount; j++) {
			if (visitMark[parent[j]] == index) {
				parent[j] = root;
			}
		}
		
		// Fix arc targets
		for (int j = 0; j < arcCount; j++) {
			// Arcs that pointed at an absorbed node now point at the root.
			if (visitMark[arcTarget[j]] == index) {
				arcTarget[j] = root;
			}
		}
	}
	
	/**
	 * Appends each edge at the tail of its source's list; the arcs sit at indices from the saved
	 * arcCount upward, so restoreState drops them.
	 */
	private void addArcs(int index) {
		collectEdges(index);
		
		for (int j = 0; j < edgeCount; j++) {
			int from = edgeFrom[j];
			int to = edgeTo[j];
			
			arcTarget[arcCount] = to;
			arcNext[arcCount] = -1;
			
			if (headArc[from] == -1) {
				headArc[from] = arcCount;
				tailArc[from] = arcCount;
				arcPrev[arcCount] = -1;
			} else {
				arcPrev[arcCount] = tailArc[from];
				arcNext[tailArc[from]] = arcCount;
				tailArc[from] = arcCount;
			}
			arcCount++;
		}
	}
	
	private boolean isFeasible() {
		boolean feasible = true;

		// A false result from the sorter makes the item infeasible at once.
		if (!sorter.sort(extendedCount(), totalCount(),
				parent, arcTarget, headArc, arcNext, order)) {
			feasible = false;
		}

		// Forward pass: a real target must sit at least one level after its source, while an
		// auxiliary target only inherits the source level, so a source at lower bound 2 pushes the
		// auxiliary to 2 and that auxiliary's targets to 3.
		if (feasible) {
			for (int i = 0; i < totalCount(); i++) {
				int node = order[i];
				for (int arc = headArc[node]; arc != -1; arc = arcNext[arc]) {
					int target = arcTarget[arc];
					if (target < originalCount) {
						if (lowerBound[node] + 1 > lowerBound[target]) {
							lowerBound[target] = lowerBound[node] + 1;
						}
					} else {
						if (lowerBound[node] > lowerBound[target]) {
							lowerBound[target] = lowerBound[node];
						}
					}
				}
			}

			// Backward pass in reverse order, lowering each source's upper bound below its real
			// targets in the same way.
			for (int i = totalCount() - 1; i >= 0; i--) {
				int node = order[i];
				for (int arc = headArc[node]; arc != -1; arc = arcNext[arc]) {
					int target = arcTarget[arc];
					if (target < originalCount) {
						if (upperBound[target] - 1 < upperBound[node]) {
							upperBound[node] = upperBound[target] - 1;
						}
					} else {
						if (upperBound[target] < upperBound[node]) {
							upperBound[node] = upperBound[target];
						}
					}
				}
			}

			// A real node with an empty range makes the whole set infeasible; tightened bounds
			// stay only if the item is accepted.
			for (int i = 0; i < originalCount; i++) {
				if (lowerBound[i] > upperBound[i]) {
					feasible = false;
				}
			}
		}

		if (feasible) {
			feasible = checkSchedule();
		}

		return feasible;
	}

	// Checks, level by level from the top, that some node can be placed on every level.
	private boolean checkSchedule() {
		boolean feasible = true;

		int maxLevel = -1;
		for (int i = 0; i < originalCount; i++) {
			if (parent[i] == i && lowerBound[i] > maxLevel) {
				maxLevel = lowerBound[i];
			}
		}

		bucketSort();
		queue.clear();
		// next walks sortedOrder from the highest upper bound downward, so each root enters the
		// queue once its upper bound reaches the level.
		int next = activeCount - 1;

		for (int level = maxLevel; level >= 0; level--) {
			while (next >= 0 && upperBound[sortedOrder[next]] >= level) {
				int node = sortedOrder[next];
				// Keyed by the negated lower bound.
				queue.add(node, -lowerBound[node]);
				next--;
			}

			boolean found = false;
			while (!queue.isEmpty()) {
				// Polled candidates are consumed whether or not they fit, so no root serves two
				// levels.
				int candidate = queue.poll();
				if (lowerBound[candidate] <= level) {
					found = true;
					break;
				}
			}

			// A level with no fitting root makes the set infeasible.
			if (!found) {
				feasible = false;
				break;
			}
		}

		return feasible;
	}

	/**
	 * This is a counting sort of root nodes by upper bound in ascending order. It assumes every
	 * upperBound lies in 0..originalCount-1.
	 */
	private void bucketSort() {
		for (int i = 0; i < originalCount; i++) {
			bucketCount[i] = 0;
		}

		for (int i = 0; i < originalCount; i++) {
			if (parent[i] == i) {
				bucketCount[upperBound[i]]++;
			}
		}

		// Turns counts into start offsets, so counts [1,0,2] become [0,1,1].
		int total = 0;
		for (int i = 0; i < originalCount; i++) {
			int count = bucketCount[i];
			bucketCount[i] = total;
			total += count;
		}

		// Places each root at its bucket's next slot, keeping node id order within a bucket.
		for (int i = 0; i < originalCount; i++) {
			if (parent[i] == i) {
				sortedOrder[bucketCount[upperBound[i]]] = i;
				bucketCount[upperBound[i]]++;
			}
		}
	}

	private void saveState() {
		savedActiveCount = activeCount;
		savedArcCount = arcCount;

		// Only arcs below arcCount and nodes below extendedCount are copied, which covers all live
		// state.
		for (int i = 0; i < arcCount; i++) {
			savedArcTarget[i] = arcTarget[i];
			savedArcNext[i] = arcNext[i];
			savedArcPrev[i] = arcPrev[i];
		}

		for (int i = 0; i < extendedCount(); i++) {
			savedHeadArc[i] = headArc[i];
			savedTailArc[i] = tailArc[i];
			savedLowerBound[i] = lowerBound[i];
			savedUpperBound[i] = upperBound[i];
			savedParent[i] = parent[i];
		}
	}

	private void restoreState() {
		activeCount = savedActiveCount;
		arcCount = savedArcCount;

		for (int i = 0; i < arcCount; i++) {
			arcTarget[i] = savedArcTarget[i];
			arcNext[i] = savedArcNext[i];
			arcPrev[i] = savedArcPrev[i];
		}

		for (int i = 0; i < extendedCount(); i++) {
			headArc[i] = savedHeadArc[i];
			tailArc[i] = savedTailArc[i];
			lowerBound[i] = savedLowerBound[i];
			upperBound[i] = savedUpperBound[i];
			parent[i] = savedParent[i];
		}
	}

	/**
	 * Shrinks as merges lower activeCount, while extendedCount stays fixed for the whole run.
	 */
	private int totalCount() {
		return activeCount + auxiliaryCount;
	}

	private int extendedCount() {
		return originalCount + auxiliaryCount;
	}
}
