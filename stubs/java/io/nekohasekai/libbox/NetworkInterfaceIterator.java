// Stand-in for the libbox tunnel core, used so the app's code can run.
package io.nekohasekai.libbox;

public interface NetworkInterfaceIterator {
    boolean hasNext();

    int len();

    NetworkInterface next();
}
