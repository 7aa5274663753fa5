/*
 * Shows a cash transaction report: it reads server and user settings and a saved date range from
 * shared preferences, posts the date range with optional device and card filters to a server
 * script, and lists the returned rows with refill, refund and balance totals. onCreate binds the
 * views first, then wires the revert and search buttons and loads the data once, and each search
 * saves the dates and reloads. The row adapter reads the parallel refill and refund string arrays
 * that the loader fills alongside the row list, so the loader must always rebuild all three
 * together. Leaving the screen clears the saved dates and returns to the report menu.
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
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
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

public class CashTrans extends AppCompatActivity {
	private ImageButton ibtCloseJob,ibtRevert;
	private SharedPreferences spfServerInfo, spfPosReport, spfUserInfo, spfLDA;
	private String DefaultServerType, DefaultDeviceID;
	public String DefaultServerName, DefaultDatabaseName, DefaultGroupName, DefaultImageBuffering;
	private String DefaultUserName,DefaultCache;
	private ListView lstView;
	private ImageButton ibtPrint,ibtAdd,ibtSearch;
	private GridView grid;
	private String strPrinterStatus, rCallFrom;
	private String rPrinterID = "",rDevice = "";
	private ArrayList<HashMap<String, String>> arrCardList;
	private ArrayList<HashMap<String, String>> MyArrList;
	private LazyActiveCard adapter;
	private int intMaxItem = 0;
	/**
	 * mRefillAmount and mRefundAmount hold one display string per row, indexed the same way as
	 * MyArrList.
	 */
	private String[] mCashID,mBalance,mRefillAmount,mRefundAmount,mRefundable,mExpireDate;
	/**
	 * These running totals are reset to zero at the start of every load, so each search reports
	 * only its own rows.
	 */
	private float fltSumRefill = 0,fltSumRefund = 0,fltSumPro;
	private TextView txtTitle;
	DecimalFormat df_9_999_999 = new DecimalFormat("#,###,##0.00"); //------- 9,999,999.99
	DecimalFormat df_9_999=new DecimalFormat("#,##0");
	private String DefaultBaseUrl,DefaultBaseVer;
	private String _strCurrentDate;
	private String DefaultAppRoot;
	private String spfStartDate,spfEndDate;
	private EditText edtStartDate,edtEndDate,EdtDeviceID,EdtCardID;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cash_trans);
		// doInitial must run first because it binds the buttons, list and text fields that the
		// next three calls use, and it fills the date fields that doShowData sends.
		this.doInitial();
		this.onRevert(); //--- revert
		this.doShowData();
		this.onSearch();
	}
	
	private void onSearch(){
	ibtSearch.setOnClickListener(new View.OnClickListener() {
		public void onClick(View v) {
			String _startDate = edtStartDate.getText().toString();
			String _endDate = edtEndDate.getText().toString();

			// Saving both dates to the FoodCourtCashTrans preferences lets doInitial restore them
			// the next time the screen opens, and commit writes them before the reload starts.
			spfStartDate = _startDate;
			spfEndDate = _endDate;
			SharedPreferences.Editor mEditor = spfLDA.edit();
			mEditor.putString("spfStartDate",spfStartDate);
			mEditor.putString("spfEndDate", spfEndDate);
			mEditor.commit();
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(edtStartDate.getWindowToken(),0);
			imm.hideSoftInputFromWindow(edtEndDate.getWindowToken(),0);
			doShowData();
		}
	});

	}
	/**
	 * Rebuilds the list and totals from the server using the dates and filters currently in the
	 * edit fields, not the saved preferences; an empty device or card field is still sent, as an
	 * empty value.
	 */
	private void doShowData(){
		Utils.getCurrentDate();
		String _strUrl = DefaultBaseUrl + "/Scripts/GetCashTransList.php";
		// The labels are blanked here, so a failed or empty result shows blank totals instead of
		// the previous search's numbers.
		fltSumRefill = 0;
		fltSumRefund = 0;
		fltSumPro = 0;
		TextView _txtSumRefund,_txtSumRefill,_txtBalance;
		_txtSumRefund = (TextView) findViewById(R.id.cstTxtSumRefund);
		_txtSumRefill = (TextView) findViewById(R.id.cstTxtSumRefill);
		_txtBalance = (TextView) findViewById(R.id.cstTxtSumBalanceAmount);

		_txtSumRefill.setText("");
		_txtSumRefund.setText("");
		_txtBalance.setText("");
		
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("sDBF", DefaultDatabaseName));
		params.add(new BasicNameValuePair("sDeviceID", DefaultDeviceID));
		params.add(new BasicNameValuePair("sStartDate", edtStartDate.getText().toString()));
		params.add(new BasicNameValuePair("sEndDate", edtEndDate.getText().toString()));
		params.add(new BasicNameValuePair("sSelectDeviceID", EdtDeviceID.getText().toString()));
		params.add(new BasicNameValuePair("sSelectCardID", EdtCardID.getText().toString()));
		// A new list is created before the request so that the catch block can still attach an
		// adapter, showing any rows parsed before the failure.
		MyArrList = new ArrayList<HashMap<String, String>>();
		try {
        	JSONArray json = new JSONArray(Utils.getJSONUrl(_strUrl, params));
    		intMaxItem = json.length();
    		// Both arrays are sized to the response length so that each row index lines up with
    		// its map in MyArrList.
    		mRefillAmount = new String[json.length()];
    		mRefundAmount = new String[json.length()];
  	        for(int i=0;i<json.length();i++){
				JSONObject c = json.getJSONObject(i);
				//--- Storing each json item in variable
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("mDate", c.getString("Date"));
				map.put("mTime", c.getString("Time"));
				map.put("mUpdateType", c.getString("UpdateType"));
				map.put("mTransNo", c.getString("TransNo"));
				map.put("mPayCash", c.getString("PayCash"));
				map.put("mSaleAmount", c.getString("SaleAmount"));
				map.put("mBalanceAmount", c.getString("BalanceAmount"));
				map.put("mValueAdded", c.getString("ValueAdded"));
				map.put("mCashID", c.getString("CashID"));
				map.put("mUserID", c.getString("UserID"));
				map.put("mDeviceID", c.getString("DeviceID"));
				MyArrList.add(map);
				// Every row starts at 0.00 in both columns, and at most one column is then
				// overwritten below.
				mRefillAmount[i] = "0.00";
				mRefundAmount[i] = "0.00";

				float fltRefill = Float.valueOf(MyArrList.get(i).get("mSaleAmount"));
				float fltRefund = Float.valueOf(MyArrList.get(i).get("mSaleAmount"));
				float fltPro = Float.valueOf(MyArrList.get(i).get("mValueAdded"));
				// With a plain pattern such as CCF, matches is true only when the whole value
				// equals it. Rows of any other type add nothing to either sum but are still added
				// to fltSumPro. For example, rows CCF 100.00 and CRF 30.00 give a refill of 100.00
				// and a refund of 30.00, each shown in its own column with 0.00 in the other.
				if (MyArrList.get(i).get("mUpdateType").matches("CCF")){
					mRefillAmount[i] = MyArrList.get(i).get("mSaleAmount");
					fltSumRefill = fltSumRefill + fltRefill;
				}
				else if (MyArrList.get(i).get("mUpdateType").matches("CRF")){
					mRefundAmount[i] = MyArrList.get(i).get("mSaleAmount");
					fltSumRefund = fltSumRefund + fltRefund;
				}
				fltSumPro = fltSumPro + fltPro;
				// The labels are rewritten on every row, so after the loop they hold the final
				// totals. With the rows above, the balance reads 70.00, and a sum of 1234.5 would
				// display as 1,234.50.
				DecimalFormat df = new DecimalFormat("##,###,##0.00");
				_txtSumRefill.setText(df.format(fltSumRefill));
				_txtSumRefund.setText(df.format(fltSumRefund));
				_txtBalance.setText(df.format(fltSumRefill - fltSumRefund));
			}
			// The adapter receives this same list object, and getView indexes the refill and
			// refund arrays by the same positions.
			lstView.setAdapter(new ImageAdapter(this, MyArrList));
        }
        catch (JSONException e) {
            e.printStackTrace();
            lstView.setAdapter(new ImageAdapter(this, MyArrList));
            Utils.doNetworkBroken(this);
        }
	}
	//---------------------- Get Default Printer ----------------------
	private void doGetDefaultPrinter(){
		// Asks the server for this device's REPORT printer. Both results are reset first, so an
		// unparsable reply leaves them empty, and an empty printer ID then triggers
		// doSetNonePrint.
		String _strUrl = DefaultBaseUrl + "/Scripts/GetDefaultPrinter.php";
		List<NameValuePair> _params = new ArrayList<NameValuePair>();
		_params.add(new BasicNameValuePair("sDBF", DefaultDatabaseName));
		_params.add(new BasicNameValuePair("sGroup", DefaultGroupName));
		_params.add(new BasicNameValuePair("sDeviceID", DefaultDeviceID));
		_params.add(new BasicNameValuePair("sDocType", "REPORT"));

		rPrinterID = "";
		strPrinterStatus = "";
		String resultServer = "";
	  	resultServer = Utils.getHttpPost(_strUrl, _params);

	  JSONObject json_data;
	  try {
			json_data = new JSONObject(resultServer);
			strPrinterStatus = json_data.getString("Status");
			rPrinterID = json_data.getString("PrinterID");
	      	}
	      	catch (JSONException e1) {
	      		e1.printStackTrace();
	      	}
	      System.out.println("****** rDevice=" + rPrinterID);
	      
	    // Matching the empty pattern is true only when the ID is exactly empty.
	    if (rPrinterID.matches("")){
	    	doSetNonePrint();
	        }
	}
	private void doSetNonePrint(){
		// Posts the database, device and the CashProcess document type, and only prints the
		// server's reply.
		String _strUrl = DefaultBaseUrl + "/Scripts/SetNonePrint.php";
		List<NameValuePair> _params = new ArrayList<NameValuePair>();
		_params.add(new BasicNameValuePair("sDBF", DefaultDatabaseName));
		_params.add(new BasicNameValuePair("sDeviceID", DefaultDeviceID));
		_params.add(new BasicNameValuePair("sDocType", "CashProcess"));
	  	String resultServer = Utils.getHttpPost(_strUrl, _params);
	  	System.out.println("resultServer=" + resultServer);
	}

	private void doInitial() {
		Utils.setStrictMode();
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN); //--- keep the keyboard hidden when the activity starts
		//----- Icon App action bar ------
		ActionBar actionBar = getSupportActionBar();
		actionBar.setTitle(getText(R.string.app_name).toString());
   		actionBar.setDisplayUseLogoEnabled(true);
   		actionBar.setDisplayShowHomeEnabled(true);
   		// The second setDisplayShowHomeEnabled call wins, so the home icon is hidden and only the
   		// up indicator, set to the app logo, is shown.
   		actionBar.setDisplayShowHomeEnabled(false);
   		actionBar.setHomeAsUpIndicator(R.mipmap.fc_tt_logo);
   		actionBar.setDisplayHomeAsUpEnabled(true);

		spfServerInfo = getSharedPreferences("FoodCourtServerPref", MODE_PRIVATE);
		DefaultServerType = spfServerInfo.getString("prfServerType", "C");
		DefaultServerName = spfServerInfo.getString("prfServerName", "");
		DefaultDatabaseName = spfServerInfo.getString("prfDatabaseName", "");
		DefaultGroupName = spfServerInfo.getString("prfGroupName", "");
		DefaultCache = spfServerInfo.getString("prfCache", "0");
		DefaultDeviceID = spfServerInfo.getString("prfDeviceID", "");
		spfUserInfo = getSharedPreferences("FoodCourtUserInfo", MODE_PRIVATE);
		DefaultUserName = spfUserInfo.getString("prfUserName", "");
		rCallFrom = getIntent().getStringExtra("sCallFrom");
		_strCurrentDate = Utils.getCurrentDate();
		spfLDA = getSharedPreferences("FoodCourtCashTrans", MODE_PRIVATE);
		// The saved dates are empty on first open and after onBackPressed clears them, and in
		// either case they fall back to the current date from Utils.
		spfStartDate =  spfLDA.getString("spfStartDate","");
		spfEndDate =  spfLDA.getString("spfEndDate","");
		
		if (spfStartDate.isEmpty()==true){
			spfStartDate = _strCurrentDate;
			}
		if (spfEndDate.isEmpty()==true){
			spfEndDate = _strCurrentDate;
		}

		DefaultAppRoot = this.getText(R.string.root).toString();
		DefaultBaseVer = this.getText(R.string.base_version).toString();
		DefaultBaseUrl = "http://" + DefaultServerName + "/" + DefaultAppRoot + "/" + DefaultBaseVer;
		
		txtTitle = (TextView) findViewById(R.id.cstTxtTitle);
		txtTitle.setText(this.getText(R.string.cash_trans).toString());
		
		ibtRevert = (ImageButton) findViewById(R.id.cstIbtRevert);
		lstView = (ListView) findViewById(R.id.cstLstView);
		ibtSearch = (ImageButton) findViewById(R.id.cstIbtSearch);
		edtStartDate = (EditText) findViewById(R.id.cstEdtStartDate);
		edtEndDate = (EditText) findViewById(R.id.cstEdtEndDate);
		EdtDeviceID = (EditText) findViewById(R.id.cstEdtDeviceID);
		EdtCardID = (EditText) findViewById(R.id.cstEdtCardID);

		//-------- Show the saved date range --------
		edtStartDate.setText(spfStartDate);
		edtEndDate.setText(spfEndDate);


	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Only below API level 5 is the first press of the back key routed to onBackPressed here.
		// On later versions the framework calls onBackPressed itself.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.ECLAIR)
		{
		    if(keyCode==KeyEvent.KEYCODE_BACK)
		    {
		        if(event.getRepeatCount()==0)
		        {
		            onBackPressed();
		        }
		    }
		}
		return super.onKeyDown(keyCode, event);
	} 
	private void onRevert() {
		ibtRevert.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onBackPressed();

			}
		});
		
	}
	@Override
	public  void onBackPressed(){
		edtStartDate.getText().toString();
		edtEndDate.getText().toString();
		SharedPreferences.Editor mEditor = spfLDA.edit();
		// Clearing the saved range means the next visit starts from the current date again instead
		// of from the last search.
		mEditor.putString("spfStartDate","");
		mEditor.putString("spfEndDate", "");
		mEditor.commit();


		// Opens the report menu with a slide animation and finishes this screen, so it is not left
		// on the back stack.
		Intent intent = new Intent(CashTrans.this,ReportMenu.class);
		startActivity(intent);
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);

		CashTrans.this.finish();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu10130, menu);
		// Returning true makes the inflated menu visible.
		return true;
	}
	//---------------- List Item ------------------
	public class ImageAdapter extends BaseAdapter {
		/**
		 * The adapter keeps the list reference it is given and reads the outer mRefillAmount and
		 * mRefundAmount arrays by position, so those arrays need at least as many entries as the
		 * list.
		 */
		private Context context; 
		private ArrayList<HashMap<String, String>> MyArrList = new ArrayList<HashMap<String, String>>(); 
		public ImageAdapter(Context context, ArrayList<HashMap<String, String>> arr) {       
			this.context = context;           
			MyArrList = arr;
		} 
		public int getCount() {
			return MyArrList.size();
		} 
		public Object getItem(int position) {
			// getItem returns the position itself, not the row map.
			return position;
		} 
		public long getItemId(int position) {               
			return position;
		} 

	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// A recycled row is reused as it is, and every text field is set below, so no values from
		// an earlier row remain.
		if(convertView == null){
			v = mInflater.inflate(R.layout.cash_trans_row, null);
		}
		String _values = "";
				// Item numbers start at 1 and are grouped, so position 1233 shows 1,234.
				int item = position + 1;
		_values = df_9_999.format(item);
		TextView cstrTxtItem = (TextView) v.findViewById(R.id.cstrTxtItem);
		cstrTxtItem.setText(_values);
		TextView cstrTxtRefillDate = (TextView) v.findViewById(R.id.cstrTxtDate);
		cstrTxtRefillDate.setText(MyArrList.get(position).get("mDate"));
		TextView cstrTxtRefillTime = (TextView) v.findViewById(R.id.cstrTxtTime);
		cstrTxtRefillTime.setText(MyArrList.get(position).get("mTime"));
		TextView cstrTxtTransNo = (TextView) v.findViewById(R.id.cstrTxtTransNo);
		cstrTxtTransNo.setText(MyArrList.get(position).get("mTransNo"));
		TextView cstrTxtUser = (TextView) v.findViewById(R.id.cstrTxtUser);
		cstrTxtUser.setText(MyArrList.get(position).get("mUserID"));
		TextView cstrTxtDR = (TextView) v.findViewById(R.id.cstrTxtDR);
		cstrTxtDR.setText(mRefillAmount[position]);
		TextView cstrTxtCR = (TextView) v.findViewById(R.id.cstrTxtCR);
		cstrTxtCR.setText(mRefundAmount[position]);
		TextView cstrTxtCashID = (TextView) v.findViewById(R.id.cstrTxtCashID);
		cstrTxtCashID.setText(MyArrList.get(position).get("mCashID"));
		TextView cstrTxtDeviceID = (TextView) v.findViewById(R.id.cstrTxtDeviceID);
		cstrTxtDeviceID.setText(MyArrList.get(position).get("mDeviceID"));

		return v;
		}
	}
}
