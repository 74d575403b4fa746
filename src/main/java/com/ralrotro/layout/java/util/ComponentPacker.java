/*
 * Gives each component graph a box made by growing its bounds by the matching spacing, rearranges
 * the boxes, then shifts every graph by the difference between its box centre and its own bounds
 * centre. Global packing hands the boxes to RectanglePacker. Incremental packing first pushes
 * overlapping boxes apart, largest first, and can then slide them left and then up in two sweeps.
 * The boxes array is the only state these steps share; the graphs themselves are touched only by
 * the final move.
 */
package com.ralrotro.layout.java.util;

import com.ralrotro.drawing.TSDEdge;
import com.ralrotro.drawing.TSDGraph;
import com.ralrotro.drawing.TSDNode;
import com.ralrotro.drawing.TSPEdge;
import com.ralrotro.drawing.TSPNode;
import com.ralrotro.util.TSDList;
import com.ralrotro.util.TSRect;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * Packs the connected components of a graph, each held in a graph of its own, so that none
 * overlap. Each component has a spacing: the component spacing, or the disconnected-node spacing
 * for a component of several nodes and no edges (the disconnected nodes gathered into one); two
 * components lie at least the mean of their spacings apart. A global packing puts the
 * components in rows near the asked aspect ratio; an incremental one keeps each component as
 * near its old place as it can, and with fillSpaces then closes the gaps, leftward and upward.
 * Each component is moved as a whole, nodes and bends.
 */
public class ComponentPacker {
    /**
     * These stand in for the component spacing for node-only components; both stay 0 until
     * setDisconnectedNodeSpacing is called.
     */
    private double nodeSpacing;
    private double nodeProportionalSpacing;

    public void setDisconnectedNodeSpacing(double constant, double proportional) {
        nodeSpacing = constant;
        nodeProportionalSpacing = proportional;
    }

    /**
     * Packs the component graphs. bounds[i] is the place of the i-th graph: its current bounds for
     * a global packing, its old place with its new size for an incremental one. Entries past the
     * list's size are not read.
     */
    public void pack(double spacing, double proportionalSpacing, TSDList componentGraphs,
                     boolean incremental, TSRect[] bounds, double aspectRatio, boolean fillSpaces) {
        int n = componentGraphs.size();
        TSDGraph[] graphs = componentGraphs.toArray(new TSDGraph[n]);
        TSRect[] boxes = new TSRect[n];
        for (int i = 0; i < n; i++) {
            // each box grows by half its gap on every side; grown boxes may touch.
            boolean nodesOnly = graphs[i].numberOfEdges() == 0 && graphs[i].numberOfNodes() > 1;
            double c = nodesOnly ? nodeSpacing : spacing;
            double p = nodesOnly ? nodeProportionalSpacing : proportionalSpacing;
            boxes[i] = new TSRect(bounds[i]);
            // Example: a component 100 wide with proportional spacing 0.1 and constant spacing 20
            // gets a box 100 * 1.1 + 20 = 130 wide.
            boxes[i].setWidth(bounds[i].getWidth() * (1.0 + p) + c);
            boxes[i].setHeight(bounds[i].getHeight() * (1.0 + p) + c);
        }
        if (!incremental) {
            RectanglePacker.pack(0.0, 0.0, n, boxes, aspectRatio);
        } else {
            removeOverlaps(boxes);
            if (fillSpaces) {
                // The leftward sweep runs first, so the upward sweep sees boxes already pulled
                // left.
                compact(boxes, true);
                compact(boxes, false);
            }
        }
        for (int i = 0; i < n; i++) {
            // A box can be larger than its graph, so centres are matched rather than corners; each
            // graph's bounds are read before that graph moves.
            move(graphs[i], boxes[i].getCenterX() - graphs[i].getBounds().getCenterX(),
                    boxes[i].getCenterY() - graphs[i].getBounds().getCenterY());
        }
    }

    private static void move(TSDGraph graph, double dx, double dy) {
        for (Iterator i = graph.nodes().iterator(); i.hasNext(); ) {
            ((TSDNode) i.next()).moveBy(dx, dy);
        }
        for (Iterator i = graph.edges().iterator(); i.hasNext(); ) {
            List segments = ((TSDEdge) i.next()).pathEdges();
            // The target of each path edge but the last is moved as a TSPNode; the last path
            // edge's target is not moved in this loop.
            for (int j = 0; j < segments.size() - 1; j++) {
                ((TSPNode) ((TSPEdge) segments.get(j)).getTargetNode()).moveBy(dx, dy);
            }
        }
    }

    /**
     * Leaves the largest boxes where they are and moves each other box that overlaps one already
     * placed to the nearest free place beside, above or below a placed box.
     */
    private static void removeOverlaps(TSRect[] boxes) {
        Integer[] order = new Integer[boxes.length];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
        // Sorting by negative area puts the largest box first, and that box, order[0], is never
        // moved.
        Arrays.sort(order, Comparator.comparingDouble(i -> -boxes[i].getWidth() * boxes[i].getHeight()));
        for (int k = 1; k < order.length; k++) {
            TSRect box = boxes[order[k]];
            double cx = box.getCenterX();
            double cy = box.getCenterY();
            double w = box.getWidth() / 2.0;
            double h = box.getHeight() / 2.0;
            // the place right of every placed box is always free.
            double[] best = {cx, cy};
            double bestDistance = Double.MAX_VALUE;
            // Four candidates for each placed box, touching its left, right, bottom or top side
            // while keeping the box's own centre line, plus the current spot and one past the
            // rightmost placed side.
            double[] candidates = new double[8 * k + 4];
            double maxRight = -Double.MAX_VALUE;
            for (int j = 0; j < k; j++) {
                TSRect other = boxes[order[j]];
                maxRight = Math.max(maxRight, other.getRight());
                // Example: a placed box (0,0)-(10,10) and a 4 by 4 box centred at (8,5) give
                // candidates (-2,5), (12,5), (8,-2) and (8,12); the nearest free one, (12,5), puts
                // the box from 10 to 14.
                double[] around = {other.getLeft() - w, cy, other.getRight() + w, cy,
                        cx, other.getBottom() - h, cx, other.getTop() + h};
                System.arraycopy(around, 0, candidates, 8 * j, 8);
            }
            candidates[8 * k] = cx;
            candidates[8 * k + 1] = cy;
            candidates[8 * k + 2] = maxRight + w;
            candidates[8 * k + 3] = cy;
            // The scan runs from the end, so the spot past the rightmost side is tried first. The
            // current spot, at distance 0, wins whenever it is free, and on a tie the candidate
            // found first is kept.
            for (int c = candidates.length - 2; c >= 0; c -= 2) {
                double distance = Math.hypot(candidates[c] - cx, candidates[c + 1] - cy);
                if (distance < bestDistance
                        && isFree(candidates[c] - w, candidates[c + 1] - h, candidates[c] + w,
                        candidates[c + 1] + h, boxes, order, k)) {
                    bestDistance = distance;
                    best = new double[] {candidates[c], candidates[c + 1]};
                }
            }
            box.setLeft(best[0] - w);
            box.setRight(best[0] + w);
            box.setBottom(best[1] - h);
            box.setTop(best[1] + h);
        }
    }

    private static boolean isFree(double left, double bottom, double right, double top,
                                  TSRect[] boxes, Integer[] order, int placed) {
        for (int j = 0; j < placed; j++) {
            TSRect other = boxes[order[j]];
            // The 1e-9 margin lets boxes that only share a side, or overlap by rounding, count as
            // free.
            if (left < other.getRight() - 1e-9 && other.getLeft() < right - 1e-9
                    && bottom < other.getTop() - 1e-9 && other.getBottom() < top - 1e-9) {
                return false;
            }
        }
        return true;
    }

    /**
     * Moves every box leftward (or upward) as far as the boxes before it allow, in the order of
     * their left (top) sides, but not past the leftmost (topmost) side.
     */
    private static void compact(TSRect[] boxes, boolean leftward) {
        Integer[] order = new Integer[boxes.length];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
        Arrays.sort(order, Comparator.comparingDouble(i -> low(boxes[i], leftward)));
        for (int k = 1; k < order.length; k++) {
            TSRect box = boxes[order[k]];
            // Starting from the first box's side stops a box with nothing before it in its band
            // from passing the outermost side.
            double limit = low(boxes[order[0]], leftward);
            for (int j = 0; j < k; j++) {
                TSRect other = boxes[order[j]];
                // Only boxes whose span across the sweep overlaps this box's span can block it;
                // boxes that merely touch at an edge do not.
                boolean across = leftward
                        ? box.getBottom() < other.getTop() - 1e-9 && other.getBottom() < box.getTop() - 1e-9
                        : box.getLeft() < other.getRight() - 1e-9 && other.getLeft() < box.getRight() - 1e-9;
                if (across) {
                    limit = Math.max(limit, leftward ? other.getRight() : -other.getBottom());
                }
            }
            // Example, leftward: a box at left 50, a blocker whose right side is 30 and a first
            // box at left 0 give limit 30 and shift 20, so the box lands at left 30.
            double shift = low(box, leftward) - limit;
            if (leftward) {
                box.setLeft(box.getLeft() - shift);
                box.setRight(box.getRight() - shift);
            } else {
                box.setTop(box.getTop() + shift);
                box.setBottom(box.getBottom() + shift);
            }
        }
    }

    private static double low(TSRect box, boolean leftward) {
        // Negating the top lets one ascending sort and one max serve both sweeps: the topmost box
        // has the lowest key.
        return leftward ? box.getLeft() : -box.getTop();
    }
}
