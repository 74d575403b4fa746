/*
 * Moves nodes along one axis at a time and reroutes their orthogonal edges. Node sides and edge
 * path edges become axis-parallel segments, and the segments that run across the current axis get
 * new positions from a solver. route runs routePhase three times and flips horizontal between
 * runs. Each run fills parallel per-segment arrays in initSegments, groups and ranks equal
 * segments in computeSegmentOrder, and feeds pair, overlap and per-node terms to a
 * ConstraintSystem that is handed pathCoordinates. finalizeSegments then writes node bounds and
 * edge bends back from those coordinates. Node sides come before edge segments and node owner
 * slots before edge slots, so every pass must walk nodes and edges in the same order, and the
 * third run also detours end path edges at fixed connectors around crossed nodes and clips free
 * edge ends to node borders.
 */
package com.ralrotro.layout.java.routing;

import com.ralrotro.complexity.TSNestingManager;
import com.ralrotro.drawing.TSConnector;
import com.ralrotro.drawing.TSDEdge;
import com.ralrotro.drawing.TSDGraph;
import com.ralrotro.drawing.TSDGraphManager;
import com.ralrotro.drawing.TSDNode;
import com.ralrotro.drawing.TSGNode;
import com.ralrotro.drawing.TSGraphTailor;
import com.ralrotro.drawing.TSPEdge;
import com.ralrotro.drawing.TSPNode;
import com.ralrotro.graph.ObjectList;
import com.ralrotro.graph.TSEdge;
import com.ralrotro.graph.TSGraph;
import com.ralrotro.graph.TSGraphObject;
import com.ralrotro.layout.java.util.CoordinateUtil;
import com.ralrotro.layout.java.util.graph.obstacle.LinearSolver;
import com.ralrotro.util.TSConstPoint;
import com.ralrotro.util.TSConstSize;
import com.ralrotro.util.TSPoint;
import com.ralrotro.util.TSSystem;

import java.util.Iterator;
import java.util.List;

/**
 * Keeps all routing state in fields shared across methods, indexed by segment, by solver variable
 * or by owner slot, so one instance routes one graph at a time; the protected hooks
 * (allowsRouting, allowsEdges, isAttachedTo, getNodeGap, computeSegments) are the points where
 * subclasses change weights or solving.
 */
public class OrthogonalRouter {

	/**
	 * Sentinel for "no index" and for a path that buildEdgePoints rejects.
	 */
	static final int NO_VALUE = -1;

	static final int DIR_NONE = 0;
	static final int DIR_UP = 1;
	static final int DIR_DOWN = 2;
	static final int DIR_BOTH = 3;

	static final int SIDE_LEFT = 0;
	static final int SIDE_RIGHT = 1;
	static final int SIDE_TOP = 2;
	static final int SIDE_BOTTOM = 3;

	/**
	 * Coordinates closer than this count as equal in isEqual, and strict comparisons need at least
	 * this difference; it is also the margin getMarginOffset gives an unlinked segment end.
	 * Example: 10.05 counts as equal to 10.
	 */
	static final double EQUALITY_TOLERANCE = 0.1;
	static final double MIN_BEND_DISTANCE = 5.0;
	static final double DEFAULT_MARGIN = 0.2;

	/**
	 * Defaults for the gap between different nodes and between edge segments; with them
	 * getEdgePairWeight gives 2 × 10 = 20 and a linked segment end is stretched by (10 − 0.1) / 2
	 * = 4.95.
	 */
	static final double DEFAULT_NODE_GAP = 10.0;
	static final double DEFAULT_EDGE_GAP = 10.0;
	/**
	 * Fallback extent when getNodeSize or getNodeExtent has no usable node.
	 */
	static final double DEFAULT_NODE_SIZE = 40.0;
	static final double DEFAULT_NODE_EXTENT = 40.0;

	/**
	 * Upper bound on segments per run, four per node plus one per path edge (countSegments); sizes
	 * the segment arrays and the copy of segmentDone saved in buildSegmentLinks.
	 */
	private int segmentCapacity = 0;
	/**
	 * Segments added so far; addSegment takes the next index from it, and finalizeSegments sets it
	 * back to 0.
	 */
	private int segmentCount = 0;
	/**
	 * Nodes added in this run; node owner slots are 0 to nodeCount − 1 and node segments lie below
	 * 4 × nodeCount. initSegments counts on finalizeSegments having reset it to 0.
	 */
	private int nodeCount = 0;
	/**
	 * Edges added in this run; an edge's owner slot is nodeCount plus its place in graph.edges().
	 */
	private int edgeCount = 0;

	protected TSDGraph graph;
	/**
	 * When true, vertical segments are solved, so x coordinates move; route flips it before the
	 * second and third runs, which leaves it at its starting value.
	 */
	protected boolean horizontal;

	/**
	 * Spacing between sides of different nodes; also used for margin offsets and, divided by 3, as
	 * the clearance of detours.
	 */
	private double nodeGap;
	protected double spacingX;
	protected double spacingY;
	/**
	 * Weight of the per-node spacing terms built from each node's current center.
	 */
	protected double minBendOffset;
	/**
	 * Weight of the per-node self constraints added by setUniformSizes.
	 */
	protected double maxBendOffset;
	/**
	 * Factor applied to every overlap term in addOverlapCosts.
	 */
	protected double overlapWeight;
	/**
	 * Passed to the solver; getPairWeight lowers it to the smallest positive weight it returns,
	 * and only initDefaults sets it back here, so it carries over between runs.
	 */
	protected double minPairCost;
	protected double edgeGap;
	/**
	 * Set by route before each run: the tolerance in the first, edgeGap in the others.
	 */
	protected double currentGap;

	/**
	 * Span of each segment along its own axis, stored in increasing order and stretched or shrunk
	 * by getMarginOffset; buildSegmentLinks reuses both arrays for node sides and end path edges.
	 */
	private double[] segmentMin;
	private double[] segmentMax;
	/**
	 * Fixed coordinate across each segment: x for a vertical one, y for a horizontal one.
	 */
	protected double[] segmentPosition;
	/**
	 * Owner slot of each segment: the node's index, or nodeCount plus the edge's index.
	 */
	protected int[] ownerIndex;
	/**
	 * Bits per segment: 1 reversed, 2 vertical, 4 neighbour at the min end, 8 neighbour at the max
	 * end, 16 end node restricted, 32 first segment of an edge, 64 last. At an edge's owner slot
	 * addEdgeSegments also adds 128 and 256 for a vertical first or last path edge, which
	 * writeBackEdgePaths reads back.
	 */
	private int[] segmentFlags;
	/**
	 * Bend kind 0 to 3 from getBendType; segments need equal kinds to share a group, and the kind
	 * picks the sort direction in orderByPosition. buildSegmentLinks reuses the array as a scratch
	 * list.
	 */
	private int[] segmentKind;
	/**
	 * Head segment of the group each segment belongs to, a group's id being its head's index;
	 * buildSegmentLinks reuses it for the indices of low node sides.
	 */
	private int[] groupIndex;
	/**
	 * Maps each solver variable to its segment; filled in segment order with only the solved
	 * orientation, so node k's two solved sides sit at variables 2k and 2k + 1.
	 */
	private int[] compactedSegment;
	/**
	 * One coordinate per solver variable: current positions before solving, results after, read
	 * back in the same order by the write-back.
	 */
	protected double[] pathCoordinates;

	/**
	 * Scratch for one edge's orthogonal points from buildEdgePoints, sized to the longest path
	 * plus one.
	 */
	TSConstPoint[] pathPoints;

	/**
	 * Node or edge per owner slot; in buildSegmentLinks, node or end path edge per link entry.
	 */
	protected TSGraphObject[] ownerObjects;
	/**
	 * Indexed by owner slot, not segment: true when the node or edge took part in this run. It
	 * outlives finalizeSegments so clipEdgeEnds can read it, and buildSegmentLinks borrows it as
	 * visited flags and restores it.
	 */
	private boolean[] segmentDone;

	/**
	 * First segment index of each owner slot plus one extra entry holding the total, so an owner's
	 * last segment is the next owner's first minus one.
	 */
	private int[] firstSegmentIndex;

	/**
	 * Directed links between segments: order constraints between group heads in
	 * assignSegmentIndices, overlaps between link entries in buildSegmentLinks.
	 */
	private SegmentLinkGraph segmentLinks;

	/**
	 * When false, weights between segments at edge ends are scaled by 0.01.
	 */
	boolean weightEnabled;
	/**
	 * Current run, 1 to 3, set by route; run 1 shrinks linked segment ends, and run 3 adds detours
	 * and clipping.
	 */
	protected int phase;

	public OrthogonalRouter() {
		this.initDefaults();
	}

	/**
	 * Sets gaps and weights; maxBendOffset becomes 4 × 10 = 40.
	 */
	private void initDefaults() {
		this.segmentCount = 0;
		this.segmentCapacity = 0;

		this.horizontal = true;
		this.nodeGap = DEFAULT_NODE_GAP;
		this.edgeGap = DEFAULT_EDGE_GAP;
		this.weightEnabled = true;
		this.minPairCost = DEFAULT_EDGE_GAP;

		this.minBendOffset = 4.0;
		this.maxBendOffset = 4.0 * DEFAULT_NODE_GAP;
		this.overlapWeight = 0.01;
		this.phase = 0;
	}

	/**
	 * A graph without nodes or without edges is only stored, not changed. Example: with horizontal
	 * true on entry, the runs solve x, then y, then x again.
	 */
	public void route(TSDGraph graph) {
		this.graph = graph;
		if (graph.numberOfNodes() <= 0) {
			return;
		}
		if (graph.numberOfEdges() <= 0) {
			return;
		}
		this.phase = 1;
		this.currentGap = EQUALITY_TOLERANCE;
		this.routePhase();
		this.phase = 2;
		this.horizontal = !this.horizontal;
		this.currentGap = this.edgeGap;
		this.routePhase();
		this.phase = 3;
		this.horizontal = !this.horizontal;
		this.currentGap = this.edgeGap;
		this.routePhase();
	}

	/**
	 * Treats entry i as an interval from keyA[i] to keyB[i]. Each entry, taken in keyB order, is
	 * linked to the entry starting before its end that has the smallest end, with ties going to
	 * the larger start and then the larger index; result receives the topological order of these
	 * links. count must be at least 1, as limit reads reverseOrder[count - 1].
	 */
	public void sortByKeys(int count, double[] keyA, double[] keyB, int[] result) {
		int start = 0;
		int current = 0;

		int[] order = new int[count];
		int[] reverseOrder = new int[count];

		for (int k = 0; k < count; ++k) {
			order[k] = k;
			reverseOrder[k] = k;
			result[k] = -1;
		}

		CoordinateUtil sorter = new CoordinateUtil();
		sorter.sortByDoubleKey(count, order, keyB);
		// The stable sorts make keyA primary and keyB secondary.
		sorter.sortByDoubleKey(count, order, keyA);

		// Reversing before the keyB sort puts entries with equal keyB in descending keyA order.
		for (int k = 0; k < count; ++k) {
			reverseOrder[count - 1 - k] = order[k];
		}
		sorter.sortByDoubleKey(count, reverseOrder, keyB);

		SegmentLinkGraph links = new SegmentLinkGraph(count, count * 2, true, false);

		// Exceeds every keyB, so the first candidate always replaces it and the tie test never
		// reads keyA at −1.
		double limit = keyB[reverseOrder[count - 1]] + 1.0;

		for (; current < count; current++) {
			int scan = start;
			int idx = reverseOrder[current];
			double best = limit;
			int bestIdx = NO_VALUE;

			// Candidates are taken in keyA order while they start before the current end; start
			// skips entries already handled.
			while (scan < count && keyA[order[scan]] < keyB[idx]) {
				int cand = order[scan];
				// Swapping the entry itself to start keeps later scans from seeing it again.
				if (cand == idx) {
					int tmp = order[scan];
					order[scan] = order[start];
					order[start] = tmp;
					start++;
					scan++;
					continue;
				}
				if ((best > keyB[cand]) || ((best == keyB[cand]) && ((keyA[bestIdx] < keyA[cand]) || ((keyA[bestIdx] == keyA[cand]) && (bestIdx < cand))))) {
					best = keyB[cand];
					bestIdx = cand;
				}
				scan++;
			}

			if (bestIdx != NO_VALUE) {
				links.addEdge(idx, bestIdx);
			}
		}

		links.sortTopological(result);
	}

	public void setWeightDisabled(boolean disabled) {
		this.weightEnabled = !disabled;
	}

	/**
	 * The segment arrays live only from initSegments to finalizeSegments; the third run then works
	 * on the drawn graph, linking vertical and then horizontal end path edges before clipping edge
	 * ends.
	 */
	protected void routePhase() {
		this.initSegments();
		this.computeSegmentOrder();
		this.finalizeSegments();

		if (this.phase != 3) {
			return;
		}

		this.buildSegmentLinks(true);
		this.buildSegmentLinks(false);
		this.clipEdgeEnds();
	}

	protected boolean isHorizontal() {
		return this.horizontal;
	}

	/**
	 * Override point between ordering and solving; here it only solves.
	 */
	protected void computeSegments(int segmentTotal, int pairCount, int[] first, int[] second) {
		this.solveSegments(segmentTotal, pairCount, first, second);
	}

	/**
	 * The system has one variable per solved segment. Relations get room for the pairs plus three
	 * per node, constraints for two per node plus the pairs; pair relations, overlap terms, one
	 * spacing term and one self constraint per node are added in that order before solving into
	 * pathCoordinates with minPairCost.
	 */
	protected void solveSegments(int segmentTotal, int pairCount, int[] first, int[] second) {
		this.graph.numberOfEdges();
		ConstraintSystem system = new ConstraintSystem(segmentTotal);
		system.allocateRelations(pairCount + this.nodeCount * 3);
		this.addPairCosts(pairCount, first, second, system);

		system.allocateConstraints(this.nodeCount * 2 + pairCount);
		this.addOverlapCosts(pairCount, first, second, system, this.overlapWeight);
		this.setSegmentPositions(system, this.minBendOffset);
		this.setUniformSizes(system, this.maxBendOffset);
		system.solve(this.pathCoordinates, this.minPairCost);
	}

	/**
	 * first and second hold solver variables; a pair is kept only when both map to valid segment
	 * indices.
	 */
	protected void addPairCosts(int count, int[] first, int[] second, ConstraintSystem system) {
		for (int k = 0; k < count; ++k) {
			int a = first[k];
			int b = second[k];

			if (this.areValidSegments(this.compactedSegment[a], this.compactedSegment[b])) {
				system.addRelation(a, b, this.getPairWeight(a, b));
			}
		}
	}

	/**
	 * Variables below 2 × nodeCount are node sides, so only pairs with exactly one node side pass.
	 * Example with 3 nodes (limit 6): (4, 9) and (9, 4) are added, (4, 5) and (7, 9) are skipped.
	 */
	protected void addCrossCosts(int count, int[] first, int[] second, ConstraintSystem system, double factor) {
		int limit = this.getNodeCount() * 2;

		for (int k = 0; k < count; ++k) {
			if ((first[k] >= limit || second[k] < limit) && (first[k] < limit || second[k] >= limit)) {
				continue;
			}
			system.addRelation(first[k], second[k], factor * this.getPairWeight(first[k], second[k]));
		}
	}

	/**
	 * Keeps only pairs where both variables are at or above 2 × nodeCount, that is, no node side.
	 */
	protected void addInnerCosts(int count, int[] first, int[] second, ConstraintSystem system, double factor) {
		int limit = this.getNodeCount() * 2;

		for (int k = 0; k < count; ++k) {
			if (first[k] < limit || second[k] < limit) {
				continue;
			}
			system.addRelation(first[k], second[k], factor * this.getPairWeight(first[k], second[k]));
		}
	}

	/**
	 * Node k's center is the midpoint of variables 2k and 2k + 1 before solving; example: sides at
	 * 10 and 70 give 40.
	 */
	protected void setSegmentPositions(ConstraintSystem system, double weight) {
		int count = this.nodeCount;

		for (int k = 0; k < count; ++k) {
			double center = (this.segmentPosition[this.compactedSegment[k * 2 + 1]] + this.segmentPosition[this.compactedSegment[k * 2]]) / 2.0;

			system.addSpacingTerm(k, center, weight);
		}
	}

	protected double getSegmentCenter(int node) {
		return (this.segmentPosition[this.compactedSegment[node * 2 + 1]] + this.segmentPosition[this.compactedSegment[node * 2]]) / 2.0;
	}

	/**
	 * Reads the span of the node's first solved side: its max when upper is true, else its min.
	 */
	protected double getSegmentBound(int node, boolean upper) {
		int segment = this.compactedSegment[node * 2];

		return upper ? this.segmentMax[segment] : this.segmentMin[segment];
	}

	protected void setUniformSizes(ConstraintSystem system, double weight) {
		for (int k = this.getNodeCount() - 1; k >= 0; --k) {
			system.addSelfConstraint(k, weight);
		}
	}

	/**
	 * Adds a bound term from low to high around each node's current center.
	 */
	protected void addSegmentRanges(ConstraintSystem system, double low, double high) {
		int count = this.nodeCount;

		for (int k = 0; k < count; ++k) {
			double center = (this.segmentPosition[this.compactedSegment[k * 2 + 1]] + this.segmentPosition[this.compactedSegment[k * 2]]) / 2.0;

			system.addBoundTerm(k, center, low, high);
		}
	}

	/**
	 * Takes solver variables and maps them to segments first. Node–node, edge–edge and node–edge
	 * pairs each get their own weight, and a non-node pair where either index is not an edge
	 * segment gets 0. Any positive result below minPairCost becomes the new minPairCost; example:
	 * a weight of 0.2 lowers it from 10 to 0.2.
	 */
	protected double getPairWeight(int first, int second) {
		double weight = 0.0;
		int a = this.compactedSegment[first];
		int b = this.compactedSegment[second];

		if (this.isNodeSegment(a) && this.isNodeSegment(b)) {
			weight = this.getNodeSegmentWeight(a, b);
		} else if (!this.isNodeSegment(a) && !this.isNodeSegment(b)) {
			if (this.isEdgeSegment(a) && this.isEdgeSegment(b)) {
				weight = this.getEdgePairWeight(a, b);
			}
		} else {
			weight = this.getNodeEdgeWeight(a, b);
		}

		if (weight > 0.0 && this.minPairCost > weight) {
			this.minPairCost = weight;
		}

		return weight;
	}

	/**
	 * Two sides of one node are held apart by the node's extent along the solved axis, sides of
	 * different nodes by nodeGap; example: sides of a node 60 wide in a horizontal run give 60.
	 */
	protected double getNodeSegmentWeight(int first, int second) {
		double weight;

		TSSystem.tsAssert(this.isNodeSegment(first) && this.isNodeSegment(second), "supposed to be node segments.");

		if (this.ownerIndex[first] == this.ownerIndex[second]) {
			weight = this.getNodeSize(this.ownerIndex[first]);
		} else {
			weight = this.nodeGap;
		}

		return weight;
	}

	/**
	 * Pairs not both at an edge end get 2 × edgeGap = 20. Two end segments get 20 × factor, where
	 * factor is 0.01 with weights off and is scaled again by getWeightFactor; example: weights off
	 * and one restricted end give 20 × 0.01 × 0.01 = 0.002.
	 */
	protected double getEdgePairWeight(int first, int second) {
		double weight = 2.0 * this.getEdgeGap();

		TSSystem.tsAssert(this.isEdgeSegment(first) && this.isEdgeSegment(second), "supposed to be edge segments.");

		if (this.isAttachedSegment(first) && this.isAttachedSegment(second)) {
			double factor = 1.0;

			if (!this.weightEnabled) {
				factor = 0.01;
			}
			factor *= this.getWeightFactor(first, second);
			weight = 2.0 * this.getEdgeGap() * factor;
		}

		return weight;
	}

	/**
	 * Finds the edge segment whichever way round the pair comes. The gap is edgeGap + nodeGap (20
	 * with defaults) when the edge segment does not end at that node, edgeGap when it does, and 0
	 * only when isAttachedTo also holds; it is then scaled like getEdgePairWeight.
	 */
	protected double getNodeEdgeWeight(int first, int second) {
		double weight = 0.0;

		TSSystem.tsAssert((this.isNodeSegment(first) && !this.isNodeSegment(second)) || (this.isNodeSegment(second) && !this.isNodeSegment(first)), "supposed to be the node and edge segments.");

		if ((this.isNodeSegment(first) || this.isNodeSegment(second)) && (this.isEdgeSegment(first) || this.isEdgeSegment(second))) {
			int edgeSegment;
			int nodeSegment;

			if (this.isNodeSegment(second)) {
				edgeSegment = first;
				nodeSegment = second;
			} else {
				edgeSegment = second;
				nodeSegment = first;
			}

			TSDNode node = this.getOwnerNode(this.ownerIndex[nodeSegment]);
			double gap = this.getEdgeGap();

			if (!this.isSegmentAttachedTo(edgeSegment, node)) {
				gap = this.getEdgeGap() + this.getNodeGap(node);
			} else if (this.isAttachedSegment(edgeSegment) && this.isAttachedTo(edgeSegment, node)) {
				gap = 0.0;
			}

			double factor = 1.0;
			if (!this.weightEnabled) {
				factor = 0.01;
			}

			weight = gap * (factor * this.getWeightFactor(first, second));
		}

		return weight;
	}

	protected boolean areValidSegments(int first, int second) {
		boolean valid = false;

		if (this.isValidIndex(first) && this.isValidIndex(second)) {
			valid = true;
		}

		return valid;
	}

	/**
	 * 1 for two node sides or when neither segment carries bit 16; 0.01 when either does.
	 */
	protected double getWeightFactor(int first, int second) {
		double factor = 1.0;

		if (this.isValidIndex(first) && this.isValidIndex(second)) {
			if (this.isNodeSegment(first) && this.isNodeSegment(second)) {
				factor = 1.0;
			} else if (this.hasGapFlag(first) || this.hasGapFlag(second)) {
				factor = 0.01;
			}
		}

		return factor;
	}

	/**
	 * Null for an inner segment; a first segment maps to the edge's source node, any other end
	 * segment to its target node.
	 */
	protected TSDNode getSourceOwnerNode(int segment) {
		TSDNode node = null;

		TSSystem.tsAssert(this.isEdgeSegment(segment), "supposed to be edge segment.");

		if (this.isAttachedSegment(segment)) {
			TSEdge edge = this.getEdgeByIndex(this.ownerIndex[segment]);

			if (this.isSourceSide(segment)) {
				node = (TSDNode) edge.getSourceNode();
			} else {
				node = (TSDNode) edge.getTargetNode();
			}
		}

		return node;
	}

	/**
	 * Non-null only for an edge's single segment, which is both first and last.
	 */
	protected TSDNode getTargetOwnerNode(int segment) {
		TSDNode node = null;

		TSSystem.tsAssert(this.isEdgeSegment(segment), "supposed to be edge segment.");

		if (this.isSourceSide(segment) && this.isTargetSide(segment)) {
			node = (TSDNode) this.getEdgeByIndex(this.ownerIndex[segment]).getTargetNode();
		}

		return node;
	}

	/**
	 * Hook that returns false here, so getNodeEdgeWeight never takes its zero-gap branch unless
	 * overridden.
	 */
	protected boolean isAttachedTo(int segment, TSDNode node) {
		return false;
	}

	/**
	 * Falls back to 40 when nodeId is not a node slot.
	 */
	protected double getNodeSize(int nodeId) {
		double size = DEFAULT_NODE_SIZE;

		TSSystem.tsAssert(nodeId < this.graph.numberOfNodes(), "node Id is wrong.");

		if (nodeId < this.graph.numberOfNodes()) {
			size = this.getNodeExtent(this.getOwnerNode(nodeId));
		}

		return size;
	}

	/**
	 * Collapsed nodes use their original width or height. Expanded nodes use their current size
	 * plus original minus current margins along the solved axis, which removes margin added by
	 * resizeNestedNode; example: width 120 with left and right margins each 10 above their
	 * originals gives 100.
	 */
	protected double getNodeExtent(TSDNode node) {
		double extent = DEFAULT_NODE_SIZE;

		TSSystem.tsAssert(node != null, "undefined node.");

		if (node != null) {
			if (node.isExpanded()) {
				TSConstSize size = node.getSize();
				TSGraphTailor tailor = TSNestingManager.getNestedGraph(node).getTailor();
				double marginGrowth;

				if (this.horizontal) {
					marginGrowth = tailor.getOriginalLeftConstantMargin() - tailor.getLeftConstantMargin();
					marginGrowth += tailor.getOriginalRightConstantMargin() - tailor.getRightConstantMargin();

					extent = size.getWidth() + marginGrowth;
				} else {
					marginGrowth = tailor.getOriginalTopConstantMargin() - tailor.getTopConstantMargin();
					marginGrowth += tailor.getOriginalBottomConstantMargin() - tailor.getBottomConstantMargin();

					extent = size.getHeight() + marginGrowth;
				}
			} else if (this.horizontal) {
				extent = node.getOriginalWidth();
			} else {
				extent = node.getOriginalHeight();
			}
		}

		return extent;
	}

	protected double setNodeGap(double nodeGap) {
		this.nodeGap = nodeGap;
		return nodeGap;
	}

	/**
	 * Hook; here every node gets the same nodeGap.
	 */
	protected double getNodeGap(TSDNode node) {
		return this.nodeGap;
	}

	protected double setEdgeGap(double edgeGap) {
		this.edgeGap = edgeGap;
		return edgeGap;
	}

	protected double getEdgeGap() {
		return this.edgeGap;
	}

	protected int getNodeCount() {
		return this.nodeCount;
	}

	/**
	 * Returns how many end segments were collected into indices.
	 */
	protected int sortEdgeSegments(int count, int[] keys, int[] unused) {
		int found = 0;
		int[] owners = new int[count];
		int[] directions = new int[count];
		int[] indices = new int[count];

		// Only compacted positions from 2 * nodeCount on are read, and owners, directions and
		// keys are indexed by that position. With stable sorts the last key is primary, so the
		// result orders by owner, then direction, then keys.
		for (int k = this.nodeCount * 2; k < count; ++k) {
			int segment = this.compactedSegment[k];

			if (this.isEdgeSegment(segment) && this.isAttachedSegment(segment)) {
				owners[k] = this.ownerIndex[segment];
				directions[k] = this.isReversed(segment) ? 0 : 1;
				indices[found++] = k;
			}
		}

		CoordinateUtil sorter = new CoordinateUtil();

		sorter.sortByIntKey(found, indices, keys);
		sorter.sortByIntKey(found, indices, directions);
		sorter.sortByIntKey(found, indices, owners);

		return found;
	}

	/**
	 * Adds a pair term only for linked pairs: two sides of one node (weight 1), end segments of
	 * two edges meeting at one node, or an end segment and the node it ends at (both weight 100).
	 * With the default factor 0.01 these become 0.01 and 1.0; the term keeps the solver variables,
	 * not the segments.
	 */
	protected void addOverlapCosts(int count, int[] first, int[] second, ConstraintSystem system, double factor) {
		for (int k = 0; k < count; ++k) {
			int a = this.compactedSegment[first[k]];
			int b = this.compactedSegment[second[k]];
			boolean linked = false;
			double weight = 1.0;

			if (this.isNodeSegment(a) && this.isNodeSegment(b)) {
				linked = this.ownerIndex[a] == this.ownerIndex[b];
			} else if (!this.isNodeSegment(a) && !this.isNodeSegment(b)) {
				if (this.areConnected(a, b)) {
					linked = true;
					weight = 100.0;
				} else if (!this.isAttachedSegment(a) && !this.isAttachedSegment(b)) {
					linked = false;
				}
			} else {
				// Swaps so that a is the edge segment and b the node side.
				if (this.isNodeSegment(a)) {
					int tmp = a;
					a = b;
					b = tmp;
				}
				if (this.isSegmentAttachedTo(a, this.getOwnerNode(this.ownerIndex[b]))) {
					weight = 100.0;
					linked = true;
				} else {
					linked = false;
				}
			}

			if (linked) {
				system.addPairTerm(first[k], second[k], factor * weight);
			}
		}
	}

	/**
	 * The result is subtracted from min (upper false) or added to max (upper true) in addSegment,
	 * so the link bits must already be set. An end without a neighbour grows by 0.1, a linked end
	 * shrinks by 0.05 in run 1 and later grows by half the gap minus 0.05. Example: span 0..100
	 * linked at both ends becomes −4.95..104.95 in runs 2 and 3, 0.05..99.95 in run 1.
	 */
	protected double getMarginOffset(int segment, boolean upper) {
		double offset;

		if ((upper && !this.hasNextLink(segment)) || (!upper && !this.hasPrevLink(segment))) {
			offset = EQUALITY_TOLERANCE;
		} else if (this.phase == 1) {
			offset = -EQUALITY_TOLERANCE / 2.0;
		} else if (this.isNodeSegment(segment)) {
			offset = (this.nodeGap - EQUALITY_TOLERANCE) / 2.0;
		} else {
			offset = (this.edgeGap - EQUALITY_TOLERANCE) / 2.0;
		}

		return offset;
	}

	/*******************************************************************************
	 * Initializes the segments.
	 ******************************************************************************/
	private void initSegments() {
		// Node segments must all be added before any edge segment, since isEdgeSegment and an
		// edge's owner slot both depend on the final nodeCount. The loop that sizes pathPoints
		// runs before addEdgeSegments fills it.
		TSGraph graph = this.graph;
		int total = graph.numberOfEdges() + graph.numberOfNodes();

		// Segment arrays use this bound, while owner arrays use the node count plus the edge
		// count.
		this.segmentCapacity = this.countSegments();

		this.ownerObjects = new TSGraphObject[total];
		this.firstSegmentIndex = new int[total + 1];

		this.segmentDone = new boolean[this.segmentCapacity];

		this.pathCoordinates = new double[this.segmentCapacity];
		this.ownerIndex = new int[this.segmentCapacity];
		this.segmentKind = new int[this.segmentCapacity];
		this.segmentFlags = new int[this.segmentCapacity];
		this.segmentMin = new double[this.segmentCapacity];
		this.segmentMax = new double[this.segmentCapacity];
		this.segmentPosition = new double[this.segmentCapacity];
		this.segmentDone = new boolean[this.segmentCapacity];

		Iterator iterator = graph.nodes().iterator();
		this.segmentCount = 0;
		this.edgeCount = 0;

		while (iterator.hasNext()) {
			this.addNodeSegments((TSDNode) iterator.next());
		}

		iterator = graph.edges().iterator();
		int maxPathEdges = 0;
		this.edgeCount = 0;

		while (iterator.hasNext()) {
			TSDEdge edge = (TSDEdge) iterator.next();

			if (maxPathEdges < edge.numberOfPathEdges()) {
				maxPathEdges = edge.numberOfPathEdges();
			}
		}

		this.pathPoints = new TSConstPoint[maxPathEdges + 1];

		for (TSDEdge edge : (List<TSDEdge>) (List) graph.edges()) {
			this.addEdgeSegments(edge);
		}

		// Sentinel end entry, so isTargetOriented also works for the last edge.
		this.firstSegmentIndex[total] = this.segmentCount;
	}

	/*******************************************************************************
	 * Applies the computed coordinates to the graph and releases the segment
	 * data.
	 ******************************************************************************/
	private void finalizeSegments() {

		// Nodes go first because buildEdgePath and addDirectPath place edge ends relative to node
		// centers, which must already hold the solved positions.
		this.applyNodeBounds();

		this.writeBackEdgePaths();

		// segmentDone, firstSegmentIndex, groupIndex and compactedSegment are kept; clipEdgeEnds
		// still reads segmentDone by owner slot.
		this.ownerObjects = null;
		this.pathCoordinates = null;

		this.ownerIndex = null;
		this.segmentKind = null;
		this.segmentFlags = null;

		this.segmentMin = null;
		this.segmentMax = null;
		this.segmentPosition = null;

		this.edgeCount = 0;
		this.nodeCount = 0;
		this.segmentCount = 0;
	}

	/*******************************************************************************
	 * Puts back segments of the result paths into the graph
	 ******************************************************************************/
	private void writeBackEdgePaths() {

		// Walks edges in the same order as initSegments, so the owner slot, the solver index and
		// the segment index stay in step. Solver variables of edges start after the 2 × nodeCount
		// node sides, and edge segments start at 4 × nodeCount.
		Iterator iterator = this.graph.edges().iterator();

		int ownerIdx = this.nodeCount;
		int coordIdx = ownerIdx * 2;
		int segIdx = ownerIdx * 4;

		for (; iterator.hasNext(); ownerIdx++) {
			TSDEdge edge = (TSDEdge) iterator.next();

			TSSystem.tsAssert(segIdx >= this.segmentCount || this.isEdgeSegment(segIdx), "supposed to be edge segment.");

			// Remove old path and create new path if segments are calculated
			edge.discardAllPathNodes();

			// An edge that took no part keeps only the straight path left by discardAllPathNodes.
			if (!this.segmentDone[ownerIdx]) {
				continue;
			}
			// The edge owns segments only when the next unused segment belongs to it; otherwise
			// addDirectPath routes it from the first and last orientation bits saved at its owner
			// slot.
			if (segIdx < this.segmentCount && this.isEdgeSegment(segIdx) && this.getOwnerEdge(segIdx) == edge) {
				coordIdx = this.buildEdgePath(edge, segIdx, coordIdx, ownerIdx);

				// Skips this edge's segments, since buildEdgePath returns only the coordinate
				// index.
				for (; segIdx < this.segmentCount && this.getOwnerEdge(segIdx) == edge; ++segIdx)
					;

				continue;
			}

			this.addDirectPath(edge, (this.segmentFlags[ownerIdx] & 128) == 128, (this.segmentFlags[ownerIdx] & 256) == 256);
		}
	}

	/*******************************************************************************
	 * Constructs edge path from the segments with indexes starting at the given
	 * index.
	 * 
	 * @param edge
	 *            the owner edge of the segment.
	 * @param segment
	 *            segment index.
	 * @param coordIndex
	 *            position index in the array of segment coordinates.
	 * @param ownerId
	 *            index of the edge among the segment owners.
	 * @return the next position index in the array of segment coordinates.
	 ******************************************************************************/
	private int buildEdgePath(TSDEdge edge, int segment, int coordIndex, int ownerId) {
		// Each segment gives its solved coordinate when its orientation is solved in this run and
		// its old position otherwise; idx advances only in the first case, matching the order of
		// buildPathSegments.
		int idx = coordIndex;

		TSSystem.tsAssert(this.isEdgeSegment(segment), "supposed to be edge segment.");
		TSSystem.tsAssert(edge == this.getOwnerEdge(segment), "segment from the wrong owner edge.");

		TSDNode sourceNode = (TSDNode) edge.getSourceNode();
		TSConnector sourceConnector = edge.getSourceConnector();
		TSPEdge sourceEdge = edge.getSourceEdge();

		boolean firstVertical = this.isVerticalSegment(segment);
		double previousCoord;

		// A fixed source keeps its connector, and the first bend sits at the connector with the
		// coordinate across the first segment replaced; example: a vertical first segment solved
		// at x = 120 and a connector at (100, 40) give a bend at (120, 40).
		if (this.isFixedConnector(sourceConnector)) {

			previousCoord = this.horizontal == firstVertical ? this.pathCoordinates[idx++] : this.segmentPosition[segment];

			TSPoint point = new TSPoint(sourceConnector.getCenter());

			if (firstVertical) {
				point.setX(previousCoord);
			} else {
				point.setY(previousCoord);
			}

			sourceEdge = edge.addPathNode(sourceEdge, point).getOutEdge();
		} else {

			// A free source end is moved instead: in a horizontal run its x becomes the first
			// segment's coordinate when that segment is vertical, else the node center x, and its
			// y stays the connector's.
			previousCoord = this.horizontal == firstVertical ? this.pathCoordinates[idx++] : this.segmentPosition[segment];
			boolean sourceOriented = this.isSourceOriented(ownerId);
			if (this.horizontal) {
				this.addPathPointAt(sourceOriented ? previousCoord : sourceNode.getCenterX(), sourceConnector.getCenterY(), true, edge);
			} else {
				this.addPathPointAt(sourceConnector.getCenterX(), sourceOriented ? sourceNode.getCenterY() : previousCoord, true, edge);
			}
		}

		// Segments alternate orientation, so each one meets the previous one at a corner made of
		// the two coordinates.
		segment++;
		boolean vertical = !firstVertical;

		while (segment < this.segmentCount && this.getOwnerEdge(segment) == edge) {
			TSSystem.tsAssert(vertical == this.isVerticalSegment(segment), "segment orientation supposed to be opposite.");

			double coord = this.horizontal == vertical ? this.pathCoordinates[idx++] : this.segmentPosition[segment];

			// Example: a previous horizontal segment at y = 50 and a current vertical one at x =
			// 120 give a bend at (120, 50).
			sourceEdge = edge.addPathNode(sourceEdge, new TSPoint(vertical ? coord : previousCoord, vertical ? previousCoord : coord)).getOutEdge();

			previousCoord = coord;
			segment++;
			vertical = !vertical;
		}

		TSDNode targetNode = (TSDNode) edge.getTargetNode();
		TSConnector targetConnector = edge.getTargetConnector();

		// vertical now names the orientation after the last segment: false means the last one was
		// vertical, so the end bend takes its x and the connector's y.
		if (this.isFixedConnector(targetConnector)) {

			TSPoint point = new TSPoint(targetConnector.getCenter());

			if (!vertical) {
				point.setLocation(previousCoord, targetConnector.getCenterY());
			} else {
				point.setLocation(targetConnector.getCenterX(), previousCoord);
			}

			// If that bend would fall inside a free source node, the source end is moved onto the
			// line instead of adding the bend.
			if (!this.isFixedConnector(edge.getSourceConnector()) && ((TSDNode) edge.getSourceNode()).getBounds().contains(point)) {
				if (!vertical) {
					this.addPathPointAt(((TSDNode) edge.getSourceNode()).getCenterX(), targetConnector.getCenterY(), true, edge);
				} else {
					this.addPathPointAt(targetConnector.getCenterX(), ((TSDNode) edge.getSourceNode()).getCenterY(), true, edge);
				}
			} else {
				edge.addPathNode(sourceEdge, point);
			}
		} else {

			// A free target end is moved like the source end, using the last segment's
			// orientation.
			boolean targetOriented = this.isTargetOriented(ownerId);

			if (this.horizontal) {
				this.addPathPointAt(!targetOriented ? targetNode.getCenterX() : previousCoord, targetConnector.getCenterY(), false, edge);
			} else {
				this.addPathPointAt(targetConnector.getCenterX(), !targetOriented ? previousCoord : targetNode.getCenterY(), false, edge);
			}
		}

		// Equal solved coordinates can leave zero-length path edges, which simplifyPath removes.
		if (this.hasDegenerateSegment(edge)) {
			this.simplifyPath(edge);
		}

		// Index of the first coordinate of the next edge.
		return idx;
	}

	/*******************************************************************************
	 * Adds a direct path to the edge if it was not fixed and was not routed
	 * otherwise.
	 * 
	 * @param edge
	 *            the input edge.
	 * @param sourceVertical
	 *            if the first path edge was vertical.
	 * @param targetVertical
	 *            if the last path edge was vertical.
	 ******************************************************************************/
	private void addDirectPath(TSDEdge edge, boolean sourceVertical, boolean targetVertical) {
		// Used for routed edges that yielded no segment, such as one path edge from a free end to
		// a fixed one.
		TSConstPoint sourcePoint = edge.getSourceConnector().getCenter();
		TSConstPoint targetPoint = edge.getTargetConnector().getCenter();

		if (this.isFixedConnector(edge.getSourceConnector()) && this.isFixedConnector(edge.getTargetConnector())) {

			// Equal first and last orientations keep the straight path; otherwise one corner joins
			// the connectors; example: a vertical source at (0, 0) and a target at (50, 80) give a
			// corner at (0, 80).
			if (sourceVertical == targetVertical) {
				return;
			}

			TSConstPoint point = new TSConstPoint(sourceVertical ? sourcePoint.getX() : targetPoint.getX(), sourceVertical ? targetPoint.getY() : sourcePoint.getY());
			edge.addPathNode(edge.getSourceEdge(), point);
		} else if (!this.isFixedConnector(edge.getSourceConnector()) && !this.isFixedConnector(edge.getTargetConnector())) {
			// With neither end fixed, both ends move to their node centers.
			TSConstPoint point = ((TSDNode) edge.getSourceNode()).getCenter();
			edge.getSourceConnector().setCenter(point);
			this.addPathPoint(((TSDNode) edge.getTargetNode()).getCenter(), false, edge);
			this.addPathPoint(point, true, edge);
		} else if (this.isFixedConnector(edge.getSourceConnector())) {

			// With only the source fixed: a horizontal source whose y lies strictly inside the
			// target node's y range goes straight across; otherwise a bend at (source x, target
			// center y) is added. A vertical source does the same with the x range, bending at
			// (target center x, source y).
			TSConstPoint point = ((TSDNode) edge.getTargetNode()).getCenter();
			double x = point.getX();
			double y = point.getY();
			TSPEdge pathEdge = edge.getSourceEdge();
			TSDNode node = (TSDNode) edge.getTargetNode();

			if (!sourceVertical) {
				if (this.isLessThan(node.getBottom(), sourcePoint.getY()) && this.isLessThan(sourcePoint.getY(), node.getTop()))
					y = sourcePoint.getY();
				else {
					edge.addPathNode(pathEdge, new TSPoint(sourcePoint.getX(), y));
				}
			} else {
				if (this.isLessThan(node.getLeft(), sourcePoint.getX()) && this.isLessThan(sourcePoint.getX(), node.getRight()))
					x = sourcePoint.getX();
				else {
					edge.addPathNode(pathEdge, new TSPoint(x, sourcePoint.getY()));
				}
			}
			this.addPathPointAt(x, y, false, edge);
		} else if (this.isFixedConnector(edge.getTargetConnector())) {
			// Mirror of the case above with the two ends exchanged; the source end is the one
			// moved.
			TSConstPoint point = ((TSDNode) edge.getSourceNode()).getCenter();
			double x = point.getX();
			double y = point.getY();
			TSPEdge pathEdge = edge.getTargetEdge();
			TSDNode node = (TSDNode) edge.getSourceNode();

			if (!targetVertical) {
				if (this.isLessThan(node.getBottom(), targetPoint.getY()) && this.isLessThan(targetPoint.getY(), node.getTop()))
					y = targetPoint.getY();
				else {
					edge.addPathNode(pathEdge, new TSPoint(targetPoint.getX(), y));
				}
			} else {
				if (this.isLessThan(node.getLeft(), targetPoint.getX()) && this.isLessThan(targetPoint.getX(), node.getRight()))
					x = targetPoint.getX();
				else {
					edge.addPathNode(pathEdge, new TSPoint(x, targetPoint.getY()));
				}
			}
			this.addPathPointAt(x, y, true, edge);
		}
	}

	/*******************************************************************************
	 * Moves the end of the edge path to the given point.
	 * 
	 * @param point
	 *            the target point.
	 * @param source
	 *            if the point is set from the source side.
	 * @param edge
	 *            edge whose path is changed.
	 ******************************************************************************/
	private void addPathPoint(TSConstPoint point, boolean source, TSDEdge edge) {
		this.addPathPointAt(point.getX(), point.getY(), source, edge);
	}

	/*******************************************************************************
	 * Moves the end of the edge path to the given coordinates, relative to the
	 * center of the end node.
	 * 
	 * @param x
	 *            first coordinate of the input point.
	 * @param y
	 *            second coordinate of the input point.
	 * @param source
	 *            if the point is set from the source side.
	 * @param edge
	 *            edge whose path is changed.
	 ******************************************************************************/
	private void addPathPointAt(double x, double y, boolean source, TSDEdge edge) {
		// Example: a source node centered at (100, 50) and the point (120, 50) move the source end
		// by the offset (20, 0).
		TSConstPoint point;

		if (source) {
			point = ((TSDNode) edge.getSourceNode()).getCenter();
		} else {
			point = ((TSDNode) edge.getTargetNode()).getCenter();
		}
		EdgeBendMover.moveBend(x - point.getX(), y - point.getY(), source, edge);
	}

	/*******************************************************************************
	 * Moves the end of the edge path to the given point with one of its
	 * coordinates snapped to a bound of the end node.
	 * 
	 * @param x
	 *            first coordinate of the input point.
	 * @param y
	 *            second coordinate of the input point.
	 * @param source
	 *            if the point is set from the source side.
	 * @param horizontalSeg
	 *            if the x coordinate is snapped instead of the y coordinate.
	 * @param edge
	 *            edge whose path is changed.
	 ******************************************************************************/
	private void addBoundedPathPoint(double x, double y, boolean source, boolean horizontalSeg, TSDEdge edge) {
		// The reference is the bend next to that end; y snaps to the node's bottom when below it,
		// else to its top, or x to left or right. Example: y = 10 under a bend at y = 30 becomes
		// the bottom.
		TSConstPoint point;
		TSDNode node;

		if (source) {
			point = edge.getSourceEdge().getTargetPoint();
			node = (TSDNode) edge.getSourceNode();
		} else {
			point = edge.getTargetEdge().getSourcePoint();
			node = (TSDNode) edge.getTargetNode();
		}
		if (!horizontalSeg) {
			if (this.isLessThan(y, point.getY())) {
				y = node.getBottom();
			} else {
				y = node.getTop();
			}
		} else if (this.isLessThan(x, point.getX())) {
			x = node.getLeft();
		} else {
			x = node.getRight();
		}

		point = node.getCenter();
		EdgeBendMover.moveBend(x - point.getX(), y - point.getY(), source, edge);
	}

	/*******************************************************************************
	 * Applies the computed coordinates to the node bounds.
	 ******************************************************************************/
	private void applyNodeBounds() {
		// Node k's solved sides are variables 2k and 2k + 1, so segIdx steps by two per node and
		// only the solved axis changes. Example: 10 and 70 in a horizontal run set left 10 and
		// right 70 and keep bottom and top.
		Iterator iterator = this.graph.nodes().iterator();
		int nodeIdx = 0;
		int segIdx = 0;

		for (; iterator.hasNext(); nodeIdx++) {
			if (!this.segmentDone[nodeIdx]) {
				continue;
			}

			TSDNode node = (TSDNode) iterator.next();

			if (node.isExpanded()) {
				this.resizeNestedNode(node, segIdx);
			} else if (this.horizontal) {
				node.setBounds(this.pathCoordinates[segIdx], node.getBottom(), this.pathCoordinates[segIdx + 1], node.getTop());
			} else {
				node.setBounds(node.getLeft(), this.pathCoordinates[segIdx], node.getRight(), this.pathCoordinates[segIdx + 1]);
			}

			segIdx += 2;
		}
	}

	/*******************************************************************************
	 * Resize nested node.
	 * 
	 * @param node
	 *            the input node.
	 * @param index
	 *            position of the node's first side in the array of segment
	 *            coordinates.
	 ******************************************************************************/
	private void resizeNestedNode(TSDNode node, int index) {
		// Half the size change goes to each margin; example: solved 0..120 with width 100 adds 10
		// to both the left and the right margin and centers the node at 60.
		TSNestingManager manager = TSNestingManager.getManager((TSDGraphManager) ((TSDGraph) node.getOwner()).getOwnerGraphManager());
		TSGraphTailor tailor = TSNestingManager.getNestedGraph(node).getTailor();

		double center = (this.pathCoordinates[index] + this.pathCoordinates[index + 1]) / 2.0;

		if (this.horizontal) {
			double offset = (this.pathCoordinates[index + 1] - this.pathCoordinates[index] - node.getWidth()) / 2.0;

			if (offset != 0.0) {
				// Original margin values are saved and put back after the update so getNodeExtent
				// can subtract the added margin, and the center on the other axis is put back as
				// well.
				double savedCenter = node.getCenterY();
				double leftOrig = tailor.getOriginalLeftConstantMargin();
				double rightOrig = tailor.getOriginalRightConstantMargin();

				tailor.setLeftConstantMargin(tailor.getLeftConstantMargin() + offset);
				tailor.setRightConstantMargin(tailor.getRightConstantMargin() + offset);
				manager.updateOnNestedGraphBoundsChange(node);
				tailor.setOriginalLeftConstantMargin(leftOrig);
				tailor.setOriginalRightConstantMargin(rightOrig);
				node.setCenterY(savedCenter);
			}

			node.setCenterX(center);
		} else {
			double offset = (this.pathCoordinates[index + 1] - this.pathCoordinates[index] - node.getHeight()) / 2.0;

			if (offset != 0.0) {
				double savedCenter = node.getCenterX();
				double bottomOrig = tailor.getOriginalBottomConstantMargin();
				double topOrig = tailor.getOriginalTopConstantMargin();

				tailor.setBottomConstantMargin(tailor.getBottomConstantMargin() + offset);
				tailor.setTopConstantMargin(tailor.getTopConstantMargin() + offset);
				manager.updateOnNestedGraphBoundsChange(node);
				tailor.setOriginalBottomConstantMargin(bottomOrig);
				tailor.setOriginalTopConstantMargin(topOrig);
				node.setCenterX(savedCenter);
			}
			node.setCenterY(center);
		}
	}

	/**
	 * Adds bottom, top, left and right sides in that order, each with the two corners beyond it as
	 * neighbours, so every side gets both link bits; bottom and left come out as kind 3, top and
	 * right as kind 0.
	 */
	private void addNodeSegments(TSDNode node) {
		int i = this.nodeCount;
		TSPoint[] corner = new TSPoint[4];
		for (int idx = 0; idx < 4; idx++) corner[idx] = new TSPoint();

		double bottom = node.getBottom();
		double left = node.getLeft();
		double width = node.getWidth();
		double height = node.getHeight();

		++this.nodeCount;

		this.ownerObjects[i] = node;
		this.firstSegmentIndex[i] = this.segmentCount;

		// Create node segments
		corner[0].setLocation(left, bottom);
		corner[1].setLocation(left + width, bottom);
		corner[2].setLocation(left, bottom + height);
		corner[3].setLocation(left + width, bottom + height);

		this.addSegment(corner[2], corner[0], corner[1], corner[3], i, false, false);
		this.addSegment(corner[0], corner[2], corner[3], corner[1], i, false, false);

		corner[0].setLocation(left, bottom);
		corner[1].setLocation(left, bottom + height);
		corner[2].setLocation(left + width, bottom);
		corner[3].setLocation(left + width, bottom + height);

		this.addSegment(corner[2], corner[0], corner[1], corner[3], i, false, false);
		this.addSegment(corner[0], corner[2], corner[3], corner[1], i, false, false);

		// Marks the node's owner slot, not a segment.
		this.segmentDone[i] = true;
	}

	private void addEdgeSegments(TSDEdge edge) {
		int owner = this.nodeCount + this.edgeCount;

		++this.edgeCount;

		this.ownerObjects[owner] = edge;
		this.firstSegmentIndex[owner] = this.segmentCount;

		int pointCount = this.buildEdgePoints(edge);

		// A rejected path, or a single path edge between two fixed connectors, adds no segment.
		// Example: three points with both ends free give two segments.
		if (pointCount != NO_VALUE && (pointCount > 2 || (pointCount == 1 && !this.isFixedConnector(edge.getSourceConnector()) && !this.isFixedConnector(edge.getTargetConnector())) || pointCount == 2 && (!this.isFixedConnector(edge.getSourceConnector()) || !this.isFixedConnector(edge.getTargetConnector())))) {

			TSSystem.tsAssert(pointCount > 1, "wrong number of points of the edge.");

			TSPoint draftPoint = new TSPoint();
			TSPoint draftPoint1 = new TSPoint();
			TSPoint draftPoint2 = new TSPoint();
			TSPoint draftPoint3 = null;
			int idx = 0;
			int count = pointCount;
			boolean noPrevious = true;
			boolean first = true;

			// An end path edge at a fixed connector is not made a segment; its far point only
			// serves as a neighbour, and count is lowered so the target point is kept for the
			// final next.
			if (this.isFixedConnector(edge.getSourceConnector()) && this.isFixedConnector(edge.getTargetConnector())) {
				draftPoint1.setLocation(this.pathPoints[idx++]);

				--count;
				noPrevious = false;
			} else if (this.isFixedConnector(edge.getSourceConnector())) {
				draftPoint1.setLocation(this.pathPoints[idx++]);

				noPrevious = false;
			} else if (this.isFixedConnector(edge.getTargetConnector())) {
				--count;
			}
			draftPoint2.setLocation(this.pathPoints[idx++]);

			// Without a point here only kept end path edges remain, and the null end adds no
			// segment.
			if (idx < count) {
				draftPoint3 = new TSPoint(this.pathPoints[idx++]);
			}
			if (idx != count) {

				// Slides a window of previous, from, to and next; example with free ends and
				// points P0..P3: P0P1 with no previous, then P1P2, then after the loop P2P3 as
				// last.
				while (idx < count) {
					draftPoint.setLocation(draftPoint1.getX(), draftPoint1.getY());
					draftPoint1.setLocation(draftPoint2.getX(), draftPoint2.getY());
					draftPoint2.setLocation(draftPoint3.getX(), draftPoint3.getY());
					draftPoint3.setLocation(this.pathPoints[idx++]);

					this.addSegment(noPrevious ? null : draftPoint, draftPoint1, draftPoint2, draftPoint3, owner, first, false);

					noPrevious = false;
					first = false;
				}
				// With a fixed target, its connector point becomes the last segment's next
				// neighbour.
				if (idx == count && count < pointCount) {
					draftPoint.setLocation(this.pathPoints[idx++]);
				}
				this.addSegment(draftPoint1, draftPoint2, draftPoint3, count < pointCount ? draftPoint : null, owner, first, true);
			} else {

				if (count < pointCount) {
					draftPoint.setLocation(this.pathPoints[idx++]);
				}
				this.addSegment(noPrevious ? null : draftPoint1, draftPoint2, draftPoint3, count < pointCount ? draftPoint : null, owner, true, true);
			}

			this.segmentDone[owner] = true;

			int last = pointCount - 1;
			// Exact equality of x marks a vertical first or last path edge.
			this.segmentFlags[owner] += this.pathPoints[0].getX() == this.pathPoints[1].getX() ? 128 : 0;
			this.segmentFlags[owner] += this.pathPoints[last].getX() == this.pathPoints[last - 1].getX() ? 256 : 0;
		} else {
			this.segmentDone[owner] = false;
		}
	}

	/**
	 * Adds a segment only when exactly one coordinate matches within tolerance, so zero-length and
	 * diagonal pieces return false. min and max are stored in increasing order, and for a reversed
	 * segment the neighbours are swapped, so bit 4 and the kind always refer to the min end.
	 * Example: from (100, 50) to (0, 50) gives min 0, max 100, position 50 and bit 1.
	 */
	private boolean addSegment(TSPoint previous, TSPoint from, TSPoint to, TSPoint next, int owner, boolean first, boolean last) {
		boolean added = false;

		if (from != null && to != null && this.isEqual(from.getX(), to.getX()) != this.isEqual(from.getY(), to.getY())) {
			int index = this.segmentCount;
			boolean isVertical = this.isEqual(from.getX(), to.getX());

			this.segmentCount = index + 1;

			// Bit 1: decreasing direction, 32: first segment, 64: last segment
			int flags = (this.precedes(from, to) ? 0 : 1) + (first ? 32 : 0) + (last ? 64 : 0);

			if ((flags & 1) == 0) {
				// An edge's first segment never counts its previous neighbour and its last segment
				// never its next one, so ends at nodes stay unlinked.
				flags += (previous != null && !first ? 4 : 0) + (next != null && !last ? 8 : 0);
				this.segmentMin[index] = isVertical ? from.getY() : from.getX();
				this.segmentMax[index] = isVertical ? to.getY() : to.getX();
				this.segmentPosition[index] = isVertical ? from.getX() : from.getY();
				this.segmentKind[index] = this.getBendType(previous, from, to, next);
			} else {
				flags += (next != null && !last ? 4 : 0) + (previous != null && !first ? 8 : 0);
				this.segmentMin[index] = isVertical ? to.getY() : to.getX();
				this.segmentMax[index] = isVertical ? from.getY() : from.getX();
				this.segmentPosition[index] = isVertical ? to.getX() : to.getY();
				this.segmentKind[index] = this.getBendType(next, to, from, previous);
			}

			flags += isVertical ? 2 : 0;

			// ownerIndex must be set before isEndNodeRestricted looks up the owning edge; node
			// sides always have both neighbours, so the test only runs for edge ends.
			this.ownerIndex[index] = owner;
			flags += previous == null && this.isEndNodeRestricted(index, true) || next == null && this.isEndNodeRestricted(index, false) ? 16 : 0;
			this.segmentFlags[index] = flags;

			// Flags are stored first because getMarginOffset reads the link bits.
			this.segmentMin[index] -= this.getMarginOffset(index, false);
			this.segmentMax[index] += this.getMarginOffset(index, true);
			added = true;
		}

		return added;
	}

	/**
	 * Moves the start of the first path edge to the side of the source node it leaves through;
	 * example: an upward edge from a node spanning y 0..40 starts at y = 40.
	 */
	private TSConstPoint getSourcePathPoint(TSPEdge edge) {
		TSDNode node = (TSDNode) ((TSDEdge) edge.getOwner()).getSourceNode();
		double x = this.getSourceX(edge);
		double y = this.getSourceY(edge);

		if (this.isVerticalEdge(edge)) {
			y = this.getSourceY(edge) < this.getTargetY(edge) ? node.getTop() : node.getBottom();
		} else if (this.isHorizontalEdge(edge)) {
			x = this.getSourceX(edge) < this.getTargetX(edge) ? node.getRight() : node.getLeft();
		}

		return new TSConstPoint(x, y);
	}

	/**
	 * Starts from the source end, which shares the fixed coordinate of an axis-parallel edge, and
	 * moves the other coordinate to the side of the target node it enters through.
	 */
	private TSConstPoint getTargetPathPoint(TSPEdge edge) {
		TSDNode node = (TSDNode) ((TSDEdge) edge.getOwner()).getTargetNode();
		double x = this.getSourceX(edge);
		double y = this.getSourceY(edge);

		if (this.isVerticalEdge(edge)) {
			y = this.getSourceY(edge) > this.getTargetY(edge) ? node.getTop() : node.getBottom();
		} else if (this.isHorizontalEdge(edge)) {
			x = this.getSourceX(edge) > this.getTargetX(edge) ? node.getRight() : node.getLeft();
		}

		return new TSConstPoint(x, y);
	}

	/**
	 * order maps group heads to ranks; orderSegments refines it only when some segments share a
	 * group, meaning there are fewer heads than segments.
	 */
	private void computeSegmentOrder() {
		int count = this.segmentCount;
		int[] order = new int[count];
		this.groupIndex = new int[count];
		if (this.assignSegmentIndices(order) < count) {
			this.orderSegments(order);
		}
		this.buildPathSegments(order);
	}

	/*******************************************************************************
	 * Collects points of the edge path.
	 * 
	 * @param edge
	 *            the input edge.
	 * @return the number of collected points, or -1 if the path is not
	 *         orthogonal.
	 ******************************************************************************/
	private int buildEdgePoints(TSDEdge edge) {
		// The points are the source boundary point, the source of each turning path edge and the
		// target boundary point of the last edge examined; an L-shaped path of two edges gives 3.
		// Zero-length path edges are skipped, and a following edge that keeps the previous
		// orientation rejects the whole path.
		int i = NO_VALUE;

		if (edge != null && edge.length() > 0.0) {
			Iterator iterator = edge.pathIterator();
			TSPEdge pathEdge = (TSPEdge) iterator.next();
			boolean foundPath = false;

			// Skip degenerate path edges at the beginning
			while (this.isDegenerate(pathEdge) && iterator.hasNext()) {
				pathEdge = (TSPEdge) iterator.next();
			}

			if (!this.isDegenerate(pathEdge)) {
				i = 0;

				boolean vertical = this.isVerticalEdge(pathEdge);

				foundPath = this.isVerticalEdge(pathEdge) != this.isHorizontalEdge(pathEdge);

				if (foundPath) {
					this.pathPoints[i++] = this.getSourcePathPoint(pathEdge);
				}

				while (foundPath && iterator.hasNext()) {
					pathEdge = (TSPEdge) iterator.next();

					if (!this.isDegenerate(pathEdge)) {
						foundPath = !this.hasOrientation(vertical, pathEdge);

						if (foundPath) {
							vertical = !vertical;
							this.pathPoints[i++] = this.getSourcePoint(pathEdge);
						}
					}
				}
			}
			if (foundPath) {
				this.pathPoints[i++] = this.getTargetPathPoint(pathEdge);
			} else {
				i = NO_VALUE;
			}
		}

		return i;
	}

	/**
	 * Each node adds at most four segments and each path edge at most one, so the count bounds
	 * segmentCount.
	 */
	private int countSegments() {
		TSGraph graph = this.graph;
		Iterator iterator = graph.edges().iterator();
		int count = graph.numberOfNodes() * 4;

		for (; iterator.hasNext(); count += ((TSDEdge) iterator.next()).numberOfPathEdges())
			;

		return count;
	}

	/**
	 * Adds 2 when the neighbour before the segment lies at a higher coordinate and 1 when the one
	 * after does; a single neighbour decides both bits (0 or 3), and none gives 1. Example: a
	 * node's bottom side, with both neighbours above, is kind 3.
	 */
	int getBendType(TSPoint pointA, TSPoint pointB, TSPoint pointC, TSPoint pointD) {
		int kind;

		if (pointA == null && pointD == null) {
			kind = 1;
		} else if (pointA == null) {
			kind = this.precedes(pointD, pointC) ? 0 : 3;
		} else if (pointD == null) {
			kind = this.precedes(pointA, pointB) ? 0 : 3;
		} else {
			kind = 0;
			kind += this.precedes(pointA, pointB) ? 0 : 2;
			kind += this.precedes(pointD, pointC) ? 0 : 1;
		}

		return kind;
	}

	/**
	 * Works on the drawn graph in one orientation. Entries 2k and 2k + 1 are node k's low and high
	 * sides, and later entries are end path edges at fixed connectors that run in this orientation
	 * and leave their node. Overlapping entries are linked, each end path edge collects the node
	 * sides it crosses, and applyPathEdges bends it around them.
	 */
	private void buildSegmentLinks(boolean vertical) {
		new LinearSolver();
		int capacity = (this.graph.numberOfNodes() + this.graph.numberOfEdges()) * 2;
		int count = 0;
		Iterator iterator = this.graph.nodes().iterator();

		// segmentDone is borrowed below as visited flags and restored at the end for clipEdgeEnds.
		boolean[] savedDone = new boolean[this.segmentCapacity];

		for (int j = 0; j < this.segmentCapacity; ++j) {
			savedDone[j] = this.segmentDone[j];
		}

		this.segmentMin = null;
		this.segmentMax = null;
		this.segmentPosition = null;
		this.segmentDone = null;
		this.ownerObjects = null;
		this.segmentMin = new double[capacity];
		this.segmentMax = new double[capacity];
		this.segmentPosition = new double[capacity];
		this.segmentDone = new boolean[capacity];
		this.ownerObjects = new TSGraphObject[capacity];
		this.groupIndex = new int[capacity];
		this.segmentFlags = new int[capacity];
		this.segmentKind = new int[capacity];

		// Filling data for node sides
		int nodeTotal = 0;

		while (iterator.hasNext()) {
			TSDNode node = (TSDNode) iterator.next();

			if (vertical) {
				this.segmentMin[count] = node.getBottom();
				this.segmentMax[count] = node.getTop();
				this.segmentPosition[count] = node.getLeft();
			} else {
				this.segmentMin[count] = node.getLeft();
				this.segmentMax[count] = node.getRight();
				this.segmentPosition[count] = node.getBottom();
			}
			this.segmentDone[count] = false;
			this.ownerObjects[count] = node;

			this.groupIndex[nodeTotal++] = count;
			count++;

			if (vertical) {
				this.segmentMin[count] = node.getBottom();
				this.segmentMax[count] = node.getTop();
				this.segmentPosition[count] = node.getRight();
			} else {
				this.segmentMin[count] = node.getLeft();
				this.segmentMax[count] = node.getRight();
				this.segmentPosition[count] = node.getTop();
			}
			this.segmentDone[count] = false;
			this.ownerObjects[count] = node;

			count++;
		}

		// Filling data for edge segments at fixed connectors
		Iterator edgeIterator = this.graph.edges().iterator();
		int firstEdgeSegment = count;

		while (edgeIterator.hasNext()) {
			TSDEdge edge = (TSDEdge) edgeIterator.next();

			TSConnector sourceConnector = edge.getSourceConnector();
			TSPEdge sourceChild = edge.getSourceEdge();

			// Source path edge: axis-parallel, at a fixed connector, in this orientation, with its
			// far end outside the source node.
			if ((this.hasOrientation(true, sourceChild) || this.hasOrientation(false, sourceChild)) && this.isFixedConnector(sourceConnector) && vertical == this.isVerticalEdge(sourceChild) && !((TSDNode) edge.getSourceNode()).getBounds().contains(sourceChild.getTargetPoint())) {

				TSDNode endNode = (TSDNode) edge.getSourceNode();
				TSGNode farEnd = (TSGNode) sourceChild.getTargetNode();

				if (vertical) {
					boolean forward = sourceConnector.getCenterY() < farEnd.getCenterY();

					this.segmentMin[count] = forward ? endNode.getTop() : farEnd.getCenterY();
					this.segmentMax[count] = forward ? farEnd.getCenterY() : endNode.getBottom();
					this.segmentPosition[count] = sourceConnector.getCenterX();

					// In these entries bit 1 marks vertical and bit 2 a decreasing path edge.
					this.segmentFlags[count] = 1 + (this.getSourceY(sourceChild) < this.getTargetY(sourceChild) ? 0 : 2);
				} else {
					boolean forward = sourceConnector.getCenterX() < farEnd.getCenterX();

					this.segmentMin[count] = forward ? endNode.getRight() : farEnd.getRight();
					this.segmentMax[count] = forward ? farEnd.getLeft() : endNode.getLeft();
					this.segmentPosition[count] = sourceConnector.getCenterY();

					this.segmentFlags[count] = 0 + (this.getSourceX(sourceChild) < this.getTargetX(sourceChild) ? 0 : 2);
				}
				this.segmentDone[count] = false;
				this.ownerObjects[count] = sourceChild;

				count++;
			}

			TSConnector targetConnector = edge.getTargetConnector();
			TSPEdge targetChild = edge.getTargetEdge();

			// Target path edge under the same tests, skipped when it is also the source path edge
			// so a single path edge is entered once.
			if ((!this.hasOrientation(true, targetChild) && !this.hasOrientation(false, targetChild)) || !this.isFixedConnector(targetConnector) || targetChild == edge.getSourceEdge() || vertical != this.isVerticalEdge(targetChild) || ((TSDNode) edge.getTargetNode()).getBounds().contains(this.getSourcePoint(targetChild))) {
				continue;
			}
			TSDNode endNode = (TSDNode) edge.getTargetNode();
			TSGNode farEnd = (TSGNode) targetChild.getSourceNode();

			if (vertical) {
				boolean forward = targetConnector.getCenterY() > farEnd.getCenterY();

				this.segmentMin[count] = forward ? farEnd.getCenterY() : endNode.getTop();
				this.segmentMax[count] = forward ? endNode.getBottom() : farEnd.getCenterY();
				this.segmentPosition[count] = targetConnector.getCenterX();

				this.segmentFlags[count] = 1 + (this.getSourceY(targetChild) < this.getTargetY(targetChild) ? 0 : 2);
			} else {
				boolean forward = targetConnector.getCenterX() > farEnd.getCenterX();

				this.segmentMin[count] = forward ? farEnd.getCenterX() : endNode.getRight();
				this.segmentMax[count] = forward ? endNode.getLeft() : farEnd.getCenterX();
				this.segmentPosition[count] = targetConnector.getCenterY();

				this.segmentFlags[count] = 0 + (this.getSourceX(targetChild) < this.getTargetX(targetChild) ? 0 : 2);
			}
			this.segmentDone[count] = false;
			this.ownerObjects[count] = targetChild;

			count++;
		}

		int[] first = new int[count * 3];
		int[] second = new int[count * 3];

		// first and second have room for three pairs per entry.
		int pairCount = LinearSolver.findOverlapPairs(count, this.segmentPosition, this.segmentMin, this.segmentMax, EQUALITY_TOLERANCE, first, second);

		this.segmentLinks = null;
		this.segmentLinks = SegmentLinkGraph.fromPairs(pairCount, first, second);

		List list = new ObjectList();
		int numberOfNodes = this.graph.numberOfNodes();

		SegmentLinkGraph links = new SegmentLinkGraph(count, pairCount, true, false, true);
		CoordinateUtil sorter = new CoordinateUtil();

		// Node sides are visited by min, ties by max; groupIndex holds only each node's low side.
		sorter.sortByDoubleKey(nodeTotal, this.groupIndex, this.segmentMax);
		sorter.sortByDoubleKey(nodeTotal, this.groupIndex, this.segmentMin);

		// Link each node side to the edge segments that cross it
		for (int k = 0; k < nodeTotal; ++k) {
			int nodeSegment = this.groupIndex[k];
			// Collects unvisited end path edges, reached through overlap links, that lie up to the
			// node's high side and overlap its span.
			list = this.collectOverlaps(nodeSegment, nodeSegment);

			for (Integer integer : (List<Integer>) list) {
				int overlapping = integer;

				// Holds for every collected entry, since collectOverlaps returns only end path
				// edges.
				if (nodeSegment >= numberOfNodes * 2 || overlapping >= numberOfNodes * 2 || nodeSegment / 2 != overlapping / 2) {
					links.link(overlapping, nodeSegment);
				}
				// Clears the visited mark so the next node side can collect the same entry.
				this.segmentDone[overlapping] = false;
			}
		}

		for (int k = 0; k < count; ++k) {
			this.segmentDone[k] = false;
		}

		list.clear();

		for (int k = firstEdgeSegment; k < count; ++k) {
			TSPEdge pathEdge = (TSPEdge) this.ownerObjects[k];

			int link = links.firstEdge(k);
			int found = 0;

			for (; link != -1; link = links.nextEdge(link)) {
				this.segmentKind[found++] = links.edgeTarget(link);
			}

			// Crossed node sides keep link order for a path edge running toward larger x and y,
			// and are reversed otherwise.
			if (!this.isLessThan(this.getTargetX(pathEdge), this.getSourceX(pathEdge)) && !this.isLessThan(this.getTargetY(pathEdge), this.getSourceY(pathEdge))) {
				for (int m = 0; m < found; ++m) {
					list.add(new Integer(this.segmentKind[m]));
				}
			} else {
				for (int m = found - 1; m >= 0; --m) {
					list.add(new Integer(this.segmentKind[m]));
				}
			}

			this.applyPathEdges(list, k);

			list.clear();
		}

		// Edges with a fixed end may now carry coincident bends from the detours.
		for (TSDEdge edge : (List<TSDEdge>) (List) this.graph.edges()) {
			if (!this.isFixedConnector(edge.getSourceConnector()) && !this.isFixedConnector(edge.getTargetConnector())) {
				continue;
			}
			this.simplifyPath(edge);
		}

		// Restores the owner-slot flags saved on entry.
		this.segmentDone = null;

		this.segmentDone = new boolean[this.segmentCapacity];

		for (int j = 0; j < this.segmentCapacity; ++j) {
			this.segmentDone[j] = savedDone[j];
		}
	}

	/**
	 * Handles only free ends of edges that took part in the run. Each end first goes to the far
	 * side of its node along the end path edge (bottom for an upward edge, left for a rightward
	 * one), the clipping point is computed, and the end moves to that point.
	 */
	private void clipEdgeEnds() {
		Iterator iterator = this.graph.edges().iterator();
		// Edge owner slots start at the node count; nodeCount itself was reset by
		// finalizeSegments.
		int edgeIndex = this.graph.numberOfNodes();

		for (; iterator.hasNext(); ++edgeIndex) {
			TSDEdge edge = (TSDEdge) iterator.next();

			if (!this.segmentDone[edgeIndex]) {
				continue;
			}

			TSConnector existingConnector = null;
			TSConnector oldConnector = null;
			TSConnector sourceConnector = edge.getSourceConnector();
			boolean vertical;
			boolean isLower;

			// Clip the source endpoint
			if (!this.isFixedConnector(sourceConnector)) {
				TSConstPoint center = ((TSDNode) edge.getSourceNode()).getCenter();
				TSPEdge pathEdge = edge.getSourceEdge();
				TSDNode node = (TSDNode) edge.getSourceNode();
				double targetX = sourceConnector.getCenterX();
				double targetY = sourceConnector.getCenterY();

				vertical = this.isEqual(this.getSourceX(pathEdge), this.getTargetX(pathEdge));

				if (vertical) {
					isLower = this.getSourceY(pathEdge) < this.getTargetY(pathEdge);
					targetY = isLower ? node.getBottom() : node.getTop();
				} else {
					isLower = this.getSourceX(pathEdge) < this.getTargetX(pathEdge);
					targetX = isLower ? node.getLeft() : node.getRight();
				}

				// A specified connector is swapped for a new movable, unspecified one while
				// clipping, then put back and the new one disposed, so the clipping point lands on
				// the original connector.
				if (sourceConnector.isSpecified()) {
					existingConnector = sourceConnector;
					sourceConnector = ((TSDNode) edge.getSourceNode()).addConnector();
					sourceConnector.setMovable(true);
					sourceConnector.setSpecified(false);
					edge.setSourceConnector(sourceConnector);
				}
				EdgeBendMover.moveBend(targetX - center.getX(), targetY - center.getY(), true, edge);

				edge.computeSourceClippingPoint();

				TSConstPoint clippingPoint = edge.getSourceClippingPoint();

				if (existingConnector != null) {
					edge.setSourceConnector(existingConnector);
					sourceConnector.dispose();
				}
				EdgeBendMover.moveBend(clippingPoint.getX() - center.getX(), clippingPoint.getY() - center.getY(), true, edge);
			}

			TSConnector targetConnector = edge.getTargetConnector();

			// Clip the target endpoint
			if (!this.isFixedConnector(targetConnector)) {
				// The target end likewise goes to the far side from where the path arrives;
				// example: a path coming down from above is placed at the node's bottom before
				// clipping.
				TSConstPoint center = ((TSDNode) edge.getTargetNode()).getCenter();
				TSPEdge pathEdge = edge.getTargetEdge();
				TSDNode node = (TSDNode) edge.getTargetNode();
				double targetX = targetConnector.getCenterX();
				double targetY = targetConnector.getCenterY();

				vertical = this.isEqual(this.getSourceX(pathEdge), this.getTargetX(pathEdge));

				if (vertical) {
					isLower = this.getSourceY(pathEdge) > this.getTargetY(pathEdge);
					targetY = isLower ? node.getBottom() : node.getTop();
				} else {
					isLower = this.getSourceX(pathEdge) > this.getTargetX(pathEdge);
					targetX = isLower ? node.getLeft() : node.getRight();
				}
				if (targetConnector.isSpecified()) {
					oldConnector = targetConnector;
					targetConnector = ((TSDNode) edge.getTargetNode()).addConnector();
					targetConnector.setMovable(true);
					targetConnector.setSpecified(false);
					edge.setTargetConnector(targetConnector);
				}
				EdgeBendMover.moveBend(targetX - center.getX(), targetY - center.getY(), false, edge);

				edge.computeTargetClippingPoint();

				TSConstPoint clippingPoint = edge.getTargetClippingPoint();

				if (oldConnector != null) {
					edge.setTargetConnector(oldConnector);
					targetConnector.dispose();
				}
				EdgeBendMover.moveBend(clippingPoint.getX() - center.getX(), clippingPoint.getY() - center.getY(), false, edge);
			}
		}
	}

	/**
	 * Recursion stops at entries lying past the node's high side at nodeSegment + 1. Only end path
	 * edges count, each once while its visited flag is set, and only when their spans overlap
	 * strictly.
	 */
	private List collectOverlaps(int nodeSegment, int segment) {
		List list = new ObjectList();

		if (this.segmentPosition[segment] <= this.segmentPosition[nodeSegment + 1]) {

			int lastNodeSegment = this.graph.numberOfNodes() * 2 - 1;

			// Record edge segments whose span overlaps the node side
			if (!this.segmentDone[segment] && segment > lastNodeSegment && this.segmentMin[segment] < this.segmentMax[nodeSegment] && this.segmentMin[nodeSegment] < this.segmentMax[segment]) {
				this.segmentDone[segment] = true;
				list.add(new Integer(segment));
			}

			for (int link = this.segmentLinks.firstEdge(segment); link != -1; link = this.segmentLinks.nextEdge(link)) {
				list.addAll(this.collectOverlaps(nodeSegment, this.segmentLinks.edgeTarget(link)));
			}
			return list;
		}
		return list;
	}

	/**
	 * Sides of the edge's own end nodes are ignored; every other crossed node gets a detour on the
	 * path edge at index.
	 */
	private void applyPathEdges(List list, int index) {
		if (list.isEmpty()) {
			return;
		}

		Iterator iterator = list.iterator();
		TSPEdge edge = (TSPEdge) this.ownerObjects[index];
		TSEdge owner = (TSDEdge) edge.getOwner();

		boolean vertical = this.isEqual(this.getSourceX(edge), this.getTargetX(edge));

		TSSystem.tsAssert(!this.isSamePoint(this.getSourcePoint(edge), this.getTargetPoint(edge)) && (this.isEqual(this.getSourceX(edge), this.getTargetX(edge)) || this.isEqual(this.getSourceY(edge), this.getTargetY(edge))), "path edge is not ortholinear.");

		while (iterator.hasNext()) {
			int nodeSegment = ((Integer) iterator.next()).intValue();

			if (owner.getSourceNode() != this.ownerObjects[nodeSegment] && owner.getTargetNode() != this.ownerObjects[nodeSegment]) {
				if (vertical) {
					this.routeVerticalDetour(edge, index, nodeSegment);
				} else {
					this.routeHorizontalDetour(edge, index, nodeSegment);
				}
			}
		}
	}

	/**
	 * The node sides give the x range sideLow..sideHigh, the span gives its y range, and gap is
	 * nodeGap / 3. When neither end of the path edge lies in the y range the edge passes through,
	 * and four bends take it around the nearer side. Example: node x 100..160 and y 0..50, an edge
	 * at x 120 going up, nodeGap 10: detour x 96.67, bends at y −3.33 and 53.33.
	 */
	private void routeVerticalDetour(TSPEdge edge, int edgeSegment, int nodeSegment) {
		TSSystem.tsAssert(this.isEqual(this.getSourceX(edge), this.getTargetX(edge)), "path edge is not vertical.");

		TSDEdge owner = (TSDEdge) edge.getOwner();

		double sideLow = this.segmentPosition[nodeSegment];
		double sideHigh = this.segmentPosition[nodeSegment + 1];
		double spanLow = this.segmentMin[nodeSegment];
		double spanHigh = this.segmentMax[nodeSegment];
		double edgePos = this.segmentPosition[edgeSegment];
		double edgeStart = this.segmentMin[edgeSegment];
		double edgeEnd = this.segmentMax[edgeSegment];

		boolean startInside = this.isLessOrEqual(spanLow, edgeStart) && this.isLessOrEqual(edgeStart, spanHigh);
		boolean endInside = this.isLessOrEqual(spanLow, edgeEnd) && this.isLessOrEqual(edgeEnd, spanHigh);
		boolean forward = this.getSourceY(edge) < this.getTargetY(edge);
		double gap = this.getNodeGap((TSDNode) this.ownerObjects[nodeSegment]) / 3.0;

		if (!startInside && !endInside) {
			// Go around the node
			double detour = edgePos - sideLow < sideHigh - edgePos ? sideLow - gap : sideHigh + gap;
			double before = forward ? spanLow - gap : spanHigh + gap;
			double after = forward ? spanHigh + gap : spanLow - gap;
			owner.addPathNode(edge, new TSConstPoint(edgePos, after));
			owner.addPathNode(edge, new TSConstPoint(detour, after));
			owner.addPathNode(edge, new TSConstPoint(detour, before));
			owner.addPathNode(edge, new TSConstPoint(edgePos, before));
		} else if (forward == startInside) {
			TSPEdge inEdge = ((TSPNode) edge.getSourceNode()).getInEdge();
			double detour = this.getSourceX(inEdge) < this.getTargetX(inEdge) ? sideLow - gap : sideHigh + gap;
			double exit = forward ? spanHigh + gap : spanLow - gap;
			double inY = this.getTargetY(inEdge);
			((TSPNode) inEdge.getTargetNode()).setLocalCenter(edgePos, exit);
			owner.addPathNode(inEdge, new TSConstPoint(detour, exit));
			owner.addPathNode(inEdge, new TSConstPoint(detour, inY));
		} else {
			TSPEdge outEdge = ((TSPNode) edge.getTargetNode()).getOutEdge();
			double detour = this.getSourceX(outEdge) > this.getTargetX(outEdge) ? sideLow - gap : sideHigh + gap;
			double entry = forward ? spanLow - gap : spanHigh + gap;
			double outY = this.getSourceY(outEdge);
			((TSPNode) edge.getTargetNode()).setLocalCenter(detour, outY);
			owner.addPathNode(edge, new TSConstPoint(detour, entry));
			owner.addPathNode(edge, new TSConstPoint(edgePos, entry));
		}
	}

	/**
	 * Same three cases as routeVerticalDetour with x and y exchanged: sideLow..sideHigh is a y
	 * range and the span runs along x.
	 */
	private void routeHorizontalDetour(TSPEdge edge, int edgeSegment, int nodeSegment) {
		TSDEdge owner = (TSDEdge) edge.getOwner();

		TSSystem.tsAssert(this.isEqual(this.getSourceY(edge), this.getTargetY(edge)), "path edge is not vertical.");

		double sideLow = this.segmentPosition[nodeSegment];
		double sideHigh = this.segmentPosition[nodeSegment + 1];
		double spanLow = this.segmentMin[nodeSegment];
		double spanHigh = this.segmentMax[nodeSegment];
		double edgePos = this.segmentPosition[edgeSegment];
		double edgeStart = this.segmentMin[edgeSegment];
		double edgeEnd = this.segmentMax[edgeSegment];

		boolean startInside = this.isLessOrEqual(spanLow, edgeStart) && this.isLessOrEqual(edgeStart, spanHigh);
		boolean endInside = this.isLessOrEqual(spanLow, edgeEnd) && this.isLessOrEqual(edgeEnd, spanHigh);
		boolean forward = this.getSourceX(edge) < this.getTargetX(edge);
		double gap = this.getNodeGap((TSDNode) this.ownerObjects[nodeSegment]) / 3.0;

		if (!startInside && !endInside) {
			// Go around the node
			double detour = edgePos - sideLow < sideHigh - edgePos ? sideLow - gap : sideHigh + gap;
			double before = forward ? spanLow - gap : spanHigh + gap;
			double after = forward ? spanHigh + gap : spanLow - gap;
			owner.addPathNode(edge, new TSConstPoint(after, edgePos));
			owner.addPathNode(edge, new TSConstPoint(after, detour));
			owner.addPathNode(edge, new TSConstPoint(before, detour));
			owner.addPathNode(edge, new TSConstPoint(before, edgePos));
		} else if (forward == startInside) {
			TSPEdge inEdge = ((TSPNode) edge.getSourceNode()).getInEdge();
			double detour = this.getSourceY(inEdge) < this.getTargetY(inEdge) ? sideLow - gap : sideHigh + gap;
			double exit = forward ? spanHigh + gap : spanLow - gap;
			double inX = this.getTargetX(inEdge);
			((TSPNode) inEdge.getTargetNode()).setLocalCenter(exit, edgePos);
			owner.addPathNode(inEdge, new TSConstPoint(exit, detour));
			owner.addPathNode(inEdge, new TSConstPoint(inX, detour));
		} else {
			TSPEdge outEdge = ((TSPNode) edge.getTargetNode()).getOutEdge();
			double detour = this.getSourceY(outEdge) > this.getTargetY(outEdge) ? sideLow - gap : sideHigh + gap;
			double entry = forward ? spanLow - gap : spanHigh + gap;
			double outX = this.getSourceX(outEdge);
			((TSPNode) edge.getTargetNode()).setLocalCenter(outX, detour);
			owner.addPathNode(edge, new TSConstPoint(entry, detour));
			owner.addPathNode(edge, new TSConstPoint(entry, edgePos));
		}
	}

	/*******************************************************************************
	 * Checks if the path is degenerated.
	 * 
	 * @param edge
	 *            the input edge.
	 * @return boolean the flag indicated if the edge contains degenerated
	 *         segment.
	 ******************************************************************************/
	private boolean hasDegenerateSegment(TSDEdge edge) {
		// The first path edge is not tested.
		boolean found = false;

		Iterator iterator = edge.pathIterator();
		iterator.next();

		while (!found && iterator.hasNext()) {
			found = this.isZeroLength((TSPEdge) iterator.next());
		}

		return found;
	}

	/*******************************************************************************
	 * Removes path points that coincide with their neighbours.
	 * 
	 * @param edge
	 *            the input edge.
	 ******************************************************************************/
	private boolean simplifyPath(TSDEdge edge) {
		// Runs only when both end path edges are axis-parallel and non-zero, which also keeps the
		// first comparison from stepping back before point 0. Two equal neighbours are both
		// unlinked and the scan resumes one point back; example: A, B, B, C becomes A, C.
		// Surviving inner points are written onto the existing path nodes in order, the rest
		// before the target connector are discarded, and the result is false in every case.
		boolean foundPath = false;

		if (edge != null && edge.numberOfPathEdges() > 0 && this.isAxisAligned(edge.getSourceEdge()) && this.isAxisAligned(edge.getTargetEdge()) && !this.isZeroLength(edge.getSourceEdge()) && !this.isZeroLength(edge.getTargetEdge())) {

			int size = edge.numberOfPathEdges() + 1;
			double[] xs = new double[size];
			double[] ys = new double[size];
			int[] nextPoint = new int[size];
			int[] prevPoint = new int[size];
			int count = 0;
			boolean removed = false;

			Iterator iterator = edge.pathIterator();
			TSPEdge pathEdge = (TSPEdge) iterator.next();

			xs[count] = this.getSourceX(pathEdge);
			ys[count++] = this.getSourceY(pathEdge);
			xs[count] = this.getTargetX(pathEdge);
			ys[count++] = this.getTargetY(pathEdge);

			while (iterator.hasNext()) {
				TSPEdge nextEdge = (TSPEdge) iterator.next();
				xs[count] = this.getTargetX(nextEdge);
				ys[count++] = this.getTargetY(nextEdge);
			}

			for (int k = 0; k < count; ++k) {
				nextPoint[k] = k + 1;
				prevPoint[k] = k - 1;
			}

			nextPoint[count - 1] = NO_VALUE;
			prevPoint[0] = NO_VALUE;

			// Unlink repeated points from the point chain
			int current = 0;
			int following = nextPoint[current];

			while (following != NO_VALUE) {
				if (this.isEqual(xs[current], xs[following]) && this.isEqual(ys[current], ys[following])) {
					current = prevPoint[current];
					following = nextPoint[following];
					nextPoint[current] = following;
					prevPoint[following] = current;
					removed = true;
					continue;
				}
				current = following;
				following = nextPoint[current];
			}

			if (removed) {
				TSConnector endConnector = edge.getTargetConnector();

				int k = nextPoint[0];
				TSEdge chainEdge = edge.getSourceEdge();

				while (nextPoint[k] != NO_VALUE) {
					TSGNode pathNode = (TSGNode) chainEdge.getTargetNode();
					pathNode.setLocalCenter(xs[k], ys[k]);
					k = nextPoint[k];
					chainEdge = ((TSPNode) pathNode).getOutEdge();
				}

				for (TSGNode pathNode = (TSGNode) chainEdge.getTargetNode(); pathNode != endConnector; pathNode = (TSGNode) chainEdge.getTargetNode()) {
					edge.discard((TSPNode) pathNode);
				}
				return foundPath;
			}
			return foundPath;
		}
		return foundPath;
	}

	/**
	 * A specified connector stays fixed unless it is movable and used by exactly one edge; an
	 * unspecified connector is always free.
	 */
	private boolean isFixedConnector(TSConnector connector) {
		return connector.isSpecified() && (!connector.isMovable() || connector.inDegree() + connector.outDegree() != 1);
	}

	/**
	 * Refines groups of equal segments: members are ordered by where their neighbouring groups
	 * sit, then split into runs sharing both neighbouring groups. stack holds pending groups below
	 * pending and processed ones from pending to unsorted; states are 0 in progress, 1 single, 2
	 * pending, 3 processed. A split puts processed neighbour groups back on the pending part, and
	 * the loop repeats until nothing is pending.
	 */
	private int orderSegments(int[] order) {
		int pending = 0;
		int count = this.segmentCount;
		int[] sorted = new int[count];
		int[] groupStart = new int[count];
		int[] groupEnd = new int[count];
		int[] positions = new int[count];
		int[] states = new int[count];
		int[] stack = new int[count];

		this.sortSegmentsByGroup(sorted, groupStart, groupEnd, positions, states, order);

		TSSystem.tsAssert(this.isValidPermutation(count, sorted, order), "wrong segment list data.");

		// Mark single groups as placed and push larger groups onto the stack
		for (int k = 0; k < count; ++k) {
			if (groupEnd[k] == -1) {
				continue;
			}
			if (groupStart[k] + 1 == groupEnd[k]) {
				states[k] = 1;
				positions[k] = order[k];
			} else if (states[k] == 0 && groupStart[k] + 1 < groupEnd[k]) {
				states[k] = 2;
				positions[k] = pending;
				stack[pending++] = k;
			}
		}

		// Pending and processed parts start equal, so the first moves below change nothing.
		int unsorted = pending;

		while (pending > 0) {
			--pending;
			int group = stack[pending];
			int low = groupStart[group];
			int high = groupEnd[group];

			states[group] = 0;

			--unsorted;

			// Fills the hole left by the popped group with the last processed group, keeping both
			// parts contiguous.
			positions[stack[unsorted]] = pending;

			stack[pending] = stack[unsorted];

			this.orderByPosition(low, high, sorted, order, positions);

			int end = low;
			int start = low;
			int firstSegment = sorted[end];
			int prevGroup = this.getPreviousGroup(firstSegment);
			int nextGroup = this.getNextGroup(firstSegment);

			// Split the group into runs with the same neighbouring groups
			while (end < high) {
				++end;

				for (; end < high && prevGroup == this.getPreviousGroup(sorted[end]) && nextGroup == this.getNextGroup(sorted[end]); end++)
					;

				if (end - start > 1) {
					// A run smaller than the whole group becomes a new group headed by its first
					// member.
					if (low < start || end < high) {
						int head = sorted[start];
						group = head;
						for (int k = start; k < end; k++) {
							this.groupIndex[sorted[k]] = group;
						}
						groupStart[group] = start;
						groupEnd[group] = end;
						states[group] = 3;
						positions[group] = unsorted;
						stack[unsorted++] = group;
						pending = this.propagateGroup(head, pending, unsorted, stack, positions, states);

						TSSystem.tsAssert(this.isValidPermutation(unsorted, stack, positions), "wrong data.");
					} else {
						positions[group] = unsorted;
						stack[unsorted++] = group;
						states[group] = 3;

						TSSystem.tsAssert(this.isValidPermutation(unsorted, stack, positions), "wrong data.");
					}
				} else {
					// A lone member becomes its own settled group, keyed by its place in sorted.
					int head = sorted[start];
					group = head;
					this.groupIndex[head] = group;
					groupStart[group] = start;
					groupEnd[group] = start + 1;
					states[group] = 1;
					positions[group] = start;
					pending = this.propagateGroup(head, pending, unsorted, stack, positions, states);
				}
				start = end;

				if (end < high) {
					int nextSegment = sorted[end];
					prevGroup = this.getPreviousGroup(nextSegment);
					nextGroup = this.getNextGroup(nextSegment);
				}

				TSSystem.tsAssert(this.isValidPermutation(unsorted, stack, positions), "wrong data.");
				TSSystem.tsAssert(this.isValidPermutation(count, sorted, order), "wrong segment list data.");
			}
		}

		// assignTracks uses order as its slot table, so order is rebuilt afterwards.
		int tracks = this.assignTracks(sorted, groupStart, groupEnd, positions, states, order);

		// Reset final order for segments
		for (int k = 0; k < count; k++) {
			order[k] = -1;
		}
		// Each group gets the first place in sorted where one of its members appears;
		// buildPathSegments uses it as the group number.
		for (int k = 0; k < count; k++) {
			int groupId = this.groupIndex[sorted[k]];

			if (order[groupId] == -1) {
				order[groupId] = k;
			}
		}

		return tracks;
	}

	/**
	 * Orders segments by the rank of their group, then makes order map each segment to its place
	 * in sorted; each head gets its member range in groupStart and groupEnd, others keep −1.
	 * Returns the number of groups.
	 */
	private int sortSegmentsByGroup(int[] sorted, int[] groupStart, int[] groupEnd, int[] keys, int[] states, int[] order) {
		int groups = 0;
		int end = this.segmentCount;

		CoordinateUtil sorter = new CoordinateUtil();

		for (int k = 0; k < end; k++) {
			int group = this.groupIndex[k];
			sorted[k] = k;
			groupStart[k] = -1;
			groupEnd[k] = -1;
			keys[k] = order[group];
			states[k] = 0;
		}

		sorter.sortByIntKey(end, sorted, keys);

		for (int k = 0; k < end;) {
			int group = this.groupIndex[sorted[k]];
			groupStart[group] = k;
			for (; k < end && group == this.groupIndex[sorted[k]]; k++) {
				order[sorted[k]] = k;
			}
			groupEnd[group] = k;
			groups++;
		}
		return groups;
	}

	/**
	 * Bubble-sorts sorted[low..high) by the positions of each member's previous and next groups,
	 * using a head's place in sorted for different groups and the keys in positions when either
	 * side lacks one. The first member's kind, shared by the whole group, sets the directions: 0
	 * next ascending then previous descending, 1 both descending, 2 both ascending, 3 next
	 * descending then previous ascending. Example kind 0: next positions 5 and 3 are swapped so 3
	 * comes first.
	 */
	void orderByPosition(int low, int high, int[] sorted, int[] locations, int[] positions) {
		int firstSegment = sorted[low];
		int kind = this.segmentKind[firstSegment];
		this.hasPrevLink(firstSegment);
		this.hasNextLink(firstSegment);

		int lastSwap;

		// Bubble sort by the positions of the neighbouring groups
		for (; low < high - 1; low = lastSwap) {
			// Everything at or below a pass's last swap is in place, so the next pass stops there.
			lastSwap = high - 1;

			for (int k = high - 1; k > low; --k) {
				int a = sorted[k - 1];
				int b = sorted[k];
				int prevA = this.getPreviousGroup(a);
				int prevB = this.getPreviousGroup(b);
				int nextA = this.getNextGroup(a);
				int nextB = this.getNextGroup(b);
				int prevPosA;
				int prevPosB;

				if (prevA != prevB) {
					prevPosA = prevA == -1 ? -1 : locations[prevA];
					prevPosB = prevB == -1 ? -1 : locations[prevB];

					if (prevPosA == -1 || prevPosB == -1) {
						prevPosA = prevA == -1 ? -1 : positions[prevA];
						prevPosB = prevB == -1 ? -1 : positions[prevB];
					}
				} else {
					prevPosA = prevA == -1 ? -1 : positions[prevA];
					prevPosB = prevB == -1 ? -1 : positions[prevB];
				}

				int nextPosA;
				int nextPosB;

				if (nextA != nextB) {
					nextPosA = nextA == -1 ? -1 : locations[nextA];
					nextPosB = nextB == -1 ? -1 : locations[nextB];

					if (nextPosA == -1 || nextPosB == -1) {
						nextPosA = nextA == -1 ? -1 : positions[nextA];
						nextPosB = nextB == -1 ? -1 : positions[nextB];
					}
				} else {
					nextPosA = nextA == -1 ? -1 : positions[nextA];
					nextPosB = nextB == -1 ? -1 : positions[nextB];
				}

				if ((prevPosA != prevPosB || nextPosA != nextPosB) && kind == 0 && (nextPosB < nextPosA || nextPosB == nextPosA && prevPosB > prevPosA)
						|| kind == 1 && (nextPosB > nextPosA || nextPosB == nextPosA && prevPosB > prevPosA)
						|| kind == 2 && (nextPosB < nextPosA || nextPosB == nextPosA && prevPosB < prevPosA)
						|| kind == 3 && (nextPosB > nextPosA || nextPosB == nextPosA && prevPosB < prevPosA)) {
					this.swapSegments(k - 1, k, sorted, locations);
					lastSwap = k - 1;
				}
			}
		}
	}

	/**
	 * Group of the neighbour at the min end, or −1.
	 */
	int getPreviousGroup(int i) {
		return this.hasPrevLink(i) ? this.groupIndex[this.getPrevIndex(i)] : -1;
	}

	/**
	 * Group of the neighbour at the max end, or −1.
	 */
	int getNextGroup(int i) {
		return this.hasNextLink(i) ? this.groupIndex[this.getNextIndex(i)] : -1;
	}

	// Moves the neighbouring groups that wait for a split back onto the pending part of the stack.
	private int propagateGroup(int segment, int pending, int unsorted, int[] stack, int[] positions, int[] states) {
		int top = pending;
		int group = this.getNextGroup(segment);
		int passes = 2;

		if (group != -1) {
			for (; passes > 0; passes--) {
				if (group != -1 && states[group] == 3) {
					states[group] = 2;
					// Swaps the group with the first processed entry so both parts stay
					// contiguous; the grown pending count is returned.
					stack[positions[group]] = stack[top];
					positions[stack[top]] = positions[group];
					positions[group] = top;
					stack[top++] = group;
				}
				if (passes > 0) {
					group = this.getPreviousGroup(segment);
				}
			}
			return top;
		}
		return top;
	}

	/**
	 * sorted is ordered by position, min, max, kind and orientation, so equal segments are
	 * adjacent; each run of equal segments of the given orientation becomes one group headed by
	 * its first member, and heads are returned in that order.
	 */
	private int collectGroup(boolean vertical, int[] sorted, int[] heads) {
		int headCount = 0;
		int k = 0;
		int count = this.segmentCount;

		while (k < count) {
			int segment = sorted[k];
			k++;

			if (vertical == this.isVerticalSegment(segment)) {
				int head = segment;
				heads[headCount++] = head;
				this.groupIndex[segment] = head;
				int kind = this.segmentKind[segment];
				double min = this.segmentMin[segment];
				double max = this.segmentMax[segment];
				double position = this.segmentPosition[segment];

				// Equal segments share the group of the first one
				for (int other = k < count ? sorted[k] : -1; k < count && kind == this.segmentKind[other] && this.isEqual(min, this.segmentMin[other]) && this.isEqual(max, this.segmentMax[other]) && this.isEqual(position, this.segmentPosition[other]) && vertical == this.isVerticalSegment(other); other = ++k < count ? sorted[k] : -1) {
					this.groupIndex[other] = head;
				}
			}
		}

		return headCount;
	}

	/**
	 * Swaps two entries of sorted and updates locations so it stays the inverse.
	 */
	private void swapSegments(int m, int n, int[] sorted, int[] locations) {
		if (m == n) {
			return;
		}

		int i = sorted[m];

		locations[sorted[n]] = m;
		locations[i] = n;
		sorted[m] = sorted[n];
		sorted[n] = i;
	}

	/**
	 * Calls alignOwnerGroups for every head whose group has more than one member, passing order as
	 * the slot table, and returns 0.
	 */
	private int assignTracks(int[] sorted, int[] groupStart, int[] groupEnd, int[] positions, int[] states, int[] order) {
		int result = 0;
		int maxOwner = 0;
		int count = this.segmentCount;

		for (int k = 0; k < count; k++) {
			maxOwner = maxOwner < this.ownerIndex[k] ? this.ownerIndex[k] : maxOwner;
		}
		int[] ownerSlots = new int[maxOwner + 1];
		int[] scratch = new int[count];

		for (int k = 0; k < maxOwner; k++) {
			ownerSlots[k] = -1;
		}

		for (int k = 0; k < count; k++) {
			if (groupStart[k] != -1 && groupStart[k] + 1 < groupEnd[k]) {
				this.alignOwnerGroups(groupStart[k], sorted, groupStart, order, scratch);
			}
		}

		return result;
	}

	// Orders the segments of consecutive groups of the same owner consistently.
	private void alignOwnerGroups(int start, int[] sorted, int[] groupStart, int[] slots, int[] scratch) {
		int segment = sorted[start];
		int owner = this.ownerIndex[segment];

		while (segment > 0 && this.ownerIndex[segment - 1] == owner) {
			--segment;
		}

		int current = segment;
		int group = this.groupIndex[current];
		int begin = groupStart[group];
		int j = begin;
		int size = 0;
		int count = this.segmentCount;
		boolean ascending = true;
		boolean reversed = this.isReversed(current);
		boolean more = true;

		while (j < count && this.groupIndex[sorted[j]] == group) {
			int member = sorted[j++];
			slots[this.ownerIndex[member]] = size++;
			this.groupIndex[member] = member;
			groupStart[member] = -1;
		}

		while (more) {
			for (int m = 0; m < size; m++) {
				scratch[m] = sorted[begin + m];
			}
			for (int m = 0; m < size; m++) {
				int member = scratch[m];
				int slot = slots[this.ownerIndex[member]];
				sorted[begin + (ascending ? slot : size - 1 - slot)] = member;
				this.groupIndex[member] = member;
				groupStart[member] = -1;
			}

			// Moves to the owner's next segment; the loop ends at the first segment of another
			// owner.
			more = ++current < count && owner == this.ownerIndex[current];
			if (more) {
				int nextSegment = current;
				begin = groupStart[this.groupIndex[nextSegment]];
				if (reversed == this.isReversed(nextSegment)) {
					ascending = !ascending;
				}
				reversed = this.isReversed(nextSegment);
			}
		}
	}

	/**
	 * Sorts segments with position as primary key, groups equal ones per orientation, orders each
	 * orientation's heads through sortGroup and ranks heads consecutively, vertical first. Returns
	 * the number of heads; non-head entries keep −1.
	 */
	private int assignSegmentIndices(int[] result) {
		int next = 0;
		int verticalCount = 0;
		int count = this.segmentCount;
		int[] sorted = new int[count];
		int[] orientationKeys = new int[count];
		CoordinateUtil sorter = new CoordinateUtil();

		for (int k = 0; k < count; ++k) {
			sorted[k] = k;
			orientationKeys[k] = this.isVerticalSegment(k) ? 0 : 1;
			result[k] = -1;
			verticalCount += this.isVerticalSegment(k) ? 1 : 0;
		}

		// Stable sorts, so the last key is primary.
		sorter.sortByIntKey(count, sorted, orientationKeys);
		sorter.sortByIntKey(count, sorted, this.segmentKind);
		sorter.sortByDoubleKey(count, sorted, this.segmentMax);
		sorter.sortByDoubleKey(count, sorted, this.segmentMin);
		sorter.sortByDoubleKey(count, sorted, this.segmentPosition);

		int[] verticalHeads = new int[verticalCount];
		int[] horizontalHeads = new int[count - verticalCount];
		int verticalHeadCount = this.collectGroup(true, sorted, verticalHeads);
		int horizontalHeadCount = this.collectGroup(false, sorted, horizontalHeads);

		this.segmentLinks = new SegmentLinkGraph(count, count * 2, true, false);

		this.sortGroup(verticalHeadCount, verticalHeads);
		this.sortGroup(horizontalHeadCount, horizontalHeads);

		for (int k = 0; k < verticalHeadCount; k++) {
			result[verticalHeads[k]] = next++;
		}

		for (int k = 0; k < horizontalHeadCount; k++) {
			result[horizontalHeads[k]] = next++;
		}

		this.segmentLinks = null;

		return next;
	}

	/**
	 * Overlapping heads on one line are linked by linkOverlaps, the links are ranked topologically
	 * into ranks (indexed by segment), and heads end up ordered by position, then rank, then min.
	 * sortedHeads holds the same heads ordered by position and then max.
	 */
	private void sortGroup(int count, int[] heads) {
		int[] sortedHeads = new int[count];
		int[] ranks = new int[this.segmentCount];
		CoordinateUtil sorter = new CoordinateUtil();

		for (int k = 0; k < count; ++k) {
			sortedHeads[k] = heads[count - 1 - k];
		}
		sorter.sortByDoubleKey(count, sortedHeads, this.segmentMax);
		sorter.sortByDoubleKey(count, sortedHeads, this.segmentPosition);

		// Link segments that lie on the same line
		for (int k = 0; k < count; ++k) {
			int row = heads[k];
			double segPos = this.segmentPosition[row];
			int j;

			// j ends one past the run of heads sharing this position.
			for (j = k + 1; j < count && this.isEqual(segPos, this.segmentPosition[heads[j]]); j++) {
			}

			if (j > k + 1) {
				this.linkOverlaps(k, j, heads, sortedHeads);
			}
		}

		this.segmentLinks.sortTopological(ranks);

		sorter.sortByDoubleKey(count, heads, this.segmentMin);
		sorter.sortByIntKey(count, heads, ranks);
		sorter.sortByDoubleKey(count, heads, this.segmentPosition);
	}

	/**
	 * Each head of the run, in sortedHeads order, scans the heads whose min lies below its max.
	 * slots keeps, per kind, one such head that the current one is before (slots 0–3) or not before
	 * (slots 4–7). The head is then linked from the nearest filled slot at or below its kind, and
	 * to the nearest filled slot at or above its kind + 4.
	 */
	private void linkOverlaps(int low, int end, int[] heads, int[] sortedHeads) {
		int insert = low;
		int[] slots = new int[8];

		for (int k = low; k < end; ++k) {
			int scan = insert;
			int row = sortedHeads[k];

			for (int m = 0; m < 8; ++m) {
				slots[m] = -1;
			}

			// Within a run heads are in min order, so the scan stops at the first head starting at
			// or after the row's max; heads before insert were earlier rows and are not scanned
			// again.
			while (scan < end && this.isLessThan(this.segmentMin[heads[scan]], this.segmentMax[row])) {
				int other = heads[scan];
				if (other == row) {
					int h = heads[scan];
					heads[scan] = heads[insert];
					heads[insert] = h;
					++insert;
					++scan;
					continue;
				}
				this.addLink(row, other, slots);
				++scan;
			}

			int before;
			for (before = this.segmentKind[row]; before >= 0 && slots[before] == -1; --before) {
			}

			if (before >= 0) {
				this.segmentLinks.addEdge(slots[before], row);
			}

			int after;
			for (after = this.segmentKind[row] + 4; after < 8 && slots[after] == -1; ++after) {
			}

			if (after < 8) {
				this.segmentLinks.addEdge(row, slots[after]);
			}
		}
	}

	/**
	 * The slot is the other segment's kind, plus 4 when segment is not before it.
	 */
	private void addLink(int segment, int other, int[] slots) {
		int slot = this.segmentKind[other];

		if (this.isSameSegment(segment, other)) {
			TSSystem.tsAssert(false, "Here segments never be equal");
		} else {
			boolean before = this.isBefore(segment, other);

			slot += before ? 0 : 4;

			int stored = slots[slot];

			// A slot is replaced when it is empty, or when other relates to the stored segment the
			// same way this segment relates to other.
			if (stored == -1 || before == this.isBefore(other, stored)) {
				slots[slot] = other;
			}
		}
	}

	/**
	 * A higher kind always comes first. Within one kind: 0 by min ascending with the longer first
	 * on ties, 1 by min then max ascending, 2 by max then min descending, 3 by max ascending then
	 * min descending. Example kind 0: [0, 80] is before [0, 50].
	 */
	private boolean isBefore(int segment1, int segment2) {
		boolean before = false;

		if (this.segmentKind[segment1] > this.segmentKind[segment2]) {
			before = true;
		} else if (this.segmentKind[segment1] == this.segmentKind[segment2]) {
			if (this.segmentKind[segment1] > 1) {
				if (this.segmentKind[segment1] == 3) {
					before = this.isLessThan(this.segmentMax[segment1], this.segmentMax[segment2]) || (this.isEqual(this.segmentMax[segment1], this.segmentMax[segment2]) && this.isLessOrEqual(this.segmentMin[segment2], this.segmentMin[segment1]));
				} else if (this.segmentKind[segment1] == 2) {
					before = this.isLessThan(this.segmentMax[segment2], this.segmentMax[segment1]) || (this.isEqual(this.segmentMax[segment1], this.segmentMax[segment2]) && this.isLessThan(this.segmentMin[segment2], this.segmentMin[segment1]));
				}
			} else if (this.segmentKind[segment1] == 1) {
				before = this.isLessThan(this.segmentMin[segment1], this.segmentMin[segment2]) || (this.isEqual(this.segmentMin[segment1], this.segmentMin[segment2]) && this.isLessThan(this.segmentMax[segment1], this.segmentMax[segment2]));
			} else if (this.segmentKind[segment1] == 0) {
				before = this.isLessThan(this.segmentMin[segment1], this.segmentMin[segment2]) || (this.isEqual(this.segmentMin[segment1], this.segmentMin[segment2]) && this.isLessOrEqual(this.segmentMax[segment2], this.segmentMax[segment1]));
			}
		}
		return before;
	}

	/**
	 * Keeps only segments of the orientation solved in this run, in segment order, each variable
	 * starting at its current position. Visibility pairs come from group numbers and spans; pairs
	 * between sides of one node are dropped, and one pair per node between its two sides is
	 * appended so getNodeSegmentWeight applies the node's extent. The arrays leave room for 3 ×
	 * segmentCount pairs plus one per node.
	 */
	private void buildPathSegments(int[] groupOrder) {
		int count = this.nodeCount;
		int maxSeg = this.segmentCount;
		int solvedCount = 0;
		int[] first = new int[3 * maxSeg + count];
		int[] second = new int[3 * maxSeg + count];
		double[] spanMin = new double[maxSeg];
		double[] spanMax = new double[maxSeg];
		double[] groupNumbers = new double[maxSeg];
		this.compactedSegment = new int[maxSeg];

		for (int k = 0; k < maxSeg; ++k) {
			// In a horizontal run the vertical segments are solved.
			if (this.horizontal == this.isVerticalSegment(k)) {
				int group = this.groupIndex[k];
				spanMin[solvedCount] = this.segmentMin[k];
				spanMax[solvedCount] = this.segmentMax[k];
				groupNumbers[solvedCount] = groupOrder[group];
				this.pathCoordinates[solvedCount] = this.segmentPosition[k];

				this.compactedSegment[solvedCount++] = k;
			}
		}

		new LinearSolver();
		int size = LinearSolver.findVisibilityPairs(solvedCount, groupNumbers, spanMin, spanMax, first, second, null, null);

		// Remove links between node segments from the same node.
		int pair = 0;

		while (pair < size) {
			// Swap-remove: the pair moved into this place is tested again, so pair does not
			// advance.
			if (this.areSameOwnerNodeSegment(this.compactedSegment[first[pair]], this.compactedSegment[second[pair]])) {
				--size;
				first[pair] = first[size];
				second[pair] = second[size];
				continue;
			}
			++pair;
		}

		// Link both sides of each node
		for (int k = 0; k < count; ++k) {
			first[size] = k * 2;
			second[size] = k * 2 + 1;
			++size;
		}

		this.computeSegments(solvedCount, size, first, second);
	}

	private boolean areSameOwnerNodeSegment(int s1, int s2) {
		return this.isNodeSegment(s1) && this.isNodeSegment(s2) && this.ownerIndex[s1] == this.ownerIndex[s2];
	}

	boolean isVerticalSegment(int i) {
		return (this.segmentFlags[i] & 2) == 2;
	}

	boolean isReversed(int i) {
		return (this.segmentFlags[i] & 1) == 1;
	}

	private boolean isSameSegment(int m1, int m2) {
		return this.segmentKind[m1] == this.segmentKind[m2] && this.segmentPosition[m1] == this.segmentPosition[m2] && this.segmentMin[m1] == this.segmentMin[m2] && this.segmentMax[m1] == this.segmentMax[m2];
	}

	/**
	 * Bit 4, a neighbour at the min end, which for a reversed segment is the next one.
	 */
	boolean hasPrevLink(int i) {
		return (this.segmentFlags[i] & 4) == 4;
	}

	boolean hasNextLink(int i) {
		return (this.segmentFlags[i] & 8) == 8;
	}

	/**
	 * Horizontal runs ask allowsRouting and vertical runs allowsEdges; both return true here, so
	 * bit 16 stays clear unless a subclass overrides them.
	 */
	private boolean isEndNodeRestricted(int i, boolean source) {
		TSEdge edge = this.getOwnerEdge(i);
		TSDNode node = (TSDNode) (source ? edge.getSourceNode() : edge.getTargetNode());

		return this.horizontal ? !this.allowsRouting(node) : !this.allowsEdges(node);
	}

	private boolean hasGapFlag(int i) {
		return (this.segmentFlags[i] & 16) == 16;
	}

	/**
	 * Neighbours of an edge segment have adjacent indices, and a reversed segment (bit 1) has its
	 * previous neighbour at i + 1. Example: reversed segment 12 has previous 13 and next 11. A
	 * node side's neighbours are the node's sides across it: left and right for the bottom and
	 * top sides, bottom and top for the left and right ones.
	 */
	int getPrevIndex(int i) {
		return this.hasPrevLink(i) ? this.isNodeSegment(i) ? i - i % 4 + (i % 4 < 2 ? 2 : 0) : this.isReversed(i) ? i + 1 : i - 1 : -1;
	}

	/**
	 * Example: bottom side 0 of a node has next 3, the right side, and left side 2 has next 1, the
	 * top.
	 */
	int getNextIndex(int i) {
		return this.hasNextLink(i) ? this.isNodeSegment(i) ? i - i % 4 + (i % 4 < 2 ? 3 : 1) : this.isReversed(i) ? i - 1 : i + 1 : -1;
	}

	private boolean isValidIndex(int i) {
		return i >= 0 && i < this.segmentCount;
	}

	/**
	 * Takes an owner slot, not a segment index.
	 */
	protected TSDNode getOwnerNode(int i) {
		TSSystem.tsAssert(i < this.nodeCount, "wrong index of the owner node.");
		return (TSDNode) (this.ownerObjects[i]);
	}

	private TSDEdge getOwnerEdge(int i) {
		TSDEdge edge = null;

		TSSystem.tsAssert(this.isEdgeSegment(i), "wrong index of the owner edge.");
		if (this.isEdgeSegment(i)) {
			edge = this.getEdgeByIndex(this.ownerIndex[i]);
		}

		return edge;
	}

	/**
	 * Edge slots start at the graph's node count, which equals nodeCount during a run because
	 * every node is added.
	 */
	private TSDEdge getEdgeByIndex(int edgeIndex) {
		TSDEdge edge = null;

		TSSystem.tsAssert(edgeIndex >= this.graph.numberOfNodes(), "wrong index of the owner edge.");

		if (edgeIndex >= this.graph.numberOfNodes()) {
			edge = (TSDEdge) (this.ownerObjects[edgeIndex]);
		}

		return edge;
	}

	/**
	 * Segments below 4 × nodeCount are node sides, which needs every node to have added its four
	 * sides.
	 */
	protected boolean isNodeSegment(int i) {
		TSSystem.tsAssert(this.isValidIndex(i), "invalid segment.");
		return this.isValidIndex(i) && i < this.nodeCount * 4;
	}

	private boolean isEdgeSegment(int i) {
		TSSystem.tsAssert(this.isValidIndex(i), "invalid segment.");
		return this.isValidIndex(i) && i >= this.nodeCount * 4;
	}

	private boolean isNodeIndex(int i) {
		return i >= 0 && i < this.nodeCount;
	}

	private boolean isEdgeIndex(int i) {
		return i >= this.nodeCount && i < this.nodeCount + this.edgeCount;
	}

	/**
	 * A first segment is checked against the source node and a last one against the target; a
	 * single-segment edge is checked against both.
	 */
	private boolean isSegmentAttachedTo(int i, TSDNode node) {
		boolean attached = false;

		if (this.isEdgeSegment(i) && node != null && this.isAttachedSegment(i)) {
			TSEdge edge = this.getEdgeByIndex(this.ownerIndex[i]);
			if (this.isSourceSide(i)) {
				attached = (TSDNode) edge.getSourceNode() == node;
			}

			if (!attached && this.isTargetSide(i)) {
				attached = (TSDNode) edge.getTargetNode() == node;
			}
		}

		return attached;
	}

	/**
	 * True when an end node of idx1's edge is the node idx2 attaches to, whether the edges share a
	 * source, a target or one of each.
	 */
	private boolean areConnected(int idx1, int idx2) {
		boolean connected = false;

		if (this.isAttachedSegment(idx1) && this.isAttachedSegment(idx2)) {
			TSEdge edge = this.getEdgeByIndex(this.ownerIndex[idx1]);

			if (this.isSourceSide(idx1)) {
				connected = this.isSegmentAttachedTo(idx2, (TSDNode) edge.getSourceNode());
			}

			if (!connected && this.isTargetSide(idx1)) {
				connected = this.isSegmentAttachedTo(idx2, (TSDNode) edge.getTargetNode());
			}
		}

		return connected;
	}

	private boolean isSourceSide(int i) {
		return this.isEdgeSegment(i) && (this.segmentFlags[i] & 32) == 32;
	}

	private boolean isTargetSide(int i) {
		return this.isEdgeSegment(i) && (this.segmentFlags[i] & 64) == 64;
	}

	private boolean isAttachedSegment(int i) {
		return this.isEdgeSegment(i) && (this.isSourceSide(i) || this.isTargetSide(i));
	}

	private boolean hasOrientation(boolean vertical, TSPEdge edge) {
		return vertical && this.isVerticalEdge(edge) || !vertical && this.isHorizontalEdge(edge);
	}

	private boolean isAxisAligned(TSPEdge edge) {
		return this.isVerticalEdge(edge) || this.isHorizontalEdge(edge);
	}

	private boolean isZeroLength(TSPEdge edge) {
		return this.isEqual(this.getSourceX(edge), this.getTargetX(edge)) && this.isEqual(this.getSourceY(edge), this.getTargetY(edge));
	}

	private boolean isVerticalEdge(TSPEdge edge) {
		return this.isEqual(this.getSourceX(edge), this.getTargetX(edge));
	}

	private boolean isHorizontalEdge(TSPEdge edge) {
		return this.isEqual(this.getSourceY(edge), this.getTargetY(edge));
	}

	/**
	 * Same test as isZeroLength, on the path edge's end points.
	 */
	private boolean isDegenerate(TSPEdge edge) {
		return this.isSamePoint(this.getSourcePoint(edge), this.getTargetPoint(edge));
	}

	private boolean isSamePoint(TSConstPoint a, TSConstPoint b) {
		return this.isEqual(a.getX(), b.getX()) && this.isEqual(a.getY(), b.getY());
	}

	private boolean isEqual(double a, double b) {
		return Math.abs(b - a) < EQUALITY_TOLERANCE;
	}

	private boolean isLessOrEqual(double a, double b) {
		return a < b || this.isEqual(a, b);
	}

	/**
	 * True when either coordinate of a is smaller by at least the tolerance; for two points on one
	 * axis line this is their order along it.
	 */
	boolean precedes(TSPoint a, TSPoint b) {
		return this.isLessThan(a.getX(), b.getX()) || this.isLessThan(a.getY(), b.getY());
	}

	boolean precedesConst(TSConstPoint a, TSConstPoint b) {
		return this.isLessThan(a.getX(), b.getX()) || this.isLessThan(a.getY(), b.getY());
	}

	/**
	 * Strictly less by at least the tolerance; example: 9.8 is less than 10, 9.95 is not.
	 */
	private boolean isLessThan(double a, double b) {
		return a < b && !this.isEqual(a, b);
	}

	protected boolean allowsRouting(TSDNode node) {
		return true;
	}

	protected boolean allowsEdges(TSDNode node) {
		return true;
	}

	protected boolean allowsRoutingAndEdges(TSDNode node) {
		return this.allowsEdges(node) && this.allowsRouting(node);
	}

	private double getSourceX(TSPEdge edge) {
		return this.getSourcePoint(edge).getX();
	}

	private double getSourceY(TSPEdge edge) {
		return this.getSourcePoint(edge).getY();
	}

	private double getTargetX(TSPEdge edge) {
		return this.getTargetPoint(edge).getX();
	}

	private double getTargetY(TSPEdge edge) {
		return this.getTargetPoint(edge).getY();
	}

	/**
	 * Centers of the path edge's end nodes serve as its end points.
	 */
	private TSConstPoint getSourcePoint(TSPEdge edge) {
		return ((TSGNode) edge.getSourceNode()).getCenter();
	}

	private TSConstPoint getTargetPoint(TSPEdge edge) {
		return ((TSGNode) edge.getTargetNode()).getCenter();
	}

	/**
	 * Whether the edge's first segment is vertical; owner slot i must hold an edge.
	 */
	private boolean isSourceOriented(int i) {
		TSSystem.tsAssert(i >= this.nodeCount && i < this.edgeCount + this.nodeCount, "wrong edge id.");

		return this.isVerticalSegment(this.firstSegmentIndex[i]);
	}

	/**
	 * The last segment is the next owner's first minus one; example: segments 20 to 22 with the
	 * next owner starting at 23 give 22, so the edge needs at least one segment.
	 */
	private boolean isTargetOriented(int i) {
		TSSystem.tsAssert(i >= this.nodeCount && i < this.edgeCount + this.nodeCount, "wrong edge id.");

		return this.isVerticalSegment(this.firstSegmentIndex[i + 1] - 1);
	}

	/**
	 * True when inverse[order[k]] == k for every k < count, that is, when inverse inverts order on
	 * that prefix.
	 */
	private boolean isValidPermutation(int count, int[] order, int[] inverse) {
		boolean valid = true;
		int k = 0;

		while (k < count && valid) {
			valid = k == inverse[order[k]];
			++k;
		}
		return valid;
	}

	/**
	 * True only for a non-empty list of distinct, non-negative edge segment indices; example: [20,
	 * 21, 20] fails on the repeat, and an empty list fails too.
	 */
	private boolean isValidEdgeSegmentList(int count, int[] segments) {
		boolean valid = true;
		int maxValue = -1;

		for (int k = 0; k < count && valid; ++k) {
			valid = segments[k] >= 0;
			maxValue = maxValue < segments[k] ? segments[k] : maxValue;
		}

		if (maxValue >= 0 && valid) {
			boolean[] unseen = new boolean[maxValue + 1];

			for (int k = 0; k < maxValue + 1; ++k) {
				unseen[k] = true;
			}

			for (int k = 0; k < count && valid; ++k) {
				int segment = segments[k];

				TSSystem.tsAssert(this.isEdgeSegment(segment), "supposed to be edge segment");

				valid = valid && unseen[segment] && this.isEdgeSegment(segment);
				unseen[segment] = false;
			}

			return valid;
		}

		valid = false;
		return valid;
	}
}
