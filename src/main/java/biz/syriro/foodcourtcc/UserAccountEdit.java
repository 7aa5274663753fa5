/*
 * Lets the user add or edit one user account held on a remote server. On create, doInitial reads
 * the server settings from shared preferences and the account fields from the launching intent,
 * then fills the form, loads the avatar and fills two spinners from JSON lists fetched from the
 * server. After that, click handlers for revert, save, image pick and delete are attached. The
 * user-group spinner drives the startup spinner: picking a group stores its code and reloads the
 * startup list for that group. Saving posts the form plus both codes and rImageFileName, and a
 * gallery pick uploads the image first, which replaces rImageFileName for the next save.
 */
package biz.syriro.foodcourtcc;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the form state between callbacks: r-prefixed fields come from the intent extras,
 * s-prefixed fields are read back from the edit texts at save time, and the Default fields hold
 * settings loaded in doInitial.
 */
public class UserAccountEdit extends AppCompatActivity {

    /**
     * Codes, not display text, sent on save. _strUserGroup starts as the received group and
     * changes with the group spinner; _strStartUp is set only by the startup spinner's listener,
     * so it stays null until that listener fires.
     */
    private String _strUserGroup,_strStartUp;

	private SharedPreferences spfServerInfo;
	public String DefaultDatabaseName,DefaultServerName,DefaultGroupName;
	private String DefaultServerType;
	private String DefaultDeviceID,DefaultCache,DefaultAppRoot,DefaultBaseVer,DefaultBaseUrl;
	private String DefaultUserName;
	public String DefaultImageBuffering;

    /**
     * rMemberID "0" marks a new account; any other value edits an existing one and is the key sent
     * to the save and delete scripts.
     */
    private String rStatus,rMemberID,rUserName,rPassword,rUserGroup,rStartUp,rImageFileName
    ,rUserType,rRemark;

    private String sUserName,sPassword,sRemark;

    List<String> arrSpnUserGroup=new ArrayList<String>();

	private TextView txtTitle;
	private EditText EdtuserID,EdtPassword,EdtRemark;

	private ToggleButton TobStatus;
    private ImageView IbtRevert,IbtSave,ImvAccount;
    private ImageButton IbtDelete;

	/**
	 * Index of the list entry whose code matches the current value; each stays 0 when nothing
	 * matches or the list fails to load.
	 */
	private int posUserGroup,posStartup;

	/**
	 * Request codes that onActivityResult compares to tell a gallery result from a camera result.
	 */
	protected static final int CAMERA_REQUEST = 0,GALLERY_PICTURE = 1;
    private Intent pictureActionIntent = null;

    private Spinner SpnUserGroup,SpnStartup;

	/**
	 * Each list runs parallel to its spinner's entries, so a spinner position indexes straight
	 * into it to turn the shown label back into its code.
	 */
	private ArrayList< HashMap<String,String>> arrUserGroup,arrStartup;

	private GridView grdView;
	Bitmap bitmap;
    String selectedImagePath;

	/**
	 * Full path of the last image picked from the gallery; it is the file passed to the upload.
	 */
	private String strFiletoUpload;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.user_account_edit);

        // doInitial must run first: the handlers attached below dereference views that it looks
        // up.
        doInitial();
        onRevert();
        onSave();
        onSelectImage();
        onDelete();

    }

    /**
     * The builder is created once and reused; each click sets its title, message and both buttons
     * again before showing it. Yes posts the database name and member id to the delete script; an
     * empty reply shows the can-not-save toast and stays here, while any non-empty reply counts as
     * success and returns to the list.
     */
    private void onDelete()
	{
		final android.app.AlertDialog.Builder adbDelete = new android.app.AlertDialog.Builder(this);

		IbtDelete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			    adbDelete.setTitle(getText(R.string.warning));

                adbDelete.setMessage(getText(R.string.confirm_delete));

                adbDelete.setPositiveButton(getText(R.string.action_yes), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String sURL=DefaultBaseUrl+"/Scripts/DeleteUserAccount.php";
                        List< NameValuePair > arrParams = new ArrayList< NameValuePair >();

                        arrParams.add(new BasicNameValuePair("sDBF",DefaultDatabaseName));
                        arrParams.add(new BasicNameValuePair("sMemberID",rMemberID));

                        if (Utils.getHttpPost(sURL,arrParams).isEmpty())
                            Toast.makeText(UserAccountEdit.this, getText(R.string.can_not_save).toString(), Toast.LENGTH_SHORT).show();
                        else
                            onBackPressed();
                        // The dialog is closed in both outcomes; on success onBackPressed has
                        // already started the list screen.
                        dialog.cancel();
                    }
                });

                adbDelete.setNegativeButton(getText(R.string.action_no), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {}
                });
                adbDelete.show();
			}
		});
	}

	/**
	 * Both branches launch ACTION_PICK for images with GALLERY_PICTURE. Before KitKat the intent
	 * has no data URI; from KitKat on it targets the external media images URI. The chosen image
	 * comes back in onActivityResult.
	 */
	private void onSelectImage()
	{
		ImvAccount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                    pictureActionIntent = new Intent(Intent.ACTION_PICK, null);
                    pictureActionIntent.setType("image/*");
                    pictureActionIntent.putExtra("return-data", true);
                    startActivityForResult(pictureActionIntent,
                            GALLERY_PICTURE);
                } else {
                    pictureActionIntent = new Intent(
                            Intent.ACTION_PICK,
                            android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    pictureActionIntent.setType("image/*");
                    pictureActionIntent.putExtra("return-data", true);
                    startActivityForResult(pictureActionIntent,
                            GALLERY_PICTURE);
                }
            }
        });

	}


	/**
	 * The save reply is handled three ways: "-1" or empty shows the can-not-save toast and stays;
	 * "1" shows the saved toast and returns; any other non-empty reply returns with no toast.
	 * matches needs the whole string to equal these literal patterns.
	 */
	private void onSave()
	{
		IbtSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String result = doSave();

                if (result.matches("-1") || result.isEmpty())
                    Toast.makeText(UserAccountEdit.this, getText(R.string.can_not_save).toString(), Toast.LENGTH_SHORT).show();
                else if (result.matches("1")) {
                    Toast.makeText(UserAccountEdit.this, getText(R.string.save).toString(), Toast.LENGTH_SHORT).show();
                    onBackPressed();
                } else
                    onBackPressed();

            }
        });
	}

    /**
     * The request runs synchronously inside the click handler, and the server's reply string is
     * returned unchanged for onSave to judge.
     */
    private String doSave()
    {
        // Must run first so the posted user name, password and remark reflect the current edit
        // texts rather than values from an earlier save.
        doGetScreenData();

        String sURL=DefaultBaseUrl+"/Scripts/SaveUserAccount.php";

        // The toggle maps back to the same codes doInitial reads: checked becomes "A", unchecked
        // "I".
        String sStatus = TobStatus.isChecked()?"A":"I";

        List<NameValuePair> arrParams = new ArrayList<NameValuePair>();


        arrParams.add(new BasicNameValuePair("sDBF",DefaultDatabaseName));
        // Sent as "0" for a new account, so the script can tell add from update.
        arrParams.add(new BasicNameValuePair("sMemberID",rMemberID));
        arrParams.add(new BasicNameValuePair("sStatus",sStatus));
        arrParams.add(new BasicNameValuePair("sUserName",sUserName));
        arrParams.add(new BasicNameValuePair("sPassword",sPassword));

        arrParams.add(new BasicNameValuePair("sUserGroup",_strUserGroup));
        arrParams.add(new BasicNameValuePair("sStartUp",_strStartUp));
        arrParams.add(new BasicNameValuePair("sRemark",sRemark));
        // After a successful gallery upload this holds the new file's name, not the one received
        // in the intent.
        arrParams.add(new BasicNameValuePair("sImageFileName",rImageFileName));

        String resultServer;
        resultServer = Utils.getHttpPost(sURL, arrParams);

        System.out.println("resultServer=" + resultServer);
        return resultServer;
    }

    /**
     * Copies the three edit texts into the s fields; status, group and startup are read elsewhere.
     */
    private void doGetScreenData()
    {
        sUserName=EdtuserID.getText().toString();
        sPassword=EdtPassword.getText().toString();
        sRemark=EdtRemark.getText().toString();
    }

	/**
	 * Discards any edits: nothing is posted, and it goes through the same path as the back key.
	 */
	private void onRevert()
	{
		IbtRevert.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UserAccountEdit.this.onBackPressed();
            }
        });
	}

    /**
     * Only on platforms older than ECLAIR does the first back press (repeat count 0) go to
     * onBackPressed here; newer platforms call onBackPressed themselves. super is always called as
     * well.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ECLAIR
                && keyCode == KeyEvent.KEYCODE_BACK
                && event.getRepeatCount() == 0) {
            onBackPressed();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onBackPressed() {
        // Starts the account list screen explicitly rather than relying on the back stack, then
        // finishes so this screen is removed.
        startActivity(new Intent(UserAccountEdit.this, UserAccount.class));
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        finish();
    }

    private void doInitial() {

		// Run before any network call in this screen, since later steps in this method fetch data
		// synchronously.
		Utils.setStrictMode();

		this.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // Action Bar
        ActionBar actionBar = getSupportActionBar();

        actionBar.setTitle(getText(R.string.app_name).toString());
        actionBar.setDisplayUseLogoEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);

        // This later call wins over the earlier true, so the home icon is hidden and the up
        // indicator shows the logo instead.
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

        DefaultUserName = getSharedPreferences("FoodCourtUserInfo", MODE_PRIVATE).getString("prfUserName", "");

        DefaultAppRoot = getText(R.string.root).toString();
        DefaultBaseVer = getText(R.string.base_version).toString();

        DefaultBaseUrl = "http://" + DefaultServerName + "/" + DefaultAppRoot
                + "/" + DefaultBaseVer;

		txtTitle = (TextView) findViewById(R.id.uaceTxtSubTitle);

		txtTitle.setText(getText(R.string.user_account).toString());

        TextView lblMode = (TextView) findViewById(R.id.uaceLblMode);

        Intent iReceiveValue = getIntent();							// Receive Value

        // rStatus, rMemberID, rUserType and rStartUp are later used with matches, so the launching
        // intent must supply those extras or this screen throws a NullPointerException.
        rStatus = iReceiveValue.getStringExtra("sStatus");
        rMemberID = iReceiveValue.getStringExtra("sMemberID");
        rUserName = iReceiveValue.getStringExtra("sUserName");
        rPassword = iReceiveValue.getStringExtra("sPassword");
        rUserGroup = iReceiveValue.getStringExtra("sUserGroup");

        rStartUp = iReceiveValue.getStringExtra("sStartUp");
        rImageFileName = iReceiveValue.getStringExtra("sImageFileName");
        rUserType = iReceiveValue.getStringExtra("sUserType");
        rRemark = iReceiveValue.getStringExtra("sRemark");
        // Seeded here so doGetUserGroup can preselect the current group and doGetStartup can
        // request that group's startup list.
        _strUserGroup=rUserGroup;

        if (rMemberID.matches("0"))
            lblMode.setText(getText(R.string.add).toString());
        else
            lblMode.setText(getText(R.string.edit).toString());

        System.out.println("rImageFileName=" + rImageFileName);
        EdtuserID = (EditText) findViewById(R.id.uaceEdtuserID);
        EdtuserID.setText(rUserName);
        EdtPassword = (EditText) findViewById(R.id.uaceEdtPassword);
        EdtPassword.setText(rPassword);

        EdtRemark = (EditText) findViewById(R.id.uaceEdtRemark);
        EdtRemark.setText(rRemark);

        ImvAccount = (ImageView) findViewById(R.id.uaceImvAccount);

        IbtRevert = (ImageView) findViewById(R.id.uaceIbtRevert);
        IbtSave = (ImageView) findViewById(R.id.uaceIbtSave);

        TobStatus = (ToggleButton) findViewById(R.id.uaceTobStatus);

        // Only "A" checks the toggle, and any other status shows as unchecked, which doSave would
        // send back as "I".
        if (rStatus.matches("A"))
            TobStatus.setChecked(true);
        else
            TobStatus.setChecked(false);

        SpnUserGroup = (Spinner) findViewById(R.id.uaceSpnUserGroup);
        SpnStartup = (Spinner) findViewById(R.id.uaceSpnStartup);

        IbtDelete = (ImageButton) findViewById(R.id.uaceIbtDelete);

        // User type "A" locks status, user id, group and delete; password, remark, startup and the
        // image stay editable.
        if (rUserType.matches("A")) {
            TobStatus.setEnabled(false);
            EdtuserID.setEnabled(false);
            SpnUserGroup.setEnabled(false);
            IbtDelete.setEnabled(false);
        }

        // A new account has nothing on the server to delete yet.
        if (rMemberID.matches("0")) IbtDelete.setEnabled(false);

        doGetAvatar();

        // The group list is built first. Its selection listener calls doGetStartup again whenever
        // a group is selected, rebuilding the startup list for that group's code.
        doGetUserGroup();
        doGetStartup();

    }

    /**
     * Loads the profile image at full size with no rounding; on failure it prints the folder URL
     * and leaves the view unchanged.
     */
    private void doGetImage()
    {
        String urlOutput="http://"+DefaultServerName+"/"+DefaultAppRoot+"/Data/"+DefaultDatabaseName+"/Images/Profile/";

        try {
            Bitmap bitmap = Utils.loadBitmap(urlOutput+rImageFileName);
            ImvAccount.setImageBitmap(bitmap);
        } catch (Exception e) {
            System.out.println(urlOutput);

        }
    }

	private void doGetAvatar()
	{
        String urlAvatar;
        String urlOutput="http://"+DefaultServerName+"/"+DefaultAppRoot+"/Data/"+DefaultDatabaseName+"/Images/Profile/";

        urlAvatar = urlOutput+rImageFileName;
        System.out.println("urlAvatar=" + urlAvatar);

		if(urlAvatar==null){
			doDefaultAvatar();
		}
		else{
			try {
				Bitmap bmAvatar = Utils.loadBitmap(urlAvatar);
				// Scaled to 500 by 500 before rounding, the same size doDefaultAvatar uses, so
				// both avatars render alike.
				Bitmap scaled = Bitmap.createScaledBitmap(bmAvatar, 500, 500, true);
				scaled = Utils.getRoundedRectBitmap(scaled,500);
				ImvAccount.setImageBitmap(scaled);
			} catch (Exception e) {
				doDefaultAvatar();
			}
		}
	}

	/**
	 * Decodes the bundled avatar drawable and gives it the same 500 by 500 scale and rounding as a
	 * downloaded one.
	 */
	private void doDefaultAvatar()
	{
		Bitmap bmDefaultAvatar = BitmapFactory
				.decodeResource(getResources(),
						R.drawable.fc_avatar);

		Bitmap scaled = Bitmap.createScaledBitmap(bmDefaultAvatar, 500, 500, true);
		scaled=Utils.getRoundedRectBitmap(scaled, 500);

		ImvAccount.setImageBitmap(scaled);
	}

    /**
     * Posts the database and the current group code and expects a JSON array of objects with flag,
     * AuthenApp and AppTranSlate. A missing key stops the loop with the entries read so far; if
     * the array itself fails to parse, the spinner gets an empty adapter.
     */
    private void doGetStartup() {
        List<String> categories = new ArrayList<String>();

        String sURL=DefaultBaseUrl+"/Scripts/GetStartupList.php";

        List< NameValuePair > arrParams = new ArrayList< NameValuePair >();

        arrParams.add(new BasicNameValuePair("sDBF",DefaultDatabaseName));
        arrParams.add(new BasicNameValuePair("sUserGroup",_strUserGroup));

        // Reset on every call, because the list is rebuilt whenever the group changes.
        posStartup=0;

        try {
            JSONArray arrJsonStartup = new JSONArray(Utils.getJSONUrl(sURL, arrParams));

            arrStartup = new ArrayList< HashMap<String, String> >();

            HashMap< String, String > map;

            String sAppName;

            for (int i = 0;i< arrJsonStartup.length();i++)
            {
                JSONObject json_data = arrJsonStartup.getJSONObject(i);

                map = new HashMap< String, String >();

                map.put("jsFlag",json_data.getString("flag"));
                map.put("jsAuthenApp",json_data.getString("AuthenApp"));
                map.put("jsAppTranSlate",json_data.getString("AppTranSlate"));

                arrStartup.add(map);

                sAppName=arrStartup.get(i).get("jsAppTranSlate");

                // AppTranSlate names a string resource looked up at runtime; an unknown name gives
                // id 0 and an empty label, but the entry is still kept so positions stay aligned
                // with arrStartup.
                int resId=getResources().getIdentifier(sAppName, "string", getPackageName());
                sAppName=resId==0?"":(String)getResources().getText(resId);

                categories.add(sAppName);

                // The last matching entry wins. For example, with rStartUp "POS" and codes [SALE,
                // POS], posStartup becomes 1. The code from the server acts as a regex pattern
                // here.
                if (rStartUp.matches(arrStartup.get(i).get("jsAuthenApp"))) posStartup=i;
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Creating adapter for spinner
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, categories);

        // Drop down layout style - list view with radio button
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // attaching data adapter to spinner
        SpnStartup.setAdapter(dataAdapter);
        SpnStartup.setSelection(posStartup);

        SpnStartup.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position,
                                       long id) {

                // Stores the code of the chosen row, which doSave sends as sStartUp.
                _strStartUp = arrStartup.get(position).get("jsAuthenApp");

                System.out.println("_strStartUp="+_strStartUp);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

    }

    /**
     * Posts the database name and expects objects with AuthenCode and AuthenDesc: descriptions
     * become the labels and codes stay in arrUserGroup. The preselected row is the last one whose
     * code matches _strUserGroup.
     */
    private void doGetUserGroup() {
        List<String> categories = new ArrayList<String>();

        String sURL=DefaultBaseUrl+"/Scripts/GetUserGroupList.php";

        List< NameValuePair > arrParams = new ArrayList< NameValuePair >();

        arrParams.add(new BasicNameValuePair("sDBF",DefaultDatabaseName));

        posUserGroup=0;

        try {
            JSONArray arrJsonUserGroup = new JSONArray(Utils.getJSONUrl(sURL, arrParams));

            arrUserGroup = new ArrayList< HashMap<String, String> >();

            HashMap< String, String > map;

            for (int i = 0;i< arrJsonUserGroup.length();i++)
            {
                JSONObject json_data = arrJsonUserGroup.getJSONObject(i);

                map = new HashMap< String, String >();

                map.put("ugAuthenCode",json_data.getString("AuthenCode"));
                map.put("ugAuthenDesc",json_data.getString("AuthenDesc"));
                arrUserGroup.add(map);

                categories.add(arrUserGroup.get(i).get("ugAuthenDesc"));
                if (_strUserGroup.matches(arrUserGroup.get(i).get("ugAuthenCode"))) posUserGroup=i;
            }


        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Creating adapter for spinner
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, categories);

        // Drop down layout style - list view with radio button
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // attaching data adapter to spinner
        SpnUserGroup.setAdapter(dataAdapter);
        SpnUserGroup.setSelection(posUserGroup);

        SpnUserGroup.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position,
                                       long id) {

                // Updated before the reload because doGetStartup sends _strUserGroup to fetch the
                // startup list for this group.
                _strUserGroup = arrUserGroup.get(position).get("ugAuthenCode");
                doGetStartup();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

    }

    /**
     * Handles the picked or captured image. A gallery pick reads the DATA column of the returned
     * content URI, shows a 100 by 100 preview, uploads the file, then reloads the avatar from the
     * server. If the column is missing or the file will not decode, it returns with nothing
     * changed.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Cursor cursor;

        System.out.println("requestCode,resultCode= "+requestCode+" "+resultCode);


        if (requestCode == GALLERY_PICTURE) {
            if (resultCode == RESULT_OK) {
                if (data != null) {
                    Uri uri = data.getData();
                    cursor = this.getContentResolver().query(uri, null, null, null, null);
                    if(cursor != null){
                        cursor.moveToFirst();
                        int idx = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
                        // A provider without a DATA column gives index -1, which leaves fileSrc
                        // null so decodeFile yields null and the method returns early.
                        String fileSrc = idx < 0 ? null : cursor.getString(idx);
                        bitmap = BitmapFactory.decodeFile(fileSrc);
                        if (bitmap == null) return;
                        bitmap = Bitmap.createScaledBitmap(bitmap, 100, 100, false);
                        System.out.println("fileSrc=" + fileSrc + " " + cursor.getString(idx));
                        strFiletoUpload = fileSrc;

                        ImvAccount.setImageBitmap(bitmap);
                        // Upload runs before doGetAvatar so the avatar reload uses the
                        // rImageFileName that the upload set. If the upload stops before reaching
                        // the server, the old name is reloaded.
                        UploadFile(strFiletoUpload);
                        doGetAvatar();
                    }else{
                        // With no cursor, the image is built directly from the URI's path.
                        BitmapDrawable draw = new BitmapDrawable(getResources(), data.getData().getPath());
                        ImvAccount.setImageDrawable(draw);
                    }
                } else {
                    Toast.makeText(getApplicationContext(), this.getText(R.string.cancel).toString(), Toast.LENGTH_SHORT).show();
                }
            } else if (resultCode == RESULT_CANCELED) {
                Toast.makeText(getApplicationContext(), this.getText(R.string.cancel).toString(), Toast.LENGTH_SHORT).show();
            }
        }
        else if (requestCode == CAMERA_REQUEST) {
            if (resultCode == RESULT_OK) {

                // Takes the bitmap from the "data" extra. The loop keeps the last row returned,
                // which under ascending DATE_ADDED order is the most recently added entry.
                if (data.hasExtra("data")) {
                    bitmap = (Bitmap) data.getExtras().get("data");

                    String[] filePath = {MediaStore.Audio.Media.DATA,MediaStore.Audio.Media.DATE_ADDED,MediaStore.Images.ImageColumns.ORIENTATION};
                    Cursor c = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,  filePath, MediaStore.Audio.Media.DATE_ADDED, null, MediaStore.Audio.Media.DATE_ADDED +" ASC");
                    if (c != null && c.moveToFirst()) {
                        do {
                            selectedImagePath = c.getString(c.getColumnIndex(filePath[0]));
                            selectedImagePath=Uri.parse(selectedImagePath).toString();
                        } while (c.moveToNext());
                        c.close();
                    }

                    Log.e("from camera ====> ", selectedImagePath );

                    // Shown as a 100 by 100 preview only; this camera path does not upload
                    // anything.
                    bitmap = Bitmap.createScaledBitmap(bitmap, 100, 100, false);
                    ImvAccount.setImageBitmap(bitmap);
                } else if (data.getExtras() == null) {
                    Toast.makeText(getApplicationContext(),
                            "No extras to retrieve!", Toast.LENGTH_SHORT)
                            .show();

                    BitmapDrawable thumbnail = new BitmapDrawable(
                            getResources(), data.getData().getPath());

                    ImvAccount.setImageDrawable(thumbnail);
                }
            } else if (resultCode == RESULT_CANCELED) {
                Toast.makeText(getApplicationContext(), this.getText(R.string.cancel).toString(), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Turns the upload reply into feedback. A null reply becomes "", which fails JSON parsing and
     * leaves StatusID "0" with the unknown-status text. So an unparsable reply and any StatusID
     * "0" (including the local size and path rejections) show the error dialog, and any other
     * status shows the success toast.
     */
    private void UploadFile(String fileSrc){
        AlertDialog.Builder alert = new AlertDialog.Builder(UserAccountEdit.this);
        String strResult = "";
        String AlertTitle = "Error!";

        System.out.println("fileSrc:"+fileSrc);
        strResult = UploadFiletoServer(fileSrc,"http://"+DefaultServerName+"/"+DefaultAppRoot+"/Data/"+DefaultDatabaseName+"/Images/UploadProfile.php");
        // A failed upload yields null; treat it as an unknown status
        if (strResult == null) strResult = "";
        /// Check Status After Upload
        String StatusID = "0";
        String Error = "Unknow Status!";
        try {

            JSONObject json = new JSONObject(strResult);
            StatusID = json.getString("StatusID");
            Error = json.getString("Error");

        } catch (JSONException e) {
            e.printStackTrace();
        }

        if(StatusID.equals("0")){
            AlertTitle = "Error!";
            alert.setTitle(AlertTitle);
            alert.setIcon(android.R.drawable.btn_star_big_on);
            alert.setMessage(Error);
            alert.setPositiveButton("Close", null);
            alert.show();
        }else{
            Toast.makeText(UserAccountEdit.this, "Upload file Successfully", Toast.LENGTH_SHORT).show();
        }

    }
    /**
     * Sends one file as multipart/form-data with boundary "*****" and field filUpload, and returns
     * the response body. Only an HTTP 200 body is read; other codes return "". Any exception
     * returns null, and local checks return a StatusID "0" JSON string.
     */
    public String UploadFiletoServer(String filepath, String urlhttp)
    {
        try {
            URL url;int maxBufferSize = 1*1024 * 1024;

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            File file=new File(filepath);

            // The limit is 1,024,000 bytes. File.length is 0 for a missing file, so a missing path
            // passes this check and is caught by the exists check below.
            if (file.length()>1024000)  {
                return "{\"StatusID\":\"0\",\"Error\":\"The image size can not exceed 1024KB) \"}";
            }

            System.out.println("strApp="+rImageFileName);

            if (!file.exists())
                return "{\"StatusID\":\"0\",\"Error\":\"Please check path on SD Card\"}";

            // Set before any network work, so only the name is kept: "/sdcard/DCIM/a.jpg" becomes
            // "a.jpg". It stays set even if the transfer later fails.
            rImageFileName=file.getName();

            FileInputStream fileInputStream = new FileInputStream(new File(filepath) );
            url = new URL(urlhttp);
            HttpURLConnection con = (HttpURLConnection)url.openConnection();
            con.setDoInput(true);
            con.setDoOutput(true);
            con.setUseCaches(false);
            con.setRequestMethod("POST");
            con.setRequestProperty("Connection", "Keep-Alive");
            con.setRequestProperty("Content-Type", "multipart/form-data;boundary="+"*****");
            DataOutputStream dos = new DataOutputStream(con.getOutputStream());
            dos.writeBytes("--" + "*****" + "\r\n");
            dos.writeBytes("Content-Disposition: form-data; name=\"filUpload\";filename=\"" +filepath + "\"\r\n");
            dos.writeBytes("\r\n");
            int bytesAvailable = fileInputStream.available();
            // The chunk size comes from available() and is capped at 1 MiB (1,048,576), which is
            // above the 1,024,000 byte limit, so an accepted file that reports its full size is
            // read in one chunk.
            int bufferSize = Math.min(bytesAvailable, maxBufferSize);
            byte[] buffer = new byte[bufferSize];
            int bytesRead = fileInputStream.read(buffer, 0, bufferSize);
            while (bytesRead > 0)
            {
                dos.write(buffer, 0, bufferSize);
                bytesAvailable = fileInputStream.available();
                bufferSize = Math.min(bytesAvailable, maxBufferSize);
                bytesRead = fileInputStream.read(buffer, 0, bufferSize);
            }
            dos.writeBytes("\r\n");
            dos.writeBytes("--" + "*****" + "--" + "\r\n");
            // getResponseCode sends the request and waits for the server's status before any reply
            // is read.
            int ServerResponseCode = con.getResponseCode();
            String ServerResponseMessage = "";
            if(ServerResponseCode == HttpURLConnection.HTTP_OK){
                InputStream in = con.getInputStream();
                int ch;

                while( ( ch = in.read() ) != -1 )
                {
                    baos.write( ch );
                }
                byte[] buff = baos.toByteArray();
                baos.close();
                // Decoded with the platform default charset; the caller parses it as JSON.
                ServerResponseMessage =  new String( buff );
            }
            Log.d("resCode=",Integer.toString(ServerResponseCode));
            Log.d("resMessage=",ServerResponseMessage);
            fileInputStream.close();
            dos.flush();
            dos.close();
            return ServerResponseMessage;
        }
        catch (Exception e)
        {
            return null;
        }

    }

    /**
     * Shows a warning dialog with the given text; its OK button only dismisses it.
     */
    protected void doMessageBox(String strMessage)
    {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);

        dialog.setTitle(getText(R.string.warning));
        dialog.setMessage(strMessage);

        dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface alert, int which) {
            }
        });

        dialog.show();
    }

}
