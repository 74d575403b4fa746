/*
 * Models a hierarchical-layout constraint made of one ordered list of nodes and an integer
 * priority. The constructors chain down to the three-argument form, which always registers the
 * property under the fixed default key and uses its name argument only as the display name.
 * computeIfValidConstraint only stores a flag, so it has to be called again after the list
 * changes. write emits a braced text block with the name, the priority and the table IDs of the
 * listed nodes, and read parses that same block back into a new list.
 */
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
import java.util.Vector;

public final class TSBottomToTopOrderConstraint
        extends TSLayoutConstraintProperty
        implements TSHasPriorityConstraint,
        TSHasOneNodeListConstraint
{
    /**
     * Serves both as the property key passed to the superclass and as the display name used when
     * none is given.
     */
    private static final String defaultConstraintName = "hierarchical.bottomToTopOrderConstraint";

    /**
     * Kept by reference: the constructors and setList store the caller's list itself, so later
     * edits through either side are shared.
     */
    private java.util.List/* <TSNode> */ nodeList;
    private int priority;

    public TSBottomToTopOrderConstraint()
    {
        // Starts with an empty list and priority 0, so the constraint is invalid until at least
        // two distinct nodes are added.
        this( new Vector/* <TSNode> */(), 0 );
    }

    public TSBottomToTopOrderConstraint( java.util.List/* <TSNode> */ nl, int p )
    {
        this( defaultConstraintName, nl, p );
    }

    public TSBottomToTopOrderConstraint( String n,
                                         java.util.List/* <TSNode> */ nl,
                                         int p )
    {
        // The key is fixed whatever n is. A custom n changes only the name written as "text", not
        // the property identity.
        super( new TSTailorPropertyName( "layout.java.hierarchical",
                                         defaultConstraintName ) );
        setName( n );
        priority = p;
        nodeList = nl;
    }

    /**
     * Computes whether this constraint is valid. A
     * <code>TSBottomToTopOrderConstraint</code> is invalid if
     * the number of nodes is not at least 2 or if the node list has
     * duplicate nodes.
     */
    public void computeIfValidConstraint()
    {
        // For example, [a, b] is valid, while [a] fails the size test even though it has no
        // duplicates, and an empty list fails as well.
        setIsValid( nodeList.size() >= 2
                    && isUnique( nodeList ) );
    }

    /**
     * @set list Must be <code>TSNode</code> objects.
     */
    public void setList( java.util.List/* <TSNode> */ list )
    {
        nodeList = list;
    }

    public java.util.List/* <TSNode> */ getList()
    {
        return nodeList;
    }

    public void addToList( TSNode node )
    {
        nodeList.add( node );
    }

    public void addToList( int index, TSNode node )
    {
        nodeList.add( index, node );
    }

    public void remove( TSNode node )
    {
        nodeList.remove( node );
    }

    public void setOwner( TSGraphObject owner )
    {
        super.setOwner( owner );
    }

    /**
     * Sets this constraint's priority.
     * @set constraint priority
     */
    public void setPriority( int prio )
    {
        priority = prio;
    }

    /**
     * Returns this constraint's priority.
     */
    public int getPriority()
    {
        return priority;
    }

    public void write( TSGraphObjectTable table,
                       Writer w ) throws IOException
    {
        StringBuffer str = new StringBuffer();

        str.append( this.getClass().getName() + ":\n" );
        str.append( "{\n" );
        str.append( "text: " + this.getName() + "\n" );
        str.append( "priority: " + priority + "\n" );
        str.append( "nodeList:\n" );
        str.append( "{\n" );
        Iterator iter = nodeList.iterator();
        TSNode node;
        while ( iter.hasNext() )
        {
            node = (TSNode)( iter.next() );
            // Nodes with no owner are left out of the output, so they do not survive a write and
            // read round trip.
            if ( !node.isOwned() )
            {
                continue;
            }

            // Keeps only nodes owned by this constraint's graph or by its hide graph, and other
            // listed nodes are silently dropped. The cast requires the owner to be a TSDGraph
            // whenever the first comparison fails.
            if ( node.getOwner() == getOwner()
                 || node.getOwner() == ( (TSDGraph)getOwner() ).hideGraph() )
            {
                // Writes the table ID rather than the node, and read turns each ID back into a
                // node through table.get.
                str.append( "node: " + table.getID( node ) + "\n" );
            }
        }
        str.append( "}\n" );
        str.append( "}\n" );
        w.write( str.toString() );
    }

    public void read( TSGraphObjectTable table, TSParser reader )
            throws IOException
    {
        // Replaces the list instead of clearing it, so a list shared with a caller is left as it
        // was.
        nodeList = new Vector/* <TSNode> */();

        reader.parseInputString( "text" );
        setName( reader.getText().trim() );

        reader.parseInputString( "priority" );
        setPriority( reader.getInt() );

        reader.parseInputString( "nodeList" );
        reader.parseOpenBracket();
        // The loop stops on the first token that is not "node", which is the closing bracket. That
        // token has already been consumed, so pushBack returns it for parseCloseBracket.
        while ( ( reader.getString() ).equals( "node" ) )
        {
            int id = reader.getInt();
            nodeList.add( table.get( id ) );
        }
        reader.pushBack();
        reader.parseCloseBracket();
    }

}
