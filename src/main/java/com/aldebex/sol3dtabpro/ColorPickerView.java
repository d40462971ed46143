/*
 * Builds the hue/value bitmap once in the constructor from the dialog's size; each draw then
 * paints the preview and the brightness bar from colorPaint and selectedAlpha. Touches change
 * those two fields and invalidate, and only an ACTION_UP on the preview calls the listener, so
 * dragging never reports.
 */
package com.aldebex.sol3dtabpro;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

/**
 * Content of ColorPickerDialog. A colour field (hue across, darker downwards) with the preview box
 * beside it, and the brightness bar below both. Touching the field or the bar changes the pick;
 * lifting the finger on the preview box reports it.
 */
public class ColorPickerView extends View {
	/** The picked colour, as the preview shows it before brightness */
	final Paint colorPaint = new Paint();

	/** The picked brightness, 0..100 */
	int selectedAlpha;

	private final ColorPickerDialog dialog;
	private final ColorListener listener;
	private final Bitmap field;
	private final Paint paint = new Paint();

	ColorPickerView(ColorPickerDialog dialog, Context context, ColorListener listener, int color, int alpha) {
		super(context);
		this.dialog = dialog;
		this.listener = listener;
		colorPaint.setColor(color);
		selectedAlpha = alpha;

		// Hue 0..360 from left to right, value 1..0 from top to bottom, full saturation
		int w = Math.max(1, dialog.width);
		int h = Math.max(1, dialog.height);
		int[] pixels = new int[w * h];
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++)
				pixels[y * w + x] = colorAt(x, y);
		// Built only once, so a later change to the dialog's size does not reach the field.
		field = Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setTextSize(dialog.barHeight * 0.6f);
	}

	private int colorAt(int x, int y) {
		// Example: with a width of 360 and a height of 200, x 90 and y 50 give hue 90 and value
		// 0.75.
		float[] hsv = {360.0f * x / dialog.width, 1.0f, 1.0f - (float) y / dialog.height};
		return Color.HSVToColor(hsv);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The view is the field plus previewSize pixels to the right and barHeight pixels below;
		// the measure specs are ignored.
		setMeasuredDimension(dialog.width + dialog.previewSize, dialog.height + dialog.barHeight);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int w = dialog.width, h = dialog.height;
		canvas.drawBitmap(field, 0, 0, null);

		// The preview shows the table colour as the brightness will dim it
		int c = colorPaint.getColor();
		// Each channel is scaled by selectedAlpha percent with integer division, e.g. red 200 at
		// 50% gives 100; the result is always opaque.
		paint.setColor(Color.rgb(Color.red(c) * selectedAlpha / 100, Color.green(c) * selectedAlpha / 100, Color.blue(c) * selectedAlpha / 100));
		canvas.drawRect(w, 0, w + dialog.previewSize, h, paint);
		paint.setColor(Color.WHITE);
		canvas.drawText("OK", w + dialog.previewSize / 2.0f, h / 2.0f, paint);

		// Brightness bar: grey background, white part up to the picked brightness
		int barWidth = w + dialog.previewSize;
		paint.setColor(Color.DKGRAY);
		canvas.drawRect(0, h, barWidth, h + dialog.barHeight, paint);
		paint.setColor(Color.WHITE);
		// At 25% on a bar 400 wide, the white part ends at x 100.
		canvas.drawRect(0, h, barWidth * selectedAlpha / 100.0f, h + dialog.barHeight, paint);
		paint.setColor(Color.BLACK);
		canvas.drawText(selectedAlpha + "%", barWidth / 2.0f, h + dialog.barHeight * 0.75f, paint);
	}

	@Override
	@SuppressLint("ClickableViewAccessibility")
	public boolean onTouchEvent(MotionEvent event) {
		int x = (int) event.getX();
		int y = (int) event.getY();
		int w = dialog.width, h = dialog.height;

		if (y >= h) {
			// The bar: its left end is 0%, its right end 100%
			selectedAlpha = Math.max(0, Math.min(100, x * 100 / (w + dialog.previewSize)));
		} else if (x < w) {
			// A drag beyond the left or top edge gives negative coordinates, which are clamped to
			// the first column or row.
			colorPaint.setColor(colorAt(Math.max(0, x), Math.max(0, y)));
		} else if (event.getAction() == MotionEvent.ACTION_UP) {
			// Returns before invalidate because reporting does not change what is drawn.
			listener.onColorChanged(colorPaint.getColor(), selectedAlpha);
			return true;
		}
		invalidate();
		return true;
	}
}
