/*
 * Declares the entry points of a layout back end, each offered for a single graph and for a whole
 * graph manager. They are split into forced global layout, forced incremental layout and layout
 * driven by the graph's settings, alongside descriptive queries. Every layout call may throw a
 * checked exception, so callers must handle failure.
 */
package com.ralrotro.layout;

import com.ralrotro.drawing.TSDGraph;
import com.ralrotro.drawing.TSDGraphManager;

/**
 * A layout server: lays out a graph or a graph manager in the layout style of its (main display)
 * graph, and tells which styles it offers.
 */
public interface TSLayoutServer {
    String getAvailableStyles();

    String getServerVersion();

    String getServerType();

    boolean isPureJavaLayout();

    /**
     * Lays out the graph from scratch, whatever its incremental settings.
     */
    void globalLayout(TSDGraph graph) throws Exception;

    void globalLayout(TSDGraphManager graphManager) throws Exception;

    /**
     * Lays out the graph keeping what is placed, whatever its incremental settings.
     */
    void incrementalLayout(TSDGraph graph) throws Exception;

    void incrementalLayout(TSDGraphManager graphManager) throws Exception;

    /**
     * Lays out the graph as its own settings ask.
     */
    void layout(TSDGraph graph) throws Exception;

    void layout(TSDGraphManager graphManager) throws Exception;
}
