/*
 * Keeps two growable lists of node indices and a distance for one constraint. Calls under the
 * first, target and right names all reach the first list, and those under the second, source and
 * left names reach the second, so a caller may fill a list under one naming and read it under
 * another. An index must stay below the matching count when read, since the raw arrays are read
 * directly.
 */
package com.ralrotro.layout.java.hierarchical;

/**
 * Two node sets at a distance: every node of the first set comes at least the distance after every
 * node of the second set (on a higher-numbered level, or to the right). So the second set is also
 * read as the source set (above) and the left set, the first set as the target set (below) and the
 * right set. The cycle-removal order reads the pair as its own first and second list.
 */
public class DistanceConstraint extends LayoutConstraint {
    /**
     * first and firstCount form one list; entries at firstCount and beyond are unused, and the
     * same holds for second.
     */
    private int[] first = new int[4];
    private int firstCount;
    private int[] second = new int[4];
    private int secondCount;
    /**
     * The solver reads it as whole levels, truncated toward zero and raised to one if smaller; its
     * in-level checks ignore it.
     */
    private double distance;

    public DistanceConstraint(int id) {
        super(id);
    }

    public double getDistance() {
        return distance;
    }

    public void setDistance(double distance) {
        this.distance = distance;
    }

    public void addFirstNode(int node) {
        first = append(first, firstCount++, node);
    }

    public void addRightNode(int node) {
        addFirstNode(node);
    }

    public void addSecondNode(int node) {
        second = append(second, secondCount++, node);
    }

    public void addLeftNode(int node) {
        addSecondNode(node);
    }

    public int firstNodeCount() {
        return firstCount;
    }

    public int getFirstCount() {
        return firstCount;
    }

    public int getTargetCount() {
        return firstCount;
    }

    public int getRightCount() {
        return firstCount;
    }

    public int targetNodeCount() {
        return firstCount;
    }

    public int getFirstNode(int i) {
        return first[i];
    }

    public int getTarget(int i) {
        return first[i];
    }

    public int getRightNode(int i) {
        return first[i];
    }

    public int targetNodeAt(int i) {
        return first[i];
    }

    public int secondNodeCount() {
        return secondCount;
    }

    public int getSecondCount() {
        return secondCount;
    }

    public int getSourceCount() {
        return secondCount;
    }

    public int getLeftCount() {
        return secondCount;
    }

    public int sourceNodeCount() {
        return secondCount;
    }

    public int getSecondNode(int i) {
        return second[i];
    }

    public int getSource(int i) {
        return second[i];
    }

    public int getLeftNode(int i) {
        return second[i];
    }

    public int sourceNodeAt(int i) {
        return second[i];
    }
}
