/*
 * Encodes a 440 Hz mono sine to MP3 with the jump3r LAME encoder and writes the bytes to a file
 * for tests. write first looks in a static cache for the same seconds, rate and bitrate, and calls
 * encode only on a miss, so each setting is encoded once per JVM.
 */
package com.milelia.ringdroid2;

import de.sciss.jump3r.lowlevel.LameEncoder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.sound.sampled.AudioFormat;

/** Mono MP3s encoded as the recorder does: 1 s of silence, 1 s of a quiet tone, then a loud one. */
final class ToneMp3 {
    /**
     * Keyed as "seconds/rate/kbps", for example "4/44100/128".
     */
    private static final Map<String, byte[]> made = new HashMap<>();

    static File write(File file, int seconds, int sampleRate, int kbps) throws IOException {
        byte[] mp3 = made.computeIfAbsent(seconds + "/" + sampleRate + "/" + kbps,
                k -> encode(seconds, sampleRate, kbps));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(mp3);
        }
        return file;
    }

    private static byte[] encode(int seconds, int sampleRate, int kbps) {
        // Two bytes per 16-bit mono sample: 4 s at 44100 Hz needs 352800 bytes.
        byte[] pcm = new byte[seconds * sampleRate * 2];
        for (int i = 0; i < pcm.length / 2; i++) {
            double t = (double) i / sampleRate;
            double amplitude = t < 1 ? 0 : t < 2 ? 0.05 : 0.5;
            // Peaks reach about 1638 in the quiet second and 16383 after it.
            short s = (short) (amplitude * 32767 * Math.sin(2 * Math.PI * 440 * t));
            // Low byte first, matching the little-endian signed format given to the encoder.
            pcm[2 * i] = (byte) s;
            pcm[2 * i + 1] = (byte) (s >> 8);
        }
        LameEncoder encoder = new LameEncoder(new AudioFormat(sampleRate, 16, 1, true, false),
                kbps, LameEncoder.CHANNEL_MODE_MONO, LameEncoder.QUALITY_MIDDLE, false);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[encoder.getMP3BufferSize()];
        for (int off = 0; off < pcm.length; off += encoder.getPCMBufferSize()) {
            // The last chunk may be shorter than getPCMBufferSize(); encodeBuffer returns how many
            // MP3 bytes it put into buffer.
            byte[] chunk = Arrays.copyOfRange(pcm, off, Math.min(pcm.length, off + encoder.getPCMBufferSize()));
            out.write(buffer, 0, encoder.encodeBuffer(chunk, 0, chunk.length, buffer));
        }
        // encodeFinish flushes the frames the encoder still holds, which end the file.
        out.write(buffer, 0, encoder.encodeFinish(buffer));
        encoder.close();
        return out.toByteArray();
    }
}
