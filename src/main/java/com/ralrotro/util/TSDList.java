/*
 * Links TSDListCell objects in both directions between first and last and counts them in size.
 * insertObject and removeCell are the only methods here that relink cells, and the iterator reuses
 * both, so List operations and cell handles see the same chain. Inherited index-based methods go
 * through listIterator, which walks from the front, so they cost time linear in the index.
 */
package com.ralrotro.util;

import java.util.AbstractSequentialList;
import java.util.ListIterator;
import java.util.NoSuchElementException;

/**
 * A doubly linked list whose cells are open to its callers: an object can be inserted after a
 * known cell and a cell removed in constant time. It is also a {@link java.util.List}, whose
 * iterators walk the same cells.
 */
public class TSDList extends AbstractSequentialList<Object> {
    /**
     * first and last are both null exactly when size is 0.
     */
    private TSDListCell first;
    private TSDListCell last;
    private int size;

    /**
     * Returns the last cell, or null when the list is empty.
     */
    public TSDListCell lastCell() {
        return last;
    }

    /**
     * Inserts the object after the given cell, or at the front when that cell is null, and
     * returns the new cell.
     */
    public TSDListCell insertObject(TSDListCell after, Object object) {
        // The new cell goes between after and its successor; with after null the successor is the
        // old head, so the cell becomes the head.
        TSDListCell next = after != null ? after.next : first;
        TSDListCell cell = new TSDListCell(object, after, next);
        if (after != null) {
            after.next = cell;
        } else {
            first = cell;
        }
        if (next != null) {
            next.prev = cell;
        } else {
            last = cell;
        }
        size++;
        // modCount is inherited from AbstractList, whose subList views compare it to notice
        // structural changes.
        modCount++;
        return cell;
    }

    /**
     * Unlinks the given cell of this list.
     */
    public void removeCell(TSDListCell cell) {
        // The cell must belong to this list, which is not checked. A null neighbour means the cell
        // was an end, so first or last moves past it.
        if (cell.prev != null) {
            cell.prev.next = cell.next;
        } else {
            first = cell.next;
        }
        if (cell.next != null) {
            cell.next.prev = cell.prev;
        } else {
            last = cell.prev;
        }
        cell.prev = null;
        cell.next = null;
        size--;
        modCount++;
    }

    public int size() {
        return size;
    }

    /**
     * index may equal size, which starts the iterator past the last element.
     */
    public ListIterator<Object> listIterator(int index) {
        if (index < 0 || index > size) {
            throw new IndexOutOfBoundsException("Index: " + index + ", Size: " + size);
        }
        return new CellIterator(index);
    }

    /**
     * Walks the cells; next is the cell the next call of next() returns, null past the end.
     */
    private class CellIterator implements ListIterator<Object> {
        private TSDListCell next;
        private TSDListCell lastReturned;
        private int nextIndex;

        CellIterator(int index) {
            next = first;
            for (nextIndex = 0; nextIndex < index; nextIndex++) {
                next = next.next;
            }
        }

        public boolean hasNext() {
            return next != null;
        }

        public Object next() {
            if (next == null) {
                throw new NoSuchElementException();
            }
            lastReturned = next;
            next = next.next;
            nextIndex++;
            return lastReturned.object;
        }

        public boolean hasPrevious() {
            return nextIndex > 0;
        }

        public Object previous() {
            if (nextIndex == 0) {
                throw new NoSuchElementException();
            }
            // Stepping back from past the end lands on last. For [A, B] at index 2, previous()
            // returns B and leaves nextIndex at 1.
            next = next == null ? last : next.prev;
            lastReturned = next;
            nextIndex--;
            return lastReturned.object;
        }

        public int nextIndex() {
            return nextIndex;
        }

        public int previousIndex() {
            return nextIndex - 1;
        }

        public void remove() {
            if (lastReturned == null) {
                throw new IllegalStateException();
            }
            // After previous() the removed cell is the cursor, so the cursor moves on. After
            // next() the cell lay before the cursor, so the index drops.
            if (next == lastReturned) {
                next = lastReturned.next;
            } else {
                nextIndex--;
            }
            removeCell(lastReturned);
            lastReturned = null;
        }

        public void set(Object object) {
            if (lastReturned == null) {
                throw new IllegalStateException();
            }
            lastReturned.object = object;
        }

        public void add(Object object) {
            // Inserts before the cursor, or after last at the end; on an empty list that is the
            // front. Clearing lastReturned makes remove or set throw until next or previous runs.
            insertObject(next == null ? last : next.prev, object);
            nextIndex++;
            lastReturned = null;
        }
    }
}
