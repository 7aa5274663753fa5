/*
 * Lists SelectDeleteGalleryFields as rows with a name, a bitmap and a checkbox, and stores each
 * tick in the item's box flag so getBox can return the chosen items. Images are set straight from
 * each item's bitmap, so every bitmap stays referenced by the list for as long as the adapter
 * holds it. The constructor keeps the caller's list rather than a copy.
 */
package biz.syriro.foodcourtcc;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class SelectDeleteGalleryListAdapter extends BaseAdapter {
    Context ctx;
    LayoutInflater lInflater;
    ArrayList<SelectDeleteGalleryFields> objects;

    SelectDeleteGalleryListAdapter(Context context, ArrayList<SelectDeleteGalleryFields> items) {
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
        // A recycled view is rebound fully, including its image, checkbox listener and tag.
        if (view == null) {
            view = lInflater.inflate(R.layout.gallery_select_row, parent, false);
        }

        SelectDeleteGalleryFields p = getPosition(position);

        ((TextView) view.findViewById(R.id.gaerTxtDesc)).setText(p.name);
        ((ImageView) view.findViewById(R.id.gaerImgItem)).setImageBitmap(p.image);

        CheckBox cbBox = (CheckBox) view.findViewById(R.id.gaerCbxSelect);
        cbBox.setOnCheckedChangeListener(myCheckChangList);
        // The tag is set before setChecked because the listener fires from setChecked and reads
        // it; a view moved from row 2 to row 5 must write row 5's state into item 5, not item 2.
        cbBox.setTag(position);
        cbBox.setChecked(p.box);
        return view;
    }

    SelectDeleteGalleryFields getPosition(int position) {
        return ((SelectDeleteGalleryFields) getItem(position));
    }

    /**
     * Builds a new list of the ticked items in their original order, so the caller can change it
     * without touching the adapter's list.
     */
    ArrayList<SelectDeleteGalleryFields> getBox() {
        ArrayList<SelectDeleteGalleryFields> box = new ArrayList<SelectDeleteGalleryFields>();
        for (SelectDeleteGalleryFields p : objects) {
            if (p.box)
                box.add(p);
        }
        return box;
    }

    CompoundButton.OnCheckedChangeListener myCheckChangList = new CompoundButton.OnCheckedChangeListener() {
        public void onCheckedChanged(CompoundButton buttonView,
                                     boolean isChecked) {
            // Reads the row position that getView stored as the tag.
            getPosition((Integer) buttonView.getTag()).box = isChecked;
        }
    };
}
