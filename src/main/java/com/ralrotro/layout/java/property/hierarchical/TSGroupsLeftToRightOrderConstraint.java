package com.ralrotro.layout.java.property.hierarchical;

import com.ralrotro.drawing.TSDGraph;
import com.ralrotro.graph.TSGraphObject;
import com.ralrotro.graph.TSGraphObjectTable;
import com.ralrotro.graph.TSNode;
import com.ralrotro.layout.java.property.TSLayoutConstraintProperty;
import com.ralrotro.layout.property.TSHasPriorityConstraint;
import com.ralrotro.layout.property.TSHasTwoNodeListsConstraint;
import com.ralrotro.util.TSParser;
import com.ralrotro.util.TSTailorPropertyName;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * This class defines a hierarchical layout constraint on two lists of
 * nodes that are ordered as groups from left to right.
 */
public final class TSGroupsLeftToRightOrderConstraint
        extends TSLayoutConstraintProperty
        implements TSHasTwoNodeListsConstraint, TSHasPriorityConstraint {

    /**
     * The default name of the constraint.
     */
    final private static String defaultConstraintName =
            "hierarchical.groupsLeftToRightOrderConstraint";

    /**
     * The first list of nodes of this constraint.
     */
    List firstList;

    /**
     * The second list of nodes of this constraint.
     */
    List secondList;

    /**
     * The priority of this constraint.
     */
    int priority;

    /**
     * Default constructor.
     */
    public TSGroupsLeftToRightOrderConstraint() {
        this(new Vector(), new Vector(), 0);
    }

    /**
     * Constructs a <code>TSGroupsLeftToRightOrderConstraint</code> with
     * the default name.
     *
     * @param firstList  the first list of nodes.
     * @param secondList the second list of nodes.
     * @param priority   the priority for this constraint
     */
    public TSGroupsLeftToRightOrderConstraint(
            List firstList, List secondList, int priority) {
        this(defaultConstraintName, firstList, secondList, priority);
    }

    /**
     * Constructs a constraint with the specified name.
     *
     * @param name       the name for this constraint
     * @param firstList  the first list of nodes.
     * @param secondList the second list of nodes.
     * @param priority   the priority for this constraint
     */
    public TSGroupsLeftToRightOrderConstraint(
            String name, List firstList, List secondList, int priority) {
        // The property name is always built from the default name. The name argument only reaches
        // setName.
        super(new TSTailorPropertyName(
                "layout.java.hierarchical", defaultConstraintName));

        setName(name);

        this.priority = priority;

        // The given lists are kept, not copied, so later changes the caller makes to them change
        // this constraint.
        this.firstList = firstList;
        this.secondList = secondList;
    }

    /**
     * Determines if this constraint is valid: both lists must be
     * non-empty and no node may appear more than once.
     */
    public void computeIfValidConstraint() {
        List combinedList = new ArrayList(firstList);
        combinedList.addAll(secondList);
        // A node that appears in both lists occurs twice in the combined list, so isUnique sees
        // the repeat across lists. For example, first [a, b] and second [b] is invalid. An empty
        // list on either side also makes the constraint invalid.
        this.setIsValid((firstList.size() >= 1) && (secondList.size() >= 1)
                && isUnique(combinedList));
    }

    /**
     * Sets the first list of nodes for this constraint.
     *
     * @param firstList A list of nodes.
     */
    public void setFirstList(List firstList) {
        this.firstList = firstList;
    }

    /**
     * Sets the second list of nodes for this constraint.
     *
     * @param secondList A list of nodes.
     */
    public void setSecondList(List secondList) {
        this.secondList = secondList;
    }

    /**
     * Returns the first list of nodes for this constraint.
     *
     * @return a list of nodes.
     */
    public List getFirstList() {
        return firstList;
    }

    /**
     * Returns the second list of nodes for this constraint.
     *
     * @return a list of nodes.
     */
    public List getSecondList() {
        return secondList;
    }

    /**
     * Adds a node to the first list of nodes.
     *
     * @param node the node to add to the first list.
     */
    public void addToFirstList(TSNode node) {
        firstList.add(node);
    }

    /**
     * Adds a node to the first list of nodes, at the specified location.
     *
     * @param index the position to add the node within the first list.
     * @param node  the node to add to the first list.
     */
    public void addToFirstList(int index, TSNode node) {
        firstList.add(index, node);
    }

    /**
     * Adds a node to the second list of nodes.
     *
     * @param node the node to add to the second list.
     */
    public void addToSecondList(TSNode node) {
        secondList.add(node);
    }

    /**
     * Adds a node to the second list of nodes, at the specified location.
     *
     * @param index the position to add the node within the second list.
     * @param node  the node to add to the second list.
     */
    public void addToSecondList(int index, TSNode node) {
        secondList.add(index, node);
    }

    /**
     * Removes a node from the first list.
     *
     * @param node the node to remove from the first list.
     */
    public void removeFromFirstList(TSNode node) {
        firstList.remove(node);
    }

    /**
     * Removes a node from the second list.
     *
     * @param node the node to remove from the second list.
     */
    public void removeFromSecondList(TSNode node) {
        secondList.remove(node);
    }

    /**
     * Sets the owner of this {@link TSGroupsLeftToRightOrderConstraint}.
     *
     * @param owner the owner of the constraint.
     */
    public void setOwner(TSGraphObject owner) {
        super.setOwner(owner);
    }

    /**
     * Sets the priority of the current {@link
     * TSGroupsLeftToRightOrderConstraint} to the given priority.
     *
     * @param priority the new priority for this constraint.
     */
    public void setPriority(int priority) {
        this.priority = priority;
    }

    /**
     * Returns the priority of the current {@link
     * TSGroupsLeftToRightOrderConstraint}.
     *
     * @return int the priority of this constraint.
     */
    public int getPriority() {
        return priority;
    }

    /**
     * Writes the current {@link TSGroupsLeftToRightOrderConstraint}
     * to the given writer using the given graph objects.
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

        content.append("firstList:\n");
        content.append("{\n");
        iter = firstList.iterator();
        while (iter.hasNext()) {
            // Every element must be a TSNode, or this cast throws.
            nodeObject = (TSNode) iter.next();
            // Only nodes owned by this constraint's owner, or by that owner's hide graph, are
            // written. Any other node is dropped without notice, so the saved list can be shorter
            // than the live one. The cast requires the owner to be a TSDGraph whenever the first
            // comparison fails.
            if (nodeObject.isOwned() && (nodeObject.getOwner() == getOwner()
                    || nodeObject.getOwner() == ((TSDGraph)getOwner()).
                    hideGraph())) {
                content.append("node: "
                               + goTable.getID(nodeObject) + "\n");
            }
        }
        content.append("}\n");

        content.append("secondList:\n");
        content.append("{\n");
        iter = secondList.iterator();
        while (iter.hasNext()) {
            nodeObject = (TSNode) iter.next();
            if (nodeObject.isOwned() && (nodeObject.getOwner() == getOwner()
                    || nodeObject.getOwner() == ((TSDGraph)getOwner()).
                    hideGraph())) {
                content.append("node: "
                               + goTable.getID(nodeObject) + "\n");
            }
        }
        content.append("}\n");
        content.append("}\n");
        // The whole record is built in memory and written in one call, so an exception while
        // building it leaves nothing on the writer.
        writer.write(content.toString());
    }

    /**
     * Reads a {@link TSGroupsLeftToRightOrderConstraint} from the
     * given reader.
     *
     * @param goTable The graph object table stores the pairs (graph
     *                object, ID).
     * @param parser  The parser which gives user access for
     *                reading the relevant information.
     */
    public void read(TSGraphObjectTable goTable, TSParser parser)
            throws java.io.IOException {
        // Fresh lists replace the current ones, so a list passed in earlier or returned by a
        // getter is no longer used by this constraint.
        firstList = new Vector();
        secondList = new Vector();
        // Keys are read in the order write emits them: text, priority, firstList, secondList. A
        // change to the order in one method needs the same change in the other.
        parser.parseInputString("text");
        setName(parser.getText().trim());

        parser.parseInputString("priority");
        setPriority(parser.getInt());

        int id;
        parser.parseInputString("firstList");
        parser.parseOpenBracket();
        // Tokens are consumed until one is not "node". That token is pushed back so
        // parseCloseBracket can match it.
        while (parser.getString().equals("node")) {
            id = parser.getInt();
            firstList.add(goTable.get(id));
        }
        parser.pushBack();
        parser.parseCloseBracket();

        parser.parseInputString("secondList");
        parser.parseOpenBracket();
        while (parser.getString().equals("node")) {
            id = parser.getInt();
            secondList.add(goTable.get(id));
        }
        parser.pushBack();
        parser.parseCloseBracket();
    }
}
