/*
 * Reads an edge's end nodes and gives one end of an edge a fixed offset from its node's centre by
 * way of that end's connector. The setter edits a connector in place, so it first makes sure that
 * connector belongs to this end alone.
 */
package com.ralrotro.layout.java.routing;

import com.ralrotro.drawing.TSConnector;
import com.ralrotro.drawing.TSDEdge;
import com.ralrotro.drawing.TSDNode;
import com.ralrotro.graph.TSEdge;

/**
 * Static helpers for routing an edge between its end objects.
 */
public final class RoutingUtils {

    private RoutingUtils() {
    }

    /**
     * Returns the object the edge leaves: its source node.
     */
    public static Object getSourceObject(TSDEdge e) {
        return ((TSEdge) e).getSourceNode();
    }

    /**
     * Returns the object the edge enters: its target node.
     */
    public static Object getTargetObject(TSDEdge e) {
        return ((TSEdge) e).getTargetNode();
    }

    /**
     * Puts the source (source true) or target end of e at the center of its node plus (dx, dy):
     * the end's connector gets (dx, dy) as its constant offsets and no proportional offset. An
     * end on its node's default connector, or on one that other edge ends share, first gets a
     * connector of its own, so that no other end moves. Example: node center (100,50) and offset
     * (4,10) put the end at (104,60).
     */
    public static void setConnectorOffset(double dx, double dy, boolean source, TSDEdge e) {
        TSDNode node = (TSDNode) (source ? ((TSEdge) e).getSourceNode() : ((TSEdge) e).getTargetNode());
        TSConnector connector = source ? e.getSourceConnector() : e.getTargetConnector();

        // A connector whose in- and out-degree add up to more than 1 carries another edge end too;
        // editing it, or the node's default connector, would move those ends as well.
        if ((connector == node.getDefaultConnector()) || ((connector.inDegree() + connector.outDegree()) > 1)) {
            connector = node.addConnector();

            if (source) {
                e.setSourceConnector(connector);
            } else {
                e.setTargetConnector(connector);
            }
        }

        // Zeroing both proportional offsets leaves the constant ones as the only shift from the
        // centre, whatever the node's size.
        connector.setProportionalXOffset(0.0);
        connector.setProportionalYOffset(0.0);
        connector.setLocalConstantXOffset(dx);
        connector.setLocalConstantYOffset(dy);
    }
}
