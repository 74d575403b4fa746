/*
 * Runs one spring layout in four steps over per-node arrays filled from the graph. place seeds the
 * free nodes, relax moves them by stress majorization against all-pairs path lengths from
 * shortestPaths, removeOverlaps separates the boxes, and the results are written back with
 * straight, clipped edges. The arrays x, y, w, h and held are fields set in layout and read by
 * every helper, so the helpers only work after layout has filled them. The style argument is never
 * read.
 */
package com.ralrotro.layout.java;

import com.ralrotro.drawing.TSDEdge;
import com.ralrotro.drawing.TSDGraph;
import com.ralrotro.drawing.TSDNode;
import com.ralrotro.layout.java.property.TSTailorProperties;
import com.ralrotro.layout.property.TSProperties;
import com.ralrotro.util.TSPoint;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.PriorityQueue;
import java.util.Random;

/**
 * Symmetric (spring) layout of one component. Every pair of nodes is tied by a spring as long as
 * the shortest path between them, where an edge counts the node spacing plus the radii of its end
 * nodes, so that edges come out about the node spacing long between the node outlines; the spring
 * constant times an edge's strength stiffens the edge's own spring. Nodes start at random
 * positions drawn from the random seed and settle under the springs, and overlaps left at the end
 * are pushed apart. Constrained nodes never move; in the incremental mode neither do the placed
 * ones, and only the unembedded nodes are placed. Edges become straight.
 */
class TSSymmetricConnectedLayout extends TSConnectedLayout {

    /** The most rounds of moving every free node. */
    private static final int ROUNDS = 300;

    /**
     * How much stiffer an edge's spring is than another spring of its length, at spring constant
     * and edge strength 1; enough to keep the edges of a ring near their length.
     */
    private static final double EDGE_STIFFNESS = 10;

    /** Rounds of pushing overlapping nodes apart. */
    private static final int OVERLAP_ROUNDS = 100;

    /**
     * Node centres, then node sizes, indexed like nodes(); every step updates x and y in place.
     */
    private double[] x;
    private double[] y;
    private double[] w;
    private double[] h;
    /**
     * True for nodes that no step may move; held nodes still pull on the free ones in relax.
     */
    private boolean[] held;

    void layout(TSDGraph graph, String style) {
        layoutGraph = graph;
        int n = graph.numberOfNodes();
        int m = graph.numberOfEdges();
        x = new double[n];
        y = new double[n];
        w = new double[n];
        h = new double[n];
        held = new boolean[n];
        int[] source = new int[m];
        int[] target = new int[m];
        // The starting centres come from the graph, which matters for held nodes, since their
        // positions anchor everything else.
        getArrayRepresentation(graph, x, y, w, h, source, target);

        double spacing = TSProperties.getValue(graph, TSTailorProperties.SYMMETRIC_NODE_SPACING);
        double spring = TSProperties.getValue(graph, TSTailorProperties.SYMMETRIC_SPRING_CONSTANT);
        Random random = new Random(TSProperties.getValue(graph, TSTailorProperties.SYMMETRIC_RANDOM_SEED));
        boolean incremental = TSProperties.getValue(graph,
                TSTailorProperties.SYMMETRIC_INCREMENTAL_WITHIN_COMPONENT_LAYOUT);

        int[] isNew = new int[n];
        getNewNodeFlags(graph, isNew);
        List nodes = graph.nodes();
        for (int i = 0; i < n; i++) {
            // A node is held if it is constrained or, in incremental mode, not in the unembedded
            // set; outside incremental mode only constraints hold nodes.
            held[i] = TSProperties.getValue((TSDNode) nodes.get(i), TSTailorProperties.SYMMETRIC_NODE_CONSTRAINED)
                    || (incremental && isNew[i] == 0);
        }

        double[] strength = new double[m];
        List edges = graph.edges();
        for (int j = 0; j < m; j++) {
            // Example: spring constant 2 and edge strength 1.5 give 3, so with EDGE_STIFFNESS 10
            // the edge's weight becomes 30 over its length squared.
            strength[j] = spring * TSProperties.getValue((TSDEdge) edges.get(j),
                    TSTailorProperties.SYMMETRIC_EDGE_STRENGTH);
        }

        // relax needs starting points spread around the held nodes, and removeOverlaps runs last,
        // so the springs cannot pull separated boxes back together.
        place(source, target, spacing, random);
        relax(source, target, strength, spacing, random);
        removeOverlaps(spacing);

        setNodePositions(x, y);
        // The empty arrays make routeEdges drop every bend, so each edge is a straight segment
        // before clipping.
        TSPoint[][] straight = new TSPoint[m][0];
        routeEdges(graph, straight);
        clipEdges();
        needsCompaction = true;
    }

    /** Half the mean side of node i, the radius its springs add to the node spacing. */
    private double radius(int i) {
        // Example: a 40 by 20 node has radius (40 + 20) / 4 = 15.
        return (w[i] + h[i]) / 4;
    }

    /**
     * Gives every free node its start: near the mean of its held neighbours if it has any (and the
     * mean of all held nodes otherwise), within a square that has room for all free nodes.
     */
    private void place(int[] source, int[] target, double spacing, Random random) {
        int n = x.length;
        double cx = 0;
        double cy = 0;
        int heldCount = 0;
        for (int i = 0; i < n; i++) {
            if (held[i]) {
                cx += x[i];
                cy += y[i];
                heldCount++;
            }
        }
        if (heldCount > 0) {
            cx /= heldCount;
            cy /= heldCount;
        }

        // Example: spacing 50 and 16 free nodes give a square 200 wide, so offsets lie within 100
        // of the held centroid, or of the origin when no node is held.
        double side = spacing * Math.sqrt(n - heldCount);
        for (int i = 0; i < n; i++) {
            if (held[i]) {
                continue;
            }
            double nx = 0;
            double ny = 0;
            int count = 0;
            for (int j = 0; j < source.length; j++) {
                // Picks the edge's other end; an edge that does not touch i, and a self-loop, both
                // give i itself and are skipped.
                int other = source[j] == i ? target[j] : target[j] == i ? source[j] : i;
                if (other != i && held[other]) {
                    nx += x[other];
                    ny += y[other];
                    count++;
                }
            }
            // A node with held neighbours gets only a jitter one spacing wide around them, so it
            // starts near its anchors.
            double size = count > 0 ? spacing : side;
            x[i] = (count > 0 ? nx / count : cx) + (random.nextDouble() - 0.5) * size;
            y[i] = (count > 0 ? ny / count : cy) + (random.nextDouble() - 0.5) * size;
        }
    }

    /**
     * Moves the free nodes, one after the other and round after round, to where the springs to
     * all other nodes pull them (stress majorization): the spring between two nodes has the
     * length of the shortest path between them, each edge counting the node spacing plus the radii
     * of its ends, and a stiffness falling with the square of that length. An edge's own spring is
     * stiffer by EDGE_STIFFNESS times the spring constant times the edge strength. Nodes of
     * different parts of the graph keep the longest path length plus the node spacing apart.
     */
    private void relax(int[] source, int[] target, double[] strength, double spacing, Random random) {
        int n = x.length;
        double[][] length = new double[n][n];
        double[][] weight = new double[n][n];
        int[] degree = new int[n];
        // The degrees first size the neighbour arrays; degree is then reset and reused as the fill
        // position in each row.
        for (int j = 0; j < source.length; j++) {
            degree[source[j]]++;
            degree[target[j]]++;
        }
        int[][] neighbours = new int[n][];
        for (int i = 0; i < n; i++) {
            neighbours[i] = new int[degree[i]];
            degree[i] = 0;
        }
        for (int j = 0; j < source.length; j++) {
            neighbours[source[j]][degree[source[j]]++] = target[j];
            neighbours[target[j]][degree[target[j]]++] = source[j];
        }

        double longest = 0;
        for (int i = 0; i < n; i++) {
            // Runs Dijkstra from every node and keeps the longest finite distance for use with
            // unreachable pairs.
            shortestPaths(i, neighbours, spacing, length[i]);
            for (int k = 0; k < n; k++) {
                if (length[i][k] < Double.MAX_VALUE) {
                    longest = Math.max(longest, length[i][k]);
                }
            }
        }
        for (int i = 0; i < n; i++) {
            for (int k = 0; k < n; k++) {
                if (length[i][k] == Double.MAX_VALUE) {
                    // This also keeps every length finite, so the weights below never divide by
                    // MAX_VALUE squared.
                    length[i][k] = longest + spacing;
                }
                // Weights fall with the square of the length, so near pairs dominate; the diagonal
                // is zero and is also skipped in the update.
                weight[i][k] = i == k ? 0 : 1 / (length[i][k] * length[i][k]);
            }
        }
        for (int j = 0; j < source.length; j++) {
            int s = source[j];
            int t = target[j];
            if (s != t) {
                // Taking the maximum means a weak edge is never looser than the plain spring, and
                // parallel edges keep the stiffest one.
                weight[s][t] = Math.max(weight[s][t],
                        EDGE_STIFFNESS * strength[j] / (length[s][t] * length[s][t]));
                weight[t][s] = weight[s][t];
            }
        }

        for (int round = 0; round < ROUNDS; round++) {
            double largestMove = 0;
            for (int i = 0; i < n; i++) {
                if (held[i]) {
                    continue;
                }
                double sum = 0;
                double nx = 0;
                double ny = 0;
                for (int k = 0; k < n; k++) {
                    if (k == i) {
                        continue;
                    }
                    double dx = x[i] - x[k];
                    double dy = y[i] - y[k];
                    double d = Math.sqrt(dx * dx + dy * dy);
                    // Coincident nodes give no direction, so a random unit vector is used instead,
                    // which avoids dividing by zero and splits the two nodes.
                    if (d < 1e-9) {
                        double angle = 2 * Math.PI * random.nextDouble();
                        dx = Math.cos(angle);
                        dy = Math.sin(angle);
                        d = 1;
                    }
                    sum += weight[i][k];
                    // Each other node k proposes the point length[i][k] away from k along the line
                    // from k to i; the new position is the weighted mean of these proposals.
                    nx += weight[i][k] * (x[k] + length[i][k] * dx / d);
                    ny += weight[i][k] * (y[k] + length[i][k] * dy / d);
                }
                // sum is zero only when i is the graph's only node, and then i stays where it is.
                if (sum > 0) {
                    largestMove = Math.max(largestMove, Math.abs(nx / sum - x[i]) + Math.abs(ny / sum - y[i]));
                    x[i] = nx / sum;
                    y[i] = ny / sum;
                }
            }
            // Stops early once no node moved more than spacing/10000, summed over both axes, in a
            // round; at spacing 50 that is 0.005.
            if (largestMove < spacing * 1e-4) {
                break;
            }
        }
    }

    /** Fills length with the shortest path lengths from node start, MAX_VALUE where none. */
    private void shortestPaths(int start, int[][] neighbours, double spacing, double[] length) {
        Arrays.fill(length, Double.MAX_VALUE);
        length[start] = 0;
        PriorityQueue<Integer> queue = new PriorityQueue<>(Comparator.comparingDouble(u -> length[u]));
        queue.add(start);
        while (!queue.isEmpty()) {
            int u = queue.poll();
            for (int v : neighbours[u]) {
                // Each edge step costs the spacing plus both radii: with spacing 50 and radii 15
                // and 10 it adds 75.
                double through = length[u] + spacing + radius(u) + radius(v);
                if (through < length[v]) {
                    // The queue orders nodes by the live length array, so v is taken out before
                    // its length drops and put back afterwards; changing a length while v is
                    // inside the heap would break its order.
                    queue.remove(v);
                    length[v] = through;
                    queue.add(v);
                }
            }
        }
    }

    /**
     * Pushes overlapping nodes apart along the axis of the smaller overlap, keeping a gap of a
     * tenth of the node spacing; a held node leaves the whole move to the other node.
     */
    private void removeOverlaps(double spacing) {
        int n = x.length;
        double gap = spacing / 10;
        boolean moved = true;
        // Rounds repeat because one move can create a new overlap with a third node; the loop ends
        // after a round with no move or after OVERLAP_ROUNDS rounds.
        for (int round = 0; round < OVERLAP_ROUNDS && moved; round++) {
            moved = false;
            for (int i = 0; i < n; i++) {
                for (int k = i + 1; k < n; k++) {
                    if (held[i] && held[k]) {
                        continue;
                    }
                    // ox and oy are how far the boxes, grown by the gap, overlap on each axis.
                    // Example: widths 40 and 40, gap 5 and centres 30 apart give ox = 40 + 5 - 30
                    // = 15.
                    double ox = (w[i] + w[k]) / 2 + gap - Math.abs(x[i] - x[k]);
                    double oy = (h[i] + h[k]) / 2 + gap - Math.abs(y[i] - y[k]);
                    if (ox <= 0 || oy <= 0) {
                        continue;
                    }
                    moved = true;
                    // share is i's part of the move; two free nodes split it evenly, 7.5 each for
                    // ox 15, which opens exactly the gap.
                    double share = held[i] ? 0.0 : held[k] ? 1.0 : 0.5;
                    if (ox < oy) {
                        // The sign sends i away from k; equal coordinates always send i to the
                        // negative side, since i < k in this loop.
                        double sign = x[i] < x[k] || (x[i] == x[k] && i < k) ? -1 : 1;
                        x[i] += sign * ox * share;
                        x[k] -= sign * ox * (1 - share);
                    } else {
                        double sign = y[i] < y[k] || (y[i] == y[k] && i < k) ? -1 : 1;
                        y[i] += sign * oy * share;
                        y[k] -= sign * oy * (1 - share);
                    }
                }
            }
        }
    }
}
