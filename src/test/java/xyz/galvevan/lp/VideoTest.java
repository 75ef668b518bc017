/*
 * Covers the video side of the player: which decoders are chosen and the warning shown when video
 * can't be displayed. It also covers the text for each playback error, text colour on the accent,
 * the data saver's limits and the labels given to video formats. Tests start a stub live channel
 * or film through App. They then read view texts and colours, track selector parameters, or the
 * results of private methods called by reflection. Robolectric's codec shadows supply the decoder
 * list, so tests that change it do so before play.
 */
package xyz.galvevan.lp;

import static org.junit.Assert.assertEquals;

import android.graphics.Color;
import android.view.KeyEvent;
import android.widget.TextView;

import androidx.media3.common.C;
import androidx.media3.common.ColorInfo;
import androidx.media3.common.Format;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.PlaybackException;
import androidx.media3.exoplayer.mediacodec.MediaCodecInfo;
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector;
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

import java.util.ArrayList;
import java.util.List;

/** Video problems, the accent colour and the data saver. */
@RunWith(RobolectricTestRunner.class)
public class VideoTest {
    /**
     * Shared start of the audio-only warning; each test adds its own diagnostic part after the
     * version mark and closes the bracket.
     */
    private static final String WARNING = "Este aparelho não consegue mostrar o vídeo deste conteúdo (480p · H.264). "
            + "Só o áudio está tocando.\nEscolha a versão FHD/HD do filme, se houver.\n[v1.0 · ";

    /**
     * Starts the stub live channel 101 with default options.
     */
    private static App channel() throws Exception {
        return new App().play(LiveTest.options(LiveTest.channel("Canal Um", "101")));
    }

    @Test
    public void hardwareDecodersArePreferredForHeavyCodecsOnly() throws Exception {
        App app = new App();
        // Decoders are registered before play so that the player sees them.
        App.decoder("video/hevc", "OMX.soft.hevc", false);
        App.decoder("video/hevc", "OMX.hw.hevc", true);
        App.decoder("video/avc", "OMX.soft.avc", false);
        app.play(LiveTest.options(LiveTest.channel("Canal Um", "101")));
        MediaCodecSelector selector = (MediaCodecSelector) app.field("HARDWARE_VIDEO_FIRST");
        List<String> names = new ArrayList<>();
        for (String mime : new String[]{"video/hevc", "video/avc"}) {
            for (MediaCodecInfo info : selector.getDecoderInfos(mime, false, false)) names.add(info.name);
        }
        // For HEVC only the hardware decoder is returned. For AVC the list is not reordered:
        // OMX.lp.avc, which this test did not register, comes ahead of the software one.
        assertEquals(List.of("OMX.hw.hevc", "OMX.lp.avc", "OMX.soft.avc"), names);
    }

    @Test
    public void videoTheDeviceCannotShowGivesTheWarning() throws Exception {
        App app = new App();
        // Clearing the shadow codec lists leaves no decoder that can start, so after 5 s only
        // audio plays.
        ShadowMediaCodecList.reset();
        ShadowMediaCodec.clearCodecs();
        app.play(LiveTest.options(LiveTest.channel("Canal Um", "101"))).run(5000);
        assertEquals(WARNING + "nenhum decodificador iniciou]", app.text(R.id.error));
    }

    @Test
    public void framesFrozenWhilePlayingGiveTheWarning() throws Exception {
        // A film: liveWatch could reconnect a live channel meanwhile, which starts the count over.
        App app = new App().play(new JSONObject().put("items",
                new JSONArray().put(App.item("Filme Um", FilmsTest.film("um", 200))))).run(2000);
        // Removing the surface stops new video frames while playback goes on.
        app.exo().clearVideoSurface();
        app.run(8000);
        // Eight seconds without frames is not yet enough for the warning.
        assertEquals("", app.text(R.id.error));
        // Three checks 4 s apart without a new frame, after the one that sees the last frame.
        for (int i = 0; i < 12 && app.text(R.id.error).isEmpty(); i++) app.run(1000);
        // Here the suffix reports that the device claims support and names the decoder in use.
        assertEquals(WARNING + "aparelho: suporta · OMX.lp.avc]", app.text(R.id.error));
    }

    @Test
    public void eachErrorKindHasItsText() throws Exception {
        App app = channel().run(1000);
        // Four error codes and their texts. A file-not-found error has no text of its own and gets
        // the generic message, and the decoding text names the current format, 480p H.264.
        int[] codes = {PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS,
                PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT,
                PlaybackException.ERROR_CODE_DECODING_FORMAT_UNSUPPORTED,
                PlaybackException.ERROR_CODE_IO_FILE_NOT_FOUND};
        String[] texts = {"O servidor recusou o vídeo (limite de telas ou conteúdo fora do ar).",
                "Sem conexão com o servidor de vídeo.",
                "Este aparelho não decodifica o formato deste vídeo (480p · H.264). Tente outra versão (FHD/HD).",
                "Não foi possível reproduzir este conteúdo."};
        for (int i = 0; i < codes.length; i++) {
            assertEquals(texts[i], app.call("describe", new PlaybackException("x", null, codes[i])));
        }
    }

    @Test
    public void textOnALightAccentIsDarkAndOnTheDefaultWhite() throws Exception {
        App app = new App().play(LiveTest.options(LiveTest.channel("Canal Um", "101"))
                .put("epg", true).put("accentColor", "#FFE0B2")).run(1500);
        // On a light accent the quality label takes the accent colour itself, while text placed on
        // the accent turns dark.
        assertEquals(0xFFFFE0B2, ((TextView) app.player.findViewById(R.id.osd_quality)).getCurrentTextColor());
        assertEquals(0xFF1B1206, ((TextView) app.field("epgNowLabel")).getCurrentTextColor());
        // Up brings up the mode badges; the second one is checked here.
        app.key(KeyEvent.KEYCODE_DPAD_UP);
        assertEquals(0xFF1B1206, ((TextView[]) app.field("modeBadges"))[1].getCurrentTextColor());
        app = channel();
        // Without accentColor, both helpers give white text.
        assertEquals(Color.WHITE, app.call("onAccent"));
        assertEquals(Color.WHITE, app.call("onAccentColor"));
    }

    @Test
    public void theDataSaverCapsVideoSelection() throws Exception {
        App app = new App().play(LiveTest.options(LiveTest.channel("Canal Um", "101"))
                .put("dataSaver", true)).run(2000);
        DefaultTrackSelector.Parameters saver = ((DefaultTrackSelector) app.exo().getTrackSelector()).getParameters();
        // The saver caps video at 854 × 480 and 1.2 Mbit/s; without it the width limit stays at
        // Integer.MAX_VALUE.
        assertEquals(854, saver.maxVideoWidth);
        assertEquals(480, saver.maxVideoHeight);
        assertEquals(1_200_000, saver.maxVideoBitrate);
        assertEquals(Integer.MAX_VALUE, ((DefaultTrackSelector) channel().exo().getTrackSelector()).getParameters().maxVideoWidth);
    }

    @Test
    public void videoLabelsNameSizeCodecAndRange() throws Exception {
        App app = channel();
        // 2160 lines give 4K, and the ST2084 transfer gives HDR. A 1080 × 1920 portrait frame is
        // named by its smaller side, and codec string hvc1.2 gives 10 bits. A dvh1 codec string
        // replaces the codec name with Dolby Vision, and a height alone still gives 720p. An
        // unknown MIME type shows its subtype in capitals.
        Format[] formats = {
                new Format.Builder().setWidth(3840).setHeight(2160).setSampleMimeType(MimeTypes.VIDEO_H265)
                        .setColorInfo(new ColorInfo.Builder().setColorTransfer(C.COLOR_TRANSFER_ST2084).build()).build(),
                new Format.Builder().setWidth(1080).setHeight(1920).setSampleMimeType(MimeTypes.VIDEO_H265)
                        .setCodecs("hvc1.2.4.L153").build(),
                new Format.Builder().setHeight(720).setSampleMimeType(MimeTypes.VIDEO_H265).setCodecs("dvh1.05.06").build(),
                new Format.Builder().setWidth(854).setHeight(480).setSampleMimeType("video/x-vnd.on2.vp8").build()};
        String[] labels = {"4K · HEVC (H.265) · HDR", "1080p · HEVC (H.265) · 10 bits", "720p · Dolby Vision",
                "480p · X-VND.ON2.VP8"};
        for (int i = 0; i < formats.length; i++) assertEquals(labels[i], app.call("videoLabel", formats[i]));
    }
}
