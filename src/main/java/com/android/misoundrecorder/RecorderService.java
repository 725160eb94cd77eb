/*
 * Records microphone audio into MP3 or Ogg Opus files, and reports to the screen by local
 * broadcasts and an ongoing notification. startRecording sets the static facts at once, then
 * either calls begin on the live instance or starts the service with the settings as extras, which
 * onStartCommand passes to begin. begin opens the microphone and the encoder, then starts a thread
 * running record. record reads 100 ms buffers, applies the gain, hands each buffer to the level
 * listener, and encodes only while state is START. stopRecording waits for that thread, whose
 * finally block completes the file, before it clears the flags and broadcasts; failures go through
 * fail instead.
 */
package com.android.misoundrecorder;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.recording.prefs.RecorderPrefs;

import audio.AudioLevelListener;

import com.app.studio.voicerecord.MainActivity;
import com.app.studio.voicerecord.R;

import de.sciss.jump3r.mp3.BitStream;
import de.sciss.jump3r.mp3.GainAnalysis;
import de.sciss.jump3r.mp3.ID3Tag;
import de.sciss.jump3r.mp3.Lame;
import de.sciss.jump3r.mp3.LameGlobalFlags;
import de.sciss.jump3r.mp3.MPEGMode;
import de.sciss.jump3r.mp3.Presets;
import de.sciss.jump3r.mp3.Quantize;
import de.sciss.jump3r.mp3.QuantizePVT;
import de.sciss.jump3r.mp3.Reservoir;
import de.sciss.jump3r.mp3.Takehiro;
import de.sciss.jump3r.mp3.VBRTag;
import de.sciss.jump3r.mp3.Version;
import de.sciss.jump3r.mpg.Common;
import de.sciss.jump3r.mpg.Interface;
import de.sciss.jump3r.mpg.MPGLib;

import io.github.jaredmdobson.concentus.OpusApplication;
import io.github.jaredmdobson.concentus.OpusEncoder;
import io.github.jaredmdobson.concentus.OpusException;

import org.gagravarr.opus.OpusAudioData;
import org.gagravarr.opus.OpusFile;
import org.gagravarr.opus.OpusInfo;
import org.gagravarr.opus.OpusTags;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * Records the microphone into an MP3 or Ogg Opus file on a background thread. One recording runs
 * at a time, so the recording facts (running, file, start time) are static; the bound instance
 * holds the thread, the pause state and the level listener.
 */
public class RecorderService extends Service {
    /**
     * START encodes samples. PAUSE keeps reading the microphone and feeding the listener but
     * writes nothing. STOP is set after the thread ends or fails.
     */
    public enum RecordState {START, PAUSE, STOP}

    public static final int NOTIFICATION_ID = 62343238;
    private static final String CHANNEL_ID = "recorder";
    /**
     * ACTION_BROADCAST carries either is_recording or error_code; ACTION_RECORD_STATE carries no
     * extras and only tells that pause or resume changed.
     */
    private static final String ACTION_BROADCAST = "com.tohsoft.record.intent.filter.broadcast";
    private static final String ACTION_RECORD_STATE = "com.tohsoft.record.intent.filter.record_state";
    // Values of the action_type extra. 1 and 2 come from the notification's button.
    private static final int ACTION_PAUSE = 1;
    private static final int ACTION_RESUME = 2;
    /**
     * Public so other code can send ACTION_STARTED to refresh the notification, or ACTION_STOP to
     * end the recording, through onStartCommand.
     */
    public static final int ACTION_STARTED = 3;
    public static final int ACTION_STOP = 5;
    // Values of the error_code broadcast.
    private static final int ERROR_MICROPHONE = 1;
    private static final int ERROR_FILE = 2;

    /**
     * The static methods reach the running thread through this. onCreate sets it, and onDestroy
     * clears it only while it still points at the destroyed service.
     */
    private static RecorderService instance;
    /**
     * True from startRecording until stopRecording or fail. It is volatile because fail can clear
     * it on the recorder thread while the UI thread reads it.
     */
    private static volatile boolean recording;
    private static String filePath;
    /**
     * Wall-clock millis taken at startRecording, so unlike getElapsedTime it includes paused
     * stretches.
     */
    private static long startTime;

    /**
     * Written by the screen and by onStartCommand, and read once per buffer by the recorder
     * thread.
     */
    public volatile RecordState state = RecordState.STOP;

    private final IBinder binder = new LocalBinder();
    private volatile AudioLevelListener levelListener;
    /**
     * The recorder loop's condition. joinRecordThread and fail clear it; begin sets it just before
     * starting the thread.
     */
    private volatile boolean running;
    private Thread recordThread;
    private AudioRecord audioRecord;
    private SoundWriter writer;
    private int channels = 1;
    private int sampleRate = 44100;
    private float gain = 1;
    /**
     * Frames are samples per channel. Only the recorder thread adds to this, and volatile keeps
     * the UI thread's reads of the long whole.
     */
    private volatile long framesRecorded;

    public class LocalBinder extends Binder {
        public RecorderService getService() {
            return RecorderService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null) {
            return START_NOT_STICKY;
        }
        // A start asked for before this instance existed arrives with its settings as extras.
        if (intent.hasExtra("path")) {
            begin(intent.getStringExtra("path"), intent.getIntExtra("channel_config", AudioFormat.CHANNEL_IN_MONO),
                    intent.getIntExtra("sample_rate", 44100), intent.getIntExtra("bitrate", 128),
                    intent.getIntExtra("quality", 5), intent.getFloatExtra("gain", 1), intent.getBooleanExtra("ogg", false));
        }
        // The start intent built by startRecording has no action_type, so it reads as 0 and only
        // runs begin.
        int action = intent.getIntExtra("action_type", 0);
        if (action == ACTION_STARTED) {
            updateNotification(this);
        } else if (action == ACTION_STOP) {
            stopRecording(this);
        } else if ((action == ACTION_PAUSE || action == ACTION_RESUME) && recording) {
            state = action == ACTION_PAUSE ? RecordState.PAUSE : RecordState.START;
            updateNotification(this);
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(ACTION_RECORD_STATE));
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // A service that is no longer the instance leaves the static recording state alone.
        if (instance == this) {
            // The file is finished rather than left cut off when the system ends the service.
            if (recording) {
                stopRecording(this);
            }
            instance = null;
        }
        super.onDestroy();
    }

    public void setAudioLevelListener(AudioLevelListener listener) {
        this.levelListener = listener;
    }

    public boolean isPaused() {
        return state == RecordState.PAUSE;
    }

    /**
     * @return the recorded length in tenths of a second; paused stretches do not count.
     */
    public int getElapsedTime() {
        // Multiplying before dividing keeps the tenths: 88200 frames at 44100 Hz gives 882000 /
        // 44100 = 20, that is 2.0 s.
        return (int) (framesRecorded * 10 / sampleRate);
    }

    public static boolean isRecording() {
        return recording;
    }

    public static String getFilePath() {
        return filePath;
    }

    public static void setFilePath(String path) {
        filePath = path;
    }

    public static void clearFilePath(Context context) {
        filePath = null;
        // The notification no longer tells of a file that is gone.
        if (!recording) {
            // While recording, the notification still belongs to the running recording and stays.
            notificationManager(context).cancel(NOTIFICATION_ID);
        }
    }

    public static long getStartTime() {
        return startTime;
    }

    public static String getRecordDir() {
        // The parent directory of the current file, or null when no file is set.
        return filePath == null ? null : new File(filePath).getParent();
    }

    public static void startRecording(Context context, String path, long maxFileSize, int channelConfig,
                                      int sampleRate, int bitrateKbps, int quality, float gain, boolean ogg) {
        // The static facts are set before the service runs, so isRecording is true at once, even
        // while the service is still being started.
        filePath = path;
        startTime = System.currentTimeMillis();
        recording = true;
        if (instance != null) {
            // With a live instance, begin runs on the caller's thread; otherwise the settings
            // travel as extras to onStartCommand.
            instance.begin(path, channelConfig, sampleRate, bitrateKbps, quality, gain, ogg);
            return;
        }
        Intent intent = new Intent(context, RecorderService.class);
        intent.putExtra("path", path);
        intent.putExtra("channel_config", channelConfig);
        intent.putExtra("sample_rate", sampleRate);
        intent.putExtra("bitrate", bitrateKbps);
        intent.putExtra("quality", quality);
        intent.putExtra("gain", gain);
        intent.putExtra("ogg", ogg);
        context.startService(intent);
    }

    /**
     * Ends the recording and returns once the file is complete.
     */
    public static void stopRecording(Context context) {
        RecorderService service = instance;
        if (service != null) {
            // The join comes first, because the thread's finally block finishes the writer. When
            // the broadcast below goes out, the file is complete.
            service.joinRecordThread();
            service.state = RecordState.STOP;
        }
        boolean wasRecording = recording;
        recording = false;
        notificationManager(context).cancel(NOTIFICATION_ID);
        // A second stop, or a stop after fail, sends no broadcast because recording is already
        // false.
        if (wasRecording) {
            sendRecordingBroadcast(context, false);
        }
        if (service != null) {
            // onDestroy follows. It finds recording false and does not call stopRecording again.
            service.stopSelf();
        }
    }

    public static void updateNotification(Context context) {
        // Does nothing when no recording runs or the user turned notifications off in the
        // preferences.
        if (!recording || !RecorderPrefs.isNotificationEnabled(context)) {
            return;
        }
        NotificationManager manager = notificationManager(context);
        if (Build.VERSION.SDK_INT >= 26) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.recorder_channel), NotificationManager.IMPORTANCE_LOW));
        }
        // The toggle sends ACTION_RESUME while paused and ACTION_PAUSE otherwise, back into
        // onStartCommand.
        boolean paused = instance != null && instance.isPaused();
        // With request code 0 reused, FLAG_UPDATE_CURRENT replaces the earlier pending intent's
        // action_type extra rather than keeping the old one.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        Intent toggle = new Intent(context, RecorderService.class);
        toggle.putExtra("action_type", paused ? ACTION_RESUME : ACTION_PAUSE);
        PendingIntent togglePending = PendingIntent.getService(context, 0, toggle, flags);
        // The tap brings back the running main screen instead of starting a second one over it.
        Intent open = new Intent(context, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent openPending = PendingIntent.getActivity(context, 0, open, flags);
        // Ongoing, so the user cannot swipe it away while recording. Icon, text and action label
        // all follow the paused flag.
        Notification notification = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(paused ? R.drawable.mic_recording_stop : R.drawable.mic_recording)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(context.getString(paused ? R.string.btn_stop : R.string.notification_recording))
                .setContentIntent(openPending)
                .setOngoing(true)
                .addAction(0, context.getString(paused ? R.string.recorder_resume : R.string.recorder_pause), togglePending)
                .build();
        manager.notify(NOTIFICATION_ID, notification);
    }

    private static NotificationManager notificationManager(Context context) {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private static void sendRecordingBroadcast(Context context, boolean isRecording) {
        Intent intent = new Intent(ACTION_BROADCAST);
        intent.putExtra("is_recording", isRecording);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    private void begin(String path, int channelConfig, int sampleRate, int bitrateKbps, int quality,
                       float gain, boolean ogg) {
        // Any earlier thread must finish its file before the fields below are overwritten for the
        // new recording.
        joinRecordThread();
        // Only CHANNEL_IN_STEREO gives two channels; every other config is treated as mono.
        this.channels = channelConfig == AudioFormat.CHANNEL_IN_STEREO ? 2 : 1;
        this.sampleRate = sampleRate;
        this.gain = gain;
        framesRecorded = 0;
        // Starts as the microphone error and switches to the file error once the microphone runs,
        // so the catch reports the step that failed.
        int error = ERROR_MICROPHONE;
        try {
            // For 44100 Hz mono: 44100 / 5 = 8820 frames × 1 channel × 2 bytes = 17640 bytes,
            // unless the minimum is larger.
            int minBuffer = AudioRecord.getMinBufferSize(sampleRate, channelConfig, AudioFormat.ENCODING_PCM_16BIT);
            // Room for two of the 100 ms reads below.
            int bufferSize = Math.max(minBuffer, sampleRate / 5 * channels * 2);
            audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate, channelConfig,
                    AudioFormat.ENCODING_PCM_16BIT, bufferSize);
            // A negative or zero minimum means the rate or config is not supported, and a
            // constructed AudioRecord can still be left uninitialized.
            if (minBuffer <= 0 || audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
                throw new IllegalStateException("microphone not available");
            }
            audioRecord.startRecording();
            error = ERROR_FILE;
            File file = new File(path);
            writer = ogg ? new OpusWriter(file, sampleRate, channels, bitrateKbps, quality)
                    : new Mp3Writer(file, sampleRate, channels, bitrateKbps, quality);
        } catch (Exception e) {
            e.printStackTrace();
            if (audioRecord != null) {
                audioRecord.release();
                audioRecord = null;
            }
            // Nothing was recorded: the empty file is removed, and the caller hears of the failure.
            new File(path).delete();
            fail(error);
            return;
        }
        // The state is set before the thread starts, so the first buffer is already encoded.
        state = RecordState.START;
        running = true;
        sendRecordingBroadcast(this, true);
        recordThread = new Thread(new Runnable() {
            @Override
            public void run() {
                record();
            }
        }, "recorder");
        recordThread.start();
    }

    private void record() {
        // One read holds 100 ms: at 44100 Hz stereo, that is 4410 × 2 = 8820 shorts.
        short[] buffer = new short[sampleRate / 10 * channels];
        // The notification is rebuilt only when the state seen here changes, not on every buffer.
        RecordState shownState = state;
        int error = 0;
        try {
            while (running) {
                // Blocks until the samples arrive. A negative result is an error code and ends the
                // recording as a microphone failure.
                int count = audioRecord.read(buffer, 0, buffer.length);
                if (count < 0) {
                    error = ERROR_MICROPHONE;
                    break;
                }
                if (gain != 1) {
                    for (int i = 0; i < count; i++) {
                        // Rounded, then clamped to the 16-bit range: a sample of 20000 with gain 2
                        // gives 40000, stored as 32767.
                        buffer[i] = (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, Math.round(buffer[i] * gain)));
                    }
                }
                // A full read hands over the reused buffer itself. A listener that keeps the array
                // sees it overwritten by the next read.
                short[] data = count == buffer.length ? buffer : Arrays.copyOf(buffer, count);
                AudioLevelListener listener = levelListener;
                if (listener != null) {
                    listener.onAudioData(data);
                }
                RecordState current = state;
                // The screen may pause or resume by setting state; the notification follows.
                if (current != shownState) {
                    shownState = current;
                    updateNotification(this);
                }
                if (current == RecordState.START) {
                    // count is in samples, and the writer takes frames: 8820 stereo samples are
                    // 4410 frames.
                    writer.write(data, count / channels);
                    framesRecorded += count / channels;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            error = ERROR_FILE;
        } finally {
            // The microphone is released and the writer finished on every exit, including
            // failures, so the samples encoded so far end up in a finished file.
            audioRecord.stop();
            audioRecord.release();
            audioRecord = null;
            try {
                writer.finish();
            } catch (IOException e) {
                e.printStackTrace();
                error = ERROR_FILE;
            }
            writer = null;
        }
        // fail comes only after the cleanup, so its broadcast follows the file's completion.
        if (error != 0) {
            fail(error);
        }
    }

    /**
     * Runs on begin's calling thread or on the recorder thread. It sends the error_code broadcast
     * first, then is_recording false, as two separate intents.
     */
    private void fail(int errorCode) {
        running = false;
        recording = false;
        state = RecordState.STOP;
        notificationManager(this).cancel(NOTIFICATION_ID);
        Intent intent = new Intent(ACTION_BROADCAST);
        intent.putExtra("error_code", errorCode);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        sendRecordingBroadcast(this, false);
    }

    private void joinRecordThread() {
        // The loop sees this at its next read, so the join waits up to about one 100 ms buffer
        // plus the writer's finish.
        running = false;
        Thread thread = recordThread;
        recordThread = null;
        // Called on the recorder thread itself, joining would wait forever, so the join is
        // skipped.
        if (thread != null && thread != Thread.currentThread()) {
            try {
                thread.join();
            } catch (InterruptedException e) {
                // Restores the interrupt flag that join cleared when it threw.
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * Encodes PCM frames (interleaved 16-bit samples) into the output file.
     */
    private interface SoundWriter {
        /**
         * pcm holds frames × channels samples, and only that many are read.
         */
        void write(short[] pcm, int frames) throws IOException;

        void finish() throws IOException;
    }

    /**
     * MP3 (constant bitrate) through jump3r's LAME port.
     */
    private static class Mp3Writer implements SoundWriter {
        private final Lame lame = new Lame();
        private final LameGlobalFlags flags;
        private final OutputStream out;
        private final int channels;
        private int[] left = new int[0];
        private int[] right = new int[0];
        /**
         * Grown in write to frames × 5 / 4 + 7200 bytes: 4410 frames give 5512 + 7200 = 12712. The
         * starting 7200 bytes serve a flush with no write before it.
         */
        private byte[] mp3 = new byte[7200];

        Mp3Writer(File file, int sampleRate, int channels, int bitrateKbps, int quality) throws IOException {
            GainAnalysis gainAnalysis = new GainAnalysis();
            BitStream bitStream = new BitStream();
            Presets presets = new Presets();
            QuantizePVT quantizePVT = new QuantizePVT();
            Quantize quantize = new Quantize();
            VBRTag vbrTag = new VBRTag();
            Version version = new Version();
            ID3Tag id3Tag = new ID3Tag();
            Reservoir reservoir = new Reservoir();
            Takehiro takehiro = new Takehiro();
            MPGLib mpgLib = new MPGLib();
            Interface mpgInterface = new Interface();
            Common common = new Common();
            // Each encoder part gets references to the parts it calls. All of them are wired
            // before lame_init, which uses them.
            lame.setModules(gainAnalysis, bitStream, presets, quantizePVT, quantize, vbrTag, version, id3Tag, mpgLib);
            bitStream.setModules(gainAnalysis, mpgLib, version, vbrTag);
            id3Tag.setModules(bitStream, version);
            presets.setModules(lame);
            quantize.setModules(bitStream, reservoir, quantizePVT, takehiro);
            quantizePVT.setModules(takehiro, reservoir, lame.enc.psy);
            reservoir.setModules(bitStream);
            takehiro.setModules(quantizePVT);
            vbrTag.setModules(lame, bitStream, version);
            mpgLib.setModules(mpgInterface, common);
            mpgInterface.setModules(vbrTag, common);
            flags = lame.lame_init();
            flags.num_channels = channels;
            flags.in_samplerate = sampleRate;
            flags.out_samplerate = sampleRate;
            flags.mode = channels == 1 ? MPEGMode.MONO : MPEGMode.JOINT_STEREO;
            flags.brate = bitrateKbps;
            flags.quality = quality;
            // The stream is written as it comes, so there is no going back for a Xing header.
            flags.bWriteVbrTag = false;
            id3Tag.id3tag_init(flags);
            // The ID3 state is initialized, then automatic tag writing is turned off, so the
            // encoder writes no tag bytes into the stream.
            flags.write_id3tag_automatic = false;
            // A negative result means LAME rejects the settings. The throw comes before the output
            // stream opens, so no stream is left open.
            if (lame.lame_init_params(flags) < 0) {
                throw new IOException("MP3 settings refused: " + sampleRate + " Hz, " + bitrateKbps + " kbps");
            }
            this.channels = channels;
            out = new BufferedOutputStream(new FileOutputStream(file));
        }

        @Override
        public void write(short[] pcm, int frames) throws IOException {
            // The arrays only grow, each time to the largest frame count seen so far.
            if (left.length < frames) {
                left = new int[frames];
                right = new int[frames];
                mp3 = new byte[frames * 5 / 4 + 7200];
            }
            // The encoder takes 32-bit samples: the 16 bits go to the top.
            for (int i = 0; i < frames; i++) {
                left[i] = pcm[i * channels] << 16;
                // For mono, channels - 1 is 0, so both arrays get the same sample. For stereo,
                // frame i takes samples 2i and 2i + 1.
                right[i] = pcm[i * channels + channels - 1] << 16;
            }
            // Returns the bytes produced, which can be 0 while LAME buffers input, or a negative
            // error.
            int size = lame.lame_encode_buffer_int(flags, left, right, frames, mp3, 0, mp3.length);
            if (size < 0) {
                throw new IOException("MP3 encoding failed: " + size);
            }
            out.write(mp3, 0, size);
        }

        @Override
        public void finish() throws IOException {
            try {
                // Writes out the audio LAME still buffers. The finally block closes the file even
                // when the flush throws.
                int size = lame.lame_encode_flush(flags, mp3, 0, mp3.length);
                if (size > 0) {
                    out.write(mp3, 0, size);
                }
                lame.lame_close(flags);
            } finally {
                out.close();
            }
        }
    }

    /**
     * Ogg Opus through concentus. Opus runs at 8, 12, 16, 24 or 48 kHz: the recording's rate is
     * brought to the nearest of them by linear interpolation.
     */
    private static class OpusWriter implements SoundWriter {
        private static final int[] OPUS_RATES = {8000, 12000, 16000, 24000, 48000};
        // Packets per Ogg page; each page carries the granule of its last packet.
        private static final int PACKETS_PER_PAGE = 10;
        private final OpusFile opusFile;
        private final OpusEncoder encoder;
        private final int channels;
        private final double step;
        private final int granulePerPacket;
        private final short[] frame;
        private final byte[] packet = new byte[4000];
        private final short[] lastInput;
        private int frameFill;
        private double position;
        private long granule;
        private int packetsInPage;
        private OpusAudioData pageHead;

        OpusWriter(File file, int sampleRate, int channels, int bitrateKbps, int quality) throws IOException {
            // Ties keep the lower rate, since the comparison is strict. For 44100: 48000 is 3900
            // away and 24000 is 20100 away, so 48000 wins. For 22050: 24000 is 1950 away, closer
            // than 16000 at 6050.
            int opusRate = OPUS_RATES[0];
            for (int rate : OPUS_RATES) {
                if (Math.abs(rate - sampleRate) < Math.abs(opusRate - sampleRate)) {
                    opusRate = rate;
                }
            }
            try {
                encoder = new OpusEncoder(opusRate, channels, OpusApplication.OPUS_APPLICATION_AUDIO);
            } catch (OpusException e) {
                throw new IOException(e);
            }
            encoder.setBitrate(bitrateKbps * 1000);
            // quality runs from 0 (best) to 9, complexity from 0 to 10 (best).
            encoder.setComplexity(Math.max(0, Math.min(10, 10 - quality)));
            this.channels = channels;
            // Input frames advanced per output frame: 44100 / 48000 = 0.91875.
            step = (double) sampleRate / opusRate;
            // 20 ms packets; Ogg Opus counts granules at 48 kHz.
            frame = new short[opusRate / 50 * channels];
            // Always 960, whatever opusRate is, because granules count at 48 kHz.
            granulePerPacket = 48000 / 50;
            lastInput = new short[channels];
            OpusInfo info = new OpusInfo();
            info.setNumChannels(channels);
            // The header records the recording's own rate, not opusRate.
            info.setSampleRate(sampleRate);
            // The encoder's lookahead is in opusRate samples, and pre-skip is in 48 kHz units: at
            // 16000 Hz the lookahead is multiplied by 3.
            info.setPreSkip(encoder.getLookahead() * (48000 / opusRate));
            opusFile = new OpusFile(new BufferedOutputStream(new FileOutputStream(file)), info, new OpusTags());
        }

        @Override
        public void write(short[] pcm, int frames) throws IOException {
            // position is where the next output frame falls in this input; -1..0 lies between
            // the last frame of the previous input and the first of this one.
            while (position < frames - 1) {
                int index = (int) Math.floor(position);
                double fraction = position - index;
                for (int c = 0; c < channels; c++) {
                    int a = index < 0 ? lastInput[c] : pcm[index * channels + c];
                    int b = pcm[(index + 1) * channels + c];
                    frame[frameFill++] = (short) Math.round(a + (b - a) * fraction);
                }
                if (frameFill == frame.length) {
                    encodeFrame();
                }
                position += step;
            }
            // This rebases position onto the next input, leaving it in -1..0 or beyond, and it
            // carries the resampling phase across calls.
            position -= frames;
            // An empty input keeps the previous last frame for the next interpolation.
            if (frames > 0) {
                System.arraycopy(pcm, (frames - 1) * channels, lastInput, 0, channels);
            }
        }

        private void encodeFrame() throws IOException {
            int size;
            try {
                // frame.length / channels is 20 ms of frames at opusRate: 960 at 48 kHz. The
                // packet buffer is 4000 bytes.
                size = encoder.encode(frame, 0, frame.length / channels, packet, 0, packet.length);
            } catch (OpusException e) {
                throw new IOException(e);
            }
            frameFill = 0;
            granule += granulePerPacket;
            // The packet array is reused, so each packet gets its own copy.
            OpusAudioData data = new OpusAudioData(Arrays.copyOf(packet, size));
            if (packetsInPage == 0) {
                pageHead = data;
            }
            // The writer starts a page at each new granule: only the first packet of a page
            // carries one, the page's end.
            pageHead.setGranulePosition(granule);
            // The counter cycles from 0 to 9, so every tenth packet opens a new page.
            packetsInPage = (packetsInPage + 1) % PACKETS_PER_PAGE;
            opusFile.writeAudioData(data);
        }

        @Override
        public void finish() throws IOException {
            try {
                // A partial frame is padded with silence, so the last samples are still encoded.
                // The file closes even if that encoding throws.
                if (frameFill > 0) {
                    Arrays.fill(frame, frameFill, frame.length, (short) 0);
                    encodeFrame();
                }
            } finally {
                opusFile.close();
            }
        }
    }
}
