package vn.lanvetra.english_essays.other;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Draws a share from 0 to 1 over its background colour, as a pie from twelve o'clock when pie
 * style is set, else as a bar from the left.
 */
public class ProgressIndicator extends View {

	private final Paint foreground = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint background = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF bounds = new RectF();
	private boolean pieStyle;
	private float value;

	public ProgressIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setForegroundColor(int color) {
		foreground.setColor(color);
		invalidate();
	}

	@Override
	public void setBackgroundColor(int color) {
		background.setColor(color);
		invalidate();
	}

	public void setPieStyle(boolean pieStyle) {
		this.pieStyle = pieStyle;
		invalidate();
	}

	public void setValue(float value) {
		this.value = value;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		bounds.set(0, 0, getWidth(), getHeight());
		if (pieStyle) {
			canvas.drawOval(bounds, background);
			canvas.drawArc(bounds, -90, 360 * value, true, foreground);
		} else {
			canvas.drawRect(bounds, background);
			canvas.drawRect(0, 0, getWidth() * value, getHeight(), foreground);
		}
	}
}
