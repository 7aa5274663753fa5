/*
 * Runs a cash-card point-of-sale screen. The operator scans or types stored-value card IDs, taps
 * products into a cart, and settles the bill against the combined balance of the cards. Almost all
 * state lives on a server: each method posts form fields through Utils to a script under
 * DefaultBaseUrl and reads back JSON. The cart and the card list are per-device temp tables keyed
 * by database, group and device ID. Fields such as fltBalance, fltProductAmount, arrCash and the
 * t* arrays are local copies, so doGetCashBalance and doShowSale must run after any server change
 * before totals are read. doInitial must run before everything else, because it sets up the URL,
 * the IDs and the views that the rest use.
 */
package biz.syriro.foodcourtcc;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.speech.tts.TextToSpeech;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity behind the POS layout. Every server call below is made inline and its reply is used on
 * the next line, so inside listeners the UI thread waits for each HTTP round trip.
 */
public class POS extends AppCompatActivity {
    private String DefaultServerType;
    public String DefaultServerName;
    public String DefaultDatabaseName, DefaultGroupName;
    private String DefaultCache, DefaultDeviceID, DefaultUserName;
    private String DefaultBaseUrl, DefaultAppRoot, DefaultBaseVer;
    public String DefaultImageBuffering;
    public String rUserName, rIMEI;
    public String rMode, rType, rLevel, rKeyword, rSelectItem, rImageFileName, rProductImageFile;
    private String ImageLocation;
    private String rPrinterID, strPrinterStatus, rSoundSwitch, rDocNo;
    private boolean rScanWith;
    private String prfScanCode, prfCallFrom, prfScanType, prfScanWith;
    private String prfActivity, prfValue1, prfValue2, prfValue3, prfValue4, prfValue5;
    private String strProductTypeDesc, strDocNo;
    private String sysCurrencyType;
    private TextToSpeech toSpeech;
    private int result;
    private SQLiteClass db;
    private ProgressDialog progressDialog;
    /**
     * Rows for the card-selection dialog, rebuilt by doGetCashBalance from the server temp list.
     * boxAdapter wraps these same objects, so the Save button in doCashItemSelect reads the ticks
     * the operator set in the list.
     */
    ArrayList<CashItemSelectField> CashItemSelectField = new ArrayList<>();
    private ArrayList<HashMap<String, String>> arrList;
    private ArrayList<HashMap<String, String>> arrSaleList;
    private ArrayList<HashMap<String, String>> arrProductList;
    private ArrayList<HashMap<String, String>> arrProductType;
    private ArrayList<HashMap<String, String>> arrCash;
    /**
     * intCashItem counts the cards in the last doGetCashBalance result and bounds the withdrawal
     * loop in doCashWidthDraw. intMaxItemCash is the row count of that same result, which
     * doValidCashList walks.
     */
    private int intCashItem,intMaxItemCash = 0;
    /**
     * fltBalance holds the total of all listed cards only right after doGetCashBalance;
     * doCashEntry, doCashUpdate and doValidateCard overwrite it with a single card's balance.
     * fltProductAmount is the cart total summed by doShowSale.
     */
    private float fltBalance, fltProductAmount = 0;
    CashItemListAdapter boxAdapter;
    GridView grid;
    LazyPOS adapter;
    LazySale SaleAdapter;
    /**
     * Groups thousands and always prints two decimals: 1234.5 becomes "1,234.50". No integer digit
     * is required, so 0.5 becomes ".50".
     */
    DecimalFormat df_9_999_999 = new DecimalFormat("#,###,###.00");
    private int fltProductTypePointer = 0;
    /**
     * Number of cart rows loaded by doShowSale. doAddDetail sends exactly this many detail lines,
     * so it must match the t* arrays.
     */
    private int intMaxSaleItem = 0;
    private String[][] arrSaleItem;
    private String __PrinterType, __strPaperSize, __PrintName, __Description, __Brand, __Model, __PrintAddress, __MacAddress;
    private SharedPreferences spfPosApp, spfServerInfo, spfScannerInfo, spfCustomerScreenInfo;
    private Runnable runnable;
    private Handler handler;
    /**
     * Total of all cards as text. It stays "0.0" when the total is not positive. The scan handlers
     * compare it with strBalanceNow to decide whether the total should also be spoken.
     */
    private String strBalanceAmountNow = "0.0";
    /**
     * Balance text of the card most recently accepted by doCashEntry, exactly as the server
     * returned it.
     */
    private String strBalanceNow = "0.0";

    private TextView TxtBalanceAmount, TxtCardItem, TxtTotalAmount;
    private TextView txtTraderDesc, txtToast;
    private ImageView ImgBalMsg, imgClear, ImgSoundSwitch;
    private EditText edtScan;
    private Spinner spnProductType;
    private ImageButton ibtCamScan, ibtSave, ibtDelete, ibtRevert;
    /**
     * Request code sent with the external scanner chooser; onActivityResult acts only on results
     * carrying this code.
     */
    public static final int REQUEST_QR_SCAN = 4;
    private Intent intent;
    private Dialog dialogWait;
    /**
     * strScanReady is set to "Y" only when doCheckScanner finds the scanner app installed;
     * otherwise it is "N".
     */
    private String strScanReady, strBrand, strModel;
    private int intWidth, intHeight;
    /**
     * Parallel arrays for the product grid, filled by doShowProduct and indexed by LazyPOS
     * position. mFileName holds full image URLs, not bare file names.
     */
    String[] mProductCode, mProductName, mProductType, mFileName, mUnitName, mUnitPrice;
    /**
     * Parallel arrays for the cart list, filled by doShowSale. An index is both the list position
     * and the item number minus one in doAddDetail.
     */
    private String[] tProductCode, tProductName, tUnitName, tQty, tUnitPrice, tAmount;


    /**
     * The order matters. doCheckScreen sizes views from the inflated layout. doInitial reads
     * preferences, binds views and loads all data. The listener setup calls come after it because
     * they use those views and the scanner preference. doSoundStatus runs last so the icon shows
     * the stored sound switch.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pos);
        doCheckScreen();
        doInitial();
        onRevert();
        onSave();
        onClickCashItem();
        onScan();
        onBarCodeScan();
        onBarCodeClear();
        onDelete();
        onSoundSwitch();
        doSoundStatus();
    }

    /**
     * Sizes the top panel and the product grid from the screen metrics and from the Build brand
     * and model strings.
     */
    private void doCheckScreen() {
        int intOrientation = getResources().getConfiguration().orientation;
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        intHeight = displaymetrics.heightPixels;
        intWidth = displaymetrics.widthPixels;
        strBrand = Build.BRAND;
        strModel = Build.MODEL;
        System.out.println("Brand,Model = " + strBrand +" x "+ strModel);
        System.out.println("Width x Height = " + intWidth +" x "+ intHeight);

        // In portrait the top panel takes one third of the height, e.g. 1920 px high gives 640 px.
        float y = (float) intHeight / 3;
        float x = (float) intWidth / 3;
        if (intOrientation == Configuration.ORIENTATION_PORTRAIT) {
            ((RelativeLayout) findViewById(R.id.posFirstLayout)).getLayoutParams().height = (int) y;
        } else {
            // In landscape only narrow screens change: width 480 gives w = 240 <= 250, so the
            // panel becomes 480 / 3 = 160 px wide. Wider screens keep the layout's own width. h is
            // not used afterwards.
            int w = intWidth / 2;
            if (w <= 250) {
                int h = intHeight;
                ((RelativeLayout) findViewById(R.id.posFirstLayout)).getLayoutParams().width = (int) x;
            }
        }

        // For one exact brand/model pair the grid is forced to three columns. The column count it
        // had before is only printed.
        if (strBrand.matches("ZG") && strModel.matches("H5501")) {
            GridView grdView = (GridView) findViewById(R.id.posGrdItem);
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
                int col = grdView.getNumColumns();
                grdView.setNumColumns(3);
                System.out.println("Col="+col);
            }
        }

        if (strBrand.matches("SUNMI") && strModel.matches("V1-B18")) {
            // For a second brand/model pair the panel height is height / 3.7, which replaces the
            // portrait value set above. For example, 1280 / 3.7 ≈ 345.9, truncated to 345 px.
            y = (float) intHeight / (float) 3.7;
            GridView grdView = (GridView) findViewById(R.id.posGrdItem);
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
                int col = grdView.getNumColumns();
                grdView.setNumColumns(3);
                System.out.println("Col="+col);
            }
            ((RelativeLayout) findViewById(R.id.posFirstLayout)).getLayoutParams().height = (int) y;
        }
    }

    /**
     * From API 23 up, the stored prfScanWith picks the scanner. "zXing" hands off to the external
     * scanner app through startActivityForResult. Any other value opens the in-app
     * ScannerActivity, and doCameraScan then processes a code that activity may have left in
     * preferences. Below API 23 the external app is always used.
     */
    private void onScan() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (prfScanWith.matches("zXing")) {
                onCamScan();
            } else {
                onCameraScan();
                doCameraScan();
            }
        } else {
            onCamScan();
        }
    }

    /**
     * Applies a card code left in the prfScanCode preference, with the same spoken feedback as the
     * Enter handler. Both the code and its type are then cleared and committed, whether or not the
     * card was accepted, so the same code is never applied twice.
     */
    private void doCameraScan() {
        if ( ( prfScanCode.isEmpty() == false ) ) {
            if (doCashEntry(prfScanCode).matches("Y")) {
                doSpeak(getText(R.string.card_with_money).toString() + strBalanceNow);
                if (!strBalanceAmountNow.matches("0.0")) {
                    // The two values differ when other cards were already listed. Example: an
                    // existing card of 30 plus a new card of 50 gives a total of "80.0" against
                    // "50", so the total is spoken 3000 ms later. doSpeak flushes the speech
                    // queue, so the delay lets the first announcement finish.
                    if (Float.parseFloat(strBalanceNow) != Float.parseFloat(strBalanceAmountNow)) {
                        runnable = new Runnable() {
                            public void run() {
                                doSpeak(getText(R.string.balance_amount).toString() + strBalanceAmountNow);
                            }
                        };
                        handler.postDelayed(runnable, 3000);
                    }
                }
                edtScan.setText("");
            } else {
                // The failure sound plays for an unknown, zero-balance or expired card.
                PlayPenDrop();
            }
            prfScanCode = "";
            prfScanType = "";
            SharedPreferences.Editor editor = spfScannerInfo.edit();
            editor.putString("prfScanCode", prfScanCode);
            editor.putString("prfScanType", prfScanType);
            editor.commit();
        }
    }

    /**
     * Shows the active or mute icon. Any stored value other than "1" is reset to "0", so the
     * toggle in onSoundSwitch can always test for "0". API 21 and later use Activity.getDrawable;
     * older versions go through ContextCompat and setBackgroundDrawable.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void doSoundStatus() {
        if ( rSoundSwitch.matches("1")) {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                ImgSoundSwitch.setBackground(getDrawable(R.drawable.fc_sound_active));
            } else {
                ImgSoundSwitch.setBackgroundDrawable(ContextCompat.getDrawable(this, R.drawable.fc_sound_active));
            }
        } else {
            rSoundSwitch = "0";
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                ImgSoundSwitch.setBackground(getDrawable(R.drawable.fc_sound_mute));
            } else {
                ImgSoundSwitch.setBackgroundDrawable(ContextCompat.getDrawable(this, R.drawable.fc_sound_mute));
            }
        }
    }

    /**
     * A long press, not a tap, toggles the sound. It vibrates, persists prfSoundCheck at once, and
     * then redraws the icon.
     */
    private void onSoundSwitch() {
        ImgSoundSwitch.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                doVibrator();
                if ( rSoundSwitch.matches("0")) {
                    // The speech engine is created here when sound is turned on, because doInitial
                    // creates it only if the stored switch was already "1". doSpeak and doSpeak2
                    // use toSpeech whenever the switch is "1".
                    doInitSpeak();
                    rSoundSwitch = "1";
                    SharedPreferences.Editor accessPosApp = spfPosApp.edit();
                    accessPosApp.putString("prfSoundCheck", rSoundSwitch);
                    accessPosApp.commit();
                } else {
                    rSoundSwitch = "0";
                    SharedPreferences.Editor accessPosApp = spfPosApp.edit();
                    accessPosApp.putString("prfSoundCheck", rSoundSwitch);
                    accessPosApp.commit();
                }
                doSoundStatus();
                return true;
            }
        });
    }

    private void onBarCodeClear() {
        imgClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                edtScan.setText("");
            }
        });
    }

    /**
     * Takes the scan field's content as a card ID when Enter goes down. It returns true for every
     * Enter key-down, even with an empty field, so Enter never reaches the default handling;
     * key-up and all other keys pass through.
     */
    private void onBarCodeScan() {
        edtScan.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                    String cardId = edtScan.getText().toString();
                    if ( cardId.isEmpty() == false ) {
                        if (doCashEntry(cardId).matches("Y")) {
                            doSpeak(getText(R.string.card_with_money).toString() + strBalanceNow);
                            // On one exact brand/model pair the app named by this package is
                            // launched. It gets Activity "FC-Show-POS-Price" and the new card's
                            // balance in Value1. The same launch pattern in onSave and doWelcome
                            // drives the customer display.
                            if ( strBrand.matches("alps") && strModel.matches("joyasz6580_we_l") ) {
                                Intent intent = getPackageManager().getLaunchIntentForPackage("biz.syriro.zkctool");
                                intent.putExtra("Activity", "FC-Show-POS-Price");
                                intent.putExtra("Value1", strBalanceNow);
                                intent.putExtra("Value2", "");
                                intent.putExtra("Value3", "");
                                intent.putExtra("Value4", "");
                                intent.putExtra("Value5", "");
                                startActivity(intent);
                            }
                            if (!strBalanceAmountNow.matches("0.0")) {
                                if (Float.parseFloat(strBalanceNow) != Float.parseFloat(strBalanceAmountNow)) {
                                    runnable = new Runnable() {
                                        public void run() {
                                            doSpeak(getText(R.string.balance_amount).toString() + strBalanceAmountNow);
                                        }
                                    };
                                    handler.postDelayed(runnable, 3000);
                                }
                            }
                            // The field is cleared only on success, so a rejected code stays
                            // visible for correction.
                            edtScan.setText("");
                        } else {
                            PlayPenDrop();
                        }
                    }
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * Both the card-count text and the balance icon open the same card-selection dialog.
     */
    private void onClickCashItem() {
        TxtCardItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doCashItemSelect();
            }
        });
        ImgBalMsg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doCashItemSelect();
            }
        });
    }

    /**
     * Opens a dialog that cannot be cancelled, listing the cards from CashItemSelectField with
     * tick boxes. Revert discards the ticks by rebuilding the list from the server. Save rewrites
     * the server temp list from the ticked cards.
     */
    private void doCashItemSelect() {
        boxAdapter = new CashItemListAdapter(this, CashItemSelectField);
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.cash_item_list);
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        dialog.setCancelable(false);
        Window window = dialog.getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();
        window.setAttributes(wlp);
        dialog.show();

        final ListView lstCashItem = (ListView) dialog.findViewById(R.id.ctlLstItem);
        lstCashItem.setAdapter(boxAdapter);

        final ImageButton ctlIbtRevert = (ImageButton) dialog.findViewById(R.id.ctlIbtRevert);
        ctlIbtRevert.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doGetCashBalance();
                dialog.cancel();
            }
        });

        final ImageButton ctlIbtSave = (ImageButton) dialog.findViewById(R.id.ctlIbtSave);
        ctlIbtSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The server calls run in a fixed order: ClearSaleTemp, then one GetCardInfo and
                // UpdateCashTemp pair per ticked card, then PurgeSaleTemp. Only ticked cards get
                // updated between the clear and the purge. doGetCashBalance then rebuilds the
                // indicators and the list from the result.
                doClearTemp();
                for (CashItemSelectField p : boxAdapter.getBox()) {
                    if (p.box) {
                        doCashUpdate(p.name);
                    }
                }
                doVibrator();
                doPurgeTemp();
                dialog.cancel();
                doGetCashBalance();

            }
        });

        lstCashItem.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Tapping a row only shows the current card count; ticking happens inside the
                // adapter's row views.
                Toast.makeText(getBaseContext(), "Cash Item="+intCashItem, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Posts the device's keys to PurgeSaleTemp and ignores the reply. It is the last server step
     * of the card-selection Save.
     */
    private void doPurgeTemp() {
        String url = DefaultBaseUrl + "/Scripts/PurgeSaleTemp.php";
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("sDBF", DefaultDatabaseName));
        params.add(new BasicNameValuePair("sGroup", DefaultGroupName));
        params.add(new BasicNameValuePair("sDeviceID", DefaultDeviceID));
        Utils.getHttpPost(url, params);
    }

    /**
     * Posts the device's keys to ClearSaleTemp and ignores the reply. It is the first server step
     * of the card-selection Save.
     */
    private void doClearTemp() {
        String url = DefaultBaseUrl + "/Scripts/ClearSaleTemp.php";
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("sDBF", DefaultDatabaseName));
        params.add(new BasicNameValuePair("sGroup", DefaultGroupName));
        params.add(new BasicNameValuePair("sDeviceID", DefaultDeviceID));
        Utils.getHttpPost(url, params);
    }

    /**
     * After a Yes, empties this device's cart and card list on the server. Each delete helper
     * reloads the cart itself, and doGetCashBalance then hides the balance indicators because no
     * cards remain. No only closes the box.
     */
    private void onDelete() {
        ibtDelete.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                AlertDialog.Builder altBox = new AlertDialog.Builder(POS.this);
                altBox.setTitle(getText(R.string.confirm_delete));
                altBox.setPositiveButton(getText(R.string.action_yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int id) {
                        doDeleteSaleItem();

                        // REMOVE CASH CARD
                        doDeleteCashCard();

                        // CASH ITEM LIST
                        doGetCashBalance();


                    }
                });
                altBox.setNegativeButton(getText(R.string.action_no), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int id) {

                    }
                });
                altBox.show();
            }
        });
    }

    private void onSave() {
        ibtSave.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // CHK CARD BEFORE SAVE
                doValidCashList();

                // GET BALANCE
                doGetCashBalance();


                // doValidCashList and doGetCashBalance have just run, so fltBalance is the fresh
                // total of the remaining cards. There are three outcomes. If the cards fall short,
                // a spoken and shown warning follows. If either amount is below 1, e.g. an empty
                // cart or no card, nothing happens. Otherwise the confirmation dialog opens; for
                // example, cards of 100 against a cart of 71 open it.
                if (fltBalance < fltProductAmount) {
                    doSpeak2(getText(R.string.error_not_enough_money).toString());
                    doMessageBox(getText(R.string.error_not_enough_money).toString());
                } else if ((fltBalance < 1) || (fltProductAmount < 1)) {

                } else {
                    final Dialog dialog = new Dialog(POS.this);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setContentView(R.layout.cash_item_view);
                    dialog.setCancelable(false);
                    Window window = dialog.getWindow();
                    WindowManager.LayoutParams wlp = window.getAttributes();
                    // Anchors the dialog bottom-right and clears the dim flag, so the sale screen
                    // stays fully visible behind it.
                    wlp.gravity = Gravity.RIGHT | Gravity.BOTTOM;
                    wlp.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
                    window.setAttributes(wlp);
                    dialog.show();
                    final TextView ctvCardAmount = (TextView) dialog.findViewById(R.id.ctvTxtCardAmount);
                    final TextView ctvProductAmount = (TextView) dialog.findViewById(R.id.ctvTxtProductAmount);
                    final TextView ctvRemainAmount = (TextView) dialog.findViewById(R.id.ctvTxtRemainAmount);

                    // The amounts are parsed back from the displayed texts, which doGetCashBalance
                    // and doShowSale write with String.valueOf. For example, "100.0" and "71.0"
                    // show 100.00, 71.00 and a remainder of 29.00. These locals shadow the fields
                    // of the same names.
                    float fltCardAmount = Float.valueOf(TxtBalanceAmount.getText().toString());
                    float fltProductAmount = Float.valueOf(TxtTotalAmount.getText().toString());

                    doSpeak(getText(R.string.food_prices).toString() + TxtTotalAmount.getText().toString());

                    String strCardAmount = df_9_999_999.format(fltCardAmount);
                    String strProductAmount = df_9_999_999.format(fltProductAmount);
                    String strRemainAmount = df_9_999_999.format(fltCardAmount-fltProductAmount);

                    if ( strBrand.matches("alps") && strModel.matches("joyasz6580_we_l") ) {
                        Intent intent = getPackageManager().getLaunchIntentForPackage("biz.syriro.zkctool");
                        intent.putExtra("Activity", "FC-Show-POS-Price");
                        // Padded to 12 characters by doZerosSuppress before going to the customer
                        // display.
                        intent.putExtra("Value1", doZerosSuppress(strCardAmount));
                        intent.putExtra("Value2", doZerosSuppress(strProductAmount));
                        intent.putExtra("Value3", "");
                        intent.putExtra("Value4", "");
                        intent.putExtra("Value5", "");
                        startActivity(intent);
                    }

                    ctvCardAmount.setText(strCardAmount);
                    ctvProductAmount.setText(strProductAmount);
                    ctvRemainAmount.setText(strRemainAmount);

                    final ImageView ctvImgClose = (ImageView) dialog.findViewById(R.id.ctvImgClose);
                    ctvImgClose.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.cancel();
                        }
                    });

                    final ImageView ctvImgSave = (ImageView) dialog.findViewById(R.id.ctvImgSave);
                    ctvImgSave.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Read again at click time, so the save uses whatever the screen shows
                            // when Save is pressed.
                            float fltCardAmount = Float.valueOf(TxtBalanceAmount.getText().toString());
                            float fltProductAmount = Float.valueOf(TxtTotalAmount.getText().toString());
                            float fltRemainAmount = fltCardAmount - fltProductAmount;

                            String strCardAmount = df_9_999_999.format(fltCardAmount);
                            String strProductAmount = df_9_999_999.format(fltProductAmount);
                            String strRemainAmount = df_9_999_999.format(fltCardAmount-fltProductAmount);
                            // The remainder is spoken only when positive; an exact payment, such
                            // as 71 against 71, announces nothing.
                            if ( fltRemainAmount > 0 ) {
                                doSpeak(getText(R.string.money_remain).toString() + doZerosSuppress(strRemainAmount));
                            }

                            if ( strBrand.matches("alps") && strModel.matches("joyasz6580_we_l") ) {
                                Intent intent = getPackageManager().getLaunchIntentForPackage("biz.syriro.zkctool");
                                intent.putExtra("Activity", "FC-Show-POS-Price");
                                intent.putExtra("Value1", doZerosSuppress(strCardAmount));
                                intent.putExtra("Value2", doZerosSuppress(strProductAmount));
                                intent.putExtra("Value3", doZerosSuppress(strRemainAmount));
                                intent.putExtra("Value4", "");
                                intent.putExtra("Value5", "");
                                startActivity(intent);
                            }

                            doVibrator();
                            // doSave sets strDocNo. If it is empty, no bill number came back and
                            // doSave has already reported the network error. The return then
                            // leaves the dialog, the cart and the cards untouched, so the operator
                            // can try again.
                            doSave();
                            if (strDocNo.isEmpty()) {
                                return;
                            }

                            // On success the server cart and card list are emptied, then the
                            // totals and the cart list are reloaded before the dialog closes.
                            doDeleteSaleItem();

                            // REMOVE CASH CARD
                            doDeleteCashCard();

                            // CASH ITEM LIST
                            doGetCashBalance();

                            // UPDATE SALE ITEM LIST
                            doShowSale();


                            dialog.cancel();

                        }
                        private void doCloseCustomerScreen() {

                        }
                    });
                }
            }
        });
    }

    // Left-pads the text with spaces to a width of 12 characters
    private String doZerosSuppress(String str) {
        // Null gives an empty string. Text of 12 or more characters comes back unchanged, because
        // iLen is then zero or negative and the loop never runs. For example, "29.00" has 5
        // characters and gets 7 spaces.
        String strResult;

        if (str == null) {
            return "";
        }
        int iLen = 12 - str.length();
        strResult = "";
        for (int i = 0; i < iLen; i++) {
            strResult += " ";
        }
        strResult += str;
        return strResult;
    }

    /**
     * Fetches a bill number, then writes the header, the detail lines and the card withdrawals,
     * then prints or updates the display. An empty bill number skips all of that and shows
     * Utils.doNetworkBroken.
     */
    private void doSave() {
        strDocNo = doGetBillNo();
        SharedPreferences.Editor accessPosApp = spfPosApp.edit();
        // Only a non-empty number is stored, in both rDocNo and the prfDocNo preference. The
        // Reprint menu item therefore keeps the last good bill, even across restarts.
        if (!strDocNo.isEmpty()) accessPosApp.putString("prfDocNo", rDocNo = strDocNo);
        accessPosApp.commit();

        if (!strDocNo.isEmpty()) {
            Toast.makeText(getBaseContext(),strDocNo,Toast.LENGTH_SHORT).show();
            // Header, details and withdrawals all run against this bill number. The withdrawals
            // use fltProductAmount and arrCash as they stand after onSave's refresh.
            doAddHeader("CPS",strDocNo);
            doAddDetail("CPS",strDocNo);
            doCashWidthDraw(strDocNo);

            // Printing happens only when the default-printer status from doGetDefaultPrinter is
            // "A". Otherwise, on the customer-display device, a blocking box appears, and its
            // Close button resets that display through doWelcome.
            if ( strPrinterStatus.matches("A") ) {
                doPrint(strDocNo);
            } else {
                if ( strBrand.matches("alps") && strModel.matches("joyasz6580_we_l") ) {
                    AlertDialog.Builder altBox = new AlertDialog.Builder(POS.this);
                    altBox.setTitle(getText(R.string.customer_display));
                    altBox.setCancelable(false);
                    altBox.setPositiveButton(getText(R.string.action_close), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int id) {
                            doWelcome();
                        }
                    });
                    altBox.show();
                }
            }
        } else {
            Utils.doNetworkBroken(POS.this);
        }
    }

    // Withdraws the sale amount from the cards in order until it is covered
    private void doCashWidthDraw(String fDocNo) {
        // The local fltBalance shadows the field and holds the amount still to collect, starting
        // at the cart total. Cards are drawn in list order. Example with a cart of 150 and cards
        // of 100 and 80: the first card gives 100, leaving 50; the second gives 50, leaving 0. Any
        // further cards are skipped because the remainder is no longer above 0.
        float fBalance = 0, fltBalance = fltProductAmount;
        String strCashID;
        for (int i = 0; i < intCashItem; i++) {
            strCashID = arrCash.get(i).get("ccCashID").toString();
            fBalance = Float.valueOf(arrCash.get(i).get("ccBalance").toString());
            // The test is strict, so a card that exactly equals the remainder takes the else
            // branch: its whole balance is drawn and the remainder drops to 0.
            if ( fBalance > fltBalance ) {
                if ( fltBalance > 0 ) {
                    doCashWidthDrawMasterFile(strCashID,fltBalance);
                    // Each transaction records the amount drawn and the card's balance before the
                    // draw. Its item number is the card's list index plus one.
                    doAddCashTrans(fDocNo,i,strCashID,fltBalance,fBalance);
                    fltBalance = 0;
                }
            } else {
                if ( fltBalance > 0 ) {
                    doCashWidthDrawMasterFile( strCashID, fBalance );
                    doAddCashTrans(fDocNo,i,strCashID,fBalance,fBalance);
                    fltBalance = fltBalance - fBalance;
                }
            }
        }
    }

    /**
     * Sends the amount as String.valueOf(float), e.g. 50.0f becomes "50.0". The reply is only
     * printed.
     */
    private void doCashWidthDrawMasterFile(String fCashID, float fAmount) {
        String strAmount;
        strAmount = String.valueOf(fAmount);

        String url = DefaultBaseUrl + "/Scripts/WidthDrawCash.php";
        String resultServer = "";
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("sDBF", DefaultDatabaseName));
        params.add(new BasicNameValuePair("sCashID", fCashID));
        params.add(new BasicNameValuePair("sAmount", strAmount));
        resultServer = Utils.getHttpPost(url, params);
        System.out.println("resultServer=" + resultServer);
    }

    /**
     * Each call fetches a fresh "CCS" transaction number, so every card drawn gets its own
     * transaction number under the same bill.
     */
    private void doAddCashTrans(String fDocNo,int iItem,String fCashID, float fSaleAmount, float fBalance) {
        String strTransNo = doGetTransNo("CCS");
        String strItemNo = String.valueOf(iItem+1);
        String strSaleAmount = String.valueOf(fSaleAmount);
        String strBalanceAmount = String.valueOf(fBalance);

        String url = DefaultBaseUrl + "/Scripts/AddCashTrans.php";
        String resultServer = "";
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("sDBF", DefaultDatabaseName));
        params.add(new BasicNameValuePair("sTrader", DefaultGroupName));
        params.add(new BasicNameValuePair("sUpdateType", "CCS"));
        params.add(new BasicNameValuePair("sTransNo", strTransNo));
        params.add(new BasicNameValuePair("sItemNo", strItemNo));
        params.add(new BasicNameValuePair("sDocNo", fDocNo));
        params.add(new BasicNameValuePair("sCashID", fCashID));
        params.add(new BasicNameValuePair("sBalanceAmount", strBalanceAmount));
        params.add(new BasicNameValuePair("sSaleAmount", strSaleAmount));
        params.add(new BasicNameValuePair("sUserID", DefaultUserName));
        params.add(new BasicNameValuePair("sDeviceID", DefaultDeviceID));
        resultServer = Utils.getHttpPost(url, params);
        System.out.println("resultServer=" + resultServer);

    }

    /**
     * Returns the doc_no field of the reply. A reply that is not JSON, or lacks FOUND or doc_no,
     * lands in the catch and returns an empty string.
     */
    private String doGetTransNo(String docType) {
        String strDocNo = "";
        String url = DefaultBaseUrl + "/Scripts/GetDocNo.php";
        String resultServer = "";
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("sDBF", DefaultDatabaseName));
        params.add(new BasicNameValuePair("sTrader", DefaultGroupName));
        params.add(new BasicNameValuePair("sDocType", docType));
        resultServer = Utils.getHttpPost(url, params);
        try {
            JSONObject jsonObj = new JSONObject(resultServer);
            String nRows = jsonObj.getString("FOUND");
            strDocNo = jsonObj.getString("doc_no");
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        return strDocNo;
    }

    /**
     * Same lookup as doGetTransNo, but against GetBillNo. The empty-string result is how doSave
     * detects a failure.
     */
    private String doGetBillNo() {
        String strDocNo = "";
        String resultServer = "";
        String url = DefaultBaseUrl + "/Scripts/GetBillNo.php";
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("sDBF", DefaultDatabaseName));
        params.add(new BasicNameValuePair("sTrader", DefaultGroupName));
        resultServer = Utils.getHttpPost(url, params);
        try {
            JSONObject jsonObj = new JSONObject(resultServer);
            String nRows = jsonObj.getString("FOUND");
            strDocNo = jsonObj.getString("doc_no");
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        return strDocNo;
    }

    /**
     * The document number posted comes from the strDocNo field, not from fDocNo, so this must run
     * after doSave has assigned that field.
     */
    private void doAddHeader(String fUpdateType,String fDocNo) {
        String url = DefaultBaseUrl + "/Scripts/AddBillHeader.php";
        String resultServer = "";
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("sDBF", DefaultDatabaseName));
        params.add(new BasicNameValuePair("sTrader", DefaultGroupName));
        params.add(new BasicNameValuePair("sDeviceID", DefaultDeviceID));
        params.add(new BasicNameValuePair("sUpdateType", fUpdateType));
        params.add(new BasicNameValuePair("sDocNo", strDocNo));
        params.add(new BasicNameValuePair("sUserID", DefaultUserName));
        resultServer = Utils.getHttpPost(url, params);
        System.out.println("Result="+resultServer);
    }

    /**
     * Posts one line per cart row, numbered from 1 to intMaxSaleItem. The data comes from the
     * arrays of the last doShowSale, which every cart-changing path calls.
     */
    private void doAddDetail(String fUpdateType,String fDocNo) {
        for (int i = 0; i < intMaxSaleItem; i++) {
            doAddSaleDetail(fUpdateType,fDocNo, String.valueOf(i + 1), tProductCode[i], tQty[i],tUnitPrice[i]);
        }
    }

    /**
     * Like doAddHeader, this posts the strDocNo field as the document number, whatever fDocNo
     * holds.
     */
    private void doAddSaleDetail(String uType, String fDocNo, String fItemNo, String fProductCode, String fQty, String fUnitPrice) {
        String url = DefaultBaseUrl + "/Scripts/AddBillDetail.php";
        String resultServer = "";
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("sDBF", DefaultDatabaseName));
        params.add(new BasicNameValuePair("sTrader", DefaultGroupName));
        params.add(new BasicNameValuePair("sDeviceID", DefaultDeviceID));
        params.add(new BasicNameValuePair("sUpdateType", uType));
        params.add(new BasicNameValuePair("sDocNo", strDocNo));
        params.add(new BasicNameValuePair("sItemNo", fItemNo));
        params.add(new BasicNameValuePair("sProductCode", fProductCode));
        params.add(new BasicNameValuePair("sQty", fQty));
        params.add(new BasicNameValuePair("sUnitPrice", fUnitPrice));
        params.add(new BasicNameValuePair("sUserID", DefaultUserName));

        resultServer = Utils.getHttpPost(url, params);
        System.out.println("Result="+resultServer);
    }

    /**
     * Loads the printer record, then picks a print activity. A Model of "H5501" always goes to
     * PrintBill_H5501. Otherwise PrinterType "3" goes to PrintBill_ET and "4" to PrintBill_BT. Any
     * other type starts nothing.
     */
    private void doPrint(String fDocNo) {
        doPrinterInfo();
        if ( __Model.matches("H5501")) {
            Intent intent = new Intent(this, PrintBill_H5501.class);
            intent.putExtra("sCallFrom", "POS"); // Always call from POS
            intent.putExtra("sBillNo", fDocNo);
            intent.putExtra("sDevice", rPrinterID);
            startActivity(intent);
        } else {
            if (__PrinterType.matches("3")) {
                Intent intent = new Intent(this, PrintBill_ET.class);
                intent.putExtra("sCallFrom", "POS"); // Always call from POS
                intent.putExtra("sBillNo", fDocNo);
                intent.putExtra("sDevice", rPrinterID);
                startActivity(intent);
            } else if (__PrinterType.matches("4")) {
                Intent intent = new Intent(this, PrintBill_BT.class);
                intent.putExtra("sCallFrom", "POS"); // Always call from POS
                intent.putExtra("sBillNo", fDocNo);
                intent.putExtra("sDevice", rPrinterID);
                startActivity(intent);
            }
        }
    }

    /**
     * All printer fields are blanked before parsing. If the reply does not parse, every field is
     * "", so doPrint finds neither a model nor a type match and prints nothing. An empty
     * rPrinterID also posts SetNonePrint.
     */
    private void doPrinterInfo() {
        String resultServer = "";
        __PrinterType = "";
        __strPaperSize = "";
        __PrintName = "";
        __Description = "";
        JSONObject jsonObj;

        String url = DefaultBaseUrl + "/Scripts/GetFixPrint.php";
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("sDBF", DefaultDatabaseName));
        params.add(new BasicNameValuePair("sDeviceID", rPrinterID));

        resultServer = Utils.getHttpPost(url, params);

        __PrinterType = "";
        __strPaperSize = "";
        __PrintName = "";
        __Description = "";
        __Brand = "";
        __Model = "";
        __PrintAddress = "";
        __MacAddress = "";

        try {
            jsonObj = new JSONObject(resultServer);
            __PrinterType = jsonObj.getString("PrinterType");
            __strPaperSize = jsonObj.getString("PaperSize");
            __PrintName = jsonObj.getString("PrintName");
            __Description = jsonObj.getString("Description");
            __Brand = jsonObj.getString("Brand");
            __Model = jsonObj.getString("Model");
            __PrintAddress = jsonObj.getString("PrintAddress");
            __MacAddress = jsonObj.getString("MacAddress");
        } catch (JSONException e1) {
            e1.printStackTrace();
        }


        System.out.println( "****** rDevice=" + rPrinterID );

        if ( rPrinterID.matches("") ) {
            doSetNonePrint();
        }

    }

    /**
     * The back icon goes through onBackPressed, so it gets the same exit confirmation and server
     * cleanup as the Back key.
     */
    private void onRevert() {
        //  EVENT FOR BACK BUTTON CLICK

        ibtRevert.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    /**
     * Before starting ScannerActivity it stores prfCallFrom "POS" and blanks prfScanCode and
     * prfScanType. A code found there later can then only come from this scan. A failure to start
     * shows the scanner-required message.
     */
    private void onCameraScan() {
        ibtCamScan.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    final SharedPreferences.Editor accessWaiter = spfScannerInfo.edit();
                    accessWaiter.putString("prfCallFrom", "POS");
                    accessWaiter.putString("prfScanCode", "");
                    accessWaiter.putString("prfScanType", "");
                    accessWaiter.commit();

                    Intent setup = new Intent(POS.this, ScannerActivity.class);
                    startActivity(setup);
                    overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
                } catch (Exception ex) {
                    Toast.makeText(getBaseContext(), getText(R.string.system_require_scanner), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Opens a chooser for the external scanner's SCAN action only when doCheckScanner reports it
     * installed. The result comes back through onActivityResult with REQUEST_QR_SCAN.
     */
    private void onCamScan() {
        ibtCamScan.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                doCheckScanner();
                if ( strScanReady.matches("Y") ) {
                    try {
                        Intent intent = new Intent("com.google.zxing.client.android.SCAN");
                        POS.this.startActivityForResult(Intent.createChooser(intent, "Scan with"), REQUEST_QR_SCAN);
                    } catch (Exception ex) {
                        doCheckScanner();
                        Toast.makeText(getBaseContext(), getText(R.string.system_require_scanner), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
    }

    /**
     * Looks for a launch intent of the scanner package. If none exists, it shows a message and
     * opens the store listing in a new task, and strScanReady stays "N". Exceptions are only
     * logged.
     */
    private void doCheckScanner() {
        strScanReady = "N";
        try {
            PackageManager pm = getPackageManager();
            Intent intent = pm.getLaunchIntentForPackage("com.google.zxing.client.android");
            if (intent != null) {
                strScanReady = "Y";
            } else {
                Toast.makeText(getBaseContext(), "Please Install Barcode Scanner", Toast.LENGTH_SHORT).show();
                Intent intent1 = new Intent(Intent.ACTION_VIEW);
                intent1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent1.setData(Uri.parse("market://details?id=com.google.zxing.client.android"));
                startActivity(intent1);
            }
        } catch (Exception e) {
            Log.e("tag", e.getMessage());
        }

    }

    /**
     * Empties the server cart for this device and reloads the cart list, which sets the total to
     * 0.
     */
    private void doDeleteSaleItem() {
        String resultServer = "";
        String url = DefaultBaseUrl + "/Scripts/DeleteSaleItemTemp.php";
        List<NameValuePair> params = new ArrayList<NameValuePair>();

        params.add(new BasicNameValuePair("sDBF", DefaultDatabaseName));
        params.add(new BasicNameValuePair("sGroup", DefaultGroupName));
        params.add(new BasicNameValuePair("sDeviceID", DefaultDeviceID));

        resultServer = Utils.getHttpPost(url, params);
        System.out.println("Result=" + resultServer);
        doShowSale();
    }

    /**
     * Empties the server card list for this device. It reloads the cart, not the card list, so
     * callers run doGetCashBalance afterwards.
     */
    private void doDeleteCashCard() {
        String resultServer = "";
        String url = DefaultBaseUrl + "/Scripts/DeleteCashCardTemp.php";
        List<NameValuePair> params = new ArrayList<NameValuePair>();

        params.add(new BasicNameValuePair("sDBF", DefaultDatabaseName));
        params.add(new BasicNameValuePair("sGroup", DefaultGroupName));
        params.add(new BasicNameValuePair("sDeviceID", DefaultDeviceID));

        resultServer = Utils.getHttpPost(url, params);
        System.out.println("Result=" + resultServer);
        doShowSale();
    }

    /**
     * Resets the cart total and row count, then rebuilds the parallel t* arrays and the list
     * adapter from GetSaleItemTemp.
     */
    private void doShowSale() {
        fltProductAmount = 0;
        intMaxSaleItem = 0;
        String url = DefaultBaseUrl + "/Scripts/GetSaleItemTemp.php";
        List<NameValuePair> params = new ArrayList<NameValuePair>();

        params.add(new BasicNameValuePair("sDBF", DefaultDatabaseName));
        params.add(new BasicNameValuePair("sGroup", DefaultGroupName));
        params.add(new BasicNameValuePair("sDeviceID", DefaultDeviceID));

        try {
            JSONArray contacts = new JSONArray(Utils.getJSONUrl(url, params));
            arrSaleList = new ArrayList<HashMap<String, String>>();
            tProductCode = new String[contacts.length()];
            tProductName = new String[contacts.length()];
            tUnitName = new String[contacts.length()];
            tQty = new String[contacts.length()];
            tUnitPrice = new String[contacts.length()];
            tAmount = new String[contacts.length()];
            for (int i = 0; i < contacts.length(); i++) {
                JSONObject c = contacts.getJSONObject(i);
                HashMap<String, String> map = new HashMap<String, String>();
                map.put("tProductCode", c.getString("ProductCode"));
                map.put("tProductName", c.getString("ProductName"));
                map.put("tProductUnitName", c.getString("ProductUnitName"));
                map.put("tQty", c.getString("Qty"));
                map.put("tUnitPrice", c.getString("UnitPrice"));
                arrSaleList.add(map);
                tProductCode[i] = arrSaleList.get(i).get("tProductCode").toString();
                tProductName[i] = arrSaleList.get(i).get("tProductName").toString();
                tUnitName[i] = arrSaleList.get(i).get("tProductUnitName").toString();
                tQty[i] = arrSaleList.get(i).get("tQty").toString();
                tUnitPrice[i] = arrSaleList.get(i).get("tUnitPrice").toString();
                intMaxSaleItem++;
                // Amount = quantity × unit price, with quantity parsed as an integer, so the
                // server's Qty must be a whole number. For example, 2 × 35.5 adds 71.0 to the
                // total shown as "71.0", which onSave later parses back.
                float fltAmount = (Integer.valueOf(tQty[i]) * Float.valueOf(tUnitPrice[i]));
                String strAmount = String.valueOf( fltAmount );
                tAmount[i] = strAmount;
                fltProductAmount = fltProductAmount + fltAmount;
            }
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        String strTotalAmount = String.valueOf( fltProductAmount );
        TxtTotalAmount.setText(strTotalAmount);
        ListView list = (ListView) findViewById(R.id.posLstItem);
        // arrSaleList is still null only if no fetch has ever parsed; the list then gets no
        // adapter.
        if (arrSaleList != null) {
            list.setAdapter(new LazySale(this, tProductCode, tProductName, tUnitName, tQty, tUnitPrice, tAmount));
        } else {
            list.setAdapter(null);
        }
        // Tapping a row clears the toast line and opens the quantity editor with that row's code,
        // name and quantity.
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                txtToast.setText("");
                doEditSaleItem(position, tProductCode[position], tProductName[position], tQty[position]);
            }
        });
    }

    /**
     * Non-cancellable quantity editor. Plus and minus change only the text; Save posts the final
     * quantity and reloads the cart.
     */
    private void doEditSaleItem(final Integer pKey, final String strProductCode, final String strProductName, String strQty ) {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.pos_sale_edit);
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        dialog.setCancelable(false);
        Window window = dialog.getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();
        window.setAttributes(wlp);
        dialog.show();

        final TextView TxtProductName = (TextView) dialog.findViewById(R.id.pseTxtProductName);
        TxtProductName.setText(strProductName);

        final TextView EdtQty = (TextView) dialog.findViewById(R.id.pseEdtQty);
        EdtQty.setText(strQty);

        final ImageView ibtDecrease = (ImageView) dialog.findViewById(R.id.pseImgDecrease);
        final ImageView ibtIncrease = (ImageView) dialog.findViewById(R.id.pseImgIncrease);

        final ImageButton ibtCancel = (ImageButton) dialog.findViewById(R.id.pseIbtRevert);
        ibtCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });

        final ImageButton ibtSave = (ImageButton) dialog.findViewById(R.id.pseIbtSave);
        ibtSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String fQty = EdtQty.getText().toString();

                doUpdateItem(strProductCode,strProductName,fQty);

                // UPDATE SALE ITEM LIST
                doShowSale();

                dialog.cancel();
            }
        });

        ibtIncrease.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EdtQty.getText().toString();
                int iQty = Integer.parseInt(EdtQty.getText().toString());

                // Increase stops only once the value is above 999, so 1000 is the highest value it
                // can reach (999 goes to 1000, then nothing). Decrease stops below 1, so 0 is
                // reachable, and Save sends 0 as it is.
                if (iQty > 999) {
                    return;
                }
                EdtQty.setText("" + IncreseQty(iQty));
            }
        });

        ibtDecrease.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EdtQty.getText().toString();
                int iQty = Integer.parseInt(EdtQty.getText().toString());
                if (iQty < 1) {
                    return;
                }
                EdtQty.setText("" + DecreseQty(iQty));
            }
        });


    }

    /**
     * Sets the quantity of one product in this device's server cart. The reply is ignored.
     */
    private void doUpdateItem(String fProductCode,String fProductName,String fQty) {
        String url = DefaultBaseUrl + "/Scripts/UpdateSaleItemTemp.php";
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("sDBF", DefaultDatabaseName));
        params.add(new BasicNameValuePair("sGroup", DefaultGroupName));
        params.add(new BasicNameValuePair("sDeviceID", DefaultDeviceID));
        params.add(new BasicNameValuePair("sProductCode", fProductCode));
        params.add(new BasicNameValuePair("sQty", fQty));
        Utils.getHttpPost(url, params);
    }

    private int DecreseQty(int pQty) {
        return pQty - 1;
    }

    private int IncreseQty(int pQty) {
        return pQty + 1;
    }



    /**
     * Feeds the external scanner's SCAN_RESULT into doCashEntry. The returned "Y"/"N" is not
     * checked, so there is no failure sound or total announcement on this path.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_QR_SCAN && resultCode == RESULT_OK) {
            String qr_result = data.getStringExtra("SCAN_RESULT");
            doCashEntry(qr_result);
        }
    }

    /**
     * Creates a new player per call and releases it when playback completes, so overlapping beeps
     * don't share a player.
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

    /**
     * Looks up a card and adds it to the device's card list when it has money and is not expired.
     * It returns "Y" if any returned row was accepted; an empty reply or a JSON error returns "N".
     */
    private String doCashEntry(String strCardID) {
        fltBalance = 0;
        String url = DefaultBaseUrl + "/Scripts/GetCardInfo.php";
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("sDBF", DefaultDatabaseName));
        params.add(new BasicNameValuePair("sCardID", strCardID));
        String strRet = "N";
        try {
            JSONArray contacts = new JSONArray(Utils.getJSONUrl(url, params));
            arrList = new ArrayList<HashMap<String, String>>();
            for (int i = 0; i < contacts.length(); i++) {
                JSONObject c = contacts.getJSONObject(i);
                HashMap<String, String> map = new HashMap<String, String>();
                map.put("ccBalance", c.getString("Balance"));
                map.put("ccExpireDate", c.getString("ExpireDate"));
                arrList.add(map);

                // The beep plays for every returned row, including zero-balance and expired cards.
                PlayBarCode();

                fltBalance = Float.valueOf(arrList.get(i).get("ccBalance").toString());
                float fBalance = Float.valueOf(arrList.get(i).get("ccBalance").toString());
                String strExpireDate2 = arrList.get(i).get("ccExpireDate").toString();

                // A zero or negative balance is rejected silently, and an expired card with a
                // toast. An accepted card hides the keyboard, is spoken, is added through
                // FillCashTemp, and refreshes the totals.
                if (fBalance > 0) {
                    if ( isExpireDate(strExpireDate2) < 1) {
                        Toast.makeText(getBaseContext(), getText(R.string.expired_card), Toast.LENGTH_SHORT).show();
                    } else {
                        InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        inputManager.hideSoftInputFromWindow(edtScan.getWindowToken(), 0);
                        strBalanceNow = arrList.get(i).get("ccBalance").toString();
                        doSpeak(getText(R.string.card_amount).toString() + strBalanceNow);

                        doFillCash(strCardID, arrList.get(i).get("ccBalance").toString());

                        // GET BALANCE
                        doGetCashBalance();

                        strRet = "Y";
                    }
                }

            }

        } catch (JSONException e1) {
            e1.printStackTrace();
        }

        return strRet;
    }

    /**
     * Returns the day count from Utils.getExpireDay plus one. Callers treat a result below 1 as
     * expired, so a count of 0 still passes and -1 or lower fails.
     */
    private long isExpireDate(String strExpireDate) {
        long diff = Utils.getExpireDay(strExpireDate);
        return diff+1;
    }

    /**
     * The engine starts asynchronously. On success the language is set to UK English and then to
     * Thai, so the Thai setting is the one kept and result holds its status. Initialisation
     * failure only shows a toast.
     */
    private void doInitSpeak() {
        toSpeech = new TextToSpeech(
                this,
                new TextToSpeech.OnInitListener() {
                    @Override
                    public void onInit(int status) {

                        if (status == TextToSpeech.SUCCESS) {
                            result = toSpeech.setLanguage(Locale.UK);
                            result = toSpeech.setLanguage(new Locale("th"));


                        } else {
                            Toast.makeText(getApplicationContext(),
                                    "Feature not supported in your device",
                                    Toast.LENGTH_SHORT).show();
                        }

                    }
                });
    }

    /**
     * Appends the currency text from prfCurrencyType, so amounts are spoken with their unit.
     * QUEUE_FLUSH drops anything still pending. Nothing is spoken when the switch is not "1".
     */
    private void doSpeak(String str) {
        if ( rSoundSwitch.matches("1") ) {
            toSpeech.speak(str + sysCurrencyType, TextToSpeech.QUEUE_FLUSH, null);
        }
    }

    /**
     * Like doSpeak but with no currency suffix; used for product names and messages.
     */
    private void doSpeak2(String str) {
        if ( rSoundSwitch.matches("1") ) {
            toSpeech.speak(str, TextToSpeech.QUEUE_FLUSH, null);
        }
    }

    /**
     * Fetches the card's current balance and writes it into the device temp list through
     * UpdateCashTemp, then refreshes the totals once per returned row. It runs once per ticked
     * card in the card-selection Save.
     */
    private void doCashUpdate(String fCashId) {
        fltBalance = 0;
        String url = DefaultBaseUrl + "/Scripts/GetCardInfo.php";
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("sDBF", DefaultDatabaseName));
        params.add(new BasicNameValuePair("sCardID", fCashId));
        try {
            JSONArray contacts = new JSONArray(Utils.getJSONUrl(url, params));
            arrList = new ArrayList<HashMap<String, String>>();
            for (int i = 0; i < contacts.length(); i++) {
                JSONObject c = contacts.getJSONObject(i);
                HashMap<String, String> map = new HashMap<String, String>();
                map.put("ccBalance", c.getString("Balance"));
                arrList.add(map);
                fltBalance = Float.valueOf(arrList.get(i).get("ccBalance").toString());
                doUpdateCash(fCashId, arrList.get(i).get("ccBalance").toString());

                // DISPLAY CASH BALANCE
                doGetCashBalance();

            }

        } catch (JSONException e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Rebuilds every local card value from GetCashInfoTemp: arrCash, the selection rows, the card
     * count and the total. For example, cards of 30 and 50 give fltBalance 80, TxtBalanceAmount
     * "80.0" and TxtCardItem "2".
     */
    private void doGetCashBalance() {
        strBalanceAmountNow = "0.0";
        CashItemSelectField.clear();
        intCashItem = 0;
        fltBalance = 0;
        String url = DefaultBaseUrl + "/Scripts/GetCashInfoTemp.php";
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("sDBF", DefaultDatabaseName));
        params.add(new BasicNameValuePair("sDeviceID", DefaultDeviceID));
        String strCashID;
        try {
            JSONArray contacts = new JSONArray(Utils.getJSONUrl(url, params));
            arrCash = new ArrayList<HashMap<String, String>>();
            intMaxItemCash = contacts.length();
            for (int i = 0; i < intMaxItemCash; i++) {
                JSONObject c = contacts.getJSONObject(i);
                HashMap<String, String> map = new HashMap<String, String>();
                // Every returned row is counted, including cards whose balance is zero.
                intCashItem = intCashItem + 1; // FOR SELECT CASH CARD
                map.put("ccFlag", c.getString("Flag"));
                map.put("ccCashID", c.getString("CashID"));
                map.put("ccBalance", c.getString("Balance"));
                arrCash.add(map);

                strCashID = arrCash.get(i).get("ccCashID").toString();
                float fCash = Float.valueOf(arrCash.get(i).get("ccBalance").toString());
                fltBalance = fltBalance + fCash;

                String strCashFlag = arrCash.get(i).get("ccFlag").toString();
                Boolean boolCheck = false;
                // Only a Flag of "1" starts a row ticked in the selection dialog.
                if ( strCashFlag.matches("1")) {
                    boolCheck = true;
                }

                CashItemSelectField.add(new CashItemSelectField(strCashID,fCash,boolCheck));

            }

        } catch (JSONException e1) {
            e1.printStackTrace();
        }

        // With no positive total the indicators are hidden and strBalanceAmountNow stays "0.0".
        // TxtBalanceAmount keeps its old text, but onSave reads it only when the fresh total is at
        // least 1.
        if (fltBalance > 0) {
            ImgBalMsg.setVisibility(View.VISIBLE);

            String strBalanceAmount = String.valueOf( fltBalance );
            TxtBalanceAmount.setText(strBalanceAmount);
            TxtBalanceAmount.setVisibility(View.VISIBLE);

            String strCardItem = String.valueOf( intCashItem );
            TxtCardItem.setText(strCardItem);
            TxtCardItem.setVisibility(View.VISIBLE);

            strBalanceAmountNow = String.valueOf( fltBalance );

        } else {
            ImgBalMsg.setVisibility(View.INVISIBLE);
            TxtBalanceAmount.setVisibility(View.INVISIBLE);
            TxtCardItem.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Re-checks each card in arrCash from the last doGetCashBalance. The intCashItem counting here
     * is reset by the doGetCashBalance that onSave calls next.
     */
    private void doValidCashList() {
        String strCashID,strBalance;
        for (int i = 0; i < intMaxItemCash; i++) {
            intCashItem = intCashItem + 1; // FOR SELECT CASH CARD
            strCashID = arrCash.get(i).get("ccCashID").toString();
            strBalance = arrCash.get(i).get("ccBalance").toString();
            doValidateCard(strCashID, strBalance);
        }
    }

    /**
     * Expired cards are removed from the device list. All others get their temp balance replaced
     * with the server's current balance, so a card spent elsewhere is not counted at its old
     * value.
     */
    private void doValidateCard(String fCashID, String fBalance) {
        String url = DefaultBaseUrl + "/Scripts/GetCardInfo.php";
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("sDBF", DefaultDatabaseName));
        params.add(new BasicNameValuePair("sCardID", fCashID));
        String strBalance;
        try {
            JSONArray contacts = new JSONArray(Utils.getJSONUrl(url, params));
            arrList = new ArrayList<HashMap<String, String>>();

            for (int i = 0; i < contacts.length(); i++) {
                JSONObject c = contacts.getJSONObject(i);
                HashMap<String, String> map = new HashMap<String, String>();
                map.put("ccBalance", c.getString("Balance"));
                map.put("ccExpireDate", c.getString("ExpireDate"));
                arrList.add(map);

                strBalance = String.valueOf(arrList.get(i).get("ccBalance").toString());
                fltBalance = Float.valueOf(strBalance);
                String strExpireDate = arrList.get(i).get("ccExpireDate").toString();
                if ( isExpireDate(strExpireDate) < 1) {
                    doDeleteCashItem(fCashID);
                } else {
                    doUpdateBalanceItem(fCashID,strBalance);
                }
            }

        } catch (JSONException e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Overwrites one card's balance in the device temp list during validation before a save.
     */
    private void doUpdateBalanceItem(String fCashID, String strBalance) {

        String resultServer = "";
        String url = DefaultBaseUrl + "/Scripts/UpdateBalanceItemTemp.php";
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("sDBF", DefaultDatabaseName));
        params.add(new BasicNameValuePair("sGroup", DefaultGroupName));
        params.add(new BasicNameValuePair("sDeviceID", DefaultDeviceID));
        params.add(new BasicNameValuePair("sCashID", fCashID));
        params.add(new BasicNameValuePair("sBalance", strBalance));

        resultServer = Utils.getHttpPost(url, params);
        System.out.println("Result=" + resultServer);

    }

    /**
     * Removes one card from the device temp list; used for cards found expired during validation.
     */
    private void doDeleteCashItem(String fCashID) {
        String resultServer = "";
        String url = DefaultBaseUrl + "/Scripts/DeleteCashItemTemp.php";
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("sDBF", DefaultDatabaseName));
        params.add(new BasicNameValuePair("sGroup", DefaultGroupName));
        params.add(new BasicNameValuePair("sDeviceID", DefaultDeviceID));
        params.add(new BasicNameValuePair("sCashID", fCashID));
        resultServer = Utils.getHttpPost(url, params);
        System.out.println("Result=" + resultServer);
    }

    /**
     * Adds a newly scanned card, with its balance, to the device temp list.
     */
    private void doFillCash(String fCashID, String strBalance) {
        String resultServer = "";
        String url = DefaultBaseUrl + "/Scripts/FillCashTemp.php";
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("sDBF", DefaultDatabaseName));
        params.add(new BasicNameValuePair("sGroup", DefaultGroupName));
        params.add(new BasicNameValuePair("sDeviceID", DefaultDeviceID));
        params.add(new BasicNameValuePair("sCashID", fCashID));
        params.add(new BasicNameValuePair("sBalance", strBalance));

        resultServer = Utils.getHttpPost(url, params);
        System.out.println("Result=" + resultServer);
    }

    /**
     * Writes one ticked card's current balance back during the card-selection Save.
     */
    private void doUpdateCash(String fCashID, String strBalance) {
        String resultServer = "";
        String url = DefaultBaseUrl + "/Scripts/UpdateCashTemp.php";
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("sDBF", DefaultDatabaseName));
        params.add(new BasicNameValuePair("sGroup", DefaultGroupName));
        params.add(new BasicNameValuePair("sDeviceID", DefaultDeviceID));
        params.add(new BasicNameValuePair("sCashID", fCashID));
        params.add(new BasicNameValuePair("sBalance", strBalance));
        resultServer = Utils.getHttpPost(url, params);
        System.out.println("Result=" + resultServer);
    }

    private void doGetDisplay() {
        Display display = getWindowManager().getDefaultDisplay();
        int width = display.getWidth();
        int height = display.getHeight();


        int OFFSET_DP = getResources().getDimensionPixelSize(R.dimen.screen_rest);
        String strOFFSET_DP = String.valueOf(OFFSET_DP);

    }


    /**
     * Loads settings from four preference files, builds the server URLs, binds views, creates this
     * device's server temp tables and loads every list.
     */
    private void doInitial() {
        Utils.setStrictMode();

        strBrand = Build.BRAND;
        strModel = Build.MODEL;

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // Config ActionBar
        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle(getText(R.string.app_name).toString());
        actionBar.setDisplayUseLogoEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setHomeAsUpIndicator(R.mipmap.fc_tt_logo);
        actionBar.setDisplayHomeAsUpEnabled(true);


        // Server settings fall back to server type "C", cache "0" and otherwise empty strings.
        spfServerInfo = getSharedPreferences("FoodCourtServerPref", MODE_PRIVATE);
        DefaultServerType = spfServerInfo.getString("prfServerType", "C");
        DefaultServerName = spfServerInfo.getString("prfServerName", "");
        DefaultDatabaseName = spfServerInfo.getString("prfDatabaseName", "");
        DefaultGroupName = spfServerInfo.getString("prfGroupName", "");
        DefaultCache = spfServerInfo.getString("prfCache", "0");
        DefaultDeviceID = spfServerInfo.getString("prfDeviceID", "");
        sysCurrencyType = spfServerInfo.getString("prfCurrencyType", "");

        SharedPreferences spfUserInfo = getSharedPreferences("FoodCourtUserInfo", MODE_PRIVATE);
        DefaultUserName = spfUserInfo.getString("prfUserName", "");


        // prfScanCode read here is the value doCameraScan applies and then clears.
        spfScannerInfo = getSharedPreferences("FoodCourtScanner", MODE_PRIVATE);
        prfCallFrom = spfScannerInfo.getString("prfCallFrom", "POS");
        prfScanCode = spfScannerInfo.getString("prfScanCode", "");
        prfScanType = spfScannerInfo.getString("prfScanType", "");
        prfScanWith = spfScannerInfo.getString("prfScanWith", "zXing");


        // Customer-screen values are read with "Welcome" as the default activity.
        spfCustomerScreenInfo = getSharedPreferences("OACustomerScreen", MODE_PRIVATE);
        prfActivity = spfCustomerScreenInfo.getString("prfActivity", "Welcome");
        prfValue1 = spfCustomerScreenInfo.getString("prfValue1", "");
        prfValue2 = spfCustomerScreenInfo.getString("prfValue2", "");
        prfValue3 = spfCustomerScreenInfo.getString("prfValue3", "");
        prfValue4 = spfCustomerScreenInfo.getString("prfValue4", "");
        prfValue5 = spfCustomerScreenInfo.getString("prfValue5", "");

        DefaultAppRoot = getText(R.string.root).toString();
        DefaultBaseVer = getText(R.string.base_version).toString();
        // Every script path is appended to this base, built from the server name and the root and
        // version string resources. Product images live under the root's Data folder for the
        // database, without the version part.
        DefaultBaseUrl = "http://" + DefaultServerName + "/" + DefaultAppRoot + "/" + DefaultBaseVer;
        ImageLocation = "http://" + DefaultServerName + "/" + DefaultAppRoot + "/Data/" + DefaultDatabaseName + "/Images/Product/";

        spfPosApp = getSharedPreferences("FoodCourtPosApp", MODE_PRIVATE);

        // The last saved bill number, used by the Reprint menu item.
        rDocNo = spfPosApp.getString("prfDocNo", "");
        rSoundSwitch = spfPosApp.getString("prfSoundCheck", "0");


        txtTraderDesc = (TextView) findViewById(R.id.posTxtTraderDesc);
        TxtBalanceAmount = (TextView) findViewById(R.id.posTxtBalanceAmount);
        TxtCardItem = (TextView) findViewById(R.id.posTxtCardItem);
        TxtTotalAmount = (TextView) findViewById(R.id.posTxtTotalAmount);
        // Shows 0 until doShowSale writes the real total below.
        TxtTotalAmount.setText("0");
        ImgBalMsg = (ImageView) findViewById(R.id.posImgBalMsg);
        ibtCamScan = (ImageButton) findViewById(R.id.posIbtCamScan);
        ibtDelete = (ImageButton) findViewById(R.id.posIbtDelete);
        ibtRevert = (ImageButton) findViewById(R.id.posIbtRevert);
        ibtSave = (ImageButton) findViewById(R.id.posIbtSave);
        spnProductType = (Spinner) findViewById(R.id.posSpnProductType);
        TxtCardItem = (TextView) findViewById(R.id.posTxtCardItem);
        edtScan = (EditText)findViewById(R.id.posEdtScan);
        imgClear = (ImageView)findViewById(R.id.posImvClear);
        txtToast = (TextView)findViewById(R.id.posTxtToast);
        ImgSoundSwitch = (ImageView)findViewById(R.id.posImgSoundSwitch);


        // The temp tables are built on the server before any read that depends on them. Product
        // types load before products, and the default printer before any save can happen.
        doGetDisplay();
        doGetTraderInfo();

        doBuildCashCardTemp();
        doBuildSaleItemTemp();

        doGetProductType();

        doGetDefaultPrinter();
        doShowSale();
        doShowProduct();

        doGetCashBalance();

        if ( rSoundSwitch.matches("1") ) {
            doInitSpeak();
        }

        // Created last, but still before onScan, whose doCameraScan may post a delayed
        // announcement on it.
        handler = new Handler();
    }

    /**
     * Resets the customer display each time the screen becomes visible again, e.g. after returning
     * from the scanner or from printing.
     */
    @Override
    protected void onStart() {
        doWelcome();
        super.onStart();
    }

    /**
     * Only on the customer-display brand/model pair, it stores "Welcome" with blank values in the
     * customer-screen preferences and launches the display app in that state. On other devices it
     * only logs.
     */
    private void doWelcome() {
        System.out.println("Brand,Model = " + strBrand +" x "+ strModel);

        if ( strBrand.matches("alps") && strModel.matches("joyasz6580_we_l") ) {
            final SharedPreferences.Editor accessCustomerScreen = spfCustomerScreenInfo.edit();
            accessCustomerScreen.putString("prfActivity", "Welcome");
            accessCustomerScreen.putString("prfValue1", "");
            accessCustomerScreen.putString("prfValue2", "");
            accessCustomerScreen.putString("prfValue3", "");
            accessCustomerScreen.putString("prfValue4", "");
            accessCustomerScreen.putString("prfValue5", "");
            accessCustomerScreen.commit();
            Intent intent = getPackageManager().getLaunchIntentForPackage("biz.syriro.zkctool");
            intent.putExtra("Activity", "Welcome");
            intent.putExtra("Value1", "");
            intent.putExtra("Value2", "");
            intent.putExtra("Value3", "");
            intent.putExtra("Value4", "");
            intent.putExtra("Value5", "");
            startActivity(intent);
        }
    }

    /**
     * Loads the POS default printer's status and ID; both stay "" if the reply does not parse. An
     * empty ID posts SetNonePrint. With an empty status, doSave skips printing and Reprint stays
     * inactive.
     */
    private void doGetDefaultPrinter() {
        String resultServer = "";
        String url = DefaultBaseUrl + "/Scripts/GetDefaultPrinter.php";
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("sDBF", DefaultDatabaseName));
        params.add(new BasicNameValuePair("sGroup", DefaultGroupName));
        params.add(new BasicNameValuePair("sDeviceID", DefaultDeviceID));
        params.add(new BasicNameValuePair("sDocType", "POS"));
        rPrinterID = "";
        strPrinterStatus = "";
        JSONObject jsonObj;
        resultServer = Utils.getHttpPost(url, params);
        try {
            jsonObj = new JSONObject(resultServer);
            strPrinterStatus = jsonObj.getString("Status");
            rPrinterID = jsonObj.getString("PrinterID");
        } catch (JSONException e1) {
            e1.printStackTrace();
        }


        System.out.println( "****** rDevice=" + rPrinterID );

        if ( rPrinterID.matches("") ) {
            doSetNonePrint();
        }
    }

    private void doSetNonePrint() {
        String resultServer = "";
        String url = DefaultBaseUrl + "/Scripts/SetNonePrint.php";
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("sDBF", DefaultDatabaseName));
        params.add(new BasicNameValuePair("sDeviceID", DefaultDeviceID));
        params.add(new BasicNameValuePair("sDocType", "POS"));
        resultServer = Utils.getHttpPost(url, params);
        System.out.println("resultServer=" + resultServer);
    }

    /**
     * Fills the product-type spinner. If the fetch fails, length stays 0 and the spinner is empty.
     */
    private void doGetProductType() {
        List<String> list = new ArrayList<String>();
        String url = DefaultBaseUrl + "/Scripts/GetProductType.php";
        List<NameValuePair> params = new ArrayList<NameValuePair>();

        params.add(new BasicNameValuePair("sDBF", DefaultDatabaseName));
        params.add(new BasicNameValuePair("sGroup", DefaultGroupName));
        params.add(new BasicNameValuePair("sDeviceID", DefaultDeviceID));
        int length = 0;
        try {
            JSONArray contacts = new JSONArray(Utils.getJSONUrl(url, params));
            arrProductType = new ArrayList<HashMap<String, String>>();
            length = contacts.length();
            for (int i = 0; i < length; i++) {
                JSONObject c = contacts.getJSONObject(i);
                HashMap<String, String> map = new HashMap<String, String>();
                map.put("ptDescription", c.getString("Description"));
                arrProductType.add(map);
            }

        } catch (JSONException e1) {
            e1.printStackTrace();
        }

        for (int i = 0; i < length; i++) {
            list.add(arrProductType.get(i).get("ptDescription").toString());
        }

        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, list);

        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spnProductType.setAdapter(dataAdapter);

        spnProductType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            // Selecting a type reloads the product grid for it. A Spinner reports its first
            // selection after layout, so the grid is reloaded for the first type even without user
            // input.
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                strProductTypeDesc = arrProductType.get(arg2).get("ptDescription").toString();
                doShowProduct();
                txtToast.setText("");
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
                txtToast.setText("");
            }

        });
    }

    /**
     * Creates this device's server-side card temp table; the reply is only printed.
     */
    private void doBuildCashCardTemp() {
        String resultServer = "";
        String url = DefaultBaseUrl + "/Scripts/BuildCashCardTemp.php";
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("sDBF", DefaultDatabaseName));
        params.add(new BasicNameValuePair("sGroup", DefaultGroupName));
        params.add(new BasicNameValuePair("sDeviceID", DefaultDeviceID));
        resultServer = Utils.getHttpPost(url, params);
        System.out.println("Result=" + resultServer);
    }

    /**
     * Creates this device's server-side cart temp table; the reply is only printed.
     */
    private void doBuildSaleItemTemp() {
        String resultServer = "";
        String url = DefaultBaseUrl + "/Scripts/BuildSaleItemTemp.php";
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("sDBF", DefaultDatabaseName));
        params.add(new BasicNameValuePair("sGroup", DefaultGroupName));
        params.add(new BasicNameValuePair("sDeviceID", DefaultDeviceID));
        resultServer = Utils.getHttpPost(url, params);
        System.out.println("Result=" + resultServer);
    }

    /**
     * Shows the trader's name. With several rows the last one wins; on failure the label is set to
     * an empty string.
     */
    private void doGetTraderInfo() {
        String strName = "";
        String url = DefaultBaseUrl + "/Scripts/GetTrader.php";
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("sDBF", DefaultDatabaseName));
        params.add(new BasicNameValuePair("sTraderID", DefaultGroupName));
        try {
            JSONArray contacts = new JSONArray(Utils.getJSONUrl(url, params));
            arrList = new ArrayList<HashMap<String, String>>();
            for (int i = 0; i < contacts.length(); i++) {
                JSONObject c = contacts.getJSONObject(i);
                HashMap<String, String> map = new HashMap<String, String>();
                map.put("tdTraderName", c.getString("TraderName"));
                arrList.add(map);
                strName = arrList.get(i).get("tdTraderName").toString();
            }
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        txtTraderDesc.setText(strName);
    }

    /**
     * Loads the products of the selected type into the grid and rebuilds the m* arrays.
     */
    private void doShowProduct() {
        db = new SQLiteClass(this);
        String url = DefaultBaseUrl + "/Scripts/GetProductCustom.php";

        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("sDBF", DefaultDatabaseName));
        params.add(new BasicNameValuePair("sTraderID", DefaultGroupName));
        params.add(new BasicNameValuePair("sProductType", strProductTypeDesc));

        try {
            JSONArray contacts = new JSONArray(Utils.getJSONUrl(url, params));
            arrProductList = new ArrayList<HashMap<String, String>>();
            mProductType = new String[contacts.length()];
            mProductCode = new String[contacts.length()];
            mProductName = new String[contacts.length()];
            mFileName = new String[contacts.length()];
            mUnitName = new String[contacts.length()];
            mUnitPrice = new String[contacts.length()];
            for (int i = 0; i < contacts.length(); i++) {
                JSONObject c = contacts.getJSONObject(i);
                HashMap<String, String> map = new HashMap<String, String>();
                map.put("mProductType", c.getString("ProductType"));
                map.put("mProductCode", c.getString("ProductCode"));
                map.put("mProductName", c.getString("ProductName"));
                map.put("mProductUnitName", c.getString("ProductUnitName"));
                map.put("mProductImageFile",c.getString("ProductImageFile"));
                map.put("mUnitPrice",c.getString("RetailPrice"));
                arrProductList.add(map);
                mProductType[i] = arrProductList.get(i).get("mProductType").toString();
                mProductCode[i] = arrProductList.get(i).get("mProductCode").toString();
                mProductName[i] = arrProductList.get(i).get("mProductName").toString();
                // Each image URL is ImageLocation plus the product's image file name.
                mFileName[i] = ImageLocation + arrProductList.get(i).get("mProductImageFile").toString();
                mUnitName[i] = arrProductList.get(i).get("mProductUnitName").toString();
                mUnitPrice[i] = arrProductList.get(i).get("mUnitPrice").toString();
            }
        } catch (JSONException e1) {
            e1.printStackTrace();
        }

        // ADD CONTENT VIEW WITH GRIDVIEW
        grid = (GridView) findViewById(R.id.posGrdItem);
        adapter = new LazyPOS(this, mProductType, mProductCode, mProductName, mFileName, mUnitName, mUnitPrice);
        grid.setAdapter(adapter);
        // A tap adds one unit, speaks the product name without a currency suffix, and reloads the
        // cart so the total updates.
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                doAddSaleItem(mProductCode[position],"1",mProductName[position]);
                doSpeak2(mProductName[position]);
                doShowSale();
            }
        });

    }

    /**
     * The server replies with the product's resulting quantity, shown in the toast line, e.g.
     * "(name = 2)". A reply that does not parse shows the network error toast instead.
     */
    private void doAddSaleItem(String fProductCode, String fQty, String fProductName) {
        String url = DefaultBaseUrl + "/Scripts/AddSaleItemTemp.php";

        List<NameValuePair> params = new ArrayList<NameValuePair>();

        params.add(new BasicNameValuePair("sDBF", DefaultDatabaseName));
        params.add(new BasicNameValuePair("sGroup", DefaultGroupName));
        params.add(new BasicNameValuePair("sDeviceID", DefaultDeviceID));
        params.add(new BasicNameValuePair("sProductCode", fProductCode));
        params.add(new BasicNameValuePair("sQty", fQty));

        txtToast.setText("");
        String resultServer = Utils.getHttpPost(url, params);
        String sQty = "";
        JSONObject jsonObj;
        try {
            jsonObj = new JSONObject(resultServer);
            sQty = jsonObj.getString("Qty");
            txtToast.setText("(" + fProductName + " = " + sQty + ")");
        } catch (JSONException e1) {
            e1.printStackTrace();
            Toast.makeText(this, getText(R.string.error_can_not_connect_to_network).toString(), Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Before API 5 the framework did not route Back to onBackPressed, so it is done by hand. From
     * API 5 on, the framework calls onBackPressed itself.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ECLAIR && keyCode == KeyEvent.KEYCODE_BACK
                && event.getRepeatCount() == 0) {
            onBackPressed();
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * super is never called, so Back only leaves after confirmation. Yes empties this device's
     * server cart and card list, opens MainMenu and finishes this activity.
     */
    @Override
    public void onBackPressed() {

        AlertDialog.Builder altBox = new AlertDialog.Builder(POS.this);
        altBox.setTitle(getText(R.string.confirm_exit));
        altBox.setPositiveButton(getText(R.string.action_yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int id) {

                txtToast.setText("");

                // REVERT SALE ITEM
                doDeleteSaleItem();

                // REMOVE CASH CARD
                doDeleteCashCard();

                // CASH ITEM LIST
                doGetCashBalance();

                Intent MainPage = new Intent(POS.this, MainMenu.class);
                startActivity(MainPage);
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
                finish();
            }
        });
        altBox.setNegativeButton(getText(R.string.action_no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int id) {

            }
        });
        altBox.show();
    }

    /**
     * Modal warning with a single OK button that only closes it.
     */
    protected void doMessageBox(String msg) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(POS.this);
        alertDialogBuilder.setTitle(getText(R.string.warning));
        alertDialogBuilder.setMessage(msg);
        alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int id) {

            }
        });
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Plays the rejection sound, with a new player per call released on completion.
     */
    protected void PlayPenDrop() {
        MediaPlayer mp = MediaPlayer.create(getApplicationContext(), R.raw.pen_lid_drop);
        mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            public void onCompletion(MediaPlayer player) {
                player.release();
            }
        });
        mp.start();
    }

    /**
     * Vibrates for 500 ms as feedback on toggles and saves.
     */
    private void doVibrator() {
        Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        v.vibrate(500);
    }

    /**
     * Handles the menu items. Printer and scanner settings open their selection screens. Reprint
     * needs a stored bill number and printer status "A". Refresh clears the product image cache
     * and redraws the grid. Help opens the server's POS help page.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_print_setting) {

            Intent intent = new Intent(this, PrinterSelect.class);
            intent.putExtra("sCallFrom", "POS");
            intent.putExtra("sPrinterID", rPrinterID);
            startActivity(intent);
        }

        if (item.getItemId() == R.id.action_scanner_setting) {
            Intent intent = new Intent(this, ScannerSelect.class);
            intent.putExtra("sCallFrom", "POS");
            intent.putExtra("sScanWith", rScanWith);
            startActivity(intent);
        }

        if (item.getItemId() == R.id.action_reprint) {
            if ( rDocNo.isEmpty() == false ) {
                if (strPrinterStatus.matches("A")) {
                    doPrint(rDocNo);
                }
            }
        }

        if (item.getItemId() == R.id.action_refresh) {
            adapter.imageLoader.clearCache();
            adapter.notifyDataSetChanged();
        }

        if (item.getItemId() == R.id.action_help) {
            String strPage = "http://" + DefaultServerName + "/" + DefaultAppRoot + "/Help/POS.html";
            System.out.println("rUrl=" + strPage);
            Intent help = new Intent(this, HelpCenter.class);
            help.putExtra("sUrl", strPage);
            startActivity(help);
        }


        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates the POS menu; returning true makes it show.
        getMenuInflater().inflate(R.menu.menu10110, menu);
        return true;
    }
}
