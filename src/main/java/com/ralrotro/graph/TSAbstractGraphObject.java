/*
 * Holds per-object slots with plain getters and setters and nothing checked. Only subclasses can
 * set the owner, so ownership changes go through the model's insert, remove and add methods. Being
 * owned is the same as having a non-null owner. TSEdge and TSGraph use isOwned as their viewable
 * test.
 */
package com.ralrotro.graph;

/**
 * The slots every object of a graph model carries: its owner, a utility object and a user object
 * (two separate slots for algorithms), a tag, and the marked and visited flags.
 */
public abstract class TSAbstractGraphObject {
    /**
     * Null while the object sits in no container.
     */
    private TSGraphObject owner;
    private Object utilityObject;
    private Object userObject;
    private Object tag;
    private boolean marked;
    private boolean visited;

    /**
     * Returns the object that holds this one: the graph of a node or an edge, the graph manager
     * of a graph or an intergraph edge, the node or edge of a label, connector or path part.
     */
    public TSGraphObject getOwner() {
        return owner;
    }

    /**
     * Only replaces the reference; no list of the old or new owner is updated here.
     */
    protected void setOwner(TSGraphObject owner) {
        this.owner = owner;
    }

    public boolean isOwned() {
        // TSEdge.isViewable and TSGraph.isViewable return this value.
        return owner != null;
    }

    public Object getUtilityObject() {
        return utilityObject;
    }

    public void setUtilityObject(Object utilityObject) {
        this.utilityObject = utilityObject;
    }

    public Object getUserObject() {
        return userObject;
    }

    public void setUserObject(Object userObject) {
        this.userObject = userObject;
    }

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public boolean isMarked() {
        return marked;
    }

    public void setMarked(boolean marked) {
        // Setting a flag on one object does not affect any other object;
        // TSGraph.setAllNodesVisited sets all nodes of a graph at once.
        this.marked = marked;
    }

    public boolean isVisited() {
        return visited;
    }

    public void setVisited(boolean visited) {
        this.visited = visited;
    }
}
