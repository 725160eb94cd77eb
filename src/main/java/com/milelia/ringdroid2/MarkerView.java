/*
 * Turns touch, D-pad and focus events on an image into callbacks on one registered MarkerListener,
 * leaving all positioning to the listener. Left and right keys report a step that grows while a
 * key is repeated and resets on key up; the center key reports a selection. Each draw also
 * triggers onUpdate, and touches report raw screen x positions.
 */
package com.milelia.ringdroid2;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * MarkerView is a focusable, draggable marker widget.
 */
public class MarkerView extends ImageView {
	/**
	 * A callback that alerts the client when the MarkerView marker has been
	 * updated.
	 */
	public interface MarkerListener {
		void onMarkerTouchEnd(final MarkerView self);

		void onMarkerFocused(final MarkerView self);

		void onMarkerSelected(final MarkerView self);

		void onMarkerKeyUp();

		void onMarkerTouchStart(final MarkerView self, final float x);

		void onMarkerDragged(final MarkerView view, final float x);

		void onUpdate();

		void onMoveLeft(final MarkerView self, final int pixels);

		void onMoveRight(final MarkerView self, final int pixels);
	}

	public MarkerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setFocusable(true);
		repeatCount = 0;
		marker = null;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (marker != null)
			marker.onUpdate();
	}

	@Override
	protected void onFocusChanged(boolean gainFocus, int direction,
			Rect previouslyFocusedRect) {
		if (gainFocus && marker != null)
			marker.onMarkerFocused(this);
		super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Counts key-down events since the last key up; onKeyUp sets it back to zero.
		repeatCount++;
		// The step grows with the number of repeated key presses
		int delta = (int) Math.sqrt(repeatCount / 2 + 1);
		// With integer division the step is 1 for counts 1 to 5, 2 from count 6 (3 + 1 = 4) and 3
		// from count 16 (8 + 1 = 9).
		if (marker != null) {
			if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
				marker.onMoveLeft(this, delta);
				return true;
			}
			if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
				marker.onMoveRight(this, delta);
				return true;
			}
			if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
				marker.onMarkerSelected(this);
				return true;
			}
		}
		// Other keys, or any key while no listener is set, fall through to the default ImageView
		// handling.
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		repeatCount = 0;
		if (marker != null)
			marker.onMarkerKeyUp();
		return super.onKeyUp(keyCode, event);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// Asks for focus on press so that, if granted, later D-pad keys reach this marker and
			// onFocusChanged reports it to the listener.
			requestFocus();
			// getRawX is a screen coordinate, so it does not depend on where this view currently
			// sits.
			marker.onMarkerTouchStart(this, event.getRawX());
			break;
		case MotionEvent.ACTION_MOVE:
			marker.onMarkerDragged(this, event.getRawX());
			break;
		case MotionEvent.ACTION_UP:
			marker.onMarkerTouchEnd(this);
			break;
		}
		// Returning true for every action keeps the move and up events of the gesture coming to
		// this view.
		return true;
	}

	private int repeatCount;
	private MarkerListener marker;

	public void setListener(MarkerListener marker) {
		this.marker = marker;
	}
}
