package player;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;

import java.io.IOException;

/**
 * A MediaPlayer that holds audio focus while it plays and tells its listener, with its data
 * source, when playback fails or the focus is lost.
 */
public class AudioPlayer extends MediaPlayer implements MediaPlayer.OnErrorListener,
        AudioManager.OnAudioFocusChangeListener {

    public interface PlaybackListener {
        void onPlaybackStopped(String dataSource);
    }

    private final AudioManager audioManager;
    private PlaybackListener playbackListener;
    private String dataSource;
    private boolean failed;

    public AudioPlayer(Context context) {
        super();
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        setOnErrorListener(this);
    }

    public void setPlaybackListener(PlaybackListener playbackListener) {
        this.playbackListener = playbackListener;
    }

    @Override
    public void setDataSource(String path) throws IOException {
        super.setDataSource(path);
        dataSource = path;
    }

    @Override
    public void start() {
        audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        super.start();
    }

    @Override
    public void stop() {
        audioManager.abandonAudioFocus(this);
        super.stop();
    }

    @Override
    public void release() {
        audioManager.abandonAudioFocus(this);
        super.release();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // A player in the error state reports every later call as a new error: the listener,
        // which stops or pauses it, hears of the failure once.
        if (!failed) {
            failed = true;
            notifyStopped();
        }
        return true;
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        if (focusChange == AudioManager.AUDIOFOCUS_LOSS
                || focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
            notifyStopped();
        }
    }

    private void notifyStopped() {
        if (playbackListener != null) {
            playbackListener.onPlaybackStopped(dataSource);
        }
    }
}
