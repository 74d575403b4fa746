/*
 * Checks that TSProperties.getValue reads a layout property from a graph, typed as int, double or
 * boolean: with nothing set it gives the property's default, and once a tailor property object
 * carrying a current value is set on the graph it gives that value instead.
 */
package com.ralrotro.layout.property;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ralrotro.drawing.TSDGraph;
import com.ralrotro.drawing.TSDGraphManager;
import com.ralrotro.layout.java.property.TSBooleanLayoutProperty;
import com.ralrotro.layout.java.property.TSDoubleLayoutProperty;
import com.ralrotro.layout.java.property.TSIntLayoutProperty;
import com.ralrotro.layout.java.property.TSTailorProperties;

import org.junit.Test;

public class TSPropertiesTest {
    @Test
    public void getValueGivesTheValueSetOnTheGraphElseTheDefault() {
        TSDGraph graph = (TSDGraph) new TSDGraphManager().addGraph();
        // A graph fresh from the manager has no tailor properties yet, so these three are the
        // defaults.
        assertEquals(3, TSProperties.getValue(graph, TSTailorProperties.HIERARCHICAL_LEVEL_ORIENTATION));
        assertEquals(20.0, TSProperties.getValue(graph, TSTailorProperties.HIERARCHICAL_CONSTANT_NODE_SPACING), 0);
        assertTrue(TSProperties.getValue(graph, TSTailorProperties.DETECT_DISCONNECTED_NODES));

        TSIntLayoutProperty orientation =
            new TSIntLayoutProperty(TSTailorProperties.HIERARCHICAL_LEVEL_ORIENTATION);
        orientation.setCurrentValue(1);
        graph.setTailorProperty(orientation);
        TSDoubleLayoutProperty spacing =
            new TSDoubleLayoutProperty(TSTailorProperties.HIERARCHICAL_CONSTANT_NODE_SPACING);
        spacing.setCurrentValue(7.5);
        graph.setTailorProperty(spacing);
        TSBooleanLayoutProperty detect =
            new TSBooleanLayoutProperty(TSTailorProperties.DETECT_DISCONNECTED_NODES);
        // This boolean property is attached without setting a current value, yet the read below
        // gives false rather than the default true, so a new boolean property starts out false.
        graph.setTailorProperty(detect);

        assertEquals(1, TSProperties.getValue(graph, TSTailorProperties.HIERARCHICAL_LEVEL_ORIENTATION));
        assertEquals(7.5, TSProperties.getValue(graph, TSTailorProperties.HIERARCHICAL_CONSTANT_NODE_SPACING), 0);
        assertFalse(TSProperties.getValue(graph, TSTailorProperties.DETECT_DISCONNECTED_NODES));
    }
}
