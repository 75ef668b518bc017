/*
 * Checks that Menu and a tap on the stats panel swap a live channel's container between HLS and TS
 * without stopping playback. Also checks that the stats line reports rate and buffer, and stays
 * visible only when showStats is set.
 */
package xyz.galvevan.lp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.View;
import android.widget.ProgressBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The manual format swap and the stats panel. */
@RunWith(RobolectricTestRunner.class)
public class FormatAndStatsTest {

    @Test
    public void menuOrATapOnTheStatsSwapsTheContainer() throws Exception {
        App app = new App().play(LiveTest.options(LiveTest.channel("Canal Um", "101"))).run(1000);
        // Menu swaps the m3u8 channel to TS, and 3 s lets playback resume.
        app.key(KeyEvent.KEYCODE_MENU).run(3000);
        assertTrue(app.text(R.id.stats_text).startsWith("TS · "));
        assertTrue(app.exo().isPlaying());
        app.player.findViewById(R.id.stats_panel).performClick();
        app.run(1000);
        assertTrue(app.text(R.id.stats_text).startsWith("HLS · "));
        app.key(KeyEvent.KEYCODE_BACK);
        // Each swap is recorded, so the two swaps return two format fixes.
        assertEquals(2, app.result().getJSONObject("data").getJSONArray("formatFixes").length());
    }

    @Test
    public void statsShowTheRateAndBufferFromBytesReadAndStayUpWithShowStats() throws Exception {
        App app = new App().play(LiveTest.options(LiveTest.channel("Canal Um", "101"))
                .put("showStats", true)).run(6000);
        Matcher stats = Pattern.compile("HLS · (\\d+,\\d) Mb/s · buffer (\\d+) s").matcher(app.text(R.id.stats_text));
        assertTrue(app.text(R.id.stats_text), stats.matches());
        assertTrue(Double.parseDouble(stats.group(1).replace(',', '.')) > 0);
        int buffer = Integer.parseInt(stats.group(2));
        assertTrue(buffer > 0);
        // The bar shows the buffer as a share of 30 s: a 12 s buffer gives 12 * 100 / 30 = 40,
        // within 4.
        assertEquals(buffer * 100 / 30, ((ProgressBar) app.player.findViewById(R.id.stats_buffer)).getProgress(), 4);
        View panel = app.player.findViewById(R.id.stats_panel);
        assertEquals("stays up after the OSD hides", 1f, panel.getAlpha(), 0f);

        app = new App().play(LiveTest.options(LiveTest.channel("Canal Um", "101"))).run(6000);
        // Without showStats the panel is fully transparent after 6 s.
        assertEquals(0f, app.player.findViewById(R.id.stats_panel).getAlpha(), 0f);
    }
}
