package com.ralrotro.graph;

/**
 * A list of graph objects in insertion order; the type the model hands its live lists out as.
 */
public class TSGraphObjectList extends GraphObjectList {
}
