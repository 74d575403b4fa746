/*
 * A record of a channel kept in public fields. points is a TreeSet, so its order and its
 * uniqueness come from RoutePoint.compareTo, which sorts by x, then y, then creation order.
 */
package com.ralrotro.layout.java.routing.orthogonal;

import java.util.TreeSet;

/**
 * A horizontal channel at height y spanning minX to maxX. A box's channels run along its bottom
 * and top and hold, sorted, the route points that reach them vertically; leftEnd and rightEnd are
 * its two ends, which routes leaving sideways are partnered with. A route's own channel holds one
 * horizontal segment of that route, its ends being the segment's two route points.
 */
public class RouteChannel {

    public int id;

    public double y;

    public double minX;

    public double maxX;

    public double weight;

    public RoutePoint leftEnd;

    public RoutePoint rightEnd;

    public TreeSet<RoutePoint> points;

    public OrthogonalRoute route;
}
