/*
 * Drives the player under Robolectric through the App helper to check the next-episode card and
 * the credits length it learns. Each test builds series episodes from stub films and starts near
 * the end, at 185 s. It then presses keys or clicks, and reads view texts, player state and the
 * result sent back on close. The last test calls the private learnCredits and defaultCreditsSec
 * methods by reflection and reads the creditsSec field after each call.
 */
package xyz.galvevan.lp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The next-episode card, and the credits that it learns. */
@RunWith(RobolectricTestRunner.class)
public class NextEpisodeTest {

    /**
     * Gives each episode its own stub film, taken from the title's hash, and a meta block with
     * kind series and the season. A season change between neighbours is what the card words as
     * "PRÓXIMA TEMPORADA".
     */
    private static JSONObject episode(String title, int season) throws Exception {
        return App.item(title, FilmsTest.film("ep" + title.hashCode(), 200)).put("meta", new JSONObject()
                .put("kind", "series").put("series", new JSONObject().put("season", season)));
    }

    @Test
    public void cardPlaysTheNextEpisodeAndTheLearnedCreditsComeBack() throws Exception {
        JSONArray items = new JSONArray().put(episode("Episódio 1", 1)).put(episode("Episódio 2", 1))
                .put(episode("Episódio 3", 2));
        // Starting at 185 s of the first episode puts playback near its end, so 2.5 s later the
        // card must already name Episódio 2.
        App app = new App().play(new JSONObject().put("items", items).put("startPositionSec", 185)).run(2500);
        assertTrue(app.text(R.id.next_eyebrow).startsWith("PRÓXIMO EPISÓDIO EM "));
        assertEquals("Episódio 2", app.text(R.id.next_title));
        // Center takes the card's default action: the second episode loads and the card clears.
        app.key(KeyEvent.KEYCODE_DPAD_CENTER).run(1500);
        assertEquals("Episódio 2", app.text(R.id.osd_title));
        assertEquals("", app.text(R.id.next_eyebrow));

        // At most 17 s were left: the card now waits for a credits window of that size.
        for (int i = 0; i < 5; i++) app.seek(KeyEvent.KEYCODE_DPAD_RIGHT, 1);
        app.run(1500);
        // After the first five seeks playback is still outside the learned credits window, so no
        // card shows yet.
        assertEquals("", app.text(R.id.next_eyebrow));
        for (int i = 0; i < 4; i++) app.seek(KeyEvent.KEYCODE_DPAD_RIGHT, 0);
        app.run(1500);
        // Episódio 3 is in season 2, so the card shown on Episódio 2 uses the season wording.
        assertTrue(app.text(R.id.next_eyebrow).startsWith("PRÓXIMA TEMPORADA EM "));
        app.key(KeyEvent.KEYCODE_BACK).run(1500);
        assertEquals("Back dismisses the card", "", app.text(R.id.next_eyebrow));
        // Back only dismisses the card; the player stays open.
        assertFalse(app.player.isFinishing());
        app.seek(KeyEvent.KEYCODE_BACK, 0);
        // A second Back closes the player, and the resolved data carries the learned credits
        // length, about 16 s within a 1.01 s margin.
        assertEquals(16.0, app.result().getJSONObject("data").getDouble("creditsSec"), 1.01);
    }

    @Test
    public void cancelChosenWithTheDpadDismissesTheCardAndTheEpisodePlaysOn() throws Exception {
        JSONArray items = new JSONArray().put(episode("Episódio 1", 1)).put(episode("Episódio 2", 1));
        App app = new App().play(new JSONObject().put("items", items).put("startPositionSec", 185)).run(2500);
        assertEquals("Episódio 2", app.text(R.id.next_title));
        // Right moves focus to the cancel choice before Center picks it, so index stays 0 and
        // playback goes on.
        app.key(KeyEvent.KEYCODE_DPAD_RIGHT).key(KeyEvent.KEYCODE_DPAD_CENTER).run(1500);
        assertEquals("", app.text(R.id.next_eyebrow));
        assertEquals(0, app.field("index"));
        assertTrue(app.exo().isPlaying());
    }

    @Test
    public void aTapOnTheQualityKeepsThePlaceAndTheCard() throws Exception {
        JSONObject first = episode("Episódio 1", 1).put("variants", new JSONArray()
                .put(new JSONObject().put("url", FilmsTest.film("hd", 200)).put("label", "HD"))
                .put(new JSONObject().put("url", FilmsTest.film("sd", 200)).put("label", "SD")));
        JSONArray items = new JSONArray().put(first).put(episode("Episódio 2", 1));
        App app = new App().play(new JSONObject().put("items", items).put("startPositionSec", 185)).run(1500);
        // One click cycles the quality from HD to SD, shown in brackets; the position must still
        // be past 185 s and the card still up.
        app.player.findViewById(R.id.osd_quality).performClick();
        app.run(2500);
        assertEquals("◀  HD  [SD]  ▶", app.text(R.id.osd_quality));
        assertTrue(app.exo().getCurrentPosition() >= 185_000);
        assertTrue(app.text(R.id.next_eyebrow).startsWith("PRÓXIMO EPISÓDIO EM "));
    }

    @Test
    public void creditsAreLearnedFromWhatThePersonDidAndDefaultToALengthShare() throws Exception {
        App app = new App().play(new JSONObject().put("items", new JSONArray().put(episode("Episódio 1", 1))));
        // Each row holds the input seconds, the action and the expected creditsSec. The rows run
        // in order on one instance, so each starts from the last result: the first four rows leave
        // 75, a next at 400 moves it to 293, then a close at 100 brings it to 166.
        Object[][] steps = {{90.0, "dismiss", 75.0}, {20.0, "dismiss", 75.0}, {5.0, "next", 75.0},
                {400.0, "close", 75.0}, {400.0, "next", 293.0}, {100.0, "close", 166.0}};
        for (Object[] step : steps) {
            app.call("learnCredits", step[0], step[1]);
            assertEquals(step[1] + " " + step[0], (double) step[2], (double) app.field("creditsSec"), 0);
        }
        // Pairs of length and default credits in seconds. 2700 and 1200 scale with length, while
        // 600 gives 40 and 7200 gives 120, so the share is held between those bounds.
        double[][] lengths = {{2700, 95}, {1200, 42}, {600, 40}, {7200, 120}};
        for (double[] length : lengths) assertEquals(length[1], (double) app.call("defaultCreditsSec", length[0]), 0);
    }
}
