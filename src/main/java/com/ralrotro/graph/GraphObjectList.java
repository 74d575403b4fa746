package com.ralrotro.graph;

/**
 * A list of graph objects in insertion order.
 */
public class GraphObjectList extends ObjectList {
}
