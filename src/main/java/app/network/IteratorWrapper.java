package app.network;

import io.nekohasekai.libbox.NetworkInterface;
import io.nekohasekai.libbox.NetworkInterfaceIterator;
import io.nekohasekai.libbox.StringIterator;

import java.util.Iterator;

import kotlin.jvm.internal.Intrinsics;

/**
 * Adapts a plain Java iterator to libbox's interface and string iterators; the kind field does not
 * change what it does.
 */
public final class IteratorWrapper implements NetworkInterfaceIterator, StringIterator {

    public final int kind;
    public final Iterator delegate;

    public IteratorWrapper(Iterator iterator, int kind) {
        this.kind = kind;
        switch (kind) {
            case 1:
                Intrinsics.checkNotNullParameter(iterator, "iterator");
                this.delegate = iterator;
                break;
            default:
                Intrinsics.checkNotNullParameter(iterator, "iterator");
                this.delegate = iterator;
                break;
        }
    }

    @Override
    public final boolean hasNext() {
        switch (this.kind) {
            case 0:
                return this.delegate.hasNext();
            default:
                return this.delegate.hasNext();
        }
    }

    @Override
    public int len() {
        // Always reports zero length, whatever the wrapped iterator holds; callers must use
        // hasNext.
        return 0;
    }

    @Override // io.nekohasekai.libbox.NetworkInterfaceIterator
    public NetworkInterface next_2() {
        // The cast fails if the wrapped iterator does not yield the element type the caller asked
        // for.
        return (NetworkInterface) this.delegate.next();
    }

    @Override // io.nekohasekai.libbox.StringIterator
    public String next() {
        return (String) this.delegate.next();
    }
}
