/*
 * Backs a list of CashItemSelectField rows, each showing the item's name, amount and a checkbox.
 * The checkbox carries its row position as a tag, so one shared listener writes the checked state
 * back into the matching item, and getBox later collects the checked items. The list is held by
 * reference, so those writes change the caller's objects.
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

public class CashItemListAdapter extends BaseAdapter {
    Context ctx;
    LayoutInflater lInflater;
    ArrayList<CashItemSelectField> objects;

    CashItemListAdapter(Context context, ArrayList<CashItemSelectField> products) {
        ctx = context;
        objects = products;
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
        // Row IDs are simply the positions.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = lInflater.inflate(R.layout.cash_item_list_row, parent, false);
        }

        CashItemSelectField p = getPosition(position);

        ((TextView) view.findViewById(R.id.ctlrTxtDesc)).setText(p.name);
        ((TextView) view.findViewById(R.id.ctlrTxtBalance)).setText(String.valueOf(p.amount));

        CheckBox cbBuy = (CheckBox) view.findViewById(R.id.ctlrCbxSelect);
        // The listener and tag are set before setChecked because on a recycled view setChecked can
        // fire the listener. With the tag already pointing at this position, the callback only
        // writes p.box back to the same item instead of overwriting the row the view showed
        // before.
        cbBuy.setOnCheckedChangeListener(myCheckChangList);
        cbBuy.setTag(position);
        cbBuy.setChecked(p.box);
        return view;
    }

    CashItemSelectField getPosition(int position) {
        return ((CashItemSelectField) getItem(position));
    }

    /**
     * Returns a new list of the items whose box is true, in list order; it is empty when none are
     * checked.
     */
    ArrayList<CashItemSelectField> getBox() {
        ArrayList<CashItemSelectField> box = new ArrayList<CashItemSelectField>();
        for (CashItemSelectField p : objects) {
            if (p.box)
                box.add(p);
        }
        return box;
    }

    // обработчик для чекбоксов
    CompoundButton.OnCheckedChangeListener myCheckChangList = new CompoundButton.OnCheckedChangeListener() {
        public void onCheckedChanged(CompoundButton buttonView,
                                     boolean isChecked) {
            getPosition((Integer) buttonView.getTag()).box = isChecked;
        }
    };
}
