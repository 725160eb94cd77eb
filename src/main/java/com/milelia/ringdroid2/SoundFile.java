package com.milelia.ringdroid2;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * An MP3 file read frame by frame: where each frame starts and a gain per frame for the
 * waveform. Edits are saved by copying whole frames to a new file, so nothing is re-encoded.
 */
public class SoundFile {

    public interface SoundFileProgressListener {
        /**
         * @param fractionComplete 0..1 of the file read so far
         * @return false to stop reading
         */
        boolean onProgress(double fractionComplete);
    }

    // Layer III bitrates in kbps by header index, MPEG-1 and MPEG-2/2.5.
    private static final int[] BITRATES_V1 =
            {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};
    private static final int[] BITRATES_V2 =
            {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160};
    // Sample rates by header index for MPEG-2.5, (reserved), MPEG-2 and MPEG-1.
    private static final int[][] SAMPLE_RATES =
            {{11025, 12000, 8000}, null, {22050, 24000, 16000}, {44100, 48000, 32000}};

    private final File file;
    private int sampleRate;
    private int samplesPerFrame;
    private int numFrames;
    private int[] frameOffsets;   // numFrames + 1 entries: the last is the end of the last frame
    private int[] frameGains;

    private SoundFile(File file) {
        this.file = file;
    }

    /**
     * Reads an MP3 file. Returns null when the name does not end in .mp3; reading stops early,
     * with the frames read so far, when the listener returns false.
     */
    public static SoundFile create(String path, SoundFileProgressListener listener)
            throws IOException {
        File f = new File(path);
        if (!f.getName().toLowerCase(Locale.ROOT).endsWith(".mp3")) {
            return null;
        }
        SoundFile soundFile = new SoundFile(f);
        soundFile.readFrames(listener);
        return soundFile;
    }

    private void readFrames(SoundFileProgressListener listener) throws IOException {
        List<Integer> offsets = new ArrayList<>();
        List<Integer> gains = new ArrayList<>();
        // The header, its CRC and the longest side information (MPEG-1 stereo).
        byte[] head = new byte[38];
        long pos = 0;
        long lastReport = 0;
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            long length = in.length();
            in.read(head, 0, 10);
            // An ID3v2 tag: "ID3", version, flags and a size of four 7-bit bytes after its 10
            // bytes.
            if (head[0] == 'I' && head[1] == 'D' && head[2] == '3') {
                pos = 10 + ((head[6] & 0x7f) << 21 | (head[7] & 0x7f) << 14
                        | (head[8] & 0x7f) << 7 | (head[9] & 0x7f));
            }
            // Frames follow each other; the first bytes that do not start a frame (an ID3v1 tag,
            // junk or the end of the file) end the audio.
            while (pos + 4 <= length) {
                in.seek(pos);
                Arrays.fill(head, (byte) 0);
                in.read(head);
                int frameLength = frameLength(head);
                if (frameLength <= 0 || pos + frameLength > length) {
                    break;
                }
                if (offsets.isEmpty()) {
                    int b1 = head[1] & 0xff;
                    sampleRate = SAMPLE_RATES[(b1 >> 3) & 3][((head[2] & 0xff) >> 2) & 3];
                    samplesPerFrame = isMpeg1(b1) ? 1152 : 576;
                }
                offsets.add((int) pos);
                gains.add(frameGain(head));
                pos += frameLength;
                if (pos - lastReport > 16384) {
                    lastReport = pos;
                    if (!listener.onProgress((double) pos / length)) {
                        break;
                    }
                }
            }
        }
        if (offsets.isEmpty()) {
            throw new IOException("No MP3 frames in " + file);
        }
        numFrames = offsets.size();
        frameOffsets = new int[numFrames + 1];
        frameGains = new int[numFrames];
        for (int i = 0; i < numFrames; i++) {
            frameOffsets[i] = offsets.get(i);
            frameGains[i] = gains.get(i);
        }
        frameOffsets[numFrames] = (int) pos;
    }

    private static boolean isMpeg1(int b1) {
        return ((b1 >> 3) & 3) == 3;
    }

    /** Length in bytes of the Layer III frame whose header heads data, or 0 when it is no header. */
    private static int frameLength(byte[] data) {
        int b1 = data[1] & 0xff;
        int b2 = data[2] & 0xff;
        int version = (b1 >> 3) & 3;
        int bitrateIndex = b2 >> 4;
        int rateIndex = (b2 >> 2) & 3;
        if ((data[0] & 0xff) != 0xff || (b1 & 0xe0) != 0xe0 || version == 1
                || ((b1 >> 1) & 3) != 1 || bitrateIndex == 0 || bitrateIndex == 15
                || rateIndex == 3) {
            return 0;
        }
        int kbps = (isMpeg1(b1) ? BITRATES_V1 : BITRATES_V2)[bitrateIndex];
        int padding = (b2 >> 1) & 1;
        return (isMpeg1(b1) ? 144 : 72) * kbps * 1000 / SAMPLE_RATES[version][rateIndex] + padding;
    }

    /**
     * The frame's largest global gain (the quantizer step, 1.5 dB a step) over its granules and
     * channels, read from the side information. A granule with no coded data is silent and
     * counts 0.
     */
    private static int frameGain(byte[] data) {
        int b1 = data[1] & 0xff;
        boolean mpeg1 = isMpeg1(b1);
        int channels = ((data[3] & 0xff) >> 6) == 3 ? 1 : 2;
        int bit = (4 + ((b1 & 1) == 0 ? 2 : 0)) * 8;   // after the header and its CRC
        // main_data_begin, private bits and (MPEG-1) scfsi come before the granules.
        if (mpeg1) {
            bit += 9 + (channels == 1 ? 5 : 3) + 4 * channels;
        } else {
            bit += 8 + channels;
        }
        int gain = 0;
        for (int granule = 0; granule < (mpeg1 ? 2 : 1); granule++) {
            for (int ch = 0; ch < channels; ch++) {
                int part23Length = readBits(data, bit, 12);
                int globalGain = readBits(data, bit + 21, 8);
                if (part23Length > 0 && globalGain > gain) {
                    gain = globalGain;
                }
                bit += mpeg1 ? 59 : 63;
            }
        }
        return gain;
    }

    private static int readBits(byte[] data, int bit, int count) {
        int value = 0;
        for (int i = 0; i < count; i++, bit++) {
            value = (value << 1) | ((data[bit >> 3] >> (7 - (bit & 7))) & 1);
        }
        return value;
    }

    public String getFileType() {
        return "MP3";
    }

    public int getSampleRate() {
        return sampleRate;
    }

    /** Average bitrate over the frames. */
    public int getBitrateKbps() {
        double seconds = (double) numFrames * samplesPerFrame / sampleRate;
        return (int) Math.round((frameOffsets[numFrames] - frameOffsets[0]) * 8 / seconds / 1000);
    }

    public int getNumFrames() {
        return numFrames;
    }

    public int getSamplesPerFrame() {
        return samplesPerFrame;
    }

    public int[] getFrameGains() {
        return frameGains;
    }

    /** Where the frame starts in the file; a frame at or past the end gives the end of the audio. */
    public int getByteOffset(int frame) {
        return frameOffsets[Math.min(frame, numFrames)];
    }

    /**
     * Nothing stays open between calls: create reads the frame table and each save opens the
     * file again. The table stays, as the waveform and later saves still use it.
     */
    public void release() {
    }

    public void saveTrim(File outFile, int startFrame, int numFrames) throws IOException {
        writeFrames(outFile, startFrame, numFrames, 0, 0);
    }

    /** Writes the frames before the removed part and those after it. */
    public void saveWithoutMiddle(File outFile, int startFrame, int numFrames,
                                  int startFrame2, int numFrames2) throws IOException {
        writeFrames(outFile, startFrame, numFrames, startFrame2, numFrames2);
    }

    /** Writes the frames up to the end of the repeated part, then from its start on. */
    public void saveDuplicate(File outFile, int startFrame, int numFrames,
                              int startFrame2, int numFrames2) throws IOException {
        writeFrames(outFile, startFrame, numFrames, startFrame2, numFrames2);
    }

    private void writeFrames(File outFile, int start1, int count1, int start2, int count2)
            throws IOException {
        try (RandomAccessFile in = new RandomAccessFile(file, "r");
             FileOutputStream out = new FileOutputStream(outFile)) {
            copyFrames(in, out, start1, count1);
            copyFrames(in, out, start2, count2);
        }
    }

    private void copyFrames(RandomAccessFile in, FileOutputStream out, int start, int count)
            throws IOException {
        if (count <= 0) {
            return;
        }
        int from = getByteOffset(start);
        byte[] bytes = new byte[getByteOffset(start + count) - from];
        in.seek(from);
        in.readFully(bytes);
        out.write(bytes);
    }
}
