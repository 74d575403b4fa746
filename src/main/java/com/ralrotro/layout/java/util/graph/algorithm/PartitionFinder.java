/*
 * Builds an incidence list of half-edges, then runs an iterative depth-first search from each
 * unvisited node. path serves as the explicit stack and arc as each node's edge cursor. Tree and
 * back edges are pushed on an edge stack. When the search retreats from a child whose low value
 * does not rise above its parent's index, the edges down to that tree edge form one component and
 * the parent is a cut vertex. A root is cut only when it has more than one child.
 */
package com.ralrotro.layout.java.util.graph.algorithm;

import java.util.Arrays;

/**
 * Biconnected components of an undirected graph given by edge arrays (Hopcroft-Tarjan with an
 * edge stack, without recursion). Self-loops belong to no component.
 */
public class PartitionFinder {

    /**
     * Marks the cut vertices, writes the component id (0..count-1) of every edge that is not a
     * self-loop (self-loops get -1) and returns the number of components.
     */
    public int findBiconnectedComponents(int n, int m, int[] sources, int[] targets, boolean[] isCut,
                                         int[] edgeComponent) {
        int[] head = new int[n];
        int[] next = new int[2 * m];
        Arrays.fill(head, -1);
        for (int h = 0; h < 2 * m; h++) {
            // Half-edge h belongs to edge h / 2; it sits at the source when even and at the target
            // when odd, so each edge is listed at both ends.
            int v = (h & 1) == 0 ? sources[h / 2] : targets[h / 2];
            next[h] = head[v];
            head[v] = h;
        }
        int[] index = new int[n];
        int[] low = new int[n];
        int[] arc = new int[n];
        int[] parentEdge = new int[n];
        int[] path = new int[n];
        int[] edgeStack = new int[m];
        Arrays.fill(index, -1);
        // Only the first m entries are reset. Self-loops are never pushed, so they keep -1.
        Arrays.fill(edgeComponent, 0, m, -1);
        int counter = 0;
        int stackSize = 0;
        int count = 0;
        for (int root = 0; root < n; root++) {
            isCut[root] = false;
        }
        for (int root = 0; root < n; root++) {
            if (index[root] != -1) {
                continue;
            }
            int depth = 0;
            int rootChildren = 0;
            path[0] = root;
            index[root] = low[root] = counter++;
            arc[root] = head[root];
            parentEdge[root] = -1;
            while (depth >= 0) {
                int v = path[depth];
                int h = arc[v];
                if (h != -1) {
                    arc[v] = next[h];
                    int e = h / 2;
                    int w = (h & 1) == 0 ? targets[e] : sources[e];
                    // Only the tree edge itself is skipped, not the parent node. A parallel edge
                    // to the parent therefore counts as a back edge and keeps the pair in one
                    // component.
                    if (w == v || e == parentEdge[v]) {
                        continue;
                    }
                    if (index[w] == -1) {
                        edgeStack[stackSize++] = e;
                        parentEdge[w] = e;
                        index[w] = low[w] = counter++;
                        arc[w] = head[w];
                        path[++depth] = w;
                        if (v == root) {
                            rootChildren++;
                        }
                    } else if (index[w] < index[v]) {
                        // Only the descendant end pushes a non-tree edge. From the ancestor end
                        // index[w] is larger and the edge is skipped, so each edge is pushed at
                        // most once and m slots are enough.
                        edgeStack[stackSize++] = e;
                        low[v] = Math.min(low[v], index[w]);
                    }
                    continue;
                }
                if (--depth >= 0) {
                    int u = path[depth];
                    low[u] = Math.min(low[u], low[v]);
                    // Example: for the path 0-1-2 rooted at 0, leaving 2 gives low 2 >= index 1,
                    // so edge 1-2 becomes component 0 and node 1 is cut. Leaving 1 then pops edge
                    // 0-1 as component 1. Root 0 has one child and is not cut.
                    if (low[v] >= index[u]) {
                        if (u != root) {
                            isCut[u] = true;
                        }
                        int e;
                        do {
                            e = edgeStack[--stackSize];
                            edgeComponent[e] = count;
                        } while (e != parentEdge[v]);
                        count++;
                    }
                }
            }
            if (rootChildren > 1) {
                isCut[root] = true;
            }
        }
        return count;
    }
}
