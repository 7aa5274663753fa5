/*
 * Shows a per-trader sales report for a date range fetched from the server, and lets the user
 * change the range, print it or choose a printer. onCreate calls doInitial first, which reads the
 * server and saved-range preferences, builds the base URL, binds the views and asks the server for
 * the default report printer. doShowData then fetches rows for spfStartDate to spfEndDate, sums
 * them and binds ImageAdapter. Search saves the typed range and reloads, back and revert clear the
 * saved range and return to ReportMenu, and print and the menu hand rPrinterID and the range to
 * other activities.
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

public class PosReport extends AppCompatActivity {
	/**
	 * spfServerInfo supplies connection settings read once in doInitial; spfPosReport holds the
	 * last searched range under spfStartDate and spfEndDate, kept across visits until
	 * onBackPressed blanks it.
	 */
	private SharedPreferences spfServerInfo,spfPosReport;	
	private String DefaultAppRoot,DefaultBaseVer,DefaultBaseUrl,DefaultServerType,
				   DefaultUserName,DefaultDeviceID,DefaultCache,_strCurrentDate;
	public String DefaultImageBuffering,	DefaultServerName,DefaultDatabaseName,
				  DefaultGroupName;
	
	private TextView txtTitle;
	
	private ImageButton ibtSearch,ibtRevert,ibtPrint;
	private EditText edtStartDate,edtEndDate;
	private ListView lstView;
	private LazyActiveCard adapter;
	private GridView grid;
	
	private String[] mCashID,mBalance,mExpireDate,mRefundable;
    private ArrayList<HashMap<String, String>> arrCardList,MyArrList;
    
    /**
     * spfStartDate and spfEndDate are the range sent both to GetPosReport.php and to the print
     * activity; rPrinterID holds whatever PrinterID the server returned, or empty when its reply
     * could not be parsed.
     */
    private String spfStartDate,spfEndDate,rPrinterID,strPrinterStatus;
    
    /**
     * Money format with grouping and two decimals, e.g. 1234567.5 becomes 1,234,567.50; df_9_999
     * formats whole counts, e.g. 1234 becomes 1,234.
     */
    DecimalFormat df_9_999_999 = new DecimalFormat("#,###,##0.00");          
    DecimalFormat df_9_999 = new DecimalFormat("#,##0");	

	/**
	 * The order matters: doInitial must run first because doShowData needs DefaultBaseUrl, the
	 * range and lstView, and the listener setters need the buttons it looks up.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pos_report);		
		
		doInitial();
		doShowData();
		onSearch();
		onRevert();
		onPrint();
	}
	
	private void onPrint(){
		ibtPrint.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				doPrint();
			}
		});
	}
	
	private void doPrint(){
		Intent iActivity;

		// Printing starts whenever rPrinterID is anything but exactly NONE; matches treats its
		// argument as a regular expression that must cover the whole string, so an empty id also
		// passes this test.
		if(rPrinterID.matches("NONE") == false){
			iActivity = new Intent(PosReport.this,PrintPosReport_BT.class);
			iActivity.putExtra("sCallFrom","PosReport");
			// The range sent is the last one searched, or the defaults from doInitial, not text
			// typed into the fields without pressing search.
			iActivity.putExtra("sStartDate", spfStartDate);
			iActivity.putExtra("sEndDate", spfEndDate);
			iActivity.putExtra("sDevice", rPrinterID);
			System.out.println();
			startActivity(iActivity);	
		}
	}
	
	/**
	 * Runs synchronously on the calling thread: it posts the database name and range, turns each
	 * JSON row into a string map in MyArrList and accumulates three totals while doing so.
	 */
	private void doShowData(){
		JSONArray jsonArray = null;
		float fTotalSaleAmount=0,fTotalGPAmount=0,fTotalAmount=0,
			  fSaleAmount,fGPAmount;
		
		Utils.getCurrentDate();				
		String url = DefaultBaseUrl + "/Scripts/GetPosReport.php";	
		List<NameValuePair> param = new ArrayList<NameValuePair>();		
		param.add(new BasicNameValuePair("sDBF",DefaultDatabaseName));	
		param.add(new BasicNameValuePair("sStartDate",spfStartDate));
		param.add(new BasicNameValuePair("sEndDate",spfEndDate));
		
		// A fresh list on every call, so a search replaces the previous rows instead of appending
		// to them.
		MyArrList = new ArrayList<HashMap<String, String>>();
		try{
			// If the reply is not a JSON array, or a row lacks any of the six keys, getString
			// throws, the loop stops and doNetworkBroken runs, yet the totals and list still show
			// the rows read before the failure.
			jsonArray = new JSONArray(Utils.getJSONUrl(url, param));
			
			mRefundable = new String[jsonArray.length()];
			fTotalSaleAmount = 0;fTotalAmount = 0;fTotalGPAmount = 0;
			
			for(int i = 0; i < jsonArray.length(); i++){
				JSONObject e = jsonArray.getJSONObject(i);
				HashMap<String,String> map = new HashMap<String,String>();
				
				map.put("mTraderID", e.getString("TraderID"));
				map.put("mTraderName", e.getString("TraderName"));
				map.put("mSale", e.getString("Sale"));
				map.put("mGP", e.getString("GP"));
				map.put("mCountItem", e.getString("CountItem"));
				map.put("mGP_Amount", e.getString("GP_Amount"));
				
				MyArrList.add(map);
				
				// The amounts are parsed back from the strings just stored; for Sale 100 and
				// GP_Amount 30, fTotalSaleAmount gains 100, fTotalAmount gains 30 and
				// fTotalGPAmount gains 70, the same split each row shows in getView.
				fSaleAmount = Float.valueOf(String.valueOf(MyArrList.get(i).get("mSale")));
		
				fGPAmount = Float.valueOf(String.valueOf(MyArrList.get(i).get("mGP_Amount")));
				
				fTotalSaleAmount += fSaleAmount;
				fTotalAmount += fGPAmount;
				fTotalGPAmount += (fSaleAmount - fGPAmount);
				
			}								
			
		}catch(JSONException e){			
			e.printStackTrace();
			Utils.doNetworkBroken(PosReport.this);
		}
		
		((TextView) findViewById(R.id.psrTxtTotalSaleAmount)).setText(df_9_999_999.format(fTotalSaleAmount));
		((TextView) findViewById(R.id.psrTxtTotalGpAmount)).setText(df_9_999_999.format(fTotalGPAmount));
		((TextView) findViewById(R.id.psrTxtTotalAmount)).setText(df_9_999_999.format(fTotalAmount));
		
		// A new adapter is bound on each load, so the list always reflects the MyArrList built by
		// this call.
		lstView.setAdapter(new ImageAdapter(this,MyArrList));
	}
	
	/**
	 * The typed dates are taken verbatim, with no format or order check, and saved so they survive
	 * leaving and reopening the screen until onBackPressed clears them.
	 */
	private void onSearch(){
		ibtSearch.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				SharedPreferences.Editor editSP;
				InputMethodManager mgr;
				String strStart,strEnd;
				
				strStart = edtStartDate.getText().toString();
				strEnd = edtEndDate.getText().toString();
				
				spfStartDate = strStart;
				spfEndDate = strEnd;
				
				editSP = spfPosReport.edit();
				editSP.putString("spfStartDate", spfStartDate);
				editSP.putString("spfEndDate", spfEndDate);
	        	// commit writes synchronously, so the range is stored before the reload below.
	        	editSP.commit();
				
				 // Hide soft keyboard
	            mgr = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
	            mgr.hideSoftInputFromWindow(edtStartDate.getWindowToken(), 0);
	            mgr.hideSoftInputFromWindow(edtEndDate.getWindowToken(), 0);
	            
				// Only the report rows are reloaded; the default printer is not fetched again.
				doShowData();
				
			}
		});
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ECLAIR
	        && keyCode == KeyEvent.KEYCODE_BACK
	        && event.getRepeatCount() == 0) {
	        // Take care of calling this method on earlier versions of
	        // the platform where it doesn't exist.
	        onBackPressed();
	    }

	    return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * The revert button behaves exactly like the back key.
	 */
	private void onRevert(){
		ibtRevert.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
	}
	
	@Override
	public void onBackPressed() {
		Intent iActivity;
		SharedPreferences.Editor editSP;
		String strStart,strEnd;
		
		strStart = edtStartDate.getText().toString();
		strEnd = edtEndDate.getText().toString();
		
		// Blanking both saved dates makes the next doInitial fall back to the first of the month
		// through today.
		editSP = spfPosReport.edit();
		editSP.putString("spfStartDate", "");
		editSP.putString("spfEndDate", "");
    	editSP.commit();
    	
		// Starts ReportMenu explicitly and finishes this activity instead of relying on the back
		// stack; the slide animation is set after startActivity so it applies to this switch.
		iActivity = new Intent(PosReport.this,ReportMenu.class);			
		startActivity(iActivity);	
		
		overridePendingTransition(R.anim.slide_in_left,R.anim.slide_out_right);
		finish();
	}
	
	private void doInitial(){
		Utils.setStrictMode();
		
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
		ActionBar actionBar = getSupportActionBar();
		actionBar.setTitle(getText(R.string.app_name).toString());
		actionBar.setDisplayUseLogoEnabled(true);
		actionBar.setDisplayShowHomeEnabled(true);
        
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setHomeAsUpIndicator(R.mipmap.fc_tt_logo);  
        actionBar.setDisplayHomeAsUpEnabled(true); //show the up (or back) button
		
		spfServerInfo = getSharedPreferences("FoodCourtServerPref", MODE_PRIVATE);
		
		DefaultServerType = spfServerInfo.getString("prfServerType", "C");
		DefaultServerName = spfServerInfo.getString("prfServerName", "");		
		DefaultDatabaseName = spfServerInfo.getString("prfDatabaseName", "");
		DefaultGroupName = spfServerInfo.getString("prfGroupName", "");
		DefaultCache = spfServerInfo.getString("prfCache", "0");	
		DefaultDeviceID = spfServerInfo.getString("prfDeviceID", "");
		
		DefaultUserName = getSharedPreferences("FoodCourtUserInfo", MODE_PRIVATE).getString("prfUserName", ""); 
		
		_strCurrentDate = Utils.getCurrentDate();
		
		spfPosReport = getSharedPreferences("FoodCourtPosReport", MODE_PRIVATE);
		spfStartDate = spfPosReport.getString("spfStartDate", "");
		spfEndDate = spfPosReport.getString("spfEndDate", "");
		
		// With no saved range, the start is the first eight characters of the current-date string
		// followed by 01, which for a year-month-day string with separators is the first of the
		// month, and the end is today.
		if(spfStartDate.isEmpty() == true)//If first time;
        {
        	spfStartDate = _strCurrentDate.substring(0, 8) + "01";
        }
        if(spfEndDate.isEmpty() == true)//If first time;
        {
        	spfEndDate = _strCurrentDate;
        }        
        
		DefaultAppRoot = getText(R.string.root).toString();
		DefaultBaseVer = getText(R.string.base_version).toString();			
		// Every later request appends a script path to this base, e.g. DefaultBaseUrl plus
		// /Scripts/GetPosReport.php.
		DefaultBaseUrl = "http://" + DefaultServerName + "/" + DefaultAppRoot + "/" + DefaultBaseVer;
		
		txtTitle = (TextView) findViewById(R.id.psrTxtTitle);
		txtTitle.setText(getText(R.string.pos_report).toString());
		
		ibtSearch = (ImageButton)findViewById(R.id.psrIbtSearch);
		edtStartDate = (EditText)findViewById(R.id.psrEdtStartDate);
		edtEndDate = (EditText)findViewById(R.id.psrEdtEndDate);
		
		// The fields open with the effective range, so pressing search without typing repeats it.
		edtStartDate.setText(spfStartDate);
		edtEndDate.setText(spfEndDate);
		
		ibtRevert = (ImageButton) findViewById(R.id.psrIbtRevert);
		ibtPrint = (ImageButton) findViewById(R.id.psrIbtPrint);
		
		lstView = (ListView) findViewById(R.id.psrLstView);
		
		// Called last because it needs DefaultBaseUrl and the database, group and device settings
		// read above.
		doGetDefaultPrinter();
	}
	
	/**
	 * Posts the database, group, device and document type REPORT, then reads Status and PrinterID
	 * from a single JSON object in the reply.
	 */
	private void doGetDefaultPrinter(){
		String url = DefaultBaseUrl + "/Scripts/GetDefaultPrinter.php";					
	    		
		List<NameValuePair> param = new ArrayList<NameValuePair>();
		
		param.add(new BasicNameValuePair("sDBF",DefaultDatabaseName));	
		param.add(new BasicNameValuePair("sGroup",DefaultGroupName));
		param.add(new BasicNameValuePair("sDeviceID",DefaultDeviceID));
		param.add(new BasicNameValuePair("sDocType", "REPORT"));
		
		// Reset before the request so a failed parse leaves rPrinterID empty, not null, which
		// keeps the matches calls here and in doPrint from throwing.
		rPrinterID = "";strPrinterStatus="";
		String result = Utils.getHttpPost(url,param);

		try {				
			JSONObject json_data = new JSONObject(result);									
			strPrinterStatus = json_data.getString("Status");
			rPrinterID = json_data.getString("PrinterID");			
		} catch (JSONException e) {
			e.printStackTrace();
		}	
		
		System.out.println("****** rDevice=" + rPrinterID);
		
		// An empty id, whether returned by the server or left by a parse failure, makes
		// doSetNonePrint run for this device and document type; rPrinterID itself stays empty.
		if(rPrinterID.matches("")){
			doSetNonePrint();
		}
	}
	
	/**
	 * The reply is only logged; nothing here reads it back.
	 */
	private void doSetNonePrint(){
		String url = DefaultBaseUrl + "/Scripts/SetNonePrint.php";					
	    		
		List<NameValuePair> param = new ArrayList<NameValuePair>();
		
		param.add(new BasicNameValuePair("sDBF",DefaultDatabaseName));	
		param.add(new BasicNameValuePair("sDeviceID",DefaultDeviceID));
		param.add(new BasicNameValuePair("sDocType", "REPORT"));
		
		String result = Utils.getHttpPost(url,param);		
		System.out.println("resultServer=" + result);		
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu10130, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent iActivity;
		
		// Opens printer selection with the current id; other menu items fall through to the
		// default handling.
		if (item.getItemId() == R.id.action_print_setting) {			
			iActivity = new Intent(PosReport.this,PrinterSelect.class);	
			
			iActivity.putExtra("sCallFrom", "PosReport");		
			
			iActivity.putExtra("sPrinterID", rPrinterID);			
			
			startActivity(iActivity);
		}		
		
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Adapter over the rows built by doShowData; the constructor keeps a reference to the passed
	 * list instead of copying it.
	 */
	public class ImageAdapter extends BaseAdapter {

	    private Context context;	    
	    private ArrayList<HashMap<String, String>> MyArrList = new ArrayList<HashMap<String, String>>();	 
	    
	    public ImageAdapter(Context c,ArrayList<HashMap<String, String>> arrList) {
	        context = c;
	        MyArrList = arrList;	     	        
	    }

	    @Override
		 public int getCount() {	 	
		        return MyArrList.size();
		 }
	    
	    @Override
	    public Object getItem(int position) {	    	
	        // getItem returns the position, not the row map, so callers must index the list
	        // themselves.
	        return position;
	    }
	    
	    @Override
	    public long getItemId(int position) {
	        return position;
	    }
	    
		@Override
	    public View getView(int position, View convertView, ViewGroup parent) {
	    	LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View row = convertView;
		
			// Reuses a recycled row when the ListView supplies one; every field below is
			// overwritten, so no stale values carry over.
			if (row == null)
			    row = vi.inflate(R.layout.pos_report_row, null);
					
			int iItem;
			String strItem;
					
			// Rows are numbered from 1, e.g. position 0 shows 1 and position 1233 shows 1,234.
			iItem = position + 1;
			strItem = df_9_999.format(iItem);
			
			((TextView) row.findViewById(R.id.psrrTxtItem)).setText(strItem);
			
			((TextView) row.findViewById(R.id.psrrTxtTraderID)).setText(MyArrList.get(position).get("mTraderID"));
			((TextView) row.findViewById(R.id.psrrTxtTraderName)).setText(MyArrList.get(position).get("mTraderName"));
			
			float _fSaleAmount,_fGPAmount,_fAmount;
			
			_fSaleAmount = Float.valueOf(String.valueOf(MyArrList.get(position).get("mSale")));
			String strSaleAmount = df_9_999_999.format(_fSaleAmount);
			((TextView) row.findViewById(R.id.psrrTxtSale)).setText(strSaleAmount);
			((TextView) row.findViewById(R.id.psrrTxtGP)).setText(MyArrList.get(position).get("mGP"));
			_fGPAmount = Float.valueOf(String.valueOf(MyArrList.get(position).get("mGP_Amount")));
			String strGPAmount = df_9_999_999.format(_fGPAmount);
			((TextView) row.findViewById(R.id.psrrTxtAmount)).setText(strGPAmount);
			
			// The third amount is sale minus GP_Amount, e.g. 100 and 30 give 70.00 in
			// psrrTxtGpAmount while psrrTxtAmount shows 30.00.
			_fAmount = _fSaleAmount - _fGPAmount;
			strGPAmount = df_9_999_999.format(_fAmount);
			((TextView) row.findViewById(R.id.psrrTxtGpAmount)).setText(strGPAmount);
					
			return row;
	    }	    

	}
}
