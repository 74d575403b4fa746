package com.ralrotro.layout.java.routing;

import com.ralrotro.drawing.TSDGraph;
import com.ralrotro.drawing.TSDNode;
import com.ralrotro.graph.TSGraph;
import com.ralrotro.layout.java.property.TSTailorProperties;
import com.ralrotro.layout.java.util.CoordinateUtil;
import com.ralrotro.layout.property.TSProperties;
import com.ralrotro.util.TSSystem;

/**
 * Computes edge coordinates along hierarchical levels with tailored
 * level and node spacing.
 */
public class HierarchicalEdgeRouter extends OrthogonalRouter {
    /**
     * A NONE value.
     */
    private static final int NONE = -1;
    /**
     * Level orientation: 0, 1, 2 or 3.
     */
    private int levelOrientation;
    /**
     * A level alignment mode: 0, 1 or 2.
     */
    private int levelAlignment;
    /**
     * Number of levels.
     */
    private int levelCount;
    /**
     * Level of each node segment.
     */
    private int[] levelOfNode;
    /**
     * Index of the longest node segment of each level.
     */
    private int[] longestNodeOfLevel;

    /**
     * Constructs the router and initializes its fields.
     */
    public HierarchicalEdgeRouter() {
        initDefaults();
    }

    /**
     * Initializes the default values of the level routing parameters.
     */
    private void initDefaults() {
        minBendOffset = 4.0;
        // That is 40, ten times minBendOffset.
        maxBendOffset = 10.0 * 4.0;
        overlapWeight = 0.01;
    }

    /**
     * Routes edges of the graph in three phases.
     * @param graphToRoute The graph to be routed.
     */
    public void route(TSDGraph graphToRoute) {
        this.graph = graphToRoute;

        // A graph without nodes or without edges is left untouched, and the spacing fields keep
        // their earlier values.
        if (((TSGraph)graph).numberOfNodes() <= 0 ||
                (((TSGraph)graph).numberOfEdges() <= 0)) {
            return;
        }

        // spacingX is never below 1; spacingY is the raw proportional value.
        spacingX = this.getConstantNodeSpacing();
        spacingY = this.getProportionalNodeSpacing();

        setEdgeGap(TSProperties.getValue(this.graph,
                TSTailorProperties.HIERARCHICAL_EDGE_SPACING));

        // step 0:
        phase = 1;
        // Phase 1 runs with a gap of 0.1 and phase 2 in the other direction with the configured
        // edge gap. Phase 3 returns to the first direction but keeps currentGap at edgeGap.
        horizontal = this.isVerticalOrientation();
        currentGap = 0.1;
        routePhase();
        // step 1:
        phase = 2;
        horizontal = !horizontal;
        currentGap = edgeGap;
        routePhase();
        // step 2:
        phase = 3;
        horizontal = this.isVerticalOrientation();
        routePhase();
    }

    /**
     * Modifies level orientation.
     * @param direction The new value of the level orientation.
     * @return The accepted level orientation, or 3 if the
     *     value is not valid.
     */
    public int setLevelOrientation(int direction) {
        // An invalid value leaves the stored orientation unchanged and returns 3 without storing
        // it.
        int result = 3;
        TSSystem.tsAssert(direction == 3
                || direction == 1
                || direction == 2
                || direction == 0,
                "wrong level orientation.");

        if (direction == 3
                || direction == 1
                || direction == 2
                || direction == 0) {
            levelOrientation = direction;
            result = direction;
        }

        return result;
    }

    /**
     * Provides access to the levelOrientation variable.
     * @return The value of the levelOrientation variable.
     */
    public int getLevelOrientation() {
        return levelOrientation;
    }

    /**
     * Modifies level alignment mode.
     * @param alignment The new value of the level alignment mode.
     * @return The accepted level alignment mode, or 0 if the
     *     value is not valid.
     */
    public int setLevelAlignment(int alignment) {
        // An invalid value leaves the stored alignment unchanged and returns 0 without storing it.
        int result = 0;
        TSSystem.tsAssert(alignment == 1
                || alignment == 1
                || alignment == 2
                || alignment == 2
                || alignment == 0,
                "wrong level aligment.");

        if (alignment == 1
                || alignment == 1
                || alignment == 2
                || alignment == 2
                || alignment == 0) {
            levelAlignment = alignment;
            result = alignment;
        }

        return result;
    }

    /**
     * Provides access to the levelAlignment variable.
     * @return The value of the levelAlignment variable.
     */
    public int getLevelAlignment() {
        return levelAlignment;
    }

    /**
     * Computes the segment coordinates. Across the level direction
     * the levels and their alignment are taken into account.
     */
    protected void computeSegments(int segmentTotal, int pairCount,
            int[] first, int[] second) {
        // the levels matter only across the level direction
        if (isHorizontal() != (isOrientationDown() || isOrientationUp())) {
            // levelOfNode, levelCount and longestNodeOfLevel are rebuilt on each such call, before
            // either alignment routine reads them.
            computeLevels();

            // Alignment 1 means start for non-vertical orientations but end for vertical ones;
            // alignment 2 is the reverse.
            if (levelAlignment == 0) {
                // align coordinates as the centers
                this.routeSingleLevel(segmentTotal, pairCount,
                                             first, second);
            }
            else if (( ! this.isVerticalOrientation()
                      && levelAlignment == 1)
                    || (this.isVerticalOrientation()
                    && levelAlignment == 2)) {
                // align start coordinates
                this.routeWithAlignment(segmentTotal, pairCount,
                                            first, second,
                                            false);
            }
            else if (levelAlignment == 2
                    || levelAlignment == 1) {
                // align end coordinates
                this.routeWithAlignment(segmentTotal, pairCount,
                                            first, second,
                                            true);
            }
        }
        else {
            // coordinates along the direction of levels
            solveSegments(segmentTotal, pairCount,
                              first, second);
        }
    }

    /**
     * Returns the constant plus proportional node spacing across the
     * level direction, and 10 along the level direction.
     * @param node The node.
     * @return The node spacing.
     */
    protected double getNodeGap(TSDNode node) {
        double result = DEFAULT_NODE_GAP;

        // For example, spacingX 20, spacingY 500 and extent 80 give 20 + 80 * 500 / 10000 = 24.
        if (horizontal == this.isVerticalOrientation()) {
            // gap across the level direction
            result = spacingX;

            if (spacingY > 0) {
                // the proportional spacing is given in units of 1/10000
                result += this.getNodeExtent(node) * spacingY / 10000.0;
            }
        }
        else {
            // on the level direction
            result = DEFAULT_NODE_GAP;
        }

        return result;
    }

    /**
     * Sorts the node segments by coordinate and then by level.
     */
    protected void orderLevels(ConstraintSystem cs, double borderW) {
        // Needs levelOfNode from computeLevels with one entry per node segment. With fewer than
        // two segments nothing happens.
        int n = getNodeCount();

        if (n > 1) {
            int[] indices = new int[n];
            double[] coordinates = new double[n];
            int iCurrentIndex;

            // fill index of the node segments and their current coordinates
            for (iCurrentIndex = 0; iCurrentIndex < n; iCurrentIndex++) {
                indices[iCurrentIndex] = iCurrentIndex;
                // segmentPosition holds four values per node segment, and the first of them serves
                // as the sort key.
                coordinates[iCurrentIndex] = segmentPosition[iCurrentIndex * 4];
            }

            CoordinateUtil order = new CoordinateUtil();

            // order by coordinate, then by level
            order.sort(n, indices, coordinates);
            order.sort(n, indices, this.levelOfNode);

            // the index already equals n here, so this pass does not run
            while (iCurrentIndex < n) {
                int i = indices[iCurrentIndex++];
                int l = this.levelOfNode[i];

                while (l == this.levelOfNode[indices[iCurrentIndex]]) {
                    int j = this.levelOfNode[indices[iCurrentIndex]];
                    getNodeGap((TSDNode) this.ownerObjects[j]);
                }
            }
        }
    }

    /**
     * Gets the weight between two node segments: the node size for
     * segments of the same node, otherwise the proportional spacing
     * of both nodes plus twice the constant spacing.
     *
     * @param indexI Index of the first node segment.
     * @param indexJ Index of the second node segment.
     * @return The weight between the node segments.
     */
    protected double getNodeSegmentWeight(int indexI, int indexJ) {
        double result = 0.0;
        TSSystem.tsAssert(isNodeSegment(indexI)
                           && isNodeSegment(indexJ),
                           "supposed to be node segments.");

        if (isNodeSegment(indexI) && isNodeSegment(indexJ)) {
            // Non-node segments yield 0. For different nodes, e.g. spacingY 0.5, sizes 30 and 50
            // and spacingX 10 give 0.5 * 80 + 20 = 60.
            if (ownerIndex[indexI] == ownerIndex[indexJ]) {
                // both segments belong to the same node
                result = this.getNodeSize(ownerIndex[indexI]);
            }
            else {
                result = spacingY
                        * (getNodeSize(ownerIndex[indexI])
                            + getNodeSize(ownerIndex[indexJ]));
                result += 2 * spacingX;
            }
        }

        return result;
    }

    /**
     * Computes graph layout when levels are aligned to the center.
     */
    private void routeSingleLevel(int segmentTotal, int pairCount,
                                      int[] first,
                                      int[] second) {
        // create constraints system with variables = edges + levels
        int n = 0;
        // Variables are the segmentTotal coordinate variables followed by one per level, so level i
        // is variable segmentTotal + i. Relations: two per node segment plus at most levelCount - 1
        // level spacings fit this capacity.
        int nodeSegmentCount = getNodeCount();
        ConstraintSystem cs =
                new ConstraintSystem(segmentTotal + this.levelCount);
        cs.allocateRelations(pairCount + 2 * nodeSegmentCount
                                 + this.levelCount);
        // compute edge costs
        addPairCosts(pairCount, first, second, cs);
        // bind the node segments to the centers of their levels
        addLevelRelations(segmentTotal, cs, true);        

        // spacing between levels
        addSpacingRelations(segmentTotal, cs);
        
        // allocate constraints
        n = nodeSegmentCount;
        // addLevelPadding takes two constraint slots per node segment through addSymmetricPair.
        cs.allocateConstraints(pairCount + 3 * n + this.levelCount);

        // compute overlap costs
        addOverlapCosts(pairCount, first, second,
                        cs, overlapWeight);
        // A weight of 1000, far above overlapWeight 0.01, ties each segment to its level variable.
        addLevelPadding(segmentTotal, cs, 1000.0);
        // pull each level variable towards the center of its longest segment
        for (int i = 0; i < this.levelCount; i++) {
            n = i + segmentTotal; // convert levelCount index to variable index
            // The level variable starts at the center of its longest segment and is pulled there
            // with weight minBendOffset (4).
            pathCoordinates[n] = this.getSegmentCenter(longestNodeOfLevel[i]);
            cs.addNodeTerm(n, pathCoordinates[n], this.minBendOffset);
        }

        // solve constraint system
        cs.solve(pathCoordinates, minPairCost);

        cs = null;
    }

    /**
     * Computes graph layout when levels are aligned to their start
     * or end.
     */
    private void routeWithAlignment(int segmentTotal, int pairCount,
                               int[] first, int[] second,
                               boolean bAlignToEnd) {
        // create constraints system with variables = edges + levels
        int n = 0;        
        int iCoordinate = NONE;
        int nodeSegmentCount = getNodeCount();
        // Selects which coordinate of a segment is aligned: 0 its first (start), 1 its second
        // (end).
        int alignedOffset = bAlignToEnd ? 1 : 0;
        ConstraintSystem cs =
                new ConstraintSystem(segmentTotal + this.levelCount);
        cs.allocateRelations(pairCount + 2 * nodeSegmentCount
                                 + this.levelCount);
        // compute edge costs
        addPairCosts(pairCount, first, second, cs);
        // normal level relations
        addLevelRelations(segmentTotal, cs, false);
        // spacing between levels
        addSpacingRelations(segmentTotal, cs);
        // allocate constraints
        cs.allocateConstraints(
                nodeSegmentCount
                    * 3 + 4 * ((TSGraph) graph).numberOfEdges());

        // compute overlap costs
        addOverlapCosts(pairCount, first, second,
                        cs, overlapWeight);

        // order maps each variable to the level variable it is ordered with, or NONE; the solver
        // takes it as the order.
        int[] order = new int[segmentTotal + this.levelCount];
        // variables without a level
        for (int i = 0; i < segmentTotal + this.levelCount; i++) {
            order[i] = NONE;
        }
        for (int i = 0; i < nodeSegmentCount; i ++) {            
            // Segment i owns variables 2i and 2i+1, so with end alignment segment 3 maps variable
            // 7 to its level.
            iCoordinate = alignedOffset+2*i;
            // the aligned coordinate of the segment follows its level
            order[iCoordinate] = this.levelOfNode[i] + segmentTotal;
        }
        n = 0;
        // count the node segments of each level
        int[] levelSizes = new int[this.levelCount];
        for (int i = 0; i < nodeSegmentCount; i ++) {
            levelSizes[this.levelOfNode[i]] ++;
        }

        for (int i = 0; i < this.levelCount; i++) {
            n = i + segmentTotal; // convert levelCount index to variable index

            // start each level at the aligned coordinate of its longest segment
            pathCoordinates[n] =
                    pathCoordinates[longestNodeOfLevel[i]*2+alignedOffset];
            // The level start value is copied from its longest segment. For example, longest
            // segment 2 aligned to the end reads pathCoordinates[5].
            cs.addNodeTerm(n, pathCoordinates[n], this.minBendOffset);
        }

        // solve the constraint system
        cs.solveWithOrder(pathCoordinates, order, minPairCost);

        levelSizes = null;
        order = null;
        cs = null;
    }

    /**
     * Adds relations binding both coordinates of every node segment to
     * the variable of its level. When <code>centered</code> is true the
     * offset is half the segment length, otherwise it is zero.
     */
    protected void addLevelRelations(int segmentTotal,
                                     ConstraintSystem cs, boolean centered) {
        int iCoordinate = NONE;
        double offset = NONE;

        int n = getNodeCount();

        for (int i = 0; i < n; i ++) {
            // first coordinate of the node segment
            iCoordinate = i*2;

            // variable of the segment's level
            int k = this.levelOfNode[i] + segmentTotal;
            // With coordinates 10 and 50 and centered set, both relations get an offset of 20;
            // without it, 0.
            offset = centered
                    ? (pathCoordinates[iCoordinate + 1]
                        - pathCoordinates[iCoordinate]) / 2
                    : 0;
            // The two relations put the level variable between the segment's first and second
            // coordinate.
            cs.addRelation(iCoordinate, k, offset);
            cs.addRelation(k, iCoordinate + 1, offset);
        }
    }

    /**
     * Adds a symmetric pair term between every node segment and
     * the variable of its level.
     * @param weight The weight of the terms.
     */
    private void addLevelPadding(int segmentTotal,
                                 ConstraintSystem cs, double weight) {
        for (int i = 0; i < getNodeCount(); i ++) {
            // Passes the segment index, which addSymmetricPair doubles. Each call uses two
            // constraint slots.
            cs.addSymmetricPair(i,
                                this.levelOfNode[i] + segmentTotal,
                                weight);
        }
    }

    /**
     * If there is more than one level and the level spacing parameters
     * are non negative, adds a relation between every two sequential
     * levels: the constant spacing plus the proportional spacing times
     * the half sizes of the longest segments of both levels.
     */
    private void addSpacingRelations(int segmentTotal,
                                     ConstraintSystem cs) {
        double halfSize = 0.0;
        double previousHalfSize = 0.0;
        double constantSpacing = TSProperties.getValue(graph,
                TSTailorProperties.HIERARCHICAL_CONSTANT_LEVEL_SPACING);
        double proportionalSpacing = TSProperties.getValue(graph,
                TSTailorProperties.HIERARCHICAL_PROPORTIONAL_LEVEL_SPACING);
        // the variable level spacing is read but not applied
        boolean variableSpacing = TSProperties.getValue(graph,
                TSTailorProperties.HIERARCHICAL_VARIABLE_LEVEL_SPACING);

        // Nothing is added for a single level or a negative spacing value. For example,
        // constantSpacing 30, proportionalSpacing 0.5 and half sizes 20 and 40 give
        // 30 + 60 * 0.5 = 60.
        if ((levelCount > 1) && (constantSpacing
                >= 0) && (proportionalSpacing >= 0)) {
            halfSize = getNodeSize(longestNodeOfLevel[0]) / 2;

            for (int i = 1; i < levelCount; i ++) {
                int l = i + segmentTotal;
                previousHalfSize = halfSize;
                halfSize = getNodeSize(longestNodeOfLevel[i]) / 2;
                cs.addRelation(l - 1, l, constantSpacing + (previousHalfSize + halfSize) * proportionalSpacing);
            }
        }
    }

    /**
     * Assigns the node segments to levels by their extent across the
     * level direction and finds the longest segment of each level.
     */
    private void computeLevels() {
        int n = getNodeCount();
        double[] starts = new double[n];
        double[] ends = new double[n];
        int[] list = new int[n];
        // horizontal selects values 2 and 3 of each four-value block as the extent, otherwise
        // values 0 and 1.
        int iIndex = horizontal ? 2 : 0;
        this.levelCount = 0;
        this.levelOfNode = new int[n];

        for (int i = 0; i < n; i++) {
            starts[i] = segmentPosition[iIndex];
            ends[i] = segmentPosition[iIndex + 1];
            list[i] = i;
            this.levelOfNode[i] = NONE;
            iIndex += 4;
        }

        CoordinateUtil sorter = new CoordinateUtil();
        // sort by start, then by end coordinates (the sort is stable, so the last key is primary)
        sorter.sort(n, list, ends);
        sorter.sort(n, list, starts);
        sorter = null;
        // list[0] is read, so at least one node segment is required. Starting at -1 lets the first
        // segment open level 0.
        this.levelCount = -1;
        double currBound = starts[list[0]];

        for (int i = 0; i < n; i ++) {
            iIndex = list[i];

            // a segment starting behind all previous ones opens a new level
            if (starts[iIndex] >= currBound) {
                this.levelCount += 1;
            }

            currBound = currBound < ends[iIndex] ? ends[iIndex] : currBound;
            this.levelOfNode[iIndex] = this.levelCount;
        }

        starts = null;
        ends = null;
        list = null;
        // Turns the last level index into the level count.
        this.levelCount ++;
        this.longestNodeOfLevel = new int[this.levelCount];

        // set all elements to NONE
        for (int i = 0; i < this.levelCount; i++) {
            this.longestNodeOfLevel[i] = NONE;
        }

        // keep the longest node segment of each level
        for (int i = 0; i < n; i ++) {
            int l = this.levelOfNode[i];
            int longest = this.longestNodeOfLevel[l];

            // Ties keep the lower index. Every level was opened by a segment, so no entry stays
            // NONE.
            if (longest == NONE || getNodeSize(i) > getNodeSize(longest)) {
                this.longestNodeOfLevel[l] = i;
            }
        }
    }

    /**
     * @return Whether the level orientation is 3 or 1.
     */
    private boolean isVerticalOrientation() {
        return levelOrientation == 3
                || levelOrientation == 1;
    }

    /**
     * @return Whether the level orientation is 3.
     */
    private boolean isOrientationDown() {
        return levelOrientation == 3;
    }

    /**
     * @return Whether the level orientation is 1.
     */
    private boolean isOrientationUp() {
        return levelOrientation == 1;
    }

    /**
     * @return Whether the level orientation is 2.
     */
    private boolean isOrientationLeft() {
        return levelOrientation == 2;
    }

    /**
     * @return Whether the level orientation is 0.
     */
    private boolean isOrientationRight() {
        return levelOrientation == 0;
    }

    /**
     * @return Whether the level alignment is 0.
     */
    private boolean isAlignedCenter() {
        return levelAlignment == 0;
    }

    /**
     * @return Whether the level alignment is 1.
     */
    private boolean isAlignedToStart() {
        return levelAlignment == 1;
    }

    /**
     * @return Whether the level alignment is 2.
     */
    private boolean isAlignedToEnd() {
        return levelAlignment == 2;
    }

    /**
     * @return Whether the level alignment is 2.
     */
    private boolean isAlignedToFarEnd() {
        return levelAlignment == 2;
    }

    /**
     * @return Whether the level alignment is 1.
     */
    private boolean isAlignedToTop() {
        return levelAlignment == 1;
    }

    /**
     * Returns the constant node spacing value, at least 1.
     * @return The constant node spacing value.
     */
    private double getConstantNodeSpacing() {
        // Values below 1 are raised to 1.
        return Math.max(1.0, TSProperties.getValue(graph,
                    TSTailorProperties.HIERARCHICAL_CONSTANT_NODE_SPACING));
    }

    /**
     * Returns the proportional node spacing value.
     * @return The proportional node spacing value.
     */
    private double getProportionalNodeSpacing() {
        return TSProperties.getValue(graph,
                TSTailorProperties.HIERARCHICAL_PROPORTIONAL_NODE_SPACING);
    }
}
