/*
 * Shows traders as rows pairing an ID with a name, read from two parallel arrays at the same
 * index. getCount uses the ID array's length, so the name array must be at least that long. Rows
 * are trader_row views, reused when one is recycled and otherwise inflated.
 */
package biz.syriro.foodcourtcc;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

public class LazyTrader extends BaseAdapter {
	 
    private Activity activity;
    private String[] d1_TraderID;
    private String[] d2_TraderName;
    
    private static LayoutInflater inflater=null;
    public ImageLoader imageLoader;
    
    public LazyTrader(Activity a, String[] p1, String[] p2) {
        activity = a;
        d1_TraderID = p1;
        d2_TraderName = p2;
        
        inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        imageLoader=new ImageLoader(activity.getApplicationContext());
    }
 
    public int getCount() {
        // The row count comes from the trader-ID array alone.
        return d1_TraderID.length;
    }
 
    public Object getItem(int position) {
        return position;
    }
 
    public long getItemId(int position) {
        return position;
    }
    
    public View getView(int position, View convertView, ViewGroup parent) {
        View vi=convertView;
        if(convertView==null)
            vi = inflater.inflate(R.layout.trader_row, null);
 
        // Despite their names, txtName holds the trader ID and txtPrice holds the trader name.
        TextView txtName = (TextView)vi.findViewById(R.id.trdrTxtTraderID); // trader id
        TextView txtPrice = (TextView)vi.findViewById(R.id.trdrTxtTraderName);// trader name
        
        // Setting all values in listview
        txtName.setText(d1_TraderID[position]);
        txtPrice.setText(d2_TraderName[position]);
        return vi;
    }
}
