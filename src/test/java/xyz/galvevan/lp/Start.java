package xyz.galvevan.lp;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

/**
 * Starts the app under Robolectric: MainActivity, the web layer's itemChanged listener, its
 * setSecureDns call with -Dlp.secureDns (true or false) if given, then its play call with the options
 * in -Dlp.options, then the keys in -Dlp.keys (KeyEvent names, comma-separated). After each key
 * it prints what the player shows and the itemChanged event that reached the web layer, and writes
 * a screenshot to -Dlp.shots (target/shots).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-television-mdpi")
public class Start {

    @Test
    public void start() throws Exception {
        String options = new String(Files.readAllBytes(new File(System.getProperty("lp.options")).toPath()), "UTF-8");
        File shots = new File(System.getProperty("lp.shots", "target/shots"));
        shots.mkdirs();
        long wait = Long.getLong("lp.wait", 3000);
        App app = new App();
        String listener = app.send("addListener", new JSONObject().put("eventName", "itemChanged"));
        if (System.getProperty("lp.secureDns") != null) {
            reply(app, app.send("setSecureDns", new JSONObject().put("enabled", Boolean.getBoolean("lp.secureDns"))));
            System.out.println("== isSecureDnsEnabled: " + reply(app, app.send("isSecureDnsEnabled", new JSONObject())).getJSONObject("data"));
        }
        app.play(new JSONObject(options)).run(wait);
        show(app, "start", new File(shots, "0-start.png"));
        String[] keys = System.getProperty("lp.keys", "").split(",");
        String event = null;
        for (int i = 0; i < keys.length; i++) {
            if (keys[i].trim().isEmpty()) continue;
            app.key(KeyEvent.keyCodeFromString(keys[i].trim())).run(1000);
            show(app, keys[i].trim(), new File(shots, (i + 1) + "-" + keys[i].trim() + ".png"));
            JSONObject message = app.lastMessage();
            if (message != null && listener.equals(message.getString("callbackId")) && !message.toString().equals(event)) {
                event = message.toString();
                System.out.println("== itemChanged: " + message.getJSONObject("data"));
            }
            app.run(wait);
        }
        // Back closes any open panel first, then the player.
        for (int i = 0; i < 4 && !app.player.isFinishing(); i++) app.key(KeyEvent.KEYCODE_BACK);
        System.out.println("== resolved: " + app.result().toString(2));
    }

    /** Waits for the reply to a call, which Capacitor sends from its plugin thread. */
    private static JSONObject reply(App app, String id) throws Exception {
        for (int i = 0; i < 200; i++) {
            JSONObject message = app.lastMessage();
            if (message != null && id.equals(message.getString("callbackId"))) return message;
            Thread.sleep(50);
        }
        throw new AssertionError("no reply to " + id);
    }

    private static void show(App app, String step, File png) throws Exception {
        System.out.println("== after " + step + ":");
        View root = app.player.getWindow().getDecorView();
        print(root);
        if (root.getWidth() > 0) {
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("   screenshot " + png);
        }
    }

    /** Prints every text that a person can see, in screen order. */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE || view.getAlpha() == 0f) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("   | " + ((TextView) view).getText().toString().replace("\n", "\n   | "));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
