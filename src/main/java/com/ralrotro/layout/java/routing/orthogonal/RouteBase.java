/*
 * Holds just the int state, which stays at Java's default 0 until set.
 */
package com.ralrotro.layout.java.routing.orthogonal;

/**
 * Base of a route through the box tree. It holds the route's state, which a route's init sets
 * to 1 once its boxes are known.
 */
public abstract class RouteBase {

    public int state;
}
