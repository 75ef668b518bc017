/*
 * Plays on-demand items whose length in seconds is part of the URL. The tests check the start
 * position, D-pad seeking, controller visibility and Back handling. They also check that the next
 * item plays when one ends, and that headers set on an item or a variant go with its requests.
 */
package xyz.galvevan.lp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import androidx.media3.common.Player;
import androidx.media3.ui.PlayerView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Films and episodes. */
@RunWith(RobolectricTestRunner.class)
public class FilmsTest {

    /**
     * The seconds in the name set the film's length, as the 200 s duration checked in the first
     * test shows.
     */
    static String film(String name, int seconds) throws Exception {
        return App.stubs() + "/vod/" + name + "-" + seconds + ".m3u8";
    }

    @Test
    public void playsFromTheStartPositionSeeksWithTheDpadAndClosesWithBack() throws Exception {
        JSONArray items = new JSONArray().put(App.item("Filme Um", film("um", 200)).put("subtitle", "Aventura"));
        App app = new App().play(new JSONObject().put("items", items).put("startPositionSec", 30)).run(2000);
        assertEquals("Filme Um", app.text(R.id.osd_title));
        assertEquals("Aventura", app.text(R.id.osd_subtitle));
        Player exo = app.exo();
        assertEquals(Player.STATE_READY, exo.getPlaybackState());
        long at = exo.getCurrentPosition();
        // Started at 30 s, so after 2 s of run the position lies in [30 s, 40 s).
        assertTrue(at >= 30_000 && at < 40_000);

        PlayerView view = app.player.findViewById(R.id.player_view);
        app.key(KeyEvent.KEYCODE_DPAD_RIGHT);
        // One Right seeks 10 s forward and also brings up the controls.
        assertEquals(at + 10_000, exo.getCurrentPosition(), 500);
        assertTrue(view.isControllerFullyVisible());
        app.key(KeyEvent.KEYCODE_BACK);
        assertFalse("Back hides the controls first", view.isControllerFullyVisible());
        assertFalse(app.player.isFinishing());
        // With the controls hidden, Left with repeat count 3 moves 30 s back, from at + 10 s to at
        // − 20 s.
        app.key(KeyEvent.KEYCODE_DPAD_LEFT, 3);
        assertEquals(at - 20_000, exo.getCurrentPosition(), 500);
        // Eight more forward seeks would overshoot the 200 s end, but the position stops one
        // second short.
        for (int i = 0; i < 8; i++) app.seek(KeyEvent.KEYCODE_DPAD_RIGHT, 1);
        assertEquals("never past a second before the end", 199_000, exo.getCurrentPosition(), 200);

        app.seek(KeyEvent.KEYCODE_DPAD_CENTER, 0);
        assertTrue("OK shows the controls", view.isControllerFullyVisible());
        // The first Back hides the controls that OK showed, and the second closes the player.
        app.key(KeyEvent.KEYCODE_BACK).key(KeyEvent.KEYCODE_BACK);
        JSONObject data = app.result().getJSONObject("data");
        assertEquals(199.5, data.getDouble("positionSec"), 0.5);
        assertEquals(200.0, data.getDouble("durationSec"), 0.1);
    }

    @Test
    public void theNextItemPlaysAtTheEnd() throws Exception {
        JSONArray items = new JSONArray().put(App.item("Curto", film("curto", 2)))
                .put(App.item("Seguinte", film("seguinte", 200)));
        // The 2 s film ends well within 6 s, so the second item is on screen and ready.
        App app = new App().play(new JSONObject().put("items", items)).run(6000);
        assertEquals("Seguinte", app.text(R.id.osd_title));
        assertEquals(Player.STATE_READY, app.exo().getPlaybackState());
    }

    @Test
    public void itemAndVariantHeadersGoWithTheRequests() throws Exception {
        JSONObject auth = new JSONObject().put("Authorization", "Bearer token-demo");
        // All three items point at the same private film. Only the second item, and the FHD
        // variant of the third, carry the Authorization header.
        JSONArray items = new JSONArray()
                .put(App.item("Sem chave", film("private-a", 200)))
                .put(App.item("Com chave", film("private-a", 200)).put("headers", auth))
                .put(App.item("Variante", film("private-a", 200)).put("variants", new JSONArray()
                        .put(new JSONObject().put("url", film("private-a", 200)).put("label", "FHD").put("headers", auth))
                        .put(new JSONObject().put("url", film("b", 200)).put("label", "HD"))));
        App app = new App().play(new JSONObject().put("items", items)).run(8000);
        // The first item plays without the header, so the server refuses it and the player shows
        // its refusal message.
        assertEquals("O servidor recusou o vídeo (limite de telas ou conteúdo fora do ar).", app.text(R.id.error));
        for (int index = 1; index < 3; index++) {
            // index 1 and 2 start on the items that send the header, and both reach READY with no
            // error text.
            app = new App().play(new JSONObject().put("items", items).put("index", index)).run(2000);
            assertEquals(Player.STATE_READY, app.exo().getPlaybackState());
            assertEquals("", app.text(R.id.error));
        }
    }
}
