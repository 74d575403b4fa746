/*
 * Lets a constraint's node list be read, replaced as a whole, or changed one node at a time,
 * appended or inserted at an index.
 */
package com.ralrotro.layout.property;

import com.ralrotro.graph.TSNode;

import java.util.List;

/**
 * A layout constraint on one list of nodes. The list is kept by reference.
 */
public interface TSHasOneNodeListConstraint {
    List getList();

    void setList(List nodeList);

    void addToList(TSNode node);

    void addToList(int index, TSNode node);

    void remove(TSNode node);
}
