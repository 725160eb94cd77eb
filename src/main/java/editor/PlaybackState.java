package editor;

/**
 * Where the editor's two-part preview stands. The offset is the preview time, in ms, at which
 * the second part starts; the preview seek bar counts time over both parts.
 */
public class PlaybackState {
    private int offset;
    private boolean firstPart;
    private boolean secondPart;
    private boolean previewing;

    public int getOffset() {
        return offset;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    public boolean isFirstPart() {
        return firstPart;
    }

    public void setFirstPart(boolean firstPart) {
        this.firstPart = firstPart;
    }

    public boolean isSecondPart() {
        return secondPart;
    }

    public void setSecondPart(boolean secondPart) {
        this.secondPart = secondPart;
    }

    public boolean isPreviewing() {
        return previewing;
    }

    public void setPreviewing(boolean previewing) {
        this.previewing = previewing;
    }

    /**
     * What a seek to position (ms of the preview) needs: 0 go back to the first part, 1 seek in
     * the part that is playing, 2 go on to the second part.
     */
    public int getSegment(int position) {
        if (position < offset) {
            return secondPart ? 0 : 1;
        }
        return secondPart ? 1 : 2;
    }
}
