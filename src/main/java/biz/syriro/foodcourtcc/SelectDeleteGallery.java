/*
 * Shows the product gallery as a checkable list and deletes the checked entries on the server.
 * onCreate runs doInitial first, which reads the intent extras and the saved server preferences
 * and builds DefaultBaseUrl. fillData depends on those values to call the gallery script, load
 * each image and bind the rows to the list adapter. UpdateGallery walks the adapter's rows and,
 * for each checked one, removes the keyword record and then the image file. Every exit goes
 * through onBackPressed, which passes the extras this screen received on to ProductGallery and
 * then finishes.
 */
package biz.syriro.foodcourtcc;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ToggleButton;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SelectDeleteGallery extends Activity {
	
	//ArrayList
    ArrayList<String> mCheeseList = new ArrayList<String>();
    /**
     * Not read or written by any method in this class.
     */
    ArrayList<HashMap<String, Object>> MyArrList = new ArrayList<HashMap<String, Object>>();
    /**
     * Rows for the list, one per gallery entry; fillData rebuilds it each time it runs, and the
     * adapter is built over this same list.
     */
    ArrayList<SelectDeleteGalleryFields> SelectDeleteGalleryFields = new ArrayList<SelectDeleteGalleryFields>();
    
    //LIST DROPDOWN
    String[] Description;
    String[] SortID;
    String[] RecordID;
    private String[] mTraderID;
    private String[] mTraderName;
    
    //DefaultBaseUrl
    private String DefaultServerType;
    private String DefaultServerName;
    public String DefaultDatabaseName;
    public String DefaultGroupName;
    public String DefaultImageBuffering;
    private String DefaultCache;
    private String DefaultDeviceID;
    private String DefaultUserName;
    private String DefaultAppRoot;
    private String DefaultBaseVer;
    private String DefaultBaseUrl;
    
    //Intent parameters
    private String rCallFrom;
    private String rTxtSearch;
    private String rSelectItem;
    private String rMode;
    private String rTraderID;
    private String rTraderName;
    private String rProductType;
    private String rProductCode;
    private String rProductName;
    private String rRetailPrice;
    private String rRemark;
    private String rImageUrl;
    private String lcArrange;

    //SharedPreferences
    private SharedPreferences spfServerInfo;
    
    //TOGGLE M/O
    private ToggleButton TogMode;
    
    //STRING
    private String _strDescription;
    private int intMaxItem = 0;

    //gallery
    private ArrayList<HashMap<String, String>> arrGallery;
    
    /**
     * Assigned only in fillData, so UpdateGallery relies on fillData having run first.
     */
    SelectDeleteGalleryListAdapter boxAdapter;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gallery_select);
		
		// The order matters: fillData builds its URLs from DefaultBaseUrl, DefaultServerName and
		// DefaultDatabaseName, and these are null until doInitial has set them.
		doInitial();
		fillData();
		onRevert();
	}
	
	/**
	 * Wires the header back button to the same onBackPressed path as the system back key.
	 */
	private void onRevert() {
		ImageButton ibtBack = (ImageButton) findViewById(R.id.gaeIbtBack);
		ibtBack.setOnClickListener(new View.OnClickListener() {
      		@Override
      		public void onClick(View view) {
      			onBackPressed();
      		}
      	});
	}
	
    void fillData() {
    	// Clearing first means a repeated call replaces the rows instead of appending duplicates.
    	SelectDeleteGalleryFields.clear();
    	// gallery
 		String sUrl = null;
 		String sImageUrl = null;
 		sUrl  = DefaultBaseUrl + "/Scripts/ReadGallery.php";
 		// Image base: the server name, app root and database name, ending in the Product image
 		// folder, so each row's file name is appended to it directly.
 		sImageUrl = "http://" + DefaultServerName + "/" + DefaultAppRoot + "/Data/" + DefaultDatabaseName + "/Images/Product/";
 		List<NameValuePair> listGallery = new ArrayList<NameValuePair>();
 		listGallery.add(new BasicNameValuePair("sDBF", DefaultDatabaseName));
 		listGallery.add(new BasicNameValuePair("sDeviceID",DefaultDeviceID));
 		// The search text is always sent empty here.
 		listGallery.add(new BasicNameValuePair("sTxtSearch", ""));
 		JSONArray TDLine = null;
 		try {
 			// A response that is not a JSON array, or an entry without gr_keyword or gr_file_name,
 			// throws JSONException and stops the loop; rows added before that point are kept and
 			// still shown.
 			final String strJSonData = Utils.getJSONUrl(sUrl, listGallery);
 			TDLine = new JSONArray(strJSonData);
 			// looping through all gallery items
 			int tDLen = TDLine.length();
 			arrGallery = new ArrayList<HashMap<String, String>>();
 			for (int i = 0; i < tDLen; i++) {
 				JSONObject c = TDLine.getJSONObject(i);
 				// Storing each json item in variable
 				HashMap<String, String> mapGallery = new HashMap<String, String>();
 				mapGallery.put("jsKeyword", c.getString("gr_keyword"));
 				mapGallery.put("jsFileName", c.getString("gr_file_name"));
 				arrGallery.add(mapGallery);
 				// arrGallery is new on each call and gets one map per pass, so index i always
 				// refers to the map just added.
 				String strDescription = arrGallery.get(i).get("jsKeyword").toString();
 				String strFileName = arrGallery.get(i).get("jsFileName").toString();
 				// "0".matches("1") is always false, so every row starts unchecked.
 				Boolean boolBox = false;
 				if ("0".matches("1")) {
 					boolBox = true;
 				}
 				System.out.println("************************ strDescription="+strDescription);
 				Bitmap FileImage = null;
 				// A failed image load is caught for that row alone: FileImage stays null, the row
 				// is still added, and the loop goes on.
 				try {
 					FileImage = Utils.loadBitmap(sImageUrl+strFileName);
 				} catch(Exception e) {
 					System.out.println(sImageUrl);
 				}
 				SelectDeleteGalleryFields.add(new SelectDeleteGalleryFields(strDescription, strFileName, FileImage, boolBox));
 			}
 		} catch (JSONException e) {
 				e.printStackTrace();
 		}
 		
 		// GALLERY LIST
 		boxAdapter = new SelectDeleteGalleryListAdapter(this, SelectDeleteGalleryFields);
 		ListView ListView = (ListView) findViewById(R.id.lvMain);
 		ListView.setAdapter(boxAdapter);
    }

	private void doInitial() {
    	// Sets up the window, copies the intent extras into the r fields for onBackPressed, and
    	// loads the server settings that the URL builders use.
    	Utils.setStrictMode();
    	
		//HIDE SOFT KEYBOARD
    	getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    	
    	//TURN OFF OUTSIDE        
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) 
        {
        	// setFinishOnTouchOutside exists from Honeycomb on; older platforms clear the
        	// watch-outside flag instead.
        	setFinishOnTouchOutside(false);
        }
        else
        {
        	getWindow().clearFlags(WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH); 
        }

 		//PARAMETER
        Intent iGetParams = getIntent();
        rTxtSearch  		 = iGetParams.getStringExtra("sTxtSearch"); 
        rSelectItem  		 = iGetParams.getStringExtra("sSelectItem"); 
        rCallFrom    		 = iGetParams.getStringExtra("sCallFrom");
        rMode            = iGetParams.getStringExtra("sMode"); 
        rTraderID        = iGetParams.getStringExtra("sTraderID"); 
        rTraderName      = iGetParams.getStringExtra("sTraderName"); 
        rProductType     = iGetParams.getStringExtra("sProductType"); 
        rProductCode     = iGetParams.getStringExtra("sProductCode"); 
        rProductName     = iGetParams.getStringExtra("sProductName"); 
        rRetailPrice     = iGetParams.getStringExtra("sRetailPrice");
        rRemark  				 = iGetParams.getStringExtra("sRemark");
        rImageUrl  			 = iGetParams.getStringExtra("sImageUrl");
        
        //defaultParams
        spfServerInfo = getSharedPreferences("FoodCourtServerPref", MODE_PRIVATE);
        // The defaults apply when the setting was never saved: server type "C", cache "0", and the
        // other values empty.
        DefaultServerType    = spfServerInfo.getString("prfServerType", "C");
        DefaultServerName    = spfServerInfo.getString("prfServerName", "");
        DefaultDatabaseName  = spfServerInfo.getString("prfDatabaseName", ""); 
        DefaultGroupName     = spfServerInfo.getString("prfGroupName", "");
        DefaultCache     		 = spfServerInfo.getString("prfCache", "0");
        DefaultDeviceID      = spfServerInfo.getString("prfDeviceID", "");

        SharedPreferences spfUserInfo = getSharedPreferences("FoodCourtUserInfo", MODE_PRIVATE);
        DefaultUserName      = spfUserInfo.getString("prfUserName", "");
        
        DefaultAppRoot  = getText(R.string.root).toString();
        DefaultBaseVer  = getText(R.string.base_version).toString();
        // Base for the gallery and delete scripts. With an empty saved server name, the host part
        // of this URL is empty.
        DefaultBaseUrl  = "http://" + DefaultServerName + "/" + DefaultAppRoot + "/" + DefaultBaseVer;
 	}
	
	@Override
  public boolean onKeyDown(int keyCode, KeyEvent event) 
    {
        int sdk = Build.VERSION.SDK_INT;
        // Below Eclair the back key is sent to onBackPressed by hand, and only on its first event
        // (repeat count 0); on later platforms super.onKeyDown leads to onBackPressed.
        if(sdk < Build.VERSION_CODES.ECLAIR) 
        {   	
            if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount()== 0) 
            {
            	onBackPressed();   
            }   
        }
        return super.onKeyDown(keyCode, event);
    }
        
    @Override
    public void onBackPressed() {
			// Starts ProductGallery again with every extra this screen was given, so it can
			// restore its state, then finishes this screen with a slide animation.
			Intent iCallPage = new Intent(this, ProductGallery.class);
			iCallPage.putExtra("sCallFrom", rCallFrom);
			iCallPage.putExtra("sTextSearch", rTxtSearch);
			iCallPage.putExtra("sSelectItem", rSelectItem);
      iCallPage.putExtra("sMode", rMode);
    	iCallPage.putExtra("sTraderID", rTraderID);
    	iCallPage.putExtra("sTraderName", rTraderName);
    	iCallPage.putExtra("sProductType", rProductType);
    	iCallPage.putExtra("sProductCode", rProductCode);
    	iCallPage.putExtra("sProductName", rProductName);
    	iCallPage.putExtra("sRetailPrice", rRetailPrice);
    	iCallPage.putExtra("sRemark", rRemark);
    	iCallPage.putExtra("sImageUrl", rImageUrl);
    	
			startActivity(iCallPage);
			overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
      finish();
    }

    
    /**
     * Takes a View so it can act as a click handler. It runs the delete for each checked row and
     * then always leaves the screen, even when nothing was checked.
     */
    public void UpdateGallery(View v) 
    {
        for (SelectDeleteGalleryFields p : boxAdapter.getBox()) {
        	// For each checked row, two posts are sent in order: first the keyword record, then
        	// the image file.
        	if (p.box) {
        		doDelete(p.name, p.serverfile);
        		doDeleteFileServer(p.serverfile);
        	}
 		}
	  onBackPressed();
    }

    /**
     * Posts the database, device ID, file name and keyword to the DeleteKeyword script. The result
     * is not read.
     */
    private void doDelete(String pName, String pFile){
		String Url = DefaultBaseUrl + "/Scripts/DeleteKeyword.php";
		List<NameValuePair> listPost = new ArrayList<NameValuePair>();
		listPost.add(new BasicNameValuePair("sDBF",DefaultDatabaseName));
		listPost.add(new BasicNameValuePair("sDeviceID",DefaultDeviceID));
		listPost.add(new BasicNameValuePair("sFileName",pFile));
		listPost.add(new BasicNameValuePair("sKeyword",pName));
 		Utils.getHttpPost(Url, listPost);
	}

    private void doDeleteFileServer(String pFile){
		// The file name gets a "Product/" prefix, which matches the folder fillData loads images
		// from.
		String Url = "http://" + DefaultServerName + "/" + DefaultAppRoot + "/Data/" + DefaultDatabaseName + "/Images/RemoveGalleryItem.php";
		List<NameValuePair> listPost = new ArrayList<NameValuePair>();
		listPost.add(new BasicNameValuePair("sDBF",DefaultDatabaseName));
		listPost.add(new BasicNameValuePair("sDeviceID",DefaultDeviceID));
		listPost.add(new BasicNameValuePair("sFileName","Product/" + pFile));
 		Utils.getHttpPost(Url, listPost);
	}

}
