/*
 * Lists strings and gives each one the id it had by position when the adapter was built. It
 * reports those ids as stable, so list views can follow rows when they are reordered.
 */
package biz.syriro.foodcourtcc;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.IdentityHashMap;
import java.util.List;

// An item's id is its index in the list as given, and stays with the item when rows are moved.
public class StableArrayAdapter extends ArrayAdapter<String> {

	final int INVALID_ID = -1;

	// by identity, so two rows with the same text keep their own ids
	IdentityHashMap<String, Integer> mIdMap = new IdentityHashMap<String, Integer>();

	/**
	 * Ids are assigned only here: the string object at index i gets id i. For example, [a, b, c]
	 * gives 0, 1, 2, and c keeps 2 after it is moved to the front.
	 */
	public StableArrayAdapter(Context context, int textViewResourceId, List<String> objects) {
		super(context, textViewResourceId, objects);
		for (int i = 0; i < objects.size(); ++i) {
			mIdMap.put(objects.get(i), i);
		}
	}

	@Override
	public long getItemId(int position) {
		// Positions outside 0..getCount()-1 give INVALID_ID (-1) and never reach getItem.
		if (position < 0 || position >= getCount()) {
			return INVALID_ID;
		}
		String item = getItem(position);
		return mIdMap.get(item);
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}
}
