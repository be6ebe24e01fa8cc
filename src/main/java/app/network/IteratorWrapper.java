/*
 * Lets libbox walk a plain Java iterator through its NetworkInterfaceIterator interface, and casts
 * each element to NetworkInterface as it is returned.
 */
package app.network;

import io.nekohasekai.libbox.NetworkInterface;
import io.nekohasekai.libbox.NetworkInterfaceIterator;

import java.util.Iterator;

/**
 * Adapts a plain Java iterator to libbox's network interface iterator.
 */
public final class IteratorWrapper implements NetworkInterfaceIterator {

    public final Iterator delegate;

    public IteratorWrapper(Iterator iterator) {
        this.delegate = iterator;
    }

    @Override
    public final boolean hasNext() {
        return this.delegate.hasNext();
    }

    @Override
    public int len() {
        return 0;
    }

    @Override // io.nekohasekai.libbox.NetworkInterfaceIterator
    public NetworkInterface next() {
        // Throws ClassCastException if the delegate yields an element that is not a
        // NetworkInterface.
        return (NetworkInterface) this.delegate.next();
    }
}
