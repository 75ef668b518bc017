/*
 * Plays a list of live channels or on-demand items full screen in a Media3 ExoPlayer, driven by a
 * TV remote, and returns a result Intent when it closes. onCreate reads the items and optional
 * browse data, builds the player in initPlayer and starts the current item with playCurrent.
 * Zapping, quality and format changes, buffer-mode changes and fallbacks all mutate the current
 * Item or index, then call playCurrent again. Live failures go through a fallback chain that
 * records working URL swaps. All timers share one main-thread Handler, which several paths clear
 * wholesale before replaying.
 */
package xyz.galvevan.lp;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Base64;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.media3.common.C;
import androidx.media3.common.ColorInfo;
import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.Tracks;
import androidx.media3.common.VideoSize;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.TransferListener;
import androidx.media3.datasource.okhttp.OkHttpDataSource;
import androidx.media3.exoplayer.DecoderCounters;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.analytics.AnalyticsListener;
import androidx.media3.exoplayer.mediacodec.MediaCodecInfo;
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;
import androidx.media3.ui.PlayerView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fields are read and written on the main thread, except bytesIn, which transfer callbacks bump
 * from loading threads. Background loaders copy what they need into locals and hand results back
 * through runOnUiThread.
 */
public class PlayerActivity extends AppCompatActivity {

    /**
     * Intent extra keys. finishWithResult writes EXTRA_INDEX back into the result together with
     * the later EXTRA_ keys it fills.
     */
    public static final String EXTRA_ITEMS = "items";
    public static final String EXTRA_INDEX = "index";
    public static final String EXTRA_LIVE = "live";
    public static final String EXTRA_ACCENT = "accentColor";

    /**
     * Seek step for the player's own rewind and fast-forward buttons and for a single D-pad press
     * on demand; a held key jumps 30 s instead.
     */
    private static final int SEEK_STEP_MS = 10_000;

    /**
     * Delay before stallCheck inspects a freshly started live item in the default and realtime
     * modes; stable mode waits 18 s instead.
     */
    private static final long STALL_MS = 12_000;

    /**
     * Used as both the minimum and maximum on-demand buffer duration, and as the 100% mark of the
     * stats buffer bar when not live.
     */
    private static final int VOD_BUFFER_MS = 120_000;

    private static final boolean FORCE_VIDEO_TRACK = false;

    private static final int MB = 1024 * 1024;

    /**
     * Byte target for live buffers, and the value bufferBytes falls back to when the memory query
     * throws.
     */
    private static final int BUFFER_BYTES = 80 * MB;

    /**
     * Static handoff for the item list; onCreate prefers it over EXTRA_ITEMS and then nulls it, so
     * one stored value feeds at most one created activity.
     */
    static String pendingItems;

    /**
     * Static handoff for the browse JSON, consumed and cleared by onCreate in the same way as
     * pendingItems.
     */
    static String pendingBrowse;

    private static final Pattern EPG_URL = Pattern.compile(
            "^(https?://[^/]+)/live/([^/]+)/([^/]+)/(\\d+)\\.(?:m3u8|ts)", Pattern.CASE_INSENSITIVE);
    /**
     * One worker thread, so guide requests run one at a time in submission order; loadEpg drops
     * answers that arrive after the channel has changed.
     */
    private static final ExecutorService EPG_IO = Executors.newSingleThreadExecutor();

    // For heavy codecs, keeps only hardware decoders when the device has any.
    private static final MediaCodecSelector HARDWARE_VIDEO_FIRST = (mimeType, secure, tunneling) -> {
        List<MediaCodecInfo> all = MediaCodecSelector.DEFAULT.getDecoderInfos(mimeType, secure, tunneling);
        // Codecs outside this group, such as H.264, keep the default decoder list in its original
        // order.
        if (!MimeTypes.VIDEO_H265.equals(mimeType) && !MimeTypes.VIDEO_VP9.equals(mimeType)
                && !MimeTypes.VIDEO_AV1.equals(mimeType) && !MimeTypes.VIDEO_DOLBY_VISION.equals(mimeType)) {
            return all;
        }
        List<MediaCodecInfo> hardware = new ArrayList<>();
        for (MediaCodecInfo info : all) {
            // Keeps decoders that report hardware acceleration and are not software-only; if none
            // qualify, the full list is returned so a software decoder can still be tried.
            if (info.hardwareAccelerated && !info.softwareOnly) hardware.add(info);
        }
        return hardware.isEmpty() ? all : hardware;
    };

    private PlayerView playerView;
    private ExoPlayer player;

    private View osd;
    private TextView osdTitle;
    private TextView osdSubtitle;
    private TextView errorView;
    private View loading;
    private View backButton;
    private View channelPanel;
    private ListView channelList;

    /**
     * Both adapters exist only for live playback with more than one item or with browse data; they
     * stay null otherwise, and openChannelList and the OK key check for that.
     */
    private ChannelAdapter channelAdapter;
    private CategoryAdapter categoryAdapter;

    public static final String EXTRA_BROWSE = "browse";

    private static final Pattern XTREAM_LIVE = Pattern.compile(
            "^(.*/live/[^/]+/[^/]+/[^/?.]+)\\.(m3u8|ts)(\\?.*)?$", Pattern.CASE_INSENSITIVE);

    /**
     * Opaque orange as ARGB; applyAccent replaces it when the caller passes a parseable colour.
     */
    private int accent = 0xFFFF7A1A;
    /**
     * One-shot start offset: playCurrent seeks to it before prepare and then zeroes it, so later
     * replays start from the beginning unless switchVariant sets it again.
     */
    private long startPositionMs;
    /**
     * Hides the next-episode card for the rest of the current item; playCurrent clears it for
     * every new start.
     */
    private boolean nextDismissed;
    /**
     * Learned length of the end credits in seconds, blended by learnCredits; 0 means unknown and
     * updateNextCard then uses defaultCreditsSec.
     */
    private double creditsSec;
    /**
     * The credits value received at start; finishWithResult reports creditsSec only when it
     * differs from this.
     */
    private double creditsStart;

    /**
     * The playing list, indexed by index; chooseChannel can replace its whole contents with
     * another category's items.
     */
    private final List<Item> items = new ArrayList<>();
    /**
     * Collects every URL handed over in a format or variant swap by startAttempt and toggleFormat.
     */
    private final Set<String> swapTried = new HashSet<>();
    /**
     * Each entry is an object with "from" and "to" URLs, added when a swapped URL reaches READY;
     * finishWithResult returns the array as a string.
     */
    private final JSONArray formatFixes = new JSONArray();

    private boolean live;
    private int index;

    /**
     * Elapsed-realtime stamp of the last quick reconnect after an HTTP-type error; onPlayerError
     * allows at most one such reconnect per 20 s.
     */
    private long lastQuickReconnect;
    /**
     * Counts delayed replays in onPlayerError; reset on READY and by every user switch or fallback
     * attempt so each new URL gets a full backoff.
     */
    private int retries;
    /**
     * Set only by applyModePanel, so the result carries EXTRA_LIVE_MODE only after the user
     * actually changed the mode.
     */
    private boolean liveModeChanged;
    private static final int MAX_LIVE_RETRIES = 6;

    /**
     * Network, HTTP status and malformed-manifest errors; onPlayerError uses this to try a fast
     * 300 ms reconnect on a live stream that had already been playing.
     */
    private static boolean isHttpError(PlaybackException e) {
        return e.errorCode == PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS
                || e.errorCode == PlaybackException.ERROR_CODE_IO_FILE_NOT_FOUND
                || e.errorCode == PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED
                || e.errorCode == PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT
                || e.errorCode == PlaybackException.ERROR_CODE_PARSING_MANIFEST_MALFORMED;
    }

    private static String formatOf(String urlText) {
        String path = urlText.split("\\?")[0].toLowerCase(Locale.ROOT);
        if (path.endsWith(".m3u8")) return "HLS";
        if (path.endsWith(".ts")) return "TS";
        int slash = path.lastIndexOf('/');
        int dot = path.lastIndexOf('.');
        if (dot > slash) {
            return path.substring(dot + 1).toUpperCase(Locale.ROOT);
        }
        return "—";
    }

    /**
     * URL that last reached READY; comparing the current URL with it tells whether the current
     * attempt has ever played.
     */
    private String playedUrl;
    /**
     * Variant index that went with playedUrl, used by chainFailed to return to a known-good
     * variant.
     */
    private int playedVariant;

    /**
     * Posted once per live start. If the item is not READY and its current URL has never played,
     * it asks chainFailed for another attempt; only when chainFailed finds nothing left does the
     * error text appear. The && order means chainFailed runs only after the first checks pass.
     */
    private final Runnable stallCheck = () -> {
        if (player == null || !live) return;
        if (player.getPlaybackState() != Player.STATE_READY && !items.isEmpty()
                && !currentUrl(items.get(index)).equals(playedUrl) && !chainFailed()) {
            errorView.setText("Este canal não abriu em nenhuma qualidade nem formato.");
            errorView.setVisibility(View.VISIBLE);
        }
    };

    /**
     * Keys of the form "variantIndex|url" already attempted for the chain's item; Set.add
     * returning false is how a repeat is detected.
     */
    private final Set<String> chainTried = new HashSet<>();
    /**
     * Variant index where the current chain began; tryNextFallback orders the other variants
     * around it.
     */
    private int chainStart;

    /**
     * Index of the item the chain belongs to; -1 forces resetChain to start a fresh chain on the
     * next call.
     */
    private int chainIndex = -1;
    /**
     * Extension ("m3u8" or "ts") of the URL the chain began with, or null when that URL does not
     * match XTREAM_LIVE.
     */
    private String chainFormat;
    /**
     * True once any attempt in this chain reached READY, which lets chainFailed return to that
     * attempt instead of giving up.
     */
    private boolean chainPlayed;

    /**
     * URL swap waiting to be confirmed: when the player reaches READY with these set, the pair is
     * appended to formatFixes and both are cleared.
     */
    private String pendingFrom;
    private String pendingTo;
    /**
     * Idempotent per item: it returns at once while chainIndex equals index, so callers set
     * chainIndex to -1 to force a new chain. A fresh chain clears the tried set and marks the
     * current variant and URL as tried.
     */
    private void resetChain() {
        if (chainIndex == index) return;
        chainIndex = index;
        chainTried.clear();
        chainPlayed = false;
        chainFormat = null;
        if (items.isEmpty()) return;
        Item item = items.get(index);
        chainStart = item.variantIndex;
        // Seeds preferredLabel from the first multi-variant item, so zapping later lands on the
        // same quality label.
        if (preferredLabel == null && item.variants.size() > 1) {
            preferredLabel = item.variants.get(item.variantIndex).label;
        }
        // The starting pair counts as tried, so the fallback never replays the attempt that just
        // failed.
        chainTried.add(item.variantIndex + "|" + currentUrl(item));
        Matcher m = XTREAM_LIVE.matcher(currentUrl(item));
        // Remembers the starting extension so other variants are tried in that format first.
        if (m.matches()) chainFormat = m.group(2).toLowerCase(Locale.ROOT);
    }

    private static String withFormat(String urlText, String fmt) {
        if (urlText == null) return null;
        Matcher m = XTREAM_LIVE.matcher(urlText);
        if (!m.matches()) return null;
        return m.group(1) + "." + fmt + (m.group(3) != null ? m.group(3) : "");
    }

    /**
     * Flips between m3u8 and ts, keeping the rest; returns null for URLs that do not match
     * XTREAM_LIVE.
     */
    private static String otherFormatOf(String urlText) {
        Matcher m = XTREAM_LIVE.matcher(urlText);
        if (!m.matches()) return null;
        return withFormat(urlText, "m3u8".equalsIgnoreCase(m.group(2)) ? "ts" : "m3u8");
    }

    /**
     * Text shown in the fallback message, such as "HD · TS"; single-variant items or empty labels
     * give just the format.
     */
    private String attemptName(Item item) {
        String fmt = formatOf(currentUrl(item));
        if (item.variants.size() > 1) {
            String label = item.variants.get(item.variantIndex).label;
            if (label != null && !label.isEmpty()) return label + " · " + fmt;
        }
        return fmt;
    }

    // Tries the other container format first, then the remaining variants around the starting one.
    private boolean tryNextFallback() {
        // The chain applies only to live items; on demand, the caller falls through to ordinary
        // error handling.
        if (!live || items.isEmpty()) return false;
        // Makes sure the chain state belongs to the current item before reading chainTried.
        resetChain();
        Item item = items.get(index);
        String failedName = attemptName(item);
        String current = currentUrl(item);
        String otherNow = otherFormatOf(current);
        // First choice is the same variant in the other container format, if that pair has not
        // been tried yet.
        if (otherNow != null && chainTried.add(item.variantIndex + "|" + otherNow)) {
            startAttempt(item, item.variantIndex, current, otherNow, failedName);
            return true;
        }
        int count = item.variants.size();
        // Variants after the start come first, then those before it going backwards: with 4
        // variants starting at 1 the order is 2, 3, 0.
        List<Integer> order = new ArrayList<>();
        for (int i = chainStart + 1; i < count; i++) order.add(i);
        for (int i = chainStart - 1; i >= 0; i--) order.add(i);
        for (int v : order) {
            String base = item.variants.get(v).url;
            // Each variant is first tried in the chain's starting format, or as stored when it
            // cannot be rewritten, then in the other format.
            String bySaved = chainFormat != null ? withFormat(base, chainFormat) : null;
            String[] tries = {bySaved != null ? bySaved : base, otherFormatOf(bySaved != null ? bySaved : base)};
            for (String url : tries) {
                if (url == null || !chainTried.add(v + "|" + url)) continue;
                // The stored variant URL is passed as the safe URL, so startAttempt records a
                // pending fix only when the tried URL differs from it.
                startAttempt(item, v, item.variants.get(v).url, url, failedName);
                return true;
            }
        }
        // Every variant and format pair has been tried; chainFailed decides whether to return to
        // something that played.
        return false;
    }

    /**
     * Points the item at variant position and tryUrl, then replays. The stored URL is overwritten
     * with tryUrl, so currentUrl and a confirmed fix both refer to the attempted address.
     */
    private void startAttempt(Item item, int position, String safeUrl, String tryUrl, String failedName) {
        item.variantIndex = position;
        if (!tryUrl.equals(safeUrl)) {
            pendingFrom = safeUrl;
            pendingTo = tryUrl;
        } else {
            pendingFrom = null;
            pendingTo = null;
        }
        setCurrentUrl(item, tryUrl);
        swapTried.add(safeUrl);
        swapTried.add(tryUrl);
        retries = 0;
        // Clears every pending runnable on the shared handler, including retries and OSD timers;
        // playCurrent reposts liveWatch, videoCheck, stallCheck and hideOsd.
        handler.removeCallbacksAndMessages(null);
        playCurrent();
        // Set after playCurrent because playCurrent hides errorView at its start.
        loading.setVisibility(View.VISIBLE);
        errorView.setText("Não abriu em " + failedName + ". Tentando " + attemptName(item) + "…");
        errorView.setVisibility(View.VISIBLE);
    }

    /**
     * Returns true when something is being tried. If the fallback list is exhausted but an attempt
     * in this chain did play, it restores that variant and URL, resets the tried set and retries
     * in 3 s. Returns false when nothing ever played, leaving the caller to show the error.
     */
    private boolean chainFailed() {
        if (tryNextFallback()) return true;
        if (!chainPlayed || items.isEmpty() || playedUrl == null) return false;
        Item item = items.get(index);
        // Clamps the remembered variant to the item's range; with no variants, min(v, 0) gives 0.
        item.variantIndex = Math.min(playedVariant, Math.max(0, item.variants.size() - 1));
        setCurrentUrl(item, playedUrl);
        // Clearing the tried set while keeping chainIndex lets the whole fallback run again if
        // this retry also fails.
        chainTried.clear();
        chainTried.add(item.variantIndex + "|" + playedUrl);
        pendingFrom = null;
        pendingTo = null;
        retries = 0;
        handler.removeCallbacksAndMessages(null);
        loading.setVisibility(View.VISIBLE);
        errorView.setText("Sem sinal em nenhuma qualidade. Tentando de novo…");
        errorView.setVisibility(View.VISIBLE);
        handler.postDelayed(this::playCurrent, 3000);
        return true;
    }

    /**
     * Replays the same URL without touching the fallback chain; used by liveWatch when a stream
     * that was playing freezes.
     */
    private void reconnectLive() {
        if (player == null || items.isEmpty()) return;
        playCurrent();
        loading.setVisibility(View.VISIBLE);
        errorView.setText("Sinal do canal caiu. Reconectando…");
        errorView.setVisibility(View.VISIBLE);
    }

    /**
     * Shared by every timer except the stats ticker; removeCallbacksAndMessages(null) on it
     * cancels all of them at once.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private long lastPosition = -1;
    /**
     * Elapsed-realtime moment the stream was first seen stuck; 0 means not currently stuck.
     */
    private long stuckSince;
    /**
     * Consecutive reconnects by liveWatch; reset once playback moves again, and it lengthens the
     * wait before the next one.
     */
    private int watchReconnects;
    // Reconnects a live stream that stays buffering or frozen for too long.
    private final Runnable liveWatch = new Runnable() {
        @Override
        public void run() {
            // Reposts first, so the watch keeps running through every early return; only
            // removeCallbacks or a wholesale clear stops it.
            handler.postDelayed(this, WATCH_MS);
            if (player == null || !live || items.isEmpty()
                    || !player.getPlayWhenReady()) {
                stuckSince = 0;
                return;
            }
            // While the current attempt has never played, stallCheck and onPlayerError own
            // recovery, so the watch stays out.
            if (!currentUrl(items.get(index)).equals(playedUrl)) return;
            long now = SystemClock.elapsedRealtime();
            int state = player.getPlaybackState();
            long position = player.getCurrentPosition();
            // READY with an unchanged position between two ticks 2 s apart counts as frozen.
            boolean stuck = state == Player.STATE_BUFFERING || state == Player.STATE_IDLE
                    || (state == Player.STATE_READY && position == lastPosition);
            lastPosition = position;
            if (!stuck) {
                stuckSince = 0;
                watchReconnects = 0;
                return;
            }
            if (stuckSince == 0) stuckSince = now;
            // Default mode after 3 reconnects waits 10000 + 3 × 2000 = 16000 ms; stable mode after
            // 7 waits 15000 + 5 × 2000 = 25000 ms, since the extra is capped at five steps.
            long limit = (stable() ? 15000 : 10000) + Math.min(watchReconnects, 5) * 2000L;
            if (now - stuckSince < limit) return;
            stuckSince = 0;
            watchReconnects++;
            // From the third reconnect in a row a fallback is tried first; when none is left, it
            // reconnects the same URL.
            if (watchReconnects > 2 && tryNextFallback()) return;
            reconnectLive();
        }
    };

    /**
     * Selected video format, or the tallest available one when none is selected; null when the
     * stream has no video track.
     */
    private Format videoFormat;
    private boolean videoUnsupported;
    /**
     * Track support code of the selected video track, -1 until onTracksChanged sees one; shown by
     * diagnostic.
     */
    private int videoSupport = -1;
    private long lastTick;
    private long lastBytes;
    /**
     * Smoothed download rate in megabits per second; 0 means no sample yet, and the next sample is
     * taken as is.
     */
    private double mbps;
    private boolean showStats;
    private boolean dataSaver;
    private View statsPanel;
    private TextView statsText;
    private TextView statsHint;
    private ProgressBar statsBuffer;

    /**
     * Default User-Agent for playback requests; a "User-Agent" entry in an item's headers replaces
     * it.
     */
    private static final String USER_AGENT = "LP/1.0 (Android)";

    /**
     * Atomic because transfer callbacks run on loading threads while updateStats reads it on the
     * main thread.
     */
    private final AtomicLong bytesIn = new AtomicLong();
    /**
     * Separate from handler so the wholesale clears on switches do not stop the stats ticker.
     */
    private final Handler statsHandler = new Handler(Looper.getMainLooper());
    private static final long WATCH_MS = 2000;

    /**
     * Counts only bytes fetched over the network, which updateStats turns into the Mb/s figure.
     */
    private final TransferListener byteCounter = new TransferListener() {
        @Override public void onTransferInitializing(DataSource s, DataSpec d, boolean i) {}
        @Override public void onTransferStart(DataSource s, DataSpec d, boolean isNetwork) {}
        @Override public void onBytesTransferred(DataSource s, DataSpec d, boolean isNetwork, int b) {
            if (isNetwork) bytesIn.addAndGet(b);
        }
        @Override public void onTransferEnd(DataSource s, DataSpec d, boolean isNetwork) {}
    };

    /**
     * Refreshes the stats once a second; started in onStart and removed in onStop.
     */
    private final Runnable statsTicker = new Runnable() {
        @Override public void run() {
            updateStats();
            statsHandler.postDelayed(this, 1000);
        }
    };

    private static final long VIDEO_CHECK_MS = 4000;
    /**
     * Rendered-frame count at the previous check; -1 means no sample, reset on each start and
     * track change.
     */
    private int lastRendered = -1;
    /**
     * Consecutive checks with no new rendered frame; three at 4 s spacing, about 12 s, trigger the
     * warning.
     */
    private int frozenChecks;
    private boolean videoForced;
    private boolean videoWarned;
    /**
     * Name of the last video decoder initialised, reported by diagnostic.
     */
    private String videoDecoder;

    // Warns when the video decoder stops rendering frames while audio keeps playing.
    private final Runnable videoCheck = new Runnable() {
        @Override public void run() {
            if (player == null) return;
            if (videoFormat != null && player.isPlaying()) {
                DecoderCounters counters = player.getVideoDecoderCounters();
                // Brings the counters up to date before they are read.
                if (counters != null) counters.ensureUpdated();
                int rendered = counters == null ? -1 : counters.renderedOutputBufferCount;
                // When counters are null the value stays -1 on every check, which also counts as
                // frozen.
                if (rendered == lastRendered) frozenChecks++;
                else {
                    frozenChecks = 0;
                    if (videoWarned && !videoUnsupported) hideVideoWarning();
                }
                lastRendered = rendered;
                // A track that was never selected warns at the first check while playing, without
                // waiting for frozen checks.
                if (videoUnsupported || frozenChecks >= 3) showVideoWarning();
            }
            handler.postDelayed(this, VIDEO_CHECK_MS);
        }
    };

    /**
     * One of MODES; unknown values act as "default" wherever modeIndex is used.
     */
    private String liveMode = "default";

    /**
     * Order must match MODE_TITLES, MODE_NAMES, MODE_DESCS and MODE_BUFFERS, which are indexed by
     * the same position.
     */
    private static final String[] MODES = {"stable", "default", "realtime"};

    private static final String[] MODE_TITLES = {
            "Estável · 1 min de buffer",
            "Equilibrado · 30 s de buffer",
            "Ao vivo real · 15 s de buffer"
    };

    private static final String[] MODE_NAMES = {"Estável", "Equilibrado", "Ao vivo real"};

    private static final String[] MODE_DESCS = {
            "Mais proteção contra travadas",
            "O melhor para a maioria",
            "Mais perto da transmissão"
    };

    private static final String[] MODE_BUFFERS = {"1 min", "30 s", "15 s"};

    private boolean epg;
    private boolean extras;

    private static final Locale PT_BR = Locale.forLanguageTag("pt-BR");

    private View topActions;
    private TextView qualityView;
    private TextView resView;

    /**
     * Fades the OSD and top actions after 4 s. With stats on, the stats panel slides back down and
     * stays visible; otherwise it fades and its offset is reset once the fade ends.
     */
    private final Runnable hideOsd = () -> {
        osd.animate().alpha(0f).setDuration(250).start();
        if (statsPanel != null) {
            if (showStats) {
                statsPanel.animate().translationY(0f).setDuration(250).start();
            } else {
                statsPanel.animate().alpha(0f).setDuration(250)
                        .withEndAction(() -> statsPanel.setTranslationY(0f)).start();
            }
        }
        topActions.animate().alpha(0f).setDuration(250)
                .withEndAction(() -> {
                    // Hides the actions only if no showOsd restored the alpha during the fade.
                    if (topActions.getAlpha() == 0f) topActions.setVisibility(View.INVISIBLE);
                }).start();
    };

    private LinearLayout epgPanel;
    private TextView epgNowTime, epgNowTitle, epgDesc;
    private TextView epgNextTime, epgNextTitle;
    private TextView epgNowLabel, epgNextLabel;
    private LinearLayout epgCol;
    private ProgressBar epgProgress;
    private LinearLayout epgNextRow;

    private TextView epgChannelTitle, epgChannelSubtitle, epgChannelQuality;
    /**
     * Start and stop times in epoch milliseconds, one pair per guide entry, parallel to epgTexts.
     */
    private final List<long[]> epgTimes = new ArrayList<>();
    /**
     * Title and description per guide entry, at the same positions as epgTimes.
     */
    private final List<String[]> epgTexts = new ArrayList<>();
    /**
     * Item index the latest guide request was made for; loadEpg discards answers for any other
     * index.
     */
    private int epgForIndex = -1;
    private LinearLayout modePanel;

    /**
     * Filled by buildModePanel, one row per mode; moveModePanel repaints them.
     */
    private final LinearLayout[] modeRows = new LinearLayout[MODES.length];

    private final TextView[] modeBadges = new TextView[MODES.length];

    /**
     * Three level bars per mode row; more lit bars mean a longer buffer.
     */
    private final View[][] modeBars = new View[MODES.length][3];
    /**
     * Row highlighted while the mode panel is open; applyModePanel applies MODES at this position.
     */
    private int modeCursor;

    /**
     * Falls back to 1, the "default" mode, for any unknown name.
     */
    private int modeIndex(String mode) {
        for (int i = 0; i < MODES.length; i++) {
            if (MODES[i].equals(mode)) return i;
        }
        return 1;
    }

    private boolean isModePanelOpen() {
        return modePanel != null && modePanel.getVisibility() == View.VISIBLE;
    }

    /**
     * A step of 0 opens the panel on the current mode without moving. When open, the cursor moves
     * and is clamped to 0..2. Every row is repainted, and the 6 s auto-hide is rescheduled each
     * call.
     */
    private void moveModePanel(int step) {
        if (modePanel == null) return;
        if (isModePanelOpen()) {
            modeCursor = Math.max(0, Math.min(MODES.length - 1, modeCursor + step));
        } else {
            modeCursor = modeIndex(liveMode);
            modePanel.setVisibility(View.VISIBLE);
        }
        int current = modeIndex(liveMode);
        for (int i = 0; i < MODES.length; i++) {
            boolean focused = i == modeCursor;
            boolean isCurrent = i == current;
            LinearLayout row = modeRows[i];
            row.setBackground(shape(focused ? withAlpha(accent, 56) : 0x0FFFFFFF,
                    focused ? accent : 0x1AECE7DD, 14));
            // Row 0 (stable) lights three bars, row 1 two, row 2 one.
            int active = MODES.length - i;
            for (int b = 0; b < 3; b++) {
                View bar = modeBars[i][b];
                int color;
                // Unfocused rows other than the current mode draw their lit bars grey instead of
                // in the accent.
                if (b < active) color = (!focused && !isCurrent) ? 0xFFB0B3BE : accent;
                else color = 0x33ECE7DD;
                bar.setBackground(shape(color, 0, 2));
            }
            TextView badge = modeBadges[i];
            if (isCurrent) {
                badge.setText("✓  " + MODE_BUFFERS[i]);
                badge.setTextColor(onAccent());
                badge.setBackground(shape(accent, 0, 99));
            } else {
                badge.setText(MODE_BUFFERS[i]);
                badge.setTextColor(focused ? accent : 0xFFB0B3BE);
                badge.setBackground(shape(0x14ECE7DD, focused ? withAlpha(accent, 153) : 0, 99));
            }
        }
        handler.removeCallbacks(hideModePanel);
        handler.postDelayed(hideModePanel, 6000);
    }

    private final Runnable hideModePanel = () -> {
        if (modePanel != null) modePanel.setVisibility(View.GONE);
    };

    /**
     * Replaces only the alpha byte: withAlpha(0xFFFF7A1A, 56) gives 0x38FF7A1A.
     */
    private int withAlpha(int color, int alpha) {
        return (alpha << 24) | (color & 0x00FFFFFF);
    }

    /**
     * Buffer sizes are fixed when the load control is built, so a new mode needs the player
     * released, rebuilt and restarted. Choosing the active mode just closes the panel.
     */
    private void applyModePanel() {
        handler.removeCallbacks(hideModePanel);
        modePanel.setVisibility(View.GONE);
        String chosen = MODES[modeCursor];
        if (chosen.equals(liveMode)) return;
        liveMode = chosen;
        liveModeChanged = true;
        retries = 0;
        // Drops pending timers and retries that would otherwise act on the released player;
        // playCurrent reposts what it needs.
        handler.removeCallbacksAndMessages(null);
        if (player != null) {
            player.release();
            player = null;
        }
        initPlayer();
        playCurrent();
        Toast.makeText(this, "Transmissão: " + MODE_TITLES[modeCursor],
                Toast.LENGTH_SHORT).show();
    }

    /**
     * One playable entry. url is used when there are at most one variant; variantIndex points into
     * variants; season -1 means unknown; raw keeps the entry's JSON for LpPlugin and for the
     * result.
     */
    private static final class Item {
        String url;
        String title;
        String subtitle;
        Map<String, String> headers = new HashMap<>();
        final List<Variant> variants = new ArrayList<>();
        int variantIndex;
        boolean series;
        int season = -1;
        String raw;
    }

    /**
     * Alternative address for an item, such as another quality; its headers replace the item's
     * only when non-empty.
     */
    private static final class Variant {
        String url;
        String label;
        Map<String, String> headers = new HashMap<>();
    }

    /**
     * Category objects with "id" and "name"; null disables browsing entirely.
     */
    private JSONArray browseCats;
    /**
     * Optional map from category id to an inline item array, read before any network source.
     */
    private JSONObject browseGroups;
    private String browseApi;
    private String browseToken;
    private String browseQuality = "auto";
    private boolean browseAdult;
    private boolean browseSaver;
    private boolean listInCategories;
    /**
     * Category the playing list came from, or null; the category row for it is marked as playing.
     */
    private String playingCat;
    /**
     * Category currently listed in the panel, which can differ from playingCat while browsing.
     */
    private String shownCat;
    /**
     * List the channel adapter displays. It is the same object as items while showing the playing
     * category, and code compares it by identity to tell the two cases apart.
     */
    private List<Item> shown = items;

    /**
     * Browsing needs categories plus one source of channels: inline groups, a direct server base,
     * or a non-empty API URL together with a token.
     */
    private boolean hasBrowse() {
        if (browseCats == null) return false;
        if (browseGroups != null || directBase != null) return true;
        return browseApi != null && !browseApi.isEmpty()
                && browseToken != null && !browseToken.isEmpty();
    }

    /**
     * Linear search over browseCats; null when browsing is off, the id is null or no category
     * matches.
     */
    private String categoryName(String id) {
        if (browseCats == null || id == null) return null;
        for (int i = 0; i < browseCats.length(); i++) {
            JSONObject category = browseCats.optJSONObject(i);
            if (category != null && id.equals(category.optString("id"))) {
                return category.optString("name");
            }
        }
        return null;
    }

    /**
     * Switches the list to categories and puts the cursor on shownCat's row, or row 0 when none
     * matches; the 10 s auto-close restarts.
     */
    private void showCategories() {
        if (!hasBrowse() || categoryAdapter == null) return;
        listInCategories = true;
        channelList.setAdapter(categoryAdapter);
        panelTitle.setText("Categorias");
        panelHint.setText("OK abre  ·  ▶ volta  ·  ◀ fecha");
        panelCats.setVisibility(View.GONE);
        int cursor = 0;
        for (int i = 0; i < browseCats.length(); i++) {
            JSONObject category = browseCats.optJSONObject(i);
            if (category != null && category.optString("id").equals(shownCat)) cursor = i;
        }
        channelList.setSelection(cursor);
        channelList.setItemChecked(cursor, true);
        channelList.requestFocus();
        rescheduleListHide();
    }

    /**
     * Sources, in order: the playing category reuses items; an inline group array is parsed;
     * without one, a direct server is queried; with inline groups but no entry for this id, the
     * error text is shown; otherwise the API is fetched on a new thread.
     */
    private void loadCategory(String groupId) {
        if (!hasBrowse()) return;
        if (groupId.equals(playingCat)) {
            shown = items;
            shownCat = playingCat;
            showChannels(index);
            return;
        }
        JSONArray inline = browseGroups != null ? browseGroups.optJSONArray(groupId) : null;
        if (inline == null && directBase != null) {
            loadCategoryDirect(groupId);
            return;
        }
        if (browseGroups != null) {
            List<Item> parsed = new ArrayList<>();
            if (inline != null) parseItemList(inline, parsed);
            if (parsed.isEmpty()) {
                panelHint.setText("Não foi possível carregar esta categoria.");
                return;
            }
            shown = parsed;
            shownCat = groupId;
            showChannels(0);
            rescheduleListHide();
            return;
        }
        panelHint.setText("Carregando…");
        // Copies the settings into finals so the worker thread reads one consistent set.
        final String api = browseApi;
        final String token = browseToken;
        final boolean adult = browseAdult;
        final String quality = browseQuality;
        final boolean saver = browseSaver;
        new Thread(() -> {
            List<Item> parsed = new ArrayList<>();
            HttpURLConnection connection = null;
            try {
                // Category, quality and saver flag are percent-encoded into the query; the token
                // goes in the Authorization header.
                String query = "category=" + Uri.encode(groupId)
                        + "&quality=" + Uri.encode(quality)
                        + "&saver=" + (saver ? "1" : "0");
                connection = (HttpURLConnection)
                        new URL(api + "/live-groups?" + query).openConnection();
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(30000);
                connection.setRequestProperty("Authorization", "Bearer " + token);
                connection.setRequestProperty("Accept", "application/json");
                connection.setRequestProperty("X-Adult", adult ? "1" : "0");
                // Any other status leaves parsed empty, which ends in the error text.
                if (connection.getResponseCode() == 200) {
                    InputStream in = connection.getInputStream();
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    byte[] buffer = new byte[16384];
                    int n;
                    while ((n = in.read(buffer)) > 0) out.write(buffer, 0, n);
                    in.close();
                    JSONObject response = new JSONObject(out.toString("UTF-8"));
                    JSONArray array = response.optJSONArray("items");
                    if (array != null) parseItemList(array, parsed);
                }
                connection.disconnect();
            } catch (Exception ignored) {
                // A failed read or parse still lets go of the connection and its stream.
                if (connection != null) connection.disconnect();
            }
            // Results are dropped if the activity is finishing or the list was closed meanwhile,
            // so a late answer never reopens the panel.
            runOnUiThread(() -> {
                if (isFinishing() || !isListOpen()) return;
                if (parsed.isEmpty()) {
                    panelHint.setText("Não foi possível carregar esta categoria.");
                } else {
                    shown = parsed;
                    shownCat = groupId;
                    showChannels(0);
                    rescheduleListHide();
                }
            });
        }).start();
    }

    private String directBase;
    private String directUser;
    private String directPass;
    private String directFormat;

    /**
     * Fetches one category's live streams from the direct server on a new thread and builds item
     * JSON from each row, so the rest goes through parseItemList like any other source.
     */
    private void loadCategoryDirect(String groupId) {
        panelHint.setText("Carregando…");
        final String base = directBase;
        final String user = directUser;
        final String pass = directPass;
        final String format = directFormat;
        new Thread(() -> {
            List<Item> parsed = new ArrayList<>();
            HttpURLConnection connection = null;
            try {
                // Username and password travel percent-encoded in the query string.
                String query = "username=" + Uri.encode(user)
                        + "&password=" + Uri.encode(pass)
                        + "&action=get_live_streams"
                        + "&category_id=" + Uri.encode(groupId);
                connection = (HttpURLConnection)
                        new URL(base + "/player_api.php?" + query).openConnection();
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(60000);
                connection.setRequestProperty("User-Agent", "LP/1.0");
                connection.setRequestProperty("Accept", "application/json");
                if (connection.getResponseCode() == 200) {
                    InputStream in = connection.getInputStream();
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    byte[] buffer = new byte[16384];
                    int n;
                    while ((n = in.read(buffer)) > 0) out.write(buffer, 0, n);
                    in.close();
                    // The server's answer is read as a top-level JSON array of stream rows.
                    JSONArray rows = new JSONArray(out.toString("UTF-8"));

                    // Converts the server's stream rows into the item JSON that parseItemList reads.
                    JSONArray converted = new JSONArray();
                    String encUser = Uri.encode(user);
                    String encPass = Uri.encode(pass);
                    for (int i = 0; i < rows.length(); i++) {
                        JSONObject row = rows.optJSONObject(i);
                        if (row == null) continue;
                        String streamId = row.optString("stream_id");
                        // Rows without a stream id cannot form a URL and are skipped.
                        if (streamId.isEmpty()) continue;
                        // Adult-flagged rows are kept only when the browse data allowed adult
                        // content.
                        if (!browseAdult && "1".equals(row.optString("is_adult"))) continue;
                        String logo = row.optString("stream_icon");
                        JSONObject item = new JSONObject();
                        item.put("id", streamId);
                        item.put("url", base + "/live/" + encUser + "/" + encPass + "/"
                                + streamId + "." + format);
                        item.put("title", row.optString("name", "Sem nome"));
                        if (!logo.isEmpty()) item.put("logo", logo);
                        JSONObject meta = new JSONObject();
                        meta.put("kind", "live");
                        meta.put("itemId", streamId);
                        if (!logo.isEmpty()) meta.put("poster", logo);
                        item.put("meta", meta);
                        converted.put(item);
                    }
                    parseItemList(converted, parsed);
                }
                connection.disconnect();
            } catch (Exception ignored) {
                // A failed read or parse still lets go of the connection and its stream.
                if (connection != null) connection.disconnect();
            }
            runOnUiThread(() -> {
                if (isFinishing() || !isListOpen()) return;
                if (parsed.isEmpty()) {
                    panelHint.setText("Não foi possível carregar esta categoria.");
                } else {
                    shown = parsed;
                    shownCat = groupId;
                    showChannels(0);
                    rescheduleListHide();
                }
            });
        }).start();
    }

    /**
     * Without a non-empty categories array, browsing stays off and nothing else is read. On any
     * parse error browseCats is reset, which makes hasBrowse false.
     */
    private void parseBrowse(String json) {
        if (json == null) return;
        try {
            JSONObject browse = new JSONObject(json);
            JSONArray categories = browse.optJSONArray("categories");
            if (categories == null || categories.length() == 0) return;
            browseCats = categories;
            browseApi = browse.optString("apiUrl");
            browseToken = browse.optString("token");
            browseGroups = browse.optJSONObject("groups");
            JSONObject direct = browse.optJSONObject("direct");
            // Direct-server settings are taken only when a non-empty base is given; the live
            // format defaults to "m3u8".
            if (direct != null && !direct.optString("base").isEmpty()) {
                directBase = direct.optString("base");
                directUser = direct.optString("username");
                directPass = direct.optString("password");
                directFormat = direct.optString("liveFormat", "m3u8");
            }
            browseAdult = browse.optBoolean("adult", false);
            browseQuality = browse.optString("quality", "auto");
            browseSaver = browse.optBoolean("dataSaver", false);
            // The isNull check turns a JSON null into a Java null instead of reading it as text,
            // so equals against category ids fails cleanly.
            playingCat = browse.isNull("categoryId") ? null : browse.optString("categoryId", null);
            shownCat = playingCat;
        } catch (Exception ignored) {
            browseCats = null;
        }
    }

    public static final String EXTRA_EPG = "epg";
    public static final String EXTRA_EXTRAS = "extras";
    public static final String EXTRA_DATA_SAVER = "dataSaver";
    public static final String EXTRA_SHOW_STATS = "showStats";
    public static final String EXTRA_LIVE_MODE = "liveMode";

    public static final String EXTRA_CURRENT_ITEM = "currentItem";

    public static final String EXTRA_POSITION_SEC = "positionSec";
    public static final String EXTRA_DURATION_SEC = "durationSec";

    public static final String EXTRA_VARIANT_LABEL = "variantLabel";
    /**
     * Label of the variant last started; returned as EXTRA_VARIANT_LABEL.
     */
    private String currentLabel;
    /**
     * Label the user last picked; switchTo selects the matching variant on every channel it moves
     * to.
     */
    private String preferredLabel;

    public static final String EXTRA_START_SEC = "startPositionSec";

    public static final String EXTRA_CREDITS_SEC = "creditsSec";

    public static final String EXTRA_FORMAT_FIXES = "formatFixes";

    /**
     * Set when a channel from another category becomes the playing list; finishWithResult then
     * returns that channel's raw JSON.
     */
    private boolean listChanged;

    private TextView panelCats;
    private TextView panelTitle;
    private TextView panelHint;

    /**
     * Closes the channel list; posted 10 s ahead and pushed back on every key press and selection
     * in the list.
     */
    private final Runnable hideList = this::closeChannelList;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_player);
        // Keeps the display awake for as long as this window is showing.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        hideSystemBars();

        playerView = findViewById(R.id.player_view);
        osd = findViewById(R.id.osd);
        osdTitle = findViewById(R.id.osd_title);
        osdSubtitle = findViewById(R.id.osd_subtitle);
        errorView = findViewById(R.id.error);
        loading = findViewById(R.id.loading);
        View liveDot = findViewById(R.id.live_dot);
        backButton = findViewById(R.id.back);
        topActions = findViewById(R.id.top_actions);
        channelPanel = findViewById(R.id.channel_panel);
        channelList = findViewById(R.id.channel_list);
        nextCard = findViewById(R.id.next_card);
        nextEyebrow = findViewById(R.id.next_eyebrow);

        findViewById(R.id.next_play).setOnClickListener(v -> playNextEpisode());
        findViewById(R.id.next_cancel).setOnClickListener(v -> dismissNextCard());
        qualityView = findViewById(R.id.osd_quality);
        // Tapping the quality strip cycles forward through the variants.
        qualityView.setOnClickListener(v -> switchVariant(1));
        statsPanel = findViewById(R.id.stats_panel);
        statsText = findViewById(R.id.stats_text);
        statsHint = findViewById(R.id.stats_hint);
        statsBuffer = findViewById(R.id.stats_buffer);
        // Tapping the stats panel swaps the live container format between m3u8 and ts.
        statsPanel.setOnClickListener(v -> toggleFormat());
        TextView backLabel = findViewById(R.id.back_label);

        Intent intent = getIntent();
        live = intent.getBooleanExtra(EXTRA_LIVE, false);
        index = intent.getIntExtra(EXTRA_INDEX, 0);
        String savedMode = intent.getStringExtra(EXTRA_LIVE_MODE);
        if (savedMode != null) liveMode = savedMode;
        dataSaver = intent.getBooleanExtra(EXTRA_DATA_SAVER, false);
        showStats = intent.getBooleanExtra(EXTRA_SHOW_STATS, false);
        extras = intent.getBooleanExtra(EXTRA_EXTRAS, false);
        // Extras implies the guide, so any code that needs the guide views can rely on them when
        // extras is on.
        epg = extras || intent.getBooleanExtra(EXTRA_EPG, false);
        // Live items never resume; 93.5 s on demand becomes a 93500 ms one-shot seek.
        startPositionMs = live ? 0 : (long) (intent.getDoubleExtra(EXTRA_START_SEC, 0) * 1000);
        // Both hold the incoming value; creditsStart stays fixed as the baseline for the result.
        creditsStart = creditsSec = intent.getDoubleExtra(EXTRA_CREDITS_SEC, 0);

        // The static handoff wins over the extra and is then cleared, so a later launch cannot
        // reuse it.
        String inlineItems = pendingItems != null ? pendingItems : intent.getStringExtra(EXTRA_ITEMS);
        String inlineBrowse = pendingBrowse != null ? pendingBrowse : intent.getStringExtra(EXTRA_BROWSE);
        pendingItems = null;
        pendingBrowse = null;
        parseItems(inlineItems);
        parseBrowse(inlineBrowse);
        // Guide views are added before applyAccent and before playback starts, since playCurrent
        // and showOsd touch them.
        if (epg) buildEpgViews();
        applyAccent(intent.getStringExtra(EXTRA_ACCENT));

        // With nothing playable the activity closes straight away, still returning a result.
        if (items.isEmpty()) {
            finishWithResult();
            return;
        }
        // Clamps a requested index of 9 on a 5-item list to 4, and a negative one to 0.
        index = Math.max(0, Math.min(index, items.size() - 1));

        liveDot.setVisibility(live ? View.VISIBLE : View.GONE);
        backLabel.setText(live ? "Voltar aos canais" : "Voltar");
        backButton.setOnClickListener(v -> finishWithResult());
        panelTitle = findViewById(R.id.panel_title);
        panelHint = findViewById(R.id.panel_hint);
        panelCats = findViewById(R.id.panel_cats);
        panelCats.setOnClickListener(v -> showCategories());
        // The channel list exists only for live playback when there is something to switch to.
        if (live && (items.size() > 1 || hasBrowse())) {
            channelAdapter = new ChannelAdapter();
            categoryAdapter = new CategoryAdapter();
            channelList.setAdapter(channelAdapter);
            channelList.setOnItemClickListener((parent, view, position, id) -> {
                // In category mode the clicked position indexes browseCats, not a channel list.
                if (listInCategories) {
                    JSONObject category = browseCats.optJSONObject(position);
                    if (category != null) loadCategory(category.optString("id"));
                    return;
                }
                closeChannelList();
                chooseChannel(position);
            });
            channelList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> p, View v, int s, long id) {
                    rescheduleListHide();
                }

                @Override
                public void onNothingSelected(AdapterView<?> p) {
                }
            });
            View channelsButton = findViewById(R.id.channels_btn);
            channelsButton.setVisibility(View.VISIBLE);
            channelsButton.setOnClickListener(v -> openChannelList());
        }

        playerView.setClickable(true);
        playerView.setOnClickListener(v -> showOsd());
        playerView.setControllerVisibilityListener(
                (PlayerView.ControllerVisibilityListener) visibility -> {
                    if (visibility == View.VISIBLE) showOsd();
                });
        // Live playback hides the built-in controller; the OSD and the key handling in
        // dispatchKeyEvent take its place.
        playerView.setUseController(!live);
        playerView.setControllerShowTimeoutMs(4000);
        if (!live) {
            playerView.setShowRewindButton(true);
            playerView.setShowFastForwardButton(true);
            playerView.setShowSubtitleButton(true);
        }

        // Keeps the last frame on screen while the player is released and rebuilt, as
        // applyModePanel does.
        playerView.setKeepContentOnPlayerReset(true);
        initPlayer();
        playCurrent();
        // The next-episode ticker runs only on demand.
        if (!live) handler.postDelayed(nextTicker, 1000);
        if (live) {
            buildModePanel();
            View modeButton = findViewById(R.id.mode_btn);
            modeButton.setVisibility(View.VISIBLE);
            modeButton.setOnClickListener(v -> moveModePanel(0));
        }

    }

    /**
     * Perceived brightness with weights 0.299, 0.587 and 0.114. The default accent scores about
     * 0.59, below 0.6, so white text is used; brighter accents get dark text.
     */
    private int onAccent() {
        double luminance = (0.299 * Color.red(accent) + 0.587 * Color.green(accent)
                + 0.114 * Color.blue(accent)) / 255.0;
        return luminance > 0.6 ? 0xFF1B1206 : Color.WHITE;
    }

    /**
     * Builds the buffer-mode panel in code and adds it to the content root, hidden. Tapping a row
     * applies that mode at once; D-pad use goes through moveModePanel and applyModePanel.
     */
    private void buildModePanel() {
        modePanel = new LinearLayout(this);
        modePanel.setOrientation(LinearLayout.VERTICAL);
        modePanel.setBackground(shape(0xF00B0D12, withAlpha(accent, 0x66), 20));
        modePanel.setPadding(dp(18), dp(16), dp(18), dp(14));
        modePanel.setElevation(dp(12f));
        modePanel.setVisibility(View.GONE);

        View handle = new View(this);
        handle.setBackground(shape(accent, 0, 99));
        LinearLayout.LayoutParams handleParams = new LinearLayout.LayoutParams(dp(36), dp(4));
        handleParams.bottomMargin = dp(10);
        modePanel.addView(handle, handleParams);

        TextView title = new TextView(this);
        title.setText("Transmissão");
        title.setTextColor(0xFFECE7DD);
        title.setTextSize(20);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        modePanel.addView(title);

        TextView subtitle = new TextView(this);
        subtitle.setText("Quanto do canal fica guardado antes de tocar");
        subtitle.setTextColor(0xFF8A8F9C);
        subtitle.setTextSize(13);
        LinearLayout.LayoutParams subParams = new LinearLayout.LayoutParams(-2, -2);
        subParams.bottomMargin = dp(8);
        modePanel.addView(subtitle, subParams);

        for (int i = 0; i < MODES.length; i++) {
            LinearLayout row = new LinearLayout(this);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(dp(14), dp(11), dp(14), dp(11));
            row.setClickable(true);

            LinearLayout bars = new LinearLayout(this);
            bars.setOrientation(LinearLayout.HORIZONTAL);
            bars.setGravity(Gravity.BOTTOM);
            for (int b = 0; b < 3; b++) {
                View bar = new View(this);
                LinearLayout.LayoutParams barParams =
                        new LinearLayout.LayoutParams(dp(5), dp(8 + b * 5));
                if (b > 0) barParams.leftMargin = dp(3);
                bars.addView(bar, barParams);
                modeBars[i][b] = bar;
            }
            LinearLayout.LayoutParams barsParams = new LinearLayout.LayoutParams(-2, dp(18));
            barsParams.rightMargin = dp(14);
            row.addView(bars, barsParams);

            LinearLayout texts = new LinearLayout(this);
            texts.setOrientation(LinearLayout.VERTICAL);
            TextView name = new TextView(this);
            name.setText(MODE_NAMES[i]);
            name.setTextColor(0xFFECE7DD);
            name.setTextSize(17);
            name.setTypeface(Typeface.DEFAULT_BOLD);
            texts.addView(name);
            TextView desc = new TextView(this);
            desc.setText(MODE_DESCS[i]);
            desc.setTextColor(0xFF9A9FAC);
            desc.setTextSize(12.5f);
            texts.addView(desc);
            row.addView(texts, new LinearLayout.LayoutParams(0, -2, 1));

            TextView badge = new TextView(this);
            badge.setTextSize(13);
            badge.setTypeface(Typeface.DEFAULT_BOLD);
            badge.setPadding(dp(10), dp(4), dp(10), dp(4));
            LinearLayout.LayoutParams badgeParams = new LinearLayout.LayoutParams(-2, -2);
            badgeParams.leftMargin = dp(12);
            row.addView(badge, badgeParams);
            modeBadges[i] = badge;

            LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(-1, -2);
            rowParams.topMargin = dp(8);
            modePanel.addView(row, rowParams);
            modeRows[i] = row;

            final int choice = i;
            row.setOnClickListener(v -> {
                modeCursor = choice;
                // A tap sets the cursor and applies in one step, without the keyboard preview.
                applyModePanel();
            });
        }

        TextView hint = new TextView(this);
        hint.setText("▲▼ escolher  ·  OK aplicar  ·  Voltar fechar");
        hint.setTextColor(0xFF6E7380);
        hint.setTextSize(12);
        LinearLayout.LayoutParams hintParams = new LinearLayout.LayoutParams(-2, -2);
        hintParams.topMargin = dp(12);
        modePanel.addView(hint, hintParams);

        FrameLayout.LayoutParams placement =
                new FrameLayout.LayoutParams(dp(380), -2, Gravity.END | Gravity.CENTER_VERTICAL);
        // Placed 40 dp from the end edge, vertically centred, 380 dp wide.
        placement.setMarginEnd(dp(40));
        ((ViewGroup) findViewById(android.R.id.content)).addView(modePanel, placement);
    }

    /**
     * A null or malformed list leaves items empty, which makes onCreate finish at once.
     */
    private void parseItems(String json) {
        try {
            JSONArray array = new JSONArray(json);
            parseItemList(array, items);
        } catch (Exception ignored) {
        }
    }

    /**
     * Entries and variants with an empty URL are skipped. A malformed entry raises an exception
     * that stops parsing there; items parsed before it are kept.
     */
    private void parseItemList(JSONArray array, List<Item> target) {
        try {
            for (int i = 0; i < array.length(); i++) {
                JSONObject json = array.getJSONObject(i);
                Item item = new Item();
                item.raw = json.toString();
                item.url = json.optString("url");
                item.title = json.optString("title");
                item.subtitle = json.optString("subtitle", "");
                readHeaders(json.optJSONObject("headers"), item.headers);
                JSONObject meta = json.optJSONObject("meta");
                // Only meta.kind "series" turns on the next-episode card.
                item.series = meta != null && "series".equals(meta.optString("kind"));
                JSONObject seriesMeta = meta != null ? meta.optJSONObject("series") : null;
                if (seriesMeta != null) item.season = seriesMeta.optInt("season", -1);
                JSONArray variants = json.optJSONArray("variants");
                if (variants != null) {
                    for (int v = 0; v < variants.length(); v++) {
                        JSONObject variantJson = variants.getJSONObject(v);
                        Variant variant = new Variant();
                        variant.url = variantJson.optString("url");
                        variant.label = variantJson.optString("label");
                        readHeaders(variantJson.optJSONObject("headers"), variant.headers);
                        if (!variant.url.isEmpty()) item.variants.add(variant);
                    }
                }
                // Clamps the incoming index: 5 with three variants becomes 2, and any value
                // becomes 0 when there are no variants.
                item.variantIndex = Math.max(0, Math.min(json.optInt("variantIndex", 0),
                        Math.max(0, item.variants.size() - 1)));
                if (!item.url.isEmpty()) target.add(item);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Copies every key as a string into target; a null object leaves target unchanged.
     */
    private static void readHeaders(JSONObject json, Map<String, String> target) {
        if (json == null) return;
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            target.put(key, json.optString(key));
        }
    }

    private void initPlayer() {
        // Durations depend on live and liveMode and are fixed for this player instance. With the
        // byte target taking priority over time, loading can stop once the buffer reaches
        // bufferBytes even if the duration target is not met.
        DefaultLoadControl loadControl = new DefaultLoadControl.Builder()
                .setBufferDurationsMs(minBufferMs(), maxBufferMs(),
                        startBufferMs(), rebufferMs())
                .setTargetBufferBytes(bufferBytes())

                .setPrioritizeTimeOverSizeThresholds(false)
                .build();

        DefaultTrackSelector trackSelector = new DefaultTrackSelector(this);
        // Data saver caps video at 854 × 480 and 1.2 Mb/s.
        if (dataSaver) {

            trackSelector.setParameters(trackSelector.buildUponParameters()
                    .setMaxVideoSize(854, 480)
                    .setMaxVideoBitrate(1_200_000)
                    .build());
        }

        String language = Locale.getDefault().getLanguage();
        // Audio preference is the device language first, then Portuguese under both its two- and
        // three-letter codes.
        trackSelector.setParameters(trackSelector.buildUponParameters()
                .setPreferredAudioLanguages(language, "pt", "por")
                .build());

        // Decoder fallback lets a failing decoder give way to the next one in
        // HARDWARE_VIDEO_FIRST's list; extension renderers are preferred over platform ones.
        DefaultRenderersFactory renderers = new DefaultRenderersFactory(this)
                .setEnableDecoderFallback(true)
                .setMediaCodecSelector(HARDWARE_VIDEO_FIRST)
                .setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_PREFER);

        player = new ExoPlayer.Builder(this, renderers)
                .setLoadControl(loadControl)
                .setTrackSelector(trackSelector)
                .setSeekBackIncrementMs(SEEK_STEP_MS)
                .setSeekForwardIncrementMs(SEEK_STEP_MS)
                .setMediaSourceFactory(new DefaultMediaSourceFactory(buildDataSource(new HashMap<>())))
                .build();
        player.setPlayWhenReady(true);
        playerView.setPlayer(player);

        player.addAnalyticsListener(new AnalyticsListener() {
            @Override
            public void onVideoDecoderInitialized(EventTime time, String name,
                                                  long initMs, long durationMs) {
                // Kept for diagnostic, which shows which decoder actually started.
                videoDecoder = name;
            }
        });

        // The resolution badge exists only with extras, since resView is built along with the
        // guide views.
        if (extras) {
            player.addListener(new Player.Listener() {
                @Override
                public void onVideoSizeChanged(VideoSize size) {
                    showResolution(size.width, size.height);
                }
            });
        }

        player.addListener(new Player.Listener() {
            @Override
            public void onPlaybackStateChanged(int state) {
                loading.setVisibility(state == Player.STATE_BUFFERING ? View.VISIBLE : View.GONE);

                // READY marks the current URL and variant as known-good, cancels the stall check,
                // resets retries and commits any pending format fix.
                if (state == Player.STATE_READY) {
                    if (!items.isEmpty()) {
                        playedUrl = currentUrl(items.get(index));
                        playedVariant = items.get(index).variantIndex;
                        // Marks the chain as having played only when it belongs to the current
                        // item.
                        if (chainIndex == index) chainPlayed = true;
                    }
                    handler.removeCallbacks(stallCheck);
                    retries = 0;
                    errorView.setVisibility(View.GONE);
                    if (pendingFrom != null) {
                        try {
                            JSONObject fix = new JSONObject();
                            fix.put("from", pendingFrom);
                            fix.put("to", pendingTo);
                            formatFixes.put(fix);
                        } catch (Exception ignored) {
                        }
                        pendingFrom = null;
                        pendingTo = null;
                    }
                }
                // On demand, the next item in the list starts automatically when one ends.
                if (state == Player.STATE_ENDED && !live && index < items.size() - 1) {
                    index++;
                    playCurrent();
                }
            }

            @Override
            public void onTracksChanged(Tracks tracks) {
                // Picks the tallest video track as best and the selected one as active; when
                // several are selected, the last one seen wins.
                Format best = null;
                Format active = null;
                for (Tracks.Group group : tracks.getGroups()) {
                    if (group.getType() != C.TRACK_TYPE_VIDEO) continue;
                    for (int slot = 0; slot < group.length; slot++) {
                        Format format = group.getTrackFormat(slot);
                        if (best == null || format.height > best.height) best = format;
                        if (group.isTrackSelected(slot)) {
                            videoSupport = group.getTrackSupport(slot);
                            active = format;
                        }
                    }
                }
                if (best == null) {
                    videoFormat = null;
                    return;
                }
                videoFormat = active != null ? active : best;
                // Video present but none selected means no decoder took it, so videoCheck warns at
                // its next run.
                videoUnsupported = active == null;
                lastRendered = -1;
                frozenChecks = 0;
            }

            @Override
            public void onRenderedFirstFrame() {
                if (videoWarned && !videoUnsupported) hideVideoWarning();
            }

            @Override
            public void onPlayerError(PlaybackException error) {

                // Falling behind the live window rejoins the live edge without counting a retry.
                if (live && error.errorCode == PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW) {
                    player.seekToDefaultPosition();
                    player.prepare();
                    return;
                }
                // True when the failing URL had reached READY before, which separates a dropped
                // stream from one that never opened.
                boolean wasPlaying = !items.isEmpty()
                        && currentUrl(items.get(index)).equals(playedUrl);
                // A live attempt that never played goes into the fallback chain; if that has
                // nothing left, normal retries follow.
                if (live && !wasPlaying && chainFailed()) return;

                long now = SystemClock.elapsedRealtime();
                // A stream that was playing gets a single fast 300 ms reconnect for HTTP-type
                // errors every 20 s.
                if (live && wasPlaying && isHttpError(error)
                        && now - lastQuickReconnect > 20000) {
                    lastQuickReconnect = now;
                    handler.postDelayed(() -> playCurrent(), 300);
                    return;
                }
                if (live && retries < MAX_LIVE_RETRIES) {
                    retries++;
                    // Backoff grows 1.5, 3, 4.5 s and then stays at 6 s, for six retries in total.
                    long delay = Math.min(retries * 1500L, 6000L);
                    handler.postDelayed(() -> playCurrent(), delay);
                } else if (live && wasPlaying) {
                    loading.setVisibility(View.GONE);
                    errorView.setText(describe(error) + "\nTentando reconectar…");
                    errorView.setVisibility(View.VISIBLE);
                } else {
                    loading.setVisibility(View.GONE);
                    errorView.setText(describe(error));
                    errorView.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    private boolean stable() {
        return live && "stable".equals(liveMode);
    }

    private boolean realtime() {
        return live && "realtime".equals(liveMode);
    }

    /**
     * Live uses 80 MB. On demand it takes 40% of the heap limit, kept between 80 and 240 MB: a 512
     * MB heap gives about 205 MB. Low-RAM devices, or ones under 1500 MB of total memory, are
     * capped at 96 MB.
     */
    private int bufferBytes() {
        if (live) return BUFFER_BYTES;
        long limit = Runtime.getRuntime().maxMemory() * 2 / 5;
        int vod = (int) Math.max(80 * MB, Math.min(240 * MB, limit));
        try {
            ActivityManager manager = (ActivityManager)
                    getSystemService(ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
            manager.getMemoryInfo(info);
            if (manager.isLowRamDevice() || info.totalMem < 1500 * MB) {
                return Math.min(vod, 96 * MB);
            }
            return vod;
        } catch (Exception ignored) {
            return BUFFER_BYTES;
        }
    }

    /**
     * Stable 60 s, realtime 15 s, otherwise 30 s; min and max buffers both use it, so the player
     * aims to keep it full.
     */
    private int liveBufferMs() {
        return stable() ? 60_000 : realtime() ? 15_000 : 30_000;
    }

    private int minBufferMs() {
        return live ? liveBufferMs() : VOD_BUFFER_MS;
    }

    private int maxBufferMs() {
        return live ? liveBufferMs() : VOD_BUFFER_MS;
    }

    /**
     * Playback starts once 1 s (realtime), 2 s (other live) or 2.5 s (on demand) is buffered.
     */
    private int startBufferMs() {
        return live ? (realtime() ? 1000 : 2000) : 2500;
    }

    /**
     * After a rebuffer, playback resumes at 6 s stable, 2 s realtime, 4 s default live, or 5 s on
     * demand.
     */
    private int rebufferMs() {
        return live ? (stable() ? 6000 : realtime() ? 2000 : 4000) : 5000;
    }

    /**
     * Target live offset equals the buffer length, minimum is half of it but at least 3 s, maximum
     * 30 s more. Default mode gives 30, 15 and 60 s. Realtime gives 15, 7.5 and 45 s and may speed
     * up to 1.04× to catch up.
     */
    private MediaItem.LiveConfiguration liveConfig() {
        MediaItem.LiveConfiguration.Builder builder = new MediaItem.LiveConfiguration.Builder()
                .setTargetOffsetMs(liveBufferMs())
                .setMinOffsetMs(Math.max(3000, liveBufferMs() / 2))
                .setMaxOffsetMs(liveBufferMs() + 30_000);
        if (realtime()) builder.setMaxPlaybackSpeed(1.04f);
        return builder.build();
    }

    private DataSource.Factory buildDataSource(Map<String, String> headers) {
        // Works on a copy so the item's own header map is never changed. User-Agent is taken out
        // so it is set once through setUserAgent rather than also as a default property.
        Map<String, String> passthrough = new HashMap<>(headers);
        String userAgent = passthrough.remove("User-Agent");
        OkHttpClient client = SecureDns.client(this).newBuilder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(20, TimeUnit.SECONDS)
                .build();
        return new OkHttpDataSource.Factory(client)
                .setUserAgent(userAgent != null ? userAgent : USER_AGENT)
                .setDefaultRequestProperties(passthrough)
                .setTransferListener(byteCounter);
    }

    /**
     * Starts items[index] from scratch. Needs a non-empty list and a live player. It resets
     * per-attempt video, next-card and watch state, builds a media source with the item's or
     * variant's headers, prepares, plays, and re-arms the timers.
     */
    private void playCurrent() {
        resetChain();
        Item item = items.get(index);
        errorView.setVisibility(View.GONE);
        // Restarts the live watch from zero for every new attempt.
        handler.removeCallbacks(liveWatch);
        if (live) handler.postDelayed(liveWatch, WATCH_MS);
        stuckSince = 0;
        // The guide is hidden and reloaded for each start, since the channel may have changed.
        if (epg && live) {
            hideEpgPanel();
            if (resView != null) resView.setVisibility(View.GONE);
            loadEpg();
        }
        videoFormat = null;
        videoUnsupported = false;
        videoSupport = -1;
        // Drops any forced video-track override left from the previous item.
        if (videoForced && player != null) {
            videoForced = false;
            player.setTrackSelectionParameters(player.getTrackSelectionParameters()
                    .buildUpon().clearOverridesOfType(C.TRACK_TYPE_VIDEO).build());
        }
        videoWarned = false;
        lastRendered = -1;
        frozenChecks = 0;
        handler.removeCallbacks(videoCheck);
        handler.postDelayed(videoCheck, VIDEO_CHECK_MS);
        nextDismissed = false;
        if (nextCard != null) nextCard.setVisibility(View.GONE);

        // A multi-variant item plays its selected variant; a single variant is ignored and
        // item.url is used.
        String uri = item.url;
        Map<String, String> headers = item.headers;
        if (item.variants.size() > 1) {
            Variant variant = item.variants.get(item.variantIndex);
            uri = variant.url;
            if (!variant.headers.isEmpty()) headers = variant.headers;
            currentLabel = variant.label;
        }

        MediaItem.Builder media = new MediaItem.Builder()
                .setUri(Uri.parse(uri))
                .setMediaMetadata(new MediaMetadata.Builder().setTitle(item.title).build());
        // MIME hints: ".m3u8" anywhere in the URL means HLS, ".ts" only at the end of the path,
        // optionally followed by a query.
        String lowered = uri.toLowerCase();
        if (lowered.contains(".m3u8")) {
            media.setMimeType(MimeTypes.APPLICATION_M3U8);
        } else if (lowered.matches(".*\\.ts(\\?.*)?$")) {
            media.setMimeType("video/mp2t");
        }
        if (live) media.setLiveConfiguration(liveConfig());
        player.setMediaSource(new DefaultMediaSourceFactory(buildDataSource(headers))
                .createMediaSource(media.build()));
        // The one-shot seek must come before prepare; zeroing it keeps later replays from jumping
        // back.
        if (startPositionMs > 0) {
            player.seekTo(startPositionMs);
            startPositionMs = 0;
        }
        player.prepare();
        player.play();
        showOsd();
        handler.removeCallbacks(stallCheck);
        // Stable mode gives the stall check 18 s instead of 12 s.
        if (live) handler.postDelayed(stallCheck, stable() ? 18000 : STALL_MS);
    }

    /**
     * Keep in step with setCurrentUrl: both treat an item with one or no variants as using
     * item.url.
     */
    private String currentUrl(Item item) {
        return item.variants.size() > 1 ? item.variants.get(item.variantIndex).url : item.url;
    }

    /**
     * Writes to the same slot currentUrl reads, so a swapped URL replaces the stored one for later
     * starts.
     */
    private void setCurrentUrl(Item item, String url) {
        if (item.variants.size() > 1) {
            item.variants.get(item.variantIndex).url = url;
        } else {
            item.url = url;
        }
    }

    /**
     * Manual container swap for the current live URL. It records a pending fix, sets chainIndex to
     * -1 so a fresh chain starts from the new URL, resets the rate and replays. URLs outside
     * XTREAM_LIVE are left alone.
     */
    private void toggleFormat() {
        if (!live || items.isEmpty()) return;
        Item item = items.get(index);
        String current = currentUrl(item);
        Matcher m = XTREAM_LIVE.matcher(current);
        if (!m.matches()) return;
        String other = "m3u8".equalsIgnoreCase(m.group(2)) ? "ts" : "m3u8";
        String swapped = m.group(1) + "." + other + (m.group(3) != null ? m.group(3) : "");

        swapTried.add(current);
        swapTried.add(swapped);
        pendingFrom = current;
        pendingTo = swapped;
        setCurrentUrl(item, swapped);
        chainIndex = -1;
        retries = 0;
        mbps = 0;
        handler.removeCallbacksAndMessages(null);
        playCurrent();
        updateStats();
    }

    /**
     * Rate is smoothed as 0.6 × old + 0.4 × new: 1,250,000 bytes in 1 s is 10 Mb/s, which after 5
     * gives 7. The buffer bar shows buffered time against the mode target, so 15 s of 30 s reads
     * 50.
     */
    private void updateStats() {
        if (player == null || items.isEmpty() || statsText == null) return;
        long now = SystemClock.elapsedRealtime();
        long bytes = bytesIn.get();
        if (lastTick > 0 && now > lastTick) {
            double seconds = (now - lastTick) / 1000.0;
            double megabitsPerSecond = (bytes - lastBytes) * 8.0 / 1_000_000.0 / seconds;
            mbps = mbps == 0 ? megabitsPerSecond : mbps * 0.6 + megabitsPerSecond * 0.4;
        }
        lastTick = now;
        lastBytes = bytes;
        long bufferMs = Math.max(0, player.getTotalBufferedDuration());
        int targetMs = live ? liveBufferMs() : VOD_BUFFER_MS;
        statsBuffer.setProgress((int) Math.min(100, bufferMs * 100 / Math.max(1, targetMs)));
        String format = formatOf(currentUrl(items.get(index)));
        statsText.setText(String.format(PT_BR, "%s · %.1f Mb/s · buffer %d s",
                format, mbps, bufferMs / 1000));
        statsHint.setVisibility(View.GONE);
    }

    /**
     * Refreshes and shows the OSD for 4 s. With the stats panel present, it is shown pushed 72 dp
     * down while the OSD is up. In live mode with a guide entry airing and the list closed, the
     * guide panel replaces the OSD.
     */
    private void showOsd() {
        Item item = items.get(index);
        osdTitle.setText(live ? (index + 1) + "  " + item.title : item.title);
        osdSubtitle.setText(item.subtitle);
        osdSubtitle.setVisibility(item.subtitle == null || item.subtitle.isEmpty()
                ? View.GONE : View.VISIBLE);
        String quality = qualityText(item);
        if (quality != null) {
            qualityView.setText(quality);
            qualityView.setVisibility(View.VISIBLE);
        } else {
            qualityView.setVisibility(View.GONE);
        }
        handler.removeCallbacks(hideOsd);
        osd.animate().cancel();
        osd.setAlpha(1f);
        if (statsPanel != null) {
            statsPanel.animate().cancel();
            statsPanel.setAlpha(1f);
            statsPanel.setTranslationY(dp(72));
        }
        topActions.animate().cancel();
        topActions.setVisibility(View.VISIBLE);
        topActions.setAlpha(1f);
        handler.postDelayed(hideOsd, 4000);
        if (epg && live && epgPanel != null && nowIndex() >= 0 && !isListOpen()) {
            osd.animate().cancel();
            osd.setAlpha(0f);
            showEpgPanel();
        }
    }

    /**
     * Labels FHD, HD and SD with index 1 give "◀  FHD  [HD]  SD  ▶"; single-variant items return
     * null so the strip hides.
     */
    private String qualityText(Item item) {
        if (item.variants.size() <= 1) return null;
        StringBuilder text = new StringBuilder("◀  ");
        for (int i = 0; i < item.variants.size(); i++) {
            String label = item.variants.get(i).label;
            if (i == item.variantIndex) label = "[" + label + "]";
            text.append(label).append("  ");
        }
        return text.append("▶").toString();
    }

    /**
     * Cycles with wrap-around: three variants at index 0 stepping -1 land on 2. The new label
     * becomes both preferred and current, and chainIndex -1 starts a fresh fallback chain.
     */
    private void switchVariant(int direction) {
        Item item = items.get(index);
        if (item.variants.size() < 2) {
            showOsd();
            return;
        }
        item.variantIndex = (item.variantIndex + direction + item.variants.size()) % item.variants.size();
        preferredLabel = item.variants.get(item.variantIndex).label;
        currentLabel = preferredLabel;
        chainIndex = -1;
        retries = 0;
        handler.removeCallbacksAndMessages(null);
        // Video on demand goes on from the same place, with the next-episode check running again.
        if (!live) {
            startPositionMs = player.getCurrentPosition();
            handler.postDelayed(nextTicker, 1000);
        }
        playCurrent();
    }

    /**
     * Wraps both ways: index 0 with -1 on a 10-item list moves to 9.
     */
    private void zap(int direction) {
        if (items.size() < 2) return;
        switchTo((index + direction + items.size()) % items.size());
    }

    /**
     * Moves playback to target, picking the variant whose label matches preferredLabel, or else
     * currentLabel. Without a match the item keeps its own variantIndex. Live switches pass the
     * item's raw JSON to LpPlugin.emitItemChanged.
     */
    private void switchTo(int target) {
        index = target;
        Item item = items.get(index);
        if (live) LpPlugin.emitItemChanged(item.raw);
        String label = preferredLabel != null ? preferredLabel : currentLabel;
        chainIndex = -1;
        if (label != null) {
            for (int i = 0; i < item.variants.size(); i++) {
                if (label.equals(item.variants.get(i).label)) {
                    item.variantIndex = i;
                    break;
                }
            }
        }
        retries = 0;
        handler.removeCallbacksAndMessages(null);

        playCurrent();
    }

    private View nextCard;
    private TextView nextEyebrow;

    /**
     * Re-checks the next-episode card every second while on demand.
     */
    private final Runnable nextTicker = new Runnable() {
        @Override
        public void run() {
            updateNextCard();
            handler.postDelayed(this, 1000);
        }
    };

    private boolean isNextCardVisible() {
        return nextCard != null && nextCard.getVisibility() == View.VISIBLE;
    }

    /**
     * Hidden unless this is a series item with another item after it, the card was not dismissed,
     * the item lasts over 2 minutes and the time left is inside the credits window. A 45-minute
     * episode with no learned value shows it at 95 s left.
     */
    private void updateNextCard() {
        if (player == null || live || index >= items.size() - 1
                || !items.get(index).series || nextDismissed) {
            if (isNextCardVisible()) nextCard.setVisibility(View.GONE);
            return;
        }
        long duration = player.getDuration();
        long remaining = duration - player.getCurrentPosition();
        double windowSec = creditsSec > 0 ? creditsSec : defaultCreditsSec(duration / 1000.0);
        long window = (long) (windowSec * 1000);
        if (duration <= 120_000 || remaining > window || remaining <= 0) {
            if (isNextCardVisible()) nextCard.setVisibility(View.GONE);
            return;
        }
        Item next = items.get(index + 1);
        boolean newSeason = next.season >= 0 && items.get(index).season >= 0
                && next.season != items.get(index).season;
        nextEyebrow.setText((newSeason ? "PRÓXIMA TEMPORADA EM " : "PRÓXIMO EPISÓDIO EM ")
                + (remaining / 1000) + "s");
        // When the card is already up, only the countdown is refreshed, so focus stays where the
        // user put it.
        if (isNextCardVisible()) return;
        ((TextView) findViewById(R.id.next_title)).setText(next.title);
        TextView sub = findViewById(R.id.next_sub);
        sub.setText(next.subtitle);
        sub.setVisibility(next.subtitle == null || next.subtitle.isEmpty()
                ? View.GONE : View.VISIBLE);
        nextCard.setVisibility(View.VISIBLE);
        playerView.hideController();
        findViewById(R.id.next_play).requestFocus();
    }

    /**
     * 3.5% of the duration, kept between 40 and 120 s and rounded: 2700 s gives 94.5, which rounds
     * to 95.
     */
    private static double defaultCreditsSec(double durationSec) {
        return Math.round(Math.max(40, Math.min(120, durationSec * 0.035)));
    }

    // Blends how much time was left when the user skipped, dismissed or closed into the credits estimate.
    private void learnCredits(double leftSec, String kind) {
        double sample;
        if ("dismiss".equals(kind)) {
            // Dismissals with under 25 s left teach nothing; otherwise the sample is the time left
            // minus 15 s.
            if (leftSec < 25) return;
            sample = Math.max(15, Math.min(600, leftSec - 15));
        } else {
            double bound = "next".equals(kind) ? 600 : 360;
            // Skips with under 8 s left, or more than 600 s (next) or 360 s (close) left, are
            // ignored; the sample is the time left plus 2 s.
            if (leftSec < 8 || leftSec > bound) return;
            sample = Math.max(15, Math.min(600, leftSec + 2));
        }
        // A new sample weighs twice the old value: 90 s learned and a skip at 60 s left gives (90
        // + 2 × 62) / 3 ≈ 71.
        creditsSec = Math.round(creditsSec > 0 ? (creditsSec + 2 * sample) / 3 : sample);
    }

    /**
     * Returns -1 with no player or unknown duration, which callers read as "do not learn".
     */
    private double remainingSec() {
        if (player == null) return -1;
        long duration = player.getDuration();
        if (duration <= 0) return -1;
        return (duration - player.getCurrentPosition()) / 1000.0;
    }

    private void playNextEpisode() {
        // Does nothing on the last item, so the index never passes the end of the list.
        if (index >= items.size() - 1) return;
        double remaining = remainingSec();
        if (remaining > 0) learnCredits(remaining, "next");
        nextCard.setVisibility(View.GONE);
        index++;
        playCurrent();
    }

    private void dismissNextCard() {
        double remaining = remainingSec();
        if (remaining > 0) learnCredits(remaining, "dismiss");
        nextDismissed = true;
        nextCard.setVisibility(View.GONE);
        playerView.requestFocus();
    }

    private boolean isListOpen() {
        return channelPanel.getVisibility() == View.VISIBLE;
    }

    /**
     * Opens on the playing category, with the cursor on the current channel, sliding in from the
     * left.
     */
    private void openChannelList() {
        if (channelAdapter == null) return;
        shown = items;
        shownCat = playingCat;
        showChannels(index);
        channelPanel.setVisibility(View.VISIBLE);
        channelPanel.setTranslationX(-channelPanel.getWidth());
        channelPanel.animate().translationX(0f).setDuration(200).start();
        channelList.requestFocus();
        rescheduleListHide();
    }

    /**
     * Shows shown in the list. focus is clamped to the list, so an empty list gets cursor 0. The
     * title is the category name, or a generic heading when none is known.
     */
    private void showChannels(int focus) {
        listInCategories = false;
        channelList.setAdapter(channelAdapter);
        channelAdapter.notifyDataSetChanged();
        String name = categoryName(shownCat);
        panelTitle.setText(name != null ? name : "Canais");
        panelHint.setText(hasBrowse() ? "OK troca  ·  ◀ categorias  ·  voltar fecha"
                : "OK troca  ·  ◀ ou voltar fecha");
        panelCats.setVisibility(hasBrowse() ? View.VISIBLE : View.GONE);
        int cursor = Math.max(0, Math.min(focus, shown.size() - 1));
        channelList.setSelection(cursor);
        channelList.setItemChecked(cursor, true);
        channelList.requestFocus();
    }

    /**
     * position refers to shown. Picking from another category replaces items with that category,
     * making it the playing list, and flags the change for the result.
     */
    private void chooseChannel(int position) {
        if (shown != items) {
            items.clear();
            items.addAll(shown);
            shown = items;
            playingCat = shownCat;
            listChanged = true;
            switchTo(position);
            return;
        }
        // Picking the channel already on air changes nothing.
        if (position != index) switchTo(position);
    }

    private void closeChannelList() {
        handler.removeCallbacks(hideList);
        if (!isListOpen()) return;
        channelPanel.setVisibility(View.GONE);
        playerView.requestFocus();
    }

    /**
     * Auto-closes the list after 10 s without activity.
     */
    private void rescheduleListHide() {
        handler.removeCallbacks(hideList);
        handler.postDelayed(hideList, 10_000);
    }

    /**
     * Converts dp to pixels, truncating toward zero.
     */
    private int dp(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                value, getResources().getDisplayMetrics());
    }

    /**
     * An unparseable hex string keeps the previous accent. Restyles the spinner, quality text,
     * stats bar, countdown, pill buttons and list selector.
     */
    private void applyAccent(@Nullable String hex) {
        if (hex != null) {
            try {
                accent = Color.parseColor(hex);
            } catch (IllegalArgumentException ignored) {
            }
        }
        if (loading instanceof ProgressBar) {
            ((ProgressBar) loading).setIndeterminateTintList(ColorStateList.valueOf(accent));
        }
        if (qualityView != null) qualityView.setTextColor(accent);
        if (statsBuffer != null) {
            statsBuffer.setProgressTintList(ColorStateList.valueOf(accent));
            statsBuffer.setProgressBackgroundTintList(ColorStateList.valueOf(0x33ECE7DD));
        }
        if (nextEyebrow != null) nextEyebrow.setTextColor(accent);

        int[] pills = {R.id.channels_btn, R.id.mode_btn, R.id.back, R.id.next_play, R.id.next_cancel};
        for (int id : pills) {
            View button = findViewById(id);
            if (button != null) button.setBackground(pillBackground());
        }
        if (channelList != null) channelList.setSelector(itemBackground());
    }

    /**
     * Radius is in dp. A zero stroke means no border; a stroke equal to the accent is drawn 2 dp
     * wide, any other 1 dp.
     */
    private GradientDrawable shape(int fill, int stroke, float radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fill);
        drawable.setCornerRadius(dp(radius));
        if (stroke != 0) {
            drawable.setStroke(dp(stroke == accent ? 2 : 1), stroke);
        }
        return drawable;
    }

    private float dp(float value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                getResources().getDisplayMetrics());
    }

    /**
     * Focused and pressed pills fill with the accent. The empty state set must come last because
     * the first matching entry wins.
     */
    private StateListDrawable pillBackground() {
        StateListDrawable states = new StateListDrawable();
        states.addState(new int[]{android.R.attr.state_focused},
                shape(accent, 0, 999));
        states.addState(new int[]{android.R.attr.state_pressed},
                shape(accent, 0, 999));
        states.addState(new int[]{}, shape(0xD90B0D12, 0x24ECE7DD, 999));
        return states;
    }

    /**
     * Focused and selected rows get a tinted fill with an accent border; pressed rows get the fill
     * only; other rows are transparent.
     */
    private StateListDrawable itemBackground() {
        StateListDrawable states = new StateListDrawable();
        states.addState(new int[]{android.R.attr.state_focused},
                shape(withAlpha(accent, 64), accent, 10));
        states.addState(new int[]{android.R.attr.state_selected},
                shape(withAlpha(accent, 64), accent, 10));
        states.addState(new int[]{android.R.attr.state_pressed},
                shape(withAlpha(accent, 64), 0, 10));
        states.addState(new int[]{}, new ColorDrawable(Color.TRANSPARENT));
        return states;
    }

    /**
     * Builds a "·"-joined summary: 3840 × 2160 HEVC with PQ transfer gives "4K · HEVC (H.265) ·
     * HDR"; 1920 × 1080 H.264 gives "1080p · H.264". When a dimension is zero or negative, the
     * height alone sets the resolution.
     */
    private static String videoLabel(Format format) {
        List<String> pills = new ArrayList<>();
        int shortSide = Math.min(format.width, format.height) > 0
                ? Math.min(format.width, format.height) : format.height;
        if (format.width >= 3000 || shortSide >= 2000) pills.add("4K");
        else if (shortSide > 0) pills.add(shortSide + "p");

        String mime = format.sampleMimeType != null ? format.sampleMimeType : "";
        String codec = format.codecs != null ? format.codecs.toLowerCase(Locale.ROOT) : "";
        if (MimeTypes.VIDEO_DOLBY_VISION.equals(mime)
                || codec.startsWith("dvh") || codec.startsWith("dva")) {
            pills.add("Dolby Vision");
        } else if (MimeTypes.VIDEO_H265.equals(mime)) {
            pills.add("HEVC (H.265)");
        } else if (MimeTypes.VIDEO_H264.equals(mime)) {
            pills.add("H.264");
        } else if (MimeTypes.VIDEO_AV1.equals(mime)) {
            pills.add("AV1");
        } else if (MimeTypes.VIDEO_VP9.equals(mime)) {
            pills.add("VP9");
        } else if (!mime.isEmpty()) {
            pills.add(mime.replace("video/", "").toUpperCase(Locale.ROOT));
        }

        ColorInfo colors = format.colorInfo;
        boolean hdr = colors != null && (colors.colorTransfer == C.COLOR_TRANSFER_ST2084
                || colors.colorTransfer == C.COLOR_TRANSFER_HLG);
        if (hdr) pills.add("HDR");
        else if (codec.contains(".10.") || codec.startsWith("hvc1.2")
                || codec.startsWith("hev1.2")) pills.add("10 bits");

        return TextUtils.join(" · ", pills);
    }

    /**
     * Shows at most once until hideVideoWarning clears the flag; nothing is shown without a known
     * video format.
     */
    private void showVideoWarning() {
        if (videoWarned || videoFormat == null) return;
        videoWarned = true;
        errorView.setText("Este aparelho não consegue mostrar o vídeo deste conteúdo ("
                + videoLabel(videoFormat) + "). "
                + "Só o áudio está tocando.\nEscolha a versão FHD/HD do filme, se houver."
                + "\n[" + diagnostic() + "]");
        errorView.setVisibility(View.VISIBLE);
    }

    /**
     * App version, support level of the selected track, whether video was forced, and the decoder
     * that started, joined for the warning text.
     */
    private String diagnostic() {
        List<String> parts = new ArrayList<>();
        try {
            parts.add("v" + getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
        } catch (Exception ignored) {
        }
        if (videoSupport == C.FORMAT_HANDLED) parts.add("aparelho: suporta");
        else if (videoSupport == C.FORMAT_EXCEEDS_CAPABILITIES) parts.add("aparelho: excede");
        else if (videoSupport == C.FORMAT_UNSUPPORTED_SUBTYPE) parts.add("aparelho: sem decodificador");
        else if (videoSupport >= 0) parts.add("aparelho: " + videoSupport);
        if (videoForced) parts.add("forçado");
        parts.add(videoDecoder != null ? videoDecoder : "nenhum decodificador iniciou");
        return TextUtils.join(" · ", parts);
    }

    private void hideVideoWarning() {
        videoWarned = false;
        errorView.setVisibility(View.GONE);
    }

    /**
     * Maps the error code to a user message; decoding errors also name the video format when it is
     * known.
     */
    private String describe(PlaybackException error) {
        switch (error.errorCode) {
            case PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS:
                return "O servidor recusou o vídeo (limite de telas ou conteúdo fora do ar).";
            case PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED:
            case PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT:
                return "Sem conexão com o servidor de vídeo.";
            case PlaybackException.ERROR_CODE_DECODER_INIT_FAILED:
            case PlaybackException.ERROR_CODE_DECODER_QUERY_FAILED:
            case PlaybackException.ERROR_CODE_DECODING_FAILED:
            case PlaybackException.ERROR_CODE_DECODING_FORMAT_EXCEEDS_CAPABILITIES:
            case PlaybackException.ERROR_CODE_DECODING_FORMAT_UNSUPPORTED:
                return "Este aparelho não decodifica o formato deste vídeo"
                        + (videoFormat != null ? " (" + videoLabel(videoFormat) + ")" : "")
                        + ". Tente outra versão (FHD/HD).";
            default:
                return "Não foi possível reproduzir este conteúdo.";
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only key-down events are handled here; key-ups pass through untouched.
        if (event.getAction() != KeyEvent.ACTION_DOWN) return super.dispatchKeyEvent(event);
        int code = event.getKeyCode();

        // Priority order: next-episode card, channel list, mode panel, back, on-demand seeking,
        // then live keys.
        if (isNextCardVisible()) {
            if (code == KeyEvent.KEYCODE_BACK || code == KeyEvent.KEYCODE_ESCAPE) {
                dismissNextCard();
                return true;
            }
            if (code == KeyEvent.KEYCODE_ENTER || code == KeyEvent.KEYCODE_DPAD_CENTER) {
                if (findViewById(R.id.next_cancel).isFocused()) dismissNextCard();
                else playNextEpisode();
                return true;
            }
            // Left and right move focus between the card's two buttons.
            if (code == KeyEvent.KEYCODE_DPAD_LEFT || code == KeyEvent.KEYCODE_DPAD_RIGHT) {
                return super.dispatchKeyEvent(event);
            }
        }

        if (isListOpen()) {
            rescheduleListHide();
            if (code == KeyEvent.KEYCODE_BACK || code == KeyEvent.KEYCODE_ESCAPE) {
                closeChannelList();
                return true;
            }
            if (code == KeyEvent.KEYCODE_DPAD_LEFT) {
                if (!listInCategories && hasBrowse()) showCategories();
                else closeChannelList();
                return true;
            }
            if (code == KeyEvent.KEYCODE_DPAD_RIGHT && listInCategories) {
                showChannels(shown == items ? index : 0);
                return true;
            }
            // Other keys go to the list for its own navigation.
            return super.dispatchKeyEvent(event);
        }

        // Keys the mode panel does not use fall through to the general handling below.
        if (isModePanelOpen()) {
            if (code == KeyEvent.KEYCODE_BACK) {
                hideModePanel.run();
                return true;
            }
            if (code == KeyEvent.KEYCODE_ENTER || code == KeyEvent.KEYCODE_DPAD_CENTER) {
                applyModePanel();
                return true;
            }
            if (code == KeyEvent.KEYCODE_ESCAPE) {
                hideModePanel.run();
                return true;
            }
            if (code == KeyEvent.KEYCODE_DPAD_UP) {
                moveModePanel(-1);
                return true;
            }
            if (code == KeyEvent.KEYCODE_DPAD_DOWN) {
                moveModePanel(1);
                return true;
            }
        }
        if (code == KeyEvent.KEYCODE_BACK || code == KeyEvent.KEYCODE_ESCAPE) {
            // On demand, back first hides the visible controller before closing.
            if (!live && playerView.isControllerFullyVisible()) {
                playerView.hideController();
                return true;
            }
            finishWithResult();
            return true;
        }

        if (!live) {

            if (!playerView.isControllerFullyVisible()
                    && (code == KeyEvent.KEYCODE_DPAD_LEFT || code == KeyEvent.KEYCODE_DPAD_RIGHT)
                    && player != null) {
                // Held keys jump 30 s. From 5 s, left seeks to 0; near the end the target stops 1
                // s before the duration.
                long step = event.getRepeatCount() > 0 ? 30_000 : SEEK_STEP_MS;
                long position = player.getCurrentPosition() + (code == KeyEvent.KEYCODE_DPAD_RIGHT ? step : -step);
                long duration = player.getDuration();
                if (duration > 0) position = Math.min(position, duration - 1000);
                player.seekTo(Math.max(0, position));
                playerView.showController();
                showOsd();
                return true;
            }

            if (!playerView.isControllerFullyVisible()
                    && (code == KeyEvent.KEYCODE_DPAD_CENTER || code == KeyEvent.KEYCODE_ENTER)) {
                playerView.showController();
                showOsd();
                return true;
            }
            return super.dispatchKeyEvent(event);
        }

        // On live items, the menu key swaps the container format.
        if (code == KeyEvent.KEYCODE_MENU) {
            toggleFormat();
            showOsd();
            return true;
        }
        // Up and down open the mode panel or move its cursor, even when it is closed.
        if (code == KeyEvent.KEYCODE_DPAD_UP) {
            moveModePanel(-1);
            return true;
        }
        if (code == KeyEvent.KEYCODE_DPAD_DOWN) {
            moveModePanel(1);
            return true;
        }

        // Left and right step through the channel's quality variants.
        if (code == KeyEvent.KEYCODE_DPAD_RIGHT) {
            switchVariant(1);
            return true;
        }
        if (code == KeyEvent.KEYCODE_DPAD_LEFT) {
            switchVariant(-1);
            return true;
        }
        if (code == KeyEvent.KEYCODE_DPAD_CENTER || code == KeyEvent.KEYCODE_ENTER
                || code == KeyEvent.KEYCODE_GUIDE) {
            // The first OK shows the programme guide; the guide key and a second OK open the channel list.
            boolean okShowsGuide = epg && code != KeyEvent.KEYCODE_GUIDE
                    && nowIndex() >= 0 && !isEpgVisible();
            if (okShowsGuide) {
                showEpgPanel();
                showOsd();
                return true;
            }
            hideEpgPanel();
            if (channelAdapter != null) openChannelList();
            else showOsd();
            return true;
        }
        if (code == KeyEvent.KEYCODE_INFO) {
            showOsd();
            return true;
        }
        if (code == KeyEvent.KEYCODE_CHANNEL_UP) {
            zap(1);
            return true;
        }
        if (code == KeyEvent.KEYCODE_CHANNEL_DOWN) {
            zap(-1);
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Builds the guide panel (channel info on the left, now and next on the right) and a
     * resolution badge in the OSD title row. Both are created in code once, when the guide is
     * enabled.
     */
    private void buildEpgViews() {
        ViewGroup root = (ViewGroup) osd.getParent();
        epgPanel = new LinearLayout(this);
        epgPanel.setOrientation(LinearLayout.HORIZONTAL);
        epgPanel.setGravity(Gravity.CENTER_VERTICAL);
        epgPanel.setPadding(dp(40), dp(56), dp(40), dp(28));
        GradientDrawable fade = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0x00000000, 0xC8000000, 0xEB000000});
        epgPanel.setBackground(fade);
        epgPanel.setVisibility(View.GONE);

        LinearLayout left = new LinearLayout(this);
        left.setOrientation(LinearLayout.VERTICAL);
        epgChannelTitle = epgText(22, 0xFFECE7DD, true);
        epgChannelTitle.setMaxLines(1);
        epgChannelTitle.setEllipsize(TextUtils.TruncateAt.END);
        epgChannelSubtitle = epgText(15, 0xFFB0B3BE, false);
        epgChannelSubtitle.setMaxLines(1);
        epgChannelSubtitle.setEllipsize(TextUtils.TruncateAt.END);
        // This colour is replaced by the quality strip's colour each time showEpgPanel runs.
        epgChannelQuality = epgText(16, 0xFFFF7A1A, true);
        epgChannelQuality.setMaxLines(1);
        left.addView(epgChannelTitle);
        left.addView(epgChannelSubtitle);
        LinearLayout.LayoutParams qualityLp = new LinearLayout.LayoutParams(-2, -2);
        qualityLp.topMargin = dp(10);
        left.addView(epgChannelQuality, qualityLp);
        LinearLayout.LayoutParams leftLp = new LinearLayout.LayoutParams(0, -2, 34);
        leftLp.rightMargin = dp(28);
        epgPanel.addView(left, leftLp);

        View divider = new View(this);
        divider.setBackgroundColor(0x29FFFFFF);
        LinearLayout.LayoutParams dividerLp = new LinearLayout.LayoutParams(dp(1), -1);
        dividerLp.rightMargin = dp(32);
        epgPanel.addView(divider, dividerLp);

        epgCol = new LinearLayout(this);
        epgCol.setOrientation(LinearLayout.VERTICAL);
        epgPanel.addView(epgCol, new LinearLayout.LayoutParams(0, -2, 66));

        LinearLayout nowRow = new LinearLayout(this);
        nowRow.setOrientation(LinearLayout.HORIZONTAL);
        nowRow.setGravity(Gravity.CENTER_VERTICAL);
        epgNowLabel = epgPill("AGORA", true);
        epgNowTime = epgText(17, 0xFFD4D6DB, true);
        epgNowTitle = epgText(24, 0xFFFFFFFF, true);
        nowRow.addView(epgNowLabel);
        nowRow.addView(epgNowTime);
        nowRow.addView(epgNowTitle);
        epgNowTitle.setMaxLines(1);
        epgNowTitle.setEllipsize(TextUtils.TruncateAt.END);
        epgCol.addView(nowRow);

        // Range 0..1000, so progress is in thousandths of the programme.
        epgProgress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        epgProgress.setMax(1000);
        LinearLayout.LayoutParams progressLp = new LinearLayout.LayoutParams(-1, dp(4));
        progressLp.topMargin = dp(12);
        epgCol.addView(epgProgress, progressLp);

        epgDesc = epgText(15, 0xFFC3C6CC, false);
        epgDesc.setMaxLines(2);
        epgDesc.setEllipsize(TextUtils.TruncateAt.END);
        LinearLayout.LayoutParams descLp = new LinearLayout.LayoutParams(-1, -2);
        descLp.topMargin = dp(10);
        epgCol.addView(epgDesc, descLp);

        epgNextRow = new LinearLayout(this);
        epgNextRow.setOrientation(LinearLayout.HORIZONTAL);
        epgNextRow.setGravity(Gravity.CENTER_VERTICAL);
        epgNextLabel = epgPill("A SEGUIR", false);
        epgNextTime = epgText(16, 0xFFD4D6DB, true);
        epgNextTitle = epgText(17, 0xFFE6E7EA, true);
        epgNextRow.addView(epgNextLabel);
        epgNextRow.addView(epgNextTime);
        epgNextRow.addView(epgNextTitle);
        LinearLayout.LayoutParams nextLp = new LinearLayout.LayoutParams(-2, -2);
        nextLp.topMargin = dp(14);
        epgCol.addView(epgNextRow, nextLp);

        // Sits below the channel panel so the list stays on top.
        FrameLayout.LayoutParams panelLp = new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM);
        // Inserted just below the channel panel, or on top when that panel is not a child of this
        // root.
        int at = channelPanel != null && channelPanel.getParent() == root
                ? root.indexOfChild(channelPanel) : root.getChildCount();
        root.addView(epgPanel, at, panelLp);

        ViewGroup osdRow = (ViewGroup) osdTitle.getParent();
        resView = epgText(13, 0xFFFFFFFF, true);
        resView.setPadding(dp(8), dp(2), dp(8), dp(2));
        resView.setBackground(shape(0x59000000, 0x80FFFFFF, 6));
        resView.setVisibility(View.GONE);
        LinearLayout.LayoutParams resLp = new LinearLayout.LayoutParams(-2, -2);
        resLp.bottomMargin = dp(4);
        // Placed first in the title row, above the title.
        osdRow.addView(resView, 0, resLp);
    }

    /**
     * Single-line, end-ellipsised text with 12 dp right padding; size is in sp.
     */
    private TextView epgText(float size, int color, boolean bold) {
        TextView text = new TextView(this);
        text.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
        text.setTextColor(color);
        text.setMaxLines(1);
        text.setEllipsize(TextUtils.TruncateAt.END);
        if (bold) text.setTypeface(text.getTypeface(), Typeface.BOLD);
        text.setPadding(0, 0, dp(12), 0);
        return text;
    }

    private TextView epgPill(String label, boolean strong) {
        TextView pill = epgText(12, 0xFFFFFFFF, true);
        pill.setText(label);
        pill.setLetterSpacing(0.08f);
        pill.setPadding(dp(8), dp(3), dp(8), dp(3));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
        lp.rightMargin = dp(12);
        pill.setLayoutParams(lp);
        pill.setTag(strong ? "strong" : "soft");
        return pill;
    }

    /**
     * Applies the accent to the "now" pill and progress bar; runs on every showEpgPanel so an
     * accent change is picked up.
     */
    private void paintEpgPills() {
        if (epgNowLabel == null) return;
        epgNowLabel.setBackground(shape(accent, accent, 5));
        epgNowLabel.setTextColor(onAccentColor());
        epgNextLabel.setBackground(shape(0x24FFFFFF, 0x24FFFFFF, 5));
        epgProgress.setProgressTintList(ColorStateList.valueOf(accent));
        epgProgress.setProgressBackgroundTintList(ColorStateList.valueOf(0x2EFFFFFF));
    }

    // Picks dark or white text from the accent's relative luminance.
    private int onAccentColor() {
        // Unpacks each channel from the ARGB int and converts it to linear light before weighting.
        double r = lin((accent >> 16 & 0xFF) / 255.0);
        double g = lin((accent >> 8 & 0xFF) / 255.0);
        double b = lin((accent & 0xFF) / 255.0);
        return (0.2126 * r + 0.7152 * g + 0.0722 * b) > 0.4 ? 0xFF1B1206 : 0xFFFFFFFF;
    }

    /**
     * sRGB to linear light. For the default accent the luminance comes to about 0.35, under 0.4,
     * so the text is white.
     */
    private static double lin(double channel) {
        return channel <= .03928 ? channel / 12.92 : Math.pow((channel + .055) / 1.055, 2.4);
    }

    /**
     * Labels by the short edge: 1280 × 720 gives "HD · 720p", 720 × 576 gives "SD · 576p", and
     * 3840 × 2160 gives "4K".
     */
    private void showResolution(int width, int height) {
        if (resView == null || width <= 0 || height <= 0) return;
        int shortEdge = Math.min(width, height);
        String label = shortEdge >= 2000 ? "4K"
                : shortEdge >= 1000 ? "FULL HD · 1080p"
                : shortEdge >= 700 ? "HD · 720p" : "SD · " + shortEdge + "p";
        resView.setText(label);
        resView.setVisibility(View.VISIBLE);
    }

    /**
     * Clears the guide first, so an old channel's programmes never show on the new one. Builds a
     * four-entry request from the credentials and id in the stream URL. URLs that do not match
     * EPG_URL get no guide.
     */
    private void loadEpg() {
        epgTimes.clear();
        epgTexts.clear();
        epgForIndex = index;
        if (items.isEmpty()) return;
        Item item = items.get(index);
        Matcher m = EPG_URL.matcher(currentUrl(item));
        if (!m.find()) return;
        String api = m.group(1) + "/player_api.php?username=" + m.group(2)
                + "&password=" + m.group(3)
                + "&action=get_short_epg&stream_id=" + m.group(4)
                + "&limit=4";
        int forIndex = index;
        // The request reuses the item's headers; variant headers are not applied here.
        Map<String, String> headers = item.headers;
        EPG_IO.execute(() -> {
            List<long[]> times = new ArrayList<>();
            List<String[]> texts = new ArrayList<>();
            try {
                Request.Builder request = new Request.Builder().url(api);
                for (Map.Entry<String, String> entry : headers.entrySet()) {
                    request.header(entry.getKey(), entry.getValue());
                }
                OkHttpClient client = SecureDns.client(this).newBuilder()
                        .connectTimeout(8, TimeUnit.SECONDS)
                        .readTimeout(8, TimeUnit.SECONDS)
                        .build();
                try (Response response = client.newCall(request.build()).execute()) {
                    if (response.isSuccessful() && response.body() != null) {
                        JSONArray rows = new JSONObject(response.body().string())
                                .optJSONArray("epg_listings");
                        for (int i = 0; rows != null && i < rows.length(); i++) {
                            JSONObject row = rows.getJSONObject(i);
                            // Timestamps arrive in seconds and are stored in milliseconds; entries
                            // without a positive span are skipped.
                            long start = row.optLong("start_timestamp", 0) * 1000;
                            long stop = row.optLong("stop_timestamp", 0) * 1000;
                            if (start <= 0 || stop <= start) continue;
                            times.add(new long[]{start, stop});
                            texts.add(new String[]{
                                    b64(row.optString("title")),
                                    b64(row.optString("description"))
                            });
                        }
                    }
                }
            } catch (Exception ignored) {
            }
            runOnUiThread(() -> {
                // Dropped if the activity is closing, the channel changed, or a newer request was
                // started for another index.
                if (isFinishing() || forIndex != index || epgForIndex != forIndex) return;
                epgTimes.clear();
                epgTimes.addAll(times);
                epgTexts.clear();
                epgTexts.addAll(texts);
                // Pops the guide up as soon as a programme airing now is known.
                if (nowIndex() >= 0) showEpgPanel();
            });
        });
    }

    /**
     * Titles and descriptions arrive base64-encoded; a value that fails to decode is shown as
     * received.
     */
    private static String b64(String value) {
        if (value == null || value.isEmpty()) return "";
        try {
            return new String(Base64.decode(value, Base64.DEFAULT),
                    StandardCharsets.UTF_8).trim();
        } catch (Exception ignored) {
            return value;
        }
    }

    /**
     * Entry whose half-open span [start, stop) contains the current wall-clock time, or -1 when
     * none does.
     */
    private int nowIndex() {
        long now = System.currentTimeMillis();
        for (int i = 0; i < epgTimes.size(); i++) {
            long[] times = epgTimes.get(i);
            if (times[0] <= now && now < times[1]) return i;
        }
        return -1;
    }

    private boolean isEpgVisible() {
        return epgPanel != null && epgPanel.getVisibility() == View.VISIBLE;
    }

    /**
     * Shows the entry airing now and the one after it, and hides the OSD behind the guide. The
     * panel fades in only when it was hidden; it closes after 7 s.
     */
    private void showEpgPanel() {
        if (epgPanel == null || isListOpen()) return;
        int current = nowIndex();
        if (current < 0) return;
        DateFormat format = android.text.format.DateFormat.getTimeFormat(this);
        long[] times = epgTimes.get(current);
        String[] program = epgTexts.get(current);
        paintEpgPills();
        epgNowTime.setText(format.format(new Date(times[0])) + " – " + format.format(new Date(times[1])));
        epgNowTitle.setText(program[0]);
        long now = System.currentTimeMillis();
        // A programme from 20:00 to 21:00 at 20:15 reads 250 of 1000; the divisor is at least 1 to
        // guard zero-length spans.
        epgProgress.setProgress((int) Math.max(0,
                Math.min(1000, (now - times[0]) * 1000 / Math.max(1, times[1] - times[0]))));
        epgDesc.setText(program[1]);
        epgDesc.setVisibility(program[1].isEmpty() ? View.GONE : View.VISIBLE);
        if (current + 1 < epgTimes.size()) {
            epgNextTime.setText(format.format(new Date(epgTimes.get(current + 1)[0])));
            epgNextTitle.setText(epgTexts.get(current + 1)[0]);
            epgNextRow.setVisibility(View.VISIBLE);
        } else {
            epgNextRow.setVisibility(View.GONE);
        }
        Item item = items.get(index);
        epgChannelTitle.setText((index + 1) + "  " + item.title);
        epgChannelSubtitle.setText(item.subtitle);
        epgChannelSubtitle.setVisibility(item.subtitle == null || item.subtitle.isEmpty()
                ? View.GONE : View.VISIBLE);
        String quality = qualityText(item);
        epgChannelQuality.setText(quality != null ? quality : "");
        epgChannelQuality.setVisibility(quality != null ? View.VISIBLE : View.GONE);
        if (qualityView != null) epgChannelQuality.setTextColor(qualityView.getCurrentTextColor());

        osd.animate().cancel();
        osd.setAlpha(0f);
        if (epgPanel.getVisibility() != View.VISIBLE) {
            epgPanel.animate().cancel();
            epgPanel.setAlpha(0f);
            epgPanel.setVisibility(View.VISIBLE);
            epgPanel.animate().alpha(1f).setDuration(180).start();
        }
        handler.removeCallbacks(hideEpg);
        handler.postDelayed(hideEpg, 7000);
    }

    private void hideEpgPanel() {
        if (epgPanel == null) return;
        handler.removeCallbacks(hideEpg);
        epgPanel.animate().cancel();
        epgPanel.setVisibility(View.GONE);
    }

    private final Runnable hideEpg = this::hideEpgPanel;

    /**
     * Draws edge to edge and hides the status and navigation bars; a swipe shows them briefly.
     */
    private void hideSystemBars() {
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        WindowInsetsControllerCompat bars = WindowCompat.getInsetsController(
                getWindow(), getWindow().getDecorView());
        bars.hide(WindowInsetsCompat.Type.systemBars());
        bars.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
    }

    /**
     * Packs index, current label, format fixes, changed mode, replaced item, learned credits and,
     * on demand, position and duration in seconds into the result, then finishes.
     */
    private void finishWithResult() {
        Intent result = new Intent();
        result.putExtra(EXTRA_INDEX, index);
        if (currentLabel != null) result.putExtra(EXTRA_VARIANT_LABEL, currentLabel);
        if (formatFixes.length() > 0) {
            result.putExtra(EXTRA_FORMAT_FIXES, formatFixes.toString());
        }
        if (liveModeChanged) result.putExtra(EXTRA_LIVE_MODE, liveMode);
        if (listChanged && index < items.size() && items.get(index).raw != null) {
            result.putExtra(EXTRA_CURRENT_ITEM, items.get(index).raw);
        }
        // Closing a series episode after 60% of it counts as a credits sample, provided it runs
        // over 2 minutes.
        if (player != null && !live && index < items.size() && items.get(index).series) {
            long duration = player.getDuration();
            if (duration > 120_000 && player.getCurrentPosition() > duration * 0.6) {
                learnCredits((duration - player.getCurrentPosition()) / 1000.0, "close");
            }
        }
        // Reports credits only when learning changed them during this session.
        if (creditsSec > 0 && creditsSec != creditsStart) {
            result.putExtra(EXTRA_CREDITS_SEC, creditsSec);
        }
        if (player != null && !live) {
            long duration = player.getDuration();
            result.putExtra(EXTRA_POSITION_SEC, Math.max(0, player.getCurrentPosition()) / 1000.0);
            result.putExtra(EXTRA_DURATION_SEC, duration > 0 ? duration / 1000.0 : 0.0);
        }
        setResult(Activity.RESULT_OK, result);
        finish();
    }

    /**
     * Re-arms the watch (it returns early when not live) and the stats ticker. Playback resumes
     * only if the player was already prepared.
     */
    @Override
    protected void onStart() {
        super.onStart();
        handler.removeCallbacks(liveWatch);
        handler.postDelayed(liveWatch, WATCH_MS);
        statsHandler.removeCallbacks(statsTicker);
        statsHandler.post(statsTicker);
        if (player != null && player.getPlaybackState() != Player.STATE_IDLE) player.play();
    }

    /**
     * Stops the repeating watch and stats and pauses; other posted timers stay queued.
     */
    @Override
    protected void onStop() {
        super.onStop();
        handler.removeCallbacks(liveWatch);
        statsHandler.removeCallbacks(statsTicker);
        if (player != null) player.pause();
    }

    /**
     * Clears both handlers before release so no runnable touches a released player.
     */
    @Override
    protected void onDestroy() {
        statsHandler.removeCallbacksAndMessages(null);
        handler.removeCallbacksAndMessages(null);
        if (player != null) {
            player.release();
            player = null;
        }
        super.onDestroy();
    }

    /**
     * Reads shown on every call, so pointing shown at another list and notifying the adapter is
     * enough to change what the panel lists.
     */
    private final class ChannelAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return shown.size();
        }

        @Override
        public Object getItem(int position) {
            return shown.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convert, ViewGroup parent) {
            LinearLayout row = (LinearLayout) convert;
            if (row == null) {
                row = new LinearLayout(PlayerActivity.this);
                row.setOrientation(LinearLayout.HORIZONTAL);
                row.setGravity(Gravity.CENTER_VERTICAL);
                row.setPadding(dp(10), dp(10), dp(12), dp(10));

                TextView number = new TextView(PlayerActivity.this);
                number.setWidth(dp(36));
                number.setTextSize(14);
                number.setTypeface(Typeface.DEFAULT_BOLD);

                LinearLayout textColumn = new LinearLayout(PlayerActivity.this);
                textColumn.setOrientation(LinearLayout.VERTICAL);
                textColumn.setPadding(dp(8), 0, 0, 0);
                TextView channelTitle = new TextView(PlayerActivity.this);
                channelTitle.setTextSize(17);
                channelTitle.setMaxLines(2);
                channelTitle.setTypeface(Typeface.DEFAULT_BOLD);
                TextView channelSubtitle = new TextView(PlayerActivity.this);
                channelSubtitle.setTextSize(12);
                channelSubtitle.setTextColor(0xFFB0B3BE);
                textColumn.addView(channelTitle);
                textColumn.addView(channelSubtitle);

                row.addView(number);
                row.addView(textColumn, new LinearLayout.LayoutParams(0, -2, 1));
                // The three text views are kept in the tag so recycled rows are filled without a
                // lookup.
                row.setTag(new TextView[]{number, channelTitle, channelSubtitle});
            }

            TextView[] slots = (TextView[]) row.getTag();
            TextView number = slots[0];
            TextView channelTitle = slots[1];
            TextView channelSubtitle = slots[2];

            Item channel = shown.get(position);
            // The on-air marker appears only while showing the playing list, at the current index.
            boolean onAir = shown == items && position == index;
            number.setText(String.valueOf(position + 1));
            number.setTextColor(onAir ? accent : 0xFFB0B3BE);
            channelTitle.setText(channel.title);
            channelTitle.setTextColor(onAir ? accent : 0xFFECE7DD);

            StringBuilder detail = new StringBuilder();
            if (onAir) detail.append("● NO AR");
            // Multi-variant channels list their quality labels after the on-air marker.
            if (channel.variants.size() > 1) {
                if (detail.length() > 0) detail.append("   ");
                for (int v = 0; v < channel.variants.size(); v++) {
                    if (v > 0) detail.append(" · ");
                    detail.append(channel.variants.get(v).label);
                }
            }
            channelSubtitle.setText(detail);
            channelSubtitle.setVisibility(detail.length() > 0 ? View.VISIBLE : View.GONE);
            return row;
        }
    }

    /**
     * Lists browseCats by name; the category the playing list came from is marked and tinted with
     * the accent.
     */
    private final class CategoryAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return browseCats == null ? 0 : browseCats.length();
        }

        @Override
        public Object getItem(int position) {
            return browseCats.optJSONObject(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convert, ViewGroup parent) {
            TextView row = (TextView) convert;
            if (row == null) {
                row = new TextView(PlayerActivity.this);
                row.setPadding(dp(14), dp(14), dp(12), dp(14));
                row.setTextSize(17);
                row.setTypeface(Typeface.DEFAULT_BOLD);
                row.setMaxLines(2);
            }
            JSONObject category = browseCats.optJSONObject(position);
            // A null category compares as the empty string, so it is never marked as playing
            // unless playingCat is also empty.
            boolean playing = (category != null ? category.optString("id") : "").equals(playingCat);
            row.setText((playing ? "●  " : "") + (category != null ? category.optString("name") : ""));
            row.setTextColor(playing ? accent : 0xFFECE7DD);
            return row;
        }
    }
}
