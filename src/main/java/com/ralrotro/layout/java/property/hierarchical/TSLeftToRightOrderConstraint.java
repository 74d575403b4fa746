package com.ralrotro.layout.java.property.hierarchical;

import com.ralrotro.drawing.TSDGraph;
import com.ralrotro.graph.TSGraphObject;
import com.ralrotro.graph.TSGraphObjectTable;
import com.ralrotro.graph.TSNode;
import com.ralrotro.layout.java.property.TSLayoutConstraintProperty;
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
 * This class defines a hierarchical layout constraint on a list of
 * nodes ordered from left to right, in the order of the list.
 */
public final class TSLeftToRightOrderConstraint
        extends TSLayoutConstraintProperty
        implements TSHasPriorityConstraint, TSHasOneNodeListConstraint {

    /**
     * The default name of the constraint.
     */
    final private static String defaultConstraintName =
            "hierarchical.leftToRightOrderConstraint";

    /**
     * The list of nodes of this constraint.
     */
    List nodeList;

    /**
     * The priority of this constraint.
     */
    int priority;

    /**
     * Default constructor.
     */
    public TSLeftToRightOrderConstraint() {
        this(new Vector(), 0);
    }

    /**
     * This constructs a <code>TSLeftToRightOrderConstraint</code>.
     *
     * @param nodeList A list of nodes.
     * @param priority the priority for this constraint.
     */
    public TSLeftToRightOrderConstraint(List nodeList, int priority) {
        this(defaultConstraintName, nodeList, priority);
    }

    /**
     * Constructs a constraint with the specified name.
     *
     * @param name     Name of this constraint.
     * @param nodeList A list of nodes.
     * @param priority the priority for this constraint.
     */
    public TSLeftToRightOrderConstraint(
            String name, List nodeList, int priority) {
        // The property name always uses the default name. The name argument only goes to setName.
        super(new TSTailorPropertyName(
                "layout.java.hierarchical", 
                defaultConstraintName));

        setName(name);

        this.priority = priority;

        // The list is kept, not copied, so reordering it outside changes the constraint's order.
        this.nodeList = nodeList;
    }

    /**
     * Compute whether the constraint is valid: the list must hold at
     * least two nodes, none of them repeated.
     */
    public void computeIfValidConstraint() {
        // At least two nodes are required, since one node has nothing to be ordered against. The
        // list order is taken as the left-to-right order.
        this.setIsValid((nodeList.size() >= 2) && (isUnique(nodeList)));
    }

    /**
     * Sets the node list for this constraint.
     *
     * @param nodeList a list of nodes.
     */
    public void setList(List nodeList) {
        this.nodeList = nodeList;
    }

    /**
     * Returns the node list associated with this constraint.
     *
     * @return a list of nodes.
     */
    public List getList() {
        return nodeList;
    }

    /**
     * Adds a node to the current constraint list.
     *
     * @param node The node to add.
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
     * Removes a node from the list.
     *
     * @param node The node to remove.
     */
    public void remove(TSNode node) {
        nodeList.remove(node);
    }

    /**
     * Sets the owner of this {@link TSLeftToRightOrderConstraint}.
     *
     * @param owner the owner of this constraint.
     */
    public void setOwner(TSGraphObject owner) {
        super.setOwner(owner);
    }

    /**
     * Sets the priority of the current constraint.
     *
     * @param priority the priority of this constraint.
     */
    public void setPriority(int priority) {
        this.priority = priority;
    }

    /**
     * Returns the priority of the current constraint.
     *
     * @return the priority of this constraint.
     */
    public int getPriority() {
        return priority;
    }

    /**
     * Writes the current constraint to the given writer using the given
     * graph objects.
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

        Iterator iter;
        TSGraphObject nodeObject;

        content.append("nodeList:\n");
        content.append("{\n");
        iter = nodeList.iterator();
        while (iter.hasNext()) {
            nodeObject = (TSNode) iter.next();
            // Only nodes owned by the owner or by its hide graph are written, and others are
            // skipped without notice. The owner must be a TSDGraph when the first comparison
            // fails, or the cast throws.
            if (nodeObject.isOwned() && (nodeObject.getOwner() == getOwner()
                    || nodeObject.getOwner() == ((TSDGraph)getOwner()).
                    hideGraph())) {
                content.append("node: "
                               + goTable.getID(nodeObject) + "\n");
            }
        }
        content.append("}\n");
        content.append("}\n");
        // The record is written in a single call after it is fully built, so a failure while
        // building writes nothing.
        writer.write(content.toString());
    }

    /**
     * Reads a {@link TSLeftToRightOrderConstraint} from the given reader.
     *
     * @param goTable The graph object table stores the pairs
     *                (graph object, ID).
     * @param parser  The parser which gives user access for
     *                reading the relevant information.
     */
    public void read(TSGraphObjectTable goTable, TSParser parser)
            throws java.io.IOException {
        // A new list replaces the old one. Keys are read in write's order: text, priority,
        // nodeList.
        nodeList = new Vector();
        parser.parseInputString("text");
        setName(parser.getText().trim());
        parser.parseInputString("priority");
        setPriority(parser.getInt());

        int id;
        parser.parseInputString("nodeList");
        parser.parseOpenBracket();
        // Tokens are read until one is not "node". It is pushed back for parseCloseBracket.
        while (parser.getString().equals("node")) {
            id = parser.getInt();
            nodeList.add(goTable.get(id));
        }
        parser.pushBack();
        parser.parseCloseBracket();
    }
}
