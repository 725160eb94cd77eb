package com.google.speech.levelmeter;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.util.AttributeSet;
import android.view.View;

/**
 * A View that uses a Drawable to visually represent audio levels.
 */
public final class BarLevelDrawable extends View {
  private double level = 0.1;             // The level is expected to be between 0 and 1.
  final int[] colors = new int[]{0xff5555ff, 0xff5555ff,
                                 0xff00ff00, 0xff00ff00, 0xff00ff00, 0xff00ff00,
                                 0xffffff00, 0xffffff00, 0xffff0000, 0xffff0000};
  final int inactiveColor = 0xff555555;

  private ShapeDrawable barDrawable;

  public BarLevelDrawable(Context context, AttributeSet attrs) {
    super(context, attrs);
    resetLevel();
  }

  private void drawBars(Canvas canvas) {
	// Each of the 10 slots is getWidth()/10 wide, and a bar leaves 5 px on each side, so a 500 px
	// view gives 50 px slots and 40 px bars.
	int w = (int) Math.floor(getWidth() / colors.length) - 10;
	int x = 0;
	barDrawable = new ShapeDrawable(new RectShape());
	for (int i = 0; i < colors.length; i++) {
		x += 5;
		// Bar i lights when level*10 exceeds i+0.5. So 0.1 lights only the first bar, 1.0 lights
		// all ten, and 0 lights none.
		if(level * colors.length > i + 0.5) {
			barDrawable.getPaint().setColor(colors[i]);
		} else {
			barDrawable.getPaint().setColor(inactiveColor);
		}
		barDrawable.setBounds(x, 10, x + w, 50 + 10);
		barDrawable.draw(canvas);
		x += w + 5;
	}
  }

  private void resetLevel() {
    level = 0.1;
  }

  public double getLevel() { return level; }

  @Override protected void onDraw(Canvas canvas) {
    drawBars(canvas);
  }

  /**
   * Sets the current audio level.
   *
   * @param newLevel The new level. This should be a value between 0 and 1 (inclusive).
   */
  public void setLevel(double newLevel) {
    level = newLevel;
    invalidate();
  }
}
