/*
 * Lists this device's transactions that are not yet closed into a round, totals refills and
 * refunds, and on confirmation closes them all under one new round number. onCreate reads the
 * saved server and user settings, builds the base URL and wires the buttons, then loads rows from
 * GetCloseJob.php into MyArrList and the parallel arrays mRefillAmount and mRefundAmount, which
 * the list adapter reads by position. Closing looks up the report printer and asks for
 * confirmation. It then fetches a document number, tags every listed transaction with it, posts a
 * master record with the totals, clears the saved login and starts the Bluetooth print activity
 * unless the printer is NONE. Every server call is made directly from onCreate or a click handler,
 * and its result string is used at once.
 */
package biz.syriro.foodcourtcc;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ListAdapter;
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

public class CloseJobProcess extends AppCompatActivity {

	private String DefaultServerType;
	public String DefaultServerName;
	public String DefaultDatabaseName;
	public String DefaultGroupName;
	private String DefaultCache;
	private String DefaultDeviceID;
	private String DefaultUserName;
	private String DefaultBaseVer;
	private String DefaultAppRoot;
	private String DefaultBaseUrl;
	public String DefaultImageBuffering;

	private TextView txtTitle;
	private ImageButton ibtCloseJob;
	private ImageButton ibtRevert;
	private GridView grid;
	private LazyActiveCard adapter;
	private EditText edtStartDate;
	private EditText edtEndDate;
	private ImageButton ibtSearch;
	private ListView lstView;
	private ImageButton ibtAdd;
	private ImageButton ibtPrint;

	private SharedPreferences spfServerInfo;
	private SharedPreferences spfUserInfo;
	private SharedPreferences spfPosReport;

	private String spfStartDate;
	private String spfEndDate;

	private String strPrinterStatus;

	/**
	 * Both formats use digit grouping; df_9_999 has no decimals and numbers the list rows, so row
	 * index 0 shows "1".
	 */
	DecimalFormat df_9_999_999 = new DecimalFormat("#,###,##0.00");
	DecimalFormat df_9_999 = new DecimalFormat("#,##0");

	private String[] mCashID;
	/**
	 * Parallel to MyArrList: index i holds that row's SaleAmount in the column its type selects
	 * and "0.00" in the other.
	 */
	private String[] mRefillAmount;
	private String[] mRefundAmount;

	/**
	 * Taken from the "sCallFrom" intent extra; it decides where back navigation goes and is
	 * forwarded to the print activity.
	 */
	private String rCallFrom;

	private String[] mBalance;
	private String[] mExpireDate;
	private String[] mRefundable;

	private ArrayList<HashMap<String, String>> arrCardList;
	/**
	 * Rows from the latest doShowData, one map per JSON object, with the server keys renamed to an
	 * "m" prefix; doSave walks it to tag each transaction.
	 */
	private ArrayList<HashMap<String, String>> MyArrList;

	/**
	 * Set by doGetDefaultPrinter: it stays empty when the lookup fails, and the value "NONE" stops
	 * doPrint from starting the print activity.
	 */
	private String rPrinterID = "";

	private String rDevice = "";
	/**
	 * Row count of the latest fetch; it bounds the loop in doSave.
	 */
	private int intMaxItem = 0;
	/**
	 * Accumulated by doShowData and reset on each fetch; the close button only acts when refill
	 * plus refund is above zero, and both totals go into the master record.
	 */
	private float fltSumRefill = 0;
	private float fltSumRefund = 0;
	/**
	 * Sum of ValueAdded over every row, whatever its update type.
	 */
	private float fltSumPro;
	private String _strCurrentDate;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// doInitial must run first, because it sets DefaultBaseUrl, lstView and the button fields
		// that the later calls use.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.close_job_process);
		doInitial();
		onRevert();
		doShowData();
		onJobClose();

	}

	private void doShowData() {

		Utils.getCurrentDate();

		String serverURL = DefaultBaseUrl + "/Scripts/GetCloseJob.php";
		// Totals and labels are reset first, so a repeated call does not add onto the previous
		// sums.
		fltSumRefill = 0;
		fltSumRefund = 0;
		fltSumPro = 0;
		TextView txtSumDR = (TextView) findViewById(R.id.cjpTxtSumRefill);
		TextView txtSumCR = (TextView) findViewById(R.id.cjpTxtSumRefund);
		TextView txtSumBalance = (TextView) findViewById(R.id.cjpTxtSumBalanceAmount);

		txtSumDR.setText("");
		txtSumCR.setText("");
		txtSumBalance.setText("");

		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("sDBF", DefaultDatabaseName));
		params.add(new BasicNameValuePair("sDeviceID", DefaultDeviceID));

		try {
			// Posts sDBF and sDeviceID and expects a JSON array; on a JSONException the catch only
			// prints the trace and the list is not rebound.
			String resultServer = Utils.getJSONUrl(serverURL, params);
			JSONArray jsonArray = new JSONArray(resultServer);
			MyArrList = new ArrayList<HashMap<String, String>>();

			// intMaxItem and both arrays are sized before the loop, so index i always matches
			// MyArrList position i.
			intMaxItem = jsonArray.length();

			mRefillAmount = new String[jsonArray.length()];
			mRefundAmount = new String[jsonArray.length()];

			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject c = jsonArray.getJSONObject(i);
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

				MyArrList.add(map);

				mRefillAmount[i] = "0.00";
				mRefundAmount[i] = "0.00";

				float fltSaleAmount = Float.valueOf(String.valueOf(MyArrList.get(i).get("mSaleAmount")));
                float fltCRAmount = Float.valueOf(String.valueOf(MyArrList.get(i).get("mSaleAmount")));
				float fltPro = Float.valueOf(String.valueOf(MyArrList.get(i).get("mValueAdded")));

				// matches is a full regex match, so only exactly "CCF" counts as a refill and
				// "CRF" as a refund; any other type keeps both columns at "0.00" and adds to
				// neither sum. Example: rows CCF 100, CRF 30 and another type at 50 give refill
				// 100, refund 30 and balance 70.
				if (MyArrList.get(i).get("mUpdateType").matches("CCF")) {
					mRefillAmount[i] = MyArrList.get(i).get("mSaleAmount");
					fltSumRefill = fltSumRefill + fltSaleAmount;
				} else if (MyArrList.get(i).get("mUpdateType").matches("CRF")) {
					mRefundAmount[i] = MyArrList.get(i).get("mSaleAmount");
					fltSumRefund = fltSumRefund + fltCRAmount;
				}

                // ValueAdded is added for every row, including rows of other types.
                fltSumPro = fltSumPro +fltPro;

                // Labels are rewritten on every pass, so after the loop they show the final
                // totals; the local format shadows the field of the same name.
                DecimalFormat df_9_999_999	= new DecimalFormat("##,###,##0.00");
                txtSumDR.setText(df_9_999_999.format(fltSumRefill));
                txtSumCR.setText(df_9_999_999.format(fltSumRefund));
                txtSumBalance.setText(df_9_999_999.format(fltSumRefill-fltSumRefund));
			}
			// The adapter receives the same list reference that doSave later iterates.
			ListAdapter adapter = new ImageAdapter(this, MyArrList);
			lstView.setAdapter(adapter);

		} catch (JSONException e) {
			e.printStackTrace();
		}
	} // doShowData

	/**
	 * Posts doc type REPORT for this group and device. The status and ID are cleared first, so a
	 * failed parse leaves the ID empty, and an empty ID triggers doSetNonePrint.
	 */
	private void doGetDefaultPrinter() {
		String serverURL = DefaultBaseUrl + "/Scripts/GetDefaultPrinter.php";
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("sDBF", DefaultDatabaseName));
		params.add(new BasicNameValuePair("sGroup", DefaultGroupName));
		params.add(new BasicNameValuePair("sDeviceID", DefaultDeviceID));
		params.add(new BasicNameValuePair("sDocType", "REPORT"));
		rPrinterID = "";
		strPrinterStatus = "";
		String resultServer = Utils.getHttpPost(serverURL, params);
		try {
			JSONObject jObject = new JSONObject(resultServer);
			strPrinterStatus = jObject.getString("Status");
			rPrinterID = jObject.getString("PrinterID");
		} catch (JSONException e) {

			e.printStackTrace();
		}
		System.out.println("****** rDevice=" + rPrinterID);
		if (rPrinterID.matches("")) {
			doSetNonePrint();
		}

	}

	private void doSetNonePrint() {
		// Posts doc type CashProcess for this device; the reply is only logged.
		String serverURL = DefaultBaseUrl + "/Scripts/SetNonePrint.php";
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("sDBF", DefaultDatabaseName));
		params.add(new BasicNameValuePair("sDeviceID", DefaultDeviceID));
		params.add(new BasicNameValuePair("sDocType", "CashProcess"));

		String resultServer = Utils.getHttpPost(serverURL, params);
		System.out.println("resultServer=" + resultServer);
	}

	private void doInitial() {

		// The soft keyboard is kept hidden when the screen opens.
		Utils.setStrictMode();
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		ActionBar aBar = getSupportActionBar();
		aBar.setTitle(this.getText(R.string.app_name).toString());
		aBar.setDisplayUseLogoEnabled(true);
		aBar.setDisplayShowHomeEnabled(true);
		aBar.setDisplayShowHomeEnabled(false);
		aBar.setHomeAsUpIndicator(R.mipmap.fc_tt_logo);
		aBar.setDisplayHomeAsUpEnabled(true);

		// Defaults are server type "C", cache "0" and empty strings elsewhere; an empty server
		// name gives a URL with no host.
		spfServerInfo = getSharedPreferences("FoodCourtServerPref", MODE_PRIVATE);
		DefaultServerType = spfServerInfo.getString("prfServerType", "C");
		DefaultServerName = spfServerInfo.getString("prfServerName", "");
		DefaultDatabaseName = spfServerInfo.getString("prfDatabaseName", "");
		DefaultGroupName = spfServerInfo.getString("prfGroupName", "");
		DefaultCache = spfServerInfo.getString("prfCache", "0");
		DefaultDeviceID = spfServerInfo.getString("prfDeviceID", "");

		spfUserInfo = getSharedPreferences("FoodCourtUserInfo", MODE_PRIVATE);
		DefaultUserName = spfUserInfo.getString("prfUserName", "");

		Intent intent = getIntent();
		rCallFrom = intent.getStringExtra("sCallFrom");

		DefaultAppRoot = this.getText(R.string.root).toString();
		DefaultBaseVer = this.getText(R.string.base_version).toString();
		DefaultBaseUrl = "http://" + DefaultServerName + "/" + DefaultAppRoot + "/" + DefaultBaseVer;

		txtTitle = (TextView) findViewById(R.id.cjpTxtTitle);
		txtTitle.setText(this.getText(R.string.close_round).toString());

		final TextView txtHeader = (TextView) findViewById(R.id.cjpTxtDeviceID);
		txtHeader.setText(this.getText(R.string.device_id).toString() + " " + DefaultDeviceID);

		ibtCloseJob = (ImageButton) findViewById(R.id.cjpIbtCloseJob);
		ibtRevert = (ImageButton) findViewById(R.id.cjpIbtRevert);
		lstView = (ListView) findViewById(R.id.cjpLstView);

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Below ECLAIR the back key is sent to onBackPressed by hand; super.onKeyDown still runs
		// in every case.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ECLAIR) {
			if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
				onBackPressed();
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	private void onJobClose() {
		ibtCloseJob.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// With both totals at zero the click does nothing. The printer lookup runs before
				// the confirmation dialog, so it still happens even if the user then answers No.
				if (fltSumRefill + fltSumRefund > 0) {
					doGetDefaultPrinter();
					doJobClose();
				}
			}
		});
	}

	private void doJobClose() {

		// The dialog cannot be dismissed without a choice; No closes it without changing anything,
		// and only Yes runs doSave.
		AlertDialog.Builder adb = new AlertDialog.Builder(this);
		adb.setTitle(this.getText(R.string.confirm_close_round));
		adb.setCancelable(false);
		adb.setPositiveButton(this.getText(R.string.action_yes), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				doSave();
			}
		});
		adb.setNegativeButton(this.getText(R.string.action_no), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		adb.show();

	}

	private void doPrint(String strCloseRoundNo) {

		// A full-string match means only exactly "NONE" skips printing; any other ID, including an
		// empty one, starts PrintCloseRound_BT with the round number and operator.
		if (!rPrinterID.matches("NONE")) {
			Intent intent = new Intent(CloseJobProcess.this, PrintCloseRound_BT.class);
			intent.putExtra("sCallFrom", rCallFrom);
			intent.putExtra("sCloseRoundNo", strCloseRoundNo);
			intent.putExtra("sDeviceID", DefaultDeviceID);
			intent.putExtra("sPrinterID", rPrinterID);
			intent.putExtra("sUsrOpr", DefaultUserName);
			System.out.println();
			startActivity(intent);

		}


	}

	private void doSave() {
		// The number must come first: an empty result means the request or parse failed, so the
		// network-broken notice is shown and no transaction is touched.
		String strTransNo = doGetCloseRoundNo("CRN");
		System.out.println("strTransNo=" + strTransNo);
		if (strTransNo.isEmpty()) {
			Utils.doNetworkBroken(CloseJobProcess.this);
			return;
		}
		// Each transaction is tagged with its own request, in list order; the replies are logged
		// but not checked.
		for (int i = 0; i < intMaxItem; i++) {
			System.out.println("CashID=(" + i + ")" + MyArrList.get(i).get("mCashID").toString());
			doUpdateCloseRoundTrans(strTransNo, MyArrList.get(i).get("mTransNo").toString());
		}

		// The master record is written only after every transaction update has been sent.
		doUpdateCloseRoundMaster(strTransNo);
	}

	private void doUpdateCloseRoundMaster(String strCloseRoundNo) {
		String serverURL = DefaultBaseUrl + "/Scripts/AddCloseRoundMaster.php";
		// String.valueOf on a float gives plain text, e.g. 100.0f becomes "100.0", without the
		// grouping used on screen.
		String sRefillAmount = String.valueOf(fltSumRefill);
		String sRefundAmount = String.valueOf(fltSumRefund);
		String sProAmount = String.valueOf(fltSumPro);
		String resultServer = "0";

		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("sDBF", DefaultDatabaseName));
		params.add(new BasicNameValuePair("sDeviceID", DefaultDeviceID));
		params.add(new BasicNameValuePair("sUserID", DefaultUserName));
		params.add(new BasicNameValuePair("sCloseRoundNo", strCloseRoundNo));
		params.add(new BasicNameValuePair("sRefillAmount", sRefillAmount));
		params.add(new BasicNameValuePair("sProAmount", sProAmount));
		params.add(new BasicNameValuePair("sRefundAmount", sRefundAmount));

		resultServer = Utils.getHttpPost(serverURL, params);
		System.out.println("Result=" + resultServer);
		// The completion dialog shows whatever the server returned.
		doMessageBox(this.getText(R.string.doc_no).toString() + " " + strCloseRoundNo, strCloseRoundNo);
	}

	/**
	 * OK clears the saved user name, password and remember flag with a blocking commit before
	 * printing, so the next session must log in again.
	 */
	protected void doMessageBox(String msg, final String strCloseRoundNo) {
		AlertDialog.Builder adb = new AlertDialog.Builder(this);
		adb.setTitle(this.getText(R.string.process_complete));
		adb.setMessage(msg);
		adb.setCancelable(false);
		adb.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				SharedPreferences.Editor editor;
				editor = spfUserInfo.edit();
				editor.putString("prfUserName", "");
				editor.putString("prfPassword", "");
				editor.putString("prfRemember", "0");
				editor.commit();

				doPrint(strCloseRoundNo);

			}

		});
		adb.show();
	}

	private void doUpdateCloseRoundTrans(String strCloseRoundNo, String strTransNo) {
		// Links one transaction number to the round number; doSave calls it once for each listed
		// row.
		String serverURL = DefaultBaseUrl + "/Scripts/UpdateCloseRoundTrans.php";
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("sDBF", DefaultDatabaseName));
		params.add(new BasicNameValuePair("sTransNo", strTransNo));
		params.add(new BasicNameValuePair("sCloseRoundNo", strCloseRoundNo));
		String resultServer = Utils.getHttpPost(serverURL, params);
		System.out.println("Result=" + resultServer);

	}

	/**
	 * Returns doc_no from the JSON reply, or an empty string when the reply cannot be parsed or
	 * lacks either key, because getString throws before strNewID is set.
	 */
	private String doGetCloseRoundNo(String sDocType) {
		String serverURL = DefaultBaseUrl + "/Scripts/GetDocNo.php";
		String strNewID = "";
		String FOUND = "NO";
		List<NameValuePair> params = new ArrayList<NameValuePair>();

		params.add(new BasicNameValuePair("sDBF", DefaultDatabaseName));
		params.add(new BasicNameValuePair("sTrader", DefaultGroupName));
		params.add(new BasicNameValuePair("sDocType", sDocType));

		String resultServer = "";

		resultServer = Utils.getHttpPost(serverURL, params);
		try {
			JSONObject jObject = new JSONObject(resultServer);
			FOUND = jObject.getString("FOUND");
			strNewID = jObject.getString("doc_no");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return strNewID;
	}

	private void onRevert() {
		// Revert behaves exactly like the back key.
		ibtRevert.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				onBackPressed();
			}
		});
	}

	@Override
	public void onBackPressed() {
		// Exactly "CashProcess" returns to CashProcess, and anything else goes to MainMenu; finish
		// removes this screen from the stack after the slide transition starts.
		if (rCallFrom.matches("CashProcess")) {
			Intent intent = new Intent(CloseJobProcess.this, CashProcess.class);
			startActivity(intent);
			overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
			finish();
		} else {
			Intent intent = new Intent(CloseJobProcess.this, MainMenu.class);
			startActivity(intent);
			overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
			finish();

		}
	}

	/**
	 * An inner, non-static class, so it reads the outer mRefillAmount, mRefundAmount and df_9_999
	 * directly; its own MyArrList shadows the outer one and holds the list passed in.
	 */
	public class ImageAdapter extends BaseAdapter {
		private Context context;

		private ArrayList<HashMap<String, String>> MyArrList = new ArrayList<HashMap<String, String>>();

		public ImageAdapter(Context applicationContext, ArrayList<HashMap<String, String>> arr) {
			this.context = applicationContext;
			MyArrList = arr;
		}

		public int getCount() {
			return MyArrList.size();
		}

		public Object getItem(int position) {
			// Returns the position rather than the row map; nothing here depends on getItem.
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {

			LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// A recycled row is reused and only a null one is inflated; every field is set on each
			// call, so recycled rows never show stale values.
			if (convertView == null) {
				convertView = vi.inflate(R.layout.close_job_process_row, null);
			}
			int no = position + 1;
			String strItem = df_9_999.format(no);
			TextView txtItem = (TextView) convertView.findViewById(R.id.cjprTxtItem);
			txtItem.setText(strItem);

			TextView txtDate = (TextView) convertView.findViewById(R.id.cjprTxtDate);
			txtDate.setText(MyArrList.get(position).get("mDate").toString());

			TextView txtTime = (TextView) convertView.findViewById(R.id.cjprTxtTime);
			txtTime.setText(MyArrList.get(position).get("mTime").toString());

			TextView txtPC_ID = (TextView) convertView.findViewById(R.id.cjprTxtTransNo);
			txtPC_ID.setText(MyArrList.get(position).get("mTransNo").toString());

			TextView txtUser = (TextView) convertView.findViewById(R.id.cjprTxtUser);
			txtUser.setText(MyArrList.get(position).get("mUserID").toString());

			TextView txtDR = (TextView) convertView.findViewById(R.id.cjprTxtDR);
			// Amounts are shown as the raw server strings, not passed through a DecimalFormat.
			txtDR.setText(mRefillAmount[position]);

			TextView txtCR = (TextView) convertView.findViewById(R.id.cjprTxtCR);
			txtCR.setText(mRefundAmount[position]);

			TextView txtCashID = (TextView) convertView.findViewById(R.id.cjprTxtCashID);
			txtCashID.setText(MyArrList.get(position).get("mCashID").toString());

			return convertView;
		}

	}
}
