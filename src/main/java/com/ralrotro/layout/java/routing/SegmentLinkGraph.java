/*
 * Stores the router's small link graphs in three parallel int arrays: firstEdge heads each node's
 * list, nextEdge chains an edge to the one added before it from the same node, and edgeTarget
 * gives where it leads. addEdge filters each link by the graph's kind, then append pushes it onto
 * the front of its list, growing node and edge storage on demand. Callers walk a list with
 * firstEdge(node) and then nextEdge(edge) until -1. sortTopological reads the same arrays to rank
 * nodes along edges, breaking cycles rather than failing.
 */
package com.ralrotro.layout.java.routing;

import java.util.Arrays;

/**
 * A graph of integer nodes and directed links, kept as per-node edge lists in arrays. The
 * orthogonal router uses it to order collinear segments, to follow overlapping segments and to
 * list the node sides an edge segment crosses.
 * <p>
 * Edges are numbered from 0 in the order they are added. {@link #firstEdge(int)} and
 * {@link #nextEdge(int)} list the edges leaving a node newest first, ending with -1; the router
 * relies on that order. The capacities given to the constructors are initial sizes only: the
 * storage grows as links are added, and a link to or from a node beyond the node count makes
 * room for it.
 */
public class SegmentLinkGraph {

    private final boolean directed;
    private final boolean selfLoops;
    private final boolean multiEdges;

    /**
     * nodeCount can be smaller than firstEdge.length, because append doubles the array while
     * nodeCount follows the highest node seen plus one.
     */
    private int nodeCount;
    private int edgeCount;
    private int[] firstEdge;
    private int[] nextEdge;
    private int[] edgeTarget;

    /**
     * Creates a graph that adds an edge only once: a repeated link between the same two nodes in
     * the same direction is ignored.
     *
     * @param nodeCount    the number of nodes, 0 to nodeCount - 1.
     * @param edgeCapacity the number of edges room is made for at first.
     * @param directed     false adds each edge in both directions.
     * @param selfLoops    false ignores edges from a node to itself.
     */
    public SegmentLinkGraph(int nodeCount, int edgeCapacity, boolean directed, boolean selfLoops) {
        this(nodeCount, edgeCapacity, directed, selfLoops, false);
    }

    /**
     * Creates a graph.
     *
     * @param nodeCount    the number of nodes, 0 to nodeCount - 1.
     * @param edgeCapacity the number of edges room is made for at first.
     * @param directed     false adds each edge in both directions.
     * @param selfLoops    false ignores edges from a node to itself.
     * @param multiEdges   false ignores an edge whose two ends are already linked that way.
     */
    public SegmentLinkGraph(int nodeCount, int edgeCapacity, boolean directed, boolean selfLoops,
            boolean multiEdges) {
        this.directed = directed;
        this.selfLoops = selfLoops;
        this.multiEdges = multiEdges;
        this.nodeCount = Math.max(nodeCount, 0);
        this.firstEdge = new int[Math.max(this.nodeCount, 1)];
        // -1 marks an empty list; append gives the same fill to node slots it adds later.
        Arrays.fill(this.firstEdge, -1);
        // Edge arrays get at least one slot, so the doubling in append, 2 * edgeCount, always
        // makes them larger.
        int capacity = Math.max(edgeCapacity, 1);
        this.nextEdge = new int[capacity];
        this.edgeTarget = new int[capacity];
    }

    /**
     * Builds a directed graph with the edges from[k] -&gt; to[k], k &lt; count, added in that
     * order. Its nodes run up to the largest index seen.
     */
    public static SegmentLinkGraph fromPairs(int count, int[] from, int[] to) {
        // A node count of 0 lets append size the graph from the pairs; self loops and repeated
        // pairs are kept, so edge k is always the k-th pair.
        SegmentLinkGraph graph = new SegmentLinkGraph(0, count, true, true, true);

        for (int k = 0; k < count; k++) {
            graph.addEdge(from[k], to[k]);
        }
        return graph;
    }

    /**
     * Adds the edge from -&gt; to (and to -&gt; from when the graph is not directed).
     *
     * @return the number of the edge from -&gt; to, or -1 if the graph's kind refuses it.
     */
    public int addEdge(int from, int to) {
        // Duplicates are looked for only in from's list. With multiEdges false, an undirected
        // graph also refuses b-a after a-b, because a-b stored its reverse too.
        if ((from == to && !this.selfLoops) || (!this.multiEdges && this.findEdge(from, to) != -1)) {
            return -1;
        }
        int edge = this.append(from, to);

        // The reverse link takes the next number, edge + 1, and is not returned; a self loop is
        // stored once.
        if (!this.directed && from != to) {
            this.append(to, from);
        }
        return edge;
    }

    /**
     * Links from to to; the same as {@link #addEdge(int, int)}.
     */
    public int link(int from, int to) {
        return this.addEdge(from, to);
    }

    /**
     * @return the newest edge leaving the node, or -1 if it has none (also for a node beyond the
     *     graph).
     */
    public int firstEdge(int node) {
        // The range check lets findEdge ask about a node append has not reached yet; nextEdge and
        // edgeTarget do no checks and need a valid edge number.
        return node >= 0 && node < this.nodeCount ? this.firstEdge[node] : -1;
    }

    /**
     * @return the edge that leaves the same node and was added before this one, or -1.
     */
    public int nextEdge(int edge) {
        return this.nextEdge[edge];
    }

    /**
     * @return the node the edge leads to.
     */
    public int edgeTarget(int edge) {
        return this.edgeTarget[edge];
    }

    /**
     * Writes into rank[v] the place of each node v in a topological order: an edge u -&gt; v
     * gives rank[u] &lt; rank[v]. Nodes free at the same time take their places in index order.
     * When only nodes on cycles are left, the one with the lowest index is placed next as if its
     * remaining in-edges were gone, so every node gets a distinct rank 0 .. nodeCount - 1.
     *
     * @param rank receives the ranks; at least nodeCount long.
     */
    public void sortTopological(int[] rank) {
        // Example: edges 0->1, 1->2 and 2->1 give in-degrees 0, 2 and 1. Node 0 takes rank 0 and
        // lowers node 1 to 1. The queue is then empty, so node 1 is forced to rank 1, which frees
        // node 2 for rank 2.
        int n = this.nodeCount;
        int[] inDegree = new int[n];
        int[] queue = new int[n];
        boolean[] placed = new boolean[n];
        int head = 0;
        int tail = 0;
        int next = 0;
        int scan = 0;

        // Every stored edge counts. In an undirected graph each link adds one to both of its ends,
        // so any two linked nodes form a cycle that the forced step breaks.
        for (int e = 0; e < this.edgeCount; e++) {
            inDegree[this.edgeTarget[e]]++;
        }
        for (int v = 0; v < n; v++) {
            if (inDegree[v] == 0) {
                queue[tail++] = v;
                placed[v] = true;
            }
        }

        // placed is set when a node is queued, so each node enters the queue once and a queue of n
        // slots never overflows.
        while (next < n) {
            if (head == tail) {
                // Only cycles are left: break one at its lowest unplaced node.
                while (placed[scan]) {
                    scan++;
                }
                queue[tail++] = scan;
                placed[scan] = true;
            }
            int v = queue[head++];
            rank[v] = next++;

            for (int e = this.firstEdge[v]; e != -1; e = this.nextEdge[e]) {
                int w = this.edgeTarget[e];

                // A node forced out of a cycle still has in-edges; when these later drop to zero,
                // the placed check keeps it from being queued a second time.
                if (--inDegree[w] == 0 && !placed[w]) {
                    queue[tail++] = w;
                    placed[w] = true;
                }
            }
        }
    }

    private int findEdge(int from, int to) {
        // Walks only from's list, newest first, so addEdge without multi edges costs time linear
        // in that node's out-degree.
        for (int e = this.firstEdge(from); e != -1; e = this.nextEdge[e]) {
            if (this.edgeTarget[e] == to) {
                return e;
            }
        }
        return -1;
    }

    private int append(int from, int to) {
        // A link to a node at or past nodeCount widens the graph: with nodeCount 3, a link 1->7
        // makes nodeCount 8 and leaves nodes 3 to 6 empty.
        int needed = Math.max(from, to) + 1;

        if (needed > this.nodeCount) {
            if (needed > this.firstEdge.length) {
                int old = this.firstEdge.length;
                this.firstEdge = Arrays.copyOf(this.firstEdge, Math.max(needed, 2 * old));
                Arrays.fill(this.firstEdge, old, this.firstEdge.length, -1);
            }
            this.nodeCount = needed;
        }
        if (this.edgeCount == this.nextEdge.length) {
            int capacity = 2 * this.edgeCount;
            this.nextEdge = Arrays.copyOf(this.nextEdge, capacity);
            this.edgeTarget = Arrays.copyOf(this.edgeTarget, capacity);
        }
        int edge = this.edgeCount++;

        this.edgeTarget[edge] = to;
        // Pushing onto the front is what makes each list run newest first.
        this.nextEdge[edge] = this.firstEdge[from];
        this.firstEdge[from] = edge;
        return edge;
    }
}
