/*
 * Adapts a list so a for-each loop walks it backwards. Each iterator() call opens a ListIterator
 * on the same list and maps hasNext/next onto hasPrevious/previous, so later changes to the list
 * show through.
 */
package com.ixdaren.mobileehr.common;

import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

/**
 * Walks a list from its last element to its first, e.g. for (T item : new ReverseIterable<>(list)).
 */
public class ReverseIterable<T> implements Iterable<T>
{
    private final List<T> _list;

    public ReverseIterable(List<T> list)
    {
        _list = list;
    }

    @Override
    public Iterator<T> iterator()
    {
        // Index size() puts the cursor after the last element. For an empty list hasNext is false
        // at once.
        final ListIterator<T> listIterator = _list.listIterator(_list.size());

        return new Iterator<T>()
        {
            @Override
            public boolean hasNext()
            {
                return listIterator.hasPrevious();
            }

            @Override
            public T next()
            {
                return listIterator.previous();
            }

            @Override
            public void remove()
            {
                // Removes the element last returned by next() through the list's own iterator, so
                // the list must support removal.
                listIterator.remove();
            }
        };
    }
}
