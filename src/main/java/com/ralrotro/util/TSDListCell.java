/*
 * Links are package-private, so only code in this package, such as TSDList, can relink cells;
 * other callers hold cells as handles.
 */
package com.ralrotro.util;

/**
 * One cell of a {@link TSDList}: the object it holds and the links to the cells before and after
 * it.
 */
public class TSDListCell {
    Object object;
    TSDListCell prev;
    TSDListCell next;

    TSDListCell(Object object, TSDListCell prev, TSDListCell next) {
        this.object = object;
        this.prev = prev;
        this.next = next;
    }
}
