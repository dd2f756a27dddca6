/*
 * Wraps an iterator so callers can walk a collection without removing from it. hasNext and next
 * pass straight to the wrapped iterator, so its position and its behaviour on concurrent changes
 * apply unchanged.
 */
package com.allaza.AGEphone.Helper;

import java.util.Iterator;

/**
 * Iterates a collection without allowing to remove from it.
 */
public class UnmodifiableIterator<T> implements Iterator<T> {

    private final Iterator<T> iterator;

    public UnmodifiableIterator(Iterator<T> iterator) {
        this.iterator = iterator;
    }

    @Override
    public boolean hasNext() {
        return iterator.hasNext();
    }

    @Override
    public T next() {
        return iterator.next();
    }

    @Override
    public void remove() {
        // Always throws, whatever the state of the wrapped iterator.
        throw new UnsupportedOperationException();
    }
}
