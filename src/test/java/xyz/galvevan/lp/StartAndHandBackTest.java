package xyz.galvevan.lp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 1: the web layer's play call opens the player, and closing it resolves the call. */
@RunWith(RobolectricTestRunner.class)
public class StartAndHandBackTest {

    @Test
    public void playOpensThePlayerAndBackResolvesTheCall() throws Exception {
        JSONArray items = new JSONArray()
                .put(new JSONObject().put("url", "http://127.0.0.1:9/a.mp4").put("title", "Primeiro"))
                .put(new JSONObject().put("url", "http://127.0.0.1:9/b.mp4").put("title", "Segundo"));
        App app = new App().play(new JSONObject().put("items", items).put("index", 1)
                .put("startPositionSec", 0));
        assertEquals("Segundo", app.text(R.id.osd_title));
        app.key(KeyEvent.KEYCODE_BACK);
        JSONObject reply = app.result();
        assertTrue(reply.getBoolean("success"));
        assertEquals("cb1", reply.getString("callbackId"));
        assertEquals(1, reply.getJSONObject("data").getInt("index"));
        assertEquals(0.0, reply.getJSONObject("data").getDouble("positionSec"), 0.001);
    }

    @Test
    public void emptyItemsCloseAtOnceAndStillResolve() throws Exception {
        App app = new App().play(new JSONObject().put("items", new JSONArray()));
        JSONObject reply = app.result();
        assertTrue(reply.getBoolean("success"));
        assertEquals(0, reply.getJSONObject("data").getInt("index"));
    }
}
