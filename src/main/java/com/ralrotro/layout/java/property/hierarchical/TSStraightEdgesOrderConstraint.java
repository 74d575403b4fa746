package com.ralrotro.layout.java.property.hierarchical;

import com.ralrotro.drawing.TSDGraph;
import com.ralrotro.graph.TSEdge;
import com.ralrotro.graph.TSGraphObject;
import com.ralrotro.graph.TSGraphObjectTable;
import com.ralrotro.layout.java.property.TSLayoutConstraintProperty;
import com.ralrotro.layout.property.TSHasOneEdgeListConstraint;
import com.ralrotro.layout.property.TSHasPriorityConstraint;
import com.ralrotro.util.TSParser;
import com.ralrotro.util.TSTailorPropertyName;

import java.io.IOException;
import java.io.Writer;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * Provides data storage for a straight edges order constraint on a list of edges.
 */
public final class TSStraightEdgesOrderConstraint extends TSLayoutConstraintProperty implements TSHasPriorityConstraint, TSHasOneEdgeListConstraint {
    private static final String defaultName = "hierarchical.straightEdgesOrderConstraint";

    // the edges assigned to the constraint
    List edgeList;

    // the priority of this constraint
    int priority;

    /**
     * Creates an empty straight edges order constraint property.
     */
    public TSStraightEdgesOrderConstraint() {
        // Starts with an empty edge list, which is invalid until an edge is added.
        this(TSStraightEdgesOrderConstraint.defaultName, new Vector(), 0);
    }

    /**
     * Creates a named straight edges order constraint property with the specified list of edges.
     *
     * @see TSStraightEdgesOrderConstraint
     */
    public TSStraightEdgesOrderConstraint(String theName, List theEdgeList, int thePriority) {
        // The tailor property name always uses defaultName. theName only sets the display name,
        // which write emits as "text".
        super(new TSTailorPropertyName("layout.java.hierarchical", TSStraightEdgesOrderConstraint.defaultName));
        setName(theName);
        priority = thePriority;
        // The caller's list is kept by reference.
        edgeList = theEdgeList;
    }

    /**
     * One edge is enough. The list mutators do not recompute validity.
     */
    public void computeIfValidConstraint() {
        // the constraint is valid if we have at least one unique edge in our edgeList
        setIsValid(edgeList.size() >= 1 && isUnique(edgeList));
    }

    ////////////////////////////////////////////////////////////////////
    // methods to implement TSHasOneEdgeListConstraint interface:
    ////////////////////////////////////////////////////////////////////
    /**
     * Set the list of edges.
     */
    public void setList(List edgeList) {
        this.edgeList = edgeList;
    }

    /**
     * Get the list of edges.
     */
    public List getList() {
        return edgeList;
    }

    /**
     * Add an edge to the list.
     */
    public void addToList(TSEdge edge) {
        // Only TSEdge objects can be added here, but setList accepts any list. write casts each
        // element to TSEdge and fails on anything else.
        edgeList.add(edge);
    }

    /**
     * Add an edge to the list at the given index.
     */
    public void addToList(int index, TSEdge edge) {
        edgeList.add(index, edge);
    }

    /**
     * Remove a given edge from the list.
     */
    public void remove(TSEdge edge) {
        edgeList.remove(edge);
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
        StringBuffer buf = new StringBuffer();
        buf.append(getClass().getName() + ":\n");
        buf.append("{\n");
        buf.append("text: " + getName() + "\n");
        buf.append("priority: " + priority + "\n");
        // The block key is edgeList and its entries are "edge", not "node"; read expects these
        // exact keys.
        buf.append("edgeList:\n");
        buf.append("{\n");
        for (Iterator it = edgeList.iterator(); it.hasNext();) {
            TSGraphObject edge = (TSEdge) it.next();
            // Besides the owner test used for nodes, an edge must also be connected. Disconnected
            // edges and edges owned elsewhere are dropped from the output without notice.
            if (edge.isOwned() && ((TSEdge) edge).isConnected() &&
                (edge.getOwner() == getOwner() ||
                 edge.getOwner() == ((TSDGraph) getOwner()).hideGraph()))
                buf.append("edge: " + objTable.getID(edge) + "\n");
        }
        buf.append("}\n");
        buf.append("}\n");
        writer.write(buf.toString());
    }

    public void read(TSGraphObjectTable objTable, TSParser parser) throws IOException {
        // Replaces the list, so a list supplied earlier is not modified.
        edgeList = new Vector();

        parser.parseInputString("text");
        setName(parser.getText().trim());
        parser.parseInputString("priority");
        setPriority(parser.getInt());

        parser.parseInputString("edgeList");
        parser.parseOpenBracket();
        int id;
        // Reading stops at the first token other than "edge", which is pushed back for the close
        // bracket check.
        while (parser.getString().equals("edge")) {
            id = parser.getInt();
            edgeList.add(objTable.get(id));
        }
        parser.pushBack();
        parser.parseCloseBracket();
    }
}
