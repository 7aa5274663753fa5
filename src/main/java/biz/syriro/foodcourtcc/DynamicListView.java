/*
 * Remembers the row picked by a long press and, while the finger moves, swaps list entries so that
 * row follows the finger, then tells the adapter to redraw. Touch handling falls back to normal
 * ListView behaviour until a long press has set a drag position and setCheeseList has supplied the
 * backing list.
 */
package biz.syriro.foodcourtcc;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Collections;

// A list whose rows can be reordered: long-press a row, then drag it up or down.
// The rows swapped are those of the list given to setCheeseList, which the adapter shows.
public class DynamicListView extends ListView {

	private ArrayList<String> mCheeseList;
	/**
	 * INVALID_POSITION means no drag is in progress; a long press sets this field, and lifting or
	 * cancelling the touch clears it.
	 */
	private int mDragPosition = INVALID_POSITION;

	public DynamicListView(Context context) {
		super(context);
		init();
	}

	public DynamicListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public DynamicListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				mDragPosition = position;
				// Returning true consumes the long press, so no item click follows it.
				return true;
			}
		});
	}

	public void setCheeseList(ArrayList<String> cheeseList) {
		mCheeseList = cheeseList;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (mDragPosition == INVALID_POSITION || mCheeseList == null) {
			return super.onTouchEvent(event);
		}
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_MOVE:
			// Only a move onto a different valid row reorders; moving over a gap or over the same
			// row keeps the current drag position.
			int position = pointToPosition((int) event.getX(), (int) event.getY());
			if (position != INVALID_POSITION && position != mDragPosition) {
				moveRow(mDragPosition, position);
				mDragPosition = position;
			}
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mDragPosition = INVALID_POSITION;
			break;
		}
		return super.onTouchEvent(event);
	}

	// moves the row at from to to, shifting the rows between by one
	private void moveRow(int from, int to) {
		// Example: from 1 to 4 swaps (1,2), (2,3) and (3,4), so the dragged entry ends at 4 and
		// the entries that were at 2 to 4 each move up one.
		int step = to > from ? 1 : -1;
		for (int i = from; i != to; i += step) {
			Collections.swap(mCheeseList, i, i + step);
		}
		((BaseAdapter) getAdapter()).notifyDataSetChanged();
	}
}
