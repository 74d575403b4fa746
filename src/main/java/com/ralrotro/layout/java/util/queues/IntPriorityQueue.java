/*
 * Keeps the heap in two parallel arrays, where node i has children 2i+1 and 2i+2 and parent
 * (i-1)/2. add moves a hole up from the end, and poll moves the last entry down from the root.
 */
package com.ralrotro.layout.java.util.queues;

/**
 * A binary min-heap of int items with int priorities: poll removes and returns the item with the
 * smallest priority. It holds at most the capacity given to the constructor.
 */
public class IntPriorityQueue {
    private final int[] items;
    private final int[] priorities;
    private int size;

    public IntPriorityQueue(int capacity) {
        items = new int[capacity];
        priorities = new int[capacity];
    }

    public void clear() {
        // Only the count is reset; old entries stay in the arrays until later adds overwrite them.
        size = 0;
    }

    public boolean isEmpty() {
        return size == 0;
    }

    public void add(int item, int priority) {
        // Room is needed here: size must be below the capacity before the call.
        int i = size++;
        while (i > 0 && priorities[(i - 1) / 2] > priority) {
            items[i] = items[(i - 1) / 2];
            priorities[i] = priorities[(i - 1) / 2];
            i = (i - 1) / 2;
        }
        items[i] = item;
        priorities[i] = priority;
    }

    public int poll() {
        // The queue must not be empty when poll is called.
        int top = items[0];
        int item = items[--size];
        int priority = priorities[size];
        int i = 0;
        for (int c = 1; c < size; c = 2 * i + 1) {
            if (c + 1 < size && priorities[c + 1] < priorities[c]) {
                c++;
            }
            // Stopping at an equal priority means items with equal priorities come out in no fixed
            // order.
            if (priorities[c] >= priority) {
                break;
            }
            items[i] = items[c];
            priorities[i] = priorities[c];
            i = c;
        }
        items[i] = item;
        priorities[i] = priority;
        return top;
    }
}
