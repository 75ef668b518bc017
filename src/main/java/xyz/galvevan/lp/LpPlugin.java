/*
 * Connects the web layer to PlayerActivity. play copies the call's options into two static fields
 * and the intent extras, then starts the player for a result. playerClosed turns the extras that
 * come back into the object the JS call resolves with. While the player runs, emitItemChanged
 * pushes each channel change to web listeners through the most recently loaded plugin instance.
 * The secure DNS methods pass straight through to SecureDns.
 */
package xyz.galvevan.lp;

import android.content.Intent;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The web layer's way into the player: play opens PlayerActivity and resolves with what it hands
 * back, and the secure DNS switch is reached from here too.
 */
@CapacitorPlugin(name = "Lp")
public class LpPlugin extends Plugin {

    /**
     * Set in load so static callers can reach a live instance. volatile makes that write visible
     * to whichever thread later calls emitItemChanged.
     */
    private static volatile LpPlugin loaded;

    @Override
    public void load() {
        loaded = this;
    }

    /**
     * Tells the web layer which channel is on air now. raw is the item JSON as the player got it.
     */
    static void emitItemChanged(String raw) {
        // Reads the field once so the null check and the call use the same instance. Before load
        // has run, or when raw is null, nothing is sent.
        LpPlugin plugin = loaded;
        if (plugin == null || raw == null) return;
        try {
            // new JSObject throws on malformed JSON, and the catch drops that one event instead of
            // failing the caller.
            plugin.notifyListeners("itemChanged", new JSObject(raw));
        } catch (Exception ignored) {
        }
    }

    @PluginMethod
    public void play(PluginCall call) {
        JSObject options = call.getData();
        // optJSONArray and optJSONObject give null when the key is missing or has another type.
        // The next lines map that to "[]" for items and null for browse.
        JSONArray items = options.optJSONArray(PlayerActivity.EXTRA_ITEMS);
        JSONObject browse = options.optJSONObject(PlayerActivity.EXTRA_BROWSE);
        // Item lists can be large, so they go through the static handoff instead of the intent.
        PlayerActivity.pendingItems = items != null ? items.toString() : "[]";
        PlayerActivity.pendingBrowse = browse != null ? browse.toString() : null;

        Intent intent = new Intent(getContext(), PlayerActivity.class);
        // index defaults to 0 when the web layer omits it.
        intent.putExtra(PlayerActivity.EXTRA_INDEX, options.optInt(PlayerActivity.EXTRA_INDEX, 0));
        for (String key : new String[]{PlayerActivity.EXTRA_LIVE, PlayerActivity.EXTRA_EPG,
                PlayerActivity.EXTRA_EXTRAS, PlayerActivity.EXTRA_DATA_SAVER,
                PlayerActivity.EXTRA_SHOW_STATS}) {
            // Each of the five flags is always put, as false when absent, so the player gets an
            // explicit value for every one.
            intent.putExtra(key, options.optBoolean(key, false));
        }
        for (String key : new String[]{PlayerActivity.EXTRA_ACCENT, PlayerActivity.EXTRA_LIVE_MODE}) {
            // Unlike the booleans, accent and live mode are put only when present, so an absent
            // key stays absent in the intent.
            if (options.has(key)) intent.putExtra(key, options.optString(key));
        }
        for (String key : new String[]{PlayerActivity.EXTRA_START_SEC, PlayerActivity.EXTRA_CREDITS_SEC}) {
            // Start and credits positions are in seconds and default to 0.
            intent.putExtra(key, options.optDouble(key, 0));
        }
        // The result is routed by name to playerClosed, so that method must keep this exact name.
        startActivityForResult(call, intent, "playerClosed");
    }

    @ActivityCallback
    private void playerClosed(PluginCall call, ActivityResult result) {
        // A null call leaves nothing to resolve, so the result is dropped.
        if (call == null) return;
        JSObject ret = new JSObject();
        Intent data = result.getData();
        // A result without a data intent resolves with an empty object.
        if (data != null) {
            try {
                // index is always set when data exists, as 0 if the player put none.
                ret.put("index", data.getIntExtra(PlayerActivity.EXTRA_INDEX, 0));
                for (String key : new String[]{PlayerActivity.EXTRA_VARIANT_LABEL,
                        PlayerActivity.EXTRA_LIVE_MODE}) {
                    if (data.hasExtra(key)) ret.put(key, data.getStringExtra(key));
                }
                if (data.hasExtra(PlayerActivity.EXTRA_FORMAT_FIXES)) {
                    // Format fixes and the current item arrive as JSON strings and are parsed
                    // here. A parse failure lands in the catch and rejects the whole call rather
                    // than resolving part of it.
                    ret.put(PlayerActivity.EXTRA_FORMAT_FIXES,
                            new JSArray(data.getStringExtra(PlayerActivity.EXTRA_FORMAT_FIXES)));
                }
                if (data.hasExtra(PlayerActivity.EXTRA_CURRENT_ITEM)) {
                    ret.put(PlayerActivity.EXTRA_CURRENT_ITEM,
                            new JSObject(data.getStringExtra(PlayerActivity.EXTRA_CURRENT_ITEM)));
                }
                for (String key : new String[]{PlayerActivity.EXTRA_CREDITS_SEC,
                        PlayerActivity.EXTRA_POSITION_SEC, PlayerActivity.EXTRA_DURATION_SEC}) {
                    // Each number is copied only when set, so an absent one is missing from the
                    // result rather than reported as 0.
                    if (data.hasExtra(key)) ret.put(key, data.getDoubleExtra(key, 0));
                }
            } catch (Exception e) {
                call.reject("Resultado inválido do player", e);
                return;
            }
        }
        call.resolve(ret);
    }

    @PluginMethod
    public void setSecureDns(PluginCall call) {
        // enabled defaults to true when the web layer leaves it out.
        SecureDns.setEnabled(getContext(), call.getBoolean("enabled", true));
        call.resolve();
    }

    @PluginMethod
    public void isSecureDnsEnabled(PluginCall call) {
        SecureDns.init(getContext());
        JSObject ret = new JSObject();
        ret.put("enabled", SecureDns.isEnabled());
        call.resolve(ret);
    }
}
