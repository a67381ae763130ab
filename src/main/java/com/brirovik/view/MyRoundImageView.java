/*
 * ImageView that clips its drawing to the largest circle centred in the view, rebuilding the
 * circle path on each draw.
 */
package com.brirovik.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView that draws its image in a circle (a writer's picture).
 */
public class MyRoundImageView extends ImageView {
	private final Path clip = new Path();

	public MyRoundImageView(Context context) {
		super(context);
	}

	public MyRoundImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		clip.reset();
		clip.addCircle(getWidth() / 2f, getHeight() / 2f, Math.min(getWidth(), getHeight()) / 2f, Path.Direction.CW);
		// The clip is saved and restored around the normal drawing, so it does not affect later
		// drawing on the same canvas.
		canvas.save();
		canvas.clipPath(clip);
		super.onDraw(canvas);
		canvas.restore();
	}
}
