package ru.renmeto.util;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Cycles over the collection without end. hasNext is true whenever data is non-null, even if it is
 * empty; next throws on an empty collection.
 */
public class InfinityIterator<T> implements Iterator<T> {
    protected Iterator<T> iterator;
    protected Collection data;

    public InfinityIterator() {
        data = new LinkedList<T>();
    }

    public InfinityIterator(List list) {
        data = list;
    }

    public boolean hasNext() {
        return data != null;
    }

    public void add(T item) {
        data.add(item);
        // the cached iterator is stale after an add, so the next call starts a fresh pass
        iterator = null;
    }

    public T next() {
        if (data == null || data.isEmpty())
            throw new RuntimeException("Iterator is empty!");
        // Created lazily on the first next call and on the first after an add.
        if (iterator == null)
            iterator = data.iterator();
        if (iterator.hasNext())
            return iterator.next();
        // wrap around to the beginning once the end is reached
        return (iterator = data.iterator()).next();
    }

    public void remove() {
        if (iterator != null)
            iterator.remove();
        else
            data.iterator().remove();
    }

    public boolean isEmpty() {
        return data.isEmpty();
    }
}
