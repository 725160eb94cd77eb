package app.recording.prefs;

import android.os.Environment;
import android.os.StatFs;

import java.io.File;

/**
 * Estimates how many seconds of recording remain, limited by free blocks and by the size limit.
 */
public class StorageEstimator {
    private File file;
    private long lastCheckTime;
    private long lastFileLength;
    private long maxBytes;
    private long lastFreeBlocks;
    private long lastLengthCheckTime;
    private int bytesPerSecond;
    private int status = 0;

    public int getStatus() {
        return status;
    }

    public boolean isStorageAvailable() {
        StatFs fs = null;
        try {
            fs = new StatFs(Environment.getExternalStorageDirectory().getAbsolutePath());     //use primary storage directory here
        } catch (Exception e) {
            e.printStackTrace();
        }

        // If storage can't be queried, recording is still allowed.
        if (fs == null) {
            return true;
        }

        long freeBlocks = fs.getAvailableBlocks();
        return freeBlocks > 32;
    }

    public void reset() {
        status = 0;
        // -1 marks "no sample yet", so the next estimate takes a fresh baseline.
        lastCheckTime = -1;
        lastLengthCheckTime = -1;
    }

    /**
     * Set the recording format.
     *
     * @param channels   Number of channels(mono, stereo) of the recoding.
     * @param sampleRate Sample rate (sample per second) of the recording.
     */
    public void setFormat(int channels, int sampleRate) {
        // For example, 1 * 44100 / 8 = 5512. Products under 8 give 0, and getRemainingTime then
        // divides by zero once a file is set.
        this.bytesPerSecond = channels * sampleRate / 8;
    }

    /**
     * Set the output file and the maximum recording time.
     *
     * @param file         the output file
     * @param maxSizeBytes maximum recording size limit, in bytes
     */
    public void setOutputFile(File file, long maxSizeBytes) {
        this.file = file;
        maxBytes = maxSizeBytes;
    }

    /**
     * Get the remaining recording time based on storage space and maximum
     * recording size limit.
     *
     * @return time in second, or the free bytes when no output file is set.
     */
    public long getRemainingTime() {
        long now = System.currentTimeMillis();

        StatFs fs = null;
        try {
            fs = new StatFs(Environment.getExternalStorageDirectory().getAbsolutePath());     //use primary storage directory here
        } catch (Exception e) {
            e.printStackTrace();
            return -100000; // just to handle error
        }

        // 32 blocks are held back, the same margin isStorageAvailable uses.
        long blocks = fs.getAvailableBlocks() - 32;

        long blockSize = fs.getBlockSize();

        if (blocks < 0) {
            blocks = 0;
        }

        // The baseline moves only when the free block count changes. In between, elapsed time is
        // subtracted: 1000 blocks * 4096 / 5512 = 743 s, and 10 s later it is 733.
        if ((lastCheckTime == -1) || (blocks != lastFreeBlocks)) {
            lastCheckTime = now;
            lastFreeBlocks = blocks;
        }

        // Without a file the result is bytes, not seconds.
        if (file == null) {
            status = 2;
            return lastFreeBlocks * blockSize;
        }

        long storageTime = (lastFreeBlocks * blockSize / bytesPerSecond) - (now - lastCheckTime) / 1000;

        if (file == null) {
            status = 2;
            return storageTime;
        }
        file = new File(file.getAbsolutePath());
        long length = file.length();

        if ((lastLengthCheckTime == -1) || (length != lastFileLength)) {
            lastLengthCheckTime = now;
            lastFileLength = length;
        }

        long maxBytes = this.maxBytes - length;
        long maxTime = maxBytes / bytesPerSecond - 1;

        // Status 1 means the size limit binds first, 2 means storage does.
        status = storageTime >= maxTime ? 1 : 2;
        return Math.min(storageTime, maxTime);
    }
}
