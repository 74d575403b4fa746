/*
 * Models a hierarchical-layout constraint between two groups of nodes, held as a first and a
 * second list, together with an integer priority. The constructors chain to the four-argument
 * form, which fixes the property key and treats its string argument only as the display name.
 * Validity requires both lists to be non-empty and every node to appear only once across both
 * lists together. write emits each list as its own braced block of table IDs, filtered by graph
 * ownership. read expects the blocks in the same order, text, priority, firstList, secondList, and
 * rebuilds both lists from scratch.
 */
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

final public class TSGroupsBottomToTopOrderConstraint
        extends TSLayoutConstraintProperty
        implements TSHasPriorityConstraint,
        TSHasTwoNodeListsConstraint
{
    /**
     * Used as the property key and as the default display name.
     */
    private static final String defaultConstraintName = "hierarchical.groupsBottomToTopOrderConstraint";

    /**
     * Both lists are stored by reference, so a caller's later changes to a list passed in or
     * returned by a getter affect this constraint.
     */
    private List/* <TSNode> */ firstList;
    private List/* <TSNode> */ secondList;
    private int priority;

    public TSGroupsBottomToTopOrderConstraint()
    {
        // Two empty lists and priority 0 give a constraint that stays invalid until each list has
        // at least one node.
        this( new Vector/* <TSNode> */(),
              new Vector/* <TSNode> */(),
              0 );
    }

    public TSGroupsBottomToTopOrderConstraint( List/* <TSNode> */ nl1,
                                               List/* <TSNode> */ nl2,
                                               int p )
    {
        this( defaultConstraintName, nl1, nl2, p );
    }

    public TSGroupsBottomToTopOrderConstraint( String n,
                                               List/* <TSNode> */ nl1,
                                               List/* <TSNode> */ nl2,
                                               int p )
    {
        // The key stays the default name even when n differs, because n only goes to setName.
        super( new TSTailorPropertyName( "layout.java.hierarchical",
                                         defaultConstraintName ) );
        setName( n );
        priority = p;
        firstList = nl1;
        secondList = nl2;
    }

    /**
     * Computes whether this constraint is valid. A
     * <code>TSGroupsBottomToTopOrderConstraint</code> is invalid
     * if either of the node list has no elements, or if the nodes in one
     * list is not different from those in the other, or there are duplicate
     * nodes in either list.
     */
    public void computeIfValidConstraint()
    {
        // Copies into a new ArrayList so that addAll does not append the second list's nodes to
        // firstList itself. Checking the combined list catches duplicates inside one list and
        // nodes shared between lists alike; for example, [a, b] and [b, c] combine to [a, b, b,
        // c], which is invalid.
        List all = new ArrayList( firstList );
        all.addAll( secondList );

        // For example, [a] with [] is invalid because the second list is empty, even though it has
        // no duplicates.
        setIsValid( firstList.size() > 0
                    && secondList.size() > 0
                    && isUnique( all ) );
    }

    /**
     * @set list Must be <code>TSNode</code> objects.
     */
    public void setFirstList( List/* <TSNode> */ list )
    {
        firstList = list;
    }

    /**
     * @set list Must be <code>TSNode</code> objects.
     */
    public void setSecondList( List/* <TSNode> */ list )
    {
        secondList = list;
    }

    public List/* <TSNode> */ getFirstList()
    {
        return firstList;
    }

    public List/* <TSNode> */ getSecondList()
    {
        return secondList;
    }

    public void addToFirstList( TSNode node )
    {
        firstList.add( node );
    }

    public void addToFirstList( int index, TSNode node )
    {
        firstList.add( index, node );
    }

    public void addToSecondList( TSNode node )
    {
        secondList.add( node );
    }

    public void addToSecondList( int index, TSNode node )
    {
        secondList.add( index, node );
    }

    public void removeFromFirstList( TSNode node )
    {
        firstList.remove( node );
    }

    public void removeFromSecondList( TSNode node )
    {
        secondList.remove( node );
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
     * returns this constraint's priority.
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
        str.append( "firstList:\n" );
        str.append( "{\n" );
        // Nodes with no owner, or owned by any graph other than this constraint's owner or its
        // hide graph, are dropped from the output. A list can therefore be written shorter than it
        // is held.
        Iterator iter = firstList.iterator();
        TSNode node;
        while ( iter.hasNext() )
        {
            node = (TSNode)( iter.next() );
            if ( !node.isOwned() )
            {
                continue;
            }
            // The cast requires the owner to be a TSDGraph whenever a node's owner is not the
            // constraint's owner.
            if ( node.getOwner() == getOwner()
                 || node.getOwner() == ( (TSDGraph)getOwner() ).hideGraph() )
            {
                str.append( "node: " + table.getID( node ) + "\n" );
            }
        }
        str.append( "}\n" );
        str.append( "secondList:\n" );
        str.append( "{\n" );
        // Reuses the iterator variable and applies the same owner filter to the second list, so
        // both blocks follow the same rules.
        iter = secondList.iterator();
        while ( iter.hasNext() )
        {
            node = (TSNode)( iter.next() );
            if ( !node.isOwned() )
            {
                continue;
            }
            if ( node.getOwner() == getOwner()
                 || node.getOwner() == ( (TSDGraph)getOwner() ).hideGraph() )
            {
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
        // Fresh Vectors replace both lists, so lists shared with callers are not cleared and the
        // entries read are not added to the old contents.
        firstList = new Vector/* <TSNode> */();
        secondList = new Vector/* <TSNode> */();

        reader.parseInputString( "text" );
        setName( reader.getText().trim() );

        reader.parseInputString( "priority" );
        setPriority( reader.getInt() );

        reader.parseInputString( "firstList" );
        reader.parseOpenBracket();
        // Each "node" token is followed by an integer ID that is resolved through the table. The
        // first other token ends the loop.
        while ( ( reader.getString() ).equals( "node" ) )
        {
            int id = reader.getInt();
            firstList.add( table.get( id ) );
        }

        // The token that ended the loop is already consumed, so it is pushed back before the
        // closing bracket is parsed.
        reader.pushBack();
        reader.parseCloseBracket();

        reader.parseInputString( "secondList" );
        reader.parseOpenBracket();
        while ( ( reader.getString() ).equals( "node" ) )
        {
            int id = reader.getInt();
            secondList.add( table.get( id ) );
        }

        // Repeats the push-back for the second block so that parsing ends right after its closing
        // bracket.
        reader.pushBack();
        reader.parseCloseBracket();
    }

}
