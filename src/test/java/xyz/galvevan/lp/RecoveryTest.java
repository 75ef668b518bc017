/*
 * Checks how the player recovers live channels, against the stub panel built through LiveTest and
 * App. It covers the HLS-to-TS swap and its report on close, and the order of the fallback chain
 * over containers and variants. It also covers the URL rewriting helpers, reconnects after a
 * stall, growing waits for a URL that never opens, and the start timeout in stable mode. Some
 * tests run the player clock in steps and read the error text; others call private methods by
 * reflection.
 */
package xyz.galvevan.lp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.View;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** Live recovery. */
@RunWith(RobolectricTestRunner.class)
public class RecoveryTest {

    @Test
    public void aChannelThatFailsAsHlsPlaysAsTsAndTheSwapComesBack() throws Exception {
        App app = new App().play(LiveTest.options(LiveTest.channel("Canal Três", "103")));
        String said = "";
        // Polls every 100 ms, for at most 10 s, until the HLS failure notice appears.
        for (int i = 0; i < 100 && !said.startsWith("Não abriu"); i++) said = app.run(100).text(R.id.error);
        assertEquals("Não abriu em HLS. Tentando TS…", said);
        // Then waits the same way for the TS stream to play; its start must clear the notice.
        for (int i = 0; i < 100 && !app.exo().isPlaying(); i++) app.run(100);
        assertTrue(app.exo().isPlaying());
        assertEquals("", app.text(R.id.error));
        app.key(android.view.KeyEvent.KEYCODE_BACK);
        // Closing resolves the call with formatFixes, whose first entry maps the channel's m3u8
        // URL to its ts URL.
        JSONObject fix = app.result().getJSONObject("data").getJSONArray("formatFixes").getJSONObject(0);
        assertEquals(App.live("103", "m3u8"), fix.getString("from"));
        assertEquals(App.live("103", "ts"), fix.getString("to"));
    }

    @Test
    public void theChainTriesTheOtherContainerThenVariantsUpwardThenDownward() throws Exception {
        JSONArray variants = new JSONArray();
        for (String id : new String[]{"101", "102", "201", "202"}) {
            variants.put(new JSONObject().put("url", App.live(id, "m3u8")).put("label", id));
        }
        // Four variants with variantIndex 1, so 102.m3u8 is the starting URL.
        JSONObject item = LiveTest.channel("Canal", "101").put("variants", variants).put("variantIndex", 1);
        App app = new App().play(LiveTest.options(item));
        Object playing = ((List<?>) app.field("items")).get(0);
        List<String> tried = new ArrayList<>();
        // tryNextFallback moves the item to the next URL and returns false once the chain is
        // spent; only the file name is kept.
        while ((Boolean) app.call("tryNextFallback")) {
            tried.add(((String) app.call("currentUrl", playing)).replaceAll(".*/", ""));
        }
        // The same variant's other container comes first, then each higher variant in both
        // containers, then the lower ones.
        assertEquals(List.of("102.ts", "201.m3u8", "201.ts", "202.m3u8", "202.ts", "101.m3u8", "101.ts"), tried);
    }

    @Test
    public void withFormatAndOtherFormatOfRewriteOnlyPanelUrls() throws Exception {
        App app = new App().play(LiveTest.options(LiveTest.channel("Canal", "101")));
        // Only URLs under /live/ are rewritten: the extension is swapped, the query kept, and TS
        // is matched in any case. A movie path, a name with an extra dot and null all give null.
        assertEquals("http://h/live/u/p/7.ts?t=1", app.call("withFormat", "http://h/live/u/p/7.m3u8?t=1", "ts"));
        assertEquals("http://h/live/u/p/7.m3u8", app.call("otherFormatOf", "http://h/live/u/p/7.TS"));
        assertNull(app.call("withFormat", "http://h/movie/u/p/7.m3u8", "ts"));
        assertNull(app.call("otherFormatOf", "http://h/live/u/p/canal.x.m3u8"));
        assertNull(app.call("withFormat", null, "ts"));
    }

    @Test
    public void aFrozenStreamReconnectsWithAGrowingGraceThenMovesOnToTheChain() throws Exception {
        App app = new App().play(LiveTest.options(LiveTest.channel("Canal Um", "101"))).run(2000);
        assertTrue(app.exo().isPlaying());
        // Stopping the player makes the stream look frozen.
        app.exo().stop();
        List<Long> reconnects = new ArrayList<>();
        long start = SystemClock.uptimeMillis();
        String said = "";
        while (!said.startsWith("Não abriu") && SystemClock.uptimeMillis() - start < 60_000) {
            said = app.run(100).text(R.id.error);
            if (said.equals("Sinal do canal caiu. Reconectando…")) {
                reconnects.add(SystemClock.uptimeMillis() - start);
                // Each reconnect is frozen again and its notice hidden, so the next notice counts
                // as a new one.
                app.exo().stop();
                app.player.findViewById(R.id.error).setVisibility(View.GONE);
            }
        }
        // 10 s, then 12 s after the next 2 s check; the third stalled period, 14 s, goes to the chain.
        assertEquals(2, reconnects.size());
        // The first gap allows 2.1 s for the check period; the later gaps are 12 + 2 and 14 + 2 s,
        // each within 200 ms.
        assertEquals(10_000, reconnects.get(0), 2100);
        assertEquals(14_000, reconnects.get(1) - reconnects.get(0), 200);
        assertEquals(16_000, SystemClock.uptimeMillis() - start - reconnects.get(1), 200);
        assertEquals("Não abriu em HLS. Tentando TS…", said);
        // Moving on to the chain keeps the player open.
        assertFalse(app.player.isFinishing());
    }

    @Test
    public void aChannelThatNeverOpensIsRetriedWithBackOffBeforeTheErrorShows() throws Exception {
        // A URL outside the panel shape has no other container to try.
        App app = new App().play(LiveTest.options(App.item("Canal", App.stubs() + "/fora-do-ar.m3u8")));
        // Polls every 500 ms, for up to 90 s, until any error text shows.
        long start = SystemClock.uptimeMillis();
        String said = "";
        while (said.isEmpty() && SystemClock.uptimeMillis() - start < 90_000) said = app.run(500).text(R.id.error);
        // Six retries wait 1.5 + 3 + 4.5 + 6 + 6 + 6 s before the error shows.
        assertTrue(SystemClock.uptimeMillis() - start >= 27_000);
        // The refusal text shows only after the retries are spent.
        assertEquals("O servidor recusou o vídeo (limite de telas ou conteúdo fora do ar).", said);
    }

    @Test
    public void anAttemptThatNeverStartsIsCaughtAfter18SecondsInStableMode() throws Exception {
        // A stub film is played as a live item in stable mode and stopped before it starts, so no
        // URL is ever recorded as played.
        App app = new App().play(LiveTest.options(App.item("Canal", FilmsTest.film("x", 200))).put("liveMode", "stable"));
        app.exo().stop();
        assertNull(app.field("playedUrl"));
        // At 17.5 s there is no error yet; a second later the message that no quality or format
        // opened is shown.
        app.run(17_500);
        assertEquals("", app.text(R.id.error));
        app.run(1000);
        assertEquals("Este canal não abriu em nenhuma qualidade nem formato.", app.text(R.id.error));
    }
}
