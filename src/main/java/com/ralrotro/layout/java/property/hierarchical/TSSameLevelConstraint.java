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
 * Constrains a list of nodes, with a priority, for the hierarchical layout. Unlike the level-range
 * constraint it has no range value, and its written form has no levelRange field.
 */
public final class TSSameLevelConstraint extends TSLayoutConstraintProperty implements TSHasOneNodeListConstraint, TSHasPriorityConstraint {
    private static final String defaultName = "hierarchical.sameLevelConstraint";

    List nodeList;     // the nodes assigned to the constraint
    int priority;      // the priority of the sameLevel constraint

    public TSSameLevelConstraint() {
        // The default holds an empty list, which is invalid until at least two distinct nodes are
        // added.
        this(TSSameLevelConstraint.defaultName, new Vector(), 0);
    }

    public TSSameLevelConstraint(String theName, List theNodeList, int thePriority) {
        // The tailor property name always uses defaultName; theName only sets the display name.
        super(new TSTailorPropertyName("layout.java.hierarchical", TSSameLevelConstraint.defaultName));
        setName(theName);
        priority = thePriority;
        // The list is kept by reference, not copied.
        nodeList = theNodeList;
    }

    /**
     * Recompute after list changes, because the mutators below do not.
     */
    public void computeIfValidConstraint() {
        // the sameLevel constraint is valid if there is more than one node in the list
        // and the nodes are unique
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
     * Writes this constraint out to the specified writer.
     */
    public void write(TSGraphObjectTable objTable, Writer writer) throws IOException {
        // Fields are written as text, priority, then the node block, and read parses them in the
        // same order.
        StringBuffer buf = new StringBuffer();
        buf.append(getClass().getName() + ":\n");
        buf.append("{\n");
        buf.append("text: " + getName() + "\n");
        buf.append("priority: " + priority + "\n");
        buf.append("nodeList:\n");
        buf.append("{\n");
        for (Iterator it = nodeList.iterator(); it.hasNext();) {
            TSGraphObject node = (TSNode) it.next();
            // Nodes that are unowned or owned elsewhere are skipped, so a list read back can fall
            // below two nodes and become invalid.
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
        // A fresh list is built, leaving any earlier list untouched.
        nodeList = new Vector();

        parser.parseInputString("text");
        setName(parser.getText().trim());
        parser.parseInputString("priority");
        setPriority(parser.getInt());

        parser.parseInputString("nodeList");
        parser.parseOpenBracket();
        int id;
        // Stops at the first token that is not "node" and pushes it back for the close bracket.
        while (parser.getString().equals("node")) {
            id = parser.getInt();
            nodeList.add(objTable.get(id));
        }
        parser.pushBack();
        parser.parseCloseBracket();
    }
}
