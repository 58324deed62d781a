/*
 * Checks VideoCapabilityUtil.getRecommendedResolution against two video decoders added to
 * Robolectric's codec list. The result must fit the sizes both decoders accept and keep the
 * requested aspect ratio, or be null when no width can do so. The helper builds each decoder from
 * a name, a MIME type and a frame size.
 */
package com.tencent.tcr.sdk.api.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.util.Pair;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodecList;

@RunWith(RobolectricTestRunner.class)
public class VideoCapabilityUtilTest {

    /**
     * Builds a decoder-only MediaCodecInfo whose capabilities come from a video MediaFormat of the
     * given size, with no profile levels and only the flexible YUV420 color format.
     */
    private static MediaCodecInfo decoder(String name, String mime, int width, int height) {
        return MediaCodecInfoBuilder.newBuilder()
                .setName(name)
                .setIsEncoder(false)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(MediaFormat.createVideoFormat(mime, width, height))
                        .setIsEncoder(false)
                        .setProfileLevels(new MediaCodecInfo.CodecProfileLevel[0])
                        .setColorFormats(new int[]{MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible})
                        .build())
                .build();
    }

    @Test
    public void recommendedResolutionFitsTheDecodersAndKeepsTheRatio() {
        // Robolectric's decoders: the sizes both can take are 1..1920 by 1..1080.
        ShadowMediaCodecList.addCodec(decoder("avc.decoder", MediaFormat.MIMETYPE_VIDEO_AVC, 1920, 1080));
        ShadowMediaCodecList.addCodec(decoder("hevc.decoder", MediaFormat.MIMETYPE_VIDEO_HEVC, 4096, 2160));
        // 2560x1440 is 16:9 and scales down to 1920x1080. 1280x720 already fits and comes back
        // unchanged. 1080x2160 is 1:2, so its height is capped at 1080 and its width becomes 540.
        assertEquals(new Pair<>(1920, 1080), VideoCapabilityUtil.getRecommendedResolution(2560, 1440));
        assertEquals(new Pair<>(1280, 720), VideoCapabilityUtil.getRecommendedResolution(1280, 720));
        assertEquals(new Pair<>(540, 1080), VideoCapabilityUtil.getRecommendedResolution(1080, 2160));
        // No width within the range keeps this ratio.
        assertNull(VideoCapabilityUtil.getRecommendedResolution(1, 5000));
    }
}
