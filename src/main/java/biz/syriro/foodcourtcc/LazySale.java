/*
 * Shows the lines of a sale, one row per index of six parallel arrays. Each row shows a 1-based
 * item number, the product name, the quantity formatted as a grouped whole number, and the unit
 * price and amount formatted with two decimals. Quantity, price and amount come in as strings and
 * are parsed on every getView call. The amount is shown as given and is never worked out from
 * quantity and price.
 */
package biz.syriro.foodcourtcc;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.text.DecimalFormat;

public class LazySale extends BaseAdapter {
	 
    private Activity activity;
    private String[] d1_ProductCode;
    private String[] d2_ProductName;
    private String[] d3_UnitName;
    private String[] d4_Qty;
    private String[] d5_UnitPrice;
    private String[] d6_Amount;
    
    private static LayoutInflater inflater=null;
    public ImageLoader imageLoader;
    
    public LazySale(Activity a,
    		String[] p1, String[] p2, String[] p3, String[] p4, String[] p5, String[] p6) {
        activity = a;
        d1_ProductCode = p1;
        d2_ProductName = p2;
        d3_UnitName = p3;
        d4_Qty = p4;
        d5_UnitPrice = p5;
        d6_Amount = p6;
        
        inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        imageLoader=new ImageLoader(activity.getApplicationContext());
    }
 
    public int getCount() {
        return d1_ProductCode.length;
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
            vi = inflater.inflate(R.layout.pos_sale_row, null);
        
      //Decimal Format
        String  df="#,###,###.00" ;
        // This pattern has no required integer digit, so 1234.5 gives "1,234.50" but 0.5 gives
        // ".50".
        DecimalFormat  decimalFormat =  new DecimalFormat(df);
        
      //Item No.
        String sItemNo = String.valueOf(position + 1);
      //Qty
        String sFormat = "###,##0";
        //-->Integer
        DecimalFormat decimal = new DecimalFormat(sFormat);
        // Quantity must be a whole-number string: "1500" is shown as "1,500", while "2.0" makes
        // Integer.parseInt throw NumberFormatException.
        String sQty = decimal.format(Integer.parseInt(String.valueOf(d4_Qty[position])));
      //Unit Price
        String sUnitPrice = decimalFormat.format(Float.valueOf(String.valueOf(d5_UnitPrice[position])).floatValue());
      //Amount
        String sAmount = decimalFormat.format(Float.valueOf(String.valueOf(d6_Amount[position])).floatValue());
        
        // All five fields are looked up on every call, whether the row is new or recycled.
        TextView txtItem = (TextView)vi.findViewById(R.id.psrTxtItem);              //Item No.
        TextView txtProductName = (TextView)vi.findViewById(R.id.psrTxtProductName); //Product Name
        TextView txtQty = (TextView)vi.findViewById(R.id.psrTxtQty);                //Quantity
        TextView txtUnitPrice = (TextView)vi.findViewById(R.id.psrTxtUnitPrice);    //Unit Price
        TextView txtAmount = (TextView)vi.findViewById(R.id.psrTxtAmount);          //Amount
        
        // Setting all values in listview
        txtItem.setText(sItemNo);
        // Product codes and unit names are stored but not shown; only the name is written here.
        txtProductName.setText(d2_ProductName[position]);
        txtQty.setText(sQty);
        txtUnitPrice.setText(sUnitPrice);
        // The amount uses the same two-decimal pattern as the unit price.
        txtAmount.setText(sAmount);
        return vi;
    }
}
