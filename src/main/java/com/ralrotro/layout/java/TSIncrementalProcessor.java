/*
 * Temporarily forces four boolean layout settings on graphs and then undoes the change.
 * setIncremental records each graph's prior state in saved before overwriting it, and
 * restoreValues consumes that record. Calls must be paired per graph, with the restore before any
 * second force, because a second force would record the forced values as the originals.
 */
package com.ralrotro.layout.java;

import com.ralrotro.drawing.TSDGraph;
import com.ralrotro.drawing.TSDGraphManager;
import com.ralrotro.graph.TSTailorProperty;
import com.ralrotro.layout.java.property.TSBooleanLayoutProperty;
import com.ralrotro.layout.java.property.TSTailorProperties;
import com.ralrotro.util.TSBooleanTailorPropertyName;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Forces the incremental settings of one graph, or of every graph of a manager, on or off, and
 * puts back the values they had before. A setting that was not set on a graph is removed again.
 */
public class TSIncrementalProcessor {
    /**
     * The order of NAMES fixes the slots in each saved array: name i uses slots 2i and 2i+1.
     */
    private static final TSBooleanTailorPropertyName[] NAMES = {
            TSTailorProperties.INCREMENTAL_COMPONENTS_LAYOUT,
            TSTailorProperties.HIERARCHICAL_INCREMENTAL_WITHIN_COMPONENT_LAYOUT,
            TSTailorProperties.SYMMETRIC_INCREMENTAL_WITHIN_COMPONENT_LAYOUT,
            TSTailorProperties.INCREMENTAL_LABELING_LAYOUT};

    private final TSDGraphManager manager;
    /**
     * Per graph, the property that was set under each name (null if none) and its value.
     */
    private final Map<TSDGraph, Object[]> saved = new HashMap<>();

    public TSIncrementalProcessor(TSDGraphManager manager) {
        this.manager = manager;
    }

    public void setIncremental(boolean incremental) {
        for (Iterator i = manager.graphs(false).iterator(); i.hasNext(); ) {
            setIncremental((TSDGraph) i.next(), incremental);
        }
    }

    public void restoreValues() {
        for (Iterator i = manager.graphs(false).iterator(); i.hasNext(); ) {
            restoreValues((TSDGraph) i.next());
        }
    }

    public void setIncremental(TSDGraph graph, boolean incremental) {
        Object[] old = new Object[2 * NAMES.length];
        for (int i = 0; i < NAMES.length; i++) {
            TSBooleanLayoutProperty property = (TSBooleanLayoutProperty) graph.getTailorProperty(NAMES[i]);
            // Slot 2i holds the existing property or null; slot 2i+1 stays null for an absent
            // property, which is how restoreValues knows the property was added here.
            old[2 * i] = property;
            if (property == null) {
                property = new TSBooleanLayoutProperty(NAMES[i]);
                // An absent setting gets a new property so that the forced value applies; the null
                // slot marks it for removal on restore.
                graph.setTailorProperty(property);
            } else {
                old[2 * i + 1] = property.getCurrentValueAsBoolean();
            }
            property.setCurrentValue(incremental);
        }
        saved.put(graph, old);
    }

    public void restoreValues(TSDGraph graph) {
        // Because the record is removed, a second restore, or a restore without an earlier force,
        // does nothing.
        Object[] old = saved.remove(graph);
        if (old == null) {
            return;
        }
        for (int i = 0; i < NAMES.length; i++) {
            if (old[2 * i] != null) {
                ((TSBooleanLayoutProperty) old[2 * i]).setCurrentValue((Boolean) old[2 * i + 1]);
            } else {
                TSTailorProperty added = graph.getTailorProperty(NAMES[i]);
                // The property added while forcing is looked up by name and removed, so the graph
                // is again without the setting.
                graph.getTailorMap().removeTailorProperty(added);
            }
        }
    }
}
