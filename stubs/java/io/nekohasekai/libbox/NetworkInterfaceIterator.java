// Stand-in for the libbox tunnel core, used so the app's code can run.
package io.nekohasekai.libbox;

// next_2 rather than next, so one class can implement this and StringIterator together.
public interface NetworkInterfaceIterator {
    boolean hasNext();

    int len();

    NetworkInterface next_2();
}
