/*
 * Turns product arrays into point-of-sale rows, one per index, showing name, formatted unit price
 * and image. getCount comes from the product-code array, and getView reads name, file name and
 * price at the same index. The price string is parsed as a float and formatted with two decimals
 * and digit grouping before the row is filled. Image loading goes through the ImageLoader created
 * in the constructor.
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

import java.text.DecimalFormat;

public class LazyPOS extends BaseAdapter {
	 
    private Activity activity;
    private String[] d1_ProductType;
    private String[] d2_ProductCode;
    private String[] d3_ProductName;
    private String[] d4_FileName;
    private String[] d5_UnitName;
    private String[] d6_UnitPrice;
    
    private static LayoutInflater inflater=null;
    public ImageLoader imageLoader;
    
    public LazyPOS(Activity a
    			,String[] pProductType
    			,String[] pProductCode
    			,String[] pProductName
    			,String[] pFileName
    			,String[] pUnitName
    			,String[] pUnitPrice) {
        activity = a;
        d1_ProductType = pProductType;
        d2_ProductCode = pProductCode;
        d3_ProductName = pProductName;
        d4_FileName = pFileName;
        d5_UnitName = pUnitName;
        d6_UnitPrice = pUnitPrice;
        
        inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        imageLoader=new ImageLoader(activity.getApplicationContext());
    }
 
    public int getCount() {
        return d2_ProductCode.length;
    }
 
    public Object getItem(int position) {
        return position;
    }
 
    public long getItemId(int position) {
        return position;
    }
    
    public View getView(int position, View convertView, ViewGroup parent) {
        View vi=convertView;
        // The grouping size is three, so "1234567.5" is shown as "1,234,567.50" and "7" as "7.00";
        // the separators follow the device's default locale.
        String  df = "##,##0.00";
        DecimalFormat decimalFormat = new DecimalFormat(df);
        // Parsing comes before inflation, so a price that is not a number throws
        // NumberFormatException before any row view is built.
        String sUnitPrice = decimalFormat.format(Float.valueOf(d6_UnitPrice[position]).floatValue());
        if(convertView==null)
            vi = inflater.inflate(R.layout.pos_row, null);
 
        TextView txtName = (TextView)vi.findViewById(R.id.posTxtProductName); // product name
        TextView txtPrice = (TextView)vi.findViewById(R.id.posTxtDescription);// product price
        ImageView image=(ImageView)vi.findViewById(R.id.posImgProduct); // product image
        
        // Setting all values in listview
        txtName.setText(d3_ProductName[position]);
        // The price field shows the formatted string rather than the raw array value.
        txtPrice.setText(sUnitPrice);
        imageLoader.DisplayImage(d4_FileName[position], image);
        return vi;
    }
}
