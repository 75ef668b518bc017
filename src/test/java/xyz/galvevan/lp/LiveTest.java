/*
 * Builds live-channel options with channel and options, then drives the player with channel keys,
 * the D-pad and clicks. Checks channel numbering and wraparound, and that every switch reaches web
 * listeners as an itemChanged event. Checks that the chosen quality label carries over to other
 * channels and comes back in the result. Also covers how the channel list opens, closes and times
 * out, and that the mode panel rebuilds the player with another buffer and reports the mode.
 */
package xyz.galvevan.lp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Live channels, quality variants, the channel list and the buffer modes. */
@RunWith(RobolectricTestRunner.class)
public class LiveTest {

    /**
     * The first id gives the item URL. With more than one id the item also gets a variants list,
     * labelled HD for the first and SD for the rest.
     */
    static JSONObject channel(String title, String... variants) throws Exception {
        JSONObject item = App.item(title, App.live(variants[0], "m3u8"));
        if (variants.length > 1) {
            JSONArray list = new JSONArray();
            for (int i = 0; i < variants.length; i++) {
                list.put(new JSONObject().put("url", App.live(variants[i], "m3u8")).put("label", i == 0 ? "HD" : "SD"));
            }
            item.put("variants", list);
        }
        return item;
    }

    static JSONObject options(JSONObject... channels) throws Exception {
        // live true makes the player treat every item as a live channel.
        return new JSONObject().put("items", new JSONArray(java.util.Arrays.asList(channels))).put("live", true);
    }

    @Test
    public void channelKeysWrapAndEverySwitchReachesTheWebLayer() throws Exception {
        App app = new App();
        // Registers an itemChanged listener first, so each emitItemChanged event shows up as the
        // last evaluated JavaScript.
        app.send("addListener", new JSONObject().put("eventName", "itemChanged"));
        app.play(options(channel("Canal Um", "101"), channel("Canal Dois", "102"), channel("Canal Três", "201"))).run(1500);
        assertEquals("1  Canal Um", app.text(R.id.osd_title));
        assertEquals(View.VISIBLE, app.player.findViewById(R.id.live_dot).getVisibility());
        assertEquals("Voltar aos canais", app.text(R.id.back_label));
        // Channel Down from the first channel wraps to the third, and the web layer receives its
        // title.
        app.key(KeyEvent.KEYCODE_CHANNEL_DOWN);
        assertEquals("3  Canal Três", app.text(R.id.osd_title));
        assertEquals("Canal Três", app.lastMessage().getJSONObject("data").getString("title"));
        // Two Channel Ups from channel 3 wrap through 1 to 2.
        app.key(KeyEvent.KEYCODE_CHANNEL_UP).key(KeyEvent.KEYCODE_CHANNEL_UP).run(1500);
        assertEquals("2  Canal Dois", app.text(R.id.osd_title));
        assertEquals("Canal Dois", app.lastMessage().getJSONObject("data").getString("title"));
        assertTrue(app.exo().isPlaying());
    }

    @Test
    public void variantsCycleAndTheChosenLabelFollowsToOtherChannels() throws Exception {
        App app = new App().play(options(channel("Canal Um", "101", "102"), channel("Canal Dois", "201", "202")));
        // Brackets mark the active variant. Right and Left cycle through both with wraparound, and
        // a click on the quality line advances it.
        assertEquals("◀  [HD]  SD  ▶", app.text(R.id.osd_quality));
        app.key(KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals("◀  HD  [SD]  ▶", app.text(R.id.osd_quality));
        app.key(KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals("◀  [HD]  SD  ▶", app.text(R.id.osd_quality));
        app.key(KeyEvent.KEYCODE_DPAD_LEFT);
        assertEquals("◀  HD  [SD]  ▶", app.text(R.id.osd_quality));
        app.player.findViewById(R.id.osd_quality).performClick();
        assertEquals("◀  [HD]  SD  ▶", app.text(R.id.osd_quality));
        // Left picks SD before Channel Up, and Canal Dois then opens on its SD variant too.
        app.key(KeyEvent.KEYCODE_DPAD_LEFT).key(KeyEvent.KEYCODE_CHANNEL_UP).run(1500);
        assertEquals("◀  HD  [SD]  ▶", app.text(R.id.osd_quality));
        assertEquals("", app.text(R.id.error));
        app.key(KeyEvent.KEYCODE_BACK);
        assertEquals("SD", app.result().getJSONObject("data").getString("variantLabel"));
    }

    @Test
    public void theListOpensOnThePlayingChannelPlaysThePickedOneAndClosesItself() throws Exception {
        App app = new App().play(options(channel("Canal Um", "101"), channel("Canal Dois", "102"),
                channel("Canal Três", "201")).put("index", 1));
        ListView list = app.player.findViewById(R.id.channel_list);
        app.key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(list.isShown());
        // The list opens with index 1, the playing channel, checked.
        assertEquals(1, list.getCheckedItemPosition());
        app.key(KeyEvent.KEYCODE_DPAD_DOWN).key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertFalse(list.isShown());
        assertEquals("3  Canal Três", app.text(R.id.osd_title));
        app.key(KeyEvent.KEYCODE_DPAD_CENTER).key(KeyEvent.KEYCODE_BACK);
        assertFalse("Back closes the list", list.isShown());
        assertFalse(app.player.isFinishing());
        // The channels button opens the list again.
        app.player.findViewById(R.id.channels_btn).performClick();
        app.key(KeyEvent.KEYCODE_DPAD_LEFT);
        assertFalse("◀ closes a list without categories", list.isShown());
        // A key restarts the list's timeout: it is still open after 9 s, Up and 9 s more, and
        // closed 1.5 s later.
        app.key(KeyEvent.KEYCODE_DPAD_CENTER).run(9000).key(KeyEvent.KEYCODE_DPAD_UP).run(9000);
        assertTrue("a key keeps it open", list.isShown());
        app.run(1500);
        assertFalse(list.isShown());
    }

    @Test
    public void theModePanelAppliesAnotherBufferAndReturnsIt() throws Exception {
        App app = new App().play(options(channel("Canal Um", "101"))).run(1000);
        Object before = app.exo();
        // Up opens the mode panel with the cursor on the mode in use, index 1.
        app.key(KeyEvent.KEYCODE_DPAD_UP);
        View panel = (View) app.field("modePanel");
        assertTrue(panel.isShown());
        assertEquals("opens on the current mode", 1, app.field("modeCursor"));
        app.key(KeyEvent.KEYCODE_BACK);
        assertFalse(panel.isShown());
        // Opened by the button, the panel closes unattended within 6.5 s.
        app.player.findViewById(R.id.mode_btn).performClick();
        app.run(6500);
        assertFalse("closes itself after 6 s", panel.isShown());
        // Three Downs then OK choose the realtime mode. That shows a toast, closes the panel and
        // replaces the ExoPlayer instance.
        app.key(KeyEvent.KEYCODE_DPAD_DOWN).key(KeyEvent.KEYCODE_DPAD_DOWN).key(KeyEvent.KEYCODE_DPAD_DOWN)
                .key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertFalse(panel.isShown());
        assertEquals("Transmissão: Ao vivo real · 15 s de buffer", ShadowToast.getTextOfLatestToast());
        assertNotSame("the player is rebuilt", before, app.exo());
        app.run(2000);
        assertTrue(app.exo().isPlaying());
        app.key(KeyEvent.KEYCODE_BACK);
        // The chosen mode returns as liveMode, which playerClosed copies over as a string.
        assertEquals("realtime", app.result().getJSONObject("data").getString("liveMode"));
    }
}
