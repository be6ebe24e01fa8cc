// Test stand-in for the phone's VPN/DNS parts under Robolectric: DnsResolver.rawQuery sends the
// query to netd through a native socket, which Robolectric lacks ("fd must not be null").
package shadows;

import android.net.DnsResolver;
import android.net.Network;
import android.os.CancellationSignal;
import android.system.ErrnoException;
import android.system.OsConstants;
import java.io.ByteArrayOutputStream;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.security.Security;
import java.util.concurrent.Executor;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Answers a raw DNS query from this machine's resolver (the JVM's InetAddress): the reply carries
 * the question and one A (type 1) or AAAA (type 28) record per matching address; other types get
 * no records; a name that does not resolve gets NXDOMAIN (rcode 3). As on the phone, the answer
 * comes later on the executor, and never if the signal was cancelled.
 */
@Implements(DnsResolver.class)
public class ShadowDnsResolver {

    private static final int TYPE_A = 1;
    private static final int TYPE_AAAA = 28;
    private static final int NXDOMAIN = 3;

    @Implementation
    protected void rawQuery(Network network, byte[] query, int flags, Executor executor,
            CancellationSignal cancellationSignal, DnsResolver.Callback<? super byte[]> callback) {
        if (cancellationSignal != null && cancellationSignal.isCanceled()) {
            return;
        }
        Thread worker = new Thread(() -> {
            Runnable delivery;
            try {
                byte[] reply = answer(query);
                int rcode = reply[3] & 0x0f;
                delivery = () -> callback.onAnswer(reply, rcode);
            } catch (IllegalArgumentException e) {
                // netd rejects a query it cannot parse; DnsResolver reports the errno.
                ErrnoException errno = new ErrnoException("resNetworkSend", OsConstants.EINVAL, e);
                delivery = () -> callback.onError(
                        new DnsResolver.DnsException(DnsResolver.ERROR_SYSTEM, errno));
            }
            Runnable run = delivery;
            executor.execute(() -> {
                if (cancellationSignal == null || !cancellationSignal.isCanceled()) {
                    run.run();
                }
            });
        }, "ShadowDnsResolver");
        worker.setDaemon(true);
        worker.start();
    }

    /** Builds the reply message for a query: header, the question as asked, then the answers. */
    static byte[] answer(byte[] query) {
        if (query == null || query.length < 12 || u16(query, 4) < 1) {
            throw new IllegalArgumentException("no question");
        }
        StringBuilder name = new StringBuilder();
        int pos = 12;
        while (true) {
            if (pos >= query.length) throw new IllegalArgumentException("truncated name");
            int len = query[pos++] & 0xff;
            if (len == 0) break;
            if (len > 63 || pos + len > query.length) throw new IllegalArgumentException("bad label");
            if (name.length() > 0) name.append('.');
            name.append(new String(query, pos, len, StandardCharsets.US_ASCII));
            pos += len;
        }
        if (pos + 4 > query.length) throw new IllegalArgumentException("truncated question");
        int qtype = u16(query, pos);
        int questionEnd = pos + 4;

        int rcode = 0;
        InetAddress[] addresses = new InetAddress[0];
        try {
            addresses = InetAddress.getAllByName(name.toString());
        } catch (UnknownHostException e) {
            rcode = NXDOMAIN;
        }
        ByteArrayOutputStream records = new ByteArrayOutputStream();
        int ttl = ttlSeconds();
        int count = 0;
        // Only addresses become records here; a real server's reply may also hold CNAME and other
        // records.
        for (InetAddress a : addresses) {
            boolean match = (qtype == TYPE_A && a instanceof Inet4Address)
                    || (qtype == TYPE_AAAA && a instanceof Inet6Address);
            if (!match) continue;
            byte[] data = a.getAddress();
            put16(records, 0xc00c);                 // name: pointer to the question's name
            put16(records, qtype);
            put16(records, 1);                      // class IN
            // Every record gets the JVM cache TTL; on the phone the reply carries the server's own
            // TTLs.
            put16(records, ttl >>> 16);
            put16(records, ttl & 0xffff);
            put16(records, data.length);
            records.write(data, 0, data.length);
            count++;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        put16(out, u16(query, 0));                                   // id
        int rd = query[2] & 0x01;
        out.write(0x80 | (query[2] & 0x78) | rd);                    // QR, opcode, RD
        // RA is always set here; on the phone it is whatever the server replied.
        out.write(0x80 | rcode);                                     // RA, rcode
        put16(out, 1);                                               // QDCOUNT
        put16(out, count);                                           // ANCOUNT
        put16(out, 0);                                               // NSCOUNT
        put16(out, 0);                                               // ARCOUNT
        out.write(query, 12, questionEnd - 12);
        byte[] answers = records.toByteArray();
        out.write(answers, 0, answers.length);
        return out.toByteArray();
    }

    /** How long the JVM's resolver keeps a positive answer (its default is 30 s). */
    private static int ttlSeconds() {
        try {
            int ttl = Integer.parseInt(Security.getProperty("networkaddress.cache.ttl"));
            return ttl < 0 ? 30 : ttl;
        } catch (RuntimeException e) {
            return 30;
        }
    }

    private static int u16(byte[] b, int at) {
        return ((b[at] & 0xff) << 8) | (b[at + 1] & 0xff);
    }

    private static void put16(ByteArrayOutputStream out, int v) {
        out.write((v >>> 8) & 0xff);
        out.write(v & 0xff);
    }
}
