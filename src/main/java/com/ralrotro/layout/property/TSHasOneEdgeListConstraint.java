/*
 * Lets a constraint's edge list be read, replaced as a whole, or changed one edge at a time,
 * appended or inserted at an index.
 */
package com.ralrotro.layout.property;

import com.ralrotro.graph.TSEdge;

import java.util.List;

/**
 * A layout constraint on one list of edges. The list is kept by reference.
 */
public interface TSHasOneEdgeListConstraint {
    List getList();

    void setList(List edgeList);

    void addToList(TSEdge edge);

    void addToList(int index, TSEdge edge);

    void remove(TSEdge edge);
}
