package com.ralrotro.layout.java.property.hierarchical;

import com.ralrotro.drawing.TSDGraph;
import com.ralrotro.graph.TSGraphObject;
import com.ralrotro.graph.TSGraphObjectTable;
import com.ralrotro.graph.TSNode;
import com.ralrotro.layout.java.property.TSLayoutConstraintProperty;
import com.ralrotro.layout.property.TSHasDistanceConstraint;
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
 * This class defines a hierarchical layout constraint between two lists
 * of nodes, with a priority and a level distance.
 */
public final class TSHigherNumberLevelConstraint
        extends TSLayoutConstraintProperty
        implements TSHasPriorityConstraint, TSHasTwoNodeListsConstraint,
        TSHasDistanceConstraint {

    /**
     * The first list of nodes of this constraint.
     */
    List firstList;

    /**
     * The second list of nodes of this constraint.
     */
    List secondList;

    /**
     * The default name of {@link TSHigherNumberLevelConstraint}.
     */
    final private static String defaultConstraintName =
            "hierarchical.higherNumberLevelConstraint";

    /**
     * The distance of this constraint.
     */
    int distance;

    /**
     * The priority of the constraint.
     */
    int priority;

    /**
     * Default constructor.
     */
    public TSHigherNumberLevelConstraint() {
        // Priority and distance both default to 0. With two empty lists, a constraint built this
        // way is invalid until each list holds a node.
        this(new Vector(), new Vector(), 0, 0);
    }

    /**
     * Constructs an instance with the default name, and specified lists
     * of nodes, priority and distance.
     */
    public TSHigherNumberLevelConstraint(
            List firstList, List secondList, int priority, int distance) {
        this(defaultConstraintName, firstList, secondList, priority, distance);
    }

    /**
     * Constructs an instance with the specified name, priority, distance
     * and lists of nodes.
     */
    public TSHigherNumberLevelConstraint(
            String name, List firstList, List secondList,
            int priority, int distance) {
        // The property name always comes from the default name. The name argument is applied only
        // through setName.
        super(new TSTailorPropertyName(
                "layout.java.hierarchical", defaultConstraintName));

        setName(name);

        this.priority = priority;
        this.distance = distance;

        // The lists are stored by reference, not copied. Changes the caller makes to them later
        // show up here.
        this.firstList = firstList;
        this.secondList = secondList;
    }

    /**
     * Computes whether this constraint is valid. The criterion is
     * neither of the lists is empty and that there is no node repeated
     * more than once.
     */
    public void computeIfValidConstraint() {
        List nodeList = new ArrayList(firstList);
        nodeList.addAll(secondList);

        // A node present in both lists occurs twice in the combined list, so isUnique sees the
        // repeat across lists. For example, first [a] and second [a, c] is invalid. Either list
        // being empty also makes it invalid.
        setIsValid((firstList.size() >= 1) && (secondList.size() >= 1) &&
                isUnique(nodeList));
    }

    /**
     * Sets the owner of this {@link TSHigherNumberLevelConstraint}.
     *
     * @param owner The owner of the constraint.
     */
    public void setOwner(TSGraphObject owner) {
        super.setOwner(owner);
    }

    /**
     * Sets the priority of this constraint.
     *
     * @param priority The priority of this constraint.
     */
    public void setPriority(int priority) {
        this.priority = priority;
    }

    /**
     * Return the priority of the current constraint.
     *
     * @return The priority of the constraint.
     */
    public int getPriority() {
        return priority;
    }

    /**
     * Sets the distance of the current constraint.
     *
     * @param distance the new distance.
     */
    public void setDistance(int distance) {
        this.distance = distance;
    }

    /**
     * Returns the distance.
     *
     * @return the distance.
     */
    public int getDistance() {
        return distance;
    }

    /**
     * Writes the current {@link TSHigherNumberLevelConstraint} to the
     * given writer using the given graph objects.
     *
     * @param goTable The graph object table stores the pairs (graph
     *                object, ID).
     * @param writer  Writer to which the constraint is written to.
     */
    public void write(TSGraphObjectTable goTable, Writer writer)
            throws IOException {
        StringBuffer content = new StringBuffer();
        content.append(this.getClass().getName() + ":\n");
        content.append("{\n");
        content.append("text: " + getName() + "\n");
        content.append("priority: " + priority + "\n");
        content.append("distance: " + distance + "\n");

        Iterator iter;
        TSGraphObject nodeObject;

        content.append("firstList:\n");
        content.append("{\n");
        iter = firstList.iterator();
        while (iter.hasNext()) {
            nodeObject = (TSNode) iter.next();
            // Only nodes owned by the owner or by the owner's hide graph are written. Others are
            // skipped without notice, so reading the file back can give shorter lists. The owner
            // must be a TSDGraph whenever the first comparison is false, or the cast throws.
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
        // Everything is collected in the buffer before this single write, so a failure while
        // building writes nothing.
        writer.write(content.toString());
    }

    /**
     * Reads a {@link TSHigherNumberLevelConstraint} from the given
     * reader.
     *
     * @param goTable The graph object table stores the pairs (graph
     *                object, ID).
     * @param parser  The parser which gives user access for reading
     *                the relevant information.
     */
    public void read(TSGraphObjectTable goTable, TSParser parser)
            throws java.io.IOException {
        // New lists replace the old ones, so references obtained earlier from the getters no
        // longer reflect this constraint.
        firstList = new Vector();
        secondList = new Vector();
        // Keys must come in the order write produces them: text, priority, distance, firstList,
        // secondList. Both methods must change together.
        parser.parseInputString("text");
        setName(parser.getText().trim());

        parser.parseInputString("priority");
        setPriority(parser.getInt());

        parser.parseInputString("distance");
        // The distance is assigned directly rather than through setDistance. Both only store the
        // value.
        distance = parser.getInt();

        int id;
        parser.parseInputString("firstList");
        parser.parseOpenBracket();
        // Reading stops at the first token other than "node". pushBack returns it so
        // parseCloseBracket can consume it.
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
}
