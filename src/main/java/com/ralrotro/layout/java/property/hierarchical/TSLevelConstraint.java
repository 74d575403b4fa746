package com.ralrotro.layout.java.property.hierarchical;

import com.ralrotro.drawing.TSDGraph;
import com.ralrotro.graph.TSGraphObject;
import com.ralrotro.graph.TSGraphObjectTable;
import com.ralrotro.graph.TSNode;
import com.ralrotro.layout.java.property.TSLayoutConstraintProperty;
import com.ralrotro.layout.property.TSHasLevelConstraint;
import com.ralrotro.layout.property.TSHasOneNodeListConstraint;
import com.ralrotro.layout.property.TSHasPriorityConstraint;
import com.ralrotro.util.TSParser;
import com.ralrotro.util.TSTailorPropertyName;

import java.io.IOException;
import java.io.Writer;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * This class defines a hierarchical layout constraint that places a
 * collection of nodes with respect to a level, as given by its
 * constraint type.
 */
public final class TSLevelConstraint extends TSLayoutConstraintProperty
        implements TSHasOneNodeListConstraint, TSHasPriorityConstraint,
        TSHasLevelConstraint {

    /**
     * The default name of the {@link TSLevelConstraint}.
     */
    final private static String defaultConstraintName = 
        "hierarchical.levelConstraint";

    /**
     * This constant specifies that nodes in the constraint must be
     * placed at levels greater than or equal to the specified level.
     */
    public static final int CONSTRAINT_MIN_LEVEL = 0;

    /**
     * This constant specifies that nodes in the constraint must be
     * placed at levels less than or equal to the specified level.
     */
    public static final int CONSTRAINT_MAX_LEVEL = 1;

    /**
     * This constant specifies that nodes in the constraint must be
     * placed at the specified level.
     */
    public static final int CONSTRAINT_EXACT_LEVEL = 2;

    /**
     * This constant specifies that nodes in the constraint must be
     * placed at the lowest possible levels.
     */
    public static final int CONSTRAINT_LOWEST_LEVEL = 3;

    /**
     * This constant specifies that nodes in the constraint must be
     * placed at the highest possible levels.
     */
    public static final int CONSTRAINT_HIGHEST_LEVEL = 4;

    /**
     * This constant specifies that nodes in the constraint must be
     * placed within a range of levels.
     */
    public static final int CONSTRAINT_LEVEL_RANGE = 15;

    /**
     * This constant specifies that nodes in the constraint must be
     * placed in the same level.
     */
    public static final int CONSTRAINT_IN_SAME_LEVEL = 16;

    /**
     * The list of nodes of this constraint.
     */
    private List nodeList;

    /**
     * The level number of this constraint.
     */
    int level;

    /**
     * The priority of this constraint.
     */
    int priority;

    /**
     * The type of this constraint, one of the constraint constants.
     */
    int constraintType;

    /**
     * Default constructor.
     */
    public TSLevelConstraint() {
        // The default is a minimum-level constraint at level 0 with priority 0 and no nodes, which
        // stays invalid until a node is added.
        this(defaultConstraintName, CONSTRAINT_MIN_LEVEL, new Vector(), 0, 0);
    }

    /**
     * Constructs a <code>TSLevelConstraint</code>.
     *
     * @param name     the name of this constraint.
     * @param kind     one of the values of predefined constants which
     *                 specify meaning of the integer field.
     * @param nodeList the lists of nodes.
     * @param priority the priority for this constraint
     * @param number   the specific layer number for this constraint
     */
    public TSLevelConstraint(
            String name, int kind, List nodeList, int priority, int number) {
        // Priority comes before the level number in this signature. Swapping the two ints still
        // compiles. The property name always uses the default name.
        super(new TSTailorPropertyName("layout.java.hierarchical",
                                       defaultConstraintName));
        setName(name);
        this.constraintType = kind;
        this.priority = priority;
        this.level = number;

        // The list is kept by reference, not copied.
        this.nodeList = nodeList;
    }

    /**
     * Constructs a {@link TSLevelConstraint}.
     *
     * @param name     the name of this constraint.
     * @param kind     one of the values of predefined constants which
     *                 specify meaning of the integer field.
     * @param node     to be constrained.
     * @param priority the priority for this constraint
     * @param number   the specific layer number for this constraint
     */
    public TSLevelConstraint(
            String name, int kind, TSNode node, int priority, int number) {
        super(new TSTailorPropertyName(
                "layout.java.hierarchical", defaultConstraintName));

        setName(name);
        this.constraintType = kind;
        this.priority = priority;
        this.level = number;

        // The single node is wrapped in a new Vector owned by this constraint, so the list methods
        // work on it.
        nodeList = new Vector();
        nodeList.add(node);
    }

    /**
     * Computes whether the current {@link TSLevelConstraint} is valid.
     */
    public void computeIfValidConstraint() {
        // Only the node list is checked. Neither the constraint type nor the level is validated
        // here, so an unknown type still counts as valid.
        this.setIsValid((nodeList.size() >= 1) && (isUnique(nodeList)));
    }

    /**
     * Writes the current {@link TSLevelConstraint} to the given writer
     * using the given graph objects.
     *
     * @param goTable The graph object table stores the pairs
     *                (graph object, ID).
     * @param writer  Writer to which the constraint is written to.
     */
    public void write(TSGraphObjectTable goTable, Writer writer)
            throws IOException {
        StringBuffer content = new StringBuffer();
        content.append(this.getClass().getName() + ":\n");
        content.append("{\n");
        content.append("text: " + getName() + "\n");
        content.append("priority: " + priority + "\n");
        // The type is saved as its raw int, so the numeric values of the CONSTRAINT_ constants are
        // part of the saved format and must stay fixed.
        content.append("constraintType: " + constraintType + "\n");
        content.append("levelNumber: " + level + "\n");

        Iterator iter;
        TSGraphObject nodeObject;

        content.append("nodeList:\n");
        content.append("{\n");
        iter = nodeList.iterator();
        while (iter.hasNext()) {
            nodeObject = (TSNode)iter.next();
            // Only nodes owned by the owner or by the owner's hide graph are written, and others
            // are skipped without notice. The owner must be a TSDGraph when the first comparison
            // fails, or the cast throws.
            if (nodeObject.isOwned() && (nodeObject.getOwner() == getOwner()
                    || nodeObject.getOwner() == ((TSDGraph)getOwner()).
                    hideGraph())) {
                content.append("node: " + goTable.getID(nodeObject) + "\n");
            }
        }
        content.append("}\n");
        content.append("}\n");
        // Output reaches the writer only here, once the whole record is built.
        writer.write(content.toString());
    }

    /**
     * Reads a {@link TSLevelConstraint} from the given reader.
     *
     * @param goTable The graph object table stores the pairs
     *                (graph object, ID).
     * @param parser  The parser which gives user access for
     *                reading the relevant information.
     */
    public void read(TSGraphObjectTable goTable, TSParser parser)
            throws java.io.IOException {
        // A new list replaces the old one. Keys are read in write's order: text, priority,
        // constraintType, levelNumber, nodeList.
        nodeList = new Vector();
        parser.parseInputString("text");
        setName(parser.getText().trim());
        parser.parseInputString("priority");
        setPriority(parser.getInt());
        parser.parseInputString("constraintType");
        constraintType = parser.getInt();
        parser.parseInputString("levelNumber");
        level = parser.getInt();

        int id;
        parser.parseInputString("nodeList");
        parser.parseOpenBracket();
        // Reading stops at the first non-"node" token. pushBack returns it so parseCloseBracket
        // can consume it.
        while(parser.getString().equals("node")) {
            id = parser.getInt();
            nodeList.add(goTable.get(id));
        }
        parser.pushBack();
        parser.parseCloseBracket();
    }

    /**
     * Returns the nodes list.
     *
     * @return the nodes list.
     */
    public List getList() {
        return nodeList;
    }

    /**
     * Sets the node list for the hierarchical constraint.
     *
     * @param nodeList A list of nodes.
     */
    public void setList(List nodeList) {
        this.nodeList = nodeList;
    }

    /**
     * Adds a node to the current constraint list.
     *
     * @param node The node to add to current constraint list.
     */
    public void addToList(TSNode node) {
        nodeList.add(node);
    }

    /**
     * Adds a node to the current constraint list at a specific location.
     *
     * @param index the position to add the node to
     * @param node  The node to add.
     */
    public void addToList(int index, TSNode node) {
        nodeList.add(index, node);
    }

    /**
     * Removes a node from the current constraint list.
     *
     * @param node The node to remove from the current constraint list.
     */
    public void remove(TSNode node) {
        nodeList.remove(node);
    }

    /**
     * This method sets the layer number of the current constraint to
     * the given level number.
     *
     * @param level The layer number.
     */
    public void setLevel(int level) {
        this.level = level;
    }

    /**
     * Return the layer number of the current constraint.
     *
     * @return int The layer number of current constraint.
     */
    public int getLevel() {
        return level;
    }

    /**
     * Sets the constraint type for this constraint.
     *
     * @param kind the new constraint type.
     */
    public void setConstraintType(int kind) {
        constraintType = kind;
    }

    /**
     * Returns the constraint type for this constraint.
     *
     * @return the constraint type.
     */
    public int getConstraintType() {
        return constraintType;
    }

    /**
     * Sets the priority of the current constraint to the given priority.
     *
     * @param priority the priority of the constraint.
     */
    public void setPriority(int priority) {
        this.priority = priority;
    }

    /**
     * Returns the priority of the current constraint.
     *
     * @return The priority of the constraint.
     */
    public int getPriority() {
        return priority;
    }

    /**
     * Returns a flag indicating if the hierarchy level is ignored by
     * this constraint type.
     *
     * @return <code>true</code> if the hierarchy level is ignored by
     *         this constraint type; false, otherwise.
     */
    public boolean isLevelIgnored() {
        // Only the lowest and highest types ignore the level. Every other value uses it, including
        // values that match no constant.
        return ((constraintType == CONSTRAINT_LOWEST_LEVEL) ||
                (constraintType == CONSTRAINT_HIGHEST_LEVEL));
    }
}
