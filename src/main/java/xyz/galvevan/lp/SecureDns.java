/*
 * Resolves host names for OkHttp through DNS-over-HTTPS, caching answers per host and falling back
 * to the platform resolver. client(ctx) builds one shared OkHttpClient whose Dns is the singleton.
 * Each lookup checks the enabled flag, then the cache, then a lazily built DoH resolver. init
 * loads the enabled flag once from shared preferences. setEnabled overwrites it and resets the
 * cache, the DoH suspension and pooled connections.
 */
package xyz.galvevan.lp;

import android.content.Context;
import android.content.SharedPreferences;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.Dns;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.dnsoverhttps.DnsOverHttps;

public final class SecureDns implements Dns {
    private static final SecureDns INSTANCE = new SecureDns();
    private static final String PREFS = "lp", KEY = "secureDns";
    /**
     * Cached answers stay valid for 5 minutes, or 300,000 ms; a DoH failure suspends DoH for
     * 60,000 ms.
     */
    private static final long TTL_MS = 5 * 60_000L;
    private static final long DOWN_MS = 60_000L;
    /**
     * Shared by all threads and keyed by the exact host name passed to lookup.
     */
    private static final Map<String, Entry> cache = new ConcurrentHashMap<>();
    private static volatile boolean enabled = true;
    private static volatile boolean loaded = false;
    // While now < dohDownUntil, lookups skip DoH and use the system resolver.
    private static volatile long dohDownUntil = 0;
    private static volatile OkHttpClient client;
    private static volatile DnsOverHttps doh;

    private SecureDns() { }

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static void init(Context ctx) {
        // Only the first call reads preferences; setEnabled also sets loaded, so a later init
        // cannot replace the chosen value with the stored one.
        if (loaded) return;
        enabled = prefs(ctx).getBoolean(KEY, true);
        loaded = true;
    }

    public static void setEnabled(Context ctx, boolean on) {
        enabled = on;
        loaded = true;
        // Dropping cached answers and pooled connections makes the next requests resolve again
        // under the new mode instead of reusing connections opened under the old one.
        cache.clear();
        dohDownUntil = 0;
        prefs(ctx).edit().putBoolean(KEY, on).apply();
        OkHttpClient c = client;
        if (c != null) c.connectionPool().evictAll();
    }

    public static boolean isEnabled() { return enabled; }

    public static OkHttpClient client(Context ctx) {
        init(ctx);
        OkHttpClient c = client;
        // Double-checked locking: the volatile field is read without the lock and checked again
        // inside it, so only one client is ever built.
        if (c == null) {
            synchronized (SecureDns.class) {
                if (client == null) {
                    client = new OkHttpClient.Builder()
                            .dns(INSTANCE)
                            .connectTimeout(20, TimeUnit.SECONDS)
                            .readTimeout(180, TimeUnit.SECONDS)
                            .followRedirects(true)
                            .followSslRedirects(true)
                            .build();
                }
                c = client;
            }
        }
        return c;
    }

    private static DnsOverHttps doh() throws UnknownHostException {
        DnsOverHttps d = doh;
        if (d == null) {
            synchronized (SecureDns.class) {
                if (doh == null) {
                    // Short 4 s timeouts make a stalled DoH server fail fast, so lookup reaches
                    // the fallback quickly.
                    OkHttpClient bootstrap = new OkHttpClient.Builder()
                            .connectTimeout(4, TimeUnit.SECONDS)
                            .readTimeout(4, TimeUnit.SECONDS)
                            .build();
                    // lp.doh points the resolver at another endpoint, such as a stand-in on this
                    // machine, which is then reached without the fixed bootstrap addresses.
                    String endpoint = System.getProperty("lp.doh");
                    doh = new DnsOverHttps.Builder()
                            .client(bootstrap)
                            .url(HttpUrl.get(endpoint != null ? endpoint
                                    : "https://cloudflare-dns.com/dns-query"))
                            .bootstrapDnsHosts(endpoint != null ? null : Arrays.asList(
                                    InetAddress.getByAddress("cloudflare-dns.com", new byte[]{1,1,1,1}),
                                    InetAddress.getByAddress("cloudflare-dns.com", new byte[]{1,0,0,1})))
                            .includeIPv6(false)
                            .build();
                }
                d = doh;
            }
        }
        return d;
    }

    private static boolean isIpLiteral(String host) {
        return host.indexOf(':') >= 0 || host.matches("\\d{1,3}(\\.\\d{1,3}){3}");
    }

    @Override
    public List<InetAddress> lookup(String hostname) throws UnknownHostException {
        long now = System.currentTimeMillis();
        // Local names, address literals, a disabled setting and an active DoH suspension all go
        // straight to the system resolver.
        if (!enabled || isIpLiteral(hostname) || "localhost".equals(hostname)
                || hostname.endsWith(".local") || now < dohDownUntil) {
            return Dns.SYSTEM.lookup(hostname);
        }
        Entry e = cache.get(hostname);
        // Expired entries are not removed here; they are replaced by the next successful lookup.
        if (e != null && e.until > now) return e.addrs;
        try {
            List<InetAddress> r = doh().lookup(hostname);
            // An empty DoH answer is neither cached nor returned and falls through to the system
            // resolver.
            if (!r.isEmpty()) {
                // Once more than 500 hosts are cached, the whole map is emptied rather than
                // evicting single entries.
                if (cache.size() > 500) cache.clear();
                cache.put(hostname, new Entry(r, now + TTL_MS));
                return r;
            }
        } catch (Exception ex) {
            // Only transport or server failures suspend DoH for DOWN_MS. OkHttp reports them as an
            // UnknownHostException whose cause is the failure; one without a cause, meaning the name
            // did not resolve, still falls back to the system resolver but leaves DoH active.
            if (!(ex instanceof UnknownHostException) || ex.getCause() != null) {
                dohDownUntil = now + DOWN_MS;
            }
        }
        return Dns.SYSTEM.lookup(hostname);
    }

    private static final class Entry {
        final List<InetAddress> addrs; final long until;
        Entry(List<InetAddress> a, long u) { addrs = a; until = u; }
    }
}
