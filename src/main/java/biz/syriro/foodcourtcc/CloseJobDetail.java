/*
 * Shows the transactions of one close round, fetched from the server, with refill, refund and net
 * totals, and lets the user print the round or go back to the close job list. onCreate first runs
 * doInitial, which reads server and user preferences and the intent extras, builds the base URL
 * and binds the views. doInitial then looks up the default report printer and, if it gets back an
 * empty ID, registers "no printer" with the server. doShowData then fetches the round's rows and
 * fills MyArrList plus the parallel mRefillAmount and mRefundAmount arrays, which ImageAdapter
 * reads by position. All server calls are made directly from onCreate, one after another.
 */
package biz.syriro.foodcourtcc;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CloseJobDetail extends AppCompatActivity {
	private SharedPreferences spfServerInfo;
	private SharedPreferences spfUserInfo;
	private SharedPreferences spfPosReport;
			
	private String DefaultServerType;
	private String DefaultServerName;
	private String DefaultGroupName;
	public String DefaultDatabaseName;
	public String DefaultImageBuffering;
	private String DefaultCache;
	
	private String DefaultUserName;
	private String DefaultDeviceID;

    private String DefaultAppRoot;
    private String DefaultBaseVer;
    private String DefaultBaseUrl;
    
    private TextView txtTitle;
    
    private GridView grid;
	private ImageButton ibtAdd;
	private ImageButton ibtSearch;
	private ImageButton ibtRevert;
	private ImageButton ibtPrint;
    private ListView lstView;
	private LazyActiveCard adapter;
	
	private EditText edtStartDate;
	private EditText edtEndDate;
	
	/**
	 * One map per transaction row, keyed mDate, mTime, mUpdateType, mTransNo, mPayCash,
	 * mSaleAmount, mBalanceAmount, mValueAdded, mCashID and mUserID.
	 */
	private ArrayList<HashMap<String, String>> MyArrList;

	private String _strCurrentDate;
	private String spfStartDate;
	private String spfEndDate;
	private String strPrinterStatus;
	
    private String rCallFrom;
    private String rDeviceID;
    private String rCloseRoundNo;
    private String rUsrOpr;
    private String rPrinterID = "";
    private String rDevice = "";
    
    /**
     * mRefillAmount and mRefundAmount are rebuilt by doShowData with the same length and index as
     * MyArrList, so a list position maps straight to its amounts.
     */
    private String[] mRefillAmount;
    private String[] mRefundAmount;
    private String[] mBalance;
    private String[] mCashID;
    private String[] mRefundable;
    private String[] mExpireDate;
    private int intMaxItem = 0;
    
    private float fltSumRefill = 0.0f;
    private float fltSumRefund = 0.0f;
    private float fltSumPro;

	private ArrayList<HashMap<String, String>> arrCardList;

	/**
	 * df_9_999 formats the 1-based row numbers shown by ImageAdapter.
	 */
	DecimalFormat df_9_999_999 = new DecimalFormat("#,###,##0.00");
	DecimalFormat df_9_999 = new DecimalFormat("#,##0");

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.close_job_detail);

		// doInitial must run first, because it binds ibtRevert, ibtPrint and lstView and sets
		// DefaultBaseUrl, which the following calls use.
		doInitial();
		onRevert();
		
		doShowData();		
		onPrint();
	}

	private void onPrint()
	{
		ibtPrint.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				doPrint();
			}
		});		
	}
	
	private void doPrint()
	{
		// matches is a full regex match, so only the exact ID "NONE" skips printing; the print
		// activity gets the round, device, operator and printer it needs.
		if (!rPrinterID.matches("NONE"))
		{
			Intent intent = new Intent(this, PrintCloseRound_BT.class);
			intent.putExtra("sCallFrom", "CloseJobDetail");
			intent.putExtra("sCloseRoundNo", rCloseRoundNo);
			intent.putExtra("sDeviceID", rDeviceID);
			intent.putExtra("sPrinterID", rPrinterID);
			intent.putExtra("sUsrOpr", rUsrOpr);
			System.out.println();
			startActivity(intent);
		}
	}	
	
	private void doShowData()
	{
		Utils.getCurrentDate();
		
		int i;
		String url = DefaultBaseUrl + "/Scripts/GetCloseJobDetail.php";
    	
		// Totals are reset so that a repeated call does not add onto the previous round's sums.
		fltSumRefill = 0.00f;
		fltSumRefund = 0.00f;
		fltSumPro = 0.00f;
		
		TextView txtSumRefund = (TextView) findViewById(R.id.cjdTxtSumRefund);
		TextView txtSumRefill = (TextView) findViewById(R.id.cjdTxtSumRefill);
		TextView txtSumBalance = (TextView) findViewById(R.id.cjdTxtSumBalanceAmount);
		
		// With an empty result the loop never runs, so the totals stay blank and the list gets an
		// empty adapter.
		txtSumRefill.setText("");
		txtSumRefund.setText("");
		txtSumBalance.setText("");
		
    List<NameValuePair> wParams = new ArrayList<NameValuePair>();
    wParams.add(new BasicNameValuePair("sDBF", DefaultDatabaseName));
    wParams.add(new BasicNameValuePair("sCloseRoundNo", rCloseRoundNo));
		  
    // If the response is not a JSON array, the constructor below throws before MyArrList or the
    // arrays are replaced, and the list view is left unchanged.
    String str = Utils.getJSONUrl(url, wParams);
    JSONArray arr_dr;
    try {
			arr_dr = new JSONArray(str);
			MyArrList = new ArrayList<HashMap<String, String>>();
			JSONObject json_data;
			intMaxItem = arr_dr.length();
			
			// The arrays are sized to the row count so their indexes line up with MyArrList.
			mRefillAmount = new String[arr_dr.length()];
			mRefundAmount = new String[arr_dr.length()];
			
			for(i=0; i<arr_dr.length();i++){
					json_data = arr_dr.getJSONObject(i);
					
					HashMap<String, String> map = new HashMap<String, String>();
					
					map.put("mDate", json_data.getString("Date"));
					map.put("mTime", json_data.getString("Time"));
					map.put("mUpdateType", json_data.getString("UpdateType"));
					map.put("mTransNo", json_data.getString("TransNo"));
					map.put("mPayCash", json_data.getString("PayCash"));
					map.put("mSaleAmount", json_data.getString("SaleAmount"));
					map.put("mBalanceAmount", json_data.getString("BalanceAmount"));
					map.put("mValueAdded", json_data.getString("ValueAdded"));					
					map.put("mCashID", json_data.getString("CashID"));
					map.put("mUserID", json_data.getString("UserID"));
					
					MyArrList.add(map);
					
					// Every row starts with "0.00" in both columns; only the matching update type
					// overwrites one of them.
					mRefillAmount[i] = "0.00";
					mRefundAmount[i] = "0.00";
					
					// Float.valueOf throws NumberFormatException for non-numeric text, and the
					// catch below handles only JSONException.
					float fSaleAmt = Float.valueOf(String.valueOf(MyArrList.get(i).get("mSaleAmount")));
					float fSaleAmt2 = fSaleAmt;
					float fValueAdd = Float.valueOf(String.valueOf(MyArrList.get(i).get("mValueAdded")));
					
					// "CCF" rows go to the refill column and "CRF" rows to the refund column, each
					// with its own running sum; other types add to neither.
					if (MyArrList.get(i).get("mUpdateType").matches("CCF")) // Credit Refill
					{						
						mRefillAmount[i] = MyArrList.get(i).get("mSaleAmount");
						fltSumRefill += fSaleAmt;
					}
					else if (MyArrList.get(i).get("mUpdateType").matches("CRF")) // Credit Refund
					{
						mRefundAmount[i] = MyArrList.get(i).get("mSaleAmount");
						fltSumRefund += fSaleAmt2;
					}
						
					// ValueAdded is summed for every row, whatever its update type.
					fltSumPro += fValueAdd;
					
					// The labels are rewritten on every pass, so they end up holding the final
					// sums: refills of 100.00 and 50.00 plus a refund of 30.00 show 150.00, 30.00
					// and a net of 120.00.
					DecimalFormat money_format = new DecimalFormat("##,###,##0.00");
			    txtSumRefill.setText(money_format.format(fltSumRefill));
					txtSumRefund.setText(money_format.format(fltSumRefund));
					txtSumBalance.setText(money_format.format(fltSumRefill - fltSumRefund));
				}

				// A new adapter is made on each call and holds a reference to the list just built.
				lstView.setAdapter(new ImageAdapter(this, MyArrList));
    	} catch (JSONException e) {
				e.printStackTrace();
			}
	}
	
	private void doInitial()
	{
		Utils.setStrictMode();
		
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
		ActionBar mActionBar = getSupportActionBar();
		mActionBar.setTitle(getText(R.string.app_name).toString());
		mActionBar.setDisplayUseLogoEnabled(true);
		mActionBar.setDisplayShowHomeEnabled(true);
		// This second call overrides the true set two lines above, so the home icon stays hidden
		// and the logo is used as the up indicator instead.
		mActionBar.setDisplayShowHomeEnabled(false);
		
		mActionBar.setHomeAsUpIndicator(R.mipmap.fc_tt_logo);
		mActionBar.setDisplayHomeAsUpEnabled(true);
		
		spfServerInfo = getSharedPreferences("FoodCourtServerPref", MODE_PRIVATE);
		// If a preference is missing, server type falls back to "C", cache to "0" and the other
		// values to empty strings.
		DefaultServerType = spfServerInfo.getString("prfServerType", "C");
		DefaultServerName = spfServerInfo.getString("prfServerName", "");
		DefaultDatabaseName = spfServerInfo.getString("prfDatabaseName", "");
		DefaultGroupName = spfServerInfo.getString("prfGroupName", "");
		DefaultCache = spfServerInfo.getString("prfCache", "0");
		DefaultDeviceID = spfServerInfo.getString("prfDeviceID", "");
		
		spfUserInfo = getSharedPreferences("FoodCourtUserInfo", MODE_PRIVATE);
		DefaultUserName = spfUserInfo.getString("prfUserName","");
		
		Intent iMain = getIntent();
    
     // These extras are null if the caller did not supply them; rCloseRoundNo selects the rows and
     // rDeviceID is only shown in the header.
     rDeviceID = iMain.getStringExtra("sDeviceID");
     rCloseRoundNo = iMain.getStringExtra("sCloseRoundNo");
     rUsrOpr = iMain.getStringExtra("sUsrOpr");
     
     DefaultAppRoot = getText(R.string.root).toString();
     DefaultBaseVer = getText(R.string.base_version).toString();
     DefaultBaseUrl = "http://" + DefaultServerName + "/" + DefaultAppRoot + "/" + DefaultBaseVer;
    
     txtTitle = (TextView) findViewById(R.id.cjdTxtTitle);
     txtTitle.setText(getText(R.string.close_round_list).toString());
     
     TextView txtDeviceID = (TextView) findViewById(R.id.cjdTxtDeviceID);
     txtDeviceID.setText(getText(R.string.device_id).toString() + " " + rDeviceID);
     
     ibtPrint = (ImageButton) findViewById(R.id.cjdIbtPrint);
     ibtRevert = (ImageButton) findViewById(R.id.cjdIbtRevert);
     lstView = (ListView) findViewById(R.id.cjdLstView);
     
     // The printer lookup comes last because it needs DefaultBaseUrl and the preference values
     // read above.
     doGetDefaultPrinter();
	}

	private void doGetDefaultPrinter()
	{
		String url = DefaultBaseUrl + "/Scripts/GetDefaultPrinter.php";
		
		List<NameValuePair> wParams = new ArrayList<NameValuePair>();
		wParams.add(new BasicNameValuePair("sDBF", DefaultDatabaseName));
		wParams.add(new BasicNameValuePair("sGroup", DefaultGroupName));
		wParams.add(new BasicNameValuePair("sDeviceID", DefaultDeviceID));
		wParams.add(new BasicNameValuePair("sDocType", "REPORT"));
		
		// Both are cleared first, so a failed or unparsable response leaves rPrinterID empty and
		// leads to doSetNonePrint below.
		rPrinterID = "";
		strPrinterStatus = "";
		
		String resultServer = Utils.getHttpPost(url,wParams);
		JSONObject json_data;
		
		try {
			json_data = new JSONObject(resultServer);
			strPrinterStatus = json_data.getString("Status");
			rPrinterID = json_data.getString("PrinterID");
		} catch (JSONException e) 
		{
			e.printStackTrace();
		}
		
		System.out.println("****** rDevice=" + rPrinterID);
		
		// An empty printer ID makes the server record that this device has no printer for the
		// REPORT document type.
		if (rPrinterID.matches(""))
		{
			doSetNonePrint();
		}
	}	
	
	private void doSetNonePrint()
	{
		String url = DefaultBaseUrl + "/Scripts/SetNonePrint.php";
		
		List<NameValuePair> wParams = new ArrayList<NameValuePair>();
		wParams.add(new BasicNameValuePair("sDBF", DefaultDatabaseName));
		wParams.add(new BasicNameValuePair("sDeviceID", DefaultDeviceID));
		wParams.add(new BasicNameValuePair("sDocType", "REPORT"));
		
		// The server's reply is only logged and does not change rPrinterID.
		String resultServer = Utils.getHttpPost(url,wParams);
		
		System.out.println("resultServer=" + resultServer);
	}
	@Override
  public boolean onKeyDown(int keyCode, KeyEvent event)
  {    
		// Below ECLAIR the framework does not route the back key to onBackPressed, so it is sent
		// there by hand, and only on the first key event so a held key is not counted again.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ECLAIR)
		{
			if (keyCode == KeyEvent.KEYCODE_BACK) 
			{    		
				if (event.getRepeatCount() == 0) 
				{              
					onBackPressed();
				}        
			}
		}
		return super.onKeyDown(keyCode, event);
  }  
	
	private void onRevert()
	{
		ibtRevert.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onBackPressed();
			}
		});
	}
	
	@Override
  public void onBackPressed() 
	{
  	// Back always opens CloseJobMain fresh with a slide-right transition and finishes this screen,
  	// instead of popping to whatever was below it.
  	Intent intent = new Intent(this, CloseJobMain.class);
 		startActivity(intent);
 		overridePendingTransition(R.anim.slide_in_left,R.anim.slide_out_right);
 		finish();
  }
	
  @Override
  public boolean onOptionsItemSelected(MenuItem item) 
  {
  	if (item.getItemId() == R.id.action_print_setting) 
  	{
  		Intent intent = new Intent(this, PrinterSelect.class);
  		// All of this screen's extras are copied, so PrinterSelect also receives sDeviceID,
  		// sCloseRoundNo and sUsrOpr; sCallFrom and sPrinterID are then overwritten.
  		intent.putExtras(getIntent());
  		
  		intent.putExtra("sCallFrom", "CloseJobDetail");
  		intent.putExtra("sPrinterID", rPrinterID);
  		
  	    startActivity(intent);  		
  	}
  	return super.onOptionsItemSelected(item);
  }	  
  
	@Override
  public boolean onCreateOptionsMenu(Menu menu) 
  {
      // Inflate the menu; this adds items to the action bar if it is present.
      getMenuInflater().inflate(R.menu.menu10130, menu);
      
      return true;
  }	
	
	/**
	 * Reads the outer mRefillAmount and mRefundAmount by position, so it must be given the list
	 * built in the same doShowData call as those arrays.
	 */
	public class ImageAdapter extends BaseAdapter 
	{
		private ArrayList<HashMap<String, String>> MyArrList = new ArrayList<HashMap<String, String>>();  

		private Context context;

		public ImageAdapter(Context context, ArrayList<HashMap<String, String>> resultp) 
		{
			this.context = context;
			this.MyArrList = resultp;
		}

		public int getCount() {
			return MyArrList.size();
		}

		public Object getItem(int position) {
			// Returns the position as the item, not the row's map.
			return position;
		}

	    public long getItemId(int position) {
	        return position;
	    }
	    
    public View getView(final int position, View convertView, ViewGroup parent) 
    {
     View row = convertView;
     LayoutInflater inflater = (LayoutInflater) context
     .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
     // A recycled row is reused as is and a new one is inflated only when none is offered; because
     // every field is set below, a reused row never keeps stale text.
     if (row == null) {
    	 row = inflater.inflate(R.layout.close_job_detail_row, null);
     }
		
		 // Numbering is 1-based with grouping, e.g. position 1234 shows "1,235".
		 int nItem = position + 1;
		 String strItem = df_9_999.format(nItem);
		 
		 TextView cjdrItem = (TextView) row.findViewById(R.id.cjdrTxtItem);
		 cjdrItem.setText(strItem);
		
		 TextView cjdrDate = (TextView) row.findViewById(R.id.cjdrTxtDate);
		 cjdrDate.setText(MyArrList.get(position).get("mDate").toString());
		
		 TextView cjdrTime = (TextView) row.findViewById(R.id.cjdrTxtTime);
		 cjdrTime.setText(MyArrList.get(position).get("mTime").toString());
		
		 TextView cjdrTransNo = (TextView) row.findViewById(R.id.cjdrTxtTransNo);
		 cjdrTransNo.setText(MyArrList.get(position).get("mTransNo").toString());
		
		 TextView cjdrUsrOpr = (TextView) row.findViewById(R.id.cjdrTxtUser);
		 cjdrUsrOpr.setText(MyArrList.get(position).get("mUserID").toString());
		
	   TextView cjdrDR = (TextView) row.findViewById(R.id.cjdrTxtDR);
	   cjdrDR.setText(mRefillAmount[position]);
	    
		 TextView cjdrCR = (TextView) row.findViewById(R.id.cjdrTxtCR);
	   cjdrCR.setText(mRefundAmount[position]);
	   
		 TextView cjdrCashID = (TextView) row.findViewById(R.id.cjdrTxtCashID);
		 cjdrCashID.setText(MyArrList.get(position).get("mCashID").toString());
		
     return row;
     }
 }
}
