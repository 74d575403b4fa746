/*
 * Moves the node and edge labels of a drawn graph to low-cost positions. placeLabels first gathers
 * nodes, edge path segments, the labels to move and the labels that stay fixed. It then generates
 * candidate lower-left corners for each label, partly at random but seeded the same way on each
 * call, and remembers each label's first candidate. Each candidate is then scored for overlap,
 * edge crossing, preference and, in incremental mode, movement, and candidates whose cost passes a
 * limit are dropped. LabelConflictSolver picks among the survivors, and any label it reports as
 * unplaced goes back to its first candidate. All passes share the instance fields, so each call
 * rebuilds them in that order.
 */
package com.ralrotro.layout.java.labeling;

import com.ralrotro.complexity.TSNestingManager;
import com.ralrotro.drawing.TSDEdge;
import com.ralrotro.drawing.TSDGraph;
import com.ralrotro.drawing.TSDNode;
import com.ralrotro.drawing.TSEdgeLabel;
import com.ralrotro.drawing.TSGEdge;
import com.ralrotro.drawing.TSNodeLabel;
import com.ralrotro.drawing.TSPEdge;
import com.ralrotro.drawing.TSSolidGeometricObject;
import com.ralrotro.graph.TSAbstractGraphObject;
import com.ralrotro.layout.java.property.TSTailorProperties;
import com.ralrotro.layout.java.util.IntervalIndex;
import com.ralrotro.layout.java.util.CoordinateUtil;
import com.ralrotro.layout.property.TSProperties;
import com.ralrotro.util.TSConstPoint;
import com.ralrotro.util.TSConstRect;
import com.ralrotro.util.TSConstSegment;
import com.ralrotro.util.TSPoint;
import com.ralrotro.util.TSRect;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;

public class LabelPlacer {

    /**
     * Direction codes returned by getSegmentDirection: ASCENDING means a positive slope and
     * DESCENDING a negative one, whichever way the segment runs.
     */
    private static final int HORIZONTAL = 0;

    private static final int VERTICAL = 1;

    private static final int ASCENDING = 2;

    private static final int DESCENDING = 3;

    /**
     * Region codes compared with the EDGE_LABEL_REGION and NODE_LABEL_REGION property values;
     * REGION_ANY has the same value as NODE_REGION_ANY.
     */
    private static final int REGION_TOP = 0;

    private static final int REGION_BOTTOM = 1;

    private static final int REGION_LEFT = 2;

    private static final int REGION_RIGHT = 3;

    private static final int REGION_ANY = 4;

    /**
     * Values of the NODE_LABEL_ORIENTATION property: inside labels sample the node interior,
     * outside labels sample lines along its sides.
     */
    private static final int ORIENTATION_OUTSIDE = 1;

    private static final int ORIENTATION_INSIDE = 0;

    /**
     * Values of NODE_LABEL_LOCATION; getLocation maps a location that repeats the region's own
     * axis to LOCATION_ANY.
     */
    private static final int LOCATION_TOP = 0;

    private static final int LOCATION_CENTER = 1;

    private static final int LOCATION_BOTTOM = 2;

    private static final int LOCATION_ANY = 3;

    private static final int LOCATION_RIGHT = 5;

    private static final int LOCATION_LEFT = 4;

    private static final int NODE_REGION_ANY = 4;

    private static final int NODE_REGION_CENTER = 5;

    /**
     * Values of EDGE_LABEL_ASSOCIATION, the part of the edge the label is meant to sit near.
     */
    private static final int ASSOCIATION_TARGET = 2;

    private static final int ASSOCIATION_SOURCE = 0;

    private static final int ASSOCIATION_MIDDLE = 1;

    private static final int ASSOCIATION_ANY = 3;

    /**
     * Upper limit on path samples per edge label; see addSampledEdgeCandidates.
     */
    private static final int MAX_EDGE_SAMPLES = 10;

    /**
     * Width of the fraction window for the first, associated sample: source [0, 0.2), middle [0.4,
     * 0.6), target (0.8, 1].
     */
    private static final double ASSOCIATION_SPREAD = 0.2d;

    /**
     * A candidate fully covered by a node gains 100, far above MAX_CANDIDATE_COST, so it is
     * discarded.
     */
    private static final double NODE_OVERLAP_WEIGHT = 100.0d;

    /**
     * Once a candidate's running cost passes this during either sweep, its labelObject is cleared
     * and it is compacted away.
     */
    private static final double MAX_CANDIDATE_COST = 20.0d;

    private static final double LABEL_OVERLAP_WEIGHT = 100.0d;

    /**
     * Crossing weight when the segment belongs to the label's own edge, five times the weight for
     * other edges.
     */
    static final double OWN_EDGE_CROSSING_WEIGHT = 100.0d;

    /**
     * Equal to 10/3; a candidate a full normalizing length away from its preferred spot adds 10/3.
     */
    private static final double PREFERENCE_WEIGHT = 3.3333333333333335d;

    /**
     * Equal to 1/3; the candidate that moves farthest adds exactly this much.
     */
    private static final double MOVEMENT_WEIGHT = 0.33333333333333337d;

    private static final double EDGE_CROSSING_WEIGHT = 20.0d;

    /**
     * Sample budget shared by all edge labels; divided by edgeLabelCount to get samples per label.
     */
    private static final int TOTAL_EDGE_SAMPLES = 2000;

    /**
     * Random samples per side segment or per preferred side or line.
     */
    private static final int SIDE_SAMPLES = 2;

    /**
     * Uniform random samples over the inside area of an inside node label.
     */
    private static final int INSIDE_SAMPLES = 8;

    private static final double OWN_EDGE_SHRINK = 0.03333333333333333d;

    /**
     * Graph whose directly owned objects have their labels placed; also read for the incremental
     * property.
     */
    private TSDGraph graph;

    /**
     * Nodes of this graph plus, when includeNested is set, of all nested graphs; they act as
     * overlap obstacles.
     */
    private TSDNode[] nodes;

    /**
     * Every path segment of the collected edges, used as crossing obstacles.
     */
    private TSPEdge[] pathEdges;

    /**
     * Labels to move; a candidate's labelIndex indexes this array, as does the placed array passed
     * to the solver.
     */
    private TSSolidGeometricObject[] labels;

    /**
     * Number of edge labels among labels; always at least one when addSampledEdgeCandidates runs,
     * since it is only called for an edge label.
     */
    private int edgeLabelCount;

    /**
     * Labels that are not moved but still add overlap cost, such as labels in nested graphs or of
     * a kind switched off.
     */
    private TSSolidGeometricObject[] fixedLabels;

    /**
     * Only the first candidateCount entries are live after removeDiscardedCandidates compacts the
     * array.
     */
    private LabelCandidate[] candidates;

    private int candidateCount;

    private double weight;

    private int passCount;

    /**
     * Created afresh with seed 0 in createCandidates, so the same graph yields the same
     * candidates.
     */
    private Random random;

    /**
     * Per label, a copy of its first generated candidate, taken before any cost pass can drop it.
     */
    private LabelCandidate[] initialCandidates;

    private boolean includeNested;

    private boolean placeNodeLabels = true;

    private boolean placeEdgeLabels = true;

    /** Labels of a kind not placed stay where they are and count as fixed obstacles. */
    public void setPlacedLabels(boolean nodeLabels, boolean edgeLabels) {
        // Read by collectGraphObjects, so it affects the next placeLabels call; both flags start
        // as true.
        this.placeNodeLabels = nodeLabels;
        this.placeEdgeLabels = edgeLabels;
    }

    /**
     * A null graph leaves everything unchanged, and so does a graph with no labels to place.
     */
    public void placeLabels(TSDGraph graph, boolean includeNested) {
        if (graph == null) {
            return;
        }
        this.graph = graph;
        this.includeNested = includeNested;
        collectGraphObjects();
        if (this.labels.length > 0) {
            // The order matters: initial candidates must be copied before computeCosts drops and
            // compacts candidates, and costs need the full candidate set.
            createCandidates();
            storeInitialCandidates();
            computeCosts();
            // The solver sets an entry per label it places; entries left false fall back in
            // applyPlacement.
            boolean[] placed = new boolean[this.labels.length];
            new LabelConflictSolver().solve(this.labels.length, this.candidateCount, this.candidates, placed);
            applyPlacement(placed);
        }
    }

    /**
     * Node labels and edge labels use different samplers; all candidates go into one flat array in
     * label order.
     */
    private void createCandidates() {
        List list = new LinkedList();
        this.random = new Random(0L);
        for (int i = 0; i < this.labels.length; i++) {
            if (this.labels[i] instanceof TSNodeLabel) {
                addNodeLabelCandidates(i, list);
            } else {
                addEdgeLabelCandidates(i, list);
            }
        }
        this.candidateCount = list.size();
        this.candidates = new LabelCandidate[this.candidateCount];
        list.toArray(this.candidates);
    }

    private void addNodeLabelCandidates(int index, List list) {
        TSNodeLabel label = (TSNodeLabel) this.labels[index];
        // Inside labels sample the node's interior, all others sample lines outside the node
        // sides.
        if (getNodeLabelOrientation(label) == ORIENTATION_INSIDE) {
            addInsideCandidates(index, list);
        } else {
            addOutsideCandidates(index, list);
        }
    }

    /**
     * Candidates are stored by lower-left corner, so each sampled center is shifted by half the
     * label's width and height.
     */
    private void addInsideCandidates(int index, List list) {
        TSNodeLabel label = (TSNodeLabel) this.labels[index];
        TSRect rect = getInsideRect(label);
        TSRect preferredRect = getPreferredRect(label, rect);
        // Eight uniform samples over the inside area give spread-out choices regardless of
        // preferences.
        for (int i = 0; i < INSIDE_SAMPLES; i++) {
            double x = rect.getLeft() + (rect.getWidth() * this.random.nextDouble());
            double y = rect.getBottom() + (rect.getHeight() * this.random.nextDouble());
            list.add(new LabelCandidate(x - (label.getWidth() / 2.0d), y - (label.getHeight() / 2.0d), label, index));
        }
        int region = getNodeLabelRegion(label);
        int location = getLocation(label);
        // With a set region, two extra samples lie on the preferred vertical line: the left or
        // right edge of the inside area, or its center for any other region such as center.
        if (region != NODE_REGION_ANY) {
            for (int i = 0; i < SIDE_SAMPLES; i++) {
                double x = rect.getCenterX();
                double y = rect.getBottom() + (rect.getHeight() * this.random.nextDouble());
                switch (region) {
                    case REGION_LEFT:
                        x = rect.getLeft();
                        break;
                    case REGION_RIGHT:
                        x = rect.getRight();
                        break;
                }
                list.add(new LabelCandidate(x - (label.getWidth() / 2.0d), y - (label.getHeight() / 2.0d), label, index));
            }
        }
        // With a set location, two extra samples lie on the preferred horizontal line: top,
        // bottom, or the vertical center for LOCATION_CENTER.
        if (location != LOCATION_ANY) {
            for (int i = 0; i < SIDE_SAMPLES; i++) {
                double x = rect.getLeft() + (rect.getWidth() * this.random.nextDouble());
                double y = rect.getCenterY();
                switch (location) {
                    case LOCATION_TOP:
                        y = rect.getTop();
                        break;
                    case LOCATION_BOTTOM:
                        y = rect.getBottom();
                        break;
                }
                list.add(new LabelCandidate(x - (label.getWidth() / 2.0d), y - (label.getHeight() / 2.0d), label, index));
            }
        }
        // When both region and location are set, the preferred rect has been collapsed to a point
        // on both axes where they apply, and its lower-left corner is used as a center.
        if (region != NODE_REGION_ANY && location != LOCATION_ANY) {
            list.add(new LabelCandidate(preferredRect.getLeft() - (label.getWidth() / 2.0d), preferredRect.getBottom() - (label.getHeight() / 2.0d), label, index));
        }
        // In incremental mode the label's current center, pulled into the preferred area, is
        // offered so keeping the label near where it is stays possible.
        if (isIncremental()) {
            TSConstPoint point = clampToRect(preferredRect, label.getCenter());
            list.add(new LabelCandidate(point.getX() - (label.getWidth() / 2.0d), point.getY() - (label.getHeight() / 2.0d), label, index));
        }
    }

    /* area in which the label center keeps the label inside its node */
    private TSRect getInsideRect(TSNodeLabel label) {
        // Example: a node from x 0 to 100 and a label 20 wide give centers from 10 to 90, so the
        // label's edges never pass the node's.
        TSDNode node = (TSDNode) label.getOwner();
        return new TSRect(node.getLeft() + (label.getWidth() / 2.0d), node.getBottom() + (label.getHeight() / 2.0d), node.getRight() - (label.getWidth() / 2.0d), node.getTop() - (label.getHeight() / 2.0d));
    }

    /**
     * Collapses the inside area to the preferred side: region left sets right to left, region
     * right sets left to right, top and bottom do the same vertically, and center and
     * LOCATION_CENTER set a zero extent.
     */
    private TSRect getPreferredRect(TSNodeLabel label, TSRect rect) {
        TSRect preferredRect = new TSRect(rect);
        switch (getNodeLabelRegion(label)) {
            case REGION_LEFT:
                preferredRect.setRight(preferredRect.getLeft());
                break;
            case REGION_RIGHT:
                preferredRect.setLeft(preferredRect.getRight());
                break;
            case NODE_REGION_CENTER:
                preferredRect.setWidth(0.0d);
                break;
        }
        switch (getLocation(label)) {
            case LOCATION_TOP:
                preferredRect.setBottom(preferredRect.getTop());
                break;
            case LOCATION_CENTER:
                preferredRect.setHeight(0.0d);
                break;
            case LOCATION_BOTTOM:
                preferredRect.setTop(preferredRect.getBottom());
                break;
        }
        return preferredRect;
    }

    /**
     * Clamps each axis on its own; example: a rect from 0 to 10 in x turns x 15 into 10 and leaves
     * x 4 as it is.
     */
    private TSConstPoint clampToRect(TSRect rect, TSConstPoint point) {
        double x = point.getX();
        double y = point.getY();
        if (x < rect.getLeft()) {
            x = rect.getLeft();
        } else if (x > rect.getRight()) {
            x = rect.getRight();
        }
        if (y < rect.getBottom()) {
            y = rect.getBottom();
        } else if (y > rect.getTop()) {
            y = rect.getTop();
        }
        return new TSConstPoint(x, y);
    }

    /**
     * Each side segment yields two random samples, plus an incremental sample and a location
     * sample where those apply.
     */
    private void addOutsideCandidates(int index, List list) {
        TSNodeLabel label = (TSNodeLabel) this.labels[index];
        TSDNode node = (TSDNode) label.getOwner();
        int location = getLocation(label);
        for (TSConstSegment segment : (List<TSConstSegment>) getOutsideSegments(label)) {
            for (int i = 0; i < SIDE_SAMPLES; i++) {
                double x = segment.getX1() + ((segment.getX2() - segment.getX1()) * this.random.nextDouble());
                double y = segment.getY1() + ((segment.getY2() - segment.getY1()) * this.random.nextDouble());
                list.add(new LabelCandidate(x - (label.getWidth() / 2.0d), y - (label.getHeight() / 2.0d), label, index));
            }
            // The current center is pulled onto the segment's box, which for these axis-aligned
            // segments is the segment itself.
            if (isIncremental()) {
                TSConstPoint point = clampToSegment(segment, label.getCenter());
                list.add(new LabelCandidate(point.getX() - (label.getWidth() / 2.0d), point.getY() - (label.getHeight() / 2.0d), label, index));
            }
            // Segments run bottom to top or left to right, so their second point is the top or
            // right end and their first point the bottom or left end.
            if (location != LOCATION_ANY) {
                TSPoint point = null;
                switch (location) {
                    case LOCATION_TOP:
                    case LOCATION_RIGHT:
                        point = new TSPoint(segment.getX2(), segment.getY2());
                        break;
                    case LOCATION_CENTER:
                        point = new TSPoint((segment.getX1() + segment.getX2()) / 2.0d, (segment.getY1() + segment.getY2()) / 2.0d);
                        break;
                    case LOCATION_BOTTOM:
                    case LOCATION_LEFT:
                        point = new TSPoint(segment.getX1(), segment.getY1());
                        break;
                }
                list.add(new LabelCandidate(point.getX() - (label.getWidth() / 2.0d), point.getY() - (label.getHeight() / 2.0d), label, index));
            }
        }
    }

    /* lines along the node sides on which the label center may lie */
    private List getOutsideSegments(TSNodeLabel label) {
        // Each segment lies half a label width or height outside the node side and reaches half a
        // label past both corners, so the label touches the side and can reach the corners;
        // example: node left 0 with a label 20 wide gives x = -10, a label spanning -20 to 0.
        List segments = new LinkedList();
        TSDNode node = (TSDNode) label.getOwner();
        int region = getNodeLabelRegion(label);
        // Region any, including center when outside, yields all four sides.
        if (region == REGION_LEFT || region == NODE_REGION_ANY) {
            segments.add(new TSConstSegment(node.getLeft() - (label.getWidth() / 2.0d), node.getBottom() - (label.getHeight() / 2.0d), node.getLeft() - (label.getWidth() / 2.0d), node.getTop() + (label.getHeight() / 2.0d)));
        }
        if (region == REGION_RIGHT || region == NODE_REGION_ANY) {
            segments.add(new TSConstSegment(node.getRight() + (label.getWidth() / 2.0d), node.getBottom() - (label.getHeight() / 2.0d), node.getRight() + (label.getWidth() / 2.0d), node.getTop() + (label.getHeight() / 2.0d)));
        }
        if (region == REGION_BOTTOM || region == NODE_REGION_ANY) {
            segments.add(new TSConstSegment(node.getLeft() - (label.getWidth() / 2.0d), node.getBottom() - (label.getHeight() / 2.0d), node.getRight() + (label.getWidth() / 2.0d), node.getBottom() - (label.getHeight() / 2.0d)));
        }
        if (region == REGION_TOP || region == NODE_REGION_ANY) {
            segments.add(new TSConstSegment(node.getLeft() - (label.getWidth() / 2.0d), node.getTop() + (label.getHeight() / 2.0d), node.getRight() + (label.getWidth() / 2.0d), node.getTop() + (label.getHeight() / 2.0d)));
        }
        return segments;
    }

    /**
     * Relies on x1 <= x2 and y1 <= y2, which holds for the segments built by getOutsideSegments
     * since each runs from its lower or left end.
     */
    private TSConstPoint clampToSegment(TSConstSegment segment, TSConstPoint point) {
        double x = point.getX();
        double y = point.getY();
        if (x < segment.getX1()) {
            x = segment.getX1();
        } else if (x > segment.getX2()) {
            x = segment.getX2();
        }
        if (y < segment.getY1()) {
            y = segment.getY1();
        } else if (y > segment.getY2()) {
            y = segment.getY2();
        }
        return new TSConstPoint(x, y);
    }

    private void addEdgeLabelCandidates(int index, List list) {
        TSEdgeLabel label = (TSEdgeLabel) this.labels[index];
        // A zero-length edge gets one candidate centered on its source point instead of path
        // samples.
        if (((TSDEdge) label.getOwner()).length() > 0.0d) {
            addSampledEdgeCandidates(index, list);
            // In incremental mode a label with no association also gets the candidate nearest to
            // its current center.
            if (isIncremental() && getAssociation(label) == ASSOCIATION_ANY) {
                list.add(getClosestEdgeCandidate(index));
                return;
            }
            return;
        }
        list.add(new LabelCandidate(((TSGEdge) label.getOwner()).getSourceX() - (label.getWidth() / 2.0d), ((TSGEdge) label.getOwner()).getSourceY() - (label.getHeight() / 2.0d), label, index));
    }

    private void addSampledEdgeCandidates(int index, List list) {
        TSEdgeLabel label = (TSEdgeLabel) this.labels[index];
        TSDEdge edge = (TSDEdge) label.getOwner();
        // Example: 150 edge labels give 13, capped to 10; 500 give 4; 3000 give 0, raised to 1.
        int sampleCount = TOTAL_EDGE_SAMPLES / this.edgeLabelCount;
        if (sampleCount > MAX_EDGE_SAMPLES) {
            sampleCount = MAX_EDGE_SAMPLES;
        }
        if (sampleCount == 0) {
            sampleCount = 1;
        }
        int association = getAssociation(label);
        double[] positions = new double[sampleCount];
        for (int i = 0; i < sampleCount; i++) {
            double position = this.random.nextDouble();
            // Only the first sample is drawn from the association's window; the rest stay uniform
            // over the whole edge.
            if (i == 0 && association != ASSOCIATION_ANY) {
                switch (association) {
                    case ASSOCIATION_SOURCE:
                        position = ASSOCIATION_SPREAD * this.random.nextDouble();
                        break;
                    case ASSOCIATION_MIDDLE:
                        position = 0.4d + (ASSOCIATION_SPREAD * this.random.nextDouble());
                        break;
                    case ASSOCIATION_TARGET:
                        position = 1.0d - (ASSOCIATION_SPREAD * this.random.nextDouble());
                        break;
                }
            }
            // insertion sort keeps the positions ascending
            int j = i;
            while (j > 0 && positions[j - 1] > position) {
                positions[j] = positions[j - 1];
                j--;
            }
            positions[j] = position;
        }
        int region = getEdgeLabelRegion(label);
        // Positions are ascending, so one forward walk over the path segments serves all samples.
        Iterator pathIterator = edge.pathIterator();
        TSPEdge pathEdge = (TSPEdge) pathIterator.next();
        double totalLength = edge.length();
        // reachedLength is the path length up to the end of the current segment.
        double reachedLength = pathEdge.length();
        for (int i = 0; i < sampleCount; i++) {
            double targetLength = totalLength * positions[i];
            // Advances until the current segment contains the target length along the path.
            while (reachedLength < targetLength) {
                pathEdge = (TSPEdge) pathIterator.next();
                reachedLength += pathEdge.length();
            }
            TSConstPoint sourcePoint = pathEdge.getSourcePoint();
            TSConstPoint targetPoint = pathEdge.getTargetPoint();
            TSConstPoint pointOnEdge = sourcePoint;
            if (pathEdge.length() > 0.0d) {
                // Converts the overshoot into a parameter on this segment; example: segments 30
                // and 50 long, position 0.5 gives target 40, reached 80, so 1 - 40/50 = 0.2, ten
                // units into the second segment.
                pointOnEdge = pathEdge.getPointOnEdge(1.0d - ((reachedLength - targetLength) / pathEdge.length()));
            }
            // Corner placements are filtered by the segment's slope so the label touches the line
            // at a corner rather than lying across it.
            int direction = getSegmentDirection(sourcePoint, targetPoint);
            if (allowsAboveRight(direction, region)) {
                // Above-right puts the label's lower-left corner on the path point; the other
                // three put the upper-left, upper-right and lower-right corner there.
                list.add(new LabelCandidate(pointOnEdge.getX(), pointOnEdge.getY(), label, index));
            }
            if (allowsBelowRight(direction, region)) {
                list.add(new LabelCandidate(pointOnEdge.getX(), pointOnEdge.getY() - label.getHeight(), label, index));
            }
            if (allowsBelowLeft(direction, region)) {
                list.add(new LabelCandidate(pointOnEdge.getX() - label.getWidth(), pointOnEdge.getY() - label.getHeight(), label, index));
            }
            if (allowsAboveLeft(direction, region)) {
                list.add(new LabelCandidate(pointOnEdge.getX() - label.getWidth(), pointOnEdge.getY(), label, index));
            }
            // Only region any also adds a candidate centered on the path point.
            if (region == REGION_ANY) {
                list.add(new LabelCandidate(pointOnEdge.getX() - (label.getWidth() / 2.0d), pointOnEdge.getY() - (label.getHeight() / 2.0d), label, index));
            }
        }
    }

    /* candidate nearest to the current label position along the edge path */
    private LabelCandidate getClosestEdgeCandidate(int index) {
        TSEdgeLabel label = (TSEdgeLabel) this.labels[index];
        TSDEdge edge = (TSDEdge) label.getOwner();
        int region = getEdgeLabelRegion(label);
        // Compares squared distances, so no square roots are needed.
        double minDistance = Double.MAX_VALUE;
        TSConstPoint closest = null;
        TSConstPoint center = label.getCenter();
        Iterator pathIterator = edge.pathIterator();
        while (pathIterator.hasNext()) {
            TSGEdge pathEdge = (TSPEdge) pathIterator.next();
            TSConstPoint sourcePoint = pathEdge.getSourcePoint();
            TSConstPoint targetPoint = pathEdge.getTargetPoint();
            int direction = getSegmentDirection(sourcePoint, targetPoint);
            if (allowsAboveRight(direction, region)) {
                // Shifting both segment ends by the same half-label offset gives the line the
                // label center follows for this corner placement; the current center is projected
                // onto it.
                TSConstPoint point = projectOnSegment(new TSConstPoint(sourcePoint.getX() + (label.getWidth() / 2.0d), sourcePoint.getY() + (label.getHeight() / 2.0d)), new TSConstPoint(targetPoint.getX() + (label.getWidth() / 2.0d), targetPoint.getY() + (label.getHeight() / 2.0d)), center);
                if (point.distanceSquared(center) < minDistance) {
                    minDistance = point.distanceSquared(center);
                    closest = point;
                }
            }
            if (allowsBelowRight(direction, region)) {
                TSConstPoint point = projectOnSegment(new TSConstPoint(sourcePoint.getX() + (label.getWidth() / 2.0d), sourcePoint.getY() - (label.getHeight() / 2.0d)), new TSConstPoint(targetPoint.getX() + (label.getWidth() / 2.0d), targetPoint.getY() - (label.getHeight() / 2.0d)), center);
                if (point.distanceSquared(center) < minDistance) {
                    minDistance = point.distanceSquared(center);
                    closest = point;
                }
            }
            if (allowsBelowLeft(direction, region)) {
                TSConstPoint point = projectOnSegment(new TSConstPoint(sourcePoint.getX() - (label.getWidth() / 2.0d), sourcePoint.getY() - (label.getHeight() / 2.0d)), new TSConstPoint(targetPoint.getX() - (label.getWidth() / 2.0d), targetPoint.getY() - (label.getHeight() / 2.0d)), center);
                if (point.distanceSquared(center) < minDistance) {
                    minDistance = point.distanceSquared(center);
                    closest = point;
                }
            }
            if (allowsAboveLeft(direction, region)) {
                TSConstPoint point = projectOnSegment(new TSConstPoint(sourcePoint.getX() - (label.getWidth() / 2.0d), sourcePoint.getY() + (label.getHeight() / 2.0d)), new TSConstPoint(targetPoint.getX() - (label.getWidth() / 2.0d), targetPoint.getY() + (label.getHeight() / 2.0d)), center);
                if (point.distanceSquared(center) < minDistance) {
                    minDistance = point.distanceSquared(center);
                    closest = point;
                }
            }
        }
        // The chosen point is a label center, so it is shifted to the lower-left corner.
        return new LabelCandidate(closest.getX() - (label.getWidth() / 2.0d), closest.getY() - (label.getHeight() / 2.0d), label, index);
    }

    /* closest point to the given point on the segment from start to end */
    private TSConstPoint projectOnSegment(TSConstPoint start, TSConstPoint end, TSConstPoint point) {
        // Uses the law of cosines: the projected distance from start is (|SP|^2 - |EP|^2 + |SE|^2)
        // / (2|SE|).
        double lengthSquared = start.distanceSquared(end);
        double startDistanceSquared = start.distanceSquared(point);
        double endDistanceSquared = end.distanceSquared(point);
        double length = Math.sqrt(lengthSquared);
        double sum = (startDistanceSquared - endDistanceSquared) + lengthSquared;
        // Example: start (0,0), end (10,0), point (3,4) give (25 - 65 + 100) / 20 = 3, so the
        // result is (3,0).
        double offset = sum / (2.0d * length);
        // A projection before the start or past the end is clamped to that end point.
        if (offset < 0.0d) {
            return start;
        }
        if (offset > length) {
            return end;
        }
        return new TSConstPoint(start.getX() + (((end.getX() - start.getX()) * offset) / length), start.getY() + (((end.getY() - start.getY()) * offset) / length));
    }

    /**
     * Above-right is allowed on horizontal segments unless region is bottom, on vertical ones
     * unless region is left, and on descending ones unless region is bottom or left; ascending
     * segments never allow it.
     */
    private boolean allowsAboveRight(int direction, int region) {
        return (direction == HORIZONTAL && region != REGION_BOTTOM) || (direction == VERTICAL && region != REGION_LEFT) || (direction == DESCENDING && !(region == REGION_BOTTOM || region == REGION_LEFT));
    }

    /**
     * Below-right fits horizontal, vertical and ascending segments, with the same kind of region
     * exclusions; descending segments never allow it.
     */
    private boolean allowsBelowRight(int direction, int region) {
        return (direction == HORIZONTAL && region != REGION_TOP) || (direction == VERTICAL && region != REGION_LEFT) || (direction == ASCENDING && !(region == REGION_TOP || region == REGION_LEFT));
    }

    /**
     * Below-left fits horizontal, vertical and descending segments; ascending segments never allow
     * it.
     */
    private boolean allowsBelowLeft(int direction, int region) {
        return (direction == HORIZONTAL && region != REGION_TOP) || (direction == VERTICAL && region != REGION_RIGHT) || (direction == DESCENDING && !(region == REGION_TOP || region == REGION_RIGHT));
    }

    /**
     * Above-left fits horizontal, vertical and ascending segments; descending segments never allow
     * it.
     */
    private boolean allowsAboveLeft(int direction, int region) {
        return (direction == HORIZONTAL && region != REGION_BOTTOM) || (direction == VERTICAL && region != REGION_RIGHT) || (direction == ASCENDING && !(region == REGION_BOTTOM || region == REGION_RIGHT));
    }

    /* 0 horizontal, 1 vertical, 2 ascending, 3 descending */
    private int getSegmentDirection(TSConstPoint start, TSConstPoint end) {
        // Equal x is tested first, so a zero-length segment counts as vertical.
        if (start.getX() == end.getX()) {
            return VERTICAL;
        }
        if (start.getY() == end.getY()) {
            return HORIZONTAL;
        }
        // Both coordinates increasing or both decreasing give ASCENDING; one increasing and the
        // other decreasing give DESCENDING.
        return (start.getX() >= end.getX() || start.getY() >= end.getY()) ? (end.getX() >= start.getX() || end.getY() >= start.getY()) ? DESCENDING : ASCENDING : ASCENDING;
    }

    private int getAssociation(TSEdgeLabel label) {
        return TSProperties.getValue(label, TSTailorProperties.EDGE_LABEL_ASSOCIATION);
    }

    private int getEdgeLabelRegion(TSEdgeLabel label) {
        return TSProperties.getValue(label, TSTailorProperties.EDGE_LABEL_REGION);
    }

    private int getNodeLabelOrientation(TSNodeLabel label) {
        return TSProperties.getValue(label, TSTailorProperties.NODE_LABEL_ORIENTATION);
    }

    private int getNodeLabelRegion(TSNodeLabel label) {
        // Normalizes the region for the orientation: center has no meaning outside and top or
        // bottom has none inside, so both become any.
        int orientation = getNodeLabelOrientation(label);
        int value = TSProperties.getValue(label, TSTailorProperties.NODE_LABEL_REGION);
        if (value == NODE_REGION_CENTER && orientation == ORIENTATION_OUTSIDE) {
            value = NODE_REGION_ANY;
        } else if ((value == REGION_TOP || value == REGION_BOTTOM) && orientation == ORIENTATION_INSIDE) {
            value = NODE_REGION_ANY;
        }
        return value;
    }

    private int getLocation(TSNodeLabel label) {
        int orientation = getNodeLabelOrientation(label);
        int region = getNodeLabelRegion(label);
        // For outside labels the location picks a spot along the chosen side, so a location on the
        // same axis as the region is reset to any, as is every location when the outside region is
        // any.
        int value = TSProperties.getValue(label, TSTailorProperties.NODE_LABEL_LOCATION);
        if (orientation == ORIENTATION_OUTSIDE && region == NODE_REGION_ANY) {
            value = LOCATION_ANY;
        } else if ((value == LOCATION_TOP || value == LOCATION_BOTTOM) && (region == REGION_TOP || region == REGION_BOTTOM)) {
            value = LOCATION_ANY;
        } else if ((value == LOCATION_LEFT || value == LOCATION_RIGHT) && (region == REGION_LEFT || region == REGION_RIGHT)) {
            value = LOCATION_ANY;
        }
        return value;
    }

    private boolean isIncremental() {
        // Read on each call, so it follows the graph's current property value.
        return TSProperties.getValue(this.graph, TSTailorProperties.INCREMENTAL_LABELING_LAYOUT);
    }

    private void computeCosts() {
        // Costs are rebuilt from zero; the two sweeps may drop candidates, so preference and
        // movement only see survivors.
        for (int i = 0; i < this.candidateCount; i++) {
            this.candidates[i].cost = 0.0d;
        }
        addObjectOverlapCosts();
        addEdgeCrossingCosts();
        addPreferenceCosts();
        if (isIncremental()) {
            addMovementCosts();
        }
    }

    /* sweeps the vertical extents of nodes, fixed labels and candidates; too costly candidates are dropped */
    private void addObjectOverlapCosts() {
        // Nodes fill the first part of objects and fixed labels the rest; index arithmetic below
        // relies on that layout.
        TSSolidGeometricObject[] objects = new TSSolidGeometricObject[this.nodes.length + this.fixedLabels.length];
        for (int i = 0; i < this.nodes.length; i++) {
            objects[i] = this.nodes[i];
        }
        for (int i = 0; i < this.fixedLabels.length; i++) {
            objects[i + this.nodes.length] = this.fixedLabels[i];
        }
        // Each item takes two entries: bottom at an even index and top at the odd one after it;
        // candidates follow all objects.
        double[] bounds = new double[(objects.length + this.candidateCount) * 2];
        for (int i = 0; i < objects.length; i++) {
            bounds[i * 2] = objects[i].getBottom();
            bounds[(i * 2) + 1] = objects[i].getTop();
        }
        for (int i = 0; i < this.candidateCount; i++) {
            bounds[(objects.length * 2) + (i * 2)] = this.candidates[i].getBottom();
            bounds[(objects.length * 2) + (i * 2) + 1] = this.candidates[i].getTop();
        }
        int[] order = new int[bounds.length];
        // The loop processes bound indices in the order sortEndpoints writes into order.
        new CoordinateUtil().sortEndpoints(bounds.length, bounds, order);
        double[] objectCenters = new double[objects.length];
        for (int i = 0; i < objects.length; i++) {
            objectCenters[i] = objects[i].getCenterX();
        }
        double[] candidateCenters = new double[this.candidateCount];
        for (int i = 0; i < this.candidateCount; i++) {
            candidateCenters[i] = this.candidates[i].getCenterX();
        }
        IntervalIndex objectIndex = new IntervalIndex(objectCenters.length, objectCenters);
        IntervalIndex candidateIndex = new IntervalIndex(candidateCenters.length, candidateCenters);
        List overlaps = new LinkedList();
        for (int i = 0; i < bounds.length; i++) {
            // Entries below objects.length * 2 belong to objects, the rest to candidates.
            if (order[i] < objects.length * 2) {
                // An object's bottom entry charges every active candidate whose x range overlaps
                // the object, then retires the object.
                if (order[i] % 2 == 0) {
                    TSSolidGeometricObject object = objects[order[i] / 2];
                    candidateIndex.queryOverlaps(object.getLeft(), object.getRight(), overlaps);
                    Iterator it = overlaps.iterator();
                    while (it.hasNext()) {
                        int overlapIndex = ((Integer) it.next()).intValue();
                        LabelCandidate candidate = this.candidates[overlapIndex];
                        addOverlapCost(candidate, object);
                        // A candidate over the limit is taken out of the active index and marked
                        // discarded by clearing labelObject.
                        if (candidate.cost > MAX_CANDIDATE_COST) {
                            candidateIndex.remove(candidate.getLeft(), candidate.getRight(), overlapIndex);
                            candidate.labelObject = null;
                        }
                    }
                    objectIndex.remove(object.getLeft(), object.getRight(), order[i] / 2);
                } else {
                    TSSolidGeometricObject object = objects[order[i] / 2];
                    objectIndex.insert(object.getLeft(), object.getRight(), order[i] / 2);
                }
            } else if (order[i] % 2 == 0) {
                int index = (order[i] - (objects.length * 2)) / 2;
                LabelCandidate candidate = this.candidates[index];
                objectIndex.queryOverlaps(candidate.getLeft(), candidate.getRight(), overlaps);
                Iterator it = overlaps.iterator();
                while (true) {
                    if (!it.hasNext() || candidate.labelObject == null) {
                        break;
                    }
                    addOverlapCost(candidate, objects[((Integer) it.next()).intValue()]);
                    if (candidate.cost > MAX_CANDIDATE_COST) {
                        candidateIndex.remove(candidate.getLeft(), candidate.getRight(), index);
                        candidate.labelObject = null;
                        break;
                    }
                }
                // A surviving candidate is retired here; a discarded one was already removed when
                // it was cleared.
                if (candidate.labelObject != null) {
                    candidateIndex.remove(candidate.getLeft(), candidate.getRight(), index);
                }
            } else {
                int index = (order[i] - (objects.length * 2)) / 2;
                LabelCandidate candidate = this.candidates[index];
                // A candidate's top entry activates it unless it has already been discarded.
                if (candidate.labelObject != null) {
                    candidateIndex.insert(candidate.getLeft(), candidate.getRight(), index);
                }
            }
        }
        // Compacts the array so the next pass skips discarded candidates.
        removeDiscardedCandidates();
    }

    private void addOverlapCost(LabelCandidate candidate, TSSolidGeometricObject object) {
        TSDNode owner = null;
        // Only node labels have an owner node to exempt; edge labels are charged against every
        // node.
        if (candidate.labelObject instanceof TSNodeLabel) {
            owner = (TSDNode) ((TSNodeLabel) candidate.labelObject).getOwner();
        }
        double weight = NODE_OVERLAP_WEIGHT;
        if (!(object instanceof TSDNode)) {
            weight = LABEL_OVERLAP_WEIGHT;
        }
        if (object != owner) {
            // Overlap area divided by candidate.getArea() times 100; example: 50 units overlapping
            // a 20 by 10 candidate add 50 / 200 * 100 = 25, enough to discard it.
            candidate.cost += (getOverlapArea(object, candidate) / candidate.getArea()) * weight;
        }
    }

    private double getOverlapArea(TSSolidGeometricObject object, LabelCandidate candidate) {
        TSSolidGeometricObject label = candidate.labelObject;
        double left = Math.max(object.getLeft(), candidate.x);
        double bottom = Math.max(object.getBottom(), candidate.y);
        double right = Math.min(object.getRight(), candidate.x + label.getWidth());
        double top = Math.min(object.getTop(), candidate.y + label.getHeight());
        // Strict comparisons make boxes that only touch along a side count as zero overlap.
        if (left < right && bottom < top) {
            return (right - left) * (top - bottom);
        }
        return 0.0d;
    }

    /* sweeps the vertical extents of edge segments and candidates; too costly candidates are dropped */
    private void addEdgeCrossingCosts() {
        // Same sweep as addObjectOverlapCosts, with path segment bounding boxes in place of nodes
        // and fixed labels.
        double[] bounds = new double[(this.pathEdges.length + this.candidateCount) * 2];
        for (int i = 0; i < this.pathEdges.length; i++) {
            bounds[i * 2] = this.pathEdges[i].getBottom();
            bounds[(i * 2) + 1] = this.pathEdges[i].getTop();
        }
        for (int i = 0; i < this.candidateCount; i++) {
            bounds[(this.pathEdges.length * 2) + (i * 2)] = this.candidates[i].getBottom();
            bounds[(this.pathEdges.length * 2) + (i * 2) + 1] = this.candidates[i].getTop();
        }
        int[] order = new int[bounds.length];
        new CoordinateUtil().sortEndpoints(bounds.length, bounds, order);
        double[] edgeCenters = new double[this.pathEdges.length];
        for (int i = 0; i < this.pathEdges.length; i++) {
            edgeCenters[i] = this.pathEdges[i].getBounds().getCenterX();
        }
        double[] candidateCenters = new double[this.candidateCount];
        for (int i = 0; i < this.candidateCount; i++) {
            candidateCenters[i] = this.candidates[i].getCenterX();
        }
        IntervalIndex edgeIndex = new IntervalIndex(edgeCenters.length, edgeCenters);
        IntervalIndex candidateIndex = new IntervalIndex(candidateCenters.length, candidateCenters);
        List overlaps = new LinkedList();
        for (int i = 0; i < bounds.length; i++) {
            if (order[i] < this.pathEdges.length * 2) {
                if (order[i] % 2 == 0) {
                    TSPEdge pathEdge = this.pathEdges[order[i] / 2];
                    candidateIndex.queryOverlaps(pathEdge.getLeft(), pathEdge.getRight(), overlaps);
                    Iterator it = overlaps.iterator();
                    while (it.hasNext()) {
                        int overlapIndex = ((Integer) it.next()).intValue();
                        LabelCandidate candidate = this.candidates[overlapIndex];
                        addCrossingCost(candidate, pathEdge);
                        if (candidate.cost > MAX_CANDIDATE_COST) {
                            candidateIndex.remove(candidate.getLeft(), candidate.getRight(), overlapIndex);
                            candidate.labelObject = null;
                        }
                    }
                    edgeIndex.remove(pathEdge.getLeft(), pathEdge.getRight(), order[i] / 2);
                } else {
                    TSPEdge pathEdge = this.pathEdges[order[i] / 2];
                    edgeIndex.insert(pathEdge.getLeft(), pathEdge.getRight(), order[i] / 2);
                }
            } else if (order[i] % 2 == 0) {
                int index = (order[i] - (this.pathEdges.length * 2)) / 2;
                LabelCandidate candidate = this.candidates[index];
                edgeIndex.queryOverlaps(candidate.getLeft(), candidate.getRight(), overlaps);
                Iterator it = overlaps.iterator();
                while (true) {
                    if (!it.hasNext() || candidate.labelObject == null) {
                        break;
                    }
                    addCrossingCost(candidate, this.pathEdges[((Integer) it.next()).intValue()]);
                    if (candidate.cost > MAX_CANDIDATE_COST) {
                        candidateIndex.remove(candidate.getLeft(), candidate.getRight(), index);
                        candidate.labelObject = null;
                        break;
                    }
                }
                if (candidate.labelObject != null) {
                    candidateIndex.remove(candidate.getLeft(), candidate.getRight(), index);
                }
            } else {
                int index = (order[i] - (this.pathEdges.length * 2)) / 2;
                LabelCandidate candidate = this.candidates[index];
                if (candidate.labelObject != null) {
                    candidateIndex.insert(candidate.getLeft(), candidate.getRight(), index);
                }
            }
        }
        removeDiscardedCandidates();
    }

    /* adds a cost for the part of the segment that runs through the candidate */
    private void addCrossingCost(LabelCandidate candidate, TSPEdge pathEdge) {
        TSRect rect = new TSRect(candidate.getLeft(), candidate.getBottom(), candidate.getRight(), candidate.getTop());
        // Against its own edge the candidate's rectangle is scaled to 29/30 in width and height
        // before testing.
        if (((TSAbstractGraphObject) candidate.labelObject).getOwner() == pathEdge.getOwner()) {
            rect.setWidth(rect.getWidth() * 0.9666666666666667d);
            rect.setHeight(rect.getHeight() * 0.9666666666666667d);
        }
        // Crossing parameters with the left, right, bottom and top sides; the last two swap x and
        // y so one helper handles both orientations.
        double[] crossings = new double[4];
        crossings[0] = getCrossingParameter(rect.getLeft(), rect.getBottom(), rect.getTop(), pathEdge.getSourceX(), pathEdge.getSourceY(), pathEdge.getTargetX(), pathEdge.getTargetY());
        crossings[1] = getCrossingParameter(rect.getRight(), rect.getBottom(), rect.getTop(), pathEdge.getSourceX(), pathEdge.getSourceY(), pathEdge.getTargetX(), pathEdge.getTargetY());
        crossings[2] = getCrossingParameter(rect.getBottom(), rect.getLeft(), rect.getRight(), pathEdge.getSourceY(), pathEdge.getSourceX(), pathEdge.getTargetY(), pathEdge.getTargetX());
        crossings[3] = getCrossingParameter(rect.getTop(), rect.getLeft(), rect.getRight(), pathEdge.getSourceY(), pathEdge.getSourceX(), pathEdge.getTargetY(), pathEdge.getTargetX());
        double first = Double.MAX_VALUE;
        // Double.MIN_VALUE is the smallest positive double, so any real crossing parameter
        // replaces it.
        double last = Double.MIN_VALUE;
        for (int i = 0; i < 4; i++) {
            if (!Double.isNaN(crossings[i])) {
                if (crossings[i] < first) {
                    first = crossings[i];
                }
                if (crossings[i] > last) {
                    last = crossings[i];
                }
            }
        }
        // An endpoint strictly inside the rectangle counts as the start or end of the covered
        // part.
        if (pathEdge.getSourceX() > rect.getLeft() && pathEdge.getSourceX() < rect.getRight() && pathEdge.getSourceY() > rect.getBottom() && pathEdge.getSourceY() < rect.getTop()) {
            first = 0.0d;
        }
        if (pathEdge.getTargetX() > rect.getLeft() && pathEdge.getTargetX() < rect.getRight() && pathEdge.getTargetY() > rect.getBottom() && pathEdge.getTargetY() < rect.getTop()) {
            last = 1.0d;
        }
        // MAX_VALUE still in first means no side was crossed and the source is not inside, so
        // nothing is added; a single touch point gives first equal to last and adds zero.
        if (first != Double.MAX_VALUE) {
            if (pathEdge.getOwner() == ((TSAbstractGraphObject) candidate.labelObject).getOwner()) {
                // Covered length = segment length times (last - first); example: a 40-long segment
                // covered from t 0.25 to 0.75 has 20 inside, which is divided by getPathNormalizer
                // and weighted 100 for the own edge or 20 for others.
                candidate.cost += ((getSegmentLength(pathEdge) * (last - first)) / candidate.getPathNormalizer()) * OWN_EDGE_CROSSING_WEIGHT;
            } else {
                candidate.cost += ((getSegmentLength(pathEdge) * (last - first)) / candidate.getPathNormalizer()) * EDGE_CROSSING_WEIGHT;
            }
        }
    }

    private double getSegmentLength(TSPEdge pathEdge) {
        return pathEdge.getSourcePoint().distance(pathEdge.getTargetPoint());
    }

    /* parameter along the segment where it crosses the given line within [low, high], or NaN */
    private double getCrossingParameter(double line, double low, double high, double x1, double y1, double x2, double y2) {
        // Treats line as a vertical line x = line; a segment parallel to it has no single
        // crossing.
        if (x1 == x2) {
            return Double.NaN;
        }
        if (Math.min(x1, x2) > line || Math.max(x1, x2) < line) {
            return Double.NaN;
        }
        double y = (((line - x1) * (y2 - y1)) / (x2 - x1)) + y1;
        if (y >= low && y <= high) {
            return (line - x1) / (x2 - x1);
        }
        return Double.NaN;
    }

    private void addMovementCosts() {
        // Scales every candidate's getDistance() against the largest one, so the farthest
        // candidate adds exactly MOVEMENT_WEIGHT.
        double maxDistance = Double.MIN_VALUE;
        for (int i = 0; i < this.candidateCount; i++) {
            double distance = this.candidates[i].getDistance();
            if (distance > maxDistance) {
                maxDistance = distance;
            }
        }
        if (maxDistance <= 0.0d) {
            return;
        }
        for (int i = 0; i < this.candidateCount; i++) {
            LabelCandidate candidate = this.candidates[i];
            // If all distances are zero each candidate adds zero.
            candidate.cost += (candidate.getDistance() / maxDistance) * MOVEMENT_WEIGHT;
        }
    }

    private void addPreferenceCosts() {
        for (int i = 0; i < this.candidateCount; i++) {
            LabelCandidate candidate = this.candidates[i];
            // Node labels get separate horizontal and vertical terms; edge labels are charged for
            // distance from their associated point.
            if (candidate.labelObject instanceof TSNodeLabel) {
                addHorizontalPreferenceCost(candidate);
                addVerticalPreferenceCost(candidate);
            } else {
                TSEdgeLabel label = (TSEdgeLabel) candidate.labelObject;
                TSDEdge edge = (TSDEdge) label.getOwner();
                TSConstPoint center = new TSConstPoint(candidate.getCenterX(), candidate.getCenterY());
                TSConstPoint anchor;
                switch (getAssociation(label)) {
                    case ASSOCIATION_SOURCE:
                        anchor = edge.getPointOnEdge(0.0d);
                        break;
                    case ASSOCIATION_MIDDLE:
                        anchor = edge.getPointOnEdge(0.5d);
                        break;
                    case ASSOCIATION_TARGET:
                        anchor = edge.getPointOnEdge(1.0d);
                        break;
                    default:
                        anchor = center;
                        break;
                }
                // The distance to the association's point is measured against the edge's path
                // length. A center 60 away on a 200-long path adds 60 / 200 * 10/3 = 1.
                // Association any uses the center itself, so it adds nothing, as does the one
                // candidate of a zero-length edge.
                candidate.cost += center.distance(anchor) == 0.0d ? 0.0d : PREFERENCE_WEIGHT * center.distance(anchor) / getPathLength(edge);
            }
        }
    }

    /**
     * Sums the straight length of each path segment, the same measure getSegmentLength uses in
     * crossing costs.
     */
    private double getPathLength(TSDEdge edge) {
        double length = 0.0d;
        for (TSPEdge pathEdge : (List<TSPEdge>) edge.pathEdges()) {
            length += getSegmentLength(pathEdge);
        }
        return length;
    }

    private void addHorizontalPreferenceCost(LabelCandidate candidate) {
        TSNodeLabel label = (TSNodeLabel) candidate.labelObject;
        int region = getNodeLabelRegion(label);
        // Inside labels are measured within the inside area, so the cost runs from 0 at the
        // preferred line to 10/3 at the far side.
        if (getNodeLabelOrientation(label) == ORIENTATION_INSIDE) {
            TSConstRect rect = getInsideRect(label);
            double distance = 0.0d;
            switch (region) {
                case REGION_LEFT:
                    // Example: inside area from x 10, 40 wide, region left and center x 30 give 20
                    // / 40 * 10/3, about 1.67.
                    distance = candidate.getCenterX() - rect.getLeft();
                    break;
                case REGION_RIGHT:
                    distance = rect.getRight() - candidate.getCenterX();
                    break;
                case NODE_REGION_CENTER:
                    distance = Math.abs(candidate.getCenterX() - rect.getCenterX());
                    break;
            }
            // A zero distance adds nothing, which also covers a zero-width area when the candidate
            // is on the line.
            candidate.cost += distance == 0.0d ? 0.0d : distance / rect.getWidth() * PREFERENCE_WEIGHT;
        } else if (region == REGION_BOTTOM || region == REGION_TOP) {
            double distance = 0.0d;
            TSDNode node = (TSDNode) label.getOwner();
            switch (getLocation(label)) {
                case LOCATION_CENTER:
                    distance = Math.abs(node.getCenterX() - candidate.getCenterX());
                    break;
                case LOCATION_LEFT:
                    distance = candidate.getCenterX() - (node.getLeft() - label.getWidth() / 2.0d);
                    break;
                case LOCATION_RIGHT:
                    distance = node.getRight() + label.getWidth() / 2.0d - candidate.getCenterX();
                    break;
            }
            // node width plus label width is the length of the outside line, so the term ranges
            // from 0 to 10/3; a location of any leaves distance at 0.
            candidate.cost += distance / (node.getWidth() + label.getWidth()) * PREFERENCE_WEIGHT;
        }
    }

    private void addVerticalPreferenceCost(LabelCandidate candidate) {
        TSNodeLabel label = (TSNodeLabel) candidate.labelObject;
        int region = getNodeLabelRegion(label);
        int location = getLocation(label);
        // Vertical counterpart of addHorizontalPreferenceCost: inside labels measure against the
        // top, center or bottom of the inside area.
        if (getNodeLabelOrientation(label) == ORIENTATION_INSIDE) {
            TSConstRect rect = getInsideRect(label);
            double distance = 0.0d;
            switch (location) {
                case LOCATION_TOP:
                    distance = rect.getTop() - candidate.getCenterY();
                    break;
                case LOCATION_CENTER:
                    distance = Math.abs(candidate.getCenterY() - rect.getCenterY());
                    break;
                case LOCATION_BOTTOM:
                    distance = candidate.getCenterY() - rect.getBottom();
                    break;
            }
            candidate.cost += distance == 0.0d ? 0.0d : distance / rect.getHeight() * PREFERENCE_WEIGHT;
        } else if (region == REGION_LEFT || region == REGION_RIGHT) {
            double distance = 0.0d;
            TSDNode node = (TSDNode) label.getOwner();
            switch (location) {
                case LOCATION_TOP:
                    distance = node.getTop() + label.getHeight() / 2.0d - candidate.getCenterY();
                    break;
                case LOCATION_CENTER:
                    distance = Math.abs(node.getCenterY() - candidate.getCenterY());
                    break;
                case LOCATION_BOTTOM:
                    distance = candidate.getCenterY() - (node.getBottom() - label.getHeight() / 2.0d);
                    break;
            }
            candidate.cost += distance / (node.getHeight() + label.getHeight()) * PREFERENCE_WEIGHT;
        }
    }

    /* compacts the candidate array, dropping candidates whose label was cleared */
    private void removeDiscardedCandidates() {
        // Keeps surviving candidates in their original order, so each label's candidates stay
        // grouped and the first survivor stays first.
        int count = 0;
        for (int i = 0; i < this.candidateCount; i++) {
            if (this.candidates[i].labelObject != null) {
                this.candidates[count] = this.candidates[i];
                count++;
            }
        }
        this.candidateCount = count;
    }

    /* labels the solver did not place go to their first candidate */
    private void applyPlacement(boolean[] placed) {
        for (int i = 0; i < this.labels.length; i++) {
            if (!placed[i]) {
                // The fallback was taken before any cost pass, so it may be a candidate that was
                // dropped for being too costly.
                this.labels[i].setCenter(this.initialCandidates[i].getCenterX(), this.initialCandidates[i].getCenterY());
            }
        }
    }

    private void collectGraphObjects() {
        List graphs = new LinkedList();
        if (this.includeNested) {
            // Nested graphs are listed first and this graph is appended last.
            TSNestingManager.buildAllNestedGraphList(this.graph, graphs, false);
        }
        graphs.add(this.graph);
        List nodeList = new LinkedList();
        List edgeList = new LinkedList();
        Iterator it = graphs.iterator();
        while (it.hasNext()) {
            TSDGraph nestedGraph = (TSDGraph) it.next();
            nodeList.addAll(nestedGraph.nodes());
            edgeList.addAll(nestedGraph.edges());
        }
        this.nodes = new TSDNode[nodeList.size()];
        nodeList.toArray(this.nodes);
        if (this.includeNested) {
            // intergraph edges count only when both ends are among the collected nodes
            this.graph.setAllNodesVisited(false);
            for (int i = 0; i < this.nodes.length; i++) {
                this.nodes[i].setVisited(true);
            }
            // An intergraph edge is kept only when both its source and target are among the
            // collected nodes.
            Iterator intergraphIterator = this.graph.getOwnerGraphManager().intergraphEdges().iterator();
            while (intergraphIterator.hasNext()) {
                TSDEdge edge = (TSDEdge) intergraphIterator.next();
                if (edge.getSourceNode().isVisited() && edge.getTargetNode().isVisited()) {
                    edgeList.add(edge);
                }
            }
            this.graph.setAllNodesVisited(false);
        }
        List pathEdgeList = new LinkedList();
        Iterator edgeIterator = edgeList.iterator();
        while (edgeIterator.hasNext()) {
            // Every segment of every collected edge becomes a crossing obstacle, including edges
            // whose labels stay fixed.
            pathEdgeList.addAll(((TSDEdge) edgeIterator.next()).pathEdges());
        }
        this.pathEdges = new TSPEdge[pathEdgeList.size()];
        pathEdgeList.toArray(this.pathEdges);
        List fixedLabelList = new LinkedList();
        List labelList = new LinkedList();
        for (int i = 0; i < this.nodes.length; i++) {
            // Only labels of objects owned directly by this graph are placed. Labels inside nested
            // graphs, and labels of a kind not placed, become fixed obstacles.
            if (this.nodes[i].getOwner() == this.graph && this.placeNodeLabels) {
                labelList.addAll(this.nodes[i].labels());
            } else {
                fixedLabelList.addAll(this.nodes[i].labels());
            }
        }
        Iterator labelEdgeIterator = edgeList.iterator();
        while (labelEdgeIterator.hasNext()) {
            TSDEdge edge = (TSDEdge) labelEdgeIterator.next();
            // An edge's labels are placed only when its common owner graph is this graph and edge
            // labels are switched on.
            if (this.graph.getOwnerGraphManager().getCommonOwnerGraph(edge) == this.graph && this.placeEdgeLabels) {
                labelList.addAll(edge.labels());
            } else {
                fixedLabelList.addAll(edge.labels());
            }
        }
        this.fixedLabels = new TSSolidGeometricObject[fixedLabelList.size()];
        fixedLabelList.toArray(this.fixedLabels);
        this.labels = new TSSolidGeometricObject[labelList.size()];
        labelList.toArray(this.labels);
        // Counted after collection because the sample budget per edge label depends on this total.
        this.edgeLabelCount = 0;
        for (int i = 0; i < this.labels.length; i++) {
            if (this.labels[i] instanceof TSEdgeLabel) {
                this.edgeLabelCount++;
            }
        }
    }

    /* keeps a copy of the first candidate of each label as its fallback position */
    private void storeInitialCandidates() {
        this.initialCandidates = new LabelCandidate[this.labels.length];
        for (int i = 0; i < this.labels.length; i++) {
            // Starts every slot empty so the first candidate met for a label fills it.
            this.initialCandidates[i] = null;
        }
        for (int i = 0; i < this.candidateCount; i++) {
            int labelIndex = this.candidates[i].labelIndex;
            if (this.initialCandidates[labelIndex] == null) {
                // Candidates are in label order, so the first match is the label's first generated
                // candidate; the clone leaves the fallback untouched when the original's
                // labelObject is later cleared.
                this.initialCandidates[labelIndex] = this.candidates[i].clone();
            }
        }
    }
}
