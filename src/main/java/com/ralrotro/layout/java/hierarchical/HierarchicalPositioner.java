/*
 * Computes horizontal coordinates for the vertices of a layered graph and writes them into the
 * caller's position array. computePositions stores its inputs in fields and derives predecessor
 * and successor lists, per-layer vertex lists, pinned flags and per-layer copies of the
 * constraints. It can then seed positions from the graph's component and block structure, reorders
 * the layers with one of three crossing-reduction schemes, and hands the result to
 * assignCoordinates for a final solve. Nearly every method shares the positions array and the
 * layerNodes lists: a pass either sorts a layer by position or swaps two vertices' slots and
 * positions together, which keeps the two consistent. Each build step reads fields filled by an
 * earlier one, so their call order matters.
 */
package com.ralrotro.layout.java.hierarchical;

import com.ralrotro.layout.java.hierarchical.constraintcompatibility.ConstraintOrderer;
import com.ralrotro.layout.java.util.graph.algorithm.ConnectedComponents;
import com.ralrotro.layout.java.util.graph.algorithm.PartitionFinder;
import com.ralrotro.layout.java.util.graph.obstacle.LinearSolver;
import com.ralrotro.layout.java.util.CompactionSolver;
import com.ralrotro.layout.java.util.CoordinateUtil;

import java.util.List;
import java.util.Vector;

/**
 * All working state lives in fields set during computePositions, so the private helpers take few
 * arguments but depend on which build steps have already run.
 */
class HierarchicalPositioner {
   private CoordinateUtil coordinateUtil;
   private CompactionSolver quadraticSolver;
   /**
    * Vertices with an index below nodeCount have entries in widths; assignCoordinates gives the
    * remaining vertices edgeSpacing instead, and buildConstraintIds treats the two ranges
    * differently.
    */
   private int nodeCount;
   private int alignmentCount;
   /**
    * Only assignCoordinates reads the alignments and separations; the general constraints array
    * feeds pinning, the per-layer projections, the id lists and the orderers.
    */
   private StraightEdgesConstraint[] alignments;
   private int separationCount;
   private DistanceConstraint[] separations;
   private int constraintCount;
   private LayoutConstraint[] constraints;
   private int vertexCount;
   private int edgeCount;
   /**
    * The caller's own array, written in place. Most passes both read it as the ordering key of a
    * layer and overwrite it.
    */
   private double[] positions;
   private double[] widths;
   private boolean[] isVirtual;
   private int[] edgeSources;
   private int[] edgeTargets;
   /**
    * Layer index per vertex; buildLayers sets layerCount to the largest value plus one.
    */
   private int[] layerOf;
   /**
    * Undirected adjacency rebuilt by buildNeighbors, either over blocks or over vertices. What it
    * describes depends on the last call, so refinePositions reads block neighbours only before it
    * rebuilds the vertex graph.
    */
   private int[][] neighbors;
   private int[][] predecessors;
   private int[][] successors;
   private int layerCount;
   /**
    * Vertices of each layer. Sorting passes reorder these arrays in place, either by sorting them
    * by position or by swapping slots and positions together.
    */
   private int[][] layerNodes;
   /**
    * Slot of each vertex in the initial order from buildLayers. Later reorderings do not update
    * it, and reorderLayerByConstraints uses it as a fixed local numbering.
    */
   private int[] indexInLayer;
   /**
    * True for every vertex named by a distance, chain, order or straight-edges constraint.
    */
   private boolean[] isPinned;
   private boolean[] layerHasPinned;
   private int pinnedLayerCount;
   private int[] pinnedLayers;
   private int pinnedNodeCount;
   private int[] pinnedNodes;
   /**
    * Dense index of a vertex within pinnedNodes. It is filled only for vertices whose layer holds
    * a pinned vertex; other entries stay 0.
    */
   private int[] pinnedIndex;
   /**
    * buildLayerConstraints first uses this as the per-layer count, then as the fill cursor; when
    * it finishes, the array again holds the counts.
    */
   private int[] constraintCountPerLayer;
   private LayoutConstraint[][] layerConstraints;
   private Vector[] nodeConstraintLists;
   /**
    * Per-vertex id lists that isOrderable compares. They are filled by buildConstraintIds, which
    * only ordering schemes 1 to 3 call.
    */
   private int[][] constraintIds;
   /**
    * For each vertex, the indexes into constraints of the order constraints that name it.
    */
   private int[][] orderingIds;
   private int componentCount;
   /**
    * Connected component per vertex, set only when components are placed.
    */
   private int[] componentOf;
   private boolean[] isCutNode;
   private int blockCount;
   private int blockEdgeCount;
   private int[] blockEdgeSources;
   private int[] blockEdgeTargets;
   /**
    * Block per vertex after buildBlocks, possibly renumbered by mergeAdjacentBlocks.
    */
   private int[] blockOf;

   /**
    * Computes horizontal positions for all vertices, written in place into pos. Vertices below n
    * have widths; vCount also counts the rest. Setup order matters: layers must exist before the
    * pinned-layer index and the layer constraints, and isPinned before indexPinnedLayers.
    * orderingScheme picks the ordering scheme. Any value other than 1, 2 or 3 goes straight to
    * assignCoordinates.
    */
   void computePositions(int n, int alignCount, StraightEdgesConstraint[] aligns, int sepCount, DistanceConstraint[] seps, int constCount, LayoutConstraint[] consts, int vCount, int eCount, double[] pos, double[] wid, boolean[] virt, int[] srcs, int[] tgts, int[] lyr, boolean placeComponents, int orderingScheme, double margin, double nodeSpacing, double edgeSpacing, double constSep) {
      this.coordinateUtil = new CoordinateUtil();
      this.quadraticSolver = new CompactionSolver();
      this.nodeCount = n;
      this.alignmentCount = alignCount;
      this.alignments = aligns;
      this.separationCount = sepCount;
      this.separations = seps;
      this.constraintCount = constCount;
      this.constraints = consts;
      this.vertexCount = vCount;
      this.edgeCount = eCount;
      this.positions = pos;
      this.widths = wid;
      this.isVirtual = virt;
      this.edgeSources = srcs;
      this.edgeTargets = tgts;
      this.layerOf = lyr;
      // Crossing counts, averaging sweeps and component balancing all read these lists, so they
      // are built first.
      this.buildPredecessors();
      this.buildSuccessors();
      this.buildLayers();
      this.markPinnedNodes();
      this.indexPinnedLayers();
      this.buildLayerConstraints();
      // orderingIds is built whatever the scheme, because isOrderable reads it in every sorting
      // path.
      this.buildOrderingIndex();
      // When enabled, this replaces the incoming positions with a structure-based guess before any
      // ordering scheme reads them.
      if (placeComponents) {
         this.positionComponents();
      }

      int i;
      // Scheme 1 runs the averaging sweeps and then straightens crossing single-vertex chains.
      if (orderingScheme == 1) {
         this.buildConstraintIds(false);
         this.averageSweep();
         this.resolveInversions();
      }

      if (orderingScheme == 2) {
         this.buildConstraintIds(false);

         // Scheme 2 repeats the full two-way sort layerCount times. Each repetition first re-sorts
         // every layer by current position.
         for(i = 0; i < this.layerCount; ++i) {
            this.sortLayersBothDirections();
         }
      }

      if (orderingScheme == 3) {
         // Scheme 3 gives every vertex below nodeCount a distinct own id. Two such vertices never
         // match in isOrderable, so its crossing swaps only move pairs where at least one vertex
         // has an empty id list.
         this.buildConstraintIds(true);
         this.resolveInversions();
         this.sortAllLayers();
         this.solvePinnedLayers();
         this.sortLayersBothDirections();
      }

      // Every scheme, and the case with no scheme, ends here. This is the only step that produces
      // final coordinates.
      this.assignCoordinates(margin, nodeSpacing, edgeSpacing);
   }

   /**
    * Seeds positions from structure. A connected graph without virtual vertices is split into
    * blocks and either refined over those blocks or balanced; every other graph goes to
    * balanceComponent. A single vertex is put at 0 and is not scaled.
    */
   private void positionComponents() {
      if (this.vertexCount == 1) {
         this.positions[0] = 0.0D;
      } else {
         this.componentOf = new int[this.vertexCount];
         // computeComponents fills componentOf and returns the number of components.
         this.componentCount = ConnectedComponents.computeComponents(this.vertexCount, this.edgeCount, this.edgeSources, this.edgeTargets, this.componentOf);
         boolean hasVirtual = false;

         int i;
         // The loop stops at the first virtual vertex, because only whether one exists matters.
         for(i = 0; i < this.vertexCount && !hasVirtual; ++i) {
            hasVirtual |= this.isVirtual[i];
         }

         // Block analysis needs a single component, since buildBlocks and refinePositions work on
         // one connected block structure.
         if (this.componentCount <= 1 && !hasVirtual) {
            this.buildBlocks();
            int[] blockSize = new int[this.blockCount];

            for(i = 0; i < this.blockCount; ++i) {
               blockSize[i] = 0;
            }

            for(i = 0; i < this.vertexCount; ++i) {
               ++blockSize[this.blockOf[i]];
            }

            // Tracks the largest and second-largest block sizes. Example: sizes 5, 3, 7 give 5/0,
            // then 5/3, then 7/5.
            int maxSize = 0;
            int maxSize2 = 0;

            for(i = 0; i < this.blockCount; ++i) {
               int size = blockSize[i];
               if (maxSize < size) {
                  maxSize2 = maxSize;
                  maxSize = size;
               } else if (maxSize2 < size) {
                  maxSize2 = size;
               }
            }

            // The choice depends on block size relative to vertexCount. With 200 vertices, a
            // largest block of 1 refines directly; a largest block below 5 merges and then
            // refines; below 20, or a second block above 25, refines; anything else balances.
            if (maxSize == 1) {
               this.refinePositions();
            } else if (maxSize < this.vertexCount * 0.025D) {
               this.mergeAdjacentBlocks();
               this.refinePositions();
            } else if (maxSize < this.vertexCount * 0.1D || maxSize2 > this.vertexCount * 0.125D) {
               this.refinePositions();
            } else {
               this.balanceComponent();
            }
         } else {
            this.balanceComponent();
         }

         // Scaled by 10, the same value the later layer passes give enforceSpacing as their
         // spacing.
         for(i = 0; i < this.vertexCount; ++i) {
            this.positions[i] *= 10.0D;
         }

      }
   }

   /**
    * Builds the block structure. Each biconnected component that is not a single edge between two
    * cut vertices becomes a block, and each cut vertex becomes a block of its own. Block edges
    * join a component block to each of its cut vertices, or join two cut-vertex blocks directly
    * across a bridge.
    */
   private void buildBlocks() {
      this.isCutNode = new boolean[this.vertexCount];
      int[] edgeComponent = new int[this.edgeCount];
      // edgeComponent receives the biconnected component of every edge; biconnectedCount is the
      // number of those components.
      int biconnectedCount = (new PartitionFinder()).findBiconnectedComponents(this.vertexCount, this.edgeCount, this.edgeSources, this.edgeTargets, this.isCutNode, edgeComponent);
      // For a non-cut vertex this holds the component of the last non-loop edge that touches it.
      // Vertices reached by no such edge keep -1.
      int[] vertexComponent = new int[this.vertexCount];

      int i;
      for(i = 0; i < this.vertexCount; ++i) {
         vertexComponent[i] = -1;
      }

      int s;
      int t;
      // Edges between two cut vertices assign nothing, since cut vertices get their own blocks
      // below.
      for(i = 0; i < this.edgeCount; ++i) {
         s = this.edgeSources[i];
         t = this.edgeTargets[i];
         if (s != t) {
            if (this.isCutNode[s] && !this.isCutNode[t]) {
               vertexComponent[t] = edgeComponent[i];
            } else if (!this.isCutNode[s] && this.isCutNode[t]) {
               vertexComponent[s] = edgeComponent[i];
            } else if (!this.isCutNode[s] && !this.isCutNode[t]) {
               vertexComponent[s] = vertexComponent[t] = edgeComponent[i];
            }
         }
      }

      // Groups edge indexes by component in two passes: count, allocate, reset the counters, then
      // fill. Self-loops are skipped in both passes so the counts match.
      int[][] componentEdges = new int[biconnectedCount][];
      int[] componentEdgeCount = new int[biconnectedCount];

      for(i = 0; i < biconnectedCount; ++i) {
         componentEdgeCount[i] = 0;
      }

      for(i = 0; i < this.edgeCount; ++i) {
         if (this.edgeSources[i] != this.edgeTargets[i]) {
            ++componentEdgeCount[edgeComponent[i]];
         }
      }

      for(i = 0; i < biconnectedCount; ++i) {
         componentEdges[i] = new int[componentEdgeCount[i]];
      }

      for(i = 0; i < biconnectedCount; ++i) {
         componentEdgeCount[i] = 0;
      }

      for(i = 0; i < this.edgeCount; ++i) {
         if (this.edgeSources[i] != this.edgeTargets[i]) {
            componentEdges[edgeComponent[i]][componentEdgeCount[edgeComponent[i]]++] = i;
         }
      }

      this.blockCount = 0;
      int[] blockIdOfComponent = new int[biconnectedCount];

      // A component made of one edge between two cut vertices gets -1 and no block of its own;
      // every other component takes the next block id.
      for(i = 0; i < biconnectedCount; ++i) {
         if (componentEdgeCount[i] <= 1 && this.isCutNode[this.edgeSources[componentEdges[i][0]]] && this.isCutNode[this.edgeTargets[componentEdges[i][0]]]) {
            blockIdOfComponent[i] = -1;
         } else {
            blockIdOfComponent[i] = this.blockCount++;
         }
      }

      this.blockOf = new int[this.vertexCount];

      // Cut vertices are numbered after all component blocks, so ids run from 0 with component
      // blocks first.
      for(i = 0; i < this.vertexCount; ++i) {
         if (this.isCutNode[i]) {
            this.blockOf[i] = this.blockCount++;
         } else {
            this.blockOf[i] = blockIdOfComponent[vertexComponent[i]];
         }
      }

      this.blockEdgeCount = 0;
      this.blockEdgeSources = new int[this.edgeCount];
      this.blockEdgeTargets = new int[this.edgeCount];
      // marked starts true and is cleared when a cut vertex is collected for the current
      // component. It is restored after each component, so a cut vertex is listed once per
      // component but can appear in several components.
      int[] cutVertices = new int[this.vertexCount];
      boolean[] marked = new boolean[this.vertexCount];

      for(i = 0; i < this.vertexCount; ++i) {
         marked[i] = true;
      }

      for(i = 0; i < biconnectedCount; ++i) {
         int cutPoints = 0;

         for(int j = 0; j < componentEdgeCount[i]; ++j) {
            int edge = componentEdges[i][j];
            s = this.edgeSources[edge];
            t = this.edgeTargets[edge];
            if (this.isCutNode[s] && marked[s]) {
               marked[s] = false;
               cutVertices[cutPoints++] = s;
            }

            if (this.isCutNode[t] && marked[t]) {
               marked[t] = false;
               cutVertices[cutPoints++] = t;
            }
         }

         for(int j = 0; j < cutPoints; ++j) {
            marked[cutVertices[j]] = true;
         }

         // A bridge between two cut vertices becomes one edge between their blocks. Otherwise the
         // component block links to every cut vertex it holds. Example: component block 3 holding
         // cut vertices with blocks 10 and 11 yields edges 3–10 and 3–11.
         if (cutPoints == 2 && blockIdOfComponent[i] == -1) {
            this.blockEdgeSources[this.blockEdgeCount] = this.blockOf[cutVertices[0]];
            this.blockEdgeTargets[this.blockEdgeCount++] = this.blockOf[cutVertices[1]];
         } else {
            for(int j = 0; j < cutPoints; ++j) {
               int cv = cutVertices[j];
               this.blockEdgeSources[this.blockEdgeCount] = blockIdOfComponent[i];
               this.blockEdgeTargets[this.blockEdgeCount++] = this.blockOf[cv];
            }
         }
      }

   }

   /**
    * Merges blocks along block edges into vertical chains. Each block takes at most one partner
    * below and one above, and only when their layer spans do not overlap. Every chain then becomes
    * one block, and block edges are renumbered, dropping those that fall inside a chain.
    */
   private void mergeAdjacentBlocks() {
      int[] minLayer = new int[this.blockCount];
      int[] maxLayer = new int[this.blockCount];
      boolean[] hasVertex = new boolean[this.blockCount];

      int i;
      for(i = 0; i < this.blockCount; ++i) {
         minLayer[i] = Integer.MAX_VALUE;
         maxLayer[i] = 0;
         hasVertex[i] = false;
      }

      // Each block's span is the smallest and largest layer of its vertices.
      for(i = 0; i < this.vertexCount; ++i) {
         int layer = this.layerOf[i];
         int b = this.blockOf[i];
         minLayer[b] = Math.min(minLayer[b], layer);
         maxLayer[b] = Math.max(maxLayer[b], layer);
         hasVertex[b] = true;
      }

      for(i = 0; i < this.blockEdgeCount; ++i) {
         int s = this.blockEdgeSources[i];
         int t = this.blockEdgeTargets[i];
         int belowSource = this.layerOf[s] + 1;
         int aboveTarget = this.layerOf[t] - 1;
         if (!hasVertex[s]) {
            minLayer[s] = Math.min(minLayer[s], aboveTarget);
            maxLayer[s] = Math.max(maxLayer[s], aboveTarget);
         }

         if (!hasVertex[t]) {
            minLayer[t] = Math.min(minLayer[t], belowSource);
            maxLayer[t] = Math.max(maxLayer[t], belowSource);
         }
      }

      int[] partnerBelow = new int[this.blockCount];
      int[] partnerAbove = new int[this.blockCount];

      for(i = 0; i < this.blockCount; ++i) {
         partnerAbove[i] = -1;
         partnerBelow[i] = -1;
      }

      // chain blocks whose layer spans lie strictly one after the other
      for(i = 0; i < this.blockEdgeCount; ++i) {
         // Example: spans [2,4] for s and [5,6] for t link s above t, provided neither already has
         // a partner on that side.
         int s = this.blockEdgeSources[i];
         int t = this.blockEdgeTargets[i];
         if (maxLayer[s] < minLayer[t] && partnerBelow[s] == -1 && partnerAbove[t] == -1) {
            partnerBelow[s] = t;
            partnerAbove[t] = s;
         }

         if (maxLayer[t] < minLayer[s] && partnerBelow[t] == -1 && partnerAbove[s] == -1) {
            partnerBelow[t] = s;
            partnerAbove[s] = t;
         }
      }

      int[] newBlock = new int[this.blockCount];
      int blockId = 0;

      // A chain starts at a block with no partner above and follows partnerBelow. Partners form
      // one-to-one links along strictly increasing spans, so every block is reached from exactly
      // one head and the walk cannot loop.
      for(i = 0; i < this.blockCount; ++i) {
         if (partnerAbove[i] == -1) {
            for(int b = i; b > -1; b = partnerBelow[b]) {
               newBlock[b] = blockId;
            }

            ++blockId;
         }
      }

      // blockCount now counts chains, and blockOf is remapped to the chain ids.
      this.blockCount = blockId;

      for(i = 0; i < this.vertexCount; ++i) {
         this.blockOf[i] = newBlock[this.blockOf[i]];
      }

      int[] newSources = new int[this.blockCount - 1];
      int[] newTargets = new int[this.blockCount - 1];
      int j = 0;

      // Block edges whose ends fall in the same chain are dropped; the rest keep their order.
      for(i = 0; i < this.blockEdgeCount; ++i) {
         int s = newBlock[this.blockEdgeSources[i]];
         int t = newBlock[this.blockEdgeTargets[i]];
         if (s != t) {
            newSources[j] = s;
            newTargets[j++] = t;
         }
      }

      this.blockEdgeCount = j;
      this.blockEdgeSources = newSources;
      this.blockEdgeTargets = newTargets;
   }

   /**
    * Balances positions component by component. A breadth-first walk, started from whichever side
    * has fewer ends, fills per-layer buckets: virtual vertices keep their incoming positions and
    * relative order, while regular vertices are spaced between them. Components are then laid side
    * by side in the order sortComponents gives.
    */
   private void balanceComponent() {
      int[][] sourceLists = new int[this.componentCount][];
      int[][] sinkLists = new int[this.componentCount][];
      int[] sourceCounts = new int[this.componentCount];
      int[] sinkCounts = new int[this.componentCount];
      int[][] componentVertices = new int[this.componentCount][];
      int[] componentSizes = new int[this.componentCount];
      boolean[] componentHasVirtual = new boolean[this.componentCount];

      int i;
      for(i = 0; i < this.componentCount; ++i) {
         sourceCounts[i] = 0;
         sinkCounts[i] = 0;
         componentSizes[i] = 0;
         componentHasVirtual[i] = false;
      }

      // Sources have no predecessors and sinks no successors. A vertex with neither is counted on
      // both sides.
      for(i = 0; i < this.vertexCount; ++i) {
         if (this.predecessors[i].length == 0) {
            ++sourceCounts[this.componentOf[i]];
         }

         if (this.successors[i].length == 0) {
            ++sinkCounts[this.componentOf[i]];
         }

         ++componentSizes[this.componentOf[i]];
         if (this.isVirtual[i]) {
            componentHasVirtual[this.componentOf[i]] = true;
         }
      }

      // Second half of a count-then-fill pass: the arrays are allocated from the counts, which are
      // then reset and reused as write cursors.
      for(i = 0; i < this.componentCount; ++i) {
         sourceLists[i] = new int[sourceCounts[i]];
         sinkLists[i] = new int[sinkCounts[i]];
         componentVertices[i] = new int[componentSizes[i]];
      }

      for(i = 0; i < this.componentCount; ++i) {
         sourceCounts[i] = 0;
         sinkCounts[i] = 0;
         componentSizes[i] = 0;
      }

      for(i = 0; i < this.vertexCount; ++i) {
         int c = this.componentOf[i];
         if (this.predecessors[i].length == 0) {
            sourceLists[c][sourceCounts[c]++] = i;
         }

         if (this.successors[i].length == 0) {
            sinkLists[c][sinkCounts[c]++] = i;
         }

         componentVertices[c][componentSizes[c]++] = i;
      }

      // These buffers are shared by all components. unplaced is set only once, because each vertex
      // belongs to exactly one component.
      int[] queue = new int[this.vertexCount];
      boolean[] unplaced = new boolean[this.vertexCount];
      Vector[] layerBuckets = new Vector[this.layerCount];
      int[] runNodes = new int[this.vertexCount];

      for(i = 0; i < this.componentCount; ++i) {
         // Start vertices and adjacency lists are ordered by position, so the walk visits them
         // left to right.
         this.coordinateUtil.sortByKey(sourceLists[i].length, sourceLists[i], this.positions);
         this.coordinateUtil.sortByKey(sinkLists[i].length, sinkLists[i], this.positions);
      }

      for(i = 0; i < this.vertexCount; ++i) {
         this.coordinateUtil.sortByKey(this.predecessors[i].length, this.predecessors[i], this.positions);
         this.coordinateUtil.sortByKey(this.successors[i].length, this.successors[i], this.positions);
      }

      for(i = 0; i < this.vertexCount; ++i) {
         unplaced[i] = true;
      }

      // Buckets are rebuilt for each component, so the spacing step below sees only this
      // component's vertices.
      for(int c = 0; c < this.componentCount; ++c) {
         for(int l = 0; l < this.layerCount; ++l) {
            layerBuckets[l] = new Vector(this.layerNodes[l].length);
         }

         // The walk starts from the smaller end set: sources walking down through successors, or
         // sinks walking up through predecessors. Vertices the walk cannot reach are never put in
         // a bucket.
         if (sourceCounts[c] < sinkCounts[c]) {
            int tail = 0;
            int head = 0;

            for(int k = 0; k < sourceCounts[c]; ++k) {
               int s = sourceLists[c][k];
               this.insertSortedNode(layerBuckets, s);
               unplaced[s] = false;
               queue[tail++] = s;
            }

            while(head < tail) {
               int u = queue[head++];

               for(int k = 0; k < this.successors[u].length; ++k) {
                  int v = this.successors[u][k];
                  if (unplaced[v]) {
                     this.insertSortedNode(layerBuckets, v);
                     unplaced[v] = false;
                     queue[tail++] = v;
                  }
               }
            }
         } else {
            int tail = 0;
            int head = 0;

            for(int k = 0; k < sinkCounts[c]; ++k) {
               int s = sinkLists[c][k];
               this.insertSortedNode(layerBuckets, s);
               unplaced[s] = false;
               queue[tail++] = s;
            }

            while(head < tail) {
               int u = queue[head++];

               for(int k = 0; k < this.predecessors[u].length; ++k) {
                  int v = this.predecessors[u][k];
                  if (unplaced[v]) {
                     this.insertSortedNode(layerBuckets, v);
                     unplaced[v] = false;
                     queue[tail++] = v;
                  }
               }
            }
         }

         // In each layer, a run of regular vertices between two virtual ones is spread evenly
         // between their positions. Example: virtual at 2 and 8 with two regular vertices in
         // between gives step 2 and positions 4 and 6.
         for(int l = 0; l < this.layerCount; ++l) {
            int lastFixed = -1;
            int run = 0;

            for(int k = 0; k < layerBuckets[l].size(); ++k) {
               int node = (Integer)layerBuckets[l].elementAt(k);
               if (this.isVirtual[node]) {
                  if (run > 0) {
                     double toPos = this.positions[node];
                     double fromPos;
                     // With no virtual vertex to the left, the run ends one unit apart just before
                     // the next virtual one. Example: virtual at 8 with a run of 2 gives 6 and 7.
                     if (lastFixed < 0) {
                        fromPos = toPos - (double)(run + 1);
                     } else {
                        fromPos = this.positions[lastFixed];
                     }

                     double step = (toPos - fromPos) / (double)(run + 1);

                     for(int m = 1; m <= run; ++m) {
                        this.positions[runNodes[m - 1]] = fromPos + step * (double)m;
                     }
                  }

                  run = 0;
                  lastFixed = node;
               } else {
                  runNodes[run++] = node;
               }
            }

            // A trailing run continues one unit apart after the last virtual vertex. If the layer
            // has no virtual vertex at all, the run is placed at 0, 1, 2, and so on.
            if (run > 0) {
               double fromPos;
               if (lastFixed < 0) {
                  fromPos = -1.0D;
               } else {
                  fromPos = this.positions[lastFixed];
               }

               for(int m = 1; m <= run; ++m) {
                  this.positions[runNodes[m - 1]] = fromPos + (double)m;
               }
            }
         }
      }

      // componentMax becomes the width of each component. Components without virtual vertices are
      // first shifted to start at 0; components with virtual vertices keep their positions and are
      // measured from their minimum.
      double[] componentMax = new double[this.componentCount];
      double[] componentMin = new double[this.componentCount];

      for(i = 0; i < this.componentCount; ++i) {
         componentMax[i] = 0.0D;
         componentMin[i] = Double.MAX_VALUE;
      }

      for(i = 0; i < this.vertexCount; ++i) {
         int c = this.componentOf[i];
         componentMin[c] = Math.min(componentMin[c], this.positions[i]);
      }

      for(i = 0; i < this.vertexCount; ++i) {
         int c = this.componentOf[i];
         if (!componentHasVirtual[c]) {
            this.positions[i] -= componentMin[c];
         }
      }

      for(i = 0; i < this.vertexCount; ++i) {
         int c = this.componentOf[i];
         if (componentHasVirtual[c]) {
            componentMax[c] = Math.max(componentMax[c], this.positions[i] - componentMin[c]);
         } else {
            componentMax[c] = Math.max(componentMax[c], this.positions[i]);
         }
      }

      // order lists components by weight, and componentRank is its inverse, so a vertex's
      // component can be tested against a rank range.
      int[] order = new int[this.componentCount];
      int[] componentRank = new int[this.componentCount];
      this.sortComponents(order);

      for(i = 0; i < this.componentCount; ++i) {
         componentRank[order[i]] = i;
      }

      // [first, end) is the range of the ordering between the first and the last component with virtual nodes
      int first = 0;
      int end = this.componentCount;

      // The empty loop bodies only move i: this one to the first ranked component with virtual
      // vertices, the next one back from the end to just past the last.
      for(i = 0; i < this.componentCount && !componentHasVirtual[order[i]]; ++i) {
      }

      if (i < this.componentCount) {
         first = i;

         for(i = end; i > 0 && !componentHasVirtual[order[i - 1]]; --i) {
         }

         end = i;
      }

      // When no component has virtual vertices, first is 0 and end is componentCount, so every
      // component is packed here.
      if (first < end) {
         int firstFixed;
         for(firstFixed = first; firstFixed < end && componentHasVirtual[order[firstFixed]]; ++firstFixed) {
         }

         // Components without virtual vertices inside the range are packed left to right from 0
         // with a gap of 1. Example: widths 3 and 2 put them at 0 and 4.
         if (firstFixed < end) {
            componentMin[order[firstFixed]] = 0.0D;
            int lastFixed = order[firstFixed];

            for(i = firstFixed + 1; i < end; ++i) {
               int c = order[i];
               if (!componentHasVirtual[c]) {
                  componentMin[c] = componentMin[lastFixed] + componentMax[lastFixed] + 1.0D;
                  lastFixed = c;
               }
            }

            // Collects the extents of the virtual components and of the packed components, so the
            // packed group can be centred on the virtual ones.
            double virtualMin = Double.MAX_VALUE;
            double virtualMax = -Double.MAX_VALUE;
            double fixedMin = Double.MAX_VALUE;
            double fixedMax = -Double.MAX_VALUE;

            for(i = 0; i < this.vertexCount; ++i) {
               int c = this.componentOf[i];
               if (componentHasVirtual[c]) {
                  virtualMin = Math.min(virtualMin, this.positions[i]);
                  virtualMax = Math.max(virtualMax, this.positions[i]);
               } else if (first <= componentRank[c] && componentRank[c] < end) {
                  this.positions[i] += componentMin[c];
                  fixedMin = Math.min(fixedMin, this.positions[i]);
                  fixedMax = Math.max(fixedMax, this.positions[i]);
               }
            }

            // This holds whenever any component has virtual vertices. The packed group is then
            // shifted so its midpoint matches the midpoint of the virtual span.
            if (componentHasVirtual[order[first]]) {
               double virtualMid = (virtualMin + virtualMax) / 2.0D;
               double fixedMid = (fixedMin + fixedMax) / 2.0D;

               for(i = 0; i < this.vertexCount; ++i) {
                  int c = this.componentOf[i];
                  if (first <= componentRank[c] && componentRank[c] < end && !componentHasVirtual[c]) {
                     this.positions[i] += virtualMid - fixedMid;
                  }
               }
            }
         }
      }

      // Components ranked before the range are packed from 0, then shifted as a group so their
      // rightmost position lies one unit left of the range's leftmost position.
      if (0 < first) {
         double minPos = Double.MAX_VALUE;

         for(i = 0; i < this.vertexCount; ++i) {
            int c = this.componentOf[i];
            if (first <= componentRank[c] && componentRank[c] < end) {
               minPos = Math.min(minPos, this.positions[i]);
            }
         }

         minPos -= 1.0D;
         componentMin[order[0]] = 0.0D;

         for(i = 1; i < first; ++i) {
            int c = order[i];
            int previous = order[i - 1];
            componentMin[c] = componentMin[previous] + componentMax[previous] + 1.0D;
         }

         double maxPos = -Double.MAX_VALUE;

         for(i = 0; i < this.vertexCount; ++i) {
            int c = this.componentOf[i];
            if (0 <= componentRank[c] && componentRank[c] < first) {
               this.positions[i] += componentMin[c];
               maxPos = Math.max(maxPos, this.positions[i]);
            }
         }

         for(i = 0; i < this.vertexCount; ++i) {
            int c = this.componentOf[i];
            if (0 <= componentRank[c] && componentRank[c] < first) {
               this.positions[i] += minPos - maxPos;
            }
         }
      }

      // Components ranked after the range start one unit right of the range's rightmost position
      // and continue the packing rightwards.
      if (end < this.componentCount) {
         double maxPos = -Double.MAX_VALUE;

         for(i = 0; i < this.vertexCount; ++i) {
            int c = this.componentOf[i];
            if (first <= componentRank[c] && componentRank[c] < end) {
               maxPos = Math.max(maxPos, this.positions[i]);
            }
         }

         componentMin[order[end]] = maxPos + 1.0D;

         for(i = end + 1; i < this.componentCount; ++i) {
            int c = order[i];
            int previous = order[i - 1];
            componentMin[c] = componentMin[previous] + componentMax[previous] + 1.0D;
         }

         for(i = 0; i < this.vertexCount; ++i) {
            int c = this.componentOf[i];
            if (end <= componentRank[c] && componentRank[c] < this.componentCount) {
               this.positions[i] += componentMin[c];
            }
         }

      }
   }

   /**
    * Adds a vertex to its layer's bucket. A regular vertex is appended. A virtual vertex goes just
    * before the leftmost virtual vertex that follows it with a larger position, which is found by
    * scanning back until a virtual vertex at or left of it. Regular vertices in between are
    * skipped, so virtual vertices stay sorted by position among themselves.
    */
   private void insertSortedNode(Vector[] buckets, int node) {
      int l = this.layerOf[node];
      if (this.isVirtual[node]) {
         int insertIndex = buckets[l].size();

         for(int i = insertIndex - 1; i > -1; --i) {
            int j = (Integer)buckets[l].elementAt(i);
            if (this.isVirtual[j]) {
               if (this.positions[j] <= this.positions[node]) {
                  break;
               }

               insertIndex = i;
            }
         }

         buckets[l].insertElementAt(new Integer(node), insertIndex);
      } else {
         buckets[l].addElement(new Integer(node));
      }

   }

   /**
    * Orders components by the mean rank that ConstraintOrderer gives their vertices. If a
    * component has pinned vertices, only those count, so constraints decide its place; otherwise
    * all its vertices count.
    */
   private void sortComponents(int[] order) {
      int[] vertexRank = new int[this.vertexCount];
      int[] identity = new int[this.vertexCount];

      int i;
      for(i = 0; i < this.vertexCount; ++i) {
         identity[i] = i;
      }

      List list = new Vector();

      for(i = 0; i < this.constraintCount; ++i) {
         list.add(this.constraints[i]);
      }

      (new ConstraintOrderer(this.vertexCount, this.layerNodes, list, identity, vertexRank)).computeOrder();
      // Each vertex counts as its own single-vertex layer index in the orderer call, so vertexRank
      // receives one rank per vertex.
      boolean[] componentPinned = new boolean[this.componentCount];
      double[] componentWeight = new double[this.componentCount];
      int[] componentSize = new int[this.componentCount];

      for(i = 0; i < this.componentCount; ++i) {
         componentPinned[i] = false;
         componentWeight[i] = 0.0D;
         componentSize[i] = 0;
      }

      for(i = 0; i < this.vertexCount; ++i) {
         if (this.isPinned[i]) {
            componentPinned[this.componentOf[i]] = true;
         }
      }

      // Example: a component whose pinned vertices have ranks 2 and 6 gets weight 4, and its
      // unpinned vertices are ignored.
      for(i = 0; i < this.vertexCount; ++i) {
         int c = this.componentOf[i];
         if (this.isPinned[i] || !componentPinned[c]) {
            componentWeight[c] += (double)vertexRank[i];
            ++componentSize[c];
         }
      }

      for(i = 0; i < this.componentCount; ++i) {
         componentWeight[i] /= (double)componentSize[i];
      }

      // order receives component indexes sorted by their weights.
      this.coordinateUtil.sortIndices(this.componentCount, componentWeight, order);
   }

   /**
    * Places blocks first and then vertices. Blocks start at their index along a longest path of
    * the block graph and are smoothed against their neighbours, with a solve over layer-span
    * bounds after each round. Each non-cut vertex then moves toward the average of its neighbours
    * that are closer to a cut vertex.
    */
   private void refinePositions() {
      this.buildNeighbors(this.blockCount, this.blockEdgeCount, this.blockEdgeSources, this.blockEdgeTargets);
      int[] neighborCount = new int[this.blockCount];
      double[] blockPos = new double[this.blockCount];
      // Bounds are each block's layer span widened by 0.1 on both sides, the values findOverlaps
      // receives with the block positions.
      double[] minBound = new double[this.blockCount];
      double[] maxBound = new double[this.blockCount];
      double[] smoothed = new double[this.blockCount];
      int[] diameterPath = new int[this.blockCount];
      int[] rootOf = new int[this.blockCount];

      int b;
      for(b = 0; b < this.blockCount; ++b) {
         neighborCount[b] = this.neighbors[b].length;
         minBound[b] = Double.MAX_VALUE;
         maxBound[b] = 0.0D;
      }

      for(int v = 0; v < this.vertexCount; ++v) {
         int layer = this.layerOf[v];
         int block = this.blockOf[v];
         minBound[block] = Math.min(minBound[block], (double)layer);
         maxBound[block] = Math.max(maxBound[block], (double)layer);
      }

      for(b = 0; b < this.blockCount; ++b) {
         minBound[b] -= 0.1D;
         maxBound[b] += 0.1D;
      }

      int length = this.findDiameterPath(diameterPath, rootOf);

      int i;
      // Path blocks take positions 0 to length - 1; every other block copies the position of the
      // path block it hangs from.
      for(i = 0; i < length; ++i) {
         blockPos[diameterPath[i]] = (double)i;
      }

      for(i = 0; i < this.blockCount; ++i) {
         blockPos[i] = blockPos[rootOf[i]];
      }

      int[] ineqA = new int[3 * this.blockCount];
      int[] ineqB = new int[3 * this.blockCount];
      double[] ineqWeight = new double[3 * this.blockCount];
      double[] edgeDegree = new double[this.blockCount];
      double[] zeros = new double[this.blockCount];
      int[] edgeA = new int[this.blockEdgeCount];
      int[] edgeB = new int[this.blockEdgeCount];
      double[] edgeWeight = new double[this.blockEdgeCount];
      int edgeTermCount = 0;

      int k;
      for(k = 0; k < 3 * this.blockCount; ++k) {
         ineqWeight[k] = 1.0D;
      }

      for(k = 0; k < this.blockCount; ++k) {
         zeros[k] = 0.0D;
         edgeDegree[k] = 0.0D;
      }

      // For each block edge the diagonal gains 1 at both ends and the pair gets -2, which together
      // match the expansion of (x_s - x_t)^2.
      for(k = 0; k < this.blockEdgeCount; ++k) {
         int s = this.blockEdgeSources[k];
         int t = this.blockEdgeTargets[k];
         ++edgeDegree[s];
         ++edgeDegree[t];
         edgeA[edgeTermCount] = s;
         edgeB[edgeTermCount] = t;
         edgeWeight[edgeTermCount++] = -2.0D;
      }

      // The round count is the square root of blockCount. Example: 10 blocks give rounds 0 to 3,
      // so four rounds.
      for(k = 0; (double)k < Math.sqrt((double)this.blockCount); ++k) {
         for(b = 0; b < this.blockCount; ++b) {
            double sum = blockPos[b];

            for(int n = 0; n < neighborCount[b]; ++n) {
               sum += blockPos[this.neighbors[b][n]];
            }

            // Each block moves to the plain mean of itself and its neighbours.
            smoothed[b] = sum / (double)(neighborCount[b] + 1);
         }

         for(b = 0; b < this.blockCount; ++b) {
            blockPos[b] = smoothed[b];
         }

         int overlapCount = LinearSolver.findOverlaps(this.blockCount, blockPos, minBound, maxBound, 0.0D, ineqA, ineqB);
         this.quadraticSolver.solveRefined(this.blockCount, blockPos, edgeTermCount, edgeA, edgeB, edgeWeight, edgeDegree, zeros, overlapCount, ineqA, ineqB, ineqWeight, 0.001D, 0.001D);
         double min = Double.MAX_VALUE;

         for(b = 0; b < this.blockCount; ++b) {
            min = Math.min(min, blockPos[b]);
         }

         // Shifting by the minimum keeps block positions starting at 0 after every round.
         for(b = 0; b < this.blockCount; ++b) {
            blockPos[b] -= min;
         }
      }

      int v;
      for(v = 0; v < this.vertexCount; ++v) {
         this.positions[v] = blockPos[this.blockOf[v]];
      }

      // neighbors is replaced by the vertex graph here, so the block adjacency is gone from this
      // point. neighborCount still holds the per-block counts.
      this.buildNeighbors(this.vertexCount, this.edgeCount, this.edgeSources, this.edgeTargets);
      int[] queue = new int[this.vertexCount];
      int[] level = new int[this.vertexCount];
      int[] pending = new int[this.vertexCount];
      int queued = 0;
      int head = 0;

      for(v = 0; v < this.vertexCount; ++v) {
         if (this.isCutNode[v]) {
            level[v] = 0;
            queue[queued++] = v;
         } else {
            level[v] = -1;
         }
      }

      // Breadth-first search from all cut vertices at once. level becomes the hop distance to the
      // nearest cut vertex, and unreached vertices keep -1.
      while(head < queued) {
         int u = queue[head++];

         for(k = 0; k < this.neighbors[u].length; ++k) {
            int w = this.neighbors[u][k];
            if (level[w] < 0) {
               level[w] = level[u] + 1;
               queue[queued++] = w;
            }
         }
      }

      // pending counts neighbours strictly closer to a cut vertex; neighbours on the same level do
      // not count.
      for(v = 0; v < this.vertexCount; ++v) {
         pending[v] = 0;

         for(k = 0; k < this.neighbors[v].length; ++k) {
            if (level[this.neighbors[v][k]] < level[v]) {
               ++pending[v];
            }
         }
      }

      int readyCount = 0;
      int readyHead = 0;

      // from here on level keeps the original number of closer neighbours
      for(v = 0; v < this.vertexCount; ++v) {
         level[v] = pending[v];
         if (this.isCutNode[v]) {
            queue[readyCount++] = v;
         } else {
            // w = neighborCount^-9 of the vertex's block keeps only a tiny share of the block
            // position. Example: a block with 2 neighbours gives w = 1/512.
            this.positions[v] *= Math.pow((double)neighborCount[this.blockOf[v]], -9.0D);
         }
      }

      // Cut vertices are ready at once. When a vertex is dequeued, each waiting non-cut neighbour
      // adds its position, and the neighbour becomes ready after its last closer neighbour.
      // Dividing by k + w yields (w·own + sum)/(k + w); with closer neighbours at 4 and 6 the
      // result is about 5.
      while(readyHead < readyCount) {
         int u = queue[readyHead++];

         for(k = 0; k < this.neighbors[u].length; ++k) {
            int w = this.neighbors[u][k];
            if (!this.isCutNode[w]) {
               if (pending[w] > 0) {
                  this.positions[w] += this.positions[u];
                  --pending[w];
               }

               if (pending[w] == 0 && !this.isCutNode[w]) {
                  this.positions[w] /= (double)level[w] + Math.pow((double)neighborCount[this.blockOf[w]], -9.0D);
                  queue[readyCount++] = w;
                  pending[w] = -1;
               }
            }
         }
      }

   }

   /**
    * Finds a longest path through the block graph and returns its length. diameterPath receives
    * the path blocks, and rootOf receives, for every block, the path block from which a search
    * reaches it. Example: blocks 0-1-2-3-4 in a line make 2 the centre and give the path 0, 1, 2,
    * 3, 4 of length 5.
    */
   private int findDiameterPath(int[] diameterPath, int[] rootOf) {
      int[] remaining = new int[this.blockCount];
      int[] queue = new int[this.blockCount];

      int i;
      for(i = 0; i < this.blockCount; ++i) {
         remaining[i] = this.neighbors[i].length;
      }

      // strip leaves repeatedly; the last one stripped is taken as the centre
      int tail = 0;
      // A block is queued when its count of unstripped neighbours drops to exactly 1, so the queue
      // peels the graph from the outside inwards.
      int head = 0;

      for(i = 0; i < this.blockCount; ++i) {
         if (remaining[i] == 1) {
            queue[tail++] = i;
         }
      }

      while(head < tail) {
         int u = queue[head++];

         for(int k = 0; k < this.neighbors[u].length; ++k) {
            int w = this.neighbors[u][k];
            if (--remaining[w] == 1) {
               queue[tail++] = w;
            }
         }
      }

      int[] parent = new int[this.blockCount];

      for(i = 0; i < this.blockCount; ++i) {
         parent[i] = -1;
      }

      // With no leaves to strip, block 0 serves as the centre.
      int center = tail > 0 ? queue[tail - 1] : 0;
      parent[center] = center;
      remaining[center] = 0;
      int farA = -1;
      int farB = -1;

      // breadth-first search into each branch of the centre; remaining now holds the depth
      for(int k = 0; k < this.neighbors[center].length; ++k) {
         // parent[center] is set to itself, so a branch search never re-enters the centre or
         // another branch already searched.
         int start = this.neighbors[center][k];
         queue[0] = start;
         parent[start] = center;
         remaining[start] = 1;
         int bfsHead = 0;
         int bfsTail = 1;

         while(bfsHead < bfsTail) {
            int u = queue[bfsHead++];

            for(int m = 0; m < this.neighbors[u].length; ++m) {
               int w = this.neighbors[u][m];
               if (parent[w] == -1) {
                  queue[bfsTail++] = w;
                  parent[w] = u;
                  remaining[w] = remaining[u] + 1;
               }
            }
         }

         // The last vertex dequeued in a breadth-first search is one of the deepest in that
         // branch.
         int farthest = queue[bfsTail - 1];
         // The first two branches fill farA and farB, and a later branch replaces the shallower
         // of the two when it reaches deeper. With only one branch farB stays -1, so the path ends
         // at the centre.
         if (farA == -1) {
            farA = farthest;
         } else if (farB == -1) {
            farB = farthest;
         } else if (remaining[farA] < remaining[farthest] && remaining[farA] <= remaining[farB]) {
            farA = farthest;
         } else if (remaining[farB] < remaining[farthest]) {
            farB = farthest;
         }
      }

      // farA's branch is written from farA towards the centre, then the centre, then farB's branch
      // is written back to front, so the path reads farA to centre to farB.
      int lengthA = farA > -1 ? remaining[farA] : 0;
      int node = farA;

      int pos;
      for(pos = 0; pos < lengthA; ++pos) {
         diameterPath[pos] = node;
         node = parent[node];
      }

      diameterPath[pos] = center;
      int lengthB = farB > -1 ? remaining[farB] : 0;
      node = farB;

      for(int m = 0; m < lengthB; ++m) {
         diameterPath[pos + lengthB - m] = node;
         node = parent[node];
      }

      int pathLength = lengthA + lengthB + 1;

      for(i = 0; i < this.blockCount; ++i) {
         rootOf[i] = -1;
      }

      // every other block takes the root of the path block it is reached from
      tail = 0;
      // Breadth-first search from all path blocks at once; each block reached takes the root of
      // the block it was reached from.
      head = 0;

      for(i = 0; i < pathLength; ++i) {
         int p = diameterPath[i];
         rootOf[p] = p;
         queue[tail++] = p;
      }

      while(head < tail) {
         int u = queue[head++];

         for(int k = 0; k < this.neighbors[u].length; ++k) {
            int w = this.neighbors[u][k];
            if (rootOf[w] < 0) {
               rootOf[w] = rootOf[u];
               queue[tail++] = w;
            }
         }
      }

      return pathLength;
   }

   /**
    * Counts pairs where an element of first lies right of an element of second, as if first's
    * owner stood left of second's owner. Both arrays are reordered in place. The merge assumes
    * they are ordered by increasing position; ties do not count as crossings.
    */
   private int countCrossings(int[] first, int[] second) {
      this.coordinateUtil.sortByKey(first.length, first, this.positions);
      this.coordinateUtil.sortByKey(second.length, second, this.positions);
      int i = 0;
      int j = 0;
      int crossings = 0;
      int remaining = first.length;

      // remaining is how many of first still lie to the right. Example: first at 1 and 5, second
      // at 3 gives one crossing, since only 5 lies beyond 3.
      while(i < first.length && j < second.length) {
         int p1 = first[i];
         int p2 = second[j];
         if (this.positions[p1] <= this.positions[p2]) {
            ++i;
            --remaining;
         } else {
            crossings += remaining;
            ++j;
         }
      }

      return crossings;
   }

   /**
    * Two virtual vertices are never swapped. If both have constraint ids, the lists must match
    * exactly; if only one has them, that check passes. If either has ordering ids, both ordering
    * lists must be equal. Example: ids [3] and [3] pass, [3] and [4] fail, and ordering ids [2]
    * against none fails.
    */
   private boolean isOrderable(int a, int b) {
      if (this.isVirtual[a] && this.isVirtual[b]) {
         return false;
      } else {
         boolean result = true;
         int lenA = this.constraintIds[a].length;
         int lenB = this.constraintIds[b].length;
         // An empty id list matches anything, so unconstrained vertices can move past constrained
         // ones.
         if (lenA > 0 && lenB > 0) {
            if (lenA == lenB) {
               for(int i = 0; i < lenA; ++i) {
                  if (this.constraintIds[a][i] != this.constraintIds[b][i]) {
                     result = false;
                     break;
                  }
               }
            } else {
               result = false;
            }
         }

         int orderingLenA = this.orderingIds[a].length;
         int orderingLenB = this.orderingIds[b].length;
         if (result && (orderingLenA > 0 || orderingLenB > 0)) {
            if (orderingLenA == orderingLenB) {
               for(int i = 0; i < orderingLenA; ++i) {
                  if (this.orderingIds[a][i] != this.orderingIds[b][i]) {
                     return false;
                  }
               }
            } else {
               result = false;
            }
         }

         return result;
      }
   }

   /**
    * Bubble passes over one layer. Adjacent orderable vertices are swapped when their crossings
    * with predecessors plus successors would strictly drop, and the passes repeat until none
    * swaps.
    */
   private void sortLayerByBothSides(int layer) {
      boolean swapped = true;

      while(swapped) {
         swapped = false;

         for(int i = 0; i < this.layerNodes[layer].length - 1; ++i) {
            int leftNode = this.layerNodes[layer][i];
            int rightNode = this.layerNodes[layer][i + 1];
            if (this.isOrderable(leftNode, rightNode)) {
               // Each cost pair compares keeping the current order with the swapped order.
               int predCost1 = this.countCrossings(this.predecessors[leftNode], this.predecessors[rightNode]);
               int predCost2 = this.countCrossings(this.predecessors[rightNode], this.predecessors[leftNode]);
               if (predCost1 + this.countCrossings(this.successors[leftNode], this.successors[rightNode]) > predCost2 + this.countCrossings(this.successors[rightNode], this.successors[leftNode])) {
                  swapped = true;
                  this.layerNodes[layer][i] = rightNode;
                  this.layerNodes[layer][i + 1] = leftNode;
                  // Positions are exchanged with the slots, so the layer stays sorted by position
                  // and later crossing counts see the new order.
                  double tmp = this.positions[leftNode];
                  this.positions[leftNode] = this.positions[rightNode];
                  this.positions[rightNode] = tmp;
               }
            }
         }
      }

   }

   /**
    * Same bubble passes, but only crossings with predecessors are weighed.
    */
   private void sortLayerUpward(int layer) {
      boolean swapped = true;

      while(swapped) {
         swapped = false;

         for(int i = 0; i < this.layerNodes[layer].length - 1; ++i) {
            int leftNode = this.layerNodes[layer][i];
            int rightNode = this.layerNodes[layer][i + 1];
            if (this.isOrderable(leftNode, rightNode)) {
               int cost1 = this.countCrossings(this.predecessors[leftNode], this.predecessors[rightNode]);
               int cost2 = this.countCrossings(this.predecessors[rightNode], this.predecessors[leftNode]);
               if (cost1 > cost2) {
                  swapped = true;
                  this.layerNodes[layer][i] = rightNode;
                  this.layerNodes[layer][i + 1] = leftNode;
                  double tmp = this.positions[leftNode];
                  this.positions[leftNode] = this.positions[rightNode];
                  this.positions[rightNode] = tmp;
               }
            }
         }
      }

   }

   /**
    * Same bubble passes, but only crossings with successors are weighed.
    */
   private void sortLayerDownward(int layer) {
      boolean swapped = true;

      while(swapped) {
         swapped = false;

         for(int i = 0; i < this.layerNodes[layer].length - 1; ++i) {
            int leftNode = this.layerNodes[layer][i];
            int rightNode = this.layerNodes[layer][i + 1];
            if (this.isOrderable(leftNode, rightNode)) {
               int cost1 = this.countCrossings(this.successors[leftNode], this.successors[rightNode]);
               int cost2 = this.countCrossings(this.successors[rightNode], this.successors[leftNode]);
               if (cost1 > cost2) {
                  swapped = true;
                  this.layerNodes[layer][i] = rightNode;
                  this.layerNodes[layer][i + 1] = leftNode;
                  double tmp = this.positions[leftNode];
                  this.positions[leftNode] = this.positions[rightNode];
                  this.positions[rightNode] = tmp;
               }
            }
         }
      }

   }

   /**
    * Sorts every layer by position, then runs edgeCount / layerCount rounds of one downward and
    * one upward sweep. Example: 30 edges over 4 layers give 7 rounds; fewer edges than layers give
    * none.
    */
   private void sortAllLayers() {

      int layer;
      for(layer = 0; layer < this.layerCount; ++layer) {
         this.coordinateUtil.sortByKey(this.layerNodes[layer].length, this.layerNodes[layer], this.positions);
      }

      for(layer = 0; layer < this.edgeCount / this.layerCount; ++layer) {
         for(int i = 0; i < this.layerCount; ++i) {
            this.sortLayerByBothSides(i);
         }

         for(int i = this.layerCount - 1; i > -1; --i) {
            this.sortLayerByBothSides(i);
         }
      }

   }

   /**
    * One round: every layer sorted by position, then one downward and one upward sweep.
    */
   private void sortLayersBothDirections() {

      int layer;
      for(layer = 0; layer < this.layerCount; ++layer) {
         this.coordinateUtil.sortByKey(this.layerNodes[layer].length, this.layerNodes[layer], this.positions);
      }

      for(layer = 0; layer < this.layerCount; ++layer) {
         this.sortLayerByBothSides(layer);
      }

      for(layer = this.layerCount - 1; layer > -1; --layer) {
         this.sortLayerByBothSides(layer);
      }

   }

   /**
    * Repeats until no chain swap occurs. Each round first swaps pairs of neighbouring
    * single-vertex chains that cross both above and below, first downwards and then upwards, and
    * then runs a two-way sort.
    */
   private void resolveInversions() {

      int layer;
      for(layer = 0; layer < this.layerCount; ++layer) {
         this.coordinateUtil.sortByKey(this.layerNodes[layer].length, this.layerNodes[layer], this.positions);
      }

      // posInLayer is rebuilt at the start of each round and updated by every chain swap, so
      // isOrderableInLayer sees current slots.
      int[] posInLayer = new int[this.vertexCount];
      boolean changed = true;

      while(changed) {
         changed = false;

         for(layer = 0; layer < this.layerCount; ++layer) {
            for(int i = 0; i < this.layerNodes[layer].length; ++i) {
               posInLayer[this.layerNodes[layer][i]] = i;
            }
         }

         // swap neighbouring single chains whose predecessors lie the other way round
         for(layer = 1; layer < this.layerCount - 1; ++layer) {
            int len = this.layerNodes[layer].length;

            for(int i = 0; i < len - 1; ++i) {
               int left = this.layerNodes[layer][i];
               int right = this.layerNodes[layer][i + 1];
               // Only vertices with exactly one predecessor and one successor qualify, so indexing
               // [0] below is within range.
               if (this.isSingleChain(left) && this.isSingleChain(right)) {
                  int leftPred = this.predecessors[left][0];
                  int rightPred = this.predecessors[right][0];
                  if (this.positions[rightPred] < this.positions[leftPred]) {
                     int a = left;
                     int b = right;

                     boolean orderable;
                     // The walk follows both chains downwards while they stay single chains and
                     // keep their order. It checks at each step that the pair, and every vertex
                     // between them, may be reordered.
                     do {
                        orderable = this.isOrderableInLayer(a, b, posInLayer);
                        a = this.successors[a][0];
                        b = this.successors[b][0];
                     } while(orderable && this.isSingleChain(a) && this.isSingleChain(b) && this.positions[a] < this.positions[b]);

                     // The segment is swapped only when the walk stops where b lies at or left of
                     // a. The pair is then inverted at both ends, and exchanging the segment
                     // straightens both. If the walk stops at a vertex that is not a single chain
                     // while the order still holds, nothing is swapped.
                     if (orderable && this.positions[b] <= this.positions[a]) {
                        changed = true;
                        int x = left;
                        int y = right;

                        // The swap loop follows the same stopping test as the walk, so it covers
                        // the same segment.
                        do {
                           double tmp = this.positions[x];
                           this.positions[x] = this.positions[y];
                           this.positions[y] = tmp;
                           int nodeLayer = this.layerOf[x];
                           int posX = posInLayer[x];
                           int posY = posInLayer[y];
                           this.layerNodes[nodeLayer][posX] = y;
                           this.layerNodes[nodeLayer][posY] = x;
                           posInLayer[x] = posY;
                           posInLayer[y] = posX;
                           x = this.successors[x][0];
                           y = this.successors[y][0];
                        } while(this.isSingleChain(x) && this.isSingleChain(y) && this.positions[x] < this.positions[y]);
                     }
                  }
               }
            }
         }

         // the same against the successors, following the chains upwards
         for(layer = this.layerCount - 2; layer > 0; --layer) {
            int len = this.layerNodes[layer].length;

            for(int i = 0; i < len - 1; ++i) {
               int left = this.layerNodes[layer][i];
               int right = this.layerNodes[layer][i + 1];
               // The upward pass mirrors the downward one, following predecessors and comparing
               // successors.
               if (this.isOrderable(left, right) && this.isSingleChain(left) && this.isSingleChain(right)) {
                  int leftSucc = this.successors[left][0];
                  int rightSucc = this.successors[right][0];
                  if (this.positions[rightSucc] < this.positions[leftSucc]) {
                     int a = left;
                     int b = right;

                     boolean orderable;
                     do {
                        orderable = this.isOrderableInLayer(a, b, posInLayer);
                        a = this.predecessors[a][0];
                        b = this.predecessors[b][0];
                     } while(orderable && this.isSingleChain(a) && this.isSingleChain(b) && this.positions[a] < this.positions[b]);

                     if (orderable && this.positions[b] <= this.positions[a]) {
                        changed = true;
                        int x = left;
                        int y = right;

                        do {
                           double tmp = this.positions[x];
                           this.positions[x] = this.positions[y];
                           this.positions[y] = tmp;
                           int nodeLayer = this.layerOf[x];
                           int posX = posInLayer[x];
                           int posY = posInLayer[y];
                           this.layerNodes[nodeLayer][posX] = y;
                           this.layerNodes[nodeLayer][posY] = x;
                           posInLayer[x] = posY;
                           posInLayer[y] = posX;
                           x = this.predecessors[x][0];
                           y = this.predecessors[y][0];
                        } while(this.isSingleChain(x) && this.isSingleChain(y) && this.positions[x] < this.positions[y]);
                     }
                  }
               }
            }
         }

         // Two-way sweeps run in every round, even when no chain moved.
         for(layer = 0; layer < this.layerCount; ++layer) {
            this.sortLayerByBothSides(layer);
         }

         for(layer = this.layerCount - 1; layer > -1; --layer) {
            this.sortLayerByBothSides(layer);
         }
      }

   }

   /**
    * True for a vertex with exactly one predecessor and one successor.
    */
   private boolean isSingleChain(int node) {
      return this.predecessors[node].length == 1 && this.successors[node].length == 1;
   }

   /**
    * Requires a and b to be orderable, and each vertex strictly between them in the layer to be
    * orderable with both. The between-check only runs when a's slot lies left of b's.
    */
   private boolean isOrderableInLayer(int a, int b, int[] layerIndex) {
      boolean orderable = this.isOrderable(a, b);
      if (orderable) {
         int[] layer = this.layerNodes[this.layerOf[a]];
         int i = layerIndex[a];

         for(int j = layerIndex[b]; i + 1 < j; ++i) {
            int k = layer[i + 1];
            if (!this.isOrderable(a, k) || !this.isOrderable(k, b)) {
               return false;
            }
         }
      }

      return orderable;
   }

   /**
    * Each constraint type is tested separately rather than with else-if, so a constraint that
    * matches several types marks its nodes for each.
    */
   private void markPinnedNodes() {
      this.isPinned = new boolean[this.vertexCount];

      int i;
      for(i = 0; i < this.vertexCount; ++i) {
         this.isPinned[i] = false;
      }

      for(i = 0; i < this.constraintCount; ++i) {
         LayoutConstraint constraint = this.constraints[i];
         if (constraint instanceof DistanceConstraint) {
            DistanceConstraint dc = (DistanceConstraint)constraint;

            int j;
            for(j = 0; j < dc.getLeftCount(); ++j) {
               this.isPinned[dc.getLeftNode(j)] = true;
            }

            for(j = 0; j < dc.getRightCount(); ++j) {
               this.isPinned[dc.getRightNode(j)] = true;
            }
         }

         if (constraint instanceof ChainConstraint) {
            ChainConstraint chainConstraint = (ChainConstraint)constraint;

            for(int j = 0; j < chainConstraint.getChainNodeCount(); ++j) {
               this.isPinned[chainConstraint.getChainNode(j)] = true;
            }
         }

         if (constraint instanceof OrderConstraint) {
            OrderConstraint orderConstraint = (OrderConstraint)constraint;

            for(int j = 0; j < orderConstraint.getOrderedNodeCount(); ++j) {
               this.isPinned[orderConstraint.getOrderedNode(j)] = true;
            }
         }

         if (constraint instanceof StraightEdgesConstraint) {
            StraightEdgesConstraint straightEdges = (StraightEdgesConstraint)constraint;

            for(int j = 0; j < straightEdges.getAlignedNodeCount(); ++j) {
               this.isPinned[straightEdges.getAlignedNode(j)] = true;
            }
         }
      }

   }

   /**
    * Projects constraints onto single layers. A chain or order constraint produces a copy for each
    * layer holding at least two of its nodes. A distance constraint produces a copy for each layer
    * holding at least one left and one right node. A copy keeps the original id and only that
    * layer's nodes. Example: chain nodes in layers 2, 2, 3 yield one copy in layer 2.
    */
   private void buildLayerConstraints() {
      this.constraintCountPerLayer = new int[this.layerCount];
      this.layerConstraints = new LayoutConstraint[this.layerCount][];
      // Per-layer state: 0 untouched, 1 seen once or holding a left node, 2 a copy counted for
      // this constraint.
      int[] state = new int[this.layerCount];

      int i;
      for(i = 0; i < this.layerCount; ++i) {
         state[i] = 0;
         this.constraintCountPerLayer[i] = 0;
      }

      // count, per layer, the constraints that restrict the order inside that layer
      for(i = 0; i < this.constraintCount; ++i) {
         LayoutConstraint constraint = this.constraints[i];
         if (constraint instanceof DistanceConstraint) {
            DistanceConstraint dc = (DistanceConstraint)constraint;

            for(int j = 0; j < dc.getLeftCount(); ++j) {
               state[this.layerOf[dc.getLeftNode(j)]] = 1;
            }

            for(int j = 0; j < dc.getRightCount(); ++j) {
               int node = dc.getRightNode(j);
               int layer = this.layerOf[node];
               if (state[layer] == 1) {
                  ++this.constraintCountPerLayer[layer];
                  state[layer] = 2;
               }
            }

            // Every touched layer is reset to 0, so the next constraint starts clean.
            for(int j = 0; j < dc.getLeftCount(); ++j) {
               int node = dc.getLeftNode(j);
               state[this.layerOf[node]] = 0;
            }

            for(int j = 0; j < dc.getRightCount(); ++j) {
               int node = dc.getRightNode(j);
               state[this.layerOf[node]] = 0;
            }
         }

         if (constraint instanceof ChainConstraint) {
            ChainConstraint chainConstraint = (ChainConstraint)constraint;

            for(int j = 0; j < chainConstraint.getChainNodeCount(); ++j) {
               int node = chainConstraint.getChainNode(j);
               int layer = this.layerOf[node];
               if (state[layer] == 0) {
                  state[layer] = 1;
               } else if (state[layer] == 1) {
                  ++this.constraintCountPerLayer[layer];
                  state[layer] = 2;
               }
            }

            for(int j = 0; j < chainConstraint.getChainNodeCount(); ++j) {
               int node = chainConstraint.getChainNode(j);
               state[this.layerOf[node]] = 0;
            }
         }

         if (constraint instanceof OrderConstraint) {
            OrderConstraint orderConstraint = (OrderConstraint)constraint;

            for(int j = 0; j < orderConstraint.getOrderedNodeCount(); ++j) {
               int node = orderConstraint.getOrderedNode(j);
               int layer = this.layerOf[node];
               if (state[layer] == 0) {
                  state[layer] = 1;
               } else if (state[layer] == 1) {
                  ++this.constraintCountPerLayer[layer];
                  state[layer] = 2;
               }
            }

            for(int j = 0; j < orderConstraint.getOrderedNodeCount(); ++j) {
               int node = orderConstraint.getOrderedNode(j);
               state[this.layerOf[node]] = 0;
            }
         }
      }

      // Arrays are sized from the first pass, and the counts become fill cursors for the second.
      for(i = 0; i < this.layerCount; ++i) {
         this.layerConstraints[i] = new LayoutConstraint[this.constraintCountPerLayer[i]];
         this.constraintCountPerLayer[i] = 0;
      }

      for(i = 0; i < this.constraintCount; ++i) {
         LayoutConstraint constraint = this.constraints[i];
         if (constraint instanceof DistanceConstraint) {
            DistanceConstraint dc = (DistanceConstraint)constraint;
            int conId = dc.getId();

            for(int j = 0; j < dc.getLeftCount(); ++j) {
               state[this.layerOf[dc.getLeftNode(j)]] = 1;
            }

            for(int j = 0; j < dc.getRightCount(); ++j) {
               int node = dc.getRightNode(j);
               int layer = this.layerOf[node];
               if (state[layer] == 1) {
                  state[layer] = 2;
                  // The copy is created once per layer, at the moment the layer qualifies.
                  this.layerConstraints[layer][this.constraintCountPerLayer[layer]] = new DistanceConstraint(conId);
               }
            }

            for(int j = 0; j < dc.getLeftCount(); ++j) {
               int node = dc.getLeftNode(j);
               int layer = this.layerOf[node];
               if (state[layer] == 2) {
                  ((DistanceConstraint)this.layerConstraints[layer][this.constraintCountPerLayer[layer]]).addLeftNode(node);
               }
            }

            for(int j = 0; j < dc.getRightCount(); ++j) {
               int node = dc.getRightNode(j);
               int layer = this.layerOf[node];
               if (state[layer] == 2) {
                  ((DistanceConstraint)this.layerConstraints[layer][this.constraintCountPerLayer[layer]]).addRightNode(node);
               }
            }

            // State is reset in the same loop that advances the cursor, so the cursor moves once
            // per layer even when the layer holds several left nodes.
            for(int j = 0; j < dc.getLeftCount(); ++j) {
               int node = dc.getLeftNode(j);
               int layer = this.layerOf[node];
               if (state[layer] == 2) {
                  ++this.constraintCountPerLayer[layer];
               }

               state[this.layerOf[node]] = 0;
            }

            for(int j = 0; j < dc.getRightCount(); ++j) {
               int node = dc.getRightNode(j);
               state[this.layerOf[node]] = 0;
            }
         }

         if (constraint instanceof ChainConstraint) {
            ChainConstraint chainConstraint = (ChainConstraint)constraint;
            int conId = chainConstraint.getId();

            for(int j = 0; j < chainConstraint.getChainNodeCount(); ++j) {
               int node = chainConstraint.getChainNode(j);
               int layer = this.layerOf[node];
               // For chain and order constraints a layer qualifies on its second node.
               if (state[layer] == 0) {
                  state[layer] = 1;
               } else if (state[layer] == 1) {
                  state[layer] = 2;
                  this.layerConstraints[layer][this.constraintCountPerLayer[layer]] = new ChainConstraint(conId);
               }
            }

            for(int j = 0; j < chainConstraint.getChainNodeCount(); ++j) {
               int node = chainConstraint.getChainNode(j);
               int layer = this.layerOf[node];
               if (state[layer] == 2) {
                  ((ChainConstraint)this.layerConstraints[layer][this.constraintCountPerLayer[layer]]).addChainNode(node);
               }
            }

            for(int j = 0; j < chainConstraint.getChainNodeCount(); ++j) {
               int node = chainConstraint.getChainNode(j);
               int layer = this.layerOf[node];
               if (state[layer] == 2) {
                  ++this.constraintCountPerLayer[layer];
               }

               state[this.layerOf[node]] = 0;
            }
         }

         if (constraint instanceof OrderConstraint) {
            OrderConstraint orderConstraint = (OrderConstraint)constraint;
            int conId = orderConstraint.getId();

            for(int j = 0; j < orderConstraint.getOrderedNodeCount(); ++j) {
               int node = orderConstraint.getOrderedNode(j);
               int layer = this.layerOf[node];
               if (state[layer] == 0) {
                  state[layer] = 1;
               } else if (state[layer] == 1) {
                  state[layer] = 2;
                  this.layerConstraints[layer][this.constraintCountPerLayer[layer]] = new OrderConstraint(conId);
               }
            }

            for(int j = 0; j < orderConstraint.getOrderedNodeCount(); ++j) {
               int node = orderConstraint.getOrderedNode(j);
               int layer = this.layerOf[node];
               if (state[layer] == 2) {
                  ((OrderConstraint)this.layerConstraints[layer][this.constraintCountPerLayer[layer]]).addOrderedNode(node);
               }
            }

            for(int j = 0; j < orderConstraint.getOrderedNodeCount(); ++j) {
               int node = orderConstraint.getOrderedNode(j);
               int layer = this.layerOf[node];
               if (state[layer] == 2) {
                  ++this.constraintCountPerLayer[layer];
               }

               state[this.layerOf[node]] = 0;
            }
         }
      }

   }

   /**
    * Lists the layers that hold a pinned vertex and gives every vertex of those layers, pinned or
    * not, a dense index, in two count-then-fill passes.
    */
   private void indexPinnedLayers() {
      this.layerHasPinned = new boolean[this.layerCount];

      int i;
      for(i = 0; i < this.layerCount; ++i) {
         this.layerHasPinned[i] = false;
      }

      for(i = 0; i < this.vertexCount; ++i) {
         if (this.isPinned[i]) {
            this.layerHasPinned[this.layerOf[i]] = true;
         }
      }

      this.pinnedLayerCount = 0;

      for(i = 0; i < this.layerCount; ++i) {
         if (this.layerHasPinned[i]) {
            ++this.pinnedLayerCount;
         }
      }

      this.pinnedLayers = new int[this.pinnedLayerCount];
      this.pinnedLayerCount = 0;

      for(i = 0; i < this.layerCount; ++i) {
         if (this.layerHasPinned[i]) {
            this.pinnedLayers[this.pinnedLayerCount++] = i;
         }
      }

      this.pinnedNodeCount = 0;

      // Selection is by layer, not by pin, so unpinned vertices of a pinned layer are included.
      for(i = 0; i < this.vertexCount; ++i) {
         if (this.layerHasPinned[this.layerOf[i]]) {
            ++this.pinnedNodeCount;
         }
      }

      this.pinnedNodes = new int[this.pinnedNodeCount];
      this.pinnedIndex = new int[this.vertexCount];
      this.pinnedNodeCount = 0;

      for(i = 0; i < this.vertexCount; ++i) {
         if (this.layerHasPinned[this.layerOf[i]]) {
            this.pinnedNodes[this.pinnedNodeCount] = i;
            this.pinnedIndex[i] = this.pinnedNodeCount++;
         }
      }

   }

   /**
    * Fills constraintIds. Without ownIdOnly, every vertex takes its list from
    * buildNodeConstraintLists. With it, each vertex below nodeCount gets its own index as its
    * single id, and each other vertex gets its own index only when it belongs to some constraint,
    * otherwise an empty list.
    */
   private void buildConstraintIds(boolean ownIdOnly) {
      this.buildNodeConstraintLists();
      this.constraintIds = new int[this.vertexCount][];

      for(int i = 0; i < this.nodeCount; ++i) {
         if (!ownIdOnly) {
            Vector list = this.nodeConstraintLists[i];
            int len = list.size();
            this.constraintIds[i] = new int[len];

            for(int j = 0; j < len; ++j) {
               this.constraintIds[i][j] = (Integer)list.elementAt(j);
            }
         } else {
            this.constraintIds[i] = new int[1];
            this.constraintIds[i][0] = i;
         }
      }

      for(int i = this.nodeCount; i < this.vertexCount; ++i) {
         Vector list = this.nodeConstraintLists[i];
         int len = list.size();
         if (!ownIdOnly || len <= 0) {
            this.constraintIds[i] = new int[len];

            for(int j = 0; j < len; ++j) {
               this.constraintIds[i][j] = (Integer)list.elementAt(j);
            }
         } else {
            this.constraintIds[i] = new int[1];
            this.constraintIds[i][0] = i;
         }
      }

   }

   /**
    * Numbers constraint sides in constraint order. A distance constraint gives its left nodes one
    * id and its right nodes the next, a chain gives each node a fresh id, and straight edges give
    * all aligned nodes one shared id. Order constraints add nothing here. Example: a distance
    * constraint with left {4} and right {5, 6}, then a chain {7, 8}, gives 4→[0], 5 and 6→[1],
    * 7→[2] and 8→[3].
    */
   private void buildNodeConstraintLists() {
      this.nodeConstraintLists = new Vector[this.vertexCount];

      for(int i = 0; i < this.vertexCount; ++i) {
         this.nodeConstraintLists[i] = new Vector();
      }

      int conId = 0;

      int j;
      for(int i = 0; i < this.constraintCount; ++i) {
         LayoutConstraint constraint = this.constraints[i];
         if (constraint instanceof DistanceConstraint) {
            DistanceConstraint dc = (DistanceConstraint)constraint;

            for(j = 0; j < dc.getLeftCount(); ++j) {
               this.nodeConstraintLists[dc.getLeftNode(j)].addElement(new Integer(conId));
            }

            ++conId;

            for(j = 0; j < dc.getRightCount(); ++j) {
               this.nodeConstraintLists[dc.getRightNode(j)].addElement(new Integer(conId));
            }

            ++conId;
         }

         if (constraint instanceof ChainConstraint) {
            ChainConstraint chainConstraint = (ChainConstraint)constraint;

            for(j = 0; j < chainConstraint.getChainNodeCount(); ++j) {
               this.nodeConstraintLists[chainConstraint.getChainNode(j)].addElement(new Integer(conId++));
            }
         }

         if (constraint instanceof StraightEdgesConstraint) {
            StraightEdgesConstraint straightEdges = (StraightEdgesConstraint)constraint;

            for(j = 0; j < straightEdges.getAlignedNodeCount(); ++j) {
               this.nodeConstraintLists[straightEdges.getAlignedNode(j)].addElement(new Integer(conId));
            }

            ++conId;
         }
      }

   }

   /**
    * Two passes, count then fill. Ids are indexes into constraints, a different numbering from
    * buildNodeConstraintLists. A node named twice in one constraint is listed twice.
    */
   private void buildOrderingIndex() {
      this.orderingIds = new int[this.vertexCount][];
      int[] counts = new int[this.vertexCount];

      int i;
      for(i = 0; i < this.vertexCount; ++i) {
         counts[i] = 0;
      }

      for(i = 0; i < this.constraintCount; ++i) {
         if (this.constraints[i] instanceof OrderConstraint) {
            OrderConstraint orderConstraint = (OrderConstraint)this.constraints[i];

            for(int j = 0; j < orderConstraint.getOrderedNodeCount(); ++j) {
               ++counts[orderConstraint.getOrderedNode(j)];
            }
         }
      }

      for(i = 0; i < this.vertexCount; ++i) {
         this.orderingIds[i] = new int[counts[i]];
      }

      for(i = 0; i < this.vertexCount; ++i) {
         counts[i] = 0;
      }

      for(i = 0; i < this.constraintCount; ++i) {
         if (this.constraints[i] instanceof OrderConstraint) {
            OrderConstraint orderConstraint = (OrderConstraint)this.constraints[i];

            for(int j = 0; j < orderConstraint.getOrderedNodeCount(); ++j) {
               int node = orderConstraint.getOrderedNode(j);
               this.orderingIds[node][counts[node]++] = i;
            }
         }
      }

   }

   /**
    * Reorders one pinned layer with ConstraintOrderer, using only that layer's projected
    * constraints. Unpinned layers are left untouched.
    */
   private void reorderLayerByConstraints(int layer) {
      if (this.layerHasPinned[layer]) {
         int[][] localIndex = new int[1][];
         int[] nodesOfLayer = this.layerNodes[layer];
         localIndex[0] = new int[nodesOfLayer.length];

         int i;
         for(i = 0; i < nodesOfLayer.length; ++i) {
            // The single local layer lists the vertices by their fixed indexInLayer slots, which
            // are a permutation of 0 to len - 1.
            localIndex[0][i] = this.indexInLayer[nodesOfLayer[i]];
         }

         int[] ranks = new int[nodesOfLayer.length];
         List list = new Vector();

         for(i = 0; i < this.constraintCountPerLayer[layer]; ++i) {
            list.add(this.layerConstraints[layer][i]);
         }

         (new ConstraintOrderer(nodesOfLayer.length, localIndex, list, this.indexInLayer, ranks)).computeOrder();
         int[] sorted = new int[nodesOfLayer.length];

         for(i = 0; i < nodesOfLayer.length; ++i) {
            int node = nodesOfLayer[i];
            // ranks is indexed by indexInLayer slot, and each rank gives the vertex's new slot.
            sorted[ranks[this.indexInLayer[node]]] = node;
         }

         this.layerNodes[layer] = sorted;
         // The positions are not rewritten to the new order; enforceSpacing receives them in the
         // new slot order.
         this.enforceSpacing(layer, 10.0D);
      }
   }

   /**
    * Orders all pinned layers together against every constraint, using the dense pinned numbering.
    * The layer arrays are sorted by rank while the positions themselves are kept, then each pinned
    * layer goes through enforceSpacing.
    */
   private void solvePinnedLayers() {
      int[][] pinnedLayerNodes = new int[this.pinnedLayerCount][];

      int i;
      for(i = 0; i < this.pinnedLayerCount; ++i) {
         int[] nodesOfLayer = this.layerNodes[this.pinnedLayers[i]];
         pinnedLayerNodes[i] = new int[nodesOfLayer.length];

         for(int j = 0; j < nodesOfLayer.length; ++j) {
            // Each pinned layer is described to the orderer in pinned indexes rather than vertex
            // ids.
            pinnedLayerNodes[i][j] = this.pinnedIndex[nodesOfLayer[j]];
         }
      }

      double[] savedPos = new double[this.pinnedNodeCount];
      int[] ranks = new int[this.pinnedNodeCount];
      List list = new Vector();

      for(i = 0; i < this.constraintCount; ++i) {
         list.add(this.constraints[i]);
      }

      (new ConstraintOrderer(this.pinnedNodeCount, pinnedLayerNodes, list, this.pinnedIndex, ranks)).computeOrder();

      // Ranks temporarily replace positions, so the usual sort by position orders each layer by
      // rank.
      for(i = 0; i < this.pinnedNodeCount; ++i) {
         savedPos[i] = this.positions[this.pinnedNodes[i]];
         this.positions[this.pinnedNodes[i]] = (double)ranks[i];
      }

      for(i = 0; i < this.pinnedLayerCount; ++i) {
         int layer = this.pinnedLayers[i];
         this.coordinateUtil.sortByKey(this.layerNodes[layer].length, this.layerNodes[layer], this.positions);
      }

      // The saved positions must be restored before anything else reads positions, or later passes
      // would treat ranks as coordinates.
      for(i = 0; i < this.pinnedNodeCount; ++i) {
         this.positions[this.pinnedNodes[i]] = savedPos[i];
      }

      for(i = 0; i < this.pinnedLayerCount; ++i) {
         this.enforceSpacing(this.pinnedLayers[i], 10.0D);
      }

   }

   /**
    * Builds a first placement. Each pair of neighbours in a layer gets a gap of 10, each edge adds
    * a (x_s - x_t)^2 term, and after the solve everything shifts so the smallest position is 10.
    */
   private void initialPlacement() {
      // There are vertexCount - layerCount neighbouring pairs, at most vertexCount - 1 because
      // layerCount is at least 1.
      int[] baseFrom = new int[this.vertexCount - 1];
      int[] baseTo = new int[this.vertexCount - 1];
      double[] baseW = new double[this.vertexCount - 1];
      int baseCount = 0;

      for(int i = 0; i < this.layerCount; ++i) {
         this.coordinateUtil.sortByKey(this.layerNodes[i].length, this.layerNodes[i], this.positions);

         for(int j = 0; j < this.layerNodes[i].length - 1; ++j) {
            int a = this.layerNodes[i][j];
            int b = this.layerNodes[i][j + 1];
            baseFrom[baseCount] = a;
            baseTo[baseCount] = b;
            baseW[baseCount++] = 10.0D;
         }
      }

      double[] degree = new double[this.vertexCount];
      double[] zeroTerm = new double[this.vertexCount];
      int[] conFrom = new int[this.edgeCount];
      int[] conTo = new int[this.edgeCount];
      double[] conW = new double[this.edgeCount];

      for(int i = 0; i < this.vertexCount; ++i) {
         degree[i] = 0.0D;
         zeroTerm[i] = 0.0D;
      }

      int conCount = 0;

      // Edges add 1 to both diagonal entries and -2 to the pair, the expansion of (x_s - x_t)^2.
      for(int i = 0; i < this.edgeCount; ++i) {
         int s = this.edgeSources[i];
         int t = this.edgeTargets[i];
         ++degree[s];
         ++degree[t];
         conFrom[conCount] = s;
         conTo[conCount] = t;
         conW[conCount++] = -2.0D;
      }

      this.quadraticSolver.solveRefined(this.vertexCount, this.positions, conCount, conFrom, conTo, conW, degree, zeroTerm, baseCount, baseFrom, baseTo, baseW, 0.1D, 0.1D);
      double min = Double.MAX_VALUE;

      for(int i = 0; i < this.vertexCount; ++i) {
         min = Math.min(min, this.positions[i]);
      }

      for(int i = 0; i < this.vertexCount; ++i) {
         this.positions[i] -= min - 10.0D;
      }

   }

   /**
    * Averaging sweeps for scheme 1. After an initial placement and a constraint ordering of the
    * pinned layers, each iteration pulls every layer toward its neighbours' positions. A downward
    * sweep, an upward sweep and a second downward sweep from the middle layer each re-sort, space
    * and reorder every layer they touch.
    */
   private void averageSweep() {
      this.initialPlacement();
      this.solvePinnedLayers();
      // Counts vertices below nodeCount that are not virtual. With none, only the initial
      // placement and the pinned ordering take effect.
      int realNodeCount = this.nodeCount;
      int layersWithReal = 0;

      for(int i = 0; i < this.nodeCount; ++i) {
         if (this.isVirtual[i]) {
            --realNodeCount;
         }
      }

      if (realNodeCount != 0) {
         int layer;
         for(layer = 0; layer < this.layerCount; ++layer) {
            boolean hasReal = false;

            for(int k = 0; k < this.layerNodes[layer].length && !hasReal; ++k) {
               int node = this.layerNodes[layer][k];
               if (!this.isVirtual[node] && node < this.nodeCount) {
                  hasReal = true;
               }
            }

            if (hasReal) {
               ++layersWithReal;
            }
         }

         // Vertices without predecessors or without successors are ends.
         int endCount = 0;

         for(int i = 0; i < this.vertexCount; ++i) {
            if (this.predecessors[i].length == 0 || this.successors[i].length == 0) {
               ++endCount;
            }
         }

         // weightExp is vertexCount over the number of ends. Example: 20 vertices with 5 ends give
         // 4, which makes each vertex's own weight fade faster away from the starting layer.
         double weightExp = (double)this.vertexCount / (double)endCount;
         double ownWeightPower = 2.0D;
         double neighborWeightPower = 3.0D;
         // Every real vertex lies in some layer, so layersWithReal is at least 1 here. Example: 12
         // real vertices over 4 layers give 3 iterations.
         int iterations = realNodeCount / layersWithReal;

         for(int iteration = 0; iteration < iterations; ++iteration) {
            for(layer = 1; layer < this.layerCount; ++layer) {
               int len = this.layerNodes[layer].length;
               boolean[] moved = new boolean[len];
               // The vertex's own weight fades towards the bottom: prevFactor is 1 at layer 0 and 0
               // at the last layer. Example: 5 layers, layer 1 and weightExp 2 give 0.75^2 =
               // 0.5625. With a single layer none of the three sweeps runs, so layerCount - 1 is
               // never 0 here.
               double prevFactor = Math.pow(1.0D - (double)layer / (double)(this.layerCount - 1), weightExp);

               for(int k = 0; k < len; ++k) {
                  int node = this.layerNodes[layer][k];
                  int predCount = this.predecessors[node].length;
                  // The own weight is (predCount * prevFactor)^2, and each predecessor adds its
                  // successor count cubed. Virtual vertices skip the predecessor terms, so they
                  // keep their position whenever their own weight is positive.
                  double totalWeight = Math.pow((double)predCount * prevFactor, ownWeightPower);
                  // The vertex's own position enters the weighted mean with its own weight.
                  double totalPos = this.positions[node] * totalWeight;
                  if (!this.isVirtual[node]) {
                     for(int j = 0; j < predCount; ++j) {
                        int predecessor = this.predecessors[node][j];
                        double predWeight = Math.pow((double)this.successors[predecessor].length, neighborWeightPower);
                        totalPos += this.positions[predecessor] * predWeight;
                        totalWeight += predWeight;
                     }
                  }

                  // A vertex with no weight keeps both its slot and its position. A pinned vertex
                  // moves only halfway: at 10 with a mean of 20 it ends at 15.
                  if (totalWeight > 0.0D) {
                     moved[k] = true;
                     this.positions[node] = this.isPinned[node] ? (this.positions[node] + totalPos / totalWeight) / 2.0D : totalPos / totalWeight;
                  } else {
                     moved[k] = false;
                  }
               }

               // Only the vertices that moved are re-sorted, and only among the slots they already
               // held. Example: slots x, y, z with y unmoved leave y in place and sort x and z
               // between slots 0 and 2.
               int[] kept = new int[len];
               int keptCount = 0;

               for(int k = 0; k < len; ++k) {
                  if (moved[k]) {
                     kept[keptCount++] = this.layerNodes[layer][k];
                  }
               }

               this.coordinateUtil.sortByKey(keptCount, kept, this.positions);
               int next = 0;

               for(int k = 0; k < len; ++k) {
                  if (moved[k]) {
                     this.layerNodes[layer][k] = kept[next++];
                  }
               }

               // Spacing, crossing swaps against predecessors and the constraint reorder run after
               // each layer, so the next layer averages against settled positions.
               this.enforceSpacing(layer, 10.0D);
               this.sortLayerUpward(layer);
               this.reorderLayerByConstraints(layer);
            }

            // The upward sweep mirrors the downward one, averaging successors with their
            // predecessor counts cubed as weights.
            for(layer = this.layerCount - 2; layer > -1; --layer) {
               int len = this.layerNodes[layer].length;
               boolean[] moved = new boolean[len];
               // The own-weight factor is 0 at layer 0 and 1 at the last layer.
               double nextFactor = Math.pow((double)layer / (double)(this.layerCount - 1), weightExp);

               for(int k = 0; k < len; ++k) {
                  int node = this.layerNodes[layer][k];
                  int succCount = this.successors[node].length;
                  double totalWeight = Math.pow((double)succCount * nextFactor, ownWeightPower);
                  double totalPos = this.positions[node] * totalWeight;
                  if (!this.isVirtual[node]) {
                     for(int j = 0; j < succCount; ++j) {
                        int successor = this.successors[node][j];
                        double succWeight = Math.pow((double)this.predecessors[successor].length, neighborWeightPower);
                        totalPos += this.positions[successor] * succWeight;
                        totalWeight += succWeight;
                     }
                  }

                  if (totalWeight > 0.0D) {
                     moved[k] = true;
                     this.positions[node] = this.isPinned[node] ? (this.positions[node] + totalPos / totalWeight) / 2.0D : totalPos / totalWeight;
                  } else {
                     moved[k] = false;
                  }
               }

               int[] kept = new int[len];
               int keptCount = 0;

               for(int k = 0; k < len; ++k) {
                  if (moved[k]) {
                     kept[keptCount++] = this.layerNodes[layer][k];
                  }
               }

               this.coordinateUtil.sortByKey(keptCount, kept, this.positions);
               int next = 0;

               for(int k = 0; k < len; ++k) {
                  if (moved[k]) {
                     this.layerNodes[layer][k] = kept[next++];
                  }
               }

               this.enforceSpacing(layer, 10.0D);
               this.sortLayerDownward(layer);
               this.reorderLayerByConstraints(layer);
            }

            // The second downward sweep starts at the middle layer. Example: 5 layers start at
            // layer 3.
            for(layer = (this.layerCount + 1) / 2; layer < this.layerCount; ++layer) {
               int len = this.layerNodes[layer].length;
               boolean[] moved = new boolean[len];
               // Here the factor is 1 at the middle and 0 at the last layer. Example: 5 layers and
               // layer 3 give 2 - 1.5 = 0.5 before the exponent.
               double prevFactor = Math.pow(2.0D - 2.0D * (double)layer / (double)(this.layerCount - 1), weightExp);

               for(int k = 0; k < len; ++k) {
                  int node = this.layerNodes[layer][k];
                  int predCount = this.predecessors[node].length;
                  double totalWeight = Math.pow((double)predCount * prevFactor, ownWeightPower);
                  double totalPos = this.positions[node] * totalWeight;
                  if (!this.isVirtual[node]) {
                     for(int j = 0; j < predCount; ++j) {
                        int predecessor = this.predecessors[node][j];
                        double predWeight = Math.pow((double)this.successors[predecessor].length, neighborWeightPower);
                        totalPos += this.positions[predecessor] * predWeight;
                        totalWeight += predWeight;
                     }
                  }

                  if (totalWeight > 0.0D) {
                     moved[k] = true;
                     this.positions[node] = this.isPinned[node] ? (this.positions[node] + totalPos / totalWeight) / 2.0D : totalPos / totalWeight;
                  } else {
                     moved[k] = false;
                  }
               }

               int[] kept = new int[len];
               int keptCount = 0;

               for(int k = 0; k < len; ++k) {
                  if (moved[k]) {
                     kept[keptCount++] = this.layerNodes[layer][k];
                  }
               }

               this.coordinateUtil.sortByKey(keptCount, kept, this.positions);
               int next = 0;

               for(int k = 0; k < len; ++k) {
                  if (moved[k]) {
                     this.layerNodes[layer][k] = kept[next++];
                  }
               }

               this.enforceSpacing(layer, 10.0D);
               this.sortLayerUpward(layer);
               this.reorderLayerByConstraints(layer);
            }

            // Each iteration ends with the pinned layers reordered by constraints and a two-way
            // crossing sort.
            this.solvePinnedLayers();
            this.sortLayersBothDirections();
         }

      }
   }

   /**
    * Builds undirected adjacency over any node and edge lists, so it serves both the block graph
    * and the vertex graph. Self-loops are skipped, parallel edges give repeated entries, and the
    * result overwrites neighbors.
    */
   private void buildNeighbors(int nodeCount, int edgeCount, int[] src, int[] tgt) {
      this.neighbors = new int[nodeCount][];
      int[] cnt = new int[nodeCount];

      int i;
      for(i = 0; i < nodeCount; ++i) {
         cnt[i] = 0;
      }

      for(i = 0; i < edgeCount; ++i) {
         if (src[i] != tgt[i]) {
            ++cnt[src[i]];
            ++cnt[tgt[i]];
         }
      }

      for(i = 0; i < nodeCount; ++i) {
         this.neighbors[i] = new int[cnt[i]];
      }

      for(i = 0; i < nodeCount; ++i) {
         cnt[i] = 0;
      }

      for(i = 0; i < edgeCount; ++i) {
         if (src[i] != tgt[i]) {
            this.neighbors[src[i]][cnt[src[i]]++] = tgt[i];
            this.neighbors[tgt[i]][cnt[tgt[i]]++] = src[i];
         }
      }

   }

   /**
    * Count-then-fill successor lists. Self-loops are skipped, parallel edges repeat, and entries
    * follow edge order.
    */
   private void buildSuccessors() {
      this.successors = new int[this.vertexCount][];
      int[] cnt = new int[this.vertexCount];

      int i;
      for(i = 0; i < this.vertexCount; ++i) {
         cnt[i] = 0;
      }

      for(i = 0; i < this.edgeCount; ++i) {
         if (this.edgeSources[i] != this.edgeTargets[i]) {
            ++cnt[this.edgeSources[i]];
         }
      }

      for(i = 0; i < this.vertexCount; ++i) {
         this.successors[i] = new int[cnt[i]];
      }

      for(i = 0; i < this.vertexCount; ++i) {
         cnt[i] = 0;
      }

      for(i = 0; i < this.edgeCount; ++i) {
         if (this.edgeSources[i] != this.edgeTargets[i]) {
            this.successors[this.edgeSources[i]][cnt[this.edgeSources[i]]++] = this.edgeTargets[i];
         }
      }

   }

   /**
    * Count-then-fill predecessor lists, with the same rules as buildSuccessors.
    */
   private void buildPredecessors() {
      this.predecessors = new int[this.vertexCount][];
      int[] cnt = new int[this.vertexCount];

      int i;
      for(i = 0; i < this.vertexCount; ++i) {
         cnt[i] = 0;
      }

      for(i = 0; i < this.edgeCount; ++i) {
         if (this.edgeSources[i] != this.edgeTargets[i]) {
            ++cnt[this.edgeTargets[i]];
         }
      }

      for(i = 0; i < this.vertexCount; ++i) {
         this.predecessors[i] = new int[cnt[i]];
      }

      for(i = 0; i < this.vertexCount; ++i) {
         cnt[i] = 0;
      }

      for(i = 0; i < this.edgeCount; ++i) {
         if (this.edgeSources[i] != this.edgeTargets[i]) {
            this.predecessors[this.edgeTargets[i]][cnt[this.edgeTargets[i]]++] = this.edgeSources[i];
         }
      }

   }

   /**
    * Groups vertices by layer. Within a layer the order is by increasing vertex index, and
    * indexInLayer records each vertex's slot in that order.
    */
   private void buildLayers() {
      this.layerCount = 0;

      int i;
      for(i = 0; i < this.vertexCount; ++i) {
         this.layerCount = Math.max(this.layerCount, this.layerOf[i]);
      }

      // layerCount is at least 1, even for an empty graph, which keeps the divisions by layerCount
      // elsewhere defined.
      ++this.layerCount;
      this.indexInLayer = new int[this.vertexCount];
      this.layerNodes = new int[this.layerCount][];
      int[] cnt = new int[this.layerCount];

      for(i = 0; i < this.layerCount; ++i) {
         cnt[i] = 0;
      }

      for(i = 0; i < this.vertexCount; ++i) {
         // A layer that no vertex uses gets an empty array.
         this.indexInLayer[i] = cnt[this.layerOf[i]]++;
      }

      for(i = 0; i < this.layerCount; ++i) {
         this.layerNodes[i] = new int[cnt[i]];
      }

      for(i = 0; i < this.layerCount; ++i) {
         cnt[i] = 0;
      }

      for(i = 0; i < this.vertexCount; ++i) {
         int layer = this.layerOf[i];
         this.layerNodes[layer][cnt[layer]++] = i;
      }

   }

   /**
    * Turns the layer orders into final coordinates. Vertices of one alignment share one variable
    * through union-find. Each distance constraint gets an extra variable at index vertexCount + i,
    * with its left nodes to the left and its right nodes to the right. Edges pull their ends
    * together. Finally everything shifts so the minimum is margin.
    */
   private void assignCoordinates(double margin, double nodeSpacing, double edgeSpacing) {
      // Vertex indexes and separation variables share one union-find array. Only vertex indexes
      // are joined, so each separation variable stays its own group.
      int[] parent = new int[this.vertexCount + this.separationCount];

      int i;
      for(i = 0; i < this.vertexCount + this.separationCount; ++i) {
         parent[i] = i;
      }

      // nodes of one alignment share a single coordinate
      for(i = 0; i < this.alignmentCount; ++i) {
         StraightEdgesConstraint sec = this.alignments[i];
         int rootI = this.findRoot(sec.getAlignedNode(0), parent);

         for(int k = 1; k < sec.getAlignedNodeCount(); ++k) {
            parent[this.findRoot(sec.getAlignedNode(k), parent)] = rootI;
         }
      }

      int[] remap = new int[this.vertexCount + this.separationCount];
      int groupCount = 0;

      // Groups are numbered in order of their root's index, then every member takes its root's
      // number.
      for(i = 0; i < this.vertexCount + this.separationCount; ++i) {
         if (i == this.findRoot(i, parent)) {
            remap[i] = groupCount++;
         }
      }

      for(i = 0; i < this.vertexCount + this.separationCount; ++i) {
         remap[i] = remap[this.findRoot(i, parent)];
      }

      // Room for at most vertexCount - 1 neighbour pairs plus one pair for every side node of
      // every distance constraint.
      int totalCount = this.vertexCount - 1;

      for(i = 0; i < this.separationCount; ++i) {
         DistanceConstraint dc = this.separations[i];
         totalCount += dc.getLeftCount() + dc.getRightCount();
      }

      int[] extFrom = new int[totalCount];
      int[] extTo = new int[totalCount];
      double[] extW = new double[totalCount];
      int k = 0;

      for(i = 0; i < this.layerCount; ++i) {
         this.coordinateUtil.sortByKey(this.layerNodes[i].length, this.layerNodes[i], this.positions);

         for(int j = 0; j < this.layerNodes[i].length - 1; ++j) {
            int a = this.layerNodes[i][j];
            int b = this.layerNodes[i][j + 1];
            extFrom[k] = remap[a];
            extTo[k] = remap[b];
            // Neighbours in a layer get half of each one's (width + nodeSpacing), or edgeSpacing / 2
            // at or above nodeCount. Example: widths 40 and 20 with nodeSpacing 10 give 25 + 15 =
            // 40.
            double va = a < this.nodeCount ? (this.widths[a] + nodeSpacing) / 2.0D : edgeSpacing / 2.0D;
            double vb = b < this.nodeCount ? (this.widths[b] + nodeSpacing) / 2.0D : edgeSpacing / 2.0D;
            extW[k++] = va + vb;
         }
      }

      // Each side node gets a pair with the constraint's variable. A left node's gap is half its
      // width, and a right node's gap is half its width plus nodeSpacing. Example: left width 40
      // gives 20, and right width 30 with nodeSpacing 10 gives 25.
      for(i = 0; i < this.separationCount; ++i) {
         int u = remap[this.vertexCount + i];
         DistanceConstraint dc = this.separations[i];

         for(int j = 0; j < dc.getLeftCount(); ++j) {
            int group = remap[dc.getLeftNode(j)];
            extFrom[k] = group;
            extTo[k] = u;
            extW[k++] = this.widths[dc.getLeftNode(j)] / 2.0D;
         }

         for(int j = 0; j < dc.getRightCount(); ++j) {
            int group = remap[dc.getRightNode(j)];
            extFrom[k] = u;
            extTo[k] = group;
            extW[k++] = this.widths[dc.getRightNode(j)] / 2.0D + nodeSpacing;
         }
      }

      double[] groupPos = new double[groupCount];
      int[] groupSize = new int[groupCount];

      for(i = 0; i < groupCount; ++i) {
         groupSize[i] = 0;
      }

      // A group starts at the mean of its members' positions. Java zeroes the new array, so the
      // sums start at 0.
      for(i = 0; i < this.vertexCount; ++i) {
         int group = remap[i];
         groupPos[group] += this.positions[i];
         ++groupSize[group];
      }

      // A separation variable starts at the largest position among its left nodes, as a group of
      // size 1. It reads its first left node, so each distance constraint needs at least one left
      // node.
      for(i = 0; i < this.separationCount; ++i) {
         int group = remap[this.vertexCount + i];
         DistanceConstraint dc = this.separations[i];
         double maxPos = this.positions[dc.getLeftNode(0)];

         for(int l = 1; l < dc.getLeftCount(); ++l) {
            maxPos = Math.max(maxPos, this.positions[dc.getLeftNode(l)]);
         }

         groupPos[group] = maxPos;
         groupSize[group] = 1;
      }

      for(i = 0; i < groupCount; ++i) {
         groupPos[i] /= (double)groupSize[i];
      }

      double[] diagonal = new double[groupCount];
      double[] zeroTerm = new double[groupCount];
      int[] conFrom = new int[this.edgeCount];
      int[] conTo = new int[this.edgeCount];
      double[] conW = new double[this.edgeCount];

      for(i = 0; i < groupCount; ++i) {
         zeroTerm[i] = 0.0D;
         diagonal[i] = 0.0D;
      }

      int conCount = 0;

      // Edges inside one group are skipped. Other edges weigh the square of the two groups'
      // combined size: groups of 1 and 2 give 9, added to both diagonal entries, and -18 for the
      // pair.
      for(i = 0; i < this.edgeCount; ++i) {
         int f = remap[this.edgeSources[i]];
         int t = remap[this.edgeTargets[i]];
         if (f != t) {
            double weight = (double)((groupSize[f] + groupSize[t]) * (groupSize[f] + groupSize[t]));
            diagonal[f] += weight;
            diagonal[t] += weight;
            conFrom[conCount] = f;
            conTo[conCount] = t;
            conW[conCount++] = -2.0D * weight;
         }
      }

      // Both tolerances are margin / 100.
      this.quadraticSolver.solveRefined(groupCount, groupPos, conCount, conFrom, conTo, conW, diagonal, zeroTerm, k, extFrom, extTo, extW, margin / 100.0D, margin / 100.0D);

      // Every vertex takes its group's solved value, so aligned vertices end at the same
      // coordinate.
      for(i = 0; i < this.vertexCount; ++i) {
         this.positions[i] = groupPos[remap[i]];
      }

      double min = Double.MAX_VALUE;

      for(i = 0; i < this.vertexCount; ++i) {
         min = Math.min(min, this.positions[i]);
      }

      for(i = 0; i < this.vertexCount; ++i) {
         // Puts the minimum at margin.
         this.positions[i] -= min - margin;
      }

   }

   /**
    * Finds the root by following parent links, then points every node on the path straight at the
    * root so later lookups are shorter.
    */
   private int findRoot(int node, int[] parent) {
      int root;
      for(root = parent[node]; root != parent[root]; root = parent[root]) {
      }

      while(node != root) {
         int next = parent[node];
         parent[node] = root;
         node = next;
      }

      return root;
   }

   /**
    * Copies one layer's positions in slot order, gives every slot the same spacing, and writes
    * poolAdjacent's result back by slot. The layer array must already be in the intended order.
    */
   private void enforceSpacing(int layer, double spacing) {
      int len = this.layerNodes[layer].length;
      double[] spacings = new double[len];
      double[] current = new double[len];
      double[] result = new double[len];

      for(int i = 0; i < len; ++i) {
         spacings[i] = spacing;
         current[i] = this.positions[this.layerNodes[layer][i]];
      }

      CompactionSolver.poolAdjacent(len, spacings, current, result);

      for(int i = 0; i < len; ++i) {
         this.positions[this.layerNodes[layer][i]] = result[i];
      }

   }
}
