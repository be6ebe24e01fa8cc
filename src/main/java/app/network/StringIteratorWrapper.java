package app.network;

import io.nekohasekai.libbox.StringIterator;

import java.util.Iterator;

/**
 * Adapts a plain Java iterator to libbox's string iterator.
 */
public final class StringIteratorWrapper implements StringIterator {

    /**
     * Raw iterator: next casts each element to String, so an element of another type throws
     * ClassCastException.
     */
    public final Iterator delegate;

    public StringIteratorWrapper(Iterator iterator) {
        this.delegate = iterator;
    }

    @Override
    public final boolean hasNext() {
        return this.delegate.hasNext();
    }

    @Override
    public int len() {
        // Always reports zero length, whatever the wrapped iterator holds; callers must use
        // hasNext.
        return 0;
    }

    @Override // io.nekohasekai.libbox.StringIterator
    public String next() {
        return (String) this.delegate.next();
    }
}
