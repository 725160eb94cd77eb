package audio;

/**
 * Receives each buffer of microphone samples while a recording runs (16-bit PCM, interleaved when
 * there are two channels), after the gain is applied.
 */
public interface AudioLevelListener {
    void onAudioData(short[] pcmData);
}
