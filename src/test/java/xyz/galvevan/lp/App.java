package xyz.galvevan.lp;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;

import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil;
import androidx.media3.ui.PlayerView;

import com.getcapacitor.MessageHandler;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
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
    private ExoPlayer surfaced;

    private static stubs.StubServer server;

    /** The stand-in servers, started once, with the secure DNS pointed at their resolver. */
    static synchronized String stubs() throws Exception {
        if (server == null) {
            server = stubs.StubServer.start(java.nio.file.Paths.get("stubs"), 0);
            if (System.getProperty("lp.doh") == null) {
                System.setProperty("lp.doh", "http://127.0.0.1:" + server.port() + "/dns-query");
            }
        }
        return "http://127.0.0.1:" + server.port();
    }

    private static App last;

    App() throws Exception {
        // An earlier test's player would go on loading in the background. stop() does not wait
        // for its playback thread, which may be gone with that test.
        ExoPlayer previous = last != null && last.player != null ? last.exo() : null;
        if (previous != null) previous.stop();
        last = this;
        stubs();
        // Robolectric declares no decoders; the video must render, as on a device. Without an
        // audio decoder the playback clock follows Robolectric's clock.
        decoder("video/avc", "OMX.lp.avc", true);
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    static void decoder(String mime, String name, boolean hardware) {
        MediaFormat format = new MediaFormat();
        format.setString(MediaFormat.KEY_MIME, mime);
        format.setInteger(MediaFormat.KEY_WIDTH, 3840);
        format.setInteger(MediaFormat.KEY_HEIGHT, 2160);
        MediaCodecInfoBuilder.CodecCapabilitiesBuilder caps = MediaCodecInfoBuilder.CodecCapabilitiesBuilder
                .newBuilder().setMediaFormat(format).setIsEncoder(false);
        int[] profiles = {MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline,
                MediaCodecInfo.CodecProfileLevel.AVCProfileMain, MediaCodecInfo.CodecProfileLevel.AVCProfileHigh};
        MediaCodecInfo.CodecProfileLevel[] levels = new MediaCodecInfo.CodecProfileLevel[profiles.length];
        for (int i = 0; i < profiles.length; i++) {
            levels[i] = new MediaCodecInfo.CodecProfileLevel();
            levels[i].profile = profiles[i];
            levels[i].level = MediaCodecInfo.CodecProfileLevel.AVCLevel52;
        }
        caps.setProfileLevels(levels)
                .setColorFormats(new int[]{MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible});
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(name)
                .setIsHardwareAccelerated(hardware).setIsSoftwareOnly(!hardware)
                .setCapabilities(caps.build()).build());
        ShadowMediaCodec.addDecoder(name, new ShadowMediaCodec.CodecConfig(1 << 16, 1 << 20,
                (in, out) -> out.put(in)));
    }

    /** Sends a call as the web layer does and returns its callback id: cb1, cb2, … */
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
        // The decoders that the test declared. MediaCodecList keeps the list that it read first,
        // which an earlier test's player may have read empty once Robolectric had cleared it.
        ReflectionHelpers.setStaticField(MediaCodecList.class, "sAllCodecInfos", null);
        ReflectionHelpers.setStaticField(MediaCodecList.class, "sRegularCodecInfos", null);
        MediaCodecUtil.clearDecoderInfoCache();
        // A TV's window has focus and is not in touch mode.
        playerController = Robolectric.buildActivity(PlayerActivity.class, request.intent).setup()
                .windowFocusChanged(true);
        player = playerController.get();
        ReflectionHelpers.callInstanceMethod(player.getWindow().getDecorView().getViewRootImpl(),
                "ensureTouchMode", ReflectionHelpers.ClassParameter.from(boolean.class, false));
        showVideo();
        return this;
    }

    /** Gives the player's SurfaceView a surface, as a device's display does, and keeps it for a rebuilt player. */
    private void showVideo() throws Exception {
        surfaced = exo();
        PlayerView view = player.findViewById(R.id.player_view);
        if (!(view.getVideoSurfaceView() instanceof SurfaceView)) return;
        SurfaceView surfaceView = (SurfaceView) view.getVideoSurfaceView();
        Surface surface = new Surface(new SurfaceTexture(false));
        SurfaceHolder holder = (SurfaceHolder) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{SurfaceHolder.class}, (proxy, method, args) ->
                        method.getName().equals("getSurface") ? surface
                                : method.getName().equals("getSurfaceFrame") ? new Rect(0, 0, 854, 480)
                                : method.getReturnType() == boolean.class ? false : null);
        for (SurfaceHolder.Callback callback : shadowOf(surfaceView).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(holder);
            callback.surfaceChanged(holder, 0, 854, 480);
        }
    }

    /** Lets the app run for ms, in short steps so that the player's threads keep up. */
    App run(long ms) throws Exception {
        for (long t = 0; t < ms; t += 100) {
            ExoPlayer now = exo();
            if (now != null && now != surfaced) showVideo();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // The stand-in's live window moves on in real time, and the player's threads run in
            // it, so real time passes as well.
            Thread.sleep(100);
        }
        return this;
    }

    /** Seeks as a person does: Back while the controls show, as they take the D-pad, then the key. */
    App seek(int code, int repeat) {
        PlayerView view = player.findViewById(R.id.player_view);
        while (view.isControllerFullyVisible()) key(KeyEvent.KEYCODE_BACK);
        return key(code, repeat);
    }

    App key(int code) {
        return key(code, 0);
    }

    App key(int code, int repeat) {
        // Through the window, as a device sends it: a D-pad key that no view takes moves the focus.
        long now = SystemClock.uptimeMillis();
        for (KeyEvent event : new KeyEvent[]{new KeyEvent(now, now, KeyEvent.ACTION_DOWN, code, repeat),
                new KeyEvent(now, now, KeyEvent.ACTION_UP, code, 0)}) {
            player.getWindow().getDecorView().getViewRootImpl().dispatchInputEvent(event);
            shadowOf(Looper.getMainLooper()).idle();
        }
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

    /** A live stream of the stand-in panel. */
    static String live(String id, String container) throws Exception {
        return stubs() + "/live/demo/demo/" + id + "." + container;
    }

    static JSONObject item(String title, String url) throws Exception {
        return new JSONObject().put("title", title).put("url", url);
    }

    ExoPlayer exo() throws Exception {
        return (ExoPlayer) field("player");
    }

    Object field(String name) throws Exception {
        Field field = PlayerActivity.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(player);
    }

    /** Calls one of the player's own methods, found by name and argument count. */
    Object call(String name, Object... args) throws Exception {
        for (Method method : PlayerActivity.class.getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                method.setAccessible(true);
                return method.invoke(player, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    String text(int id) {
        View view = player.findViewById(id);
        return view.isShown() ? ((TextView) view).getText().toString() : "";
    }
}
