/*
 * Checks SoundFile's MP3 reading and saving against files that ToneMp3 encodes, each written into
 * a JUnit temporary folder. The tests compare rates, frame sizes, byte offsets and gains with
 * numbers worked out from the encoder settings. They also cover ID3 tags, bad input, a parse
 * stopped from the listener, and saved trims, cuts and duplicates read back.
 */
package com.milelia.ringdroid2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SoundFileTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * The progress listener always answers true, so the whole file is parsed.
     */
    private SoundFile read(File f) throws IOException {
        return SoundFile.create(f.getPath(), fraction -> true);
    }

    @Test
    public void readsFramesRatesAndGainsOfMpeg1AndMpeg25() throws IOException {
        File f = ToneMp3.write(folder.newFile("a.mp3"), 4, 44100, 128);
        SoundFile sf = read(f);
        assertEquals("MP3", sf.getFileType());
        assertEquals(44100, sf.getSampleRate());
        assertEquals(1152, sf.getSamplesPerFrame());
        assertEquals(128, sf.getBitrateKbps());
        // getNumFrames() * 1152 stays an int until the division by 44100.0 gives seconds: about
        // 153 frames make 4 s, and 0.1 s leaves room for about 4 extra encoder frames.
        assertEquals(4.0, sf.getNumFrames() * 1152 / 44100.0, 0.1);
        // 128 kbps at 44.1 kHz: 417 bytes a frame, 418 with padding.
        assertEquals(0, sf.getByteOffset(0));
        // A frame is 144 * 128000 / 44100 = 417.96 bytes, truncated to 417, so frame 1 starts at
        // 417, or at 418 if frame 0 is padded.
        int second = sf.getByteOffset(1);
        assertTrue(second == 417 || second == 418);
        // The offset at index getNumFrames() marks the end of the audio, here the file length.
        assertEquals(f.length(), sf.getByteOffset(sf.getNumFrames()));
        // Silence, then a quiet tone, then a loud one (frames at 0.5, 1.5 and 3 s).
        int[] gains = sf.getFrameGains();
        // Frame i starts at i * 1152 / 44100 s: 19 gives 0.50, 57 gives 1.49 and 115 gives 3.00.
        assertEquals(0, gains[19]);
        assertTrue(gains[57] > 0);
        assertTrue(gains[57] < gains[115]);

        SoundFile low = read(ToneMp3.write(folder.newFile("b.mp3"), 4, 11025, 16));
        assertEquals(11025, low.getSampleRate());
        // 11025 Hz is an MPEG-2.5 rate, where a layer III frame holds 576 samples, so each lasts
        // about 52 ms.
        assertEquals(576, low.getSamplesPerFrame());
        assertEquals(16, low.getBitrateKbps());
        assertEquals(4.0, low.getNumFrames() * 576 / 11025.0, 0.2);
    }

    @Test
    public void skipsId3TagsAroundTheFrames() throws IOException {
        File plain = ToneMp3.write(folder.newFile("plain.mp3"), 2, 44100, 128);
        ByteArrayOutputStream tagged = new ByteArrayOutputStream();
        // ID3v2 header with a 266-byte body (size as 7-bit bytes: 2, 10), then an ID3v1 tag.
        tagged.write(new byte[]{'I', 'D', '3', 3, 0, 0, 0, 0, 2, 10});
        tagged.write(new byte[266]);
        tagged.write(Files.readAllBytes(plain.toPath()));
        byte[] v1 = new byte[128];
        v1[0] = 'T';
        v1[1] = 'A';
        v1[2] = 'G';
        tagged.write(v1);
        File f = folder.newFile("tagged.mp3");
        Files.write(f.toPath(), tagged.toByteArray());

        SoundFile sf = read(f);
        assertEquals(read(plain).getNumFrames(), sf.getNumFrames());
        // The audio starts after the 10-byte ID3v2 header and its 266-byte body, so at 10 + 266 =
        // 276.
        assertEquals(276, sf.getByteOffset(0));
        assertEquals(f.length() - 128, sf.getByteOffset(sf.getNumFrames()));
    }

    @Test
    public void unknownTypeNoFramesAndCancel() throws IOException {
        File wav = folder.newFile("a.wav");
        // A .wav name gives null, while the .mp3 name with non-audio bytes below throws instead.
        assertNull(SoundFile.create(wav.getPath(), fraction -> true));

        File text = folder.newFile("text.mp3");
        Files.write(text.toPath(), "not a sound".getBytes());
        try {
            read(text);
            fail();
        } catch (IOException expected) {
        }

        File f = ToneMp3.write(folder.newFile("c.mp3"), 4, 44100, 128);
        // A listener that answers false halts the parse, leaving well under half the frames.
        SoundFile stopped = SoundFile.create(f.getPath(), fraction -> false);
        assertTrue(stopped.getNumFrames() < read(f).getNumFrames() / 2);
    }

    @Test
    public void savesCopyWholeFrames() throws IOException {
        File f = ToneMp3.write(folder.newFile("d.mp3"), 4, 44100, 128);
        byte[] source = Files.readAllBytes(f.toPath());
        SoundFile sf = read(f);
        int n = sf.getNumFrames();

        File trim = folder.newFile("trim.mp3");
        sf.saveTrim(trim, 10, 20);
        // saveTrim(file, 10, 20) copies frames 10 to 29 byte for byte, from offset 10 up to offset
        // 30.
        assertArrayEquals(Arrays.copyOfRange(source, sf.getByteOffset(10), sf.getByteOffset(30)),
                Files.readAllBytes(trim.toPath()));
        assertEquals(20, read(trim).getNumFrames());

        File middle = folder.newFile("middle.mp3");
        sf.saveWithoutMiddle(middle, 0, 10, 30, n - 30);
        // Frames 0 to 9 and 30 to n-1 remain: 10 + (n - 30) = n - 20.
        assertEquals(n - 20, read(middle).getNumFrames());
        assertEquals(sf.getByteOffset(10) + source.length - sf.getByteOffset(30), middle.length());

        File twice = folder.newFile("twice.mp3");
        sf.saveDuplicate(twice, 0, 30, 10, n - 10);
        // Frames 0 to 29 and then 10 to n-1 are written: 30 + (n - 10) = n + 20.
        assertEquals(n + 20, read(twice).getNumFrames());

        // A range past the last frame stops at the end of the audio.
        sf.saveTrim(trim, n - 5, 10);
        assertEquals(5, read(trim).getNumFrames());
    }
}
