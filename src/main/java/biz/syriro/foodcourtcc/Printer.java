/*
 * Lists the printers defined on the server in a grid, each cell showing a status icon, the printer
 * id and its print name, and opens PrinterEdit with every field of the tapped printer. onCreate
 * runs doInitial to read the server preferences, build DefaultBaseUrl and find the grid. It then
 * runs doShowData to fetch GetPrinterList.php into arrPrinterList and bind ImageAdapter, and
 * finally installs the click handler. The adapter and the click handler both read arrPrinterList
 * by position, and back returns to SettingMenu.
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
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Printer extends AppCompatActivity {
	private SharedPreferences spfServerInfo;
	private String DefaultAppRoot,DefaultBaseVer,DefaultBaseUrl,DefaultServerType,
						  DefaultUserName,DefaultDeviceID,DefaultCache;
	public String DefaultImageBuffering,	DefaultServerName,DefaultDatabaseName,
				  DefaultGroupName;
				  
	private TextView txtTitle;
	private GridView grdView;
	
	/**
	 * One string map per printer, keyed with js prefixes; doShowData rebuilds it and both the
	 * adapter and the click handler read it, so grid positions index it directly.
	 */
	private ArrayList<HashMap<String, String>> arrPrinterList;
	
	/**
	 * doInitial has to run before doShowData, which needs DefaultBaseUrl and grdView.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.printer);
		
		doInitial();
		doShowData();
		onClickItem();
	}
	
	private void onClickItem() {			
		  // The grid position indexes arrPrinterList directly, which holds because the adapter
		  // shows that same list in the same order.
		  grdView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			    @Override
			    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
			    	Intent iActivity;
					
					String _Status,_PrinterID,_PrinterType,_PaperSize,_PrintName,_ShareName,
						   _PrintAddress,_SerialNo,_MacAddress,_Brand,_Model,_Description;
			    	
			    	// toString would throw on a missing key, but doShowData only adds maps that
			    	// received every key, so each of these lookups finds a value.
			    	_Status = arrPrinterList.get(position).get("jsStatus").toString();			    	
			    	_PrinterID = arrPrinterList.get(position).get("jsDevice").toString();
			    	_PrinterType = arrPrinterList.get(position).get("jsPrinterType").toString();
			    	_PaperSize = arrPrinterList.get(position).get("jsPaperSize").toString();
			    	_PrintName = arrPrinterList.get(position).get("jsPrintName").toString();
			    	_ShareName = arrPrinterList.get(position).get("jsShareName").toString();
			    	_PrintAddress = arrPrinterList.get(position).get("jsPrintAddress").toString();
			    	_SerialNo = arrPrinterList.get(position).get("jsSerialNo").toString();
			    	_MacAddress = arrPrinterList.get(position).get("jsMacAddress").toString();
			    	_Brand = arrPrinterList.get(position).get("jsBrand").toString();
			    	_Model = arrPrinterList.get(position).get("jsModel").toString();
			    	_Description = arrPrinterList.get(position).get("jsDescription").toString();
			    			    	
			    	// Map keys are renamed for PrinterEdit: jsDevice is sent as sPrinterID,
			    	// jsPrintName as sPrinterName and jsPrintAddress as sIP.
			    	iActivity = new Intent(Printer.this,PrinterEdit.class);			    	
			    	iActivity.putExtra("sStatus", _Status);
			    	iActivity.putExtra("sPrinterID", _PrinterID);
			    	iActivity.putExtra("sPrinterType", _PrinterType);
			    	iActivity.putExtra("sPaperSize", _PaperSize);
			    	iActivity.putExtra("sPrinterName", _PrintName);
			    	iActivity.putExtra("sShareName", _ShareName);
			    	iActivity.putExtra("sIP", _PrintAddress);
			    	iActivity.putExtra("sSerialNo", _SerialNo);
			    	iActivity.putExtra("sMacAddress", _MacAddress);
			    	iActivity.putExtra("sBrand", _Brand);
			    	iActivity.putExtra("sModel", _Model);
			    	iActivity.putExtra("sDescription", _Description);
			    	
			    	startActivity(iActivity);
			    	// Slides in from the right, the opposite direction of the transition used in
			    	// onBackPressed.
			    	overridePendingTransition(R.anim.slide_in_right,R.anim.slide_out_left);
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
	
	@Override
	public void onBackPressed() {
		Intent iActivity;
		
		// Returns explicitly to SettingMenu and finishes, so this screen is not left on the back
		// stack.
		iActivity = new Intent(Printer.this,SettingMenu.class);			
		startActivity(iActivity);	
		
		overridePendingTransition(R.anim.slide_in_left,R.anim.slide_out_right);
		finish();
	}
	
	/**
	 * Posts only the database name and runs synchronously on the calling thread.
	 */
	private void doShowData(){
		JSONArray jsonArray = null;
		
		String url = DefaultBaseUrl + "/Scripts/GetPrinterList.php";	
		List<NameValuePair> param = new ArrayList<NameValuePair>();		
		
		param.add(new BasicNameValuePair("sDBF",DefaultDatabaseName));	
		
		arrPrinterList = new ArrayList<HashMap<String, String>>();
		try{
			// A reply that is not a JSON array, or a printer missing any of the fifteen keys,
			// throws JSONException, stops the loop and runs doNetworkBroken; printers added before
			// the failure are still shown.
			jsonArray = new JSONArray(Utils.getJSONUrl(url, param));
		
			for(int i = 0; i < jsonArray.length(); i++){
				JSONObject e = jsonArray.getJSONObject(i);
				HashMap<String,String> map = new HashMap<String,String>();
				
				map.put("jsStatus", e.getString("Status"));
				map.put("jsPrinterType", e.getString("PrinterType"));
				// The server's PrinterID is stored as jsDevice, which both the grid label and the
				// click handler read.
				map.put("jsDevice", e.getString("PrinterID"));				
				map.put("jsDeviceType", e.getString("Type"));
				map.put("jsPaperSize", e.getString("PaperSize"));
				map.put("jsPrintName", e.getString("PrintName"));
				map.put("jsShareName", e.getString("ShareName"));
				map.put("jsPrintAddress", e.getString("PrintAddress"));
				map.put("jsSerialNo", e.getString("SerialNo"));
				map.put("jsMacAddress", e.getString("MacAddress"));
				map.put("jsDescription", e.getString("Description"));
				map.put("jsBrand", e.getString("Brand"));
				map.put("jsModel", e.getString("Model"));
				map.put("jsReferDesc", e.getString("ReferDesc"));
				map.put("jsReferDescThai", e.getString("ReferDescThai"));
				
				arrPrinterList.add(map);						
			}								
			
		}catch(JSONException e){			
			e.printStackTrace();
			Utils.doNetworkBroken(Printer.this);
		}								
				
		// Bound even after a failure, so the grid may show an empty or partial list.
		grdView.setAdapter(new ImageAdapter(this,arrPrinterList));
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
		
		DefaultAppRoot = getText(R.string.root).toString();
		DefaultBaseVer = getText(R.string.base_version).toString();			
		// Every server request in this screen appends a script path to this base.
		DefaultBaseUrl = "http://" + DefaultServerName + "/" + DefaultAppRoot + "/" + DefaultBaseVer;
		
		txtTitle = (TextView) findViewById(R.id.ptlTxtTitle);
		txtTitle.setText(getText(R.string.printer).toString());
		
		grdView = (GridView) findViewById(R.id.ptlGrdView);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.help, menu);
		return true;
	}
	
	/**
	 * Grid adapter over arrPrinterList; like the report adapter, it keeps a reference to the
	 * passed list and getItem returns only the position.
	 */
	public class ImageAdapter extends BaseAdapter {

	    private Context context;	    
	    private ArrayList<HashMap<String, String>> arrPrinterList = new ArrayList<HashMap<String, String>>();	 
	    
	    public ImageAdapter(Context c,ArrayList<HashMap<String, String>> arrList) {
	        context = c;
	        arrPrinterList = arrList;	     	        
	    }

	    @Override
		 public int getCount() {	 	
		        return arrPrinterList.size();
		 }
	    
	    @Override
	    public Object getItem(int position) {	    	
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
			
			if (row == null)
			    row = vi.inflate(R.layout.printer_row, null);				
					
			// The first drawable is used for status a and the second for everything else.
			Integer[] mImages = {R.drawable.fc_printer_on,R.drawable.fc_printer_off};
			Integer imageResId = 0;
			String _Status,_Device;
			
			_Status = arrPrinterList.get(position).get("jsStatus").toString();
			_Device = arrPrinterList.get(position).get("jsDevice").toString();
			
			// The comparison ignores case, so A and a both select the first drawable; any other
			// value, including empty, selects the second.
			if(_Status.equalsIgnoreCase("a")){
				imageResId = mImages[0];		
				
				ImageView imageView = (ImageView) row.findViewById(R.id.ptlrImgPrinter);
				imageView.setScaleType(ImageView.ScaleType.FIT_XY);
				imageView.setImageResource(imageResId);
			}else{
				imageResId = mImages[1];
				
				ImageView imageView = (ImageView) row.findViewById(R.id.ptlrImgPrinter);
				imageView.setScaleType(ImageView.ScaleType.FIT_XY);
				imageView.setImageResource(imageResId);						
			}
			
			TextView txtDescription;
			
			txtDescription = (TextView) row.findViewById(R.id.ptlrTxtDescription);
			// Padding is reset on every bind, including recycled rows; the label is the printer id
			// and the print name on two lines.
			txtDescription.setPadding(0, 0, 0, 0);			
			txtDescription.setText(arrPrinterList.get(position).get("jsDevice") +
									"\n" + 
									arrPrinterList.get(position).get("jsPrintName"));
			
			return row;
		}
	}
}
