/*
 * Builds a small three-frame movie file in the app cache and runs CutsceneConvert.convert on it
 * against Robolectric's shadow MediaCodec encoders. encoders() registers a video and an audio
 * encoder that copy each input buffer to the output and also into the pictures or sound streams,
 * so the tests can check what the converter fed in. thp() writes the header and the frames. Each
 * test calls encoders() first, and clear() removes the registrations after it. The first test
 * checks progress, picture bytes, decoded sound and output length; the second cancels midway and
 * expects neither the output nor its .part file.
 */
package io.github.zaltavel.mareshine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import android.content.Context;
import android.media.MediaFormat;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaCodec;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class CutsceneConvertTest {
    private final Context c = RuntimeEnvironment.getApplication();
    /**
     * A 32×16 picture, three frames, and 28 sound samples per channel in each frame; 28 is exactly
     * two 14-sample blocks, which the audio layout in thp() depends on.
     */
    private static final int W = 32, H = 16, FRAMES = 3, SAMPLES = 28;
    /** What the encoders were given, as a device's encoders would take it. */
    private final ByteArrayOutputStream pictures = new ByteArrayOutputStream(), sound = new ByteArrayOutputStream();

    private void encoders() {
        // Video buffers are W*H*2 = 1024 bytes, room for the W*H*3/2 = 768 bytes per picture that
        // the first test expects; the lambda passes bytes through unchanged, so the output equals
        // what was given.
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(W * H * 2, W * H * 2,
                (in, out) -> copy(in, out, pictures)));
        // 4096-byte buffers for sound; one frame of 28 samples in two 16-bit channels is 112
        // bytes.
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC, new ShadowMediaCodec.CodecConfig(4096, 4096,
                (in, out) -> copy(in, out, sound)));
    }

    /**
     * Drains the whole input buffer, records the bytes in seen, then writes them to the output;
     * the output must have room for all of in.remaining(), or put throws BufferOverflowException.
     */
    private static void copy(ByteBuffer in, ByteBuffer out, ByteArrayOutputStream seen) {
        byte[] b = new byte[in.remaining()];
        in.get(b);
        seen.write(b, 0, b.length);
        out.put(b);
    }

    @After
    public void clear() {
        // Removes the encoders added by encoders(), so the next test registers its own from
        // scratch.
        ShadowMediaCodec.clearCodecs();
    }

    /** A THP movie: JPEG pictures, and two channels of DSP-ADPCM sound in each frame. */
    private File thp() throws IOException {
        List<byte[]> frames = new ArrayList<>();
        for (int i = 0; i < FRAMES; i++) {
            BufferedImage image = new BufferedImage(W, H, BufferedImage.TYPE_INT_RGB);
            image.setRGB(i, 0, 0xFF0000);
            ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
            ImageIO.write(image, "jpg", jpeg);
            // channelSize = 28 / 14 * 8 = 16 bytes: two blocks, each one header byte plus seven
            // bytes holding 14 four-bit samples.
            int channelSize = SAMPLES / 14 * 8;
            // 80 header bytes precede the sample data, so 80 + 2 * 16 = 112 bytes; apart from the
            // two ints and the two shorts set below, the header stays zero.
            ByteBuffer audio = ByteBuffer.allocate(80 + 2 * channelSize).order(ByteOrder.BIG_ENDIAN);
            audio.putInt(channelSize).putInt(SAMPLES);
            // Coefficient pair 1 of each channel is (1.0, 0): each sample adds to the one before.
            audio.putShort(8 + 4, (short) 2048).putShort(40 + 4, (short) 2048);
            // Sample data starts at byte 80: channel 0's 16 bytes, then channel 1's.
            audio.position(80);
            for (int ch = 0; ch < 2; ch++)
                for (int block = 0; block < SAMPLES / 14; block++) {
                    audio.put((byte) 0x11); // pair 1, scale 2
                    // With scale 2, channel 0's nibbles +1 and -1 give steps of +2 and -2, and
                    // channel 1's +2 and +2 give steps of +4; the first test reads these back as
                    // 2, 0 and 4, 8.
                    for (int k = 0; k < 7; k++) audio.put((byte) (ch == 0 ? 0x1F : 0x22)); // +1,-1 / +2,+2
                }
            // A frame is 16 bytes of four ints, then the JPEG, then the audio block.
            ByteBuffer frame = ByteBuffer.allocate(16 + jpeg.size() + audio.capacity());
            // The ints are the next frame's size (0 until it is filled in below), 0, the JPEG
            // length and the audio length.
            frame.putInt(0).putInt(0).putInt(jpeg.size()).putInt(audio.capacity());
            frame.put(jpeg.toByteArray()).put(audio.array());
            frames.add(frame.array());
        }
        // Each frame's first int becomes the byte length of the frame after it; the last frame
        // keeps 0.
        for (int i = 0; i < FRAMES - 1; i++) ByteBuffer.wrap(frames.get(i)).putInt(0, frames.get(i + 1).length);
        ByteBuffer head = ByteBuffer.allocate(0x60);
        // Header ints are big-endian, ByteBuffer's default; the frame count and the first frame's
        // byte length follow the float 29.97.
        head.put("THP\0".getBytes()).putInt(0x00011000).putInt(0).putInt(0).putFloat(29.97f).putInt(FRAMES)
                .putInt(frames.get(0).length).putInt(0).putInt(0x30).putInt(0).putInt(0x60).putInt(0);
        head.putInt(2).put((byte) 0).put((byte) 1);
        // Skips to 0x44 for the width, height and sound fields; the bytes skipped stay zero.
        head.position(0x44);
        head.putInt(W).putInt(H).putInt(0).putInt(2).putInt(32000).putInt(SAMPLES * FRAMES).putInt(1);
        // The frames are written straight after the 0x60-byte header; a second call overwrites the
        // same cache file.
        File file = new File(c.getCacheDir(), "movie.thp");
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        all.write(head.array());
        for (byte[] f : frames) all.write(f);
        Files.write(file.toPath(), all.toByteArray());
        return file;
    }

    @Test
    public void aThpBecomesAnMp4WithPicturesAndSound() throws Exception {
        encoders();
        File mp4 = new File(c.getCacheDir(), "movie.mp4");
        // Collects each frame number passed to Progress.frame; the callback also checks that the
        // total is always FRAMES.
        List<Integer> done = new ArrayList<>();
        CutsceneConvert.convert(thp(), mp4, new CutsceneConvert.Progress() {
            public boolean cancelled() { return false; }
            public void frame(int frame, int frames) { done.add(frame); assertEquals(FRAMES, frames); }
        });
        // Frames are reported one-based, once each, in order.
        assertEquals(List.of(1, 2, 3), done);
        // 3 frames × 32 × 16 × 3/2 = 2304 bytes reach the video encoder.
        assertEquals(FRAMES * W * H * 3 / 2, pictures.size());
        // Interleaved 16-bit PCM: channel 0 steps +2, -2; channel 1 climbs by 4.
        ByteBuffer pcm = ByteBuffer.wrap(sound.toByteArray()).order(ByteOrder.LITTLE_ENDIAN);
        // 3 frames × 28 samples × 2 channels × 2 bytes = 336 bytes.
        assertEquals(FRAMES * SAMPLES * 4, pcm.capacity());
        // Each channel's first sample is its first step taken from 0.
        assertEquals(2, pcm.getShort(0));
        assertEquals(4, pcm.getShort(2));
        assertEquals(0, pcm.getShort(4));
        assertEquals(8, pcm.getShort(6));
        // Both tracks went into the file.
        assertEquals(pictures.size() + sound.size(), mp4.length());
        // A finished conversion leaves no .part file beside the output.
        assertFalse(new File(mp4.getPath() + ".part").exists());
    }

    @Test
    public void aCancelLeavesNoMp4() throws Exception {
        encoders();
        File mp4 = new File(c.getCacheDir(), "movie.mp4");
        try {
            CutsceneConvert.convert(thp(), mp4, new CutsceneConvert.Progress() {
                // Holds the last frame number reported, so cancelled() turns true once frame 2 has
                // been reported.
                int frames;
                public boolean cancelled() { return frames > 1; }
                public void frame(int frame, int all) { frames = frame; }
            });
            fail("not cancelled");
        } catch (IOException e) {
            // Cancellation reaches the caller as an IOException with the message "Cancelled.".
            assertEquals("Cancelled.", e.getMessage());
        }
        // Neither the output nor its .part file may remain after a cancel.
        assertFalse(mp4.exists());
        assertFalse(new File(mp4.getPath() + ".part").exists());
    }
}
