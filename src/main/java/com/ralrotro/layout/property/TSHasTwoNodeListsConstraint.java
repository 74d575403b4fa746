/*
 * Gives a constraint two independent node lists. Each list can be read, replaced as a whole, or
 * edited one node at a time by appending, inserting at an index or removing. Each method touches
 * only its own list.
 */
package com.ralrotro.layout.property;

import com.ralrotro.graph.TSNode;

import java.util.List;

/**
 * A layout constraint between two lists of nodes. The lists are kept by reference.
 */
public interface TSHasTwoNodeListsConstraint {
    List getFirstList();

    List getSecondList();

    void setFirstList(List firstList);

    void setSecondList(List secondList);

    void addToFirstList(TSNode node);

    void addToFirstList(int index, TSNode node);

    void addToSecondList(TSNode node);

    void addToSecondList(int index, TSNode node);

    void removeFromFirstList(TSNode node);

    void removeFromSecondList(TSNode node);
}
