/*
 * Holds one route point's position, exit step and links to its channel, partner and route as
 * public fields, with an ordering that suits sorted sets.
 */
package com.ralrotro.layout.java.routing.orthogonal;

/**
 * A point of a route (or a channel end) at (x, y). dx and dy (-1, 0 or 1) give the way the route
 * leaves it; the two ends of a vertical segment are each other's partner and share one index.
 * Points sort by x, then y, then creation order, so that distinct points never compare equal.
 */
public class RoutePoint implements Comparable<RoutePoint> {

    private static long created;

    /**
     * Each point takes the next value of a counter shared by the class, so at equal x and y the
     * earlier point sorts first.
     */
    private final long serial = created++;

    public double x;

    public double y;

    public int dx;

    public int dy;

    public int index;

    public int channelId;

    public RouteChannel channel;

    public RoutePoint partner;

    public OrthogonalRoute route;

    public Object attachment;

    public int compareTo(RoutePoint p) {
        if (x != p.x) {
            return (x < p.x) ? -1 : 1;
        }

        if (y != p.y) {
            return (y < p.y) ? -1 : 1;
        }

        return Long.compare(serial, p.serial);
    }
}
