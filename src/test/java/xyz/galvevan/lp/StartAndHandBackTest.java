/*
 * Checks the play call's round trip. Items and a start index open the player on the chosen item,
 * and closing it resolves the original call with the index and position. It also covers an empty
 * list, which closes at once, and the parsing rules for items, run by calling parseItemList
 * reflectively.
 */
package xyz.galvevan.lp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** The web layer's play call opens the player, and closing it resolves the call. */
@RunWith(RobolectricTestRunner.class)
public class StartAndHandBackTest {

    @Test
    public void playOpensThePlayerAndBackResolvesTheCall() throws Exception {
        JSONArray items = new JSONArray()
                .put(new JSONObject().put("url", "http://127.0.0.1:9/a.mp4").put("title", "Primeiro"))
                .put(new JSONObject().put("url", "http://127.0.0.1:9/b.mp4").put("title", "Segundo"));
        // Index 1 picks the second item, so its title shows.
        App app = new App().play(new JSONObject().put("items", items).put("index", 1)
                .put("startPositionSec", 0));
        assertEquals("Segundo", app.text(R.id.osd_title));
        app.key(KeyEvent.KEYCODE_BACK);
        JSONObject reply = app.result();
        assertTrue(reply.getBoolean("success"));
        // cb1 is the id of the play call, the first call this App sends.
        assertEquals("cb1", reply.getString("callbackId"));
        assertEquals(1, reply.getJSONObject("data").getInt("index"));
        // No playback time passes, so the position returned is still 0.
        assertEquals(0.0, reply.getJSONObject("data").getDouble("positionSec"), 0.001);
    }

    @Test
    public void emptyItemsCloseAtOnceAndStillResolve() throws Exception {
        // With nothing to play the player closes right away, but it still resolves, with index 0.
        App app = new App().play(new JSONObject().put("items", new JSONArray()));
        JSONObject reply = app.result();
        assertTrue(reply.getBoolean("success"));
        assertEquals(0, reply.getJSONObject("data").getInt("index"));
    }

    @Test
    public void itemsWithoutUrlAreDroppedVariantIndexIsClampedAndABadElementEndsTheList() throws Exception {
        // A first play opens a player whose parser the test then calls.
        App app = new App().play(new JSONObject().put("items", new JSONArray().put(App.item("Um", "http://a"))));
        // The first item keeps two of its three variants, dropping the one without a url, and its
        // variantIndex 5 is clamped to 1. The second item has no url and is dropped despite its
        // variants. The third keeps no variants, and -3 becomes 0. The string 'texto' stops
        // parsing, so {'url':'c'} is never read.
        JSONArray items = new JSONArray("[{'url':'a','variantIndex':5,'variants':[{'url':'v1','label':'HD'},"
                + "{'label':'sem url'},{'url':'v2','label':'SD'}]}, {'title':'sem url','variants':[{'url':'x'}]},"
                + "{'url':'b','variantIndex':-3}, 'texto', {'url':'c'}]");
        List<Object> parsed = new ArrayList<>();
        app.call("parseItemList", items, parsed);
        assertEquals(2, parsed.size());
        int[][] expected = {{2, 1}, {0, 0}};
        for (int i = 0; i < 2; i++) {
            Field variants = parsed.get(i).getClass().getDeclaredField("variants");
            Field variantIndex = parsed.get(i).getClass().getDeclaredField("variantIndex");
            variants.setAccessible(true);
            variantIndex.setAccessible(true);
            assertEquals(expected[i][0], ((List<?>) variants.get(parsed.get(i))).size());
            assertEquals(expected[i][1], variantIndex.get(parsed.get(i)));
        }
    }
}
