/*
 * Runs the layout as stages that share their results through fields. assignLevels fills level,
 * buildLayeredGraph extends it into layerOf, dummies and the segment arrays, buildAlignedCopies
 * reads those dummies, placeInLevels fills pos, and placeLevels turns levels and pos into
 * coordinates and bend points. Each stage reads what the one before it left, so the order in solve
 * cannot change, and the final checks read level, layerOf and pos whichever mode ran. longestPath
 * also leaves topoOrder, arcHead and arcNext behind for assignLevels to read after its last call.
 * In-level constraints are tried highest priority first and kept only while the order found stays
 * free of cycles.
 */
package com.ralrotro.layout.java.hierarchical;

import com.ralrotro.layout.java.util.CoordinateUtil;
import com.ralrotro.util.TSPoint;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Computes the layered drawing of the hierarchical layout style. A full solve (mode 1) keeps the
 * level constraints RankAssigner accepts in priority order, breaks cycles along
 * ConstrainedOrdering's node order, gives every node a level, splits long edges by dummy vertices,
 * orders and places each level with HierarchicalPositioner, spaces and aligns the levels and
 * writes node centres, edge bend points and node levels. Mode 2 leaves the drawing as it is and
 * reads each node's level from its coordinates. Either way every constraint is then marked
 * satisfied exactly when the result keeps it.
 * <p>
 * Coordinates are handled in two axes: along a level (index nodeDir of a node row) and across the
 * levels (the other index), where the level coordinate grows with the level number when levelDir
 * is 0 and falls when it is 1. Solver level alignment 1 lines nodes up on the side of a level that
 * faces level 0, 2 on the other side, and anything else centres them.
 */
public class HierarchicalSolver {

    /**
     * Upper bound of a vertex that no level range limits; longestPath rejects an assignment only
     * when a level passes a vertex's bound, so such vertices may go as deep as the arcs push them.
     */
    private static final int UNBOUNDED = Integer.MAX_VALUE / 4;

    private int nodeCount;
    /**
     * The caller's node rows, read for sizes and original coordinates and overwritten with the new
     * centres by placeLevels.
     */
    private double[][] nodes;
    /**
     * Each row holds the source and then the target node index; no other column is read.
     */
    private int[][] edges;
    /**
     * nodeAxis indexes the along-level coordinate of a node row and levelAxis the other; 2 + axis
     * gives the matching size, the width for 0 and the height for 1.
     */
    private int nodeAxis;
    private int levelAxis;
    /**
     * -1 when the level direction is 1, so levels count along the negative axis; every level
     * coordinate passes through it when read or written.
     */
    private double levelSign;

    /** Level of each node. */
    private int[] level;
    /** Nodes followed by the dummy vertices of the layered graph. */
    private int vertexCount;
    /**
     * Level of every vertex, the node levels first and then one entry per dummy; in mode 2 it is
     * the same array as level.
     */
    private int[] layerOf;
    /** Coordinate of each vertex along its level. */
    private double[] pos;
    /** Per edge, its dummy vertices from the lower level number to the higher. */
    private int[][] dummies;
    /**
     * Segments of the layered graph, each from a vertex to one on the next level number; an edge
     * split by n dummies gives n + 1 segments.
     */
    private int segmentCount;
    private int[] segmentFrom;
    private int[] segmentTo;
    /** Per straight-edges constraint, the vertices to align; null if an edge cannot be straight. */
    private StraightEdgesConstraint[] aligned;
    /** The vertices in topological order and the arc lists, left by the last longestPath run. */
    private int[] topoOrder;
    private int[] arcHead;
    private int[] arcNext;

    /**
     * Lays out the graph, or in mode 2 only finds the levels of its nodes. See the class comment.
     * nodeRows are {x, y, width, height} with centres; positions are updated in place. edgePoints
     * receives the bend points of each edge, from its source to its target, and levelsOut the
     * level of each node.
     */
    public void solve(int mode, int levelDir, int nodeDir, int straightenEdges, int loopsDownward,
                      double constantNodeSpacing, double edgeSpacing, double constantLevelSpacing,
                      double proportionalLevelSpacing, int levelAlignment, double[][] nodeRows,
                      boolean[] fixed, int[][] edgeRows, TSPoint[][] edgePoints,
                      int emptyLevelsFlag,
                      LevelGroupConstraint[] levelGroups, NodeLevelRange[] levelRanges,
                      DistanceConstraint[] distances, NodeLevelRange[] orderRanges,
                      DistanceConstraint[] reverseDistances, ChainConstraint[] chains,
                      OrderConstraint[] orders, StraightEdgesConstraint[] straightEdges,
                      DistanceConstraint[] groupOrders, int[] levelsOut) {
        nodeCount = nodeRows.length;
        nodes = nodeRows;
        edges = edgeRows;
        nodeAxis = nodeDir;
        levelAxis = 1 - nodeDir;
        levelSign = levelDir == 1 ? -1.0 : 1.0;
        // Sorted highest priority first; RankAssigner and assignLevels both receive this one
        // array, and the level checks at the end walk it too.
        LayoutConstraint[] levelItems =
                byPriority(levelGroups, levelRanges, distances, orderRanges, reverseDistances);

        // Mode 2 and an empty graph skip the layout: pos takes the current coordinates and no edge
        // gets dummies, so the checks below judge the drawing as it stands and no bend points are
        // written.
        if (mode == 2 || nodeCount == 0) {
            levelsFromCoordinates();
            vertexCount = nodeCount;
            layerOf = level;
            pos = new double[nodeCount];
            for (int i = 0; i < nodeCount; i++) {
                pos[i] = nodes[i][nodeAxis];
            }
            dummies = new int[edges.length][0];
            buildAlignedCopies(straightEdges);
        } else {
            // RankAssigner wants a node on every level up to the highest lower bound. Where empty
            // levels are allowed, free vertices beyond the nodes can take that part.
            int active = nodeCount;
            // Only when empty levels are allowed, flag other than 1, does a range widen the count;
            // for example, with 5 nodes and a range whose minimum is 3, active becomes 9.
            for (int i = 0; i < levelItems.length && emptyLevelsFlag != 1; i++) {
                if (levelItems[i] instanceof NodeLevelRange) {
                    active = Math.max(active,
                            nodeCount + ((NodeLevelRange) levelItems[i]).getMinLevel() + 1);
                }
            }
            // assignLevels reads each constraint's satisfied flag as its acceptance, so this call
            // must come first; with no level constraints there is nothing to accept.
            if (levelItems.length > 0) {
                new RankAssigner().assignRanks(active, levelItems.length, levelItems);
            }
            assignLevels(levelItems, emptyLevelsFlag == 1);
            // From here the order matters: the layered graph needs the levels, the aligned copies
            // need the dummies, and the placing steps need both.
            buildLayeredGraph();
            buildAlignedCopies(straightEdges);
            // Room kept for a loop beside or below its node, and the distance an edge inside a
            // level rises over it; never below 1.
            double loopRoom = Math.max(edgeSpacing, 1.0);
            // Loops go to the side unless loopsDownward is 1. The straight-edges copies join the
            // in-level constraints here, and null copies are dropped by byPriority.
            placeInLevels(constantNodeSpacing, edgeSpacing, loopRoom, loopsDownward != 1, fixed,
                          straightenEdges == 1, byPriority(chains, groupOrders, orders, aligned));
            placeLevels(constantLevelSpacing, proportionalLevelSpacing, edgeSpacing, loopRoom,
                        loopsDownward == 1, levelAlignment, fixed, edgePoints);
        }

        // Replaces every flag set during the solve with whether the final result keeps the
        // constraint, so the flags report the outcome and not what was accepted on the way.
        for (int i = 0; i < levelItems.length; i++) {
            levelItems[i].setSatisfied(levelsHold(levelItems[i]));
        }
        reportInLevel(chains);
        reportInLevel(orders);
        reportInLevel(groupOrders);
        for (int i = 0; i < straightEdges.length; i++) {
            // A constraint whose copy is null names an edge that cannot run straight, so it always
            // counts as broken.
            straightEdges[i].setSatisfied(aligned[i] != null && inLevelHolds(aligned[i]));
        }
        for (int i = 0; i < nodeCount; i++) {
            levelsOut[i] = level[i];
        }
        // Mode 2 writes no bend points, so entries still null there become empty arrays and every
        // edge gets a non-null array.
        for (int e = 0; e < edgePoints.length; e++) {
            if (edgePoints[e] == null) {
                edgePoints[e] = new TSPoint[0];
            }
        }
    }

    /**
     * All constraints of the given arrays, highest priority first; equal priorities keep their
     * order. Null entries (no straight-edges copy) are left out.
     */
    private static LayoutConstraint[] byPriority(LayoutConstraint[]... groups) {
        List<LayoutConstraint> list = new ArrayList<>();
        for (LayoutConstraint[] group : groups) {
            for (LayoutConstraint c : group) {
                if (c != null) {
                    list.add(c);
                }
            }
        }
        // Example: priorities 2, 5, 2 come out as 5 and then the two 2s in their input order,
        // since List.sort is stable.
        list.sort((a, b) -> Integer.compare(b.getPriority(), a.getPriority()));
        return list.toArray(new LayoutConstraint[0]);
    }

    /**
     * Mode 2: nodes whose extents across the levels overlap share a level, and the levels are
     * numbered in the level direction.
     */
    private void levelsFromCoordinates() {
        level = new int[nodeCount];
        double[] start = new double[nodeCount];
        int[] sorted = new int[nodeCount];
        for (int i = 0; i < nodeCount; i++) {
            // start is the near edge of the node across the levels in the signed frame, so with
            // level direction 1 the largest original coordinates come first.
            start[i] = levelSign * nodes[i][levelAxis] - nodes[i][2 + levelAxis] / 2;
            sorted[i] = i;
        }
        new CoordinateUtil().sortByKey(nodeCount, sorted, start);
        int current = -1;
        double end = 0;
        for (int k = 0; k < nodeCount; k++) {
            int v = sorted[k];
            double nodeEnd = start[v] + nodes[v][2 + levelAxis];
            // A node opens a new level only when it begins strictly past the end of the current
            // run, so touching extents join. Example: extents -5 to 5 and 2 to 6 share level 0 and
            // stretch its end to 6; a node from 6 to 10 also joins, while one starting at 7 opens
            // level 1.
            if (current < 0 || start[v] > end) {
                current++;
                end = nodeEnd;
            } else {
                end = Math.max(end, nodeEnd);
            }
            level[v] = current;
        }
    }

    /**
     * Gives every node a level. Accepted level groups become one vertex, accepted ranges bound
     * it, and accepted distance constraints lead from every source through an auxiliary vertex to
     * one level below for every target, as in RankAssigner. Each other edge points along
     * ConstrainedOrdering's order; edges that no level assignment can follow together with the
     * constraints are left to point wherever the levels put them.
     */
    private void assignLevels(LayoutConstraint[] items, boolean noEmptyLevels) {
        // Level groups merge their nodes in a union-find over node indices; from here on the root
        // of each set stands for the whole group.
        int[] root = new int[nodeCount];
        for (int i = 0; i < nodeCount; i++) {
            root[i] = i;
        }
        int auxCount = 0;
        int arcCapacity = edges.length;
        for (LayoutConstraint item : items) {
            // Only constraints whose satisfied flag is set at this point are used; the rest play
            // no part in the levels.
            if (!item.isSatisfied()) {
                continue;
            }
            if (item instanceof LevelGroupConstraint) {
                LevelGroupConstraint group = (LevelGroupConstraint) item;
                for (int j = 1; j < group.nodeCount(); j++) {
                    root[find(root, group.getNode(j))] = find(root, group.getNode(0));
                }
            } else if (item instanceof DistanceConstraint) {
                DistanceConstraint dc = (DistanceConstraint) item;
                // Each accepted distance adds one auxiliary vertex after the nodes, with one arc
                // per source and one per target; a target arc may later gain a second copy, hence
                // twice the target count.
                auxCount++;
                arcCapacity += dc.getSourceCount() + 2 * dc.getTargetCount();
            }
        }
        // Flattens every path, so root[i] is the final representative and later lookups need no
        // find.
        for (int i = 0; i < nodeCount; i++) {
            root[i] = find(root, i);
        }

        // Vertices are the nodes, then one auxiliary per distance; non-root group members keep
        // their index but never receive an arc or a size.
        int count = nodeCount + auxCount;
        int[] lower = new int[count];
        int[] upper = new int[count];
        Arrays.fill(upper, UNBOUNDED);
        int[] from = new int[arcCapacity];
        int[] to = new int[arcCapacity];
        int[] weight = new int[arcCapacity];
        int arcs = 0;
        int aux = nodeCount;
        List<LayoutConstraint> ordering = new ArrayList<>();
        for (LayoutConstraint item : items) {
            if (!item.isSatisfied()) {
                continue;
            }
            if (item instanceof NodeLevelRange) {
                NodeLevelRange range = (NodeLevelRange) item;
                int v = root[range.getNode()];
                // Ranges on several members of one group intersect on the root, so the group must
                // fit every one of them.
                lower[v] = Math.max(lower[v], range.getMinLevel());
                upper[v] = Math.min(upper[v], range.getMaxLevel());
                ordering.add(range);
            } else if (item instanceof DistanceConstraint) {
                // ConstrainedOrdering places its first set before its second; the copy puts the
                // sources first, so both parts read the constraint the same way.
                DistanceConstraint dc = (DistanceConstraint) item;
                DistanceConstraint copy = new DistanceConstraint(dc.getPriority());
                for (int j = 0; j < dc.getSourceCount(); j++) {
                    from[arcs] = root[dc.getSource(j)];
                    to[arcs] = aux;
                    // Sources reach the auxiliary at weight 0, so its level is at least every
                    // source's, and each target then lies at least the distance past it; with
                    // distance 3 every target ends at least 3 levels past the latest source.
                    weight[arcs++] = 0;
                    copy.addFirstNode(dc.getSource(j));
                }
                for (int j = 0; j < dc.getTargetCount(); j++) {
                    from[arcs] = aux;
                    to[arcs] = root[dc.getTarget(j)];
                    // The distance is truncated to whole levels and raised to 1 if smaller: 2.7
                    // gives 2 and 0.4 gives 1.
                    weight[arcs++] = Math.max((int) dc.getDistance(), 1);
                    copy.addSecondNode(dc.getTarget(j));
                }
                ordering.add(copy);
                aux++;
            }
        }
        // Arcs before hardArcs are never dropped; everything appended after them may be.
        int hardArcs = arcs;
        // RankAssigner only vouches for one level of a distance; the rest is kept where it fits.
        for (int a = 0; a < hardArcs; a++) {
            if (weight[a] > 1) {
                from[arcs] = from[a];
                to[arcs] = to[a];
                weight[arcs++] = weight[a];
                weight[a] = 1;
            }
        }

        int[] src = new int[edges.length];
        int[] tgt = new int[edges.length];
        for (int e = 0; e < edges.length; e++) {
            src[e] = edges[e][0];
            tgt[e] = edges[e][1];
        }
        int[] order = new int[nodeCount];
        // order comes back as a position per node, and each edge's arc below follows it, so
        // ConstrainedOrdering decides which way every edge points.
        new ConstrainedOrdering().computeOrder(nodeCount, edges.length, src, tgt, ordering.size(),
                ordering.toArray(new LayoutConstraint[0]), order);
        for (int e = 0; e < edges.length; e++) {
            int a = root[src[e]];
            int b = root[tgt[e]];
            // Edges inside one group, self-loops included, give no arc and end up inside one
            // level.
            if (a != b) {
                boolean forward = order[src[e]] < order[tgt[e]];
                from[arcs] = forward ? a : b;
                to[arcs] = forward ? b : a;
                weight[arcs++] = 1;
            }
        }

        // Hard arcs come first, then the extra distance arcs, then the edge arcs, which is also
        // the order the fallback tries them in.
        int[] lvl = longestPath(count, arcs, from, to, weight, lower, upper);
        if (lvl == null) {
            // Keep the edges one at a time while a level assignment still exists.
            int kept = hardArcs;
            // Compacting in place works since kept never passes a; each trial solves the whole
            // system again, once per droppable arc.
            for (int a = hardArcs; a < arcs; a++) {
                from[kept] = from[a];
                to[kept] = to[a];
                weight[kept] = weight[a];
                if (longestPath(count, kept + 1, from, to, weight, lower, upper) != null) {
                    kept++;
                }
            }
            arcs = kept;
            // Runs again on the kept arcs because the last trial may have failed, and topoOrder,
            // arcHead and arcNext below must describe exactly the kept arcs.
            lvl = longestPath(count, arcs, from, to, weight, lower, upper);
        }

        // size counts the nodes each root stands for; auxiliaries and non-root members stay 0, so
        // perLevel counts real nodes only.
        int[] size = new int[count];
        int maxLevel = 0;
        for (int i = 0; i < nodeCount; i++) {
            size[root[i]]++;
        }
        for (int v = 0; v < count; v++) {
            maxLevel = Math.max(maxLevel, lvl[v]);
        }
        int[] perLevel = new int[maxLevel + 1];
        for (int v = 0; v < nodeCount; v++) {
            perLevel[lvl[v]] += size[v];
        }
        int[] head = arcHead;
        int[] next = arcNext;
        boolean[] hasIn = new boolean[count];
        for (int a = 0; a < arcs; a++) {
            hasIn[to[a]] = true;
        }

        // A source moves down next to its nearest successor, unless that empties its level.
        for (int k = count - 1; k >= 0; k--) {
            // Walked backward in topological order so every successor is final before its
            // predecessor reads it; only root nodes with outgoing arcs and no incoming ones move.
            int v = topoOrder[k];
            if (v >= nodeCount || root[v] != v || hasIn[v] || head[v] < 0) {
                continue;
            }
            // The lowest level every successor allows, capped by the upper bound. Example: one arc
            // of weight 1 to a node on level 4 gives 3, so a source on level 0 moves to 3 if level
            // 0 keeps another node.
            int best = upper[v];
            for (int a = head[v]; a >= 0; a = next[a]) {
                best = Math.min(best, lvl[to[a]] - weight[a]);
            }
            // best lies past the current level, so the lower bound still holds; the size test
            // keeps the old level from emptying.
            if (best > lvl[v] && perLevel[lvl[v]] > size[v]) {
                perLevel[lvl[v]] -= size[v];
                lvl[v] = best;
                perLevel[best] += size[v];
            }
        }

        if (noEmptyLevels) {
            // Each empty level below the highest is either removed by moving everything past it
            // back one level, or filled by one node moved up from an earlier level; if neither
            // works it stays empty.
            for (int l = 0; l < maxLevel; l++) {
                if (perLevel[l] > 0) {
                    continue;
                }
                boolean canShift = true;
                for (int v = 0; v < nodeCount; v++) {
                    // A removal is refused when some node past l would fall below its lower bound;
                    // a node on level 5 with minimum 5 blocks closing any empty level under it.
                    canShift &= size[v] == 0 || lvl[v] <= l || lvl[v] - 1 >= lower[v];
                }
                if (canShift) {
                    for (int v = 0; v < count; v++) {
                        if (lvl[v] > l) {
                            lvl[v]--;
                        }
                    }
                    // perLevel moves along with the levels, and l steps back so the level that was
                    // l + 1 and is now l gets checked too.
                    System.arraycopy(perLevel, l + 1, perLevel, l, maxLevel - l);
                    perLevel[maxLevel--] = 0;
                    l--;
                    continue;
                }
                // Else a node from a lower level moves up into it, if its successors all lie
                // below the empty level.
                for (int v = 0; v < nodeCount; v++) {
                    // Candidates sit on an earlier level that keeps other nodes and have an upper
                    // bound that allows l.
                    if (size[v] == 0 || lvl[v] >= l || perLevel[lvl[v]] <= size[v]
                            || upper[v] < l) {
                        continue;
                    }
                    boolean free = true;
                    for (int a = head[v]; a >= 0; a = next[a]) {
                        // Every successor must be a node, not an auxiliary, on a level past l, so
                        // after the move each of its arcs still spans at least one level.
                        free &= to[a] < nodeCount && lvl[to[a]] > l;
                    }
                    if (free) {
                        perLevel[lvl[v]] -= size[v];
                        lvl[v] = l;
                        perLevel[l] += size[v];
                        break;
                    }
                }
            }
        }

        level = new int[nodeCount];
        for (int i = 0; i < nodeCount; i++) {
            // Group members take their root's level.
            level[i] = lvl[root[i]];
        }
    }

    /**
     * Union-find lookup with path halving: each visited entry is pointed at its grandparent, which
     * shortens later lookups.
     */
    private static int find(int[] parent, int v) {
        while (parent[v] != v) {
            parent[v] = parent[parent[v]];
            v = parent[v];
        }
        return v;
    }

    /**
     * The lowest levels that follow the arcs (to[a] at least weight[a] levels after from[a]) and
     * the lower bounds, or null if the arcs hold a cycle or push a vertex past its upper bound.
     * Leaves the topological order in topoOrder and the arcs leaving each vertex in arcHead and
     * arcNext.
     */
    private int[] longestPath(int count, int arcs, int[] from, int[] to, int[] weight, int[] lower,
                              int[] upper) {
        // Levels start at the lower bounds and only rise.
        int[] lvl = lower.clone();
        int[] inDegree = new int[count];
        int[] head = arcHead = new int[count];
        int[] next = arcNext = new int[arcs];
        Arrays.fill(head, -1);
        for (int a = 0; a < arcs; a++) {
            // Arc lists are built by prepending, so each vertex's arcs are walked in reverse input
            // order.
            next[a] = head[from[a]];
            head[from[a]] = a;
            inDegree[to[a]]++;
        }
        topoOrder = new int[count];
        int tail = 0;
        for (int v = 0; v < count; v++) {
            if (inDegree[v] == 0) {
                topoOrder[tail++] = v;
            }
        }
        // Kahn's algorithm: a vertex is queued once all its predecessors are final, and each arc
        // raises its head to at least the tail's level plus the weight; a to b at weight 1 and b
        // to c at weight 2, from level 0, give b 1 and c 3.
        for (int k = 0; k < tail; k++) {
            int v = topoOrder[k];
            for (int a = head[v]; a >= 0; a = next[a]) {
                lvl[to[a]] = Math.max(lvl[to[a]], lvl[v] + weight[a]);
                if (--inDegree[to[a]] == 0) {
                    topoOrder[tail++] = to[a];
                }
            }
        }
        // Vertices never queued lie on or behind a cycle.
        if (tail < count) {
            return null;
        }
        // Bounds are checked only once all levels are final, since a level can only rise.
        for (int v = 0; v < count; v++) {
            if (lvl[v] > upper[v]) {
                return null;
            }
        }
        return lvl;
    }

    /**
     * A non-loop edge whose ends share a level; such an edge gets no dummies and cannot be
     * straightened.
     */
    private boolean isFlat(int e) {
        return edges[e][0] != edges[e][1] && level[edges[e][0]] == level[edges[e][1]];
    }

    /**
     * Splits every edge that spans more than one level by a dummy vertex on each level between
     * its ends. Segments run from the lower level number to the higher; self-loops and edges
     * inside one level get none.
     */
    private void buildLayeredGraph() {
        dummies = new int[edges.length][];
        vertexCount = nodeCount;
        segmentCount = 0;
        for (int e = 0; e < edges.length; e++) {
            // span is the number of dummies: ends on levels 1 and 4 give 2, adjacent levels give
            // 0, and a self-loop or an edge inside a level gives -1, which adds neither dummies
            // nor segments.
            int span = Math.abs(level[edges[e][0]] - level[edges[e][1]]) - 1;
            dummies[e] = new int[Math.max(span, 0)];
            if (span >= 0) {
                vertexCount += span;
                segmentCount += span + 1;
            }
        }
        // Dummy entries are filled below, in edge order from index nodeCount.
        layerOf = Arrays.copyOf(level, vertexCount);
        segmentFrom = new int[segmentCount];
        segmentTo = new int[segmentCount];
        int next = nodeCount;
        int k = 0;
        for (int e = 0; e < edges.length; e++) {
            int s = edges[e][0];
            int t = edges[e][1];
            if (s == t || level[s] == level[t]) {
                continue;
            }
            // The end on the lower level number; its dummies take the levels right after it, so
            // ends on levels 1 and 4 give dummies on 2 and 3 and the segments 1 to 2, 2 to 3 and 3
            // to 4.
            int upperEnd = level[s] < level[t] ? s : t;
            int prev = upperEnd;
            for (int j = 0; j < dummies[e].length; j++) {
                int d = next++;
                layerOf[d] = level[upperEnd] + 1 + j;
                dummies[e][j] = d;
                segmentFrom[k] = prev;
                segmentTo[k++] = d;
                prev = d;
            }
            segmentFrom[k] = prev;
            segmentTo[k++] = upperEnd == s ? t : s;
        }
    }

    /**
     * Turns each straight-edges constraint into a copy that holds the vertices to align: its own
     * nodes, and the ends and dummy vertices of its edges. The copy is null when one of the edges
     * is a self-loop or lies inside one level, since such an edge cannot run straight across.
     */
    private void buildAlignedCopies(StraightEdgesConstraint[] straightEdges) {
        aligned = new StraightEdgesConstraint[straightEdges.length];
        // Marks vertices already in the current copy, so a node listed twice or shared by two
        // edges enters once; it is cleared after each constraint so the array can be reused.
        boolean[] added = new boolean[vertexCount];
        for (int i = 0; i < straightEdges.length; i++) {
            StraightEdgesConstraint sec = straightEdges[i];
            StraightEdgesConstraint copy = new StraightEdgesConstraint(sec.getPriority());
            List<Integer> members = new ArrayList<>();
            for (int j = 0; j < sec.nodeCount(); j++) {
                members.add(sec.getNode(j));
            }
            // Stops at the first edge that cannot run straight; in mode 2 no edge has dummies, so
            // only the ends are added.
            for (int j = 0; j < sec.edgeCount() && copy != null; j++) {
                int e = sec.getEdge(j);
                if (edges[e][0] == edges[e][1] || isFlat(e)) {
                    copy = null;
                } else {
                    members.add(edges[e][0]);
                    members.add(edges[e][1]);
                    for (int d : dummies[e]) {
                        members.add(d);
                    }
                }
            }
            for (int v : members) {
                if (copy != null && !added[v]) {
                    added[v] = true;
                    copy.addNode(v);
                }
            }
            for (int v : members) {
                added[v] = false;
            }
            aligned[i] = copy;
        }
    }

    /**
     * Orders and places the vertices of every level with HierarchicalPositioner. A first run finds
     * the order; then the alignments (straight-edges copies, and with straightenEdges the dummy
     * runs of long edges) and separations (groups orders and chain links) that fit that order are
     * kept in priority order, and a second run places the vertices with them.
     */
    private void placeInLevels(double nodeSpacing, double edgeSpacing, double loopRoom,
                               boolean sideLoops, boolean[] fixed, boolean straighten,
                               LayoutConstraint[] layerItems) {
        // Only nodes can start held; dummies are always free to move.
        double[] widths = new double[vertexCount];
        boolean[] held = new boolean[vertexCount];
        pos = new double[vertexCount];
        for (int i = 0; i < nodeCount; i++) {
            widths[i] = nodes[i][2 + nodeAxis];
            pos[i] = nodes[i][nodeAxis];
            held[i] = fixed[i];
        }
        for (int e = 0; e < edges.length; e++) {
            int s = edges[e][0];
            int t = edges[e][1];
            // A loop drawn to the side widens its node by loopRoom on each side, reserving the
            // space next to the node that placeLevels draws the loop in.
            if (s == t && sideLoops) {
                widths[s] += 2 * loopRoom;
            }
            for (int j = 0; j < dummies[e].length; j++) {
                // Dummies start evenly spaced on the straight line between the ends: two dummies
                // between ends at 0 and 90 start at 30 and 60.
                double f = (j + 1.0) / (dummies[e].length + 1.0);
                int upperEnd = level[s] < level[t] ? s : t;
                int lowerEnd = upperEnd == s ? t : s;
                pos[dummies[e][j]] = pos[upperEnd] + f * (pos[lowerEnd] - pos[upperEnd]);
            }
        }
        // Passed to both runs; never below 1.
        double shift = Math.max(nodeSpacing, 1.0);
        // The first run gets no alignments or separations; the order of each level is afterwards
        // read from pos.
        new HierarchicalPositioner().computePositions(nodeCount, 0, new StraightEdgesConstraint[0],
                0, new DistanceConstraint[0], layerItems.length, layerItems, vertexCount,
                segmentCount, pos, widths, held, segmentFrom, segmentTo, layerOf, true, 1, shift,
                nodeSpacing, edgeSpacing, edgeSpacing);

        List<StraightEdgesConstraint> candidates = new ArrayList<>();
        List<DistanceConstraint[]> separations = new ArrayList<>();
        int sepCapacity = 0;
        int arcCapacity = vertexCount;
        for (LayoutConstraint item : layerItems) {
            // Straight-edges copies with fewer than two vertices are dropped by addCandidate; a
            // separation candidate is either one group order with nodes on both sides or all the
            // links of one chain together.
            if (item instanceof StraightEdgesConstraint) {
                addCandidate(candidates, separations, (StraightEdgesConstraint) item, null);
            } else if (item instanceof DistanceConstraint) {
                DistanceConstraint dc = (DistanceConstraint) item;
                if (dc.getLeftCount() > 0 && dc.getRightCount() > 0) {
                    addCandidate(candidates, separations, null, new DistanceConstraint[] {dc});
                    sepCapacity++;
                    arcCapacity += dc.getLeftCount() + dc.getRightCount();
                }
            } else if (item instanceof ChainConstraint) {
                ChainConstraint chain = (ChainConstraint) item;
                // A chain of n nodes gives n - 1 links, each putting one node before the next; a
                // chain of 0 or 1 nodes gives an empty candidate that is always kept.
                int links = Math.max(chain.getChainNodeCount() - 1, 0);
                DistanceConstraint[] seps = new DistanceConstraint[links];
                for (int j = 0; j < links; j++) {
                    seps[j] = new DistanceConstraint(chain.getId());
                    seps[j].addLeftNode(chain.getChainNode(j));
                    seps[j].addRightNode(chain.getChainNode(j + 1));
                }
                addCandidate(candidates, separations, null, seps);
                sepCapacity += links;
                arcCapacity += 2 * links;
            }
        }
        // Straightening runs come after every constraint and carry priority 0, so they are kept
        // only where the constraints leave room; an edge with one dummy has nothing to align.
        for (int e = 0; straighten && e < edges.length; e++) {
            if (dummies[e].length > 1) {
                StraightEdgesConstraint run = new StraightEdgesConstraint(0);
                for (int d : dummies[e]) {
                    run.addNode(d);
                }
                addCandidate(candidates, separations, run, null);
            }
        }

        // The order found, as arcs between neighbours of a level; kept separations add arcs through
        // their own variable, alignments merge vertices. Both must leave the arcs acyclic.
        int[] parent = new int[vertexCount + sepCapacity];
        // One extra variable per possible separation sits after the vertices; seps.size() below
        // picks the next free one, and a rejected candidate's variables are reused since its arcs
        // are rolled back.
        for (int v = 0; v < parent.length; v++) {
            parent[v] = v;
        }
        int[] from = new int[arcCapacity];
        int[] to = new int[arcCapacity];
        int arcs = 0;
        int[][] byLevel = verticesByLevel();
        // Neighbours j and j + 1 of each level give one arc, so a level of k vertices adds k - 1
        // arcs, fewer than vertexCount in all.
        for (int[] row : byLevel) {
            for (int j = 0; j + 1 < row.length; j++) {
                from[arcs] = row[j];
                to[arcs++] = row[j + 1];
            }
        }
        List<StraightEdgesConstraint> aligns = new ArrayList<>();
        List<DistanceConstraint> seps = new ArrayList<>();
        for (int c = 0; c < candidates.size(); c++) {
            // Each candidate is tried on a copy of the state and undone if it closes a cycle.
            int[] saved = parent.clone();
            int savedArcs = arcs;
            StraightEdgesConstraint group = candidates.get(c);
            DistanceConstraint[] links = separations.get(c);
            if (group != null) {
                // Merging two vertices of one level always fails, since the neighbour arcs between
                // them turn into a loop or cycle. Example: with a before c on one level and d
                // before b on the next, aligning a with b and then c with d makes the two merged
                // vertices precede each other, so the second is rejected.
                for (int j = 1; j < group.getAlignedNodeCount(); j++) {
                    parent[find(parent, group.getAlignedNode(j))] =
                            find(parent, group.getAlignedNode(0));
                }
            } else {
                for (int j = 0; j < links.length; j++) {
                    int u = vertexCount + seps.size() + j;
                    for (int k = 0; k < links[j].getLeftCount(); k++) {
                        from[arcs] = links[j].getLeftNode(k);
                        to[arcs++] = u;
                    }
                    for (int k = 0; k < links[j].getRightCount(); k++) {
                        from[arcs] = u;
                        to[arcs++] = links[j].getRightNode(k);
                    }
                }
            }
            // A separation fails, for example, when one of its right nodes lies before one of its
            // left nodes on the same level.
            if (isAcyclic(parent, arcs, from, to)) {
                if (group != null) {
                    aligns.add(group);
                } else {
                    seps.addAll(Arrays.asList(links));
                }
            } else {
                parent = saved;
                arcs = savedArcs;
            }
        }

        // The second run places with the kept alignments and separations only, while layerItems
        // still carries every in-level constraint.
        new HierarchicalPositioner().computePositions(nodeCount, aligns.size(),
                aligns.toArray(new StraightEdgesConstraint[0]), seps.size(),
                seps.toArray(new DistanceConstraint[0]), layerItems.length, layerItems, vertexCount,
                segmentCount, pos, widths, held, segmentFrom, segmentTo, layerOf, false, 0, shift,
                nodeSpacing, edgeSpacing, edgeSpacing);
    }

    private static void addCandidate(List<StraightEdgesConstraint> candidates,
                                     List<DistanceConstraint[]> separations,
                                     StraightEdgesConstraint group, DistanceConstraint[] links) {
        // Only a straight-edges group of at least two vertices is worth aligning; separations,
        // where group is null, always go in, which keeps both lists the same length.
        if (group == null || group.getAlignedNodeCount() > 1) {
            candidates.add(group);
            separations.add(links);
        }
    }

    /** Whether the arcs, with every vertex read as its union-find root, form no cycle. */
    private static boolean isAcyclic(int[] parent, int arcs, int[] from, int[] to) {
        int count = parent.length;
        int[] inDegree = new int[count];
        int[] head = new int[count];
        int[] next = new int[arcs];
        int[] target = new int[arcs];
        Arrays.fill(head, -1);
        for (int a = 0; a < arcs; a++) {
            // Arcs are read between roots; an arc inside one merged vertex would ask two aligned
            // members to differ, so it fails at once.
            int f = find(parent, from[a]);
            target[a] = find(parent, to[a]);
            if (f == target[a]) {
                return false;
            }
            next[a] = head[f];
            head[f] = a;
            inDegree[target[a]]++;
        }
        int[] queue = new int[count];
        int tail = 0;
        // Every index is counted, non-roots included, since they have no arcs and are queued at
        // once; tail therefore reaches count only when there is no cycle.
        for (int v = 0; v < count; v++) {
            if (inDegree[v] == 0) {
                queue[tail++] = v;
            }
        }
        for (int k = 0; k < tail; k++) {
            for (int a = head[queue[k]]; a >= 0; a = next[a]) {
                if (--inDegree[target[a]] == 0) {
                    queue[tail++] = target[a];
                }
            }
        }
        return tail == count;
    }

    /** The vertices of each level, ordered by their coordinate along the level. */
    private int[][] verticesByLevel() {
        // Rows are built by a counting pass over layerOf and each is then sorted by pos; in mode 2
        // the levels come from the coordinates.
        int levels = 0;
        for (int v = 0; v < vertexCount; v++) {
            levels = Math.max(levels, layerOf[v] + 1);
        }
        int[] counts = new int[levels];
        for (int v = 0; v < vertexCount; v++) {
            counts[layerOf[v]]++;
        }
        int[][] rows = new int[levels][];
        for (int l = 0; l < levels; l++) {
            rows[l] = new int[counts[l]];
            counts[l] = 0;
        }
        for (int v = 0; v < vertexCount; v++) {
            rows[layerOf[v]][counts[layerOf[v]]++] = v;
        }
        CoordinateUtil util = new CoordinateUtil();
        for (int[] row : rows) {
            util.sortByKey(row.length, row, pos);
        }
        return rows;
    }

    /**
     * Stacks the levels, each as thick as its thickest node (plus room for loops drawn downward),
     * with the constant plus proportional spacing between them, or with variable spacing (both
     * spacings negative) that grows with the sideways run of the edges between two levels. Then
     * writes the node centres and the edges' bend points; with held nodes the whole drawing is
     * shifted so that their mean centre stays where it was.
     */
    private void placeLevels(double constantLevelSpacing, double proportionalLevelSpacing,
                             double edgeSpacing, double loopRoom, boolean loopsDown, int alignment,
                             boolean[] fixed, TSPoint[][] edgePoints) {
        // Every dummy lies between two node levels, so the highest node level bounds them all.
        int levels = 0;
        for (int i = 0; i < nodeCount; i++) {
            levels = Math.max(levels, level[i] + 1);
        }
        double[] thickness = new double[levels];
        double[] extra = new double[levels];
        double[] run = new double[levels];
        for (int i = 0; i < nodeCount; i++) {
            thickness[level[i]] = Math.max(thickness[level[i]], nodes[i][2 + levelAxis]);
        }
        // A level with any downward loop gets loopRoom once, however many loops it holds.
        for (int e = 0; e < edges.length; e++) {
            if (loopsDown && edges[e][0] == edges[e][1]) {
                extra[level[edges[e][0]]] = loopRoom;
            }
        }
        // run holds, per level, the longest sideways stretch among the segments leaving it toward
        // the next level.
        for (int k = 0; k < segmentCount; k++) {
            int l = layerOf[segmentFrom[k]];
            run[l] = Math.max(run[l], Math.abs(pos[segmentFrom[k]] - pos[segmentTo[k]]));
        }
        double[] start = new double[levels];
        for (int l = 1; l < levels; l++) {
            double gap;
            // Variable spacing: with edgeSpacing 10 and a longest run of 80 the gap is 10 + 20 =
            // 30. Otherwise negative spacings count as 0; constant 20 and proportional 0.5 between
            // levels 30 and 50 thick give 20 + 40 = 60.
            if (constantLevelSpacing < 0 && proportionalLevelSpacing < 0) {
                gap = Math.max(edgeSpacing, 1.0) + run[l - 1] / 4;
            } else {
                gap = Math.max(constantLevelSpacing, 0)
                        + Math.max(proportionalLevelSpacing, 0) * (thickness[l - 1] + thickness[l]);
            }
            // start is the near side of each level band, with level 0 at 0; a level without nodes
            // has thickness 0 and adds only the gap.
            start[l] = start[l - 1] + thickness[l - 1] + extra[l - 1] + gap;
        }

        double[] across = new double[nodeCount];
        for (int i = 0; i < nodeCount; i++) {
            double size = nodes[i][2 + levelAxis];
            int l = level[i];
            // Example: start 100, thickness 40 and a node 20 thick give 110 with alignment 1, 130
            // with 2 and 120 otherwise.
            across[i] = alignment == 1 ? start[l] + size / 2
                    : alignment == 2 ? start[l] + thickness[l] - size / 2
                    : start[l] + thickness[l] / 2;
        }
        // Mean offset per axis between each held node's old centre and its new one; with no held
        // nodes it stays 0.
        double[] shift = new double[2];
        int heldCount = 0;
        for (int i = 0; i < nodeCount; i++) {
            if (fixed[i]) {
                shift[nodeAxis] += nodes[i][nodeAxis] - pos[i];
                shift[levelAxis] += nodes[i][levelAxis] - levelSign * across[i];
                heldCount++;
            }
        }
        for (int a = 0; a < 2 && heldCount > 0; a++) {
            shift[a] /= heldCount;
        }
        for (int i = 0; i < nodeCount; i++) {
            nodes[i][nodeAxis] = pos[i] + shift[nodeAxis];
            nodes[i][levelAxis] = levelSign * across[i] + shift[levelAxis];
        }

        // Each edge's points are rebuilt from scratch, replacing any earlier entry.
        for (int e = 0; e < edges.length; e++) {
            int s = edges[e][0];
            int t = edges[e][1];
            List<TSPoint> points = new ArrayList<>();
            // A loop gets two points: below the node at a quarter of its width either side of its
            // centre, or beside the widened node at a quarter of its thickness either side.
            if (s == t) {
                double half = nodes[s][2 + nodeAxis] / 2;
                double halfAcross = nodes[s][2 + levelAxis] / 2;
                if (loopsDown) {
                    double below = across[s] + halfAcross + loopRoom;
                    points.add(point(pos[s] - half / 2, below, shift));
                    points.add(point(pos[s] + half / 2, below, shift));
                } else {
                    double side = pos[s] + half + loopRoom;
                    points.add(point(side, across[s] - halfAcross / 2, shift));
                    points.add(point(side, across[s] + halfAcross / 2, shift));
                }
            } else if (level[s] == level[t]) {
                // An edge inside a level passes over the level when other vertices lie between its
                // ends.
                double low = Math.min(pos[s], pos[t]);
                double high = Math.max(pos[s], pos[t]);
                boolean blocked = false;
                for (int v = 0; v < vertexCount; v++) {
                    blocked |= layerOf[v] == level[s] && pos[v] > low && pos[v] < high;
                }
                // The pass runs loopRoom before the level's near side; an unblocked edge gets no
                // points and runs straight between its ends.
                if (blocked) {
                    double over = start[level[s]] - loopRoom;
                    points.add(point(pos[s], over, shift));
                    points.add(point(pos[t], over, shift));
                }
            } else {
                // Each dummy gives the near side of its level band and, if the band has thickness,
                // its far side, so the edge runs straight through the band; edges between
                // neighbouring levels get no points.
                for (int d : dummies[e]) {
                    int l = layerOf[d];
                    points.add(point(pos[d], start[l], shift));
                    if (thickness[l] + extra[l] > 0) {
                        points.add(point(pos[d], start[l] + thickness[l] + extra[l], shift));
                    }
                }
                // Points are gathered from the lower level number to the higher, so they are
                // reversed when the source lies on the higher level.
                if (level[s] > level[t]) {
                    java.util.Collections.reverse(points);
                }
            }
            edgePoints[e] = points.toArray(new TSPoint[0]);
        }
    }

    /** The point at the given coordinates along and across the levels, shifted. */
    private TSPoint point(double along, double across, double[] shift) {
        // Maps the level frame back to x and y, applying the level sign before the shift, the same
        // way the node centres are written.
        double[] c = new double[2];
        c[nodeAxis] = along + shift[nodeAxis];
        c[levelAxis] = levelSign * across + shift[levelAxis];
        return new TSPoint(c[0], c[1]);
    }

    /** Whether the levels keep a level constraint; a distance counts as at least one level. */
    private boolean levelsHold(LayoutConstraint item) {
        if (item instanceof NodeLevelRange) {
            NodeLevelRange range = (NodeLevelRange) item;
            int l = level[range.getNode()];
            return range.getMinLevel() <= l && l <= range.getMaxLevel();
        } else if (item instanceof LevelGroupConstraint) {
            LevelGroupConstraint group = (LevelGroupConstraint) item;
            int min = Integer.MAX_VALUE;
            int max = Integer.MIN_VALUE;
            for (int j = 0; j < group.nodeCount(); j++) {
                min = Math.min(min, level[group.getNode(j)]);
                max = Math.max(max, level[group.getNode(j)]);
            }
            // A level range of 1 or less means all members on one level; a range of 3 lets them
            // spread over 3 levels, levels 2 to 4 for example.
            return max - min < Math.max(group.getLevelRange(), 1);
        } else if (item instanceof DistanceConstraint) {
            DistanceConstraint dc = (DistanceConstraint) item;
            for (int j = 0; j < dc.getSourceCount(); j++) {
                for (int k = 0; k < dc.getTargetCount(); k++) {
                    // Every target must lie at least the truncated distance, and at least one
                    // level, past every source, as assignLevels set it up.
                    if (level[dc.getTarget(k)]
                            < level[dc.getSource(j)] + Math.max((int) dc.getDistance(), 1)) {
                        return false;
                    }
                }
            }
        }
        // Other types are not level constraints and always pass.
        return true;
    }

    private void reportInLevel(LayoutConstraint[] items) {
        for (LayoutConstraint item : items) {
            item.setSatisfied(inLevelHolds(item));
        }
    }

    /**
     * Whether the drawing keeps an in-level constraint: a chain runs along the levels in its
     * order, every left node of a groups order lies before every right node, the nodes of an
     * order constraint are neighbours within each level, and aligned vertices share one
     * coordinate.
     */
    private boolean inLevelHolds(LayoutConstraint item) {
        if (item instanceof ChainConstraint) {
            ChainConstraint chain = (ChainConstraint) item;
            for (int j = 0; j + 1 < chain.getChainNodeCount(); j++) {
                // Positions must strictly increase along the chain, whatever levels its nodes are
                // on.
                if (pos[chain.getChainNode(j)] >= pos[chain.getChainNode(j + 1)]) {
                    return false;
                }
            }
        } else if (item instanceof DistanceConstraint) {
            DistanceConstraint dc = (DistanceConstraint) item;
            for (int j = 0; j < dc.getLeftCount(); j++) {
                for (int k = 0; k < dc.getRightCount(); k++) {
                    // Compares positions alone, across levels too.
                    if (pos[dc.getLeftNode(j)] >= pos[dc.getRightNode(k)]) {
                        return false;
                    }
                }
            }
        } else if (item instanceof OrderConstraint) {
            OrderConstraint oc = (OrderConstraint) item;
            // slot is each vertex's index in its level's row, rebuilt on every call.
            int[] slot = new int[vertexCount];
            for (int[] row : verticesByLevel()) {
                for (int j = 0; j < row.length; j++) {
                    slot[row[j]] = j;
                }
            }
            for (int j = 0; j < oc.getOrderedNodeCount(); j++) {
                int a = oc.getOrderedNode(j);
                int min = slot[a];
                int max = slot[a];
                int members = 0;
                for (int k = 0; k < oc.getOrderedNodeCount(); k++) {
                    int b = oc.getOrderedNode(k);
                    if (layerOf[b] == layerOf[a]) {
                        min = Math.min(min, slot[b]);
                        max = Math.max(max, slot[b]);
                        members++;
                    }
                }
                // The ordered nodes on a's level must fill a run of slots with no gap: slots 2, 3
                // and 5 span 4 slots for 3 nodes and fail.
                if (max - min + 1 != members) {
                    return false;
                }
            }
        } else if (item instanceof StraightEdgesConstraint) {
            StraightEdgesConstraint group = (StraightEdgesConstraint) item;
            for (int j = 1; j < group.getAlignedNodeCount(); j++) {
                double a = pos[group.getAlignedNode(0)];
                // The tolerance grows with the coordinate: about 0.001 near 1000 and about
                // 0.000001 near 0.
                if (Math.abs(pos[group.getAlignedNode(j)] - a) > 1e-6 * (1 + Math.abs(a))) {
                    return false;
                }
            }
        }
        return true;
    }
}
