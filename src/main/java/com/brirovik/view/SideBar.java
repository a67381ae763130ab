/*
 * Vertical index bar of 28 labels drawn in equal rows. A touch or drag maps its y position to a
 * row, shows that label in the attached TextView and scrolls the attached ListView to the matching
 * section, and any other action hides the label. Both attachments are optional.
 */
package com.brirovik.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

/**
 * 列表旁的字母条：按住一个字母，列表跳到该分区（通过适配器的 SectionIndexer），并在 TextView 上显示该字母。
 */
public class SideBar extends View {
	private static final String[] LETTERS = { "↑", "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M",
			"N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", "#" };
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private ListView listView;
	private TextView textView;

	public SideBar(Context context) {
		super(context);
	}

	public SideBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setListView(ListView listView) {
		this.listView = listView;
	}

	public void setTextView(TextView textView) {
		this.textView = textView;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Row from the fraction of height: in a 560-pixel bar each row is 20 pixels, so y = 75
		// gives index 3, the letter C. Drags outside the bar clamp to the first or last row.
		int index = (int) (event.getY() / getHeight() * LETTERS.length);
		index = Math.max(0, Math.min(LETTERS.length - 1, index));
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_MOVE:
			if (textView != null) {
				textView.setText(LETTERS[index]);
				textView.setVisibility(View.VISIBLE);
			}
			jumpTo(index);
			return true;
		default:
			if (textView != null) {
				textView.setVisibility(View.INVISIBLE);
			}
			return true;
		}
	}

	private void jumpTo(int section) {
		if (listView == null) {
			return;
		}
		ListAdapter adapter = listView.getAdapter();
		// Unwraps the adapter ListView uses when headers or footers exist, so the real adapter's
		// indexer is found.
		if (adapter instanceof HeaderViewListAdapter) {
			adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
		}
		if (adapter instanceof SectionIndexer) {
			// The section number is the label index, so the adapter's sections must follow the
			// same order, with the arrow at 0 and # at 27.
			int position = ((SectionIndexer) adapter).getPositionForSection(section);
			if (position >= 0) {
				listView.setSelection(position);
			}
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float h = getHeight() / (float) LETTERS.length;
		paint.setColor(Color.DKGRAY);
		paint.setTextSize(Math.min(h * 0.8f, getWidth() * 0.8f));
		paint.setTextAlign(Paint.Align.CENTER);
		for (int i = 0; i < LETTERS.length; i++) {
			// Each baseline sits a fifth of a row above that row's bottom, centred horizontally.
			canvas.drawText(LETTERS[i], getWidth() / 2f, h * (i + 1) - h * 0.2f, paint);
		}
	}
}
