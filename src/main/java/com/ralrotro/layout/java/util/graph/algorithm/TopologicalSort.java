/*
 * Counts in-degrees over the arcs of live vertices and queues every live vertex with in-degree
 * zero. It drains that queue inside order itself, lowering the in-degree of each arc's target and
 * appending the target when it reaches zero.
 */
package com.ralrotro.layout.java.util.graph.algorithm;

/**
 * Topological sort of the live vertices of a graph kept in arc lists. A vertex v below the vertex
 * range is live when parent[v] == v; its out-arcs run from headArc[v] along arcNext until -1, and
 * arcTarget gives the live vertex each arc enters.
 */
public class TopologicalSort {

    /**
     * Writes the liveCount live vertices into order in topological order (Kahn's algorithm) and
     * returns false when they hold a cycle, a self-arc included.
     */
    public boolean sort(int vertexRange, int liveCount, int[] parent, int[] arcTarget, int[] headArc,
                        int[] arcNext, int[] order) {
        int[] inDegree = new int[vertexRange];
        int tail = 0;
        for (int v = 0; v < vertexRange; v++) {
            if (parent[v] == v) {
                for (int a = headArc[v]; a != -1; a = arcNext[a]) {
                    // Arcs out of dead vertices are never counted, and every arc target is taken
                    // to be live.
                    inDegree[arcTarget[a]]++;
                }
            }
        }
        for (int v = 0; v < vertexRange; v++) {
            if (parent[v] == v && inDegree[v] == 0) {
                order[tail++] = v;
            }
        }
        // order doubles as the queue: head reads entries and tail appends them, so no other buffer
        // is needed.
        for (int head = 0; head < tail; head++) {
            for (int a = headArc[order[head]]; a != -1; a = arcNext[a]) {
                if (--inDegree[arcTarget[a]] == 0) {
                    order[tail++] = arcTarget[a];
                }
            }
        }
        // A vertex on a cycle, or with a self-arc, never reaches in-degree zero, so tail falls
        // short and order holds only a sorted prefix. liveCount must equal the number of live
        // vertices.
        return tail == liveCount;
    }
}
