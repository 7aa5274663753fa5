/*
 * Lists the card types stored on the server in a grid and opens CardTypeEdit to add or edit one.
 * onCreate keeps a fixed order: doInitial reads the preferences, builds DefaultBaseUrl and binds
 * the views; doShowData then posts sDBF to GetCardTypeList.php and fills arrCardTypeList and the
 * grid adapter; only after that are the item and add listeners attached. The grid adapter and the
 * item-click handler read the same list, so a grid position maps straight to its row map. Pressing
 * back always returns to SettingMenu.
 */
package biz.syriro.foodcourtcc;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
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

import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CardType extends AppCompatActivity {
	private ImageView FbtAdd;
	private TextView txtTitle;

	private SharedPreferences spfServerInfo;
	private String DefaultServerType, DefaultUserName, DefaultCache,
			DefaultDeviceID, DefaultAppRoot, DefaultBaseVer, DefaultBaseUrl;
	public String DefaultServerName, DefaultDatabaseName, DefaultGroupName,
			DefaultImageBuffering;

	private GridView grdView;
	/**
	 * Each map holds one card type as strings under jsStatus, jsType, jsDescription, jsAging,
	 * jsRefundable, jsPayCash and jsValueAdded, and its list index equals its grid position.
	 */
	private ArrayList<HashMap<String, String>> arrCardTypeList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.card_type);

		// doInitial must come first, because doShowData needs DefaultBaseUrl and grdView, and both
		// listener methods need the views it binds.
		doInitial();
		doShowData();
		onClickItem();

		onAdd();
	}

	/**
	 * Add mode "A" sends a blank type and description, aging "1", and "0" for the refundable,
	 * pay-cash and value-added flags.
	 */
	private void onAdd() {
		FbtAdd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent newActivity = new Intent(CardType.this,
						CardTypeEdit.class);

				newActivity.putExtra("sMode", "A");
				newActivity.putExtra("sType", "");
				newActivity.putExtra("sDescription", "");
				newActivity.putExtra("sAging", "1");
				newActivity.putExtra("sRefundable", "0");
				newActivity.putExtra("sPayCash", "0");
				newActivity.putExtra("sValueAdded", "0");

				startActivity(newActivity);
				overridePendingTransition(R.anim.slide_in_right,
						R.anim.slide_out_left);
			}
		});
	}

	/**
	 * Edit mode "E" forwards every field of the tapped row unchanged. The position indexes
	 * arrCardTypeList directly, which holds because the adapter was built on that same list.
	 */
	private void onClickItem() {
		grdView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> myAdapter, View myView,
					int position, long mylng) {
				String rType, rDescription, rAging, rRefundable, rPayCash, rValueAdded;

				// 返回被點選的項目內容
				rType = arrCardTypeList.get(position).get("jsType");
				rDescription = arrCardTypeList.get(position)
						.get("jsDescription");
				rAging = arrCardTypeList.get(position).get("jsAging");
				rRefundable = arrCardTypeList.get(position).get("jsRefundable");
				rPayCash = arrCardTypeList.get(position).get("jsPayCash");
				rValueAdded = arrCardTypeList.get(position).get("jsValueAdded");

				Intent newActivity = new Intent(CardType.this,
						CardTypeEdit.class);

				newActivity.putExtra("sMode", "E");
				newActivity.putExtra("sType", rType);
				newActivity.putExtra("sDescription", rDescription);
				newActivity.putExtra("sAging", rAging);
				newActivity.putExtra("sRefundable", rRefundable);
				newActivity.putExtra("sPayCash", rPayCash);
				newActivity.putExtra("sValueAdded", rValueAdded);

				startActivity(newActivity);
				overridePendingTransition(R.anim.slide_in_right,
						R.anim.slide_out_left);
			}

		});
	}

	/**
	 * This is an inner, non-static class, so its getText calls resolve against the enclosing
	 * activity's resources.
	 */
	public class ImageAdapter extends BaseAdapter {
		private Context context;
		/**
		 * The constructor replaces this empty list with the caller's list reference, so the
		 * adapter shows exactly the rows in the activity's list.
		 */
		private ArrayList<HashMap<String, String>> arrCardTypeList = new ArrayList<HashMap<String, String>>();

		public ImageAdapter(Context c,
							ArrayList<HashMap<String, String>> arrayList) {
			context = c;
			arrCardTypeList = arrayList;
		}

		@Override
		public int getCount() {
			return arrCardTypeList.size();
		}

		/**
		 * Returns the position itself rather than the row map, and callers in this class never use
		 * it.
		 */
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
			String strDescription, strRefundable, strRefundableDesc = "";

			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			// A recycled row is reused as it is, and a new one is inflated only when none is
			// supplied.
			if (convertView == null)
				convertView = inflater.inflate(R.layout.card_type_row, null);

			strDescription = arrCardTypeList.get(position).get("jsDescription");
			strRefundable = arrCardTypeList.get(position).get("jsRefundable");
			// Only the last character is checked: "0" or "10" shows the unrefundable text, "1"
			// shows the refundable text, and any other value leaves the label empty.
			if (strRefundable.endsWith("0")) {
				strRefundableDesc = getText(R.string.money_unrefundable)
						.toString();
			} else if (strRefundable.endsWith("1")) {
				strRefundableDesc = getText(R.string.money_refundable)
						.toString();
			}

			// header
			TextView txtDescription = (TextView) convertView
					.findViewById(R.id.cdtrTxtDescription);
			txtDescription.setText(strDescription);

			TextView txtRefundable = (TextView) convertView
					.findViewById(R.id.cdtrTxtRefund);
			txtRefundable.setText(strRefundableDesc);

			return convertView;
		}

	}

	/**
	 * Fetches the card type list synchronously through Utils.getJSONUrl and expects a JSON array.
	 * Every object must carry all seven keys; a missing key throws and stops the loop, so rows
	 * parsed before that point stay in the list.
	 */
	private void doShowData() {
		String url = DefaultBaseUrl + "/Scripts/" + "GetCardTypeList.php";

		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("sDBF", DefaultDatabaseName));

		// A fresh list is made on each call so no rows carry over from an earlier load.
		arrCardTypeList = new ArrayList<HashMap<String, String>>();
		try {
			//读取网络数据
			JSONArray data = new JSONArray(Utils.getJSONUrl(url, params));

			for (int i = 0; i < data.length(); i++){
				JSONObject c = data.getJSONObject(i);

				HashMap<String, String> map = new HashMap<String, String>();
				map.put("jsStatus", c.getString("Status"));
				map.put("jsType", c.getString("Type"));
				map.put("jsDescription", c.getString("Description"));
				map.put("jsAging", c.getString("Aging"));
				map.put("jsRefundable", c.getString("Refundable"));
				map.put("jsPayCash", c.getString("PayCash"));
				map.put("jsValueAdded", c.getString("ValueAdded"));

				arrCardTypeList.add(map);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			Utils.doNetworkBroken(CardType.this);
		}

		// The adapter is set even after a failure, so the grid then shows whatever rows were
		// parsed, which may be none.
		grdView.setAdapter(new ImageAdapter(CardType.this, arrCardTypeList));
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onBackPressed() {
		System.out.println("UserName=" + DefaultUserName);

		// Back does not just pop the stack: it opens SettingMenu with a reverse slide and then
		// finishes this activity, so it does not stay on the back stack.
		Intent newActivity = new Intent(CardType.this, SettingMenu.class);
		startActivity(newActivity);
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);

		finish();
	}

	private void doInitial() {
		//解决Android高版本不支持主线程请求网络的问题
		Utils.setStrictMode();

		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		ActionBar ab = getSupportActionBar();
		// The title is set to the app name, and the up indicator is replaced with the app logo so
		// the home/up button shows that image.
		ab.setTitle(getText(R.string.app_name).toString());
		ab.setDisplayUseLogoEnabled(true);// 是否显示能触发 home 动作的 logo
		ab.setDisplayShowHomeEnabled(true);// 是否显示 home
		ab.setDisplayShowHomeEnabled(false);// 不显示 位图
		ab.setHomeAsUpIndicator(R.mipmap.fc_tt_logo);// home/up
		// 图标，上一个activity的智能栏会被这个位图覆盖，所以只能在 home返回的activity里设置
		ab.setDisplayHomeAsUpEnabled(true);// 是否显示回跳箭头

		spfServerInfo = getSharedPreferences("FoodCourtServerPref",
				Context.MODE_PRIVATE);

		DefaultServerType = spfServerInfo.getString("prfServerType", "C");
		DefaultServerName = spfServerInfo.getString("prfServerName", "");
		DefaultDatabaseName = spfServerInfo.getString("prfDatabaseName", "");
		DefaultGroupName = spfServerInfo.getString("prfGroupName", "");
		DefaultCache = spfServerInfo.getString("prfCache", "0");
		DefaultDeviceID = spfServerInfo.getString("prfDeviceID", "");

		SharedPreferences spfUserInfo = getSharedPreferences(
				"FoodCourtUserInfo", Context.MODE_PRIVATE);
		DefaultUserName = spfUserInfo.getString("prfUserName", "");

		DefaultAppRoot = getText(R.string.root).toString();
		DefaultBaseVer = getText(R.string.base_version).toString();
		// Every server script in this class is reached as DefaultBaseUrl + "/Scripts/" + name.
		DefaultBaseUrl = "http://" + DefaultServerName + "/" + DefaultAppRoot
				+ "/" + DefaultBaseVer;

		txtTitle = (TextView) findViewById(R.id.cdtTxtTitle);
		txtTitle.setText(getText(R.string.card_type).toString());

		grdView = (GridView) findViewById(R.id.cdtGrdView);
		FbtAdd = (ImageView) findViewById(R.id.cdtFbtAdd);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.help, menu);
		// Returning true makes the inflated help menu appear in the action bar.
		return true;
	}
}
