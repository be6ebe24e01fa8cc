// Stand-in for the libbox tunnel core, used so the app's code can run.
package io.nekohasekai.libbox;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

// The settings of the config's tun inbound, as handed to PlatformInterface.openTun. Each getter
// returns a fresh iterator.
public class TunOptions {
    static final int DEFAULT_MTU = 9000;

    private int mtu = DEFAULT_MTU;
    private boolean autoRoute;
    private String dnsServerAddress;
    private final List<RoutePrefix> inet4Address = new ArrayList<>();
    private final List<RoutePrefix> inet6Address = new ArrayList<>();
    private final List<RoutePrefix> inet4RouteAddress = new ArrayList<>();
    private final List<RoutePrefix> inet6RouteAddress = new ArrayList<>();
    private final List<RoutePrefix> inet4RouteExcludeAddress = new ArrayList<>();
    private final List<RoutePrefix> inet6RouteExcludeAddress = new ArrayList<>();
    private final List<String> includePackage = new ArrayList<>();
    private final List<String> excludePackage = new ArrayList<>();

    TunOptions() {
    }

    static TunOptions fromInbound(JSONObject inbound) throws Exception {
        TunOptions options = new TunOptions();
        int mtu = inbound.optInt("mtu", 0);
        options.mtu = mtu > 0 ? mtu : DEFAULT_MTU;
        options.autoRoute = inbound.optBoolean("auto_route", false);
        String dns = inbound.optString("dns_server_address", "");
        options.dnsServerAddress = dns.isEmpty() ? null : dns;
        for (String key : new String[] {"address", "inet4_address", "inet6_address"}) {
            addByFamily(strings(inbound, key), options.inet4Address, options.inet6Address);
        }
        for (String key : new String[] {"route_address", "inet4_route_address", "inet6_route_address"}) {
            addByFamily(strings(inbound, key), options.inet4RouteAddress, options.inet6RouteAddress);
        }
        for (String key : new String[] {"route_exclude_address", "inet4_route_exclude_address",
                "inet6_route_exclude_address"}) {
            addByFamily(strings(inbound, key), options.inet4RouteExcludeAddress, options.inet6RouteExcludeAddress);
        }
        options.includePackage.addAll(strings(inbound, "include_package"));
        options.excludePackage.addAll(strings(inbound, "exclude_package"));
        return options;
    }

    // A key may hold one string or a list of strings.
    private static List<String> strings(JSONObject object, String key) {
        List<String> out = new ArrayList<>();
        Object value = object.opt(key);
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            for (int i = 0; i < array.length(); i++) {
                out.add(array.optString(i));
            }
        } else if (value instanceof String) {
            out.add((String) value);
        }
        return out;
    }

    private static void addByFamily(List<String> cidrs, List<RoutePrefix> v4, List<RoutePrefix> v6) throws Exception {
        for (String cidr : cidrs) {
            RoutePrefix prefix = RoutePrefix.parse(cidr);
            (prefix.isIPv6() ? v6 : v4).add(prefix);
        }
    }

    public int getMtu() {
        return mtu;
    }

    public boolean getAutoRoute() {
        return autoRoute;
    }

    public StringBox getDnsServerAddress() {
        return dnsServerAddress == null ? null : new StringBox(dnsServerAddress);
    }

    public RoutePrefixIterator getInet4Address() {
        return new Prefixes(inet4Address);
    }

    public RoutePrefixIterator getInet6Address() {
        return new Prefixes(inet6Address);
    }

    public RoutePrefixIterator getInet4RouteAddress() {
        return new Prefixes(inet4RouteAddress);
    }

    public RoutePrefixIterator getInet6RouteAddress() {
        return new Prefixes(inet6RouteAddress);
    }

    public RoutePrefixIterator getInet4RouteExcludeAddress() {
        return new Prefixes(inet4RouteExcludeAddress);
    }

    public RoutePrefixIterator getInet6RouteExcludeAddress() {
        return new Prefixes(inet6RouteExcludeAddress);
    }

    /**
     * Here both route-range getters (this and getInet6RouteRange) return only the route addresses
     * listed in the config; libbox derives the range from those addresses, or from the whole
     * address space when auto_route is on, minus the route_exclude addresses.
     */
    public RoutePrefixIterator getInet4RouteRange() {
        return new Prefixes(inet4RouteAddress);
    }

    public RoutePrefixIterator getInet6RouteRange() {
        return new Prefixes(inet6RouteAddress);
    }

    public StringIterator getIncludePackage() {
        return new Strings(includePackage);
    }

    public StringIterator getExcludePackage() {
        return new Strings(excludePackage);
    }

    private static final class Prefixes implements RoutePrefixIterator {
        private final Iterator<RoutePrefix> items;

        Prefixes(List<RoutePrefix> list) {
            items = new ArrayList<>(list).iterator();
        }

        @Override
        public boolean hasNext() {
            return items.hasNext();
        }

        @Override
        public RoutePrefix next() {
            return items.next();
        }
    }

    private static final class Strings implements StringIterator {
        private final List<String> list;
        private final Iterator<String> items;

        Strings(List<String> list) {
            this.list = new ArrayList<>(list);
            items = this.list.iterator();
        }

        @Override
        public boolean hasNext() {
            return items.hasNext();
        }

        @Override
        public int len() {
            return list.size();
        }

        @Override
        public String next() {
            return items.next();
        }
    }
}
