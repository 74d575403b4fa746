package com.ralrotro.layout.java.property.hierarchical;

import com.ralrotro.drawing.TSDGraph;
import com.ralrotro.graph.TSGraphObject;
import com.ralrotro.graph.TSGraphObjectTable;
import com.ralrotro.graph.TSNode;
import com.ralrotro.layout.java.property.TSLayoutConstraintProperty;
import com.ralrotro.layout.property.TSHasLevelRangeConstraint;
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
 * Holds a node list, a priority and a level range for the hierarchical layout. The constraint is
 * valid only when computeIfValidConstraint finds two or more distinct nodes.
 */
public final class TSLevelRangeConstraint extends TSLayoutConstraintProperty implements TSHasOneNodeListConstraint, TSHasPriorityConstraint, TSHasLevelRangeConstraint {
    private static final String defaultName = "hierarchical.levelRangeConstraint";

    List nodeList;     // the nodes assigned to the constraint
    int levelRange;    // the level range of the constraint
    int priority;      // the priority of the levelRange constraint

    public TSLevelRangeConstraint() {
        this(new Vector(), 0, 0);
    }

    /**
     * Priority comes before levelRange, and both are ints, so swapping them still compiles.
     */
    public TSLevelRangeConstraint(List theNodeList, int thePriority, int theLevelRange) {
        this(TSLevelRangeConstraint.defaultName, theNodeList, thePriority, theLevelRange);
    }

    public TSLevelRangeConstraint(String theName, List theNodeList, int thePriority, int theLevelRange) {
        // The tailor property name always uses defaultName. theName only sets the display name,
        // which write emits as "text".
        super(new TSTailorPropertyName("layout.java.hierarchical", TSLevelRangeConstraint.defaultName));
        setName(theName);
        priority = thePriority;
        levelRange = theLevelRange;
        // The caller's list is kept by reference, so later changes made through either side are
        // shared.
        nodeList = theNodeList;
    }

    /**
     * None of the list mutators call this, so validity must be recomputed after adding or removing
     * nodes. An empty or one-node list is invalid.
     */
    public void computeIfValidConstraint() {
        // the levelRange constraint is valid if there is more than one node in the nodeList and that the nodes are unique
        setIsValid(nodeList.size() >= 2 && isUnique(nodeList));
    }

    ////////////////////////////////////////////////////////////////////
    // methods to implement TSHasOneNodeListConstraint interface:
    ////////////////////////////////////////////////////////////////////
    /**
     * Set the list of nodes.
     */
    public void setList(List nodeList) {
        this.nodeList = nodeList;
    }

    /**
     * Get the list of nodes.
     */
    public List getList() {
        return nodeList;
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
     * Set the owner of the constraint.
     */
    public void setOwner(TSGraphObject newOwner) {
        super.setOwner(newOwner);
    }

    /**
     * Set priority for this constraint.
     */
    public void setPriority(int thePriority) {
        priority = thePriority;
    }

    /**
     * Get the priority of this constraint.
     */
    public int getPriority() {
        return priority;
    }

    /**
     * Set the level range of this constraint.
     */
    public void setLevelRange(int range) {
        levelRange = range;
    }

    /**
     * Get the level range of this constraint.
     */
    public int getLevelRange() {
        return levelRange;
    }

    /**
     * Writes this constraint out to the specified writer.
     */
    public void write(TSGraphObjectTable objTable, Writer writer) throws IOException {
        // Output order is text, priority, levelRange, then the node block, and read expects
        // exactly this order.
        StringBuffer buf = new StringBuffer();
        buf.append(getClass().getName() + ":\n");
        buf.append("{\n");
        buf.append("text: " + getName() + "\n");
        buf.append("priority: " + priority + "\n");
        buf.append("levelRange: " + levelRange + "\n");
        buf.append("nodeList:\n");
        buf.append("{\n");
        for (Iterator it = nodeList.iterator(); it.hasNext();) {
            TSGraphObject node = (TSNode) it.next();
            // A node is left out if it is not owned, or if its owner is neither the constraint's
            // owner nor that owner's hide graph. A list read back can therefore be shorter and may
            // become invalid. The TSDGraph cast is reached only when the first owner test fails.
            if (node.isOwned() &&
                (node.getOwner() == getOwner() ||
                 node.getOwner() == ((TSDGraph) getOwner()).hideGraph()))
                buf.append("node: " + objTable.getID(node) + "\n");
        }
        buf.append("}\n");
        buf.append("}\n");
        writer.write(buf.toString());
    }

    /**
     * Reads the constraint.
     */
    public void read(TSGraphObjectTable objTable, TSParser parser) throws IOException {
        // A fresh list replaces the current one, so a list handed in earlier is not changed by
        // reading.
        nodeList = new Vector();

        // Reading starts at the text field; the class name line written first is not parsed here.
        parser.parseInputString("text");
        setName(parser.getText().trim());
        parser.parseInputString("priority");
        setPriority(parser.getInt());
        parser.parseInputString("levelRange");
        levelRange = parser.getInt();

        parser.parseInputString("nodeList");
        parser.parseOpenBracket();
        int id;
        // Node entries are read until a token other than "node" appears. That token is pushed back
        // so the close bracket check can consume it.
        while (parser.getString().equals("node")) {
            id = parser.getInt();
            nodeList.add(objTable.get(id));
        }
        parser.pushBack();
        parser.parseCloseBracket();
    }
}
