/*
 * Gives graph objects dense integer IDs from 0 upward, in the order they are first asked for. It
 * finds them again by ID through a parallel list indexed the same way.
 */
package com.ralrotro.graph;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * Numbers graph objects such as nodes and edges, so that a written record can name them by ID and
 * a reader can find them again. An object gets the next free ID the first time it is asked for.
 */
public class TSGraphObjectTable {
    /**
     * Keys by identity, so two distinct objects get separate IDs even if equals says they match.
     */
    private final Map<TSGraphObject, Integer> ids = new IdentityHashMap<>();
    private final List<TSGraphObject> objects = new ArrayList<>();

    public int getID(TSGraphObject object) {
        Integer id = ids.get(object);
        if (id == null) {
            // The next ID is the list size, so the first object gets 0 and the second 1.
            id = objects.size();
            ids.put(object, id);
            objects.add(object);
        }
        return id;
    }

    /**
     * Returns the object with the given ID.
     */
    public TSGraphObject get(int id) {
        // An ID never handed out throws IndexOutOfBoundsException.
        return objects.get(id);
    }
}
