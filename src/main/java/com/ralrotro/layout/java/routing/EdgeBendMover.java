/*
 * Works in passes over End records: collectEnds builds one per edge end with its node, side, place
 * along the side and the coordinate of the next point; placeEnds rearranges the places of movable
 * ends sharing a node side; then either route builds fresh bends or moveBends shifts the existing
 * ones, and each End writes its place back as a connector offset. The side maps and the spacing
 * take effect for calls made after they are set, as End reads the sides when it is built. The
 * point helper swaps along and across coordinates, so one code path serves bottom/top and
 * left/right sides.
 */
package com.ralrotro.layout.java.routing;

import com.ralrotro.drawing.TSConnector;
import com.ralrotro.drawing.TSDEdge;
import com.ralrotro.drawing.TSDGraph;
import com.ralrotro.drawing.TSDNode;
import com.ralrotro.drawing.TSGNode;
import com.ralrotro.drawing.TSPEdge;
import com.ralrotro.graph.TSEdge;
import com.ralrotro.graph.TSGraph;
import com.ralrotro.util.TSConstPoint;
import com.ralrotro.util.TSPoint;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * Puts the ends of the edges of a graph on sides of their nodes and moves the bends next to
 * them along. Side codes: 1 left, 2 bottom, 4 right, 8 top (y grows upward); 0 means none.
 * <p>
 * Each edge end that joins two different nodes gets a side: the one set for it with
 * {@link #setSourceSide} or {@link #setTargetSide}, else the side its end segment leaves through
 * (for a segment that is not axis-parallel, the side facing the next point, the end being
 * taken where the segment meets the node's border). An end whose connector is specified and not
 * movable stays where it is. The ends that share a side of a node
 * are either spread evenly over the side in the order of where their edges go ("distribute"), or
 * kept where they are with those closer than the spacing pushed apart ("separate").
 * <p>
 * {@link #removeExtraRanks()} gives every edge a fresh orthogonal route from its source side to
 * its target side, dropping the bends it had; the hierarchical router starts from that.
 * {@link #moveBends()} keeps the bends and moves only the ends on their sides, and a bend next to
 * an end whose end segment was axis-parallel moves with it, so an orthogonal path stays
 * orthogonal; the layout proxy runs it after packing the components.
 */
public class EdgeBendMover {

    private static final int LEFT = 1;
    private static final int BOTTOM = 2;
    private static final int RIGHT = 4;
    private static final int TOP = 8;
    /**
     * Coordinates closer than this count as equal, for repeated points, straight runs,
     * axis-parallel segments and aligned bends.
     */
    private static final double TOLERANCE = 0.1;

    /**
     * The graph whose edges are handled; may be null.
     */
    protected TSDGraph routedGraph;

    private final boolean distribute;
    private final boolean separate;
    private double spacing = 10.0;
    /**
     * The null key holds the default side for edges without their own entry; HashMap accepts a
     * null key.
     */
    private final Map<TSDEdge, Integer> sourceSides = new HashMap<TSDEdge, Integer>();
    private final Map<TSDEdge, Integer> targetSides = new HashMap<TSDEdge, Integer>();

    /**
     * Creates a mover that distributes the ends on each side (the hierarchical router's setting).
     */
    public EdgeBendMover(TSDGraph graph) {
        this(graph, true, false);
    }

    /**
     * @param graph      the graph whose edges are handled.
     * @param distribute whether the ends on one side are spread evenly over it, in the order of
     *                   the points their edges go to next.
     * @param separate   whether ends on one side that are closer than the spacing are pushed
     *                   apart (when not distributed); the others keep their places.
     */
    public EdgeBendMover(TSDGraph graph, boolean distribute, boolean separate) {
        this.routedGraph = graph;
        this.distribute = distribute;
        this.separate = separate;
    }

    /**
     * Sets the spacing between separated ends and the length of the first and last segments of
     * a route that has to turn around its node. The default is 10.
     */
    public void setSpacing(double spacing) {
        this.spacing = spacing;
    }

    /**
     * Sets the side of the source end of the edge, or of every edge without a side of its own
     * when edge is null. 0 removes the setting.
     */
    public void setSourceSide(TSDEdge edge, int side) {
        // Storing 0 keeps the key; sideOf then treats it like no entry and falls back to the
        // default.
        this.sourceSides.put(edge, side);
    }

    /**
     * Sets the side of the target end of the edge, or of every edge without a side of its own
     * when edge is null. 0 removes the setting.
     */
    public void setTargetSide(TSDEdge edge, int side) {
        this.targetSides.put(edge, side);
    }

    /**
     * Drops the bends each edge between two different nodes had (those an earlier drawing left
     * on the levels, or ranks, it crossed) and gives it an orthogonal route instead: it
     * leaves the source side straight out, enters the target side straight in, and turns only
     * where it has to. Between opposite sides it turns in the middle of the free gaps next to
     * the source's and the target's levels (a level being a run of nodes whose extents across
     * the side overlap), and crosses the levels between them on a line a spacing clear of their
     * nodes; when the target lies behind the source it passes a spacing beside all nodes. Other
     * pairs of sides turn a spacing away from the nodes.
     */
    public void removeExtraRanks() {
        // Ends come in pairs, source at an even index and its target right after, which the loop
        // below relies on.
        List<End> ends = this.collectEnds(false);

        this.placeEnds(ends);
        for (int k = 0; k < ends.size(); k += 2) {
            End source = ends.get(k);
            End target = ends.get(k + 1);
            TSDEdge edge = source.edge;

            // The old bends go first, then the ends move, then each new bend is added after the
            // previous one by passing on the out edge of the node just added, which keeps the
            // bends in route order.
            edge.discardAllPathNodes();
            source.apply();
            target.apply();
            TSPEdge pathEdge = edge.getSourceEdge();
            for (TSConstPoint bend : this.route(source, target)) {
                pathEdge = edge.addPathNode(pathEdge, bend).getOutEdge();
            }
        }
    }

    /**
     * @return whether some edge joins two different nodes, that is, whether there is anything
     *     to route.
     */
    public boolean neighborsContainEdges() {
        if (this.routedGraph != null) {
            for (Object object : ((TSGraph) this.routedGraph).edges()) {
                TSEdge edge = (TSEdge) object;

                if (edge.getSourceNode() != edge.getTargetNode()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Moves the ends of each edge between two different nodes on their sides, keeping the bends;
     * see the class comment.
     */
    public void moveBends() {
        if (this.routedGraph == null) {
            return;
        }
        List<End> ends = this.collectEnds(true);

        this.placeEnds(ends);
        for (End end : ends) {
            // Ends of edges with no bends have no bend to move; an unmovable end keeps its own
            // coordinate in along, so its bend is only snapped onto it.
            if (end.bend != null && end.aligned) {
                // The end segment was axis-parallel: its bend follows the end along the side.
                if (end.isVertical()) {
                    end.bend.setCenter(end.along, end.bend.getCenterY());
                } else {
                    end.bend.setCenter(end.bend.getCenterX(), end.along);
                }
            }
            end.apply();
        }
    }

    /**
     * Puts an edge end at its node's centre plus (dx, dy). An end that shares its connector with
     * other edges, or uses the node's default connector, gets a connector of its own first, so
     * that the other edges keep their ends.
     */
    public static void moveBend(double dx, double dy, boolean sourceEnd, TSDEdge edge) {
        RoutingUtils.setConnectorOffset(dx, dy, sourceEnd, edge);
    }

    /**
     * Collects the two ends of every edge between two different nodes, source end first.
     */
    private List<End> collectEnds(boolean fromPath) {
        List<End> ends = new ArrayList<End>();

        if (this.routedGraph == null) {
            return ends;
        }
        for (Object object : ((TSGraph) this.routedGraph).edges()) {
            TSDEdge edge = (TSDEdge) object;

            // Self-loops get no ends and are left as they are by both passes.
            if (((TSEdge) edge).getSourceNode() != ((TSEdge) edge).getTargetNode()) {
                ends.add(new End(edge, true, fromPath, this.sideOf(this.sourceSides, edge)));
                ends.add(new End(edge, false, fromPath, this.sideOf(this.targetSides, edge)));
            }
        }
        return ends;
    }

    private int sideOf(Map<TSDEdge, Integer> sides, TSDEdge edge) {
        Integer side = sides.get(edge);

        // Example: with a default of 8 under the null key, an edge with no entry or an entry of 0
        // gets 8; with no default either, the result 0 lets End pick the side from the geometry.
        if (side == null || side == 0) {
            side = sides.get(null);
        }
        return side == null ? 0 : side;
    }

    /**
     * Sets the place along its side of every movable end, group by group of ends sharing a side.
     */
    private void placeEnds(List<End> ends) {
        // Grouped by node identity; unmovable ends take no part, so movable ends are placed as if
        // they were absent.
        Map<TSDNode, List<End>> byNode = new IdentityHashMap<TSDNode, List<End>>();

        for (End end : ends) {
            if (end.movable) {
                byNode.computeIfAbsent(end.node, n -> new ArrayList<End>()).add(end);
            }
        }
        for (List<End> nodeEnds : byNode.values()) {
            // Doubling from 1 visits the codes 1, 2, 4, 8 in turn; an end whose side is any other
            // number is never placed.
            for (int side = LEFT; side <= TOP; side *= 2) {
                List<End> group = new ArrayList<End>();

                for (End end : nodeEnds) {
                    if (end.side == side) {
                        group.add(end);
                    }
                }
                if (!group.isEmpty()) {
                    this.placeGroup(group);
                }
            }
        }
    }

    private void placeGroup(List<End> group) {
        End first = group.get(0);
        // All ends in the group share node and side, so the first end gives the side's range: x
        // from left to right for bottom and top, y from bottom to top for left and right.
        double low = first.isVertical() ? first.node.getLeft() : first.node.getBottom();
        double high = first.isVertical() ? first.node.getRight() : first.node.getTop();
        int n = group.size();

        if (this.distribute) {
            // Sorting by the next point makes the ends leave the side in the same order as the
            // points their edges head for.
            group.sort((a, b) -> Double.compare(a.key, b.key));
            this.spreadEvenly(group, low, high);
        } else if (this.separate && n > 1) {
            // Ties in place are broken by the next point, as for distributing.
            group.sort((a, b) -> a.along != b.along ? Double.compare(a.along, b.along) : Double.compare(a.key, b.key));
            double[] place = new double[n];
            double shift = 0.0;

            for (int k = 0; k < n; k++) {
                // Each place is pushed forward just enough to keep a spacing from the one before,
                // never back, so every shift term is zero or negative.
                place[k] = k == 0 ? group.get(0).along : Math.max(group.get(k).along, place[k - 1] + this.spacing);
                shift += group.get(k).along - place[k];
            }
            // Keep the group's mean place, then pull it back onto the side.
            shift /= n;
            // Example with spacing 10 on a side from 0 to 40: places 10, 12, 14 become 10, 20, 30,
            // the mean shift is -8, neither bound applies, and the ends end at 2, 12, 22, keeping
            // the mean of 12.
            shift = Math.max(shift, low - place[0]);
            shift = Math.min(shift, high - place[n - 1]);
            // A pushed-apart group longer than the side cannot fit whatever the shift, so it is
            // spread evenly instead, with gaps below the spacing.
            if (place[n - 1] - place[0] > high - low) {
                this.spreadEvenly(group, low, high);
                return;
            }
            for (int k = 0; k < n; k++) {
                group.get(k).along = place[k] + shift;
            }
        }
    }

    private void spreadEvenly(List<End> group, double low, double high) {
        int n = group.size();

        for (int k = 0; k < n; k++) {
            // Example: three ends on a side from 0 to 40 go to 10, 20 and 30; no end ever lands on
            // a corner.
            group.get(k).along = low + (high - low) * (k + 1) / (n + 1);
        }
    }

    /**
     * The bends of an orthogonal route between two placed ends; see removeExtraRanks.
     */
    private List<TSConstPoint> route(End source, End target) {
        // Points run from s to t in route order; bends then removes repeats and straight-through
        // points and returns the corners between.
        List<TSPoint> points = new ArrayList<TSPoint>();
        TSPoint s = source.point();
        TSPoint t = target.point();
        boolean vertical = source.isVertical();
        double sOut = source.outward();
        double tOut = target.outward();
        // The level of an end is its place across its own side: y for bottom and top, x for left
        // and right.
        double sLevel = vertical ? s.getY() : s.getX();
        double tLevel = target.isVertical() ? t.getY() : t.getX();

        points.add(s);
        if (vertical == target.isVertical() && sOut == -tOut) {
            // opposite sides: turn in the free gaps next to the source's and the target's level
            double sGap = this.gapBeyond(source, sOut);
            double tGap = this.gapBeyond(target, tOut);
            double line;

            // Both tests are multiplied by sOut so they read the same for either direction: the
            // target must lie ahead and its gap no nearer than the source's.
            if ((tLevel - sLevel) * sOut > 0.0 && (tGap - sGap) * sOut >= 0.0) {
                line = this.freeLine(vertical, sGap, tGap, source.along, target.along);
            } else {
                // the target lies behind the source: pass beside all nodes
                line = this.extent(vertical) + this.spacing;
            }
            // Example for a top source at (5, 10) and a bottom target at (20, 50), on nodes
            // spanning y 0 to 10 and 50 to 60 with nothing else: both gaps are 30, x 5 is free,
            // and after bends drops repeats the route has bends (5, 30) and (20, 30).
            points.add(this.point(vertical, source.along, sGap));
            points.add(this.point(vertical, line, sGap));
            points.add(this.point(vertical, line, tGap));
            points.add(this.point(vertical, target.along, tGap));
        } else if (vertical == target.isVertical()) {
            // sides facing the same way: turn beyond both, and pass beside both nodes when the
            // end of the nearer node lies across the further one
            double middle = sOut > 0 ? Math.max(sLevel, tLevel) + this.spacing : Math.min(sLevel, tLevel) - this.spacing;
            // The far end is the one whose level lies further out; with equal levels it is the
            // target.
            End far = (sLevel - tLevel) * sOut > 0.0 ? source : target;
            double nearAlong = far == source ? target.along : source.along;

            // If the near end's straight exit would run into the far node, the route goes out a
            // spacing from each side and passes a spacing beyond both nodes' right or top borders
            // instead.
            if (nearAlong >= (vertical ? far.node.getLeft() : far.node.getBottom())
                    && nearAlong <= (vertical ? far.node.getRight() : far.node.getTop())) {
                double line = Math.max(vertical ? source.node.getRight() : source.node.getTop(),
                        vertical ? target.node.getRight() : target.node.getTop()) + this.spacing;

                points.add(this.point(vertical, source.along, sLevel + sOut * this.spacing));
                points.add(this.point(vertical, line, sLevel + sOut * this.spacing));
                points.add(this.point(vertical, line, tLevel + tOut * this.spacing));
                points.add(this.point(vertical, target.along, tLevel + tOut * this.spacing));
            } else {
                points.add(this.point(vertical, source.along, middle));
                points.add(this.point(vertical, target.along, middle));
            }
        } else {
            // perpendicular sides: one corner when the target is ahead of the source and the
            // source ahead of the target, else a spacing out of each node and two more corners
            double sExit = sLevel + sOut * this.spacing;
            double tExit = tLevel + tOut * this.spacing;

            // Example: a top source at y 10 with x 5 and a left target at x 20 with y 30: 30 lies
            // above 10 and 5 lies left of 20, so the single corner is (5, 30).
            if ((target.along - sLevel) * sOut > 0.0 && (source.along - tLevel) * tOut > 0.0) {
                points.add(this.point(vertical, source.along, target.along));
            } else {
                points.add(this.point(vertical, source.along, sExit));
                // The middle corner takes the target's exit as its coordinate along the source
                // side, since the sides are perpendicular.
                points.add(this.point(vertical, tExit, sExit));
                points.add(this.point(vertical, tExit, target.along));
            }
        }
        points.add(t);
        return this.bends(points);
    }

    /**
     * The middle of the free gap next to the level of the end's node on the side the end faces,
     * or a spacing beyond that level when no node lies further out. A level is a maximal run of
     * nodes whose extents across the side overlap.
     */
    private double gapBeyond(End end, double out) {
        boolean vertical = end.isVertical();
        // low and high are the node's range across the side, the direction the end faces.
        double low = vertical ? end.node.getBottom() : end.node.getLeft();
        double high = vertical ? end.node.getTop() : end.node.getRight();
        double next = out > 0 ? Double.MAX_VALUE : -Double.MAX_VALUE;
        boolean grown = true;

        // Repeat until stable: a node that overlaps or touches the range and reaches beyond it
        // widens it, and a wider range can take in further nodes; nodes anywhere along the side
        // count.
        while (grown) {
            grown = false;
            for (Object object : ((TSGraph) this.routedGraph).nodes()) {
                TSDNode node = (TSDNode) object;
                double nodeLow = vertical ? node.getBottom() : node.getLeft();
                double nodeHigh = vertical ? node.getTop() : node.getRight();

                if (nodeLow <= high && nodeHigh >= low && (nodeLow < low || nodeHigh > high)) {
                    low = Math.min(low, nodeLow);
                    high = Math.max(high, nodeHigh);
                    grown = true;
                }
            }
        }
        // Then find the nearest border of a node lying wholly beyond the level on the facing side.
        for (Object object : ((TSGraph) this.routedGraph).nodes()) {
            TSDNode node = (TSDNode) object;
            double nodeLow = vertical ? node.getBottom() : node.getLeft();
            double nodeHigh = vertical ? node.getTop() : node.getRight();

            if (out > 0 && nodeLow > high) {
                next = Math.min(next, nodeLow);
            } else if (out < 0 && nodeHigh < low) {
                next = Math.max(next, nodeHigh);
            }
        }
        // next still at its sentinel means nothing lies beyond. Example: a level from y 0 to 20
        // facing up, with the nearest node above starting at 40, gives 30.
        if (Math.abs(next) == Double.MAX_VALUE) {
            return out > 0 ? high + this.spacing : low - this.spacing;
        }
        return out > 0 ? (high + next) / 2.0 : (low + next) / 2.0;
    }

    /**
     * A line along the sides, between the gaps at from and to, that keeps a spacing from every
     * node lying between them: the source's or the target's place along its side if free, else
     * the free one nearest to half way between them.
     */
    private double freeLine(boolean vertical, double from, double to, double sourceAlong, double targetAlong) {
        List<double[]> blocked = new ArrayList<double[]>();
        List<Double> candidates = new ArrayList<Double>();

        for (Object object : ((TSGraph) this.routedGraph).nodes()) {
            TSDNode node = (TSDNode) object;
            double nodeLow = vertical ? node.getBottom() : node.getLeft();
            double nodeHigh = vertical ? node.getTop() : node.getRight();

            // Only nodes whose across range strictly overlaps the span between the two gaps are
            // obstacles; each blocks its along range widened by a spacing on both sides.
            if (nodeHigh > Math.min(from, to) && nodeLow < Math.max(from, to)) {
                double low = (vertical ? node.getLeft() : node.getBottom()) - this.spacing;
                double high = (vertical ? node.getRight() : node.getTop()) + this.spacing;

                blocked.add(new double[] {low, high});
                // The widened borders are candidates because isFree uses strict bounds, so a line
                // exactly on a border counts as free.
                candidates.add(low);
                candidates.add(high);
            }
        }
        if (this.isFree(sourceAlong, blocked)) {
            return sourceAlong;
        }
        if (this.isFree(targetAlong, blocked)) {
            return targetAlong;
        }
        double middle = (sourceAlong + targetAlong) / 2.0;
        double best = Double.MAX_VALUE;

        // Of the free borders, the one nearest the midpoint of the two places wins; a later,
        // equally near one does not replace an earlier one.
        for (double candidate : candidates) {
            if (this.isFree(candidate, blocked) && Math.abs(candidate - middle) < Math.abs(best - middle)) {
                best = candidate;
            }
        }
        return best;
    }

    private boolean isFree(double line, List<double[]> blocked) {
        for (double[] range : blocked) {
            if (line > range[0] && line < range[1]) {
                return false;
            }
        }
        return true;
    }

    /**
     * The largest coordinate along the sides of the given kind that a node of the graph reaches.
     */
    private double extent(boolean vertical) {
        double extent = -Double.MAX_VALUE;

        for (Object object : ((TSGraph) this.routedGraph).nodes()) {
            TSDNode node = (TSDNode) object;
            extent = Math.max(extent, vertical ? node.getRight() : node.getTop());
        }
        return extent;
    }

    /**
     * A point given by its coordinate along a side and across it, for a side whose normal is
     * vertical or not.
     */
    private TSPoint point(boolean vertical, double along, double across) {
        return vertical ? new TSPoint(along, across) : new TSPoint(across, along);
    }

    /**
     * Drops repeated points and the middle ones of straight runs, then returns the inner points.
     */
    private List<TSConstPoint> bends(List<TSPoint> points) {
        List<TSPoint> kept = new ArrayList<TSPoint>();

        for (TSPoint p : points) {
            int n = kept.size();

            // Both tests use TOLERANCE, so points a little off a line still merge.
            if (n > 0 && this.same(kept.get(n - 1), p)) {
                continue;
            }
            // A middle point on the same vertical or horizontal line as its neighbours is no
            // corner and is dropped; checking against the last two kept points lets long straight
            // runs collapse to their ends.
            if (n > 1 && this.collinear(kept.get(n - 2), kept.get(n - 1), p)) {
                kept.remove(n - 1);
            }
            kept.add(p);
        }
        // The first and last kept points are the ends themselves and are left out.
        return new ArrayList<TSConstPoint>(kept.subList(1, kept.size() - 1));
    }

    private boolean same(TSConstPoint a, TSConstPoint b) {
        return Math.abs(a.getX() - b.getX()) < TOLERANCE && Math.abs(a.getY() - b.getY()) < TOLERANCE;
    }

    private boolean collinear(TSConstPoint a, TSConstPoint b, TSConstPoint c) {
        return (Math.abs(a.getX() - b.getX()) < TOLERANCE && Math.abs(b.getX() - c.getX()) < TOLERANCE)
                || (Math.abs(a.getY() - b.getY()) < TOLERANCE && Math.abs(b.getY() - c.getY()) < TOLERANCE);
    }

    /**
     * One end of an edge: its node, side and place along the side.
     */
    private static final class End {
        final TSDEdge edge;
        final boolean source;
        final TSDNode node;
        final boolean movable;
        int side;
        /** the place along the side (x for bottom and top, y for left and right) */
        double along;
        /** the next point's coordinate along the side, which orders distributed ends */
        double key;
        /** the bend next to the end, or null */
        TSGNode bend;
        /** whether the end segment runs straight out of the side */
        boolean aligned;

        End(TSDEdge edge, boolean source, boolean fromPath, int side) {
            this.edge = edge;
            this.source = source;
            this.node = (TSDNode) (source ? ((TSEdge) edge).getSourceNode() : ((TSEdge) edge).getTargetNode());
            TSConnector connector = source ? edge.getSourceConnector() : edge.getTargetConnector();
            this.movable = !connector.isSpecified() || connector.isMovable();
            double px = connector.getCenterX();
            double py = connector.getCenterY();
            TSConstPoint next;
            int pathSide = 0;

            if (fromPath) {
                TSPEdge pathEdge = source ? edge.getSourceEdge() : edge.getTargetEdge();
                // The neighbour is the first bend after the end, or the other end's node when the
                // edge has no bends; only in the first case is it kept as bend.
                TSGNode neighbour = (TSGNode) (source ? ((TSEdge) pathEdge).getTargetNode() : ((TSEdge) pathEdge).getSourceNode());

                next = neighbour.getCenter();
                this.bend = edge.numberOfPathNodes() > 0 ? neighbour : null;
                pathSide = this.segmentSide(px, py, next);
                if (pathSide == 0 && this.movable) {
                    // A slanted end segment: the end is taken where the segment meets the border.
                    TSConstPoint clip = source ? edge.getSourceClippingPoint() : edge.getTargetClippingPoint();
                    px = clip.getX();
                    py = clip.getY();
                }
            } else {
                TSDNode other = (TSDNode) (source ? ((TSEdge) edge).getTargetNode() : ((TSEdge) edge).getSourceNode());
                next = other.getCenter();
            }
            // The side is chosen in order: the one set for the edge, the one an axis-parallel end
            // segment leaves through, and last the side facing the next point.
            if (side == 0) {
                side = pathSide;
            }
            if (side == 0) {
                side = this.facingSide(next);
            }
            this.side = side;
            boolean vertical = this.isVertical();
            double low = vertical ? this.node.getLeft() : this.node.getBottom();
            double high = vertical ? this.node.getRight() : this.node.getTop();

            // A movable end's place is clamped onto the side, so an end read at the node centre is
            // placed at the middle of the chosen side.
            this.along = Math.max(low, Math.min(high, vertical ? px : py));
            this.key = vertical ? next.getX() : next.getY();
            // aligned compares the unclamped coordinate with the next point, so it reports whether
            // the end segment was axis-parallel before any move.
            this.aligned = Math.abs((vertical ? px : py) - this.key) < TOLERANCE;
            if (!this.movable) {
                // An unmovable end keeps its own coordinate even outside the side's range, since
                // it is never moved.
                this.along = vertical ? px : py;
            }
        }

        /**
         * The side an axis-parallel end segment from (px, py) to next leaves through, or 0.
         */
        private int segmentSide(double px, double py, TSConstPoint next) {
            double dx = next.getX() - px;
            double dy = next.getY() - py;

            // Example: from (5, 10) to (5, 30) gives TOP; a segment that is slanted, or shorter
            // than the tolerance in both directions, gives 0.
            if (Math.abs(dx) < TOLERANCE && Math.abs(dy) >= TOLERANCE) {
                return dy > 0 ? TOP : BOTTOM;
            }
            if (Math.abs(dy) < TOLERANCE && Math.abs(dx) >= TOLERANCE) {
                return dx > 0 ? RIGHT : LEFT;
            }
            return 0;
        }

        /**
         * The side a line from the node's centre to the point crosses.
         */
        private int facingSide(TSConstPoint next) {
            double dx = next.getX() - this.node.getCenterX();
            double dy = next.getY() - this.node.getCenterY();

            // The direction is compared with the node's proportions rather than with 45 degrees.
            // Example: on a 40 by 10 node, a point 30 right and 10 up gives 300 against 400, so
            // TOP; equal products also give top or bottom.
            if (Math.abs(dx) * this.node.getHeight() > Math.abs(dy) * this.node.getWidth()) {
                return dx > 0 ? RIGHT : LEFT;
            }
            return dy > 0 ? TOP : BOTTOM;
        }

        /** whether the side lies across y, so that places along it are x values */
        boolean isVertical() {
            return this.side == BOTTOM || this.side == TOP;
        }

        /** +1 when the side faces growing coordinates, -1 otherwise */
        double outward() {
            return this.side == TOP || this.side == RIGHT ? 1.0 : -1.0;
        }

        /** the place of the end */
        TSPoint point() {
            // An unmovable end is reported at its connector, which route then uses as the first or
            // last point.
            if (!this.movable) {
                TSConnector connector = this.source ? this.edge.getSourceConnector() : this.edge.getTargetConnector();
                return new TSPoint(connector.getCenterX(), connector.getCenterY());
            }
            switch (this.side) {
                case LEFT:
                    return new TSPoint(this.node.getLeft(), this.along);
                case RIGHT:
                    return new TSPoint(this.node.getRight(), this.along);
                case BOTTOM:
                    return new TSPoint(this.along, this.node.getBottom());
                default:
                    return new TSPoint(this.along, this.node.getTop());
            }
        }

        /** moves a movable end to its place */
        void apply() {
            if (this.movable) {
                TSPoint p = this.point();
                // The offset is measured from the node centre, as moveBend takes it.
                moveBend(p.getX() - this.node.getCenterX(), p.getY() - this.node.getCenterY(), this.source, this.edge);
            }
        }
    }
}
