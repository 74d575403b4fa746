/*
 * Declares the typed name keys for layout settings and a factory that turns any such key into a
 * matching property object. Each constant pairs a group string (global, hierarchical, symmetric or
 * grid under "layout.java") with a dotted key that starts with that group's last segment. The
 * constants use only double, int and boolean name types. newInstance picks the property class from
 * the runtime type of the name it is given, and it also accepts string-typed names declared
 * elsewhere. A name of any other type is rejected with an IllegalArgumentException instead of
 * producing a default property.
 */
package com.ralrotro.layout.java.property;

import com.ralrotro.graph.TSTailorProperty;
import com.ralrotro.util.TSBooleanTailorPropertyName;
import com.ralrotro.util.TSDoubleTailorPropertyName;
import com.ralrotro.util.TSIntTailorPropertyName;
import com.ralrotro.util.TSStringTailorPropertyName;
import com.ralrotro.util.TSTailorPropertyName;

/**
 * Holds shared name keys and a static factory, so callers reference the constants directly and
 * need no instance.
 */
public class TSTailorProperties {

    /**
     * Its key is under "hierarchical.node.postlayout", which sets it apart from the input settings
     * below; it is int-typed, so newInstance builds a TSIntLayoutProperty for it.
     */
    public static TSIntTailorPropertyName HIERARCHICAL_NODE_ACTUAL_LEVEL_NUMBER_POST_LAYOUT = new TSIntTailorPropertyName("layout.java.hierarchical", "hierarchical.node.postlayout.actualLevelNumber");
    /**
     * Global settings follow, under the "layout.java.global" group. Spacings come in constant and
     * proportional pairs, for components and for disconnected nodes, and each pair uses
     * double-typed names.
     */
    public static TSDoubleTailorPropertyName COMPONENTS_CONSTANT_SPACING = new TSDoubleTailorPropertyName("layout.java.global", "global.componentsConstantSpacing");
    public static TSBooleanTailorPropertyName COMPONENTS_INCREMENTAL_COMPACTION = new TSBooleanTailorPropertyName("layout.java.global", "global.componentsIncrementalCompaction");
    public static TSDoubleTailorPropertyName COMPONENTS_PROPORTIONAL_SPACING = new TSDoubleTailorPropertyName("layout.java.global", "global.componentsProportionalSpacing");
    /**
     * The two detection switches are boolean-typed, so each maps to a TSBooleanLayoutProperty in
     * newInstance.
     */
    public static TSBooleanTailorPropertyName DETECT_DISCONNECTED_COMPONENTS = new TSBooleanTailorPropertyName("layout.java.global", "global.detectDisconnectedComponents");
    public static TSBooleanTailorPropertyName DETECT_DISCONNECTED_NODES = new TSBooleanTailorPropertyName("layout.java.global", "global.detectDisconnectedNodes");
    public static TSDoubleTailorPropertyName DISCONNECTED_NODES_CONSTANT_SPACING = new TSDoubleTailorPropertyName("layout.java.global", "global.disconnectedNodesConstantSpacing");
    public static TSDoubleTailorPropertyName DISCONNECTED_NODES_PROPORTIONAL_SPACING = new TSDoubleTailorPropertyName("layout.java.global", "global.disconnectedNodesProportionalSpacing");
    public static TSBooleanTailorPropertyName INCREMENTAL_COMPONENTS_LAYOUT = new TSBooleanTailorPropertyName("layout.java.global", "global.incrementalComponentsLayout");
    public static TSDoubleTailorPropertyName MULTI_EDGE_SPACING = new TSDoubleTailorPropertyName("layout.java.global", "global.multiEdgeSpacing");
    public static TSDoubleTailorPropertyName SPECIFIED_ASPECT_RATIO = new TSDoubleTailorPropertyName("layout.java.global", "global.specifiedAspectRatio");
    /**
     * Hierarchical settings follow, all under "layout.java.hierarchical" with keys starting
     * "hierarchical.". As with the global group, level and node spacing each have a constant and a
     * proportional double name.
     */
    public static TSBooleanTailorPropertyName HIERARCHICAL_ALLOW_EMPTY_LEVELS = new TSBooleanTailorPropertyName("layout.java.hierarchical", "hierarchical.allowEmptyLevels");
    public static TSDoubleTailorPropertyName HIERARCHICAL_CONSTANT_LEVEL_SPACING = new TSDoubleTailorPropertyName("layout.java.hierarchical", "hierarchical.constantLevelSpacing");
    public static TSDoubleTailorPropertyName HIERARCHICAL_CONSTANT_NODE_SPACING = new TSDoubleTailorPropertyName("layout.java.hierarchical", "hierarchical.constantNodeSpacing");
    public static TSDoubleTailorPropertyName HIERARCHICAL_EDGE_SPACING = new TSDoubleTailorPropertyName("layout.java.hierarchical", "hierarchical.edgeSpacing");
    public static TSBooleanTailorPropertyName HIERARCHICAL_INCREMENTAL_WITHIN_COMPONENT_LAYOUT = new TSBooleanTailorPropertyName("layout.java.hierarchical", "hierarchical.incrementalWithinComponentLayout");
    /**
     * Alignment and orientation are int-typed names, so their values are stored as integers rather
     * than as strings.
     */
    public static TSIntTailorPropertyName HIERARCHICAL_LEVEL_ALIGNMENT = new TSIntTailorPropertyName("layout.java.hierarchical", "hierarchical.levelAlignment");
    public static TSIntTailorPropertyName HIERARCHICAL_LEVEL_ORIENTATION = new TSIntTailorPropertyName("layout.java.hierarchical", "hierarchical.levelOrientation");
    public static TSBooleanTailorPropertyName HIERARCHICAL_LOOPS_DOWNWARD = new TSBooleanTailorPropertyName("layout.java.hierarchical", "hierarchical.loopsDownward");
    public static TSBooleanTailorPropertyName HIERARCHICAL_ORTHOGONAL_ROUTING = new TSBooleanTailorPropertyName("layout.java.hierarchical", "hierarchical.orthogonalRouting");
    public static TSDoubleTailorPropertyName HIERARCHICAL_PROPORTIONAL_LEVEL_SPACING = new TSDoubleTailorPropertyName("layout.java.hierarchical", "hierarchical.proportionalLevelSpacing");
    public static TSDoubleTailorPropertyName HIERARCHICAL_PROPORTIONAL_NODE_SPACING = new TSDoubleTailorPropertyName("layout.java.hierarchical", "hierarchical.proportionalNodeSpacing");
    public static TSBooleanTailorPropertyName HIERARCHICAL_STRAIGHTEN_EDGES = new TSBooleanTailorPropertyName("layout.java.hierarchical", "hierarchical.straightenEdges");
    public static TSBooleanTailorPropertyName HIERARCHICAL_VARIABLE_LEVEL_SPACING = new TSBooleanTailorPropertyName("layout.java.hierarchical", "hierarchical.variableLevelSpacing");
    /**
     * Symmetric settings follow. The last two keys, "symmetric.node.constrained" and
     * "symmetric.edge.edgeStrength", sit one level deeper than the rest, under node and edge.
     */
    public static TSBooleanTailorPropertyName SYMMETRIC_INCREMENTAL_WITHIN_COMPONENT_LAYOUT = new TSBooleanTailorPropertyName("layout.java.symmetric", "symmetric.incrementalWithinComponentLayout");
    public static TSDoubleTailorPropertyName SYMMETRIC_NODE_SPACING = new TSDoubleTailorPropertyName("layout.java.symmetric", "symmetric.nodeSpacing");
    public static TSIntTailorPropertyName SYMMETRIC_RANDOM_SEED = new TSIntTailorPropertyName("layout.java.symmetric", "symmetric.randomSeed");
    public static TSDoubleTailorPropertyName SYMMETRIC_SPRING_CONSTANT = new TSDoubleTailorPropertyName("layout.java.symmetric", "symmetric.springConstant");
    public static TSBooleanTailorPropertyName SYMMETRIC_NODE_CONSTRAINED = new TSBooleanTailorPropertyName("layout.java.symmetric", "symmetric.node.constrained");
    public static TSDoubleTailorPropertyName SYMMETRIC_EDGE_STRENGTH = new TSDoubleTailorPropertyName("layout.java.symmetric", "symmetric.edge.edgeStrength");
    /**
     * Label settings follow. They are kept in the global group with keys under "global.nodelabel"
     * and "global.edgelabel" rather than in a group of their own.
     */
    public static TSIntTailorPropertyName NODE_LABEL_LOCATION = new TSIntTailorPropertyName("layout.java.global", "global.nodelabel.location");
    public static TSIntTailorPropertyName NODE_LABEL_ORIENTATION = new TSIntTailorPropertyName("layout.java.global", "global.nodelabel.orientation");
    public static TSIntTailorPropertyName NODE_LABEL_REGION = new TSIntTailorPropertyName("layout.java.global", "global.nodelabel.region");
    public static TSIntTailorPropertyName EDGE_LABEL_ASSOCIATION = new TSIntTailorPropertyName("layout.java.global", "global.edgelabel.association");
    public static TSIntTailorPropertyName EDGE_LABEL_REGION = new TSIntTailorPropertyName("layout.java.global", "global.edgelabel.region");
    public static TSBooleanTailorPropertyName INCREMENTAL_LABELING_LAYOUT = new TSBooleanTailorPropertyName("layout.java.global", "global.incrementalLabelingLayout");
    /**
     * Grid settings follow. Explicit cell sizes and column and row counts sit beside boolean
     * switches for automatic cell width and height and for aspect-ratio use.
     */
    public static TSDoubleTailorPropertyName GRID_CELL_WIDTH = new TSDoubleTailorPropertyName("layout.java.grid", "grid.cellWidth");
    public static TSDoubleTailorPropertyName GRID_CELL_HEIGHT = new TSDoubleTailorPropertyName("layout.java.grid", "grid.cellHeight");
    public static TSBooleanTailorPropertyName GRID_AUTOMATIC_CELL_WIDTH = new TSBooleanTailorPropertyName("layout.java.grid", "grid.automaticCellWidth");
    public static TSBooleanTailorPropertyName GRID_AUTOMATIC_CELL_HEIGHT = new TSBooleanTailorPropertyName("layout.java.grid", "grid.automaticCellHeight");
    public static TSDoubleTailorPropertyName GRID_HORIZONTAL_SPACING = new TSDoubleTailorPropertyName("layout.java.grid", "grid.horizontalSpacing");
    public static TSDoubleTailorPropertyName GRID_VERTICAL_SPACING = new TSDoubleTailorPropertyName("layout.java.grid", "grid.verticalSpacing");
    public static TSIntTailorPropertyName GRID_NUMBER_OF_COLUMNS = new TSIntTailorPropertyName("layout.java.grid", "grid.numberOfColumns");
    public static TSIntTailorPropertyName GRID_NUMBER_OF_ROWS = new TSIntTailorPropertyName("layout.java.grid", "grid.numberOfRows");
    public static TSBooleanTailorPropertyName GRID_LEFT_TO_RIGHT = new TSBooleanTailorPropertyName("layout.java.grid", "grid.leftToRight");
    public static TSBooleanTailorPropertyName GRID_USE_ASPECT_RATIO = new TSBooleanTailorPropertyName("layout.java.grid", "grid.useAspectRatio");
    public static TSDoubleTailorPropertyName GRID_ASPECT_RATIO = new TSDoubleTailorPropertyName("layout.java.grid", "grid.aspectRatio");

    /**
     * Tests the name's runtime type in the order double, int, boolean, string, and the first match
     * wins. For example, SYMMETRIC_RANDOM_SEED fails the double test, passes the int test and
     * yields a TSIntLayoutProperty. A null argument fails every instanceof test and ends in the
     * exception.
     */
    public static TSTailorProperty newInstance(TSTailorPropertyName propertyName) {
        if (propertyName instanceof TSDoubleTailorPropertyName) {
            return new TSDoubleLayoutProperty((TSDoubleTailorPropertyName)propertyName);
        } else if (propertyName instanceof TSIntTailorPropertyName) {
            return new TSIntLayoutProperty((TSIntTailorPropertyName)propertyName);
        } else if (propertyName instanceof TSBooleanTailorPropertyName) {
            return new TSBooleanLayoutProperty((TSBooleanTailorPropertyName)propertyName);
        } else if (propertyName instanceof TSStringTailorPropertyName) {
            return new TSStringLayoutProperty((TSStringTailorPropertyName)propertyName);
        } else {
            // A plain TSTailorPropertyName lands here, such as the one the order constraints in
            // this package build for themselves, because it is not an instance of any of the four
            // typed subclasses.
            throw new IllegalArgumentException("This property name is not recognised.");
        }
    }

}
