/*
 * Drives the player's category browser through App. play receives a browse object holding
 * categories and a source: inline groups, a direct panel account, or an API URL with a token.
 * Remote keys, or direct calls to loadCategory, then load a category into the channel list. The
 * tests check panel titles, row counts, whether adult rows are dropped, the hint shown when a load
 * fails, and which browse objects parseBrowse accepts.
 */
package xyz.galvevan.lp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.widget.ListView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Categories from inline groups, the panel or the app's API. */
@RunWith(RobolectricTestRunner.class)
public class CategoriesTest {

    /**
     * categoryId "1" selects the category shown first, which is why open expects Abertos as the
     * panel title.
     */
    private static JSONObject browse() throws Exception {
        return new JSONObject().put("categoryId", "1").put("categories", new JSONArray()
                .put(new JSONObject().put("id", "1").put("name", "Abertos"))
                .put(new JSONObject().put("id", "2").put("name", "Esportes"))
                .put(new JSONObject().put("id", "news").put("name", "Notícias")));
    }

    /** The stand-in panel's account. */
    private static JSONObject direct() throws Exception {
        return new JSONObject().put("base", App.stubs()).put("username", "demo").put("password", "demo");
    }

    private static App open(JSONObject browse) throws Exception {
        // OK on the playing channel opens the channel panel on the starting category before the
        // title is checked.
        App app = new App().play(LiveTest.options(LiveTest.channel("Canal Um", "101"))
                .put("browse", browse)).key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals("Abertos", app.text(R.id.panel_title));
        return app;
    }

    private static int rows(App app) {
        return ((ListView) app.player.findViewById(R.id.channel_list)).getAdapter().getCount();
    }

    @Test
    public void aChannelPickedFromThePanelsCategoryBecomesThePlayingList() throws Exception {
        App app = open(browse().put("direct", direct()));
        // Left from the channel list moves to the categories list, and Right returns to the
        // category.
        app.key(KeyEvent.KEYCODE_DPAD_LEFT);
        assertEquals("Categorias", app.text(R.id.panel_title));
        app.key(KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals("▶ goes back", "Abertos", app.text(R.id.panel_title));
        // Down then OK picks the second category, Esportes, and 1.5 s lets its channels load from
        // the panel account.
        app.key(KeyEvent.KEYCODE_DPAD_LEFT).key(KeyEvent.KEYCODE_DPAD_DOWN).key(KeyEvent.KEYCODE_DPAD_CENTER).run(1500);
        assertEquals("Esportes", app.text(R.id.panel_title));
        assertEquals("the adult row is dropped", 2, rows(app));
        // Down and OK play the second row, which the OSD shows with the number 2.
        app.key(KeyEvent.KEYCODE_DPAD_DOWN).key(KeyEvent.KEYCODE_DPAD_CENTER).run(1500);
        assertEquals("2  Esporte Dois", app.text(R.id.osd_title));
        assertTrue(app.exo().isPlaying());
        app.key(KeyEvent.KEYCODE_BACK);
        // result() hands the player's result back to MainActivity. data.currentItem is what
        // playerClosed parsed from the current item extra.
        JSONObject current = app.result().getJSONObject("data").getJSONObject("currentItem");
        assertEquals(App.live("202", "m3u8"), current.getString("url"));
        assertEquals("Esporte Dois", current.getString("title"));
    }

    @Test
    public void adultRowsStayWhenAdultIsOn() throws Exception {
        App app = open(browse().put("direct", direct()).put("adult", true));
        // loadCategory is invoked by reflection, skipping the key path. With adult on, all three
        // rows stay, against two in the previous test.
        app.call("loadCategory", "2");
        app.run(1500);
        assertEquals(3, rows(app));
    }

    @Test
    public void inlineGroupsServeTheirCategoriesAndAMissingOneFails() throws Exception {
        // Only category 2 has an inline group, so news has nothing to serve and shows the load
        // error hint.
        JSONObject groups = new JSONObject().put("2", new JSONArray().put(LiveTest.channel("Esporte Um", "201")));
        App app = open(browse().put("groups", groups));
        app.call("loadCategory", "2");
        assertEquals("Esportes", app.text(R.id.panel_title));
        assertEquals(1, rows(app));
        app.call("loadCategory", "news");
        assertEquals("Não foi possível carregar esta categoria.", app.text(R.id.panel_hint));
    }

    @Test
    public void theApiAnswersWithTheTokenAndHonoursAdult() throws Exception {
        // The news category comes through the API: 2 rows normally, 3 with adult on, and a wrong
        // token shows the load error hint.
        App app = open(browse().put("apiUrl", App.stubs()).put("token", "token-demo"));
        app.call("loadCategory", "news");
        app.run(1500);
        assertEquals("Notícias", app.text(R.id.panel_title));
        assertEquals(2, rows(app));
        app = open(browse().put("apiUrl", App.stubs()).put("token", "token-demo").put("adult", true));
        app.call("loadCategory", "news");
        app.run(1500);
        assertEquals(3, rows(app));
        app = open(browse().put("apiUrl", App.stubs()).put("token", "errado"));
        app.call("loadCategory", "news");
        app.run(1500);
        assertEquals("Não foi possível carregar esta categoria.", app.text(R.id.panel_hint));
    }

    @Test
    public void browseNeedsCategoriesAndOneSource() throws Exception {
        App app = new App().play(LiveTest.options(LiveTest.channel("Canal Um", "101")));
        // Five browse strings, the fourth of them truncated JSON. The matching browsing entry says
        // whether hasBrowse holds after parseBrowse. No source at all, or an apiUrl without a
        // token, does not count.
        String[] browses = {"{}", "{'categories':[{'id':'1'}],'apiUrl':'http://a'}",
                "{'categories':[{'id':'1'}],'apiUrl':'http://a','token':'t'}", "{'categories':[",
                "{'categories':[{'id':'1'}],'direct':{'base':'http://p'}}"};
        boolean[] browsing = {false, false, true, false, true};
        for (int i = 0; i < browses.length; i++) {
            app.call("parseBrowse", browses[i]);
            assertEquals(browses[i], browsing[i], app.call("hasBrowse"));
        }
        // The last direct source gave no format, so directFormat ends as m3u8.
        assertEquals("m3u8", app.field("directFormat"));
    }
}
