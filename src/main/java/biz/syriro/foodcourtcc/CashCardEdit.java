/*
 * Lets the user edit or delete one cash card whose ID, name and type arrive as intent extras.
 * doInitial reads server settings from shared preferences, builds the base URL, binds the views
 * and fetches the card-type list into both the spinner and arrCard. The spinner's selection
 * listener then copies the chosen type's attributes into the _str fields that doSave posts. Save
 * and delete each send one blocking HTTP POST and treat the reply "1" as success. Every exit path
 * (revert, success or the back key) goes through onBackPressed, which opens ReadyCard and finishes
 * this screen.
 */
package biz.syriro.foodcourtcc;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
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

public class CashCardEdit extends Activity {
    /**
     * Card ID from the "sCardID" extra; it is shown read-only and sent as sCashID on save and
     * delete.
     */
    private String rCardID;
    private String rCashName;
    private String rCardType = "";
    /**
     * Type code from the "sType" extra, used only to pick the spinner's initial entry.
     */
    private String rType;
    private EditText edtBarCode;
    private EditText edtCashName;
    private ImageView ImvClear;
    private ImageView IbtSave;
    private ImageView IbtDelete;
    private ImageView IbtRevert;
    private TextView txtCardID;
    private TextView txtRefundable;
    private Spinner spnCardType;

    /**
     * One map per card type, in server order, so a spinner position indexes the same entry here.
     */
    private ArrayList<HashMap<String, String>> arrCard;
    private String _strBarCode;
    /**
     * Attributes of the currently selected card type, filled by the spinner listener; _strCardType
     * stays null until that listener first fires.
     */
    private String _strCardType;
    private String _strDescription;
    private String _strAging;
    private String _strRefundable;
    private String _strPayCash;
    private String _strValueAdded;

    /**
     * Index of the last card type whose code matched rType; it stays 0 when none match.
     */
    private int pntPointer;

    private SharedPreferences spfServerInfo;
    public String DefaultGroupName;
    public String DefaultServerName;
    public String DefaultDatabaseName;
    public String DefaultImageBuffering;
    private String DefaultServerType;
    private String DefaultBaseUrl;
    private String DefaultAppRoot;
    private String DefaultBaseVer;
    private String DefaultCache;
    private String DefaultDeviceID;
    private String DefaultUserName;

    private String urlImage;
    private int ptnCard;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.card_edit);

        // doInitial must run first, because it binds the image views that the three listener
        // setups below dereference and it loads the card types.
        doInitial();
        onRevert();
        onSave();
        onDelete();
    }

    private void onDelete() {
        IbtDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Asks for confirmation; only the positive button issues the delete request, and
                // the negative one just dismisses the dialog.
                AlertDialog.Builder delAlert = new AlertDialog.Builder(CashCardEdit.this);

                delAlert.setTitle(getText(R.string.confirm_delete));
                delAlert.setPositiveButton(getText(R.string.action_yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        // A reply of exactly "1" counts as a deleted card; any other reply leaves
                        // the screen open and shows the can't-save message.
                        if (doDelete().matches("1")) {
                            onBackPressed();
                        } else {
                            Toast.makeText(CashCardEdit.this, getText(R.string.can_not_save).toString(), Toast.LENGTH_SHORT).show();
                        }
                    }
                });
                delAlert.setNegativeButton(getText(R.string.action_no), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
                delAlert.show();
            }
        });

    }

    /**
     * Posts the database name and card ID to DeleteCard.php and returns the raw server reply; the
     * request runs on the calling thread.
     */
    private String doDelete() {
        final String UrlString = DefaultBaseUrl + "/Scripts/DeleteCard.php";

        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params        .add(new BasicNameValuePair("sDBF", DefaultDatabaseName));
        params        .add(new BasicNameValuePair("sCashID", rCardID));

        String resultServer = Utils.getHttpPost(UrlString, params);

        System.out.println("resultServer=" + resultServer);
        return resultServer;
    }


    private void onRevert() {
        IbtRevert.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Before Eclair the platform does not call onBackPressed for the back key, so a first,
        // non-repeated back press is routed there by hand; super still handles the key afterwards.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ECLAIR
                && keyCode == KeyEvent.KEYCODE_BACK
                && event.getRepeatCount() == 0) {

            onBackPressed();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onBackPressed() {
        // Always opens a fresh ReadyCard instead of relying on the back stack, then finishes this
        // activity, so save, delete, revert and back all land on the same screen.
        Intent registerIntent = new Intent(CashCardEdit.this, ReadyCard.class);

        CashCardEdit.this.startActivity(registerIntent);
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        finish();
    }

    private void onSave() {
        IbtSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same success rule as delete: only the reply "1" returns to ReadyCard.
                if (doSave().matches("1")) {
                    onBackPressed();
                } else {
                    Toast.makeText(CashCardEdit.this, getText(R.string.can_not_save).toString(), Toast.LENGTH_SHORT).show();
                }

            }
        });
    }

    /**
     * Sends the edited name together with every attribute of the selected card type to
     * UpdateCard.php and returns the server reply. Example: with an empty type list the spinner
     * listener never fires, _strCardType stays null, "" is returned and the caller shows the
     * can't-save toast.
     */
    private String doSave() {
        // no card type could be read: nothing to save
        if (_strCardType == null) return "";
        // The name is read from the field at save time, so edits made after the screen opened are
        // included.
        String cashName = edtCashName.getText().toString();
        final String UrlString = DefaultBaseUrl + "/Scripts/UpdateCard.php";

        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params        .add(new BasicNameValuePair("sDBF", DefaultDatabaseName));
        params        .add(new BasicNameValuePair("sCashID", rCardID));
        params        .add(new BasicNameValuePair("sCashName", cashName));
        params        .add(new BasicNameValuePair("sCardType", _strCardType));
        params        .add(new BasicNameValuePair("sDescription", _strDescription));
        params        .add(new BasicNameValuePair("sAging", _strAging));
        params        .add(new BasicNameValuePair("sRefundable", _strRefundable));
        params        .add(new BasicNameValuePair("sPayCash", _strPayCash));
        params        .add(new BasicNameValuePair("sValueAdded", _strValueAdded));

        String resultServer = Utils.getHttpPost(UrlString, params);
        System.out.println("resultServer=" + resultServer);
        return resultServer;


    }

    private void onBarCodeClear() {
        ImvClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                edtBarCode.setText("");
            }
        });
    }

    protected void PlayBarCode(){
        MediaPlayer mp = MediaPlayer.create(getApplicationContext(),
                R.raw.barcode);
        mp.start();
    }

    private void doInitial() {
        Utils.setStrictMode();
        // Keeps the activity from finishing when the user touches outside its window; API 11 and
        // later have a direct setter, and older versions clear the outside-touch flag instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            this.setFinishOnTouchOutside(false);
        } else {
            this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH);
        }
        //GET EDITING
        Intent regIntent = getIntent();
        rCardID = regIntent.getStringExtra("sCardID");
        rCashName   = regIntent.getStringExtra("sCashName");
        rType          = regIntent.getStringExtra("sType");

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // Missing preferences fall back to defaults, such as server type "C" and empty server and
        // database names.
        spfServerInfo = getSharedPreferences("FoodCourtServerPref", MODE_PRIVATE);
        DefaultServerType = spfServerInfo.getString("prfServerType", "C");
        DefaultServerName = spfServerInfo.getString("prfServerName", "");
        DefaultDatabaseName = spfServerInfo.getString("prfDatabaseName", "");
        DefaultGroupName = spfServerInfo.getString("prfGroupName", "");
        DefaultCache = spfServerInfo.getString("prfCache", "0");
        DefaultDeviceID = spfServerInfo.getString("prfDeviceID", "");

        DefaultUserName = getSharedPreferences("FoodCourtUserInfo", MODE_PRIVATE).getString("prfUserName", "");

        DefaultAppRoot = this.getText(R.string.root).toString();
        DefaultBaseVer = this.getText(R.string.base_version).toString();
        DefaultBaseUrl = "http://" + DefaultServerName
                + "/" + DefaultAppRoot
                + "/" + DefaultBaseVer;
        IbtSave            = (ImageView) findViewById(R.id.cdeIbtSave);
        IbtRevert            = (ImageView) findViewById(R.id.cdeImvRevert);
        IbtDelete            = (ImageView) findViewById(R.id.cdeImvDelete);
        txtCardID = (TextView)findViewById(R.id.cdeTxtCardID);
        txtCardID.setText(rCardID);

        txtRefundable = (TextView)findViewById(R.id.cdeTxtRefundable);
        txtRefundable.setText("");

        edtCashName   = (EditText)findViewById(R.id.cdeEdtCashName);
        edtCashName.setText(rCashName);

        spnCardType = (Spinner) findViewById(R.id.cdeSpnCardType);
        spnCardType.setSelection(0);
        // Card types are loaded last because the load selects a spinner entry, and its listener
        // writes txtRefundable, which must already be bound.
        doGetCardType();
    }

    /**
     * Fetches the card-type JSON array from GetCardTypeList.php and fills arrCard and the spinner
     * labels in step. It then preselects the entry matching rType and installs the listener that
     * tracks the selection.
     */
    private void doGetCardType() {
        List<String> lables = new ArrayList<String>();

        final String UrlString = DefaultBaseUrl + "/Scripts/GetCardTypeList.php";
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params           .add(new BasicNameValuePair("sDBF", DefaultDatabaseName));

        String resultServer  = Utils.getJSONUrl(UrlString, params);

        JSONArray Card = null;

        arrCard = new ArrayList<HashMap<String, String>>();
        // If parsing fails partway, entries read before the failure stay in arrCard and the
        // spinner, and the network-broken handler is called.
        try {
            Card = new JSONArray(resultServer);

            // looping through All Nodes
            int ix ;
            int nums = Card.length();
            for (ix = 0; ix < nums; ix++) {
                JSONObject c = Card.getJSONObject(ix);

                // Storing each json item in variable
                String ctType = c.getString("Type");
                String ctDescription = c.getString("Description");
                String ctAging = c.getString("Aging");
                String ctRefundable = c.getString("Refundable");
                String ctPayCash = c.getString("PayCash");
                String ctValueAdded = c.getString("ValueAdded");

                // creating new HashMap
                HashMap<String, String> map = new HashMap<String, String>();

                // adding each child node to HashMap key => value
                map.put("ctType",   ctType);
                map.put("ctDescription",   ctDescription);
                map.put("ctAging",   ctAging);
                map.put("ctRefundable",   ctRefundable);
                map.put("ctPayCash",   ctPayCash);
                map.put("ctValueAdded",   ctValueAdded);


                // adding HashList to ArrayList
                arrCard.add(map);

                // Label index ix equals arrCard index ix, since both lists grow once per loop
                // pass.
                lables.add(arrCard.get(ix).get("ctDescription"));

                // String.matches needs the whole of rType to match, with the card type's code used
                // as the pattern; when several entries match, the last one wins.
                if ( rType.matches(arrCard.get(ix).get("ctType")) ) {
                    pntPointer = ix;
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
            Utils.doNetworkBroken(CashCardEdit.this);
        }


        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>
                (this, android.R.layout.simple_spinner_item, lables);

        // Drop down layout style - list view with radio button
        dataAdapter
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // attaching data adapter to spinner
        spnCardType.setAdapter(dataAdapter);

        // The selection is set before and again after the listener is attached, so the listener
        // reports pntPointer's entry and fills the _str fields for it.
        spnCardType.setSelection(pntPointer);
        spnCardType
                .setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                    public void onItemSelected(final AdapterView<?> arg0,
                                               final View v, final int position, final long id) {

                        // position indexes arrCard directly because the adapter's labels were
                        // built in the same order.
                        _strCardType = arrCard.get(position).get("ctType");
                        _strDescription = arrCard.get(position).get("ctDescription");
                        _strAging = arrCard.get(position).get("ctAging");
                        _strRefundable = arrCard.get(position).get("ctRefundable");
                        _strPayCash = arrCard.get(position).get("ctPayCash");
                        _strValueAdded = arrCard.get(position).get("ctValueAdded");
                        String cRefundable = "";
                        // Only the exact value "0" means not refundable; any other value,
                        // including an empty one, shows the refundable text.
                        if ( _strRefundable.matches("0") ) {
                            cRefundable = CashCardEdit.this.getText(R.string.money_unrefundable).toString();
                        } else {
                            cRefundable = CashCardEdit.this.getText(R.string.money_refundable).toString();
                        }
                        txtRefundable.setText(cRefundable);
                    }

                    public void onNothingSelected(AdapterView<?> arg0) {
                    }
                });
        spnCardType.setSelection(pntPointer);
    }

    protected void PlayPenDrop(){
        MediaPlayer mp = MediaPlayer.create(getApplicationContext(),
                R.raw.pen_lid_drop);
        mp.start();
    }

    private void doVibrator() {
        Vibrator v = (Vibrator) this.getSystemService(Context.VIBRATOR_SERVICE);
        // Vibrate for 500 milliseconds
        v.vibrate(500);
    }

}
