/*
 * Binds ExpireCardFields rows to a grid of row views with text fields and a checkbox. Each
 * checkbox writes its state straight back into fldBox on its row object, and getBox later collects
 * the ticked rows for the activity. The list is held by reference, so changes the caller makes to
 * it are seen on the next redraw.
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

public class ExpireCardAdapter extends BaseAdapter {
    Context ctx;
    LayoutInflater lInflater;
    ArrayList<ExpireCardFields> objects;

    /**
     * The list passed in is stored as is, not copied.
     */
    ExpireCardAdapter(Context context, ArrayList<ExpireCardFields> ExpireCardFields) {
        ctx = context;
        objects = ExpireCardFields;
        lInflater = (LayoutInflater) ctx
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    // кол-во элементов
    @Override
    public int getCount() {
        return objects.size();
    }

    // элемент по позиции
    @Override
    public Object getItem(int position) {
        return objects.get(position);
    }

    // id по позиции
    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids are only stable until the list changes.
        return position;
    }

    // пункт списка
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // используем созданные, но не используемые view
        View view = convertView;
        // Recycled row views are reused, so every field below must be set again for the new
        // position.
        if (view == null) {
            view = lInflater.inflate(R.layout.expire_card_row, parent, false);
        }

        ExpireCardFields p = getCard(position);

        ((TextView) view.findViewById(R.id.epdrTxtCashID)).setText(p.fldCashID);
        ((TextView) view.findViewById(R.id.epdrTxtBalance)).setText(p.fldBalance);
        ((TextView) view.findViewById(R.id.epdrTxtDescription)).setText(p.fldDescription);
        ((TextView) view.findViewById(R.id.epdrTxtExpireDate)).setText(p.fldExpireDate);
        ((TextView) view.findViewById(R.id.epdrTxtRefundable)).setText(p.fldRefundable);

        // чекбокс с уникальным тегом (позицией)
        CheckBox cbSelect = (CheckBox) view.findViewById(R.id.epdrCbxSelect);
        // The shared listener reads the row position from the tag.
        cbSelect.setOnCheckedChangeListener(myCheckChangList);
        // The tag must be set before setChecked. Otherwise a recycled checkbox would fire with its
        // old position and write this row's state into the previous row.
        cbSelect.setTag(position);
        cbSelect.setChecked(p.fldBox);
        return view;
    }

    // товар по позиции
    ExpireCardFields getCard(int position) {
        return ((ExpireCardFields) getItem(position));
    }

    // содержимое корзины
    ArrayList<ExpireCardFields> getBox() {
        // Builds a new list on each call, holding the same row objects that are ticked at this
        // moment. An empty list means nothing is ticked.
        ArrayList<ExpireCardFields> box = new ArrayList<ExpireCardFields>();
        for (ExpireCardFields p : objects) {
            // если в корзине
            if (p.fldBox)
                box.add(p);
        }
        return box;
    }

    // обработчик для чекбоксов
    CompoundButton.OnCheckedChangeListener myCheckChangList = new CompoundButton.OnCheckedChangeListener() {
        public void onCheckedChanged(CompoundButton buttonView,
                                     boolean isChecked) {
            // меняем данные товара (в корзине или нет)
            getCard((Integer) buttonView.getTag()).fldBox = isChecked;
        }
    };
}
