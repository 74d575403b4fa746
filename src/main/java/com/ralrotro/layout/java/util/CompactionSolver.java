/*
 * Minimizes a quadratic cost over one coordinate per node, the sum of nodeW*x*x + nodeLin*x for
 * each node plus termWeight*x_from*x_to for each term, subject to x[cTo] >= x[cFrom] + cGap for
 * each constraint. solveCore copies the input into instance state, optionally makes it feasible
 * with propagatePositions, and marks tight constraints active. It then alternates two steps.
 * runIteration moves groups of nodes tied by active constraints as rigid components.
 * solveAndDeactivate releases active constraints whose ends the sparse solver labels with
 * different sides. The static poolAdjacent methods are a separate chain or ring spacing routine.
 */
package com.ralrotro.layout.java.util;

public class CompactionSolver {
    /**
     * Constraint graph over nodes. As propagatePositions reads it, edge 2c leaves cFrom for cTo
     * and edge 2c+1 leaves cTo for cFrom, so edge >> 1 is the constraint index.
     */
    AdjacencyGraph forwardGraph;
    /**
     * Constraints between different components, rebuilt each round with the same pair numbering;
     * displacementGap holds each bound in displacement form.
     */
    AdjacencyGraph separationGraph;
    /**
     * Couplings between different components; edgeWeight holds each pair's weight by edge >> 1.
     */
    AdjacencyGraph quadraticGraph;
    int nodeCount;
    int constraintCount;
    int termCount;
    double[] position;
    int[] constraintFrom;
    int[] constraintTo;
    double[] constraintGap;
    int componentCount;
    /**
     * Component index per node, numbered 0..componentCount-1; the per-component arrays below are
     * indexed by it.
     */
    int[] component;
    /**
     * Shared scratch of nodeCount + 1 slots, used as topological queue, depth-first stack,
     * circular work queue and parent-chain stack, so these uses must never overlap.
     */
    int[] queue;
    int[] termFrom;
    int[] termTo;
    double[] termWeight;
    double[] nodeWeight;
    double[] nodeLinear;
    double[] edgeWeight;
    /**
     * Per component, diagonal is the coefficient of d*d and linearAccum the coefficient of d in
     * that component's cost as a function of its displacement d; value holds d.
     */
    double[] diagonal;
    double[] linearAccum;
    double[] value;
    double[] displacementGap;
    double tolerance;
    double epsilon;
    double minWeight;
    boolean[] inQueue;
    /**
     * Per constraint; nonzero means the constraint is held tight and its ends move together.
     */
    byte[] active;
    double[] accumulator;
    double[] rhs;
    byte[] side;
    /**
     * Set by mergeNodes: parent[u] is the component u was folded into and delta[u] its fixed
     * offset from it. runIteration puts every touched entry back to -1.
     */
    int[] parent;
    double[] delta;

    /**
     * Runs a feasibility pass before and after the solve, so the returned positions meet every gap
     * even if the input did not.
     */
    public void solveRefined(int n, double[] x, int m, int[] fromIdx, int[] toIdx,
            double[] weight, double[] nodeW, double[] nodeLin, int con,
            int[] cFrom, int[] cTo, double[] cGap,
            double eps, double refinementT) {
        solveCore(n, x, m, fromIdx, toIdx, weight, nodeW, nodeLin, con, cFrom, cTo, cGap, eps, refinementT, true);
    }

    /**
     * Skips both feasibility passes, so violations in the input positions are not repaired first.
     */
    public void solveOnce(int n, double[] x, int m, int[] fromIdx, int[] toIdx,
            double[] weight, double[] nodeW, double[] nodeLin, int con,
            int[] cFrom, int[] cTo, double[] cGap,
            double eps, double refinementT) {
        solveCore(n, x, m, fromIdx, toIdx, weight, nodeW, nodeLin, con, cFrom, cTo, cGap, eps, refinementT, false);
    }

    /**
     * A node i with mergeTarget[i] >= 0 is folded into that target for the solve and copied from
     * it afterwards. nodeW, nodeLin, fromIdx, toIdx, cFrom, cTo and cGap are rewritten in place,
     * so the caller's arrays change.
     */
    public void solveWithMerges(int n, double[] x, int m, int[] fromIdx, int[] toIdx,
            double[] weight, double[] nodeW, double[] nodeLin, int con,
            int[] cFrom, int[] cTo, double[] cGap,
            double eps, double refinementT, boolean propagate, int[] mergeTarget) {
        int newConCount;
        int i;
        if (mergeTarget != null) {
            int target;
            for (i = 0; i < n; ++i) {
                target = mergeTarget[i];
                if (target >= 0) {
                    // With its cost moved and its terms and constraints redirected, i has nothing
                    // of its own left; only the copy after the solve sets its position.
                    nodeW[target] += nodeW[i];
                    nodeLin[target] += nodeLin[i];
                    nodeW[i] = 0.0;
                    nodeLin[i] = 0.0;
                }
            }

            for (i = 0; i < m; ++i) {
                target = mergeTarget[fromIdx[i]];
                if (target >= 0) {
                    fromIdx[i] = target;
                }

                target = mergeTarget[toIdx[i]];
                if (target >= 0) {
                    toIdx[i] = target;
                }
            }

            newConCount = 0;

            // Constraints are compacted in place. One whose ends land on the same node is dropped,
            // since it would bind a node to itself. Example: a constraint from 3 to 5 with
            // mergeTarget[5] = 3 disappears.
            for (i = 0; i < con; ++i) {
                int cf = mergeTarget[cFrom[i]];
                if (cf < 0) {
                    cf = cFrom[i];
                }

                int ct = mergeTarget[cTo[i]];
                if (ct < 0) {
                    ct = cTo[i];
                }

                if (cf != ct) {
                    cFrom[newConCount] = cf;
                    cTo[newConCount] = ct;
                    cGap[newConCount] = cGap[i];
                    ++newConCount;
                }
            }

            con = newConCount;
        }

        this.solveCore(n, x, m, fromIdx, toIdx, weight, nodeW, nodeLin, con, cFrom, cTo, cGap, eps, refinementT, propagate);
        // Merged nodes report the position their target reached.
        if (mergeTarget != null) {
            for (i = 0; i < n; ++i) {
                int t = mergeTarget[i];
                if (t >= 0) {
                    x[i] = x[t];
                }
            }

        }
    }

    /**
     * Returns at once when n <= 0, leaving x untouched. Otherwise every call reallocates the
     * working fields, so one instance must not run two solves at once.
     */
    private void solveCore(int n, double[] x, int m, int[] fromIdx, int[] toIdx,
            double[] weight, double[] nodeW, double[] nodeLin, int con,
            int[] cFrom, int[] cTo, double[] cGap,
            double eps, double refinementT, boolean propagate) {
        if (n <= 0) {
            return;
        }

        this.tolerance = refinementT;
        this.epsilon = eps;
        // Weights and slopes below minWeight count as zero: weak couplings are pruned, and a
        // near-zero diagonal switches relaxNode to a linear push.
        this.minWeight = 0.001;
        this.constraintCount = con;
        this.nodeCount = n;
        this.termCount = m;
        this.forwardGraph = new AdjacencyGraph(n, this.constraintCount * 2);
        this.separationGraph = new AdjacencyGraph(n, this.constraintCount * 2);
        this.quadraticGraph = new AdjacencyGraph(n, this.termCount * 2);

        int i;
        for (i = 0; i < this.constraintCount; ++i) {
            this.forwardGraph.addEdge(cFrom[i], cTo[i]);
        }

        this.edgeWeight = new double[this.termCount];
        this.diagonal = new double[this.nodeCount];
        this.linearAccum = new double[this.nodeCount];
        this.displacementGap = new double[this.constraintCount];
        this.value = new double[this.nodeCount];
        this.inQueue = new boolean[this.nodeCount];
        this.active = new byte[this.constraintCount];
        this.rhs = new double[this.nodeCount];
        this.side = new byte[this.nodeCount];
        this.accumulator = new double[this.nodeCount];
        // One spare slot lets runIteration's circular queue tell full from empty.
        this.queue = new int[this.nodeCount + 1];
        this.parent = new int[this.nodeCount];

        // parent must start at -1. runIteration restores -1 after each use, so this is done once
        // per solve.
        for (i = 0; i < this.nodeCount; ++i) {
            this.parent[i] = -1;
        }

        this.delta = new double[this.nodeCount];
        this.constraintFrom = cFrom;
        this.constraintTo = cTo;
        this.constraintGap = cGap;
        this.position = new double[this.nodeCount];

        // Works on a copy; x is written only at the end.
        for (i = 0; i < this.nodeCount; ++i) {
            this.position[i] = x[i];
        }

        this.termFrom = fromIdx;
        this.termTo = toIdx;
        this.termWeight = weight;
        this.nodeWeight = nodeW;
        this.nodeLinear = nodeLin;
        if (propagate) {
            this.propagatePositions();
        }

        this.component = new int[this.nodeCount];
        // Constraints already at their minimum gap start active, so their ends move together in
        // the first round.
        this.markActiveConstraints();

        int iterations = 0;
        // Each pass relaxes with the current active set and then lets the solver release
        // constraints. It stops when none is released or after nodeCount + 1 passes.
        do {
            this.runIteration();
            ++iterations;
            if (iterations > this.nodeCount) {
                break;
            }
        } while (this.solveAndDeactivate());

        // Relaxation tolerates violations up to epsilon, so a second pass restores exact gaps.
        if (propagate) {
            this.propagatePositions();
        }

        for (i = 0; i < this.nodeCount; ++i) {
            x[i] = this.position[i];
        }

    }

    /**
     * Unit-weight form: every element pulls equally toward its own x.
     */
    public static final void poolAdjacent(int n, double[] gap, double[] x, double[] out) {
        double[] w = new double[n];

        for (int i = 0; i < n; ++i) {
            w[i] = 1.0;
        }

        poolAdjacentWeighted(n, gap, x, out, w);
    }

    // Merges neighbouring blocks that violate their minimum gaps and places each block at its weighted mean.
    public static final void poolAdjacentWeighted(int n, double[] gap, double[] x, double[] out, double[] w) {
        if (n == 0) {
            return;
        }

        int[] next = new int[n];
        int[] prev = new int[n];
        // out[i] is the start of the block headed by i, and span[i] its total gap from that start
        // to the next block's start.
        double[] span = new double[n];
        double[] weightedStart = new double[n];

        int i;
        for (i = 0; i < n; ++i) {
            weightedStart[i] = x[i];
            span[i] = gap[i];
            out[i] = weightedStart[i];
            // weightedStart holds weight times block start. w is overwritten with block totals, so
            // the caller's array changes.
            weightedStart[i] *= w[i];
            next[i] = i + 1;
            prev[i] = i - 1;
        }

        // Blocks form a linked list by head index; a merge unlinks the absorbed head.
        next[n - 1] = -1;
        i = 0;

        while (next[i] >= 0) {
            int j = next[i];
            if (out[i] + span[i] > out[j]) {
                w[i] += w[j];
                // Members of j sit span[i] past i's start. Example: x 0 and 0, gap 2 and unit
                // weights give start -1, so out becomes -1 and 1.
                weightedStart[i] += weightedStart[j] - w[j] * span[i];
                out[i] = weightedStart[i] / w[i];
                span[i] += span[j];
                int k = next[j];
                next[i] = k;
                if (k >= 0) {
                    prev[k] = i;
                }

                // After a merge the grown block may now overlap its left neighbour, so the scan
                // steps back one block. At the first block it stays and rechecks the new right
                // neighbour.
                if (prev[i] >= 0) {
                    i = prev[i];
                }
            } else {
                i = j;
            }
        }

        // Members after a head are laid out at exactly their minimum gaps from the block start.
        for (i = 0; i >= 0; i = next[i]) {
            int end = next[i];
            if (end < 0) {
                end = n;
            }

            for (int j = i + 1; j < end; ++j) {
                out[j] = out[j - 1] + gap[j - 1];
            }
        }

    }

    /**
     * Unit-weight form of the ring version.
     */
    public static final void poolAdjacentCyclic(int n, double[] gap, double[] x, double[] out) {
        double[] w = new double[n];

        for (int i = 0; i < n; ++i) {
            w[i] = 1.0;
        }

        poolAdjacentCyclicWeighted(n, gap, x, out, w);
    }

    // Same as poolAdjacentWeighted, but the last element is followed by the first.
    public static final void poolAdjacentCyclicWeighted(int n, double[] gap, double[] x, double[] out, double[] w) {
        if (n == 0) {
            return;
        }

        int[] next = new int[n];
        int[] prev = new int[n];
        double[] span = new double[n];
        double[] weightedStart = new double[n];

        int i;
        for (i = 0; i < n; ++i) {
            weightedStart[i] = x[i];
            span[i] = gap[i];
            out[i] = weightedStart[i];
            weightedStart[i] *= w[i];
            next[i] = i + 1;
            prev[i] = i - 1;
        }

        // Closing the ring lets the last block be compared with, and merged into, the first.
        next[n - 1] = 0;
        prev[0] = n - 1;
        i = 0;
        int iters = 0;

        // iters counts checks in a row without a merge; the scan ends once more than n pass, or
        // when a single block is left.
        while (iters <= n && next[i] != i) {
            int j = next[i];
            if (out[i] + span[i] > out[j]) {
                w[i] += w[j];
                weightedStart[i] += weightedStart[j] - w[j] * span[i];
                out[i] = weightedStart[i] / w[i];
                span[i] += span[j];
                int k = next[j];
                next[i] = k;
                prev[k] = i;
                // A ring always has a previous block, so the scan steps back after every merge.
                i = prev[i];
                iters = 0;
            } else {
                i = j;
                ++iters;
            }
        }

        // Layout starts at the block where the scan ended and goes round once. Member indices wrap
        // from n - 1 to 0, and the method returns on reaching this block again.
        int root = i;

        do {
            int end = next[i];

            int j = i;

            do {
                int prevJ = j;
                ++j;
                if (j >= n) {
                    j -= n;
                }

                if (j == end) {
                    if (end == root) {
                        return;
                    }

                    i = end;
                    break;
                }

                out[j] = out[prevJ] + gap[prevJ];
            } while (true);
        } while (true);
    }

    /**
     * Two topological passes make the positions meet every constraint. Example: gap 4 with both
     * ends at 0 moves cFrom to -2 in the first pass and cTo to 2 in the second, spreading the pair
     * about its old place.
     */
    void propagatePositions() {
        int[] indeg = new int[this.nodeCount];

        int i;
        int edge;
        // The first pass starts from nodes that are no constraint's cFrom and follows odd edges
        // backwards. It pulls each cFrom left to at most half its gap before cTo and skips
        // negative gaps.
        for (i = 0; i < this.constraintCount; ++i) {
            ++indeg[this.constraintFrom[i]];
        }

        int back = 0;
        int front = 0;

        for (i = 0; i < this.nodeCount; ++i) {
            if (indeg[i] == 0) {
                this.queue[back++] = i;
            }
        }

        while (front < back) {
            int u = this.queue[front++];

            for (edge = this.forwardGraph.firstEdge[u]; edge >= 0; edge = this.forwardGraph.nextEdge[edge]) {
                if ((edge & 1) == 1) {
                    int v = this.forwardGraph.edgeTarget[edge];
                    --indeg[v];
                    if (indeg[v] == 0) {
                        this.queue[back++] = v;
                    }

                    double sep = this.constraintGap[edge >> 1];
                    sep /= 2.0;
                    if (sep >= 0.0 && this.position[v] > this.position[u] - sep) {
                        this.position[v] = this.position[u] - sep;
                    }
                }
            }
        }

        // The topological order needs an acyclic constraint graph; a node still waiting lies on a
        // cycle.
        for (i = 0; i < this.nodeCount; ++i) {
            if (indeg[i] != 0) {
                throw new RuntimeException("Funcmin: graph not acyclic");
            }
        }

        // The second pass runs forward from nodes that are no constraint's cTo over even edges. It
        // pushes each cTo right to its full gap after all its predecessors are final, which leaves
        // every constraint met.
        for (i = 0; i < this.constraintCount; ++i) {
            ++indeg[this.constraintTo[i]];
        }

        back = 0;
        front = 0;

        for (i = 0; i < this.nodeCount; ++i) {
            if (indeg[i] == 0) {
                this.queue[back++] = i;
            }
        }

        while (front < back) {
            int u = this.queue[front++];

            for (edge = this.forwardGraph.firstEdge[u]; edge >= 0; edge = this.forwardGraph.nextEdge[edge]) {
                if ((edge & 1) == 0) {
                    int v = this.forwardGraph.edgeTarget[edge];
                    --indeg[v];
                    if (indeg[v] == 0) {
                        this.queue[back++] = v;
                    }

                    double sep = this.constraintGap[edge >> 1];
                    if (this.position[v] < this.position[u] + sep) {
                        this.position[v] = this.position[u] + sep;
                    }
                }
            }
        }

    }

    // Gives every node reachable from root over active constraints the current component number.
    void labelComponent(int root) {
        int front = 0;
        this.queue[front++] = root;
        this.component[root] = this.componentCount;

        // Depth-first, with queue as a stack; each active constraint is seen once from each end.
        while (front > 0) {
            int u = this.queue[--front];

            for (int edge = this.forwardGraph.firstEdge[u]; edge >= 0; edge = this.forwardGraph.nextEdge[edge]) {
                int v = this.forwardGraph.edgeTarget[edge];
                if (this.active[edge >> 1] != 0) {
                    if (this.component[v] < 0) {
                        this.component[v] = this.componentCount;
                        this.queue[front++] = v;
                    } else {
                        // Reaching an already labelled node clears this direction's bit. A tree
                        // edge loses one of its two bits and stays nonzero. A constraint that
                        // closes a cycle, or duplicates one, loses both and becomes inactive, so
                        // the active set is a forest in each component.
                        this.active[edge >> 1] &= 1 << (edge & 1);
                    }
                }
            }
        }

    }

    void labelComponents() {
        this.componentCount = 0;

        int i;
        for (i = 0; i < this.constraintCount; ++i) {
            // Both direction bits (3) are set so labelComponent can tell tree edges from cycle
            // edges.
            this.active[i] = (byte) (this.active[i] != 0 ? 3 : 0);
        }

        for (i = 0; i < this.nodeCount; ++i) {
            this.component[i] = -1;
        }

        for (i = 0; i < this.nodeCount; ++i) {
            if (this.component[i] < 0) {
                this.labelComponent(i);
                ++this.componentCount;
            }
        }

    }

    // Sums parallel edges of u and unlinks those whose total weight is negligible.
    void pruneWeakEdges(int u) {
        // The first pass sums the weights toward each neighbour in accumulator, indexed by
        // neighbour component.
        for (int edge = this.quadraticGraph.firstEdge[u]; edge >= 0; edge = this.quadraticGraph.nextEdge[edge]) {
            int v = this.quadraticGraph.edgeTarget[edge];
            this.accumulator[v] += this.edgeWeight[edge >> 1];
        }

        int edge = this.quadraticGraph.firstEdge[u];
        int prev = -1;

        while (edge >= 0) {
            int v = this.quadraticGraph.edgeTarget[edge];
            int current = edge;
            edge = this.quadraticGraph.nextEdge[edge];
            // The first edge met for a neighbour keeps the whole sum. accumulator is then zeroed,
            // so later parallel edges see 0 and are unlinked. Example: weights 0.0004 and 0.0005
            // total 0.0009, below minWeight, and both go.
            if (Math.abs(this.accumulator[v]) >= this.minWeight) {
                this.edgeWeight[current >> 1] = this.accumulator[v];
                prev = current;
            } else {
                if (prev >= 0) {
                    this.quadraticGraph.nextEdge[prev] = edge;
                } else {
                    this.quadraticGraph.firstEdge[u] = edge;
                }

                this.edgeWeight[current >> 1] = 0.0;
            }

            this.accumulator[v] = 0.0;
        }

    }

    /**
     * Expands w*(p_f + d_f)*(p_t + d_t) in component displacements. Each side gains w times the
     * other's position as a linear coefficient. w*d_f*d_t becomes a diagonal term when both ends
     * share a component, and a quadratic edge otherwise.
     */
    void accumulateTerm(int t) {
        int fromNode = this.termFrom[t];
        int toNode = this.termTo[t];
        int fromComp = this.component[fromNode];
        int toComp = this.component[toNode];
        double w = this.termWeight[t];
        this.linearAccum[fromComp] += w * this.position[toNode];
        this.linearAccum[toComp] += w * this.position[fromNode];
        if (fromComp == toComp) {
            this.diagonal[fromComp] += w;
        } else {
            // The weight is stored at the pair index the next addEdge will use.
            this.edgeWeight[this.quadraticGraph.edgeCount >> 1] = w;
            this.quadraticGraph.addEdge(fromComp, toComp);
        }

    }

    void addConstraint(int c) {
        int fromNode = this.constraintFrom[c];
        int toNode = this.constraintTo[c];
        int fromComp = this.component[fromNode];
        int toComp = this.component[toNode];
        if (fromComp == toComp) {
            // A skipped constraint still consumes a pair, so edge >> 1 stays equal to the
            // constraint index that displacementGap and active are read by.
            this.separationGraph.edgeCount += 2;
        } else {
            // From p_t + d_t >= p_f + d_f + gap, d_t - d_f must be at least gap + p_f - p_t.
            // Example: gap 2 with cFrom at 0 and cTo at 5 gives -3, so cTo's component may move 3
            // left relative to cFrom's.
            double gap = this.constraintGap[c] + this.position[fromNode] - this.position[toNode];
            this.displacementGap[this.separationGraph.edgeCount >> 1] = gap;
            this.separationGraph.addEdge(fromComp, toComp);
        }

    }

    // Merges component u into p, remembering u's offset relative to p.
    void mergeNodes(int u, int p) {
        double dv = this.value[u] - this.value[p];
        this.delta[u] = dv;
        this.parent[u] = p;
        this.diagonal[p] += this.diagonal[u];
        // Substituting d_u = d_p + dv into diag_u*d_u^2 + lin_u*d_u adds 2*dv*diag_u to p's linear
        // coefficient plus a constant that is dropped.
        this.linearAccum[p] += this.linearAccum[u] + 2.0 * dv * this.diagonal[u];

        int edge = this.quadraticGraph.firstEdge[p];
        int prev = -1;
        int nxt;
        int ev;
        while (edge >= 0) {
            ev = this.quadraticGraph.edgeTarget[edge];
            nxt = edge;
            edge = this.quadraticGraph.nextEdge[edge];
            // A coupling between u and p becomes w*d_p*d_p + w*dv*d_p, so it moves into p's
            // diagonal and linear terms and is unlinked.
            if (ev == u) {
                double w = this.edgeWeight[nxt >> 1];
                this.diagonal[p] += w;
                this.linearAccum[p] += w * dv;
                if (prev >= 0) {
                    this.quadraticGraph.nextEdge[prev] = edge;
                } else {
                    this.quadraticGraph.firstEdge[p] = edge;
                }
            } else {
                prev = nxt;
            }
        }

        for (edge = this.quadraticGraph.firstEdge[u]; edge >= 0; edge = nxt) {
            ev = this.quadraticGraph.edgeTarget[edge];
            nxt = this.quadraticGraph.nextEdge[edge];
            // Other couplings of u move to p's list and are retargeted at the far end; w*d_u*d_ev
            // gives ev an extra linear term w*dv.
            if (ev != p) {
                this.quadraticGraph.nextEdge[edge] = this.quadraticGraph.firstEdge[p];
                this.quadraticGraph.firstEdge[p] = edge;
                this.quadraticGraph.edgeTarget[edge ^ 1] = p;
                this.linearAccum[ev] += this.edgeWeight[edge >> 1] * dv;
            }
        }

        this.quadraticGraph.firstEdge[u] = -1;

        int nxt2;
        // Separation constraints between u and p now lie inside one component and are dropped from
        // p's list; u's copies go with u's cleared list.
        edge = this.separationGraph.firstEdge[p];
        prev = -1;
        while (edge >= 0) {
            ev = this.separationGraph.edgeTarget[edge];
            nxt2 = edge;
            edge = this.separationGraph.nextEdge[edge];
            if (ev == u) {
                if (prev >= 0) {
                    this.separationGraph.nextEdge[prev] = edge;
                } else {
                    this.separationGraph.firstEdge[p] = edge;
                }
            } else {
                prev = nxt2;
            }
        }

        for (edge = this.separationGraph.firstEdge[u]; edge >= 0; edge = nxt2) {
            ev = this.separationGraph.edgeTarget[edge];
            nxt2 = this.separationGraph.nextEdge[edge];
            if (ev != p) {
                this.separationGraph.nextEdge[edge] = this.separationGraph.firstEdge[p];
                this.separationGraph.firstEdge[p] = edge;
                this.separationGraph.edgeTarget[edge ^ 1] = p;
                // Odd edge means u is the cTo side, so d_p - d_ev >= gap - dv. Example: gap 5
                // and dv 2 leave 3.
                if ((edge & 1) == 1) {
                    this.displacementGap[edge >> 1] -= dv;
                } else {
                    this.displacementGap[edge >> 1] += dv;
                }
            }
        }

        this.separationGraph.firstEdge[u] = -1;
    }

    // Moves u to its unconstrained optimum, clipped by the tightest separation constraint;
    // returns the node to revisit, or -1.
    int relaxNode(int u) {
        double sumWV = 0.0;

        int edge;
        int ev;
        for (edge = this.quadraticGraph.firstEdge[u]; edge >= 0; edge = this.quadraticGraph.nextEdge[edge]) {
            ev = this.quadraticGraph.edgeTarget[edge];
            sumWV += this.edgeWeight[edge >> 1] * this.value[ev];
        }

        double target = 0.0;
        double bestDual;
        // With almost no curvature the cost is linear in d. The component is sent toward 1.0E20 or
        // -1.0E20, opposite to its slope, and the separation constraints decide where it stops. A
        // slope below minWeight leaves it where it is.
        if (this.diagonal[u] < this.minWeight) {
            bestDual = this.linearAccum[u] + sumWV;
            if (Math.abs(bestDual) < this.minWeight) {
                return -1;
            }

            if (bestDual < 0.0) {
                target = 1.0E20;
            } else {
                target = -1.0E20;
            }
        } else {
            // Setting the derivative 2*diag*d + b to zero gives d = -b / (2*diag). Example: diag 2
            // and b -8 give d = 2.
            target = -(this.linearAccum[u] + sumWV) / (this.diagonal[u] * 2.0);
        }

        // bestDual now holds the old displacement, to measure how far u moves.
        bestDual = this.value[u];
        edge = this.separationGraph.firstEdge[u];
        int bestEdge = 0;
        int bestPartner = -1;

        while (edge >= 0) {
            int v = this.separationGraph.edgeTarget[edge];
            double gap = this.displacementGap[edge >> 1];
            if ((edge & 1) == 1) {
                // u is the cTo side and needs d_u >= d_v + gap. Only violations beyond epsilon
                // clip.
                if (this.value[v] > target - gap + this.epsilon) {
                    target = this.value[v] + gap;
                    bestPartner = v;
                    bestEdge = edge;
                }
            } else if (this.value[v] < target + gap - this.epsilon) {
                target = this.value[v] - gap;
                bestPartner = v;
                bestEdge = edge;
            }

            edge = this.separationGraph.nextEdge[edge];
        }

        this.value[u] = target;
        // Stopping at a constraint makes it tight: it is marked active, u joins the blocking
        // component, and that component is returned to be relaxed again.
        if (bestPartner >= 0) {
            this.active[bestEdge >> 1] = 1;
            this.mergeNodes(u, bestPartner);
            return bestPartner;
        } else if (this.quadraticGraph.firstEdge[u] >= 0 && !(Math.abs(bestDual - target) <= this.tolerance)) {
            return u;
        } else {
            return -1;
        }
    }

    /**
     * One relaxation round rebuilds components from the active constraints and builds each
     * component's cost in its displacement. It then sweeps a work queue of components until it
     * empties and adds the resulting displacements to node positions.
     */
    void runIteration() {
        this.labelComponents();

        int i;
        for (i = 0; i < this.componentCount; ++i) {
            this.diagonal[i] = 0.0;
            this.linearAccum[i] = 0.0;
            this.value[i] = 0.0;
        }

        // Node cost nodeW*(p + d)^2 + nodeLin*(p + d) adds nodeW to the d*d coefficient and
        // nodeLin + 2*p*nodeW to the d coefficient.
        for (i = 0; i < this.nodeCount; ++i) {
            this.diagonal[this.component[i]] += this.nodeWeight[i];
            this.linearAccum[this.component[i]] += this.nodeLinear[i] + 2.0 * this.position[i] * this.nodeWeight[i];
        }

        // Both component graphs are rebuilt because component numbering changes every round.
        this.quadraticGraph.clear();

        for (i = 0; i < this.termCount; ++i) {
            this.accumulateTerm(i);
        }

        for (i = 0; i < this.componentCount; ++i) {
            this.pruneWeakEdges(i);
        }

        this.separationGraph.clear();

        for (i = 0; i < this.constraintCount; ++i) {
            this.addConstraint(i);
        }

        // Circular queue; inQueue keeps each component in it at most once, so back never overruns
        // front.
        int qSize = this.nodeCount + 1;
        int back = 0;
        int front = 0;

        int u;
        int r;
        for (u = 0; u < this.componentCount; ++u) {
            this.queue[back++] = u;
            this.inQueue[u] = true;
        }

        while (back != front) {
            u = this.queue[front++];
            this.inQueue[u] = false;
            if (front >= qSize) {
                front = 0;
            }

            r = this.relaxNode(u);
            if (r >= 0) {
                if (!this.inQueue[r]) {
                    this.queue[back++] = r;
                    if (back >= qSize) {
                        back = 0;
                    }

                    this.inQueue[r] = true;
                }

                // When r moved or absorbed u, the optimum of every component coupled to r changes,
                // so its neighbours are queued too.
                for (int edge = this.quadraticGraph.firstEdge[r]; edge >= 0; edge = this.quadraticGraph.nextEdge[edge]) {
                    int ev = this.quadraticGraph.edgeTarget[edge];
                    if (!this.inQueue[ev]) {
                        this.queue[back++] = ev;
                        if (back >= qSize) {
                            back = 0;
                        }

                        this.inQueue[ev] = true;
                    }
                }
            }
        }

        // A node's component may sit under a chain of parents. The chain is stacked in queue, then
        // walked down from the surviving root, adding offsets. Example: root value 4, a child with
        // delta -1 and a grandchild with delta 2 give 5.
        for (u = 0; u < this.nodeCount; ++u) {
            int p = this.component[u];
            int sp = 0;

            double runningSum;
            for (runningSum = 0.0; this.parent[p] >= 0; p = this.parent[p]) {
                this.queue[sp++] = p;
            }

            runningSum = this.value[p];

            while (sp > 0) {
                int c = this.queue[--sp];
                runningSum += this.delta[c];
                this.value[c] = runningSum;
                // Storing the absolute value and cutting the link lets later nodes of the same
                // component stop here, and leaves parent at -1 for the next round.
                this.parent[c] = -1;
            }

            this.position[u] += runningSum;
        }

    }

    // A constraint is active when its endpoints are at (or within epsilon of) the minimum gap.
    void markActiveConstraints() {
        for (int i = 0; i < this.constraintCount; ++i) {
            double gap = this.position[this.constraintTo[i]] - this.position[this.constraintFrom[i]];
            this.active[i] = (byte) (gap <= this.constraintGap[i] + this.epsilon ? 1 : 0);
        }

    }

    /**
     * rhs is minus the cost gradient at the current positions: 2*nodeW*x + nodeLin, plus w times
     * the partner's position for each term. Returns true when any active constraint was released,
     * which makes solveCore run another round.
     */
    boolean solveAndDeactivate() {
        int i;
        for (i = 0; i < this.nodeCount; ++i) {
            this.rhs[i] = -2.0 * this.nodeWeight[i] * this.position[i] - this.nodeLinear[i];
        }

        for (i = 0; i < this.termCount; ++i) {
            int u = this.termFrom[i];
            int v = this.termTo[i];
            this.rhs[u] -= this.termWeight[i] * this.position[v];
            this.rhs[v] -= this.termWeight[i] * this.position[u];
        }

        // Only active constraints become edges, with rhs as node values; computeSides then gives
        // each node a side label.
        SparseSystemSolver sys = new SparseSystemSolver(this.nodeCount, this.nodeCount);

        for (i = 0; i < this.constraintCount; ++i) {
            if (this.active[i] != 0) {
                sys.addEdge(this.constraintFrom[i], this.constraintTo[i]);
            }
        }

        sys.setNodeValues(this.rhs);
        sys.computeSides(this.side);
        boolean deactivated = false;

        for (i = 0; i < this.constraintCount; ++i) {
            // An active constraint whose ends get different side labels is released; inactive
            // constraints stay as they are.
            if (this.active[i] != 0 && this.side[this.constraintFrom[i]] != this.side[this.constraintTo[i]]) {
                this.active[i] = 0;
                deactivated = true;
            }
        }

        return deactivated;
    }
}
