// Stand-in for the libbox tunnel core, used so the app's code can run.
package io.nekohasekai.libbox;

public class RoutePrefix {
    private final String address;
    private final int prefix;

    public RoutePrefix(String address, int prefix) {
        this.address = address;
        this.prefix = prefix;
    }

    // Reads "address/length"; a bare address is a single host (/32 or /128).
    static RoutePrefix parse(String cidr) throws Exception {
        String text = cidr.trim();
        int slash = text.indexOf('/');
        String address = slash < 0 ? text : text.substring(0, slash);
        int max = address.contains(":") ? 128 : 32;
        int length = max;
        if (slash >= 0) {
            try {
                length = Integer.parseInt(text.substring(slash + 1));
            } catch (NumberFormatException e) {
                throw new Exception("invalid prefix: " + cidr);
            }
        }
        if (address.isEmpty() || length < 0 || length > max) {
            throw new Exception("invalid prefix: " + cidr);
        }
        return new RoutePrefix(address, length);
    }

    public String address() {
        return address;
    }

    public int prefix() {
        return prefix;
    }

    boolean isIPv6() {
        return address.contains(":");
    }

    @Override
    public String toString() {
        return address + "/" + prefix;
    }
}
