package com.ralrotro.layout.java.hierarchical.constraintcompatibility;

import com.ralrotro.util.TSDList;
import com.ralrotro.util.TSDListCell;

/**
 * A <code>TSDList</code> with helpers for appending objects and removing
 * cells.
 */
public class ObjectDList extends TSDList{

    /**
     * Appends the given <code>Object</code> to the end of the list and
     * returns the created cell.
     */
    public TSDListCell appendObject(Object object){
        // The current last cell is passed as the insertion point for the new object.
        return insertObject(lastCell(), object);
    }

    /**
     * Removes the given <code>TSDListCell</code> from the list.
     */
    public void discardCell(TSDListCell cell){
        removeCell(cell);
    }
}
