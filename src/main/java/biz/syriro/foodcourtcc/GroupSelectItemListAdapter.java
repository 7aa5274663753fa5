/*
 * Shows a list of GroupSelectItemFields as rows of a name and a checkbox, and writes each checkbox
 * change back into the item's box flag so getBox can return the ticked items. The constructor
 * keeps the caller's list itself rather than a copy, so both sides see the same items and flags.
 */
package biz.syriro.foodcourtcc;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import java.util.ArrayList;

public class GroupSelectItemListAdapter extends BaseAdapter {
    Context ctx;
    LayoutInflater lInflater;
    ArrayList<GroupSelectItemFields> objects;

    GroupSelectItemListAdapter(Context context, ArrayList<GroupSelectItemFields> items) {
        ctx = context;
        objects = items;
        lInflater = (LayoutInflater) ctx
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return objects.size();
    }

    @Override
    public Object getItem(int position) {
        return objects.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids change when items are added or removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        // A recycled row keeps its old checkbox listener and tag, so both are reset below before
        // the check state is applied.
        if (view == null) {
            view = lInflater.inflate(R.layout.group_select_item_row, parent, false);
        }

        GroupSelectItemFields p = getPosition(position);

        ((TextView) view.findViewById(R.id.gstrTxtDesc)).setText(p.name);

        CheckBox cbBox = (CheckBox) view.findViewById(R.id.gstrCbxSelect);
        cbBox.setOnCheckedChangeListener(myCheckChangList);
        // The tag must be updated before setChecked, because the listener fires during setChecked
        // and reads the tag; a stale tag on a recycled view would write this row's state into the
        // row the view showed before.
        cbBox.setTag(position);
        cbBox.setChecked(p.box);
        return view;
    }

    GroupSelectItemFields getPosition(int position) {
        return ((GroupSelectItemFields) getItem(position));
    }

    /**
     * Returns a new list of the items whose box is true, in list order; the list is empty when
     * none are ticked.
     */
    ArrayList<GroupSelectItemFields> getBox() {
        ArrayList<GroupSelectItemFields> box = new ArrayList<GroupSelectItemFields>();
        for (GroupSelectItemFields p : objects) {
            if (p.box)
                box.add(p);
        }
        return box;
    }

    CompoundButton.OnCheckedChangeListener myCheckChangList = new CompoundButton.OnCheckedChangeListener() {
        public void onCheckedChanged(CompoundButton buttonView,
                                     boolean isChecked) {
            // The tag holds the row position set in getView, so the change lands on the item that
            // row currently shows.
            getPosition((Integer) buttonView.getTag()).box = isChecked;
        }
    };
}
