package xyz.galvevan.lp;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.getcapacitor.MessageHandler;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;

/**
 * The app as a person meets it: MainActivity with its bridge, the web layer's messages to the
 * plugin, the player that the plugin starts, and the keys of a remote.
 */
final class App {
    final MainActivity main;
    PlayerActivity player;
    private ActivityController<PlayerActivity> playerController;
    private ShadowActivity.IntentForResult request;
    private int callbacks;

    App() {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Sends a call as the web layer does, and returns its callback id. */
    String send(String method, JSONObject options) throws Exception {
        String id = "cb" + (++callbacks);
        JSONObject message = new JSONObject().put("type", "message").put("callbackId", id)
                .put("pluginId", "Lp").put("methodName", method).put("options", options);
        MessageHandler bridge = (MessageHandler) shadowOf(main.getBridge().getWebView())
                .getJavascriptInterface("androidBridge");
        bridge.postMessage(message.toString());
        return id;
    }

    /** Calls play and builds the player that the plugin asked for, as the system would. */
    App play(JSONObject options) throws Exception {
        send("play", options);
        ShadowActivity shadow = shadowOf(main);
        long until = System.currentTimeMillis() + 10_000;
        while ((request = shadow.getNextStartedActivityForResult()) == null
                && System.currentTimeMillis() < until) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        if (request == null) throw new AssertionError("the plugin started no player");
        playerController = Robolectric.buildActivity(PlayerActivity.class, request.intent).setup();
        player = playerController.get();
        return this;
    }

    /** Lets the app run for ms, in short steps so that the player's threads keep up. */
    App run(long ms) throws Exception {
        for (long t = 0; t < ms; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(5);
        }
        return this;
    }

    App key(int code) {
        return key(code, 0);
    }

    App key(int code, int repeat) {
        long now = SystemClock.uptimeMillis();
        player.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, code, repeat));
        player.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_UP, code, 0));
        shadowOf(Looper.getMainLooper()).idle();
        return this;
    }

    /** Hands the player's result back to MainActivity and returns what the web layer got. */
    JSONObject result() throws Exception {
        ShadowActivity shadow = shadowOf(player);
        if (!player.isFinishing()) throw new AssertionError("the player is still open");
        shadowOf(main).receiveResult(request.intent, shadow.getResultCode(), shadow.getResultIntent());
        playerController.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
        return lastMessage();
    }

    /** The last message that the native side sent to the web layer. */
    JSONObject lastMessage() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        String js = shadowOf(main.getBridge().getWebView()).getLastEvaluatedJavascript();
        if (js == null) return null;
        return new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
    }

    String text(int id) {
        View view = player.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : "";
    }
}
