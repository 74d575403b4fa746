/*
 * A mutable holder with one public field, 0 until assigned.
 */
package com.ralrotro.layout.java.routing.orthogonal;

/**
 * Values a route shares with the routing of its channels: the spacing factor is the inverse of
 * the route's characteristic length (see OrthogonalRoute.computeSpacing).
 */
public class RouteContext {

    public double spacingFactor;
}
