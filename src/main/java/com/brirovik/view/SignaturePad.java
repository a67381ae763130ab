package com.brirovik.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.brirovik.doctor.activity.R;

/**
 * 签名板：画出手指的笔迹；签下第一笔时调 onSigned，清空时调 onClear。
 */
public class SignaturePad extends View {

	public interface OnSignedListener {
		void onSigned();

		void onClear();
	}

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Path path = new Path();
	private boolean empty = true;
	private OnSignedListener listener;

	public SignaturePad(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SignaturePad);
		paint.setColor(a.getColor(R.styleable.SignaturePad_penColor, Color.BLACK));
		paint.setStrokeWidth(a.getDimension(R.styleable.SignaturePad_maxWidth, 6f));
		a.recycle();
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setStrokeJoin(Paint.Join.ROUND);
	}

	public void setOnSignedListener(OnSignedListener listener) {
		this.listener = listener;
	}

	public void clear() {
		path.reset();
		empty = true;
		invalidate();
		if (listener != null) {
			listener.onClear();
		}
	}

	/** The signature drawn on white, the pad's size. */
	public Bitmap getSignatureBitmap() {
		Bitmap bitmap = Bitmap.createBitmap(Math.max(getWidth(), 1), Math.max(getHeight(), 1), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(Color.WHITE);
		canvas.drawPath(path, paint);
		return bitmap;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			path.moveTo(event.getX(), event.getY());
			path.lineTo(event.getX(), event.getY());
			break;
		case MotionEvent.ACTION_MOVE:
		case MotionEvent.ACTION_UP:
			path.lineTo(event.getX(), event.getY());
			if (empty) {
				empty = false;
				if (listener != null) {
					listener.onSigned();
				}
			}
			break;
		default:
			return false;
		}
		invalidate();
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawPath(path, paint);
	}
}
