package com.milelia.ringdroid2;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Draws the gains of a SoundFile, one bar per pixel, with the selection and the playback
 * cursor. Positions are pixels at the current zoom level; the scroll offset is the pixel at the
 * left edge.
 */
public class WaveformView extends View {

    public interface WaveformListener {
        void onWaveformDragStart(float x);

        void onWaveformDragMove(float x);

        void onWaveformDragEnd();

        void onWaveformFling(float velocityX);

        void onWaveformLayout();
    }

    // Pixels per second at each zoom level, each level twice the one before. At the default
    // level a pixel is 10 ms, so times typed in hundredths fall on whole pixels.
    private static final int[] PIXELS_PER_SECOND = {25, 50, 100, 200, 400};
    private static final int DEFAULT_ZOOM_LEVEL = 2;

    private final Paint selectedPaint = new Paint();
    private final Paint unselectedPaint = new Paint();
    private final Paint markerPaint = new Paint();
    private final Paint playbackPaint = new Paint();
    private final GestureDetector gestureDetector;

    private WaveformListener listener;
    private SoundFile soundFile;
    private double[] heights;      // per frame, 0..1
    private double framesPerSecond;
    private int zoomLevel = DEFAULT_ZOOM_LEVEL;
    private int selectionStart;
    private int selectionEnd;
    private int offset;
    private int playback = -1;

    public WaveformView(Context context, AttributeSet attrs) {
        super(context, attrs);
        selectedPaint.setColor(Color.rgb(0xff, 0x98, 0x00));
        unselectedPaint.setColor(Color.rgb(0x78, 0x90, 0x9c));
        markerPaint.setColor(Color.WHITE);
        playbackPaint.setColor(Color.RED);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                listener.onWaveformFling(velocityX);
                return true;
            }
        });
    }

    public void setListener(WaveformListener listener) {
        this.listener = listener;
    }

    /**
     * Takes the frame gains as heights: silence is 0 and the loudest frame 1, the others in
     * between by their gain (a log scale, as the gain counts 1.5 dB steps).
     */
    public void setSoundFile(SoundFile soundFile) {
        this.soundFile = soundFile;
        framesPerSecond = (double) soundFile.getSampleRate() / soundFile.getSamplesPerFrame();
        int[] gains = soundFile.getFrameGains();
        int low = Integer.MAX_VALUE;
        int high = 0;
        for (int gain : gains) {
            if (gain > 0) {
                low = Math.min(low, gain);
                high = Math.max(high, gain);
            }
        }
        heights = new double[gains.length];
        for (int i = 0; i < gains.length; i++) {
            heights[i] = gains[i] > 0 ? (gains[i] - low + 1.0) / (high - low + 1.0) : 0;
        }
    }

    /** Line widths follow the screen density. */
    public void setDensity(float density) {
        markerPaint.setStrokeWidth(2 * density);
        playbackPaint.setStrokeWidth(2 * density);
    }

    public boolean isInitialized() {
        return soundFile != null;
    }

    public void release() {
        soundFile = null;
        heights = null;
    }

    private double pixelsPerSecond() {
        return PIXELS_PER_SECOND[zoomLevel];
    }

    /** Width in pixels of the whole file at the current zoom level. */
    public int getPixelCount() {
        return (int) (soundFile.getNumFrames() / framesPerSecond * pixelsPerSecond());
    }

    public int secondsToPixels(double seconds) {
        return (int) (seconds * pixelsPerSecond() + 0.5);
    }

    public double pixelsToSeconds(int pixels) {
        return pixels / pixelsPerSecond();
    }

    public int millisToPixels(int millis) {
        return (int) (millis * pixelsPerSecond() / 1000 + 0.5);
    }

    /** Milliseconds at a position given in pixels. */
    public int framesToMillis(int pixels) {
        return (int) (pixels * 1000 / pixelsPerSecond() + 0.5);
    }

    /** The SoundFile frame at a time. */
    public int secondsToFrames(double seconds) {
        return (int) (seconds * framesPerSecond + 0.5);
    }

    public int getZoomLevel() {
        return zoomLevel;
    }

    /** Sets the scale alone: positions already held by the caller belong to this level. */
    public void setZoomLevel(int zoomLevel) {
        this.zoomLevel = zoomLevel;
    }

    public boolean canZoomIn() {
        return zoomLevel < PIXELS_PER_SECOND.length - 1;
    }

    public boolean canZoomOut() {
        return zoomLevel > 0;
    }

    public void zoomIn() {
        if (canZoomIn()) {
            rescale(zoomLevel + 1);
        }
    }

    public void zoomOut() {
        if (canZoomOut()) {
            rescale(zoomLevel - 1);
        }
    }

    /** Moves to another level, keeping the selection's times and the time at the view's middle. */
    private void rescale(int newLevel) {
        double factor = (double) PIXELS_PER_SECOND[newLevel] / PIXELS_PER_SECOND[zoomLevel];
        int half = getMeasuredWidth() / 2;
        zoomLevel = newLevel;
        selectionStart = (int) (selectionStart * factor + 0.5);
        selectionEnd = (int) (selectionEnd * factor + 0.5);
        offset = Math.max(0, (int) ((offset + half) * factor + 0.5) - half);
        if (playback >= 0) {
            playback = (int) (playback * factor + 0.5);
        }
        invalidate();
    }

    public void setSelection(int start, int end, int offset) {
        selectionStart = start;
        selectionEnd = end;
        this.offset = offset;
    }

    public int getStart() {
        return selectionStart;
    }

    public int getEnd() {
        return selectionEnd;
    }

    public int getOffset() {
        return offset;
    }

    /** The playback cursor in pixels, -1 for none. */
    public void setPlayback(int pixels) {
        playback = pixels;
    }

    /** The height, 0..1, of the loudest frame under a pixel. */
    private double heightAt(int pixel) {
        double perFrame = pixelsPerSecond() / framesPerSecond;
        int first = (int) (pixel / perFrame);
        int last = Math.max(first, (int) ((pixel + 1) / perFrame) - 1);
        double height = 0;
        for (int frame = first; frame <= last && frame < heights.length; frame++) {
            height = Math.max(height, heights[frame]);
        }
        return height;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (heights == null) {
            return;
        }
        int width = getMeasuredWidth();
        int middle = getMeasuredHeight() / 2;
        int pixelCount = getPixelCount();
        for (int x = 0; x < width && offset + x < pixelCount; x++) {
            int pixel = offset + x;
            float half = (float) (heightAt(pixel) * (middle - 1));
            Paint paint = pixel >= selectionStart && pixel < selectionEnd ? selectedPaint : unselectedPaint;
            canvas.drawLine(x, middle - half, x, middle + half + 1, paint);
        }
        canvas.drawLine(selectionStart - offset, 0, selectionStart - offset, getMeasuredHeight(), markerPaint);
        canvas.drawLine(selectionEnd - offset, 0, selectionEnd - offset, getMeasuredHeight(), markerPaint);
        if (playback >= 0) {
            canvas.drawLine(playback - offset, 0, playback - offset, getMeasuredHeight(), playbackPaint);
        }
        // The editor moves the scroll and the playback cursor on from each drawing.
        listener.onWaveformLayout();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A fling ends the drag in place of the release.
        if (gestureDetector.onTouchEvent(event)) {
            return true;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                listener.onWaveformDragStart(event.getX());
                break;
            case MotionEvent.ACTION_MOVE:
                listener.onWaveformDragMove(event.getX());
                break;
            case MotionEvent.ACTION_UP:
                listener.onWaveformDragEnd();
                break;
        }
        return true;
    }
}
