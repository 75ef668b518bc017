/*
 * Exercises the programme guide and the resolution badge of a live player, reading its private
 * views through App.field. The guide shows now, next and progress on start, hides by itself, and
 * OK then toggles between the guide and the channel list. One test holds the EPG_IO executor so
 * that a guide answer arrives after a channel switch, then checks that the answer is dropped.
 * Another calls showResolution directly with fixed sizes.
 */
package xyz.galvevan.lp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;

/** The programme guide and the resolution badge. */
@RunWith(RobolectricTestRunner.class)
public class GuideTest {

    /**
     * Returns "" for a hidden view, so the assertions can tell hidden text from shown text.
     */
    private static String text(App app, String field) throws Exception {
        TextView view = (TextView) app.field(field);
        return view.isShown() ? view.getText().toString() : "";
    }

    @Test
    public void firstOkShowsNowAndNextThenTheListAndTheBadgeShowsTheResolution() throws Exception {
        // The panel is named, so its address comes from the secure DNS.
        String panel = App.live("101", "m3u8").replace("127.0.0.1", "panel.test");
        App app = new App().play(LiveTest.options(App.item("Canal Um", panel),
                LiveTest.channel("Canal Dois", "102")).put("extras", true)).run(1500);
        assertEquals("Jornal da Manhã", text(app, "epgNowTitle"));
        assertEquals("As notícias do dia.", text(app, "epgDesc"));
        assertEquals("Receitas de Casa", text(app, "epgNextTitle"));
        assertTrue(((ProgressBar) app.field("epgProgress")).getProgress() > 0);
        assertEquals("SD · 480p", ((TextView) app.field("resView")).getText().toString());
        // After 7 s more, the guide is gone without any key.
        app.run(7000);
        assertEquals("the guide hides by itself", "", text(app, "epgNowTitle"));
        // The first OK brings back the guide, not the list. A second OK opens the channel list and
        // hides the guide.
        app.key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals("AGORA", text(app, "epgNowLabel"));
        assertFalse(app.player.findViewById(R.id.channel_panel).isShown());
        app.key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(app.player.findViewById(R.id.channel_panel).isShown());
        assertEquals("", text(app, "epgNowTitle"));
    }

    @Test
    public void aLateAnswerForAnotherChannelIsDroppedAndUrlsOutsideThePanelShapeGetNoGuide() throws Exception {
        // Guide requests run one at a time: holding the queue makes the first answer late.
        Field queue = PlayerActivity.class.getDeclaredField("EPG_IO");
        queue.setAccessible(true);
        CountDownLatch hold = new CountDownLatch(1);
        ((ExecutorService) queue.get(null)).execute(() -> {
            try {
                hold.await();
            } catch (InterruptedException ignored) {
            }
        });
        App app = new App().play(LiveTest.options(LiveTest.channel("Canal Um", "101"),
                App.item("Filme", FilmsTest.film("f", 200))).put("epg", true));
        // Channel Up switches to the film before the held request runs, so its late answer belongs
        // to Canal Um.
        app.key(KeyEvent.KEYCODE_CHANNEL_UP);
        hold.countDown();
        app.run(1500);
        assertEquals("2  Filme", app.text(R.id.osd_title));
        // The film's URL is not a /live/ panel address, so it gets no guide: the panel stays gone
        // and nowIndex is -1.
        assertEquals(View.GONE, ((View) app.field("epgPanel")).getVisibility());
        assertEquals(-1, app.call("nowIndex"));
    }

    @Test
    public void resolutionLabelsFollowTheShortEdge() throws Exception {
        App app = new App().play(LiveTest.options(LiveTest.channel("Canal Um", "101")).put("extras", true));
        TextView badge = (TextView) app.field("resView");
        // The label goes by the short edge, so 1080×1920 portrait is still 1080p, 3840×2160 is 4K,
        // and 640×360 is SD.
        int[][] sizes = {{1280, 720}, {1080, 1920}, {3840, 2160}, {640, 360}};
        String[] labels = {"HD · 720p", "FULL HD · 1080p", "4K", "SD · 360p"};
        for (int i = 0; i < sizes.length; i++) {
            app.call("showResolution", sizes[i][0], sizes[i][1]);
            assertEquals(labels[i], badge.getText().toString());
        }
    }
}
