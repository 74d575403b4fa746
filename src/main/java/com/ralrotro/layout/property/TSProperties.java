/*
 * Answers typed layout settings for graph objects. Each of the three getValue overloads first asks
 * the object for a tailor property under the name. If there is one, the overload casts it to the
 * layout-property class for that value type and reads its current value. Otherwise it falls back
 * to the shared default table. The class of the name chooses the overload at compile time, so the
 * same lookup order serves boolean, int and double settings. The table is filled once when the
 * class loads and is only read afterwards.
 */
package com.ralrotro.layout.property;

import com.ralrotro.graph.TSGraphObject;
import com.ralrotro.graph.TSTailorProperty;
import com.ralrotro.layout.java.property.TSBooleanLayoutProperty;
import com.ralrotro.layout.java.property.TSDoubleLayoutProperty;
import com.ralrotro.layout.java.property.TSTailorProperties;
import com.ralrotro.util.TSBooleanTailorPropertyName;
import com.ralrotro.util.TSDoubleTailorPropertyName;
import com.ralrotro.util.TSIntTailorPropertyName;
import com.ralrotro.util.TSTailorPropertyName;

import java.util.HashMap;
import java.util.Map;

/**
 * Reads layout settings from graph objects. {@code getValue} returns the value of the property
 * set on the object itself under the given name, and otherwise the default for that name.
 * <p>
 * All defaults live here, in the static block below, and nowhere else. They are plain values that
 * give a readable drawing: a top-to-bottom hierarchical layout with centred levels and polyline
 * edges, spacings of a few tens of units, disconnected components and nodes detected and packed
 * square, outside node labels and middle edge labels placed anywhere free, and every incremental
 * mode off. A name without a default here gives 0, 0.0 or false.
 */
public final class TSProperties {
    /**
     * Keyed by names that compare by category and key only, so a name object built anywhere else
     * with the same two parts finds the same default. Only the static block writes to it.
     */
    private static final Map<TSTailorPropertyName, Object> defaults = new HashMap<>();

    static {
        // global: components and disconnected nodes
        defaults.put(TSTailorProperties.DETECT_DISCONNECTED_COMPONENTS, true);
        defaults.put(TSTailorProperties.DETECT_DISCONNECTED_NODES, true);
        // Doubles are written with a decimal point so they box to Double. A bare 40 would box to
        // Integer, and the cast in the double getValue would throw ClassCastException when this
        // default is read.
        defaults.put(TSTailorProperties.COMPONENTS_CONSTANT_SPACING, 40.0);
        defaults.put(TSTailorProperties.COMPONENTS_PROPORTIONAL_SPACING, 0.0);
        defaults.put(TSTailorProperties.DISCONNECTED_NODES_CONSTANT_SPACING, 20.0);
        defaults.put(TSTailorProperties.DISCONNECTED_NODES_PROPORTIONAL_SPACING, 0.0);
        defaults.put(TSTailorProperties.SPECIFIED_ASPECT_RATIO, 1.0);
        defaults.put(TSTailorProperties.COMPONENTS_INCREMENTAL_COMPACTION, false);
        defaults.put(TSTailorProperties.INCREMENTAL_COMPONENTS_LAYOUT, false);

        // hierarchical: orientation 3 is top to bottom, alignment 0 centres each level
        defaults.put(TSTailorProperties.HIERARCHICAL_LEVEL_ORIENTATION, 3);
        defaults.put(TSTailorProperties.HIERARCHICAL_LEVEL_ALIGNMENT, 0);
        defaults.put(TSTailorProperties.HIERARCHICAL_CONSTANT_NODE_SPACING, 20.0);
        defaults.put(TSTailorProperties.HIERARCHICAL_PROPORTIONAL_NODE_SPACING, 0.0);
        defaults.put(TSTailorProperties.HIERARCHICAL_CONSTANT_LEVEL_SPACING, 30.0);
        defaults.put(TSTailorProperties.HIERARCHICAL_PROPORTIONAL_LEVEL_SPACING, 0.0);
        defaults.put(TSTailorProperties.HIERARCHICAL_VARIABLE_LEVEL_SPACING, false);
        defaults.put(TSTailorProperties.HIERARCHICAL_EDGE_SPACING, 10.0);
        defaults.put(TSTailorProperties.HIERARCHICAL_STRAIGHTEN_EDGES, false);
        defaults.put(TSTailorProperties.HIERARCHICAL_LOOPS_DOWNWARD, false);
        defaults.put(TSTailorProperties.HIERARCHICAL_ALLOW_EMPTY_LEVELS, false);
        defaults.put(TSTailorProperties.HIERARCHICAL_ORTHOGONAL_ROUTING, false);
        defaults.put(TSTailorProperties.HIERARCHICAL_INCREMENTAL_WITHIN_COMPONENT_LAYOUT, false);

        // symmetric: the node spacing is the ideal edge length
        defaults.put(TSTailorProperties.SYMMETRIC_NODE_SPACING, 60.0);
        defaults.put(TSTailorProperties.SYMMETRIC_SPRING_CONSTANT, 1.0);
        defaults.put(TSTailorProperties.SYMMETRIC_EDGE_STRENGTH, 1.0);
        defaults.put(TSTailorProperties.SYMMETRIC_RANDOM_SEED, 0);
        defaults.put(TSTailorProperties.SYMMETRIC_NODE_CONSTRAINED, false);
        defaults.put(TSTailorProperties.SYMMETRIC_INCREMENTAL_WITHIN_COMPONENT_LAYOUT, false);

        // grid: cells fit their nodes, filled left to right near a square; 0 rows or columns means
        // not fixed
        defaults.put(TSTailorProperties.GRID_CELL_WIDTH, 50.0);
        defaults.put(TSTailorProperties.GRID_CELL_HEIGHT, 50.0);
        defaults.put(TSTailorProperties.GRID_AUTOMATIC_CELL_WIDTH, true);
        defaults.put(TSTailorProperties.GRID_AUTOMATIC_CELL_HEIGHT, true);
        defaults.put(TSTailorProperties.GRID_HORIZONTAL_SPACING, 20.0);
        defaults.put(TSTailorProperties.GRID_VERTICAL_SPACING, 20.0);
        defaults.put(TSTailorProperties.GRID_NUMBER_OF_COLUMNS, 0);
        defaults.put(TSTailorProperties.GRID_NUMBER_OF_ROWS, 0);
        defaults.put(TSTailorProperties.GRID_LEFT_TO_RIGHT, true);
        defaults.put(TSTailorProperties.GRID_USE_ASPECT_RATIO, true);
        defaults.put(TSTailorProperties.GRID_ASPECT_RATIO, 1.0);

        // labels: outside node labels (orientation 1) in any region (4) and location (3); edge
        // labels at the middle (association 1) in any region (4)
        defaults.put(TSTailorProperties.NODE_LABEL_ORIENTATION, 1);
        defaults.put(TSTailorProperties.NODE_LABEL_REGION, 4);
        defaults.put(TSTailorProperties.NODE_LABEL_LOCATION, 3);
        defaults.put(TSTailorProperties.EDGE_LABEL_ASSOCIATION, 1);
        defaults.put(TSTailorProperties.EDGE_LABEL_REGION, 4);
        defaults.put(TSTailorProperties.INCREMENTAL_LABELING_LAYOUT, false);
    }

    /**
     * Private so the class is used only through its static methods.
     */
    private TSProperties() {
    }

    /**
     * Throws NullPointerException on a null object, since the object is asked first. A property
     * found under a boolean name must be a TSBooleanLayoutProperty, or the cast throws
     * ClassCastException.
     */
    public static boolean getValue(TSGraphObject object, TSBooleanTailorPropertyName name) {
        TSTailorProperty property = object.getTailorProperty(name);
        if (property != null) {
            return ((TSBooleanLayoutProperty) property).getCurrentValueAsBoolean();
        }
        // Without a default the value is false. The cast to Boolean unboxes the stored value,
        // which must therefore have been put as a boolean.
        return (Boolean) defaults.getOrDefault(name, false);
    }

    /**
     * Reads the int kind the same way: the object's own property wins, cast to
     * TSBaseIntLayoutProperty, and only a missing property falls through to the table.
     */
    public static int getValue(TSGraphObject object, TSIntTailorPropertyName name) {
        TSTailorProperty property = object.getTailorProperty(name);
        if (property != null) {
            return ((TSBaseIntLayoutProperty) property).getCurrentValue();
        }
        // For example, HIERARCHICAL_LEVEL_ORIENTATION with no property on the object returns 3,
        // while a name absent from the table returns 0.
        return (Integer) defaults.getOrDefault(name, 0);
    }

    /**
     * Same order for doubles; the property must be a TSDoubleLayoutProperty.
     */
    public static double getValue(TSGraphObject object, TSDoubleTailorPropertyName name) {
        TSTailorProperty property = object.getTailorProperty(name);
        if (property != null) {
            return ((TSDoubleLayoutProperty) property).getCurrentValue();
        }
        // For example, COMPONENTS_CONSTANT_SPACING with no property set returns 40.0, and an
        // unlisted double name returns 0.0.
        return (Double) defaults.getOrDefault(name, 0.0);
    }
}
