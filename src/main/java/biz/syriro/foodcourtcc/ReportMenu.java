/*
 * Builds the report menu as a grid of icons fetched from the server, and opens the chosen report
 * screen by class name. onCreate sets up the action bar, then doInitial loads saved server and
 * user settings, builds the base URL and draws the avatar. doShowData then asks the GetMenu script
 * for the Report group, filtered by user type, level and group, and fills three parallel arrays
 * that LazyMenu shows. A tap turns the item's AppCode into a class in this package on a worker
 * thread, then starts that screen and finishes this one. The options menu clears the image cache,
 * opens the server settings or opens help.
 */
package biz.syriro.foodcourtcc;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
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

public class ReportMenu extends AppCompatActivity{
	private SharedPreferences spfServerInfo,spfUserInfo;
	private String DefaultServerType,DefaultServerName,DefaultDatabaseName,DefaultGroupName,DefaultBaseVer,DefaultBaseUrl;
	private String DefaultUserName,DefaultPassword,DefaultAvatar,DefaultUserType,DefaultRemember, DefaultAppRoot;
	private String DefaultUserLevel,DefaultUserGroup;
	
	private ImageView imgAvatar;
	private Intent goMain;
	private ProgressDialog progressDialog;
	private String rCallFrom;
	private String rPackages;
	
	private ArrayList<HashMap<String, String>> arrMenuList;

	private GridView grdItem;
	/**
	 * Kept as a field so that the clear-cache option can reach its imageLoader and redraw the
	 * grid.
	 */
	LazyMenu adapter;
	/**
	 * Three parallel arrays indexed by grid position: the class-name code, the label text from
	 * resources, and the full icon URL.
	 */
	private String[] mAppCode,mAppTranSlate,mAppImage;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActionBar actAction = getSupportActionBar();
		actAction.setTitle(getText(R.string.app_name).toString());
		actAction.setDisplayUseLogoEnabled(true);
		actAction.setDisplayShowHomeEnabled(true);
		actAction.setDisplayShowHomeEnabled(false);
		actAction.setHomeAsUpIndicator(R.mipmap.fc_tt_logo);
		actAction.setDisplayHomeAsUpEnabled(true);
        
	    this.DefaultAppRoot = this.getText(R.string.root).toString();
	    this.DefaultBaseVer = this.getText(R.string.base_version).toString();
	    
		setContentView(R.layout.main_menu);
		
		//Load server information from saved preference
		doInitial();
		
	    grdItem = (GridView) findViewById(R.id.mnmGrvItem);

		doShowData();
		
		grdItem.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
				
				// An empty code means the item has no screen to open, so the tap is ignored.
				if (!mAppCode[position].matches("")){
					rCallFrom = mAppCode[position];
					rPackages = "biz.syriro.foodcourtcc.";
					goMain = null;
					// Fixes the orientation while the dialog is showing, so a rotation does not
					// rebuild this screen before the new one starts.
					setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_BEHIND);
					progressDialog = ProgressDialog.show(ReportMenu.this, "",
							ReportMenu.this.getText(R.string.loading_wait));
					
					// Resolve the selected report activity by class name
					new Thread() {
			            public void run() {
							try { 
			                    // The package prefix and the code are joined, so a code of
			                    // ReportDaily resolves to biz.syriro.foodcourtcc.ReportDaily. An
			                    // unknown code only closes the dialog and leaves the menu open.
			                    final String classToLoad = rPackages  + rCallFrom;
			                    goMain = new Intent(ReportMenu.this,Class.forName(classToLoad));
			                } 
			                catch (ClassNotFoundException e) { 
			                    e.printStackTrace(); 
			                    progressDialog.dismiss();
			                    return;
			                }
							startActivity(goMain);
							overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
							finish();
			            }
			        }.start();
				}
			}
		});
	}

	private void doInitial(){
		Utils.setStrictMode();
		spfServerInfo = getSharedPreferences("FoodCourtServerPref", MODE_PRIVATE);
		DefaultServerType = spfServerInfo.getString("prfServerType", "C");
		// Unlike the other screens, a missing value is null here, so with no saved server the URLs
		// below hold the text "null" as the host.
		DefaultServerName = spfServerInfo.getString("prfServerName", null);
		DefaultDatabaseName = spfServerInfo.getString("prfDatabaseName", null);
		DefaultGroupName = spfServerInfo.getString("prfGroupName", null);
		
		spfUserInfo = getSharedPreferences("FoodCourtUserInfo", MODE_PRIVATE);
		DefaultUserName = spfUserInfo.getString("prfUserName", null);
		DefaultPassword = spfUserInfo.getString("prfPassword", null);
		DefaultAvatar = spfUserInfo.getString("prfAvatar", null);
		DefaultRemember = spfUserInfo.getString("prfRemember", "0");
		DefaultUserType = spfUserInfo.getString("prfUserType", "U");
		DefaultUserLevel = spfUserInfo.getString("prfUserLevel", "0");
		DefaultUserGroup = spfUserInfo.getString("prfUserGroup", "0");
		
	    DefaultAppRoot = this.getText(R.string.root).toString();
	    DefaultBaseVer = this.getText(R.string.base_version).toString();
	    // doShowData reads this field, so doInitial has to run first.
	    DefaultBaseUrl = "http://" + DefaultServerName + "/"+ DefaultAppRoot + "/" + DefaultBaseVer;
	    
		TextView txtTitle = (TextView) findViewById(R.id.mnuTxtTitle);
		txtTitle.setText(this.getText(R.string.menu_report));
		imgAvatar = (ImageView) findViewById(R.id.sysAvatar);
		doGetAvatar();
	}
	    
	private void doShowData(){
		// Icon paths from the server are relative to the System folder under the app root, which
		// is outside the versioned base URL.
		String rootUrl = "http://" + this.DefaultServerName + "/" + DefaultAppRoot + "/System/";
		String url = DefaultBaseUrl + "/Scripts/GetMenu.php";
		System.out.println("url=" + url);
		
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("sDBF",this.DefaultDatabaseName));
		params.add(new BasicNameValuePair("sMenuGroup","Report"));
		params.add(new BasicNameValuePair("sUserType",this.DefaultUserType));
		params.add(new BasicNameValuePair("sUserLevel",this.DefaultUserLevel));
		params.add(new BasicNameValuePair("sUserGroup",this.DefaultUserGroup));
		JSONArray json = null;
		String AppCode =  "";
		String AppName =  "";
		String AppImage =  "";
		// Empty arrays are set before the request, so LazyMenu always gets non-null arrays even
		// when the fetch or parse fails.
		mAppCode = new String[0];
		mAppTranSlate = new String[0];
		mAppImage = new String[0];
	    try {
	    	String result = Utils.getJSONUrl(url,params);
			json = new JSONArray(result);
			arrMenuList = new ArrayList<HashMap<String, String>>();
			mAppCode = new String[json.length()];
			mAppTranSlate = new String[json.length()];
			mAppImage = new String[json.length()];
			
			for (int i = 0; i < json.length(); i++) {
				JSONObject c = json.getJSONObject(i);
				AppCode =c.getString("AppCode");
				// AppTranSlate holds the name of a string resource, not display text; it is
				// resolved into a label further down.
				AppName =c.getString("AppTranSlate");
				AppImage = rootUrl + c.getString("AppImage");
				HashMap<String, String> xItem = new HashMap<String, String>();
				xItem.put("mAppCode", AppCode);
				xItem.put("mAppTranSlate", AppName);
				xItem.put("mAppImage",AppImage);
				arrMenuList.add(xItem);
				
				mAppCode[i] = arrMenuList.get(i).get("mAppCode");
				mAppImage[i] = arrMenuList.get(i).get("mAppImage");
				String sName = arrMenuList.get(i).get("mAppTranSlate");
				// getIdentifier returns 0 when this app has no string with that name, and the
				// label is then left blank instead of showing the raw key.
				int resID = getResources().getIdentifier(sName, "string", getPackageName());
				if(resID == 0){
					sName = "";
				}else{
					sName = getResources().getText(resID).toString();
				}
				mAppTranSlate[i] = sName;
			}
		} catch (JSONException e) {
			e.printStackTrace();
			Utils.doNetworkBroken(ReportMenu.this);
		}
		adapter = new LazyMenu(this,mAppCode,mAppTranSlate,mAppImage);
		grdItem.setAdapter(adapter);
		
		imgAvatar = (ImageView) findViewById(R.id.sysAvatar);
		
		// The avatar acts as a shortcut to the password change screen.
		imgAvatar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(ReportMenu.this,ChangePassword.class);
				startActivity(i);
				
			}
		});
	}
	
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ECLAIR
                && keyCode == KeyEvent.KEYCODE_BACK
                && event.getRepeatCount() == 0) {
            onBackPressed();
        }
        return super.onKeyDown(keyCode, event);
    }
	
	private void doGetAvatar(){
		String rUri = DefaultAvatar;
		// With no saved avatar URI the bundled picture is used. Any failure to load, scale or
		// round the saved one also falls back to it.
		if (DefaultAvatar == null ){
			doDefaultAvatar();
		}else{
			try{
				int widthImage=500;
			    int heightImage=500;
				Bitmap limg = Utils.loadBitmap(rUri);
				// The picture is scaled to 500 by 500 and rounded with a 500 radius, the same
				// steps as doDefaultAvatar, so both give an image of the same size.
				Bitmap b = Bitmap.createScaledBitmap(limg, widthImage, heightImage, true);
				//Round Image
		        int radius=500;
		        Bitmap wallpaper=Utils.getRoundedRectBitmap(b,radius);
		        imgAvatar.setImageBitmap(wallpaper);
			}catch(Exception e){
				doDefaultAvatar();
			}
		}
	}
		
	private void doDefaultAvatar(){
		int widthImage=500;
		int heightImage=500;
		Bitmap limg = BitmapFactory.decodeResource(this.getResources(), R.drawable.fc_avatar);
        Bitmap b = Bitmap.createScaledBitmap(limg, widthImage, heightImage, true);
        //Round Image
        int radius=500;
        Bitmap wallpaper=Utils.getRoundedRectBitmap(b,radius);
        imgAvatar.setImageBitmap(wallpaper);
	}
	
	@Override
	public void onBackPressed() {
		Intent i = new Intent(ReportMenu.this, MainMenu.class);
		startActivity(i);
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
		finish();
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.action_cache:
				// Clears the images LazyMenu has cached and redraws the grid, so the icons are
				// downloaded again.
				adapter.imageLoader.clearCache();
				adapter.notifyDataSetChanged();
				break;
			case R.id.action_setting:
				Intent in = new Intent(this,ServerPreference.class);
				startActivity(in);
				overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
				break;
			case R.id.action_help:
				// Help pages sit under the app root and do not use the version segment that is in
				// DefaultBaseUrl.
				String rUrl = "http://" + DefaultServerName + "/"+ DefaultAppRoot + "/Help/Menu.html";
				System.out.println("rUrl=" + rUrl);
				Intent i = new Intent(this,HelpCenter.class);
				i.putExtra("sUrl",rUrl);
				startActivity(i);
				break;
		}
		
		// Every case falls through to the superclass, so home-as-up and any item not listed are
		// still handled there.
		return super.onOptionsItemSelected(item);
	
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.cache, menu);
		return true;
	}
}
