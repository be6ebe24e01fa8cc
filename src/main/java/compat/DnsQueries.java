package compat;

import android.net.DnsResolver;
import android.net.Network;
import android.os.CancellationSignal;

import java.util.concurrent.Executor;

/**
 * Sends a raw DNS query through the system resolver on a given network (API 29+).
 */
public final class DnsQueries {
    private DnsQueries() {
    }

    public static void rawQuery(DnsResolver resolver, Network network, byte[] message, Executor executor,
            CancellationSignal signal, DnsResolver.Callback<? super byte[]> callback) {
        // FLAG_EMPTY asks for default resolver behaviour; the callback runs on executor and the
        // signal can cancel the query.
        resolver.rawQuery(network, message, DnsResolver.FLAG_EMPTY, executor, signal, callback);
    }
}
