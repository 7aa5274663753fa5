/*
 * Turns six parallel string arrays into list or grid rows, one row per index, showing a product's
 * name, its price text and an image. getCount takes the row count from the product-code array, and
 * getView reads the other arrays at the same index, so each of those arrays must be at least as
 * long. Images go to the ImageLoader built in the constructor, which sets them on the row's
 * ImageView.
 */
package biz.syriro.foodcourtcc;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

public class LazyFoodMenu extends BaseAdapter {
	 
    private Activity activity;
    private String[] d1_ProductType;
    private String[] d2_ProductCode;
    private String[] d3_ProductName;
    private String[] d4_FileName;
    private String[] d5_UnitName;
    private String[] d6_UnitPrice;
    
    private static LayoutInflater inflater=null;
    public ImageLoader imageLoader;
    
    public LazyFoodMenu(Activity a,
    					String[] p1, String[] p2, String[] p3, String[] p4, String[] p5, String[] p6) {
        activity = a;
        d1_ProductType = p1;
        d2_ProductCode = p2;
        d3_ProductName = p3;
        d4_FileName = p4;
        d5_UnitName = p5;
        d6_UnitPrice = p6;
        
        // The inflater is kept in a static field, so each new adapter replaces the one that every
        // instance of this class uses.
        inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        imageLoader=new ImageLoader(activity.getApplicationContext());
    }
 
    public int getCount() {
        return d2_ProductCode.length;
    }
 
    /**
     * The item and its id are both just the position, so callers look up row data in their own
     * arrays by that index.
     */
    public Object getItem(int position) {
        return position;
    }
 
    public long getItemId(int position) {
        return position;
    }
    
    
    public View getView(int position, View convertView, ViewGroup parent) {
        View vi=convertView;
        // A recycled row is kept and only its texts and image are overwritten; a new row is
        // inflated only when there is none to reuse.
        if(convertView==null)
            vi = inflater.inflate(R.layout.food_menu_row, null);
 
        TextView txtName = (TextView)vi.findViewById(R.id.fdprTxtProductName); // product name
        TextView txtPrice = (TextView)vi.findViewById(R.id.fdprTxtDescription);// product price
        ImageView image=(ImageView)vi.findViewById(R.id.fdprImgProduct); // product image
        
        // Setting all values in listview
        String sUnitPrice = d6_UnitPrice[position];
        
        txtName.setText(d3_ProductName[position]);
        // The price is shown exactly as stored, with no number formatting.
        txtPrice.setText(sUnitPrice);
        imageLoader.DisplayImage(d4_FileName[position], image);
        
        return vi;
    }
    
}
