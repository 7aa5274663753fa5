/*
 * Registers cash cards on the server. The user picks a card type from a spinner filled by
 * GetCardTypeList.php, then enters a card number either by typing it (or using a key-emitting
 * scanner) and pressing Enter, or through a camera scan app. Each number is posted with the chosen
 * type's fields to AddCard.php. A reply of exactly "0" counts as saved and plays the barcode
 * sound; any other reply plays the pen-drop sound and shows the duplicate-data message. The camera
 * path leaves this activity, so the selected type's fields are saved to the "CashCardAddLDA"
 * preferences before launching and read back in onActivityResult, which posts through
 * doSaveWithLDA.
 */
package biz.syriro.foodcourtcc;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CashCardAdd extends Activity {

	private ImageView ImvClear,IbtRevert;
	private ImageView ibtCamScan;
	private TextView  txtCardID;
	private EditText edtBarCode;
	private Spinner spnCardType;
	private SharedPreferences spfServerInfo;
	private SharedPreferences spfCashCardAdd;
	/**
	 * Request code that onActivityResult uses to recognise scan results.
	 */
	public static final int REQUEST_QR_SCAN = 4;

	/**
	 * The cde* fields hold the card-type selection read back from "CashCardAddLDA" preferences;
	 * doSaveWithLDA sends them.
	 */
	private String cdeCashID;
	private String cdeCardType;
	private String cdeDescription;
	private String cdeAging;
	private String cdeRefundable;
	private String cdePayCash;
	private String cdeValueAdded;
	
	private String DefaultServerType;
	public String DefaultServerName, DefaultDatabaseName, DefaultGroupName;
	private String DefaultUserName, DefaultDeviceID, DefaultCache;
	public String DefaultImageBuffering;
	private String DefaultBaseUrl, DefaultAppRoot, DefaultBaseVer;
	/**
	 * The _str* fields hold the spinner's current card type and are set in onItemSelected; doSave
	 * sends them.
	 */
	private String rCardType = "",_strCardType,_strDescription,_strAging,_strRefundable,_strPayCash,_strValueAdded,urlImage;
	private String _strBarCode;
	/**
	 * ptnCard is the last selected spinner position, 0 until something is selected.
	 */
	private int ptnCard,pntPointer;
	/**
	 * Rows in the same order as lstSpnCard, so a spinner position indexes arrCard directly.
	 */
	private ArrayList<HashMap<String, String>> arrCard;
	
	private ArrayList<String> lstSpnCard;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.cash_card);
		// doInitial finds the views, so it must run before the listener setup calls that follow.
		doInitial();
		onRevert();
		onBarCodeScan();
		onCamScan();
		onBarCodeClear();
	}

	 private void onCamScan()
	 {
		 ibtCamScan.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Stores the current selection before the scanner takes over, so the result
				// handler can post with it.
				SharedPreferences.Editor editor = spfCashCardAdd.edit();
				editor.putString("cdeCashID", _strBarCode);
				editor.putString("cdeCardType", _strCardType);
				editor.putString("cdeDescription", _strDescription);
				editor.putString("cdeAging", _strAging);
				editor.putString("cdeRefundable", _strRefundable);
				editor.putString("cdePayCash", _strPayCash);
				editor.putString("cdeValueAdded", _strValueAdded);
				editor.commit();
				System.out.println("_strCardType=" + _strCardType);
				
				try {
						// The standard scan action, wrapped in a chooser; any exception while
						// starting it shows the install toast.
						Intent mainIntent = new Intent("com.google.zxing.client.android.SCAN");
		        		startActivityForResult(Intent.createChooser(mainIntent, "Scan with"), REQUEST_QR_SCAN);
		    		}
		    	catch (Exception e) 
		    	{
		    		Toast.makeText(getBaseContext(), "Please Install Barcode Scanner", Toast.LENGTH_SHORT).show();
		    	}
			}
		 });
	 }
	 @Override
	 public void onActivityResult(int requestCode, int resultCode, Intent data) 
	 {
		 // Only results for REQUEST_QR_SCAN are handled, and cancelled scans are ignored.
		 if( requestCode == REQUEST_QR_SCAN)
		 {
	    	  	if (resultCode == RESULT_OK) 
	    	  	{
	    	  		String	strBarCode = data.getStringExtra("SCAN_RESULT");
	    	  		// The selection is read back from preferences, not from the in-memory _str*
	    	  		// fields, so the post uses the values saved before the scanner opened.
	    	  		spfCashCardAdd = getSharedPreferences("CashCardAddLDA", MODE_PRIVATE);
	    	    	cdeCashID = spfCashCardAdd.getString("cdeCashID", "");
	    	    	cdeCardType = spfCashCardAdd.getString("cdeCardType", "");
	    	    	cdeDescription = spfCashCardAdd.getString("cdeDescription", "");
	    	    	cdeAging = spfCashCardAdd.getString("cdeAging", "");
	    	    	cdeRefundable = spfCashCardAdd.getString("cdeRefundable", "");
	    	    	cdePayCash = spfCashCardAdd.getString("cdePayCash", "");
	    	    	cdeValueAdded = spfCashCardAdd.getString("cdeValueAdded", "");
	    	    	txtCardID.setText(strBarCode);
	    	    	
	    	    	String mStrResult = doSaveWithLDA(strBarCode);
	    	    	// Only the exact reply "0" counts as success; the input box is cleared in both
	    	    	// branches.
	    	    	if	(mStrResult.matches("0"))
	    	    	{
	    	    		PlayBarCode();
	    	    		edtBarCode.setText("");
	    	    	}
	    	    	else
	    	    	{
	    	    		edtBarCode.setText("");
	    	    		PlayPenDrop();
	    	    		Toast.makeText(CashCardAdd.this, getText(R.string.dupplicate_data_found).toString(), Toast.LENGTH_SHORT).show();
	    	    	}
	    	  	}
		 }
	  }
	private void onRevert()
	{
		IbtRevert.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
	}
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) 
    {
    	if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ECLAIR && keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) 
        {
            onBackPressed();
        }
	    return super.onKeyDown(keyCode, event);
    }
	@Override
    public void onBackPressed() 
    {
		// Back always returns to ReadyCard and finishes this activity.
		Intent intent = new Intent(CashCardAdd.this, ReadyCard.class);
		startActivity(intent);
    	overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    	finish();
    }
	/**
	 * Copies the typed number into _strBarCode, the value onCamScan stores as cdeCashID.
	 */
	private void doGetScreenData()
	{
		_strBarCode = edtBarCode.getText().toString();
	}
	private void onBarCodeScan()
	{
		edtBarCode.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				
				// Only the Enter key-down is consumed. Empty input is swallowed without a request,
				// and all other keys return false so the edit box handles them.
				if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER)
				{
					String strBarCode = edtBarCode.getText().toString();
					if (!strBarCode.isEmpty())
					{	
						txtCardID.setText(strBarCode);
						String mStrResult = doSave(strBarCode);
						if (mStrResult.matches("0"))
						{
							PlayBarCode();
							edtBarCode.setText("");
						}
						else
						{
							edtBarCode.setText("");
							PlayPenDrop();
							Toast.makeText(CashCardAdd.this, getText(R.string.dupplicate_data_found).toString(), Toast.LENGTH_SHORT).show();
						}
					}
					return true;
				}
				else
				{
					return false;
				}
			}
		});
	}
	/**
	 * Posts the card number with the spinner's current _str* fields to AddCard.php and returns the
	 * server's raw reply, which the callers compare with "0".
	 */
	private String doSave(String mCashID)
	{
		String mStrUrl = DefaultBaseUrl + "/" + "Scripts/AddCard.php";
		List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("sDBF", DefaultDatabaseName));
        params.add(new BasicNameValuePair("sCashID", mCashID));
        params.add(new BasicNameValuePair("sCardType", _strCardType));
        params.add(new BasicNameValuePair("sDescription", _strDescription));
        params.add(new BasicNameValuePair("sAging", _strAging));
        params.add(new BasicNameValuePair("sRefundable", _strRefundable));
        params.add(new BasicNameValuePair("sPayCash", _strPayCash));
        params.add(new BasicNameValuePair("sValueAdded", _strValueAdded));
        
        String resultServer = Utils.getHttpPost(mStrUrl, params);  
        System.out.println("resultServer=" + resultServer);
		return resultServer;
	}
	
	/**
	 * Same request as doSave, but the type fields come from the cde* values restored from
	 * preferences after a camera scan.
	 */
	private String doSaveWithLDA(String mCashID)
	{
		System.out.println("cdeCardType=" + cdeCardType);
		String mStrUrl = DefaultBaseUrl + "/" + "Scripts/AddCard.php";
		List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("sDBF", DefaultDatabaseName));
        params.add(new BasicNameValuePair("sCashID", mCashID));
        params.add(new BasicNameValuePair("sCardType", cdeCardType));
        params.add(new BasicNameValuePair("sDescription", cdeDescription));
        params.add(new BasicNameValuePair("sAging", cdeAging));
        params.add(new BasicNameValuePair("sRefundable", cdeRefundable));
        params.add(new BasicNameValuePair("sPayCash", cdePayCash));
        params.add(new BasicNameValuePair("sValueAdded", cdeValueAdded));
        String resultServer = Utils.getHttpPost(mStrUrl, params);  
        System.out.println("resultServer=" + resultServer);
		return resultServer;
	}
	private void onBarCodeClear()
	{
		ImvClear.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				edtBarCode.setText("");
			}
		});
	}
	/**
	 * A new player is made for each sound and releases itself on completion, so rapid scans do not
	 * share one player.
	 */
	protected void PlayBarCode() {
		MediaPlayer mp = MediaPlayer.create(getApplicationContext(), R.raw.barcode);
	    mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
	        public void onCompletion(MediaPlayer player) {
	            player.release();
	        }
	    });
	    mp.start();
	}
	private void doInitial()
	{
		Utils.setStrictMode();
		//Preventing dismiss dialog when touch outside
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) 
        {
			setFinishOnTouchOutside(false);
        }
		else
		{
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH);
		}
		//Hide Keyboard
	    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	    
	    // Missing server settings default to empty strings, and the server type defaults to "C".
	    spfServerInfo = getSharedPreferences("FoodCourtServerPref", MODE_PRIVATE);
	    DefaultServerType = spfServerInfo.getString("prfServerType", "C");
	    DefaultServerName = spfServerInfo.getString("prfServerName", "");
	    DefaultDatabaseName = spfServerInfo.getString("prfDatabaseName", "");
	    DefaultGroupName = spfServerInfo.getString("prfGroupName", "");
	    DefaultCache = spfServerInfo.getString("prfCache", "0");
	    DefaultDeviceID = spfServerInfo.getString("prfDeviceID", "");
		DefaultUserName = getSharedPreferences("FoodCourtUserInfo", MODE_PRIVATE).getString("prfUserName", "");
		
    	// Only five selection fields are read here; onActivityResult reads all seven.
    	spfCashCardAdd = getSharedPreferences("CashCardAddLDA", MODE_PRIVATE);
    	cdeCashID = spfCashCardAdd.getString("cdeCashID", "");
    	cdeCardType = spfCashCardAdd.getString("cdeCardType", "");
    	cdeDescription = spfCashCardAdd.getString("cdeDescription", "");
    	cdeAging = spfCashCardAdd.getString("cdeAging", "");
    	cdeRefundable = spfCashCardAdd.getString("cdeRefundable", "");
	    
	    DefaultAppRoot = getText(R.string.root).toString();
        DefaultBaseVer = getText(R.string.base_version).toString();
		DefaultBaseUrl = "http://" + DefaultServerName + "/" + DefaultAppRoot + "/" + DefaultBaseVer;
		
		ImvClear = (ImageView) findViewById(R.id.cshImvClear);
		IbtRevert = (ImageView) findViewById(R.id.cshImvRevert);
		ibtCamScan = (ImageView) findViewById(R.id.cshImvCamScan);
		edtBarCode = (EditText) findViewById(R.id.cshEdtCardNo);
		txtCardID = (TextView) findViewById(R.id.cshTxtCardID);
		txtCardID.setText("");
		spnCardType = (Spinner) findViewById(R.id.cshSpnCardType);
		spnCardType.setSelection(0);
		// Runs last, because it needs DefaultBaseUrl and the spinner found above.
		doGetCardType();
	}
	/**
	 * Fetches card types, lists their descriptions in the spinner and keeps the full rows in
	 * arrCard. On a parse error the spinner shows only the rows parsed before the failure.
	 */
	private void doGetCardType()
	{
		lstSpnCard = new ArrayList<String>();
        String url = DefaultBaseUrl + "/" + "Scripts/GetCardTypeList.php";
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("sDBF", DefaultDatabaseName));
        try 
        {
       	    final JSONArray jMemberslist = new JSONArray(Utils.getJSONUrl(url, params)); 
       	    arrCard = new ArrayList<HashMap<String, String>>();
       	    int mCount = jMemberslist.length();
       	    for(int i=0; i < mCount; i++)
       	    {
	    	   JSONObject Member = jMemberslist.getJSONObject(i);
	    	   HashMap<String, String> map = new HashMap<String, String>();
			   map.put("ctType", Member.getString("Type"));
			   map.put("ctDescription", Member.getString("Description"));
			   map.put("ctAging", Member.getString("Aging"));
			   map.put("ctRefundable", Member.getString("Refundable"));
			   map.put("ctPayCash", Member.getString("PayCash"));
			   map.put("ctValueAdded", Member.getString("ValueAdded"));
			   arrCard.add(map);
			   // The spinner label is the type's Description; the other fields stay in arrCard.
			   lstSpnCard.add(arrCard.get(i).get("ctDescription"));
       	    }
       	}
        catch (JSONException ex)
        {
       	    ex.printStackTrace();
        }
        ArrayAdapter<String> CardAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, lstSpnCard);
        CardAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);  
         
        spnCardType.setAdapter(CardAdapter);
        spnCardType.setSelection(0);
		// The spinner normally fires onItemSelected for its first selection after layout, which
		// fills the _str* fields without any user action.
		spnCardType.setOnItemSelectedListener(
        		new AdapterView.OnItemSelectedListener()
        		{
        			public void onItemSelected(AdapterView<?> parent, View v, int position, long id)
        			{
        				_strCardType = arrCard.get(position).get("ctType");
        				_strDescription = arrCard.get(position).get("ctDescription");
        				_strAging = arrCard.get(position).get("ctAging");
        				_strRefundable = arrCard.get(position).get("ctRefundable");
        				_strPayCash = arrCard.get(position).get("ctPayCash");
        				_strValueAdded = arrCard.get(position).get("ctValueAdded");
        				ptnCard = position;
        			}

        			public void onNothingSelected(AdapterView<?> parent)
        			{
        			
        			}
        		}
        );
    	// On first creation ptnCard is still 0, so this selects the first type.
    	spnCardType.setSelection(ptnCard);
	}
	/**
	 * Plays the error sound for a rejected number; the player is released the same way as in
	 * PlayBarCode.
	 */
	protected void PlayPenDrop() 
	{
		MediaPlayer mp = MediaPlayer.create(getApplicationContext(), R.raw.pen_lid_drop);
	    mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
	        public void onCompletion(MediaPlayer player) {
	            player.release();
	        }
	    });
	    mp.start();
	}
	private void doVibrator()
	{
		// Vibrates once through the system vibrator service.
		Vibrator v = (Vibrator) this.getSystemService(Context.VIBRATOR_SERVICE);
	    // Vibrate for 500 milliseconds
	    v.vibrate(500);
	}
}
