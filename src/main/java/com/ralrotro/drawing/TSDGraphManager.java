/*
 * Makes its graphs drawn ones through newGraph, so results of addGraph can be cast to TSDGraph. It
 * also keeps the main display graph, creating and adding one on first request.
 */
package com.ralrotro.drawing;

import com.ralrotro.graph.TSGraph;

/**
 * Holds drawn graphs, one of them the main display graph, and the intergraph edges.
 */
public class TSDGraphManager extends com.ralrotro.graph.TSGraphManager {
    private TSDGraph mainDisplayGraph;
    private boolean geometryChangeNotified = true;

    protected TSGraph newGraph() {
        return new TSDGraph();
    }

    /**
     * Returns the main display graph, made on first use when none was set.
     */
    public TSDGraph getMainDisplayGraph() {
        if (mainDisplayGraph == null) {
            mainDisplayGraph = (TSDGraph) addGraph();
        }
        return mainDisplayGraph;
    }

    /**
     * Only records the graph; this call does not add it to the manager.
     */
    public void setMainDisplayGraph(TSDGraph graph) {
        mainDisplayGraph = graph;
    }

    public void setGeometryChangeNotified(boolean notified) {
        geometryChangeNotified = notified;
    }
}
