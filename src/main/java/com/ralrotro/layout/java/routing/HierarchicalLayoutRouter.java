package com.ralrotro.layout.java.routing;

import com.ralrotro.drawing.TSDGraph;
import com.ralrotro.layout.java.property.TSTailorProperties;
import com.ralrotro.layout.property.TSProperties;
import com.ralrotro.util.TSSystem;

/**
 * HierarchicalLayoutRouter routes the edges of a graph along its
 * hierarchical levels.
 */
public class HierarchicalLayoutRouter extends EdgeBendMover {

    /**
     * Creates the HierarchicalLayoutRouter for the given graph.
     *
     * @param graph The graph to be routed.
     */
    public HierarchicalLayoutRouter(TSDGraph graph) {
        // call the super constructor
        super(graph);
    }
    
    /**
     * Executes hierarchical level edge router algorithm to
     * route the edges of the graph.
     * @return Indicator of whether the routing is performed correctly.
     */
    public boolean layoutGraph() {
        boolean result = false;
        
        // Without a routed graph there is nothing to do, and that counts as success.
        if (routedGraph == null) {
            result = true;
        } else {
            result = layoutHierarchical();
        }
        
        return result;
    }

    /**
     * Routes the layout edges of the graph.
     * @return <code>true</code>, if the layout is
     *     calculated correctly. <code>false</code> - in opposite case.
     */    
    private boolean layoutHierarchical() {
        // Orientations 0 to 4 are expected. 4 is routed as 3, and any other value asserts and
        // falls back to 3.
        int routingDirection = TSProperties.getValue(routedGraph,
                TSTailorProperties.HIERARCHICAL_LEVEL_ORIENTATION);
        int direction1;
        int direction2;
        
        // orientation 4 is handled as orientation 3
        if (routingDirection == 4) {
            routingDirection = 3;
        }

        // opposite sides for the chosen orientation
        switch (routingDirection) {
            // direction1 becomes the source side and direction2 the target side. Orientations 0
            // and 2 use the same pair swapped (4/1 and 1/4), as do 1 and 3 (8/2 and 2/8).
            case 0:
                direction1 = 4;
                direction2 = 1;
                break;
                
            case 1:
                direction1 = 8;
                direction2 = 2;
                break;
                
            case 2:
                direction1 = 1;
                direction2 = 4;
                break;
                
            case 3:
                direction1 = 2;
                direction2 = 8;
                break;
                
            default:
                TSSystem.tsAssert(false, "wrong orientation.");
                routingDirection = 3;
                direction1 = 2;
                direction2 = 8;
        }
        // The sides are set before the ranks and neighbors are checked, so the router sees them.
        this.setSourceSide(null, direction1);
        this.setTargetSide(null, direction2);
        removeExtraRanks();
        // When this check fails, no routing is done and false is returned.
        boolean niceNeighbors = neighborsContainEdges();

        if (niceNeighbors) {
            HierarchicalEdgeRouter hier = new HierarchicalEdgeRouter();

            hier.setLevelAlignment(TSProperties.getValue(routedGraph,
                    TSTailorProperties.HIERARCHICAL_LEVEL_ALIGNMENT));
            // routingDirection is at most 3 here, so setLevelOrientation accepts it.
            hier.setLevelOrientation(routingDirection);
            hier.route(routedGraph);
            
            hier = null;
        }

        return niceNeighbors;
    }
}
