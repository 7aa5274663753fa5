/*
 * Lets the user wipe the server's transaction data from a settings screen: the Delete button does
 * something only when a checkbox is ticked, and then asks for confirmation in a yes/no dialog. On
 * yes, it vibrates, posts a clear request with the ALL parameter for the configured database, and
 * moves to the login screen. Cancel and back both return to the settings menu, and every exit
 * finishes this activity.
 */
package biz.syriro.foodcourtcc;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class ClearData  extends AppCompatActivity {
	private TextView txtCardNo,txtOwnerName,txtExpireDate,txtCardType,txtMessage,txtBalance,txtRefundable,txtBarCode;
	private ImageButton ibtCamScan,ibtCashFill;
	private SharedPreferences spfServerInfo,spfUserInfo,spfCashFill;
	private String DefaultServerType,DefaultServerName,DefaultDatabaseName,DefaultGroupName,DefaultDeviceID,DefaultPassword,DefaultAvatar,DefaultRemember;
	private String DefaultUserName;
	private Button ibtDelete,ibtCancel;
	private ImageView ibtClear;
	private String strPrinterStatus,rPrinterID;
	private String strCardStatus;
	private ArrayList<HashMap<String, String>> arrList;
	private TextView edtBarCode;
	private float fltBalance = 0;
	private CheckBox chkDelete;
	public String strString = "";
	DecimalFormat df = new DecimalFormat("#,###,###.00");
	private String DefaultBaseUrl,DefaultBaseVer;
	private String DefaultAppRoot;
	private String strError="Y",strDocNo = "",rDocNo = "";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Utils.setStrictMode();
		setContentView(R.layout.clear_data);
		doInitial();
		onRevert(); //--- revert
		onDelete();
	}
	/**
	 * Loads the server and user settings, builds the base URL and binds the buttons and checkbox
	 * that onRevert and onDelete use, so onCreate calls it before them.
	 */
	private void doInitial(){
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		//----- Icon App action bar ------
		ActionBar actionBar = getSupportActionBar();
		actionBar.setTitle(getText(R.string.app_name).toString());
   		actionBar.setDisplayUseLogoEnabled(true);
   		actionBar.setDisplayShowHomeEnabled(true);
   		// As in the other screens, the second call wins and the home icon stays hidden behind the
   		// logo up indicator.
   		actionBar.setDisplayShowHomeEnabled(false);
   		actionBar.setHomeAsUpIndicator(R.mipmap.fc_tt_logo);
   		actionBar.setDisplayHomeAsUpEnabled(true);
		spfServerInfo = getSharedPreferences("FoodCourtServerPref",MODE_PRIVATE);
		DefaultServerType = spfServerInfo.getString("prfServerType", "C");
		DefaultServerName = spfServerInfo.getString("prfServerName", "");
		DefaultDatabaseName = spfServerInfo.getString("prfDatabaseName", "");
		DefaultGroupName = spfServerInfo.getString("prfGroupName", "");
		DefaultDeviceID = spfServerInfo.getString("prfDeviceID", "");
		spfUserInfo = getSharedPreferences("FoodCourtUserInfo", MODE_PRIVATE);
		DefaultUserName = spfUserInfo.getString("prfUserName", "");
		DefaultPassword = spfUserInfo.getString("prfPassword", "");
		DefaultAvatar = spfUserInfo.getString("prfAvatar", "");
		DefaultRemember = spfUserInfo.getString("prfRemember","0");
		DefaultAppRoot = this.getText(R.string.root).toString();
		DefaultBaseVer = this.getText(R.string.base_version).toString();
		DefaultBaseUrl = "http://" + DefaultServerName + "/" + DefaultAppRoot + "/" + DefaultBaseVer;

		ibtCancel = (Button) findViewById(R.id.cldButCancel);
		ibtDelete = (Button) findViewById(R.id.cldButDelete);
		chkDelete= (CheckBox) findViewById(R.id.cldChkDeleteTrans);

	}
	private void doVibrator(){
		Vibrator vibrator = (Vibrator) this.getSystemService(Context.VIBRATOR_SERVICE);
		// The phone vibrates for 500 milliseconds as feedback that the deletion has started.
		vibrator.vibrate(500);
	}
	//---------------------------- Clear Trans -------------------------------------
	private void onDelete(){
		ibtDelete.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The checkbox is looked up again on each click, so its state is read at the
				// moment Delete is pressed.
				chkDelete = (CheckBox) findViewById(R.id.cldChkDeleteTrans);
				boolean permission = false;
				if (chkDelete.isChecked()==true || chkDelete.isChecked()==true) {
					permission = true;
				}
				// Without the tick, pressing Delete does nothing, and with it the dialog must
				// still be accepted before any request is sent.
				if (permission==true){
					AlertDialog.Builder builder = new AlertDialog.Builder(ClearData.this);
					builder.setTitle(getText(R.string.confirm_delete));
					builder.setPositiveButton(getText(R.string.action_yes), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							Toast.makeText(getBaseContext(),getText(R.string.deleting_data).toString(), Toast.LENGTH_SHORT).show();
							doVibrator();
							// The clear request runs on this thread and its reply is only printed,
							// so the app moves to Login whether or not the server cleared
							// anything.
							doClearData();
							Intent intent = new Intent(ClearData.this,Login.class);
							startActivity(intent);
							overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
							ClearData.this.finish();
						}
					});
					builder.setNegativeButton(getText(R.string.action_no), new DialogInterface.OnClickListener() {
						// Choosing no only closes the dialog, and no request is sent.
						public void onClick(DialogInterface dialog, int which) {
						}
					});
					builder.show();
					
				}
				
			}
		});
		
	}

	//----------------Delete Bill Transaction--------------------------------------
	private void doClearData() {
		// Sends only the database name and ALL, with no user or device, so the scope of the clear
		// is decided by the server script.
		String _strUrl = DefaultBaseUrl + "/Scripts/ClearData.php";
		System.out.println("Clear bill transactions > " + _strUrl);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("sDBF", DefaultDatabaseName));
		params.add(new BasicNameValuePair("sParameter", "ALL"));
		String resultServer = "";
		resultServer = Utils.getHttpPost(_strUrl,params);
		System.out.println("Result Clear boll transactions > " + resultServer);
	}

	private void onRevert() {
		ibtCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onBackPressed();
			}
		});
		
	}
	@Override
	public  void onBackPressed(){
		// Cancel also routes here, so both exits open the settings menu with the same slide
		// animation and finish this screen.
		Intent intent = new Intent(ClearData.this,SettingMenu.class);
		startActivity(intent);
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
		ClearData.this.finish();
	}

}
