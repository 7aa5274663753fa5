/*
 * Feeds a list of active cards from three parallel arrays, one row per card showing cash ID,
 * expiry date and balance. getCount takes its size from the cash ID array, so the other two arrays
 * must be at least as long. Rows are inflated from active_card_row only when no recycled view is
 * offered.
 */
package biz.syriro.foodcourtcc;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

public class LazyActiveCard extends BaseAdapter {

	private Activity activity;
	private String[] d1_CashID;
	private String[] d2_ExpireDate;
	private String[] d3_Balance;
	
	/**
	 * Static, so each new adapter replaces the inflater shared by all instances.
	 */
	private static LayoutInflater inflater=null;
	public ImageLoader imageLoader; 

	public LazyActiveCard(Activity activity, String[] _d1, String[] _d2, String[] _d3 ) {
		this.activity = activity;
		d1_CashID=_d1;
		d2_ExpireDate=_d2;
		d3_Balance=_d3;
		
		inflater = (LayoutInflater)this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		imageLoader=new ImageLoader(this.activity.getApplicationContext());
	}

	public int getCount() {
		return d1_CashID.length;
	}

	public Object getItem(int position) {
		// Returns the position itself rather than row data.
		return position;
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View vi=convertView;
		// Reuses a recycled row when one is given; all three text views are overwritten below, so
		// no stale values remain.
		if(convertView==null)
			vi = inflater.inflate(R.layout.active_card_row, null);
		
		TextView acdrTxtCashID = (TextView)vi.findViewById(R.id.acdrTxtCashID); 
		TextView acdrTxtExpireDate = (TextView)vi.findViewById(R.id.acdrTxtExpireDate); 
		TextView acdrTxtBalance = (TextView)vi.findViewById(R.id.acdrTxtBalance); 
		
		acdrTxtCashID.setText(d1_CashID[position]);
		acdrTxtExpireDate.setText(d2_ExpireDate[position]);
		acdrTxtBalance.setText(d3_Balance[position]);
	
		return vi;
	}
}
