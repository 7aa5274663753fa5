/*
 * Shows rows that pair a cash ID with its expiry date, taken from two parallel arrays at the same
 * index. getCount uses the cash-ID array's length, so the expiry array must be at least that long.
 * Each row is a ready_card_row view whose two text fields are overwritten on reuse.
 */
package biz.syriro.foodcourtcc;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

public class LazyReadyCard extends BaseAdapter {
	 
    private Activity activity;
    private String[] d1_CashID;
    private String[] d2_ExpireDate;
    
    private static LayoutInflater inflater=null;
    public ImageLoader imageLoader;
    
    public LazyReadyCard(Activity a, String[] p1, String[] p2) {
        activity = a;
        d1_CashID = p1;
        d2_ExpireDate = p2;
        
        inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        imageLoader=new ImageLoader(activity.getApplicationContext());
    }
 
    public int getCount() {
        // The row count comes from the cash-ID array alone.
        return d1_CashID.length;
    }
 
    public Object getItem(int position) {
        return position;
    }
 
    public long getItemId(int position) {
        return position;
    }
    
    public View getView(int position, View convertView, ViewGroup parent) {
        View vi=convertView;
        // A row is inflated only when there is no recycled view to reuse.
        if(convertView==null)
            vi = inflater.inflate(R.layout.ready_card_row, null);
 
        TextView txtCashID = (TextView)vi.findViewById(R.id.rdcrTxtCashID);
        TextView txtExpireDate = (TextView)vi.findViewById(R.id.rdcrTxtExpireDate);
        
        // Setting all values in listview
        txtCashID.setText(d1_CashID[position]);
        txtExpireDate.setText(d2_ExpireDate[position]);
        return vi;
    }
}
