/*
 * Tests SecureDns, which resolves names over HTTPS for the app's OkHttp client, by reading and
 * writing its private static fields doh, cache and dohDownUntil through reflection. That state is
 * static and shared by all tests, so the After method clears the resolver and turns the feature
 * back on. The tests cover the plugin switch and its saved choice, a five-minute cache, names that
 * skip it, a 60 s pause after a failure, and the reset that setEnabled does.
 */
package xyz.galvevan.lp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Map;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.dnsoverhttps.DnsOverHttps;

/** Secure DNS, and its switch in the plugin. */
@RunWith(RobolectricTestRunner.class)
public class SecureDnsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Reads a static field of SecureDns; the null receiver works only because the field is static.
     */
    private static Object get(String name) throws Exception {
        Field field = SecureDns.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    /**
     * Writes a static field the same way, letting tests swap the resolver or force a pause.
     */
    private static void set(String name, Object value) throws Exception {
        Field field = SecureDns.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /**
     * Returns the first resolved address, or a fixed marker when the system resolver also fails,
     * so asserts can tell a fallback from a hit.
     */
    private static String lookup(OkHttpClient client, String host) throws Exception {
        try {
            return client.dns().lookup(host).get(0).getHostAddress();
        } catch (UnknownHostException e) {
            return "system: unknown";
        }
    }

    /**
     * Runs after each test so that a swapped resolver or a switched-off setting cannot leak into
     * the next test.
     */
    @After
    public void restore() throws Exception {
        set("doh", null);
        SecureDns.setEnabled(context, true);
    }

    @Test
    public void theWebLayerSwitchesItThroughThePluginAndTheChoicePersists() throws Exception {
        App app = new App();
        app.send("setSecureDns", new JSONObject().put("enabled", false));
        app.send("isSecureDnsEnabled", new JSONObject());
        // The plugin replies from its own thread, so the test waits before reading the last
        // message.
        Thread.sleep(500);
        assertFalse(app.lastMessage().getJSONObject("data").getBoolean("enabled"));
        // The choice is saved in the "lp" preferences under "secureDns".
        assertFalse(context.getSharedPreferences("lp", Context.MODE_PRIVATE).getBoolean("secureDns", true));
        assertEquals("switched off, names go to the system", "system: unknown",
                lookup(SecureDns.client(context), "panel.test"));
    }

    @Test
    public void namesResolveOverHttpsAndStayCachedFiveMinutes() throws Exception {
        App.stubs();
        OkHttpClient client = SecureDns.client(context);
        assertEquals("127.0.0.1", lookup(client, "panel.test"));
        Object entry = ((Map<?, ?>) get("cache")).get("panel.test");
        Field until = entry.getClass().getDeclaredField("until");
        until.setAccessible(true);
        // The entry expires about 300 000 ms from now, within 2 s.
        assertEquals(System.currentTimeMillis() + 300_000, (long) until.get(entry), 2000);
        for (String host : new String[]{"127.0.0.1", "localhost", "tv.local"}) lookup(client, host);
        assertEquals("literals, localhost and .local go to the system", 1, ((Map<?, ?>) get("cache")).size());

        assertEquals("an unknown name falls back", "system: unknown", lookup(client, "nowhere.test"));
        // A name that DoH does not know is not a DoH failure, so no pause is set.
        assertEquals("and leaves DoH on", 0L, get("dohDownUntil"));
        set("doh", new DnsOverHttps.Builder().client(new OkHttpClient())
                .url(HttpUrl.get("http://127.0.0.1:1/dns-query")).build());
        // A cached name is answered without reaching the broken resolver on port 1.
        assertEquals("cached", "127.0.0.1", lookup(client, "panel.test"));
        assertEquals("system: unknown", lookup(client, "api.test"));
        // The failed request pauses DoH for 60 s.
        assertEquals(System.currentTimeMillis() + 60_000, (long) get("dohDownUntil"), 2000);
        set("doh", null);
        // During the pause DoH is not consulted at all, so even a null resolver falls through to
        // the system.
        assertEquals("paused for 60 s", "system: unknown", lookup(client, "api.test"));
    }

    @Test
    public void setEnabledClearsTheCacheAndThePauseAndEvictsConnections() throws Exception {
        OkHttpClient client = SecureDns.client(context);
        // A real request leaves an idle connection in the pool; the 404 only shows that the stub
        // answered.
        try (Response response = client.newCall(new Request.Builder().url(App.stubs() + "/hosts").build()).execute()) {
            assertEquals(404, response.code());
        }
        lookup(client, "panel.test");
        set("dohDownUntil", Long.MAX_VALUE);
        assertTrue(client.connectionPool().idleConnectionCount() > 0);
        // Calling it even with the current value resets the cache, the pause and the pooled
        // connections.
        SecureDns.setEnabled(context, true);
        assertEquals(0, client.connectionPool().idleConnectionCount());
        assertEquals(0, ((Map<?, ?>) get("cache")).size());
        assertEquals(0L, get("dohDownUntil"));
        assertTrue(SecureDns.isEnabled());
    }
}
