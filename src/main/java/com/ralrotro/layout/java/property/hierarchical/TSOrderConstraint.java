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
 * Provides data storage for an order constraint on a list of nodes.
 */
public final class TSOrderConstraint extends TSLayoutConstraintProperty implements TSHasOneNodeListConstraint, TSHasPriorityConstraint {
    private static final String defaultName = "hierarchical.orderConstraint";

    // constants for the constraintType:
    public static final int CONSTRAINT_LEFTMOST = 5;
    /**
     * The type is stored and written as a plain number, so renumbering these constants changes how
     * saved constraints are read back. setConstraintType accepts any int without checking it
     * against this set.
     */
    public static final int CONSTRAINT_RIGHTMOST = 6;
    public static final int CONSTRAINT_TOPMOST = 7;
    public static final int CONSTRAINT_BOTTOMMOST = 8;
    public static final int CONSTRAINT_CONSECUTIVE = 9;

    // the nodes assigned to the constraint
    List nodeList;

    // the priority of this constraint
    int priority;

    // the type of the constraint
    int constraintType;

    /**
     * Creates an empty order constraint property.
     */
    public TSOrderConstraint() {
        // Starts as a leftmost constraint with an empty list, which stays invalid until a node is
        // added.
        this(CONSTRAINT_LEFTMOST, new Vector(), 0);
    }

    /**
     * Creates an order constraint property with the specified list of nodes.
     *
     * @see #TSOrderConstraint(String, int, List, int)
     */
    public TSOrderConstraint(int type, List theNodeList, int thePriority) {
        this(TSOrderConstraint.defaultName, type, theNodeList, thePriority);
    }

    /**
     * Creates a named order constraint property with the specified list of nodes.
     *
     * @see TSOrderConstraint
     */
    public TSOrderConstraint(String theName, int type, List theNodeList, int thePriority) {
        // The tailor property name always uses defaultName; theName only becomes the display name.
        super(new TSTailorPropertyName("layout.java.hierarchical", TSOrderConstraint.defaultName));
        setName(theName);
        constraintType = type;
        priority = thePriority;
        nodeList = theNodeList;
    }

    /**
     * Creates an order constraint property, whose nodeList contains the specified node.
     */
    public TSOrderConstraint(int type, TSNode theNode, int thePriority) {
        this(TSOrderConstraint.defaultName, type, theNode, thePriority);
    }

    /**
     * Creates an order constraint property, whose nodeList contains the specified node.
     *
     * @see #TSOrderConstraint(String, int, List, int)
     */
    public TSOrderConstraint(String theName, int type, TSNode theNode, int thePriority) {
        super(new TSTailorPropertyName("layout.java.hierarchical", TSOrderConstraint.defaultName));
        setName(theName);

        constraintType = type;
        priority = thePriority;
        // The list is created here, so unlike in the list constructors it is never shared with the
        // caller.
        nodeList = new Vector();
        nodeList.add(theNode);
    }

    /**
     * A single node is enough here, whereas the same-level and level-range constraints need two.
     * The list mutators do not recompute this.
     */
    public void computeIfValidConstraint() {
        // the constraint is valid if we have at least one unique node in our nodeList
        setIsValid(nodeList.size() >= 1 && isUnique(nodeList));
    }

    /*
     * Writes this constraint out to the specified writer.
     */
    public void write(TSGraphObjectTable objTable, Writer writer) throws IOException {
        StringBuffer buf = new StringBuffer();
        buf.append(getClass().getName() + ":\n");
        buf.append("{\n");
        buf.append("text: " + getName() + "\n");
        buf.append("priority: " + priority + "\n");
        // constraintType is written between priority and the node block, and read depends on this
        // order.
        buf.append("constraintType: " + constraintType + "\n");
        buf.append("nodeList:\n");
        buf.append("{\n");
        for (Iterator it = nodeList.iterator(); it.hasNext();) {
            TSGraphObject node = (TSNode) it.next();
            // Only nodes owned by the constraint's owner or by that owner's hide graph are
            // written; others are dropped without notice.
            if (node.isOwned() &&
                (node.getOwner() == getOwner() ||
                 node.getOwner() == ((TSDGraph) getOwner()).hideGraph()))
                buf.append("node: " + objTable.getID(node) + "\n");
        }
        buf.append("}\n");
        buf.append("}\n");
        writer.write(buf.toString());
    }

    public void read(TSGraphObjectTable objTable, TSParser parser) throws IOException {
        // Replaces the list rather than clearing it, so any list passed in earlier keeps its
        // contents.
        nodeList = new Vector();

        parser.parseInputString("text");
        setName(parser.getText().trim());
        parser.parseInputString("priority");
        setPriority(parser.getInt());
        parser.parseInputString("constraintType");
        constraintType = parser.getInt();

        parser.parseInputString("nodeList");
        parser.parseOpenBracket();
        int id;
        // Reading stops at the first token that is not "node", and that token is pushed back for
        // the close bracket check.
        while (parser.getString().equals("node")) {
            id = parser.getInt();
            nodeList.add(objTable.get(id));
        }
        parser.pushBack();
        parser.parseCloseBracket();
    }

    /**
     * Gets the list of nodes associated with this property.
     */
    public List getList() {
        return nodeList;
    }

    /**
     * Set the list of nodes associated with this property.
     */
    public void setList(List theNodeList) {
        nodeList = theNodeList;
    }

    /**
     * Add a node to the list.
     */
    public void addToList(TSNode node) {
        nodeList.add(node);
    }

    /**
     * Add a node to the list at the given index.
     */
    public void addToList(int index, TSNode node) {
        nodeList.add(index, node);
    }

    /**
     * Remove a given node from the list.
     */
    public void remove(TSNode node) {
        nodeList.remove(node);
    }

    /**
     * Gets the type of this constraint.
     */
    public int getConstraintType() {
        return constraintType;
    }

    /**
     * Sets the type of this constraint.
     */
    public void setConstraintType(int type) {
        constraintType = type;
    }

    /**
     * Get the priority of this constraint.
     */
    public int getPriority() {
        return priority;
    }

    /**
     * Set priority for this order constraint.
     */
    public void setPriority(int thePriority) {
        priority = thePriority;
    }
}
