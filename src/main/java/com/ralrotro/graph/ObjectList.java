/*
 * Gives the model an untyped list that keeps insertion order, with a constructor that copies a
 * collection.
 */
package com.ralrotro.graph;

import java.util.ArrayList;
import java.util.Collection;

/**
 * A list of objects in insertion order.
 */
public class ObjectList extends ArrayList {
    public ObjectList() {
    }

    public ObjectList(Collection c) {
        // Copies the elements in the collection's iteration order.
        super(c);
    }
}
