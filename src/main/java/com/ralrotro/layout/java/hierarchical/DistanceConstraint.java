package com.ralrotro.layout.java.hierarchical;

/**
 * Two node sets with every node of the first set before every node of the second set, at the given
 * distance. The first set is also read as the source set (above) and the left set, the second set
 * as the target set (below) and the right set.
 */
public class DistanceConstraint extends LayoutConstraint {
    private int[] first = new int[4];
    private int firstCount;
    private int[] second = new int[4];
    private int secondCount;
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

    public void addSecondNode(int node) {
        second = append(second, secondCount++, node);
    }

    public void addLeftNode(int node) {
        addFirstNode(node);
    }

    public void addRightNode(int node) {
        addSecondNode(node);
    }

    public int firstNodeCount() {
        return firstCount;
    }

    public int getFirstCount() {
        return firstCount;
    }

    public int getSourceCount() {
        return firstCount;
    }

    public int getLeftCount() {
        return firstCount;
    }

    public int sourceNodeCount() {
        return firstCount;
    }

    public int getFirstNode(int i) {
        return first[i];
    }

    public int getSource(int i) {
        return first[i];
    }

    public int getLeftNode(int i) {
        return first[i];
    }

    public int sourceNodeAt(int i) {
        return first[i];
    }

    public int secondNodeCount() {
        return secondCount;
    }

    public int getSecondCount() {
        return secondCount;
    }

    public int getTargetCount() {
        return secondCount;
    }

    public int getRightCount() {
        return secondCount;
    }

    public int targetNodeCount() {
        return secondCount;
    }

    public int getSecondNode(int i) {
        return second[i];
    }

    public int getTarget(int i) {
        return second[i];
    }

    public int getRightNode(int i) {
        return second[i];
    }

    public int targetNodeAt(int i) {
        return second[i];
    }
}
