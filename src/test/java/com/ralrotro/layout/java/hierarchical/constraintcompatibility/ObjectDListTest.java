/*
 * Uses ObjectDList both through cells, with appendObject returning the cell and discardCell
 * removing it, and as a java.util.List with add, remove, iterator and get. The test mixes the two
 * and checks that each view sees the other's changes.
 */
package com.ralrotro.layout.java.hierarchical.constraintcompatibility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ralrotro.util.TSDListCell;
import java.util.Arrays;
import java.util.Iterator;
import org.junit.Test;

public class ObjectDListTest {

    @Test
    public void appendAndDiscardKeepTheListViewInOrder() {
        ObjectDList list = new ObjectDList();
        list.appendObject("a");
        TSDListCell b = list.appendObject("b");
        TSDListCell c = list.appendObject("c");
        list.discardCell(b);
        list.discardCell(c);
        // The last cell is now a's, so the next append follows it.
        list.appendObject("d");
        list.add("e");
        assertEquals(Arrays.asList("a", "d", "e"), list);

        Iterator it = list.iterator();
        it.next();
        it.remove();
        list.remove("e");
        assertEquals(Arrays.asList("d"), list);
        list.discardCell(list.lastCell());
        assertTrue(list.isEmpty());
        list.appendObject("f");
        // Appending after the list was emptied starts it again at index 0.
        assertEquals("f", list.get(0));
    }
}
