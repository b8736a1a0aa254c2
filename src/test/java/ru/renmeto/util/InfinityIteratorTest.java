/*
 * Checks InfinityIterator only through what it does: next walks the given list in order and wraps
 * to the first item after the last, hasNext answers true even when nothing was given, next on such
 * an empty iterator throws a RuntimeException with a fixed message, and add joins the running
 * cycle without resetting the position.
 */
package ru.renmeto.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class InfinityIteratorTest {

    @Test
    public void cyclesOverTheItemsWithoutEndAndThrowsWhenEmpty() {
        InfinityIterator<String> iterator = new InfinityIterator<>(new ArrayList<>(Arrays.asList("a", "b")));
        List<String> seen = new ArrayList<>();
        for (int i = 0; i < 5; i++) {
            assertTrue(iterator.hasNext());
            seen.add(iterator.next());
        }
        assertEquals(Arrays.asList("a", "b", "a", "b", "a"), seen);

        InfinityIterator<String> empty = new InfinityIterator<>();
        assertTrue(empty.hasNext());
        try {
            empty.next();
            fail();
        } catch (RuntimeException expected) {
            assertEquals("Iterator is empty!", expected.getMessage());
        }
    }

    @Test
    public void keepsCyclingAfterAnAdd() {
        InfinityIterator<String> iterator = new InfinityIterator<>(new ArrayList<>(Arrays.asList("a", "b")));
        iterator.next();
        iterator.add("c");
        List<String> seen = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            seen.add(iterator.next());
        }
        // One next has already returned a, so the added c comes right after b, and only then does
        // the cycle wrap back to a.
        assertEquals(Arrays.asList("a", "b", "c", "a"), seen);
    }
}
