/*
 * A plain mutable record with no constructor logic or checks; each field holds whatever its
 * builder assigns.
 */
package com.ralrotro.layout.java.routing.orthogonal;

import com.ralrotro.util.TSConstRect;

/**
 * One step of a route through the box tree: the box it enters or leaves, the area it crosses
 * there, and its direction (-1 climbing out of the box, 0 turning at the highest box, 1 going
 * down into the box). Steps form a list through next.
 */
public class RouteStep {

    public RouteBox box;

    public TSConstRect data;

    public int direction;

    public RouteStep next;
}
