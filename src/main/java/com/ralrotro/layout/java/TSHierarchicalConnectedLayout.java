package com.ralrotro.layout.java;

import com.ralrotro.drawing.TSDEdge;
import com.ralrotro.drawing.TSDGraph;
import com.ralrotro.drawing.TSDNode;
import com.ralrotro.graph.TSGraphObject;
import com.ralrotro.layout.java.hierarchical.ChainConstraint;
import com.ralrotro.layout.java.hierarchical.DistanceConstraint;
import com.ralrotro.layout.java.hierarchical.HierarchicalSolver;
import com.ralrotro.layout.java.hierarchical.LevelGroupConstraint;
import com.ralrotro.layout.java.hierarchical.NodeLevelRange;
import com.ralrotro.layout.java.hierarchical.OrderConstraint;
import com.ralrotro.layout.java.hierarchical.StraightEdgesConstraint;
import com.ralrotro.layout.java.property.TSIntLayoutProperty;
import com.ralrotro.layout.java.property.TSLayoutConstraintProperty;
import com.ralrotro.layout.java.property.TSTailorProperties;
import com.ralrotro.layout.java.property.hierarchical.TSBottomToTopOrderConstraint;
import com.ralrotro.layout.java.property.hierarchical.TSGroupsBottomToTopOrderConstraint;
import com.ralrotro.layout.java.property.hierarchical.TSGroupsLeftToRightOrderConstraint;
import com.ralrotro.layout.java.property.hierarchical.TSHigherNumberLevelConstraint;
import com.ralrotro.layout.java.property.hierarchical.TSLeftToRightOrderConstraint;
import com.ralrotro.layout.java.property.hierarchical.TSLevelConstraint;
import com.ralrotro.layout.java.property.hierarchical.TSLevelRangeConstraint;
import com.ralrotro.layout.java.property.hierarchical.TSOrderConstraint;
import com.ralrotro.layout.java.property.hierarchical.TSSameLevelConstraint;
import com.ralrotro.layout.java.property.hierarchical.TSStraightEdgesOrderConstraint;
import com.ralrotro.layout.java.routing.HierarchicalLayoutRouter;
import com.ralrotro.layout.java.routing.RoutingUtils;
import com.ralrotro.layout.property.TSBaseIntLayoutProperty;
import com.ralrotro.layout.property.TSHasOneNodeListConstraint;
import com.ralrotro.layout.property.TSHasTwoNodeListsConstraint;
import com.ralrotro.layout.property.TSProperties;
import com.ralrotro.util.TSPoint;

import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;

/**
  * Hierarchical layout algorithm.
 */
class TSHierarchicalConnectedLayout extends TSConnectedLayout
    {


    //~ Instance fields ------------------------------------------------------------------------------------------------

    /** The flag to determine whether to straighten edges. */
    private int straightenEdges;

    /** The flag to determine whether loops are drawn downward. */
    private int loopsDownward;

    /** The constant spacing passed to the solver. */
    private double constantNodeSpacing;

    /** The edge spacing passed to the solver. */
    private double edgeSpacing;

    /** The constant level spacing passed to the solver. */
    private double constantLevelSpacing;

    /** The proportional level spacing passed to the solver. */
    private double proportionalLevelSpacing;

    /** Level alignment passed to the solver in solver representation. */
    private int levelAlignment;

    /** 1 where empty levels are not allowed, 0 where they are. */
    private int noEmptyLevels;

    /** Node level numbers computed by the solver. */
    private int[] nodeLevels;

    /** A flag to determine whether the levels go from left to right. */
    private boolean leftToRight;

    /** A flag to determine whether the levels go from top to bottom. */
    private boolean topToBottom;

    /** The saved node utility objects for restoration. */
    private Object[] savedNodeObjects;

    /** The saved edge utility objects for restoration. */
    private Object[] savedEdgeObjects;

    // Container vectors for constraints

    /** The level group constraints. */
    private Vector levelGroups;
    /** The node level range constraints. */
    private Vector nodeLevelRanges;
    /** The level distance constraints. */
    private Vector distanceConstraints;
    /** The node level range constraints to maintain order with level orientation. */
    private Vector orderNodeRanges;
    /** The level distance constraints to maintain order with level orientation. */
    private Vector reverseDistanceConstraints;
    /** The grouped order constraints maintaining order with level orientation. */
    private Vector orderNodeGroups;
    /** The simple order constraints. */
    private Vector orderConstraints;
    /** The grouped order constraints maintaining order with 90 rotated level orientation. */
    private Vector groupOrderConstraints;
    /** The straight edge constraints. */
    private Vector straightEdgeConstraints;

    // Temporary pointers to arrays some constraints which are used during
    // application.

    /** The array of level group constraints . */
    private LevelGroupConstraint[] levelGroupArray;

    /** The array of node level range constraints. */
    private NodeLevelRange[] nodeLevelRangeArray;

    /** The array of level distance constraints. */
    private DistanceConstraint[] distanceConstraintArray;

    /** The array of node level range constraints to maintain order with level orientation. */
    private NodeLevelRange[] orderNodeRangeArray;

    /** The array of level distance constraints to maintain order with level orientation. */
    private DistanceConstraint[] reverseDistanceArray;

    /** The array of grouped order constraints. */
    private ChainConstraint[] orderNodeGroupArray;

    /** The array of simple order constraints. */
    private OrderConstraint[] orderConstraintArray;

    /** The array of grouped order constraints maintaining order with 90 rotated level orientation. */
    private DistanceConstraint[] groupOrderArray;

    /** The array of straight edge constraints. */
    private StraightEdgesConstraint[] straightEdgeArray;

    // Current indices of arrays being used during application.

    /** The current index of level group constraints. */
    private int levelGroupIndex;

    /** The current index of node level range constraints. */
    private int nodeLevelRangeIndex;

    /** The current index of level distance constraints. */
    private int distanceConstraintIndex;

    /** The current index of node level range constraints to maintain order with level orientation. */
    private int orderNodeRangeIndex;

    /** The current index of level distance constraints to maintain order with level orientation. */
    private int reverseDistanceIndex;

    /** The current index of grouped order constraints. */
    private int orderNodeGroupIndex;

    /** The current index of simple order constraints. */
    private int orderConstraintIndex;

    /** The current index of grouped order constraints maintaining order with 90 rotated level orientation. */
    private int groupOrderIndex;

    /** The current index of straight edge constraints. */
    private int straightEdgeIndex;

    //~ Methods --------------------------------------------------------------------------------------------------------

    /**
     * Lays out the incremental subgraph of graph.
     *
     *
     * @param graph <code>TSDGraph</code> the graph to lay out.
     *
     */
    void hierarchicalLayout( TSDGraph graph )
{
 
// A null or empty layout graph leaves everything untouched: no positions, no node levels and no
// fulfilled flags are written.
if ( layoutGraph != null && layoutGraph.numberOfNodes(  ) > 0 )
        {
// Read the properties.

boolean incremental = isIncrementalWithinComponent(  );
 int levelOrientation = getLevelOrientation(  );
 getConstantNodeSpacing(  );
 double propNodeSpacing = getProportionalNodeSpacing(  );

// Both flags must be set before readLayoutProperties and collectConstraints run. Those read
// topToBottom and leftToRight respectively.
computeVerticalFlag(  );
 computeTopToBottomFlag(  );

// Get an array representation for the graph's node bounds and edges.

final int numNodes = layoutGraph.numberOfNodes(  );
 final int numEdges = layoutGraph.numberOfEdges(  );
 double[] x = new double[numNodes];
 double[] y = new double[numNodes];
 double[] w = new double[numNodes];
 double[] h = new double[numNodes];
 int[] source = new int[numEdges];
 int[] target = new int[numEdges];

getArrayRepresentation( layoutGraph, x, y, w, h, source, target );

// Create our solver!

HierarchicalSolver solver = new HierarchicalSolver(  );
 // One point array per edge. getEdgePoints fills it in incremental mode and the solver fills it
 // otherwise.
 TSPoint[][] edgePoints = new TSPoint[numEdges][];

final int levelDir;
 final int nodeDir;

// Orientation 1 gives (0, 0), 0 gives (0, 1), 2 gives (1, 1) and any other value gives (1, 0). So
// nodeDir is 0 exactly when computeVerticalFlag sets leftToRight.
if ( levelOrientation == 1 )
        {
levelDir = 0;
 nodeDir = 0;
 }
 else if ( levelOrientation == 0 )
        {
levelDir = 0;
 nodeDir = 1;
 }
 else if ( levelOrientation == 2 )
        {
levelDir = 1;
 nodeDir = 1;
 }
 else
        {
levelDir = 1;
 nodeDir = 0;
 }

// Each row is x, y, width, height, and the solver updates rows in place.
double[][] nodeBounds = new double[numNodes][];

        for( int i = 0; i < numNodes; i++ ) nodeBounds[ i ] = new double[ 4 ];
        for( int i = 0; i < numNodes; i++ )
        {
nodeBounds[i][0] = x[i];
 nodeBounds[i][1] = y[i];
 nodeBounds[i][2] = w[i];
 nodeBounds[i][3] = h[i];

// Adjust dimensions for node spacing.

if ( nodeDir == 0 )
            {
// Only the size along nodeDir grows, by the proportional spacing on both sides: a width of 40 with
// spacing 0.25 becomes 40 * 1.5 = 60. The enlarged size feeds only the solver, since just x and y
// are copied back later.
nodeBounds[i][2] *= ( 1 + 2 * propNodeSpacing );
 }
 else
            {
nodeBounds[i][3] *= ( 1 + 2 * propNodeSpacing );
 }
        }

// Each row holds the source and target node indices of one edge.
int[][] edgeEnds = new int[numEdges][];

        for( int i = 0; i < numEdges; i++ ) edgeEnds[ i ] = new int[ 2 ];
        for( int i = 0; i < numEdges; i++ )
        {
edgeEnds[i][0] = source[i];
 edgeEnds[i][1] = target[i];
        }

// Sets the spacing, alignment and flag fields used by every solve call, including the two inside
// layoutNewNodes.
readLayoutProperties(  );
 // Must run before either solve, since both read the constraint arrays built here.
 collectConstraints(  );

// Filled by the solver in either branch and read by applyNodeLevels.
nodeLevels = new int[numNodes];

boolean[] fixed = new boolean[numNodes];

if ( incremental )
            {
getEdgePoints( layoutGraph, edgePoints );

int[] isNewNode = new int[numNodes];

getNewNodeFlags( layoutGraph, isNewNode );

for( int i = 0; i < numNodes; ++i )
                {
// fixed is true where getNewNodeFlags reported zero. This same array is what layoutNewNodes
// receives as its isNew argument.
fixed[i] = isNewNode[i] == 0;
 }

// Layout the new nodes using the existing graph portion as the grid.

layoutNewNodes( levelDir, nodeDir, nodeBounds, edgeEnds, edgePoints, fixed );
 }
 else
            {
        // A fresh boolean array is already false, so no node is held in the full solve.
        for( int i = 0; i < numNodes; i++ ) fixed[ i ] = false;

// The solver writes positions into nodeBounds, edge points into edgePoints and levels into nodeLevels.
solver.solve( 1,

                              levelDir,
                              nodeDir,
                              straightenEdges,
                              loopsDownward,
                              constantNodeSpacing,
                              edgeSpacing,
                              constantLevelSpacing,
                              proportionalLevelSpacing,
                              levelAlignment,
                              nodeBounds, fixed, edgeEnds, edgePoints,
                              noEmptyLevels,
                              levelGroupArray,
                              nodeLevelRangeArray,
                              distanceConstraintArray,
                              orderNodeRangeArray,
                              reverseDistanceArray,
                              orderNodeGroupArray,
                              orderConstraintArray,
                              straightEdgeArray,
                              groupOrderArray,

// The output arrays follow

nodeLevels );
 }

// Apply constraint results including the node levels.

applyConstraintResults(  );
 // Both steps read solver output, so they must follow the solve: isSatisfied on the constraint
 // arrays and nodeLevels.
 applyNodeLevels(  );

        // Only positions are read back from nodeBounds. Widths and heights keep the node sizes from before
        // the spacing adjustment.
        for( int i = 0; i < numNodes; i++ )
        {
x[i] = nodeBounds[i][0];
 y[i] = nodeBounds[i][1];
        }

setNodePositions( x, y );

// The orthogonal router computes its own routes for the edges between two nodes and leaves the
// self-loops without bends; those take their edge points in edgePoints, their ends put on the node's border
// level with their first and last bends. The other path uses the edge points in edgePoints for all edges.
if ( isOrthogonalRouting(  ) )
            {
// Figure out the orthogonally routed edges.

( new HierarchicalLayoutRouter( layoutGraph ) ).layoutGraph(  );

int j = 0;
        for( Iterator it = layoutGraph.edges(  ).iterator(  ); it.hasNext(  ); j++ )
        {
TSDEdge edge = ( TSDEdge )it.next(  );
 int s = source[j];

if ( s == target[j] )
            {
edge.discardAllPathNodes(  );
        for( int k = 0; k < edgePoints[j].length; k++ ) edge.addLocalPathNode( edge.getTargetEdge(  ), edgePoints[j][k] );
 TSPoint last = edgePoints[j][edgePoints[j].length - 1];

RoutingUtils.setConnectorOffset( Math.max( -w[s] / 2, Math.min( w[s] / 2, edgePoints[j][0].getX(  ) - x[s] ) ),
                                 Math.max( -h[s] / 2, Math.min( h[s] / 2, edgePoints[j][0].getY(  ) - y[s] ) ), true, edge );
 RoutingUtils.setConnectorOffset( Math.max( -w[s] / 2, Math.min( w[s] / 2, last.getX(  ) - x[s] ) ),
                                  Math.max( -h[s] / 2, Math.min( h[s] / 2, last.getY(  ) - y[s] ) ), false, edge );
 }
        }
 }
 else
            {
// Route the edges along the edge points computed by the solver.

routeEdges( layoutGraph, edgePoints );
 clipEdges(  );
 }
        }
    }

    //--------------------------------------------------------------------------

    /**
     *  Reads the required properties from the layout graph.
     */
    private void readLayoutProperties(  )
    {

// Straighten edges.
straightenEdges = TSProperties.getValue( layoutGraph, TSTailorProperties.HIERARCHICAL_STRAIGHTEN_EDGES ) ? 1 : 0;

// Loops downward.
loopsDownward = TSProperties.getValue( layoutGraph, TSTailorProperties.HIERARCHICAL_LOOPS_DOWNWARD ) ? 1 : 0;

// Constant node spacing.
constantNodeSpacing = 2.0 *
                              getConstantNodeSpacing(  );

// Edge spacing.
edgeSpacing = 2.0 * TSProperties.getValue( layoutGraph, TSTailorProperties.HIERARCHICAL_EDGE_SPACING );

// Constant and proportional level spacing.
constantLevelSpacing = 2.0 *
                               TSProperties.getValue( layoutGraph,
                                                    TSTailorProperties.HIERARCHICAL_CONSTANT_LEVEL_SPACING );

// Constant spacings reach the solver doubled, and this floor applies after doubling. A property
// value of 0.3 becomes 0.6 and then 1.0, while 10 becomes 20.
if ( constantLevelSpacing < 1.0 ) constantLevelSpacing = 1.0;

proportionalLevelSpacing = TSProperties.getValue( layoutGraph, TSTailorProperties.HIERARCHICAL_PROPORTIONAL_LEVEL_SPACING );

// Checked after the floor, so the -1.0 for both level spacings reaches the solver unchanged when
// variable spacing is on.
if ( TSProperties.getValue( layoutGraph, TSTailorProperties.HIERARCHICAL_VARIABLE_LEVEL_SPACING ) )
        {
constantLevelSpacing = -1.0;

proportionalLevelSpacing = -1.0;
 }

// Level alignment.
levelAlignment = TSProperties.getValue( layoutGraph, TSTailorProperties.HIERARCHICAL_LEVEL_ALIGNMENT );

// Unless the levels go from top to bottom, the alignment values 1 and 2
// are swapped for the solver.
if ( !topToBottom )
        {
// Depends on topToBottom, so computeTopToBottomFlag must run first. Values other than 1 and 2 pass
// through unchanged.
if ( levelAlignment == 1 )
            {
levelAlignment = 2;
 }
 else if ( levelAlignment == 2 )
            {
levelAlignment = 1;
 }
 }

// Allow empty levels.
noEmptyLevels = TSProperties.getValue( layoutGraph, TSTailorProperties.HIERARCHICAL_ALLOW_EMPTY_LEVELS ) ? 0 : 1;
 }


    //--------------------------------------------------------------------------

    /**
     *  Collects constraints on the layout graph into arrays in a format suitable
     *  for the hierarchical solver.
     *
     */
    private void collectConstraints(  )
    {

// Assign indices to the nodes of the main graph.
assignNodeIndices(  );

// Assign indices to the edges of the main graph.
 assignEdgeIndices(  );

// Container vectors for constraints
levelGroups = new Vector(  );
nodeLevelRanges = new Vector(  );
distanceConstraints = new Vector(  );
orderNodeRanges = new Vector(  );
reverseDistanceConstraints = new Vector(  );
orderNodeGroups = new Vector(  );
orderConstraints = new Vector(  );
groupOrderConstraints = new Vector(  );
straightEdgeConstraints = new Vector(  );

// Get the list of tailor nodes from the layout graph.
List tailors = null;
 // A graph without a tailor map yields zero-length arrays for every constraint kind, never null
 // ones.
 if ( layoutGraph.getTailorMap(  ) != null )
        {
tailors = layoutGraph.getTailorMap(  ).toList(  );
 }

if ( tailors != null )
        {
Iterator iter = tailors.iterator(  );
 while( iter.hasNext(  ) )
            {
Object obj = iter.next(  );
 // Tailors that are not layout constraints are skipped here and in applyConstraintResults alike.
 if ( !( obj instanceof TSLayoutConstraintProperty ) ) continue;
 TSLayoutConstraintProperty cp = ( TSLayoutConstraintProperty )obj;

// The first matching branch wins. This branch order, and the conditions inside each add method,
// are mirrored by applyConstraintResults and its set methods, so they must change together.
if ( ( cp instanceof TSLevelRangeConstraint ) ||
                     ( cp instanceof TSSameLevelConstraint ) )
                {
addLevelGroupConstraint( cp );
 }
 else if ( cp instanceof TSHigherNumberLevelConstraint )
                {
addHigherLevelConstraint( ( TSHigherNumberLevelConstraint )cp );
 }
 else if ( ( cp instanceof TSLeftToRightOrderConstraint ) ||
                          ( cp instanceof TSBottomToTopOrderConstraint ) )
                {
addOrderNodeConstraint( cp );
 }
 else if ( cp instanceof TSStraightEdgesOrderConstraint )
                {
addStraightEdgesConstraint( ( TSStraightEdgesOrderConstraint )cp );
 }
 else if ( ( cp instanceof TSGroupsLeftToRightOrderConstraint ) ||
                          ( cp instanceof TSGroupsBottomToTopOrderConstraint ) )
                {
addGroupsOrderConstraint( cp );
 }
 else if ( cp instanceof TSLevelConstraint )
                {
addLevelConstraint( ( TSLevelConstraint )cp );
 }
 else if ( cp instanceof TSOrderConstraint )
                {
addOrderConstraint( ( TSOrderConstraint )cp );
 }
 }
 }

// Now convert the vectors to arrays.

levelGroupArray = new LevelGroupConstraint[levelGroups.size(  )];
 levelGroups.toArray( levelGroupArray );

nodeLevelRangeArray = new NodeLevelRange[nodeLevelRanges.size(  )];
 nodeLevelRanges.toArray( nodeLevelRangeArray );

distanceConstraintArray = new DistanceConstraint[distanceConstraints.size(  )];
 distanceConstraints.toArray( distanceConstraintArray );

orderNodeRangeArray = new NodeLevelRange[orderNodeRanges.size(  )];
 orderNodeRanges.toArray( orderNodeRangeArray );

reverseDistanceArray = new DistanceConstraint[reverseDistanceConstraints.size(  )];
 reverseDistanceConstraints.toArray( reverseDistanceArray );

orderNodeGroupArray = new ChainConstraint[orderNodeGroups.size(  )];
 orderNodeGroups.toArray( orderNodeGroupArray );

orderConstraintArray = new OrderConstraint[orderConstraints.size(  )];
 orderConstraints.toArray( orderConstraintArray );

straightEdgeArray = new StraightEdgesConstraint[straightEdgeConstraints.size(  )];
 straightEdgeConstraints.toArray( straightEdgeArray );

groupOrderArray = new DistanceConstraint[groupOrderConstraints.size(  )];
 groupOrderConstraints.toArray( groupOrderArray );

// Restore node and edge utility objects.
restoreNodeUtilityObjects(  );
 restoreEdgeUtilityObjects(  );
 }


    //--------------------------------------------------------------------------

    /**
     *  Assigns indices to the nodes of the main graph as utility objects.
     *
     */
    private void assignNodeIndices(  )
    {
// Saves each node's utility object by iteration position, then replaces it with that position as
// an Integer.
int index = 0;

// Save the present node utility objects.
savedNodeObjects = new Object[layoutGraph.numberOfNodes(  )];
 Iterator nodes = layoutGraph.nodes(  ).iterator(  );
 while( nodes.hasNext(  ) )
        {
TSGraphObject node = ( TSDNode )nodes.next(  );
 savedNodeObjects[index] = node.getUtilityObject(  );

// Assign the index as the new node utility object.
node.setUtilityObject(  new Integer( index++ ) );
 }
 }


    //--------------------------------------------------------------------------

    /**
     *  Assigns indices to the edges of the main graph as utility objects.
     *
     */
    private void assignEdgeIndices(  )
    {
// Same scheme as assignNodeIndices, using edge positions in edges() iteration.
int index = 0;

// Save the present edge utility objects.
savedEdgeObjects = new Object[layoutGraph.numberOfEdges(  )];
 Iterator edges = layoutGraph.edges(  ).iterator(  );
 while( edges.hasNext(  ) )
        {
TSGraphObject edge = ( TSDEdge )edges.next(  );
 savedEdgeObjects[index] = edge.getUtilityObject(  );

// Assign the index as the new edge utility object.
edge.setUtilityObject(  new Integer( index++ ) );
 }
 }


    //--------------------------------------------------------------------------

    /**
     *  Restores node utility objects in the main graph.
     *
     */
    private void restoreNodeUtilityObjects(  )
    {
// Relies on nodes() giving the same order as in assignNodeIndices. A node added or removed in
// between would receive another node's saved object.
int index = 0;
 Iterator nodes = layoutGraph.nodes(  ).iterator(  );
 while( nodes.hasNext(  ) )
        {
(( TSGraphObject )nodes.next(  )).setUtilityObject( savedNodeObjects[index++] );
 }
 }


    //--------------------------------------------------------------------------

    /**
     *  Restores edge utility objects in the main graph.
     *
     */
    private void restoreEdgeUtilityObjects(  )
    {
// Relies on edges() giving the same order as in assignEdgeIndices.
int index = 0;
 Iterator edges = layoutGraph.edges(  ).iterator(  );
 while( edges.hasNext(  ) )
        {
(( TSGraphObject )edges.next(  )).setUtilityObject( savedEdgeObjects[index++] );
 }
 }


    //--------------------------------------------------------------------------

    /**
     *  Adds a level group constraint from a level range or same level
     *  constraint.  The constraint must be on nodes in layoutGraph.
     *
     *
     * @param cp <code>TSLayoutConstraintProperty</code> the source layout constraint.
     *
     */
    private void addLevelGroupConstraint( TSLayoutConstraintProperty cp )
    {
// A same level constraint keeps the default level range of 1. Listed nodes owned by another graph
// are dropped silently, and the constraint is added even if none remain.
List nodes = null;
 int levelRange = 1;
 int priority = 0;

if ( cp instanceof TSLevelRangeConstraint )
        {
TSLevelRangeConstraint lrc = ( TSLevelRangeConstraint )cp;

priority = lrc.getPriority(  );
 levelRange = lrc.getLevelRange(  );
 nodes = lrc.getList(  );
 }
 else if ( cp instanceof TSSameLevelConstraint )
        {
TSSameLevelConstraint slc = ( TSSameLevelConstraint )cp;

priority = slc.getPriority(  );
 nodes = slc.getList(  );
 }

// Nothing is added when neither type matched. setLevelRangeFulfilled tests the same null list, so
// the index stays aligned.
if ( nodes != null )
        {
LevelGroupConstraint lgc = new LevelGroupConstraint( priority );
 lgc.setLevelRange( levelRange );

Iterator iter = nodes.iterator(  );
 while( iter.hasNext(  ) )
            {
// The cast requires list elements to be TSDNode; anything else throws ClassCastException.
TSGraphObject obj = ( TSDNode )iter.next(  );

if ( obj.isOwned(  ) && obj.getOwner(  ) == layoutGraph )
                {
lgc.addNode( ( ( Integer )obj.getUtilityObject(  ) ).intValue(  ) );
 }
 }

levelGroups.addElement( lgc );
 }
 }


    //--------------------------------------------------------------------------

    /**
     *  Adds a level constraint from a level constraint.  The constraint must be
     *  on nodes in layoutGraph.
     *
     *
     * @param cp <code>TSLevelConstraint</code> the source layout constraint.
     *
     */
    private void addLevelConstraint( TSLevelConstraint cp )
    {
int priority = cp.getPriority(  );
 int constraintType = cp.getConstraintType(  );
 int level = cp.getLevel(  );

// Type 16 is handled like type 15 but with the level range forced to 1.
if ( constraintType == TSLevelConstraint.CONSTRAINT_IN_SAME_LEVEL )
        {
level = 1;
 }

if ( ( constraintType == TSLevelConstraint.CONSTRAINT_LEVEL_RANGE ) ||
                ( constraintType == TSLevelConstraint.CONSTRAINT_IN_SAME_LEVEL ) )
        {
// Add a level group constraint.

LevelGroupConstraint lgc = new LevelGroupConstraint( priority );

lgc.setLevelRange( level );

Iterator iter = cp.getList(  ).iterator(  );
 while( iter.hasNext(  ) )
            {
TSGraphObject obj = ( TSDNode )iter.next(  );

if ( obj.isOwned(  ) && obj.getOwner(  ) == layoutGraph )
                {
lgc.addNode( ( ( Integer )obj.getUtilityObject(  ) ).intValue(  ) );
 }
 }

levelGroups.addElement( lgc );
 }
 else if ( constraintType == TSLevelConstraint.CONSTRAINT_HIGHEST_LEVEL )
        {
// Type 4 puts every listed owned node in the first set and every other node of the graph in the
// second, with distance 0.
DistanceConstraint dc = new DistanceConstraint( priority );
 dc.setDistance( 0 );

// Indexed by utility index, which runs from 0 to numberOfNodes - 1 after assignNodeIndices.
boolean[] included = new boolean[layoutGraph.numberOfNodes(  )];

        for( int i = 0; i < layoutGraph.numberOfNodes(  ); i++ ) included[ i ] = false;

Iterator iter = cp.getList(  ).iterator(  );
 while( iter.hasNext(  ) )
            {
TSGraphObject obj = ( TSDNode )iter.next(  );

if ( obj.isOwned(  ) && obj.getOwner(  ) == layoutGraph )
                {
int nodeIndex = ( ( Integer )obj.getUtilityObject(  ) ).intValue(  );

dc.addFirstNode( nodeIndex );
 included[nodeIndex] = true;
 }
 }

iter =
                        layoutGraph.nodes(  ).iterator(  );
 while( iter.hasNext(  ) )
            {
TSGraphObject obj = ( TSDNode )iter.next(  );
 // Every node of layoutGraph must carry its Integer index here, not just the listed ones.
 int nodeIndex = ( ( Integer )obj.getUtilityObject(  ) ).intValue(  );

if ( !included[nodeIndex] )
                {
dc.addSecondNode( nodeIndex );
 }
 }

distanceConstraints.addElement( dc );
 }
 else
        {
Iterator iter = cp.getList(  ).iterator(  );
 while( iter.hasNext(  ) )
            {
TSGraphObject obj = ( TSDNode )iter.next(  );
 int minLevel = 0;
 // The default range spans every possible level, 0 to numberOfNodes - 1. With 10 nodes and level
 // 3, type 0 gives [3, 9], type 1 gives [0, 3], type 2 gives [3, 3] and type 3 gives [0, 0].
 int maxLevel =
                                     layoutGraph.numberOfNodes(  ) - 1;

if ( constraintType == TSLevelConstraint.CONSTRAINT_MIN_LEVEL )
                {
minLevel = level;
 }
 else if ( constraintType == TSLevelConstraint.CONSTRAINT_MAX_LEVEL )
                {
maxLevel = level;
 }
 else if ( constraintType == TSLevelConstraint.CONSTRAINT_EXACT_LEVEL )
                {
minLevel = level;
 maxLevel = level;
 }
 else if ( constraintType == TSLevelConstraint.CONSTRAINT_LOWEST_LEVEL )
                {
maxLevel = minLevel;
 }
 else
                {
// Other types add no range, and setLevelFulfilled likewise reads nothing for them.
obj = null;
 }

if ( ( obj == null ) || !obj.isOwned(  ) || obj.getOwner(  ) != layoutGraph )
                {
continue;
 }

NodeLevelRange nc = new NodeLevelRange( cp.getPriority(  ) );

nc.setNode( ( ( Integer )obj.getUtilityObject(  ) ).intValue(  ) );
 nc.setMinLevel( minLevel );
 nc.setMaxLevel( maxLevel );

// One range per owned node, so setLevelFulfilled must read one entry per owned node, in the same
// list order.
nodeLevelRanges.addElement( nc );
 }
 }
 }


    //--------------------------------------------------------------------------

    /**
     *  Adds a distance constraint from a higher number level constraint.  The
     *  constraint must be on nodes in layoutGraph.
     *
     *
     * @param cp <code>TSHigherNumberLevelConstraint</code> the source layout constraint.
     *
     */
    private void addHigherLevelConstraint( TSHigherNumberLevelConstraint cp )
    {
// Added even when both lists end up empty, so setHigherLevelFulfilled can always consume exactly
// one entry.
DistanceConstraint dc = new DistanceConstraint( cp.getPriority(  ) );

dc.setDistance( cp.getDistance(  ) );

Iterator iter = cp.getFirstList(  ).iterator(  );
 while( iter.hasNext(  ) )
        {
TSGraphObject obj = ( TSDNode )iter.next(  );

if ( obj.isOwned(  ) && obj.getOwner(  ) == layoutGraph )
            {
dc.addFirstNode( ( ( Integer )obj.getUtilityObject(  ) ).intValue(  ) );
 }
 }

iter = cp.getSecondList(  ).iterator(  );
 while( iter.hasNext(  ) )
        {
TSGraphObject obj = ( TSDNode )iter.next(  );

if ( obj.isOwned(  ) && obj.getOwner(  ) == layoutGraph )
            {
dc.addSecondNode( ( ( Integer )obj.getUtilityObject(  ) ).intValue(  ) );
 }
 }

distanceConstraints.addElement( dc );
 }


    //--------------------------------------------------------------------------

    /**
     *  Adds a simple order constraint from an order constraint or a list of
     *  node range constraints from an order constraint.  The constraint must be
     *  on nodes in layoutGraph.
     *
     *
     * @param cp <code>TSOrderConstraint</code> the source layout constraint.
     *
     */
    private void addOrderConstraint( TSOrderConstraint cp )
    {
int priority = cp.getPriority(  );
 int constraintType = cp.getConstraintType(  );

// Type 9 becomes one OrderConstraint over the owned nodes in list order. Every other type becomes
// one range per node in orderNodeRanges.
if ( constraintType == TSOrderConstraint.CONSTRAINT_CONSECUTIVE )
        {
OrderConstraint oc = new OrderConstraint( priority );

Iterator iter = cp.getList(  ).iterator(  );
 while( iter.hasNext(  ) )
            {
TSGraphObject obj = ( TSDNode )iter.next(  );

if ( obj.isOwned(  ) && obj.getOwner(  ) == layoutGraph )
                {
oc.addNode( ( ( Integer )obj.getUtilityObject(  ) ).intValue(  ) );
 }
 }

orderConstraints.addElement( oc );
 }
 else
        {
Iterator iter = cp.getList(  ).iterator(  );
 while( iter.hasNext(  ) )
            {
TSGraphObject obj = ( TSDNode )iter.next(  );
 int minLevel = 0;
 int maxLevel =
                                     layoutGraph.numberOfNodes(  ) - 1;

// With leftToRight set, type 5 pins a node to the first level and type 6 to the last; without it,
// types 8 and 7 take those roles. With 10 nodes the ranges are [0, 0] and [9, 9].
if ( ( leftToRight &&
                             ( constraintType == TSOrderConstraint.CONSTRAINT_LEFTMOST ) ) ||
                        ( !leftToRight &&
                          ( constraintType == TSOrderConstraint.CONSTRAINT_BOTTOMMOST ) ) )
                {
maxLevel = minLevel;
 }
 else if ( ( leftToRight &&
                              ( constraintType == TSOrderConstraint.CONSTRAINT_RIGHTMOST ) ) ||
                         ( !leftToRight &&
                           ( constraintType == TSOrderConstraint.CONSTRAINT_TOPMOST ) ) )
                {
minLevel = maxLevel;
 }
 else
                {
// Other combinations of type and orientation add nothing. setOrderFulfilled reports such a
// constraint unfulfilled once it has an owned node.
obj = null;
 }

if ( ( obj == null ) || !obj.isOwned(  ) || obj.getOwner(  ) != layoutGraph )
                {
continue;
 }

NodeLevelRange nc = new NodeLevelRange( cp.getPriority(  ) );

nc.setNode( ( ( Integer )obj.getUtilityObject(  ) ).intValue(  ) );
 nc.setMinLevel( minLevel );
 nc.setMaxLevel( maxLevel );

orderNodeRanges.addElement( nc );
 }
 }
 }


    //--------------------------------------------------------------------------

    /**
     *  Adds a grouped order constraint from an order constraint.  The
     *  constraint must be on nodes in layoutGraph.
     *
     *
     * @param cp <code>TSLayoutConstraintProperty</code> the source layout constraint.
     *
     */
    private void addOrderNodeConstraint( TSLayoutConstraintProperty cp )
    {
List nodes = null;
 int priority = 0;

// Only the constraint kind that matches leftToRight is collected. The other kind adds nothing, and
// setOrderNodeFulfilled reports it unfulfilled without reading the array.
if ( ( cp instanceof TSLeftToRightOrderConstraint ) && leftToRight )
        {
TSLeftToRightOrderConstraint ltrc = ( TSLeftToRightOrderConstraint )cp;

priority = ltrc.getPriority(  );
 nodes = ltrc.getList(  );
 }
 else if ( ( cp instanceof TSBottomToTopOrderConstraint ) && !leftToRight )
        {
TSBottomToTopOrderConstraint bttc =
                    ( TSBottomToTopOrderConstraint )cp;

priority = bttc.getPriority(  );
 nodes = bttc.getList(  );
 }

if ( nodes != null )
        {
ChainConstraint cc = new ChainConstraint( priority );

Iterator iter = nodes.iterator(  );
 while( iter.hasNext(  ) )
            {
TSGraphObject obj = ( TSDNode )iter.next(  );

if ( obj.isOwned(  ) && obj.getOwner(  ) == layoutGraph )
                {
cc.addNode( ( ( Integer )obj.getUtilityObject(  ) ).intValue(  ) );
                }
            }

orderNodeGroups.addElement( cc );
 }
 }


    //--------------------------------------------------------------------------

    /**
     *  Adds a straight edges constraint from a straight edges order constraint.
     *  The constraint must be on edges in layoutGraph.
     *
     *
     * @param cp <code>TSStraightEdgesOrderConstraint</code> the source layout constraint.
     *
     */
    private void addStraightEdgesConstraint( TSStraightEdgesOrderConstraint cp )
    {
StraightEdgesConstraint sec =
                new StraightEdgesConstraint( cp.getPriority(  ) );

Iterator iter = cp.getList(  ).iterator(  );
 while( iter.hasNext(  ) )
        {
// List elements must be TSDEdge. The utility object read here is the edge index from
// assignEdgeIndices.
TSGraphObject obj = ( TSDEdge )iter.next(  );

if ( obj.isOwned(  ) && obj.getOwner(  ) == layoutGraph )
            {
sec.addEdge( ( ( Integer )obj.getUtilityObject(  ) ).intValue(  ) );
 }
 }

straightEdgeConstraints.addElement( sec );
 }


    //--------------------------------------------------------------------------

    /**
     *  Adds a distance constraint from a 90 rotated grouped order constraint.
     *  The constraint must be on nodes in layoutGraph.
     *
     *
     * @param cp <code>TSLayoutConstraintProperty</code> the source layout constraint.
     *
     */
    private void addGroupsOrderConstraint( TSLayoutConstraintProperty cp )
    {
List firstList = null;
 List secondList = null;
 int priority = 0;

if ( ( cp instanceof TSGroupsLeftToRightOrderConstraint ) && leftToRight )
        {
TSGroupsLeftToRightOrderConstraint gltrc =
                    ( TSGroupsLeftToRightOrderConstraint )cp;

priority = gltrc.getPriority(  );
 firstList = gltrc.getFirstList(  );
 secondList = gltrc.getSecondList(  );
 }
 else if ( ( cp instanceof TSGroupsBottomToTopOrderConstraint ) && !leftToRight )
        {
TSGroupsBottomToTopOrderConstraint gbttc =
                    ( TSGroupsBottomToTopOrderConstraint )cp;

priority = gbttc.getPriority(  );
 firstList = gbttc.getFirstList(  );
 secondList = gbttc.getSecondList(  );
 }

// Added only when the orientation matches and both lists exist, the same test
// setGroupsOrderFulfilled applies.
if ( ( firstList != null ) && ( secondList != null ) )
        {
DistanceConstraint dc = new DistanceConstraint( priority );

Iterator iter = firstList.iterator(  );
 while( iter.hasNext(  ) )
            {
TSGraphObject obj = ( TSDNode )iter.next(  );

if ( obj.isOwned(  ) && obj.getOwner(  ) == layoutGraph )
                {
// The first list fills the second node set and the second list the first, the reverse of
// addHigherLevelConstraint.
dc.addSecondNode( ( ( Integer )obj.getUtilityObject(  ) ).intValue(  ) );
 }
 }

iter = secondList.iterator(  );
 while( iter.hasNext(  ) )
            {
TSGraphObject obj = ( TSDNode )iter.next(  );

if ( obj.isOwned(  ) && obj.getOwner(  ) == layoutGraph )
                {
dc.addFirstNode( ( ( Integer )obj.getUtilityObject(  ) ).intValue(  ) );
 }
 }

groupOrderConstraints.addElement( dc );
 }
 }


    //--------------------------------------------------------------------------

    /**
     *  Computes whether levels go from left to right by looking at the level
     *  orientation property.
     *
     */
    private void computeVerticalFlag(  )
    {
int levelOrientation = getLevelOrientation(  );

// Orientations 1 and 3 set leftToRight; 0 and 2 leave it false.
leftToRight = ( ( levelOrientation == 3 ) ||
                          ( levelOrientation == 1 ) );
 }


    //--------------------------------------------------------------------------

    /**
     *  Computes whether levels go from top to bottom by looking at the level
     *  orientation property.
     *
     */
    private void computeTopToBottomFlag(  )
    {
int levelOrientation = getLevelOrientation(  );

// Orientations 0 and 3 set topToBottom. Orientation 3 sets both flags and orientation 2 sets
// neither.
topToBottom = ( ( levelOrientation == 3 ) ||
                          ( levelOrientation == 0 ) );
 }


    //--------------------------------------------------------------------------

    /**
     *  Get the level orientation layout property.
     *
     */
    private int getLevelOrientation(  )
    {
return TSProperties.getValue( layoutGraph, TSTailorProperties.HIERARCHICAL_LEVEL_ORIENTATION );
 }


    //--------------------------------------------------------------------------

    /**
     *  Gets the desired constant node spacing property, at least 1.
     *
     *
     * @return double 
     *
     */
    private double getConstantNodeSpacing(  )
    {
double result = TSProperties.getValue( layoutGraph,
                                                     TSTailorProperties.HIERARCHICAL_CONSTANT_NODE_SPACING );

// Any value below 1, negatives included, becomes 1.
if ( result < 1 )
        {
result = 1;
 }

return result;
 }


    //--------------------------------------------------------------------------

    /**
     *  Gets the proportional node spacing property.
     *
     *
     * @return double 
     *
     */
    private double getProportionalNodeSpacing(  )
    {
return TSProperties.getValue( layoutGraph, TSTailorProperties.HIERARCHICAL_PROPORTIONAL_NODE_SPACING );
 }


    //--------------------------------------------------------------------------

    /**
     *  Return the incremental within component flag property.
     *
     *
     * @return boolean
     *
     */
    private boolean isIncrementalWithinComponent(  )
    {
return TSProperties.getValue( layoutGraph, TSTailorProperties.HIERARCHICAL_INCREMENTAL_WITHIN_COMPONENT_LAYOUT );
 }


    //--------------------------------------------------------------------------

    /**
     *  Return whether the layout is to be followed by orthogonal routing.
     *
     *
     * @return boolean
     *
     */
    private boolean isOrthogonalRouting(  )
    {
return TSProperties.getValue( layoutGraph, TSTailorProperties.HIERARCHICAL_ORTHOGONAL_ROUTING );
 }


    //--------------------------------------------------------------------------

    /**
     *  Applies results from constraint processing including the fulfilled
     *  property.
     *
     */
    private void applyConstraintResults(  )
    {

// Each index counts how many entries of its array have been consumed. Every set method must
// consume exactly the entries its add counterpart created, in the same order and under the same
// orientation flags. One read too many or too few shifts every later constraint onto another
// constraint's result, or runs past the array end.
levelGroupIndex = 0;
 nodeLevelRangeIndex = 0;
 distanceConstraintIndex = 0;
 orderNodeRangeIndex = 0;
 reverseDistanceIndex = 0;
 orderNodeGroupIndex = 0;
 orderConstraintIndex = 0;
 groupOrderIndex = 0;
 straightEdgeIndex = 0;

// This loop must visit constraints in the same order, with the same branch order, as the loop in
// collectConstraints. The arrays are read back purely by position.
List tailors = layoutGraph.getTailorProperties(  );

if ( tailors != null )
        {
Iterator iter = tailors.iterator(  );
 while( iter.hasNext(  ) )
            {
Object obj = iter.next(  );
 if ( !( obj instanceof TSLayoutConstraintProperty ) ) continue;
 TSLayoutConstraintProperty cp = ( TSLayoutConstraintProperty )obj;

if ( ( cp instanceof TSLevelRangeConstraint ) ||
                     ( cp instanceof TSSameLevelConstraint ) )
                {
setLevelRangeFulfilled( cp );
 }
 else if ( cp instanceof TSHigherNumberLevelConstraint )
                {
setHigherLevelFulfilled( ( TSHigherNumberLevelConstraint )cp );
 }
 else if ( ( cp instanceof TSLeftToRightOrderConstraint ) ||
                          ( cp instanceof TSBottomToTopOrderConstraint ) )
                {
setOrderNodeFulfilled( cp );
 }
 else if ( cp instanceof TSStraightEdgesOrderConstraint )
                {
setStraightEdgesFulfilled( ( TSStraightEdgesOrderConstraint )cp );
 }
 else if ( ( cp instanceof TSGroupsLeftToRightOrderConstraint ) ||
                          ( cp instanceof TSGroupsBottomToTopOrderConstraint ) )
                {
setGroupsOrderFulfilled( cp );
 }
 else if ( cp instanceof TSLevelConstraint )
                {
setLevelFulfilled( ( TSLevelConstraint )cp );
 }
 else if ( cp instanceof TSOrderConstraint )
                {
setOrderFulfilled( ( TSOrderConstraint )cp );
 }
 }
 }
 }


    //--------------------------------------------------------------------------

    /**
     *  Sets fulfilled property for level group constraints.
     *
     *
     * @param cp <code>TSLayoutConstraintProperty</code> the layout constraint.
     *
     */
    private void setLevelRangeFulfilled( TSLayoutConstraintProperty cp )
    {
// Mirrors the null-list test in addLevelGroupConstraint. A constraint without a list consumes no
// entry and is reported unfulfilled.
if ( ( ( cp instanceof TSLevelRangeConstraint ) ||
                     ( cp instanceof TSSameLevelConstraint ) ) &&
                ( ( TSHasOneNodeListConstraint )cp ).getList(  ) != null )
        {
cp.setFulfilled( levelGroupArray[levelGroupIndex++].isSatisfied(  ) );
 }
 else
        {
cp.setFulfilled( false );
 }
 }


    //--------------------------------------------------------------------------

    /**
     *  Sets fulfilled property for level constraints.
     *
     *
     * @param cp <code>TSLevelConstraint</code> the level constraint.
     *
     */
    private void setLevelFulfilled( TSLevelConstraint cp )
    {
int constraintType = cp.getConstraintType(  );

if ( ( constraintType == TSLevelConstraint.CONSTRAINT_LEVEL_RANGE ) ||
                ( constraintType == TSLevelConstraint.CONSTRAINT_IN_SAME_LEVEL ) )
        {
cp.setFulfilled( levelGroupArray[levelGroupIndex++].isSatisfied(  ) );
 }
 else if ( constraintType == TSLevelConstraint.CONSTRAINT_HIGHEST_LEVEL )
        {
cp.setFulfilled( distanceConstraintArray[distanceConstraintIndex++].isSatisfied(  ) );
 }
 else
        {
boolean allFulfilled = true;

Iterator iter = cp.getList(  ).iterator(  );
 while( iter.hasNext(  ) )
            {
TSGraphObject obj = ( TSDNode )iter.next(  );

if ( obj.isOwned(  ) && obj.getOwner(  ) == layoutGraph )
                {
// Only types 0 to 3 added ranges, one per owned node, so only they advance the index. Other types
// leave the flag true.
if ( ( constraintType == TSLevelConstraint.CONSTRAINT_MIN_LEVEL ) ||
                              ( constraintType == TSLevelConstraint.CONSTRAINT_MAX_LEVEL ) ||
                              ( constraintType == TSLevelConstraint.CONSTRAINT_EXACT_LEVEL ) ||
                              ( constraintType == TSLevelConstraint.CONSTRAINT_LOWEST_LEVEL ) )
                    {
allFulfilled &=
                                        nodeLevelRangeArray[nodeLevelRangeIndex++].isSatisfied(  );
 }
 }
 }

cp.setFulfilled( allFulfilled );
 }
 }


    //--------------------------------------------------------------------------

    /**
     *  Sets fulfilled property for higher level constraints.
     *
     *
     * @param cp <code>TSHigherNumberLevelConstraint</code> the higher number level layout constraint.
     *
     */
    private void setHigherLevelFulfilled( TSHigherNumberLevelConstraint cp )
    {
cp.setFulfilled( distanceConstraintArray[distanceConstraintIndex++].isSatisfied(  ) );
 }


    //--------------------------------------------------------------------------

    /**
     *  Sets fulfilled property for order constraints.
     *
     *
     * @param cp <code>TSOrderConstraint</code> the order layout constraint.
     *
     */
    private void setOrderFulfilled( TSOrderConstraint cp )
    {
int constraintType = cp.getConstraintType(  );

if ( constraintType == TSOrderConstraint.CONSTRAINT_CONSECUTIVE )
        {
cp.setFulfilled( orderConstraintArray[orderConstraintIndex++].isSatisfied(  ) );
 }
 else
        {
boolean allFulfilled = true;

Iterator iter = cp.getList(  ).iterator(  );
 while( iter.hasNext(  ) )
            {
TSGraphObject obj = ( TSDNode )iter.next(  );

if ( obj.isOwned(  ) && obj.getOwner(  ) == layoutGraph )
                {
// The same type and orientation test as addOrderConstraint, so exactly one entry is read per range
// it added.
if ( ( leftToRight && ( constraintType == TSOrderConstraint.CONSTRAINT_LEFTMOST ) ) ||
                              ( !leftToRight && ( constraintType == TSOrderConstraint.CONSTRAINT_BOTTOMMOST ) ) ||
                              ( leftToRight && ( constraintType == TSOrderConstraint.CONSTRAINT_RIGHTMOST ) ) ||
                              ( !leftToRight && ( constraintType == TSOrderConstraint.CONSTRAINT_TOPMOST ) ) )
                    {
allFulfilled &=
                                        orderNodeRangeArray[orderNodeRangeIndex++].isSatisfied(  );
 }
 else
                    {
allFulfilled = false;
 }
 }
 }

cp.setFulfilled( allFulfilled );
 }
 }


    //--------------------------------------------------------------------------

    /**
     *  Sets fulfilled property for grouped order constraints.
     *
     *
     * @param cp <code>TSLayoutConstraintProperty</code> the grouped order layout constraint.
     *
     */
    private void setOrderNodeFulfilled( TSLayoutConstraintProperty cp )
    {
// Same conditions as addOrderNodeConstraint, so an entry is read only where one was added.
if ( ( ( ( cp instanceof TSLeftToRightOrderConstraint ) && leftToRight ) ||
                     ( ( cp instanceof TSBottomToTopOrderConstraint ) && !leftToRight ) ) &&
                ( ( TSHasOneNodeListConstraint )cp ).getList(  ) != null )
        {
cp.setFulfilled( orderNodeGroupArray[orderNodeGroupIndex++].isSatisfied(  ) );
 }
 else
        {
cp.setFulfilled( false );
 }
 }


    //--------------------------------------------------------------------------

    /**
     *  Sets fulfilled property for straight edge constraints.
     *
     *
     * @param cp <code>TSStraightEdgesOrderConstraint</code> the straight edge layout constraint.
     *
     */
    private void setStraightEdgesFulfilled( TSStraightEdgesOrderConstraint cp )
    {
cp.setFulfilled( straightEdgeArray[straightEdgeIndex++].isSatisfied(  ) );
 }


    //--------------------------------------------------------------------------

    /**
     *  Sets fulfilled property for 90 rotated groups order constraint.
     *
     *
     * @param cp <code>TSLayoutConstraintProperty</code> the 90 rotated groups order layout constraint.
     *
     */
    private void setGroupsOrderFulfilled( TSLayoutConstraintProperty cp )
    {
// Same conditions as addGroupsOrderConstraint.
if ( ( ( ( cp instanceof TSGroupsLeftToRightOrderConstraint ) && leftToRight ) ||
                     ( ( cp instanceof TSGroupsBottomToTopOrderConstraint ) && !leftToRight ) ) &&
                ( ( TSHasTwoNodeListsConstraint )cp ).getFirstList(  ) != null &&
                ( ( TSHasTwoNodeListsConstraint )cp ).getSecondList(  ) != null )
        {
cp.setFulfilled( groupOrderArray[groupOrderIndex++].isSatisfied(  ) );
 }
 else
        {
cp.setFulfilled( false );
 }
 }


    //--------------------------------------------------------------------------

    /**
     *  Applies the node levels after layout for the tailor property
     *  TSTailorProperties.HIERARCHICAL_NODE_ACTUAL_LEVEL_NUMBER_POST_LAYOUT.
     *
     */
    private void applyNodeLevels(  )
    {
TSBaseIntLayoutProperty property;

int index = 0;
 Iterator nodes = layoutGraph.nodes(  ).iterator(  );
 while( nodes.hasNext(  ) )
        {
TSGraphObject node = ( TSDNode )nodes.next(  );

// A new property object per node, holding the level at that node's iteration position in
// nodeLevels.
property = new TSIntLayoutProperty( TSTailorProperties.HIERARCHICAL_NODE_ACTUAL_LEVEL_NUMBER_POST_LAYOUT );
 property.setCurrentValue( nodeLevels[index++] );
 node.setTailorProperty( property );
 }
 }


    //--------------------------------------------------------------------------

    /**
     *  Positions and levels the new nodes.  This is complicated because we need
     *  to use the existing graph part to help position the new nodes.  So we
     *  need first to create a new graph with the subgraph of new nodes.  Then
     *  we position those new nodes relative to the new hosts using the same
     *  style as the complete layout.  Finally we transfer the coordinates of
     *  the new nodes to the full graph and do the level sorting on the full
     *  graph.
     *
     * @param primary <code>int</code> the primary graph direction.
     * @param secondary <code>int</code> the secondary graph direction.
     * @param bounds <code>double[][]</code> the bounds of the nodes.
     * @param edges <code>int[][]</code> the endpoints of the edges.
     * @param points <code>TSPoint[][]</code> the edge points.
     * @param isNew <code>boolean[]</code> the new node flags.
     *
     */
    private void layoutNewNodes( int primary, int secondary, double[][] bounds, int[][] edges, TSPoint[][] points,
                                 boolean[] isNew )
    {

// Count the new nodes.
int nodeCount = 0;

// Counts the nodes whose isNew flag is set; only these enter the sub-layout.
for( int i = 0; i < bounds.length; i++ )
            {
if ( isNew[i] ) nodeCount++;
 }

final int newNodeCount = nodeCount;

// Map indices of old and new nodes.
double[][] newBounds = new double[newNodeCount][];

// nodeTrans is filled only for flagged nodes and other entries stay 0. Every lookup must therefore
// be guarded by an isNew check, as the remap methods do.
int[] nodeTrans = new int[bounds.length];
 int[] reverseNodeTrans = new int[newNodeCount];

int count = 0;

for( int i = 0; i < bounds.length; i++ )
            {
if ( isNew[i] )
                {
// The copies keep the sub-solve from altering the caller's bounds until they are written back
// below.
newBounds[count] = bounds[i].clone(  );
 nodeTrans[i] = count;
 reverseNodeTrans[count] = i;
 count++;
 }
 }

// Count the new edges, i.e. the edges between two new nodes.
int edgeCount = 0;

for( int i = 0; i < edges.length; i++ )
            {
// An edge joins the subgraph only if both endpoints are flagged. remapStraightEdges applies the
// same test, so edgeTrans is read only where it was set.
if ( isNew[edges[i][0]] && isNew[edges[i][1]] ) edgeCount++;
 }

final int newEdgeCount = edgeCount;
 int[][] newEdges;
 TSPoint[][] newPoints;

// Map indices of old and new edges.
int[] edgeTrans = new int[edges.length];
 int[] reverseEdgeTrans = new int[newEdgeCount];

int index = 0;

for( int i = 0; i < edges.length; i++ )
            {
if ( isNew[edges[i][0]] && isNew[edges[i][1]] )
                {
edgeTrans[i] = index;
 reverseEdgeTrans[index] = i;
 index++;
 }
 }

// Create and fill in the new representation.
newEdges = new int[newEdgeCount][];

        for( int i = 0; i < newEdgeCount; i++ ) newEdges[ i ] = new int[ 2 ];
        for( int i = 0; i < newEdges.length; i++ )
        {
newEdges[i][0] = nodeTrans[edges[reverseEdgeTrans[i]][0]];
 newEdges[i][1] = nodeTrans[edges[reverseEdgeTrans[i]][1]];
        }

newPoints = new TSPoint[newEdges.length][];

        for( int i = 0; i < newEdges.length; ++i )
        {
// Edge points are copied for the same reason as the bounds.
newPoints[i] = points[reverseEdgeTrans[i]].clone(  );
        }

// Transform information based on new nodes.

LevelGroupConstraint[] tlevelGroupArray =
                remapLevelGroups( levelGroupArray, isNew, nodeTrans );
 NodeLevelRange[] tnodeLevelRangeArray =
                remapNodeLevelRanges( nodeLevelRangeArray, isNew, nodeTrans );
 DistanceConstraint[] tdistanceConstraintArray =
                remapDistanceConstraints( distanceConstraintArray, isNew, nodeTrans );
 NodeLevelRange[] torderNodeRangeArray =
                remapNodeLevelRanges( orderNodeRangeArray, isNew, nodeTrans );
 DistanceConstraint[] treverseDistanceArray =
                remapDistanceConstraints( reverseDistanceArray, isNew, nodeTrans );
 ChainConstraint[] torderNodeGroupArray =
                remapOrderNodeGroups( orderNodeGroupArray, isNew, nodeTrans );
 OrderConstraint[] torderConstraintArray =
                remapOrderConstraints( orderConstraintArray, isNew, nodeTrans );
 StraightEdgesConstraint[] tstraightEdgeArray =
                remapStraightEdges( straightEdgeArray, isNew, nodeTrans, edgeTrans, edges );
 DistanceConstraint[] tgroupOrderArray =
                remapDistanceConstraints( groupOrderArray, isNew, nodeTrans );

// Now do the placements.
int[] tdropPos = new int[newNodeCount];

// Every node of the subgraph is passed with its flag set.
boolean[] tisNew = new boolean[newNodeCount];

for( int i = 0; i < newNodeCount; i++ )
            {
tisNew[i] = true;
            }

// With no flagged nodes the sub-solve is skipped. tdropPos is then empty, so no extra groups or
// distances are built.
if ( newNodeCount > 0 )
            {
HierarchicalSolver solver = new HierarchicalSolver(  );

solver.solve( 2,

                              primary,
                              secondary,
                              straightenEdges,
                              loopsDownward,
                              constantNodeSpacing,
                              edgeSpacing,
                              constantLevelSpacing,
                              proportionalLevelSpacing,
                              levelAlignment,
                              newBounds, tisNew, newEdges, newPoints,
                              noEmptyLevels,
                              tlevelGroupArray,
                              tnodeLevelRangeArray,
                              tdistanceConstraintArray,
                              torderNodeRangeArray,
                              treverseDistanceArray,
                              torderNodeGroupArray,
                              torderConstraintArray,
                              tstraightEdgeArray,
                              tgroupOrderArray,

// The output arrays follow.

tdropPos );
 }

// Transform the points back to the old graph.
        for( int i = 0; i < newBounds.length; i++ )
        {
// Writes the sub-solve results into the caller's arrays. bounds is the nodeBounds array of
// hierarchicalLayout, so the final positions are read from it there.
bounds[reverseNodeTrans[i]] = newBounds[i].clone(  );
                }

        for( int i = 0; i < newEdges.length; i++ )
        {
points[reverseEdgeTrans[i]] = newPoints[i].clone(  );
        }

// Now we need to perform a sort of the new nodes using their drop positions.
List nodes = sortAndGroupNodes( newNodeCount, newBounds, tdropPos );

// Add constraints for all groups of new nodes at the same level.
List tLevelGroups = new LinkedList(  );

        for( int i = 0; i < levelGroupArray.length; i++ )
        {
tLevelGroups.add( levelGroupArray[i] );
                }

Iterator iter = nodes.iterator(  );
 while( iter.hasNext(  ) )
        {
List group = ( List )iter.next(  );

// Single-node groups need no constraint. Groups of two or more are kept on one level at the
// highest priority, with indices mapped back to the full graph.
if ( group.size(  ) > 1 )
            {
LevelGroupConstraint lgc =
                        new LevelGroupConstraint( Integer.MAX_VALUE );
 lgc.setLevelRange( 1 );

Iterator liter = group.iterator(  );
 while( liter.hasNext(  ) )
                {
lgc.addNode( reverseNodeTrans[( ( Integer )liter.next(  ) ).intValue(  )] );
                }

tLevelGroups.add( lgc );
 }
 }

LevelGroupConstraint[] tlevelGroupArray2 =
                new LevelGroupConstraint[tLevelGroups.size(  )];
 tLevelGroups.toArray( tlevelGroupArray2 );

// Add level constraints ensuring that the orders of the sequences of level
// groups cannot change.

List tDistanceConstraints = new LinkedList(  );

        // The original distance constraints are kept and the ordering constraints appended.
        for( int i = 0; i < distanceConstraintArray.length; i++ )
        {
tDistanceConstraints.add( distanceConstraintArray[i] );
                }

iter = nodes.iterator(  );

if ( !nodes.isEmpty(  ) )
        {
List group1, group2;

// Iterate through pairs of consecutive level groups.
group1 = ( List )iter.next(  );

// Only the first node of each group is linked; the level group constraint keeps the rest of its
// group with it. For groups {a, b}, {c}, {d}, c is set against a and d against c, each with
// distance 1.0 at the highest priority.
while( iter.hasNext(  ) )
            {
group2 = ( List )iter.next(  );

DistanceConstraint dc =
                        new DistanceConstraint( Integer.MAX_VALUE );

int node1 = ( ( Integer )group1.get( 0 ) ).intValue(  );
 int node2 =
                        ( ( Integer )group2.get( 0 ) ).intValue(  );

dc.setDistance( 1.0 );

// group1 fills the second set and group2 the first, the same arrangement addGroupsOrderConstraint
// uses for its two lists.
dc.addSecondNode( reverseNodeTrans[node1] );
 dc.addFirstNode( reverseNodeTrans[node2] );

tDistanceConstraints.add( dc );

group1 = group2;
 }
 }

// Lay out the whole graph with the added constraints.

tdistanceConstraintArray =
                new DistanceConstraint[tDistanceConstraints.size(  )];
 tDistanceConstraints.toArray( tdistanceConstraintArray );

HierarchicalSolver solver = new HierarchicalSolver(  );

// Covers the whole graph with the caller's flags, the extended level groups and distance
// constraints, and the other arrays unremapped. It fills nodeLevels.
solver.solve( 1,

                          primary,
                          secondary,
                          straightenEdges,
                          loopsDownward,
                          constantNodeSpacing,
                          edgeSpacing,
                          constantLevelSpacing,
                          proportionalLevelSpacing,
                          levelAlignment,
                          bounds, isNew, edges, points,
                          noEmptyLevels,
                          tlevelGroupArray2,
                          nodeLevelRangeArray,
                          tdistanceConstraintArray,
                          orderNodeRangeArray,
                          reverseDistanceArray,
                          orderNodeGroupArray,
                          orderConstraintArray,
                          straightEdgeArray,
                          groupOrderArray,

// The output arrays follow

nodeLevels );
 }


    //--------------------------------------------------------------------------

    /**
     *  Remap level group constraints to the restricted index space given by
     *  isNewNode and nodeTrans.
     *
     *
     * @param lgcs <code>LevelGroupConstraint[]</code> the level group constraints.
     * @param isNewNode <code>boolean[]</code> the new node flags.
     * @param nodeTrans <code>int[]</code> a mapping from old to new indices.
     *
     * @return LevelGroupConstraint[] 
     *
     */
    private LevelGroupConstraint[] remapLevelGroups( LevelGroupConstraint[] lgcs, boolean[] isNewNode,
                                                     int[] nodeTrans )
    {
List v = new LinkedList(  );

int index;

for( int i = 0; i < lgcs.length; i++ )
            {
LevelGroupConstraint lgc =
                    new LevelGroupConstraint( lgcs[i].getPriority(  ) );

for( index = 0; index < lgcs[i].nodeCount(  ); index++ )
                {
if ( isNewNode[lgcs[i].getNode( index )] )
                    {
lgc.addNode( nodeTrans[lgcs[i].getNode( index )] );
 }
 }

lgc.setLevelRange( lgcs[i].getLevelRange(  ) );

// A group with fewer than two surviving nodes constrains nothing and is dropped. The level range
// is copied unchanged.
if ( lgc.nodeCount(  ) > 1 ) v.add( lgc );
 }

LevelGroupConstraint[] nlgcs = new LevelGroupConstraint[v.size(  )];
 v.toArray( nlgcs );

return nlgcs;
 }


    //--------------------------------------------------------------------------

    /**
     *  Remap node level range constraints to the restricted index space given
     *  by isNewNode and nodeTrans.
     *
     *
     * @param nlrcs <code>NodeLevelRange[]</code> the node level range constraints.
     * @param isNewNode <code>boolean[]</code> the new node flags.
     * @param nodeTrans <code>int[]</code> a mapping from old to new indices.
     *
     * @return NodeLevelRange[] 
     *
     */
    private NodeLevelRange[] remapNodeLevelRanges( NodeLevelRange[] nlrcs, boolean[] isNewNode,
                                                   int[] nodeTrans )
    {
List v = new LinkedList(  );

for( int i = 0; i < nlrcs.length; i++ )
            {
// Ranges on unflagged nodes are dropped; minimum and maximum level are copied unchanged.
if ( !isNewNode[nlrcs[i].getNode(  )] ) continue;

NodeLevelRange nlrc = new NodeLevelRange( nlrcs[i].getPriority(  ) );

nlrc.setNode( nodeTrans[nlrcs[i].getNode(  )] );
 nlrc.setMinLevel( nlrcs[i].getMinLevel(  ) );
 nlrc.setMaxLevel( nlrcs[i].getMaxLevel(  ) );

v.add( nlrc );
 }

NodeLevelRange[] nnlrcs = new NodeLevelRange[v.size(  )];
 v.toArray( nnlrcs );

return nnlrcs;
 }


    //--------------------------------------------------------------------------

    /**
     *  Remap distance group constraints to the restricted index space given by
     *  isNewNode and nodeTrans.
     *
     *
     * @param dcs <code>DistanceConstraint[]</code> the distance constraints.
     * @param isNewNode <code>boolean[]</code> the new node flags.
     * @param nodeTrans <code>int[]</code> a mapping from old to new indices.
     *
     * @return DistanceConstraint[] 
     *
     */
    private DistanceConstraint[] remapDistanceConstraints( DistanceConstraint[] dcs, boolean[] isNewNode,
                                                           int[] nodeTrans )
    {
List v = new LinkedList(  );

int index;

for( int i = 0; i < dcs.length; i++ )
            {
DistanceConstraint dc = new DistanceConstraint( dcs[i].getPriority(  ) );

for( index = 0; index < dcs[i].secondNodeCount(  ); index++ )
                {
if ( isNewNode[dcs[i].getSecondNode( index )] )
                    {
dc.addSecondNode( nodeTrans[dcs[i].getSecondNode( index )] );
 }
 }

for( index = 0; index < dcs[i].firstNodeCount(  ); index++ )
                {
if ( isNewNode[dcs[i].getFirstNode( index )] )
                    {
dc.addFirstNode( nodeTrans[dcs[i].getFirstNode( index )] );
 }
 }

dc.setDistance( dcs[i].getDistance(  ) );

// Kept only if both sides still hold a node.
if ( ( dc.secondNodeCount(  ) > 0 ) &&
                        ( dc.firstNodeCount(  ) > 0 ) )
                {
v.add( dc );
 }
 }

DistanceConstraint[] ndcs = new DistanceConstraint[v.size(  )];
 v.toArray( ndcs );

return ndcs;
 }


    //--------------------------------------------------------------------------

    /**
     *  Remap order chain constraints to the restricted index space given by
     *  isNewNode and nodeTrans.
     *
     *
     * @param ccs <code>ChainConstraint[]</code> the chain constraints.
     * @param isNewNode <code>boolean[]</code> the new node flags.
     * @param nodeTrans <code>int[]</code> a mapping from old to new indices.
     *
     * @return ChainConstraint[] 
     *
     */
    private ChainConstraint[] remapOrderNodeGroups( ChainConstraint[] ccs, boolean[] isNewNode, int[] nodeTrans )
    {
List v = new LinkedList(  );

int index;

for( int i = 0; i < ccs.length; i++ )
            {
ChainConstraint cc = new ChainConstraint( ccs[i].getPriority(  ) );

for( index = 0; index < ccs[i].nodeCount(  ); index++ )
                {
if ( isNewNode[ccs[i].getNode( index )] )
                    {
cc.addNode( nodeTrans[ccs[i].getNode( index )] );
 }
 }

// A chain of fewer than two nodes orders nothing and is dropped.
if ( cc.nodeCount(  ) > 1 )
                {
v.add( cc );
 }
 }

ChainConstraint[] ncc = new ChainConstraint[v.size(  )];
 v.toArray( ncc );

return ncc;
 }


    //--------------------------------------------------------------------------

    /**
     *  Remap order constraints to the restricted index space given by
     *  isNewNode and nodeTrans.
     *
     *
     * @param cs <code>OrderConstraint[]</code> the order constraints.
     * @param isNewNode <code>boolean[]</code> the new node flags.
     * @param nodeTrans <code>int[]</code> a mapping from old to new indices.
     *
     * @return OrderConstraint[] 
     *
     */
    private OrderConstraint[] remapOrderConstraints( OrderConstraint[] cs, boolean[] isNewNode,
                                                     int[] nodeTrans )
    {
List v = new LinkedList(  );

int index;

for( int i = 0; i < cs.length; i++ )
            {
OrderConstraint c = new OrderConstraint( cs[i].getPriority(  ) );

for( index = 0; index < cs[i].nodeCount(  ); index++ )
                {
if ( isNewNode[cs[i].getNode( index )] )
                    {
c.addNode( nodeTrans[cs[i].getNode( index )] );
 }
 }

// An order of fewer than two nodes is dropped for the same reason.
if ( c.nodeCount(  ) > 1 )
                {
v.add( c );
 }
 }

OrderConstraint[] nc = new OrderConstraint[v.size(  )];
 v.toArray( nc );

return nc;
 }


    //--------------------------------------------------------------------------

    /**
     *  Remap straight edge constraints to the restricted index space given by
     *  isNewNode and nodeTrans.
     *
     *
     * @param ses <code>StraightEdgesConstraint[]</code> the straight edges constraints.
     * @param isNewNode <code>boolean[]</code> the new node flags.
     * @param nodeTrans <code>int[]</code> a mapping from old to new node indices.
     * @param edgeTrans <code>int[]</code> a mapping from old to new edge indices.
     * @param edges <code>int[][]</code> the endpoints of the edges.
     *
     * @return StraightEdgesConstraint[] 
     *
     */
    private StraightEdgesConstraint[] remapStraightEdges( StraightEdgesConstraint[] ses, boolean[] isNewNode,
                                                          int[] nodeTrans, int[] edgeTrans, int[][] edges )
    {
List v = new LinkedList(  );

int index;

for( int i = 0; i < ses.length; i++ )
            {
StraightEdgesConstraint se =
                    new StraightEdgesConstraint( ses[i].getPriority(  ) );

for( index = 0; index < ses[i].nodeCount(  ); index++ )
                {
if ( isNewNode[ses[i].getNode( index )] )
                    {
se.addNode( nodeTrans[ses[i].getNode( index )] );
 }
 }

for( index = 0; index < ses[i].edgeCount(  ); index++ )
                {
// Both endpoints must be flagged, matching the edge selection in layoutNewNodes, so the edgeTrans
// entry is valid.
if ( isNewNode[edges[ses[i].getEdge( index )][0]] &&
                            isNewNode[edges[ses[i].getEdge( index )][1]] )
                    {
se.addEdge( edgeTrans[ses[i].getEdge( index )] );
 }
 }

// Kept if any node or edge survives.
if ( ( se.nodeCount(  ) > 0 ) ||
                        ( se.edgeCount(  ) > 0 ) )
                {
v.add( se );
 }
 }

StraightEdgesConstraint[] nse = new StraightEdgesConstraint[v.size(  )];
 v.toArray( nse );

return nse;
 }


    //--------------------------------------------------------------------------

    /**
     *  Sorts an array of nodes by their levels and then groups them into
     *  bins.
     *
     *
     * @param numNodes <code>int</code> the number of nodes.
     * @param nodeBounds <code>double[][]</code> the bounds of the nodes being sorted and grouped.
     * @param nodeLevels <code>int[]</code> the levels of the nodes being grouped and sorted.
     *
     * @return List 
     *
     */
    private List sortAndGroupNodes( int numNodes, final double[][] nodeBounds, final int[] nodeLevels )
    {

// Create an array of nodes and their levels.

List nodes = new LinkedList(  );

// Indices 0 to numNodes - 1 refer to rows of nodeBounds and entries of nodeLevels.
for( int i = 0; i < numNodes; ++i )
            {
nodes.add( new Integer( i ) );
 }

// Sort by level, then by position within the level.
Collections.sort( nodes,
                          new Comparator(  )
                {
private final int[] levels = nodeLevels;

private final double[][] bounds = nodeBounds;

public int compare( Object o1, Object o2 )
                    {
int n1 = ( ( Integer )o1 ).intValue(  );
 int n2 = ( ( Integer )o2 ).intValue(  );
 int result = 0;

if ( levels[n1] < levels[n2] )
                        {
result = -1;
 }
 else if ( levels[n1] > levels[n2] )
                        {
result = 1;
 }
 else
                        {
double p1 = 0;
 double p2 = 0;

// Orientations 0 and 2 order a level by bounds[n][1], and 1 and 3 by bounds[n][0]. Any other
// orientation makes nodes of one level compare equal. Collections.sort is stable, so equal nodes
// keep index order.
switch ( getLevelOrientation(  ) )
                            {
case 0:

case 2:
                                p1 = bounds[n1][1];
 p2 = bounds[n2][1];
break;

case 1:

case 3:
                                p1 = bounds[n1][0];
 p2 = bounds[n2][0];
break;

default:
break;
                            }

// A NaN coordinate compares as equal to everything.
if ( p1 < p2 )
                            {
result = -1;
 }
 else if ( p1 > p2 )
                            {
result = 1;
 }
 }

return result;
 }
        } );

// Now we need to group the nodes.
List result = new LinkedList(  );
 List group = null;
 // Starting at Integer.MIN_VALUE makes the first node open a group, so group is set before the
 // first add, as long as no level equals that value.
 int previousLevel = Integer.MIN_VALUE;

Iterator iter = nodes.iterator(  );
 while( iter.hasNext(  ) )
        {
Integer node = ( Integer )iter.next(  );

// Because nodes are sorted by level, each level forms one contiguous group. The result lists
// groups by increasing level, each ordered by position, and empty input gives an empty list.
if ( previousLevel != nodeLevels[node.intValue(  )] )
            {
previousLevel = nodeLevels[node.intValue(  )];

group = new LinkedList(  );

result.add( group );
 }

group.add( node );
 }

return result;
 }
    }
