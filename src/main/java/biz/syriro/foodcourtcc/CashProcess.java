/*
 * Runs the cash desk for prepaid cards. It reads a card code from a keyboard-wedge field, the
 * in-app ScannerActivity or an external scan intent, asks the server for the card row and shows
 * its balance, expiry, type and refundability. The operator can then refill or refund the card
 * through a number-pad dialog. Every server exchange goes through Utils to scripts under
 * DefaultBaseUrl, and each reply is used at once inside the same UI callback. The lookup in
 * doCardInfo and doCheckCardType fills shared fields (the _str* values, fltBalanceAmount,
 * strError) that the refill and refund paths read. doClearCardInfo resets them. After a save the
 * activity prints a ticket, drives a customer-screen app or speaks amounts, depending on the
 * printer status, the device and the sound flag. doInitial must run before anything else, because
 * every listener uses the views and preferences it loads.
 */
package biz.syriro.foodcourtcc;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.speech.tts.TextToSpeech;
import android.speech.tts.TextToSpeech.OnInitListener;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.View.OnLongClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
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
 * Single-screen activity; all card state lives in its fields and lasts only until the next lookup
 * or clear.
 */
public class CashProcess extends AppCompatActivity {

	/**
	 * Settings loaded from shared preferences in doInitial. The __ fields are refilled from the
	 * server by doPrinterInfo before each print. rSoundCheck is "1" when speech is on and "0"
	 * otherwise, and it is persisted under prfSoundCheck.
	 */
	private String rSoundCheck, rSoundSwitch,
	  DefaultBaseUrl, DefaultDatabaseName, DefaultGroupName,
	  DefaultAppRoot, DefaultBaseVer, DefaultDeviceID,
	  DefaultServerName, DefaultServerType,
	  DefaultUserName, DefaultPassword, DefaultAvatar,
	  strPrinterStatus, rPrinterID, DefaultRemember,
	  __PrinterType, __Brand, __Model,__strPaperSize, 
	  __PrintName, __Description,
	  __PrintAddress, __MacAddress;
	
	/**
	 * ImgSoundCheck is the main screen's sound toggle. The other two are rebound to the number
	 * pad's sound image each time a refill or refund dialog opens.
	 */
	private ImageView ImgSoundCheck, ImgSoundSwitch21, ImgSoundSwitch22;
	
	private Runnable runnable;
	private Handler handler;
		  
	/**
	 * Shown while the close-round screen is being started from the options menu.
	 */
	private ProgressDialog progressDialog;
	/**
	 * FoodCourtCashFill preferences: the last saved document number (prfDocNo) and the sound flag
	 * (prfSoundCheck).
	 */
	private SharedPreferences spfCashFill;

	/**
	 * Bound in doInitial. txtBarCode and edtBarCode are both bound to the same cspEdtBarCode view.
	 */
	private TextView txtOwnerName, txtCardNo, txtBalance,
	    txtMessage, txtExpireDate, txtCardType, 
	    txtRefundable, txtBarCode, edtBarCode; 
	private ImageView ibtClear;
	/**
	 * The two save buttons are rebound from the number-pad layout every time a dialog is built, so
	 * they always refer to the dialog that is currently open.
	 */
	private ImageButton ibtCamScan, ibtCashFill, ibtCashRefund, ibtRevert, IbtRefillSave, IbtRefundSave ;
	/**
	 * Groups thousands and always shows two decimals, e.g. 1234.5 becomes "1,234.50". The integer
	 * part has no required digit, so 0.5 becomes ".50".
	 */
	DecimalFormat df = new DecimalFormat("#,###,###.00");
	/**
	 * Same pattern as df. These strings are padded by doZerosSuppress and sent to the
	 * customer-screen app.
	 */
	DecimalFormat df_9_999_999 = new DecimalFormat("#,###,###.00");
	/**
	 * strScanReady is "Y" only when doCheckScanner finds the scanner package. sysCurrencyType is
	 * appended to every spoken amount.
	 */
	private String strCardStatus, strScanReady, sysCurrencyType;
	/**
	 * Created by doInitSpeak only when sound is turned on, either at start or through the
	 * long-press toggle. result keeps the outcome of the last setLanguage call.
	 */
	private TextToSpeech toSpeech;
	int result;
	/**
	 * fltBalanceAmount is the balance of the card shown on screen; doCardInfo sets it and
	 * doClearCardInfo zeroes it. fltBalance is reset to zero on every lookup and clear.
	 */
	private float fltBalanceAmount, fltBalance = 0.0F;
	/**
	 * strError gates the refill and refund buttons: "Y" blocks them, and "N" is set only after a
	 * successful lookup that left no warning message. The _str fields copy the looked-up card row
	 * and are posted back to the server on refill.
	 */
	private String strError = "Y", _strCardTypeDesc, _strRefundable, 
		_strValueAdded, _strRegisterDate, _strExpireDate, _strAging, 
		_strPayCash, _strDescription, _strType,
	    _strdoCheckCamScanApp, _strOwnerName;

	/**
	 * Build.BRAND and Build.MODEL, compared against one device pair to decide whether the
	 * customer-screen app is driven.
	 */
	private String strBrand, strModel;
	/**
	 * Scanner preferences read once at creation. prfScanWith chooses the scan path in onScan, and
	 * a non-empty prfScanCode is consumed by doCameraScan.
	 */
	private String prfCallFrom, prfScanCode, prfScanType, prfScanWith;
	/**
	 * One SharedPreferences handle per preference file; each file is opened once in doInitial.
	 */
	private SharedPreferences spfServerInfo, spfUserInfo, spfScannerInfo,
			spfCustomerScreenInfo;
	/**
	 * Customer-screen values read at start; doWelcome writes this file back.
	 */
	private String prfActivity, prfValue1, prfValue2, prfValue3,
			prfValue4, prfValue5;		
	/**
	 * Rows parsed by the last doCardInfo call; the fields are copied from the last row.
	 */
	private ArrayList<HashMap<String, String>> arrList ;
			
	/**
	 * rDocNo is the last document saved here. It survives restarts through prfDocNo and drives the
	 * Reprint menu item.
	 */
	private String strDocNo = "", rDocNo = "";
	
    /**
     * Raw balance string of the last looked-up card, as the server sent it.
     */
    private String strBalanceNow = "0.0";
    private String strBalanceAmountNow = "0.0";

    /**
     * Request code for the external scan intent, matched in onActivityResult.
     */
    public static final int REQUEST_QR_SCAN	= 4;
 
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Utils.setStrictMode is called here and again inside doInitial.
		Utils.setStrictMode();
        // The layout must be set before doInitial, because doInitial looks up its views.
        setContentView(R.layout.cash_process);
		
		// Must come first: it loads the preferences, base URL and views that every call below
		// uses.
		doInitial();
		doRevert();
		// Depends on prfScanWith and prfScanCode, which doInitial has just read.
		onScan();
		onBarCodeScan();
		onBarCodeClear();
		onCashFill();
		onCashRefund();
		// Sets a listener on the same ibtRevert button as doRevert, replacing it; both go back to
		// the main menu.
		onCloseJob();
		onSoundCheck();
		// Paints the sound icon from the persisted flag.
		doSoundStatus();
	}
	
		
	@Override
	protected void onStart() {
        // Resets the customer screen to its welcome state every time this screen becomes visible
        // again.
        doWelcome();
		super.onStart();
	}
	 
 	
  	
	/**
	 * On API 23 and above, with a scan method other than "zXing", the camera button opens
	 * ScannerActivity and any waiting code is processed now. In every other case the button fires
	 * the external scan intent and the code comes back through onActivityResult.
	 */
	private void onScan(){  
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (prfScanWith.matches("zXing")){
				onCamScan();
			}else{ 
               onCameraScan(); 
			   doCameraScan();
			}
		}else {
            onCamScan();
        }
	}
	
    /**
     * The camera button starts ScannerActivity. The code is not returned as an activity result;
     * doCameraScan reads it from the FoodCourtScanner preferences when this activity is next
     * created.
     */
    private void onCameraScan() {
        ibtCamScan.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                try {
                    // Blanks any earlier code and records the caller before launching, so an old
                    // code is not processed a second time. commit writes synchronously, before the
                    // new activity starts.
                    SharedPreferences.Editor spfEd = spfScannerInfo.edit();
                    spfEd.putString("prfCallFrom", "CashProcess");
                    spfEd.putString("prfScanCode", "");
                    spfEd.putString("prfScanType", "");
                    spfEd.commit();

                    Intent intent = new Intent(CashProcess.this, ScannerActivity.class);
                    startActivity(intent);
                    overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
                } catch (Exception e) {
                    Toast.makeText(getBaseContext(),getText(R.string.system_require_scanner),
                            Toast.LENGTH_SHORT).show();
                }
            } });
		} 
		/**
		 * Handles a code waiting in the scanner preferences at creation. It runs the same lookup
		 * as the barcode field and then deletes the code.
		 */
		private void doCameraScan(){
			// Camera Scanner
			if (!prfScanCode.isEmpty()){
				if (!prfScanCode.isEmpty()){
					
                    txtCardNo.setText(prfScanCode);
                	// doCardInfo returns "Y" once at least one card row has been parsed.
                	if (doCardInfo(prfScanCode).matches("Y")){
                		doPlaySound();
                		// doPlaySound only attaches the listener; performClick then triggers it at
                		// once, so the balance is spoken when sound is on and the balance is above
                		// zero.
                		ImgSoundCheck.performClick();
                		
                		// doCheckCardType writes a message for expired cards and for promotional
                		// cards that still hold a balance. Only an empty message unlocks refill
                		// and refund.
                		if (txtMessage.getText().toString().isEmpty() == true){
              				 strError = "N";
              				 edtBarCode.setText("");
              				 
              			}else{
              				 edtBarCode.setText("");
              			}
               		}else {
                		doClearCardInfo();
                		strError = "Y";
                		edtBarCode.setText("");
                		PlayPenDrop();
                		
                	}
                	}
						
	                // The code is cleared whether or not the lookup succeeded, so recreating the
	                // activity does not look the same card up again.
	                prfScanCode ="";
	                prfScanType = "";
	                SharedPreferences.Editor spfEd = spfScannerInfo.edit();
	                spfEd.putString("prfScanCode", prfScanCode);
	                spfEd.putString("prfScanType", prfScanType);
	                spfEd.commit();
	
				}
		}

	 
 	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
 	private void doSoundStatus(){
		// Any stored value other than "1" is normalised to "0" and shown muted.
		if (this.rSoundCheck.matches("1")){
		    if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // setBackground needs API 16; the platform getDrawable needs API 21, so older
                // devices go through ContextCompat.
                ImgSoundCheck.setBackground(getDrawable(R.drawable.fc_sound_active));
            }else{
                ImgSoundCheck.setBackgroundDrawable(ContextCompat.getDrawable(this, R.drawable.fc_sound_active));
            }
		}else{
			this.rSoundCheck = "0";
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                ImgSoundCheck.setBackground(getDrawable(R.drawable.fc_sound_mute));
            }else{
                ImgSoundCheck.setBackgroundDrawable(ContextCompat.getDrawable(this, R.drawable.fc_sound_mute));
            }
		}
	}

 	
	/**
	 * A long press toggles speech and persists the choice. Each switch to on builds a new
	 * TextToSpeech, because none exists when the screen started muted.
	 */
	private void onSoundCheck() {
		ImgSoundCheck.setOnLongClickListener(
	             new OnLongClickListener() {
	             @Override
	             public boolean onLongClick(View view) {
					// The 500 ms vibration confirms the long press.
					doVibrator();

	            	if (rSoundCheck.matches("0")){
		            		doInitSpeak();
    	                 	rSoundCheck = "1";
    	                 	SharedPreferences.Editor spfEd = spfCashFill.edit();
    	 			        spfEd.putString("prfSoundCheck", rSoundCheck);
    	 			        spfEd.commit();
	            	}else{
	            		rSoundCheck = "0";
						SharedPreferences.Editor spfEd = spfCashFill.edit();
	 			        spfEd.putString("prfSoundCheck", rSoundCheck);
	 			        spfEd.commit();
		            	}
	            	// Repaints the icon from the new flag.
	            	doSoundStatus();
	            return true;
	            				}
	               });
	}

		
	/**
	 * Makes a short tap on the sound icon repeat the balance. The value is the raw float text,
	 * e.g. 150 is spoken as "150.0", not in df format.
	 */
	private void doPlaySound() {
	        	  
		    ImgSoundCheck.setOnClickListener(new OnClickListener() {
		       @Override
		       public void onClick(View view) {
		    	   	if (fltBalanceAmount  > 0){
		    	   		String strAmount = String.valueOf(fltBalanceAmount);
		    	   		doSpeak(getText(R.string.card_amount).toString() + strAmount );
		    	   		
		    	   	}
		       	} });
	        
	}


	/**
	 * Both this and doRevert send the revert button to onBackPressed.
	 */
	private void onCloseJob() {
        ibtRevert.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
    }


	/**
	 * Opens the store listing for the scanner package. The market: scheme throws when no store app
	 * can handle it, and that case shows a toast instead.
	 */
	private void doCheckCamScanApp() {
			try{
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setData(Uri.parse("market://details?id=com.google.zxing.client.android"));
                startActivity(intent);
            }catch (Exception e){
                Toast.makeText(getBaseContext(),"Install problem",
                        Toast.LENGTH_SHORT).show();
            }
			
	}

	private void doRevert() {
		ibtRevert.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
            	onBackPressed();     
         	} });
	}

    /**
     * Refill opens only after a lookup that set strError to "N".
     */
    private void onCashFill() {
        ibtCashFill.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
            	if (strError.matches("N")){
            		doEntryMoney();
            		
            	}
            } });
	}

    private void onCashRefund() {
        ibtCashRefund.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
            	if (strError.matches("N")){
            		// A refund also needs a positive balance and a refundable flag other than "0".
            		if (fltBalanceAmount > 0 && !_strRefundable.matches("0")){
            		  doRefundMoney();
            		}
            	}
            } });
	}
	
/**
 * Builds the refund number pad. The amount field is prefilled with the whole balance and disabled,
 * and no pad keys get listeners here, so the refund is always the full balance.
 */
private void doRefundMoney() {
		Dialog dialog;
		TextView EdtNumber;
		ImageButton ibtOnBackPress;
		
         // Docked bottom-right with no background dimming, so the card details stay readable. It
         // is not cancelable, so only the back button or a completed save closes it.
         dialog = new Dialog(this); 
         dialog.requestWindowFeature(Window.FEATURE_NO_TITLE); 
         dialog.setContentView(R.layout.number_pad);
         dialog.setCancelable(false);
         Window window = dialog.getWindow();
         WindowManager.LayoutParams wlp = window.getAttributes();
         wlp.gravity = Gravity.BOTTOM | Gravity.RIGHT;
         wlp.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
         window.setAttributes(wlp);
         dialog.show();
         
         // Back Button
         ibtOnBackPress = (ImageButton) dialog.findViewById(R.id.nbpIbtBack);
         ibtOnBackPress.setOnClickListener(new OnClickListener() {
	     public void onClick(View view) {
	    	 dialog.cancel();
         } });
         
         // Sound Status
         ImgSoundSwitch22 = (ImageView) dialog.findViewById(R.id.nbpImgSoundSwitch);
         if  (rSoundCheck.matches("0")){
 	        	if (rSoundCheck.matches("1")){

                     if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                         ImgSoundSwitch22.setBackground(getDrawable(R.drawable.fc_sound_active));
                     }else{
                         ImgSoundSwitch22.setBackgroundDrawable(ContextCompat.getDrawable(this, R.drawable.fc_sound_active));
                     }
 	        	}else{
 	        		rSoundCheck = "0";

                     if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                         ImgSoundSwitch22.setBackground(getDrawable(R.drawable.fc_sound_mute));
                     }else{
                         ImgSoundSwitch22.setBackgroundDrawable(ContextCompat.getDrawable(this, R.drawable.fc_sound_mute));
                     }
         		}         
        	  
         }
         
         // Save Button
         IbtRefundSave = (ImageButton) dialog.findViewById(R.id.nbpIbtSave);
         
         // Title
         TextView TxtTitle = (TextView) dialog.findViewById(R.id.nbpTxtTitle);
         // The same number_pad layout serves refill and refund; only the title and save icon
         // differ.
         TxtTitle.setText(getText(R.string.refund));
         
         EdtNumber = (TextView) dialog.findViewById(R.id.nbpEdtNumber);
         // Disabled so the prefilled full balance cannot be typed over.
         EdtNumber.setEnabled(false);
         dialog.getWindow().setSoftInputMode(
 			      WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
         TextView edtNumberView = (TextView) dialog.findViewById(R.id.nbpEdtNumber);
        
         EdtNumber.setText(String.valueOf(fltBalanceAmount));
         // Enter or D-pad center on the field acts like the save button.
         EdtNumber.setOnKeyListener(new OnKeyListener() {
             public boolean onKey(View v, int keyCode, KeyEvent event) {
               if ((event.getAction() == KeyEvent.ACTION_DOWN)
                 && ((keyCode == KeyEvent.KEYCODE_DPAD_CENTER)
                   || (keyCode == KeyEvent.KEYCODE_ENTER))) {
                 // perform your action here
                 IbtRefundSave.performClick();
                 return true;
               }
               return false;
             }
        });
         
         IbtRefundSave.setImageResource(R.mipmap.fc_cash_refund);
         IbtRefundSave.setOnClickListener(new OnClickListener() {
             public void onClick(View view) {
            	 // Float.valueOf parses the field text, e.g. "150.0"; a refund of zero is ignored.
            	 if (Float.valueOf(EdtNumber.getText().toString()) > 0){
           	  	    doConfirmRefund();
         	  	}
             }

            // Nothing is sent until the operator confirms. The negative button only closes the
            // alert and leaves the pad open.
            private void doConfirmRefund() {
 			 AlertDialog.Builder builder = new AlertDialog.Builder(CashProcess.this);
 		            builder.setTitle(getText(R.string.confirm_save));
 		            builder.setPositiveButton(getText(R.string.action_yes),
 		                 new DialogInterface.OnClickListener() {
 			
 		             public void onClick(DialogInterface dialogInterface, int id) {
 	                    final String sCardNo = txtCardNo.getText().toString();
 	                 	final float fltSalesAmount = Float.valueOf(EdtNumber.getText().toString());

 	                 	// Balance left after the refund, e.g. 150 minus 150 gives 0. It is shown
 	                 	// only on the customer screen.
 	                 	final float fltBalanceNow = fltBalanceAmount - fltSalesAmount;
 	                 	
 	                 	// Formatted and left-padded to 12 characters, e.g. 150 becomes "150.00"
 	                 	// preceded by six spaces.
 	                 	final String billAmount = doZerosSuppress(df_9_999_999.format(fltSalesAmount));
 	                 	final String balanceAmount = doZerosSuppress(df_9_999_999.format(fltBalanceAmount));
 	                 	final String balanceAmountNow = doZerosSuppress(df_9_999_999.format(fltBalanceNow));

 	                 	// Only on the one brand/model pair, and only when the customer-screen
 	                 	// package is installed, are the card number and amounts handed to it.
 	                 	if (strBrand.matches("alps") && strModel.matches("joyasz6580_we_l")
 	                 	        && getPackageManager().getLaunchIntentForPackage("biz.syriro.zkctool") != null){
 	     					Intent intent = getPackageManager().getLaunchIntentForPackage("biz.syriro.zkctool");
 	     					intent.putExtra("Activity", "FC-Show-Refund-Price");
		                	intent.putExtra("Value1", sCardNo);
		                	intent.putExtra("Value2", balanceAmount);
		                	intent.putExtra("Value3", billAmount);
		                	intent.putExtra("Value4", balanceAmountNow);
		                	intent.putExtra("Value5", "");
		                	startActivity(intent);

			         }

 	                	doVibrator();

 	                	final String strRefundAmount = EdtNumber.getText().toString();
		    			doSpeak(getText(R.string.cash_refund).toString() +
		    					strRefundAmount);
                        // Must run before the card number is cleared below, because doRefundTrans
                        // reads txtCardNo and fltBalanceAmount.
                        doRefundTrans();

                        txtCardNo.setText("");
                        // Clearing sets strError back to "Y", so another refund needs a fresh
                        // lookup.
                        doClearCardInfo();

                   	 	dialog.cancel();
             			}});
 			              	
 					builder.setNegativeButton(getText(R.string.action_no),
 					         new DialogInterface.OnClickListener() {
 						   public void onClick(DialogInterface dialog, int id) {
 				         }});

 		        builder.show();  		         
            }
         });

     }
        
    /**
     * Records a refund of the whole current balance. It first reserves a CRF document number, then
     * resets the card on the server and logs the transaction. Afterwards it prints or asks the
     * operator to close the customer display.
     */
    private void doRefundTrans() {
        final String cDocType = "CRF";
        final String cashID = txtCardNo.getText().toString();
        // The amount is the balance from the lookup, not the pad text; the two are equal because
        // the pad cannot be edited.
        final String amount = String.valueOf(fltBalanceAmount);


        final String docNo = doGetTransNo(cDocType);

        // doGetTransNo returns "" when the reply cannot be parsed, and that is treated as a broken
        // connection.
        if (!docNo.isEmpty()){
            if (doRefundCash(cDocType, docNo, cashID, amount)){

                // Persists the number so Reprint still finds it after a restart.
                SharedPreferences.Editor spfEd = spfCashFill.edit();
                spfEd.putString("prfDocNo", docNo);
                spfEd.commit();
                rDocNo = docNo;

                Toast.makeText(getBaseContext(), getText(R.string.cash_refund).toString()
                        + " = " + amount, Toast.LENGTH_SHORT).show();

                // Only printer status "A" prints; any other status shows a close dialog whose
                // button restores the welcome screen.
                if (strPrinterStatus.matches("A")){
                    doPrintRefundTicket(docNo);
                }else{
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(getText(R.string.customer_display));
                    builder.setCancelable(false);

                    builder.setPositiveButton(getText(R.string.action_close),
                            new Dialog.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    doWelcome();
                                }
                            });
                    builder.show();
                }

            }else{
                Toast.makeText(getBaseContext(), getText(R.string.can_not_save), Toast.LENGTH_SHORT).show();
            }
        }else{
            Utils.doNetworkBroken(this);
        }

    }
				              
 			  

 		 /**
 		  * The transaction line is written only after the card reset succeeds. The line's own
 		  * reply is not checked, so true means the reset succeeded.
 		  */
 		 private boolean doRefundCash(String cUpdatrType, String cDocNo, String cardID, String balanceAmount) {
 			if (!doRefundCashMaster(cardID, balanceAmount)) return false;

             doRefundCashTrans(cardID, balanceAmount, cUpdatrType, cDocNo);
 			return true;
 		 }

     
         /**
          * Posts a single line (item "1") with an empty bill number and a sale amount of "0"; the
          * refunded amount goes in sBalanceAmount.
          */
         private void doRefundCashTrans(String cashID, String balanceAmount, String cUpdateType,
 				String cRDocNo) {
 			String strURL = DefaultBaseUrl + "/Scripts/RefundCashTrans.php";
			String strItemNo = "1";
 			String strBillNo = "";
 			String tcash = "0";
 			
 			
	        List<NameValuePair> params = new ArrayList<NameValuePair>();
	        params.add(new BasicNameValuePair("sDBF", DefaultDatabaseName));
	        params.add(new BasicNameValuePair("sTrader", DefaultGroupName));
	        params.add(new BasicNameValuePair("sUpdateType", cUpdateType));
	        params.add(new BasicNameValuePair("sTransNo", cRDocNo));
			params.add(new BasicNameValuePair("sItemNo", strItemNo));
	        params.add(new BasicNameValuePair("sDocNo", strBillNo));
	        params.add(new BasicNameValuePair("sCashID", cashID));
	        params.add(new BasicNameValuePair("sBalanceAmount", balanceAmount));
	        params.add(new BasicNameValuePair("sSaleAmount", tcash));
	        params.add(new BasicNameValuePair("sUserID", DefaultUserName));
	        params.add(new BasicNameValuePair("sDeviceID", DefaultDeviceID));
 		 
 			String resultServer = Utils.getHttpPost(strURL, params);
 			System.out.println("resultServer="+ resultServer);
 			
 			 
 		}
 		
 		/**
 		 * Succeeds only when the reply text is exactly "1".
 		 */
 		private boolean doRefundCashMaster(String cardID, String balanceAmount) {
 			String strURL = DefaultBaseUrl + "/Scripts/ResetCard.php";
 			 			
			
			 List<NameValuePair> params = new ArrayList<NameValuePair>();
			 params.add(new BasicNameValuePair("sDBF", DefaultDatabaseName));
			 params.add(new BasicNameValuePair("sCashID",cardID));
			 params.add(new BasicNameValuePair("sAmount",balanceAmount));

			 String resultServer = Utils.getHttpPost(strURL, params);
			 System.out.println("resultServer="+ resultServer);
			 return resultServer.equals("1");
	   }
	
	/**
	 * Builds the refill number pad. Card types with a fixed package amount get a prefilled, locked
	 * pad. Other types get an empty pad the operator types into.
	 */
	private void doEntryMoney() {
		float fltAmount = Float.valueOf("0");

		final Dialog dialog;
		final TextView EdtNumber;
		ImageButton ibtOnBackPress;
		
		// A fixed refill is PayCash plus ValueAdded, e.g. 100 plus 20 gives 120.
		if (_strCardTypeDesc.matches("ReadyProCard")){
			fltAmount = Float.valueOf(_strPayCash) + Float.valueOf(_strValueAdded);

		}

		// ActiveProZero also moves its expiry to today plus Aging days and shows it.
		// doFillCashMaster later posts this new date.
		if (_strCardTypeDesc.matches("ActiveProZero")){
			fltAmount = Float.valueOf(_strPayCash) + Float.valueOf(_strValueAdded);
			_strExpireDate = Utils.addDayFromCurrentDate(Integer.valueOf(_strAging));
			txtExpireDate.setText(getText(R.string.expired_date) + " " + _strExpireDate);
			
		}
		
         dialog = new Dialog(this); 
         dialog.requestWindowFeature(Window.FEATURE_NO_TITLE); 
         dialog.setContentView(R.layout.number_pad);
         dialog.setCancelable(false);
         Window window = dialog.getWindow();
         WindowManager.LayoutParams wlp = window.getAttributes();
         wlp.gravity = Gravity.BOTTOM | Gravity.RIGHT;
         wlp.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
         window.setAttributes(wlp);
         dialog.show();
         
         // Sound Status
         ImgSoundSwitch21 = (ImageView) dialog.findViewById(R.id.nbpImgSoundSwitch);
         // The sound image is set here only while rSoundCheck is "0", and the mute picture is
         // used.
         if  (rSoundCheck.matches("0")){
        		if (rSoundCheck.matches("1")){
				    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
						ImgSoundSwitch21.setBackground(getDrawable(R.drawable.fc_sound_active));
					}else{
						ImgSoundSwitch21.setBackgroundDrawable(ContextCompat.getDrawable(this, R.drawable.fc_sound_active));
					}

        		}else{
        			rSoundCheck = "0";

				    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
						ImgSoundSwitch21.setBackground(getDrawable(R.drawable.fc_sound_mute));
					}else{
						ImgSoundSwitch21.setBackgroundDrawable(ContextCompat.getDrawable(this, R.drawable.fc_sound_mute));
					}

            }         
        	  
         }

         
         // TITLE
         TextView TxtTitle = (TextView) dialog.findViewById(R.id.nbpTxtTitle);
         // Same layout as the refund pad, titled as a refill.
         TxtTitle.setText(getText(R.string.refill));
         
         // BACK BUTTON
         ibtOnBackPress = (ImageButton) dialog.findViewById(R.id.nbpIbtBack);
         ibtOnBackPress.setOnClickListener(new OnClickListener() {
	     public void onClick(View view) {
	    	 dialog.cancel();
         } });

         IbtRefillSave = (ImageButton) dialog.findViewById(R.id.nbpIbtSave);
         EdtNumber = (TextView) dialog.findViewById(R.id.nbpEdtNumber);
         // Shows 0.0 for ordinary cards and the package total for the two fixed types, e.g.
         // "120.0".
         EdtNumber.setText(String.valueOf(fltAmount));
         dialog.getWindow().setSoftInputMode(
 			      WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
         // Enter or D-pad center on the field acts like the save button.
         EdtNumber.setOnKeyListener(new OnKeyListener() {
             public boolean onKey(View v, int keyCode, KeyEvent event) {
               if ((event.getAction() == KeyEvent.ACTION_DOWN)
                 && ((keyCode == KeyEvent.KEYCODE_DPAD_CENTER)
                   || (keyCode == KeyEvent.KEYCODE_ENTER))) {
                 // perform your action here
                 IbtRefillSave.performClick();
                 return true;
               }
               return false;
             }
        });

         // For types without a fixed amount, "C" resets the shared buffer to "0" and the field
         // shows it.
         if (_strCardTypeDesc.matches("ReadyProCard") || _strCardTypeDesc.matches("ActiveProZero")) {
         }else{
        	 appendNumber("C");
             EdtNumber.setText(strString);
         }


		// Syncs the shared key buffer with what is shown, so key presses continue from it: after
		// "0", pressing 5 gives "5".
		strString = EdtNumber.getText().toString();
		
		// Only ActiveProZero locks the field itself; ReadyProCard relies on its keys being
		// disabled below.
		if (_strCardTypeDesc.matches("ActiveProZero")){
			EdtNumber.setEnabled(false);
		}else{
			EdtNumber.setEnabled(true);
		}
		
        // Fixed-amount types get every key disabled, including clear and point, so the preset
        // cannot change.
        if (_strCardTypeDesc.matches("ReadyProCard") || _strCardTypeDesc.matches("ActiveProZero")){
        	
			Button BtnNumber1 = (Button) dialog.findViewById(R.id.nbpBut1);
	        BtnNumber1.setEnabled(false);

			Button BtnNumber2 = (Button) dialog.findViewById(R.id.nbpBut2);
	        BtnNumber2.setEnabled(false);
	        
			Button BtnNumber3 = (Button) dialog.findViewById(R.id.nbpBut3);
	        BtnNumber3.setEnabled(false);

			Button BtnNumber4 = (Button) dialog.findViewById(R.id.nbpBut4);
			BtnNumber4.setEnabled(false);

			Button BtnNumber5 = (Button) dialog.findViewById(R.id.nbpBut5);
			BtnNumber5.setEnabled(false);
	        
			Button BtnNumber6 = (Button) dialog.findViewById(R.id.nbpBut6);
			BtnNumber6.setEnabled(false);

			Button BtnNumber7 = (Button) dialog.findViewById(R.id.nbpBut7);
			BtnNumber7.setEnabled(false);
	        
			Button BtnNumber8 = (Button) dialog.findViewById(R.id.nbpBut8);
			BtnNumber8.setEnabled(false);

			Button BtnNumber9 = (Button) dialog.findViewById(R.id.nbpBut9);
			BtnNumber9.setEnabled(false);

			Button BtnNumberO = (Button) dialog.findViewById(R.id.nbpBut0);
			BtnNumberO.setEnabled(false);
	
			Button BtnNumberClear = (Button) dialog.findViewById(R.id.nbpButC);
			BtnNumberClear.setEnabled(false);
			
			Button BtnNumberPoint = (Button) dialog.findViewById(R.id.nbpButDot);
			BtnNumberPoint.setEnabled(false);
	        
	        }else{
				// Each key appends to strString through appendNumber and redraws the field from
				// it, e.g. 1 then 2 shows "12".
				Button BtnNumber1 = (Button) dialog.findViewById(R.id.nbpBut1);
				BtnNumber1.setOnClickListener(new OnClickListener() {
					public void onClick(View view) {
						appendNumber("1");
						EdtNumber.setText(strString);

					} });
		        
				Button BtnNumber2 = (Button) dialog.findViewById(R.id.nbpBut2);
				BtnNumber2.setOnClickListener(new OnClickListener() {
					public void onClick(View view) {
						appendNumber("2");
						EdtNumber.setText(strString);

					} });
		        
				Button BtnNumber3 = (Button) dialog.findViewById(R.id.nbpBut3);
				BtnNumber3.setOnClickListener(new OnClickListener() {
					public void onClick(View view) {
						appendNumber("3");
						EdtNumber.setText(strString);

					} });
		        
				Button BtnNumber4 = (Button) dialog.findViewById(R.id.nbpBut4);
				BtnNumber4.setOnClickListener(new OnClickListener() {
					public void onClick(View view) {
						appendNumber("4");
						EdtNumber.setText(strString);

					} });
		        
				Button BtnNumber5 = (Button) dialog.findViewById(R.id.nbpBut5);
				BtnNumber5.setOnClickListener(new OnClickListener() {
					public void onClick(View view) {
						appendNumber("5");
						EdtNumber.setText(strString);

					} });
		        
				Button BtnNumber6 = (Button) dialog.findViewById(R.id.nbpBut6);
				BtnNumber6.setOnClickListener(new OnClickListener() {
					public void onClick(View view) {
						appendNumber("6");
						EdtNumber.setText(strString);

					} });
		        
				Button BtnNumber7 = (Button) dialog.findViewById(R.id.nbpBut7);
				BtnNumber7.setOnClickListener(new OnClickListener() {
					public void onClick(View view) {
						appendNumber("7");
						EdtNumber.setText(strString);

					} });
		        
				Button BtnNumber8 = (Button) dialog.findViewById(R.id.nbpBut8);
				BtnNumber8.setOnClickListener(new OnClickListener() {
					public void onClick(View view) {
						appendNumber("8");
						EdtNumber.setText(strString);

					} });
		        
				Button BtnNumber9 = (Button) dialog.findViewById(R.id.nbpBut9);
				BtnNumber9.setOnClickListener(new OnClickListener() {
					public void onClick(View view) {
						appendNumber("9");
						EdtNumber.setText(strString);

					} });
		        
				Button BtnNumberO = (Button) dialog.findViewById(R.id.nbpBut0);
				BtnNumberO.setOnClickListener(new OnClickListener() {
					public void onClick(View view) {
						appendNumber("0");
						EdtNumber.setText(strString);

					} });
		        
				// Clear resets the buffer to "0".
				Button BtnNumberClear = (Button) dialog.findViewById(R.id.nbpButC);
				BtnNumberClear.setOnClickListener(new OnClickListener() {
					public void onClick(View view) {
						appendNumber("C");
						EdtNumber.setText(strString);

					} });
	        }
 
         
         // Accepts amounts above 0 and below 100000; other amounts are ignored without a message.
         // The local fltBalance hides the field of the same name.
         IbtRefillSave.setOnClickListener(new OnClickListener() {
        	
             public void onClick(View view) {
            	 	float fltBalance = Float.valueOf(EdtNumber.getText().toString());

            	 	if (fltBalance > 0.00F && fltBalance < 100000){
           	  	    	doConfirmRefill();
         	  	}
             }

          // Confirmation step; the negative button leaves the pad open.
          private void doConfirmRefill() {
   			 AlertDialog.Builder builder = new AlertDialog.Builder(CashProcess.this);
   		            builder.setTitle(getText(R.string.confirm_save));
   		                 builder.setPositiveButton(getText(R.string.action_yes),
   		                 new DialogInterface.OnClickListener() {
   			
   		             public void onClick(DialogInterface dialogInterface, int id) {
	                    final String sCardNo = txtCardNo.getText().toString();
	                 	final float fltSalesAmount = Float.valueOf(EdtNumber.getText().toString());

	                 	// Balance after refill, e.g. 30 plus 120 gives 150. It is used only for
	                 	// the customer screen and the spoken total.
	                 	final float fltBalanceNow = fltBalanceAmount + fltSalesAmount;
                        
	                 	final String billAmount = doZerosSuppress(df_9_999_999.format(fltSalesAmount));
	                 	final String balanceAmount = doZerosSuppress(df_9_999_999.format(fltBalanceAmount));
	                 	final String balanceAmountNow = doZerosSuppress(df_9_999_999.format(fltBalanceNow));

		    			// The field text, e.g. "120.0", is what is spoken, posted to the server
		    			// and shown in the toast.
		    			final String strRefillAmount = EdtNumber.getText().toString();
		    			doSpeak(getText(R.string.cash_refill).toString() + strRefillAmount );
	                	if (strBrand.matches("alps") && strModel.matches("joyasz6580_we_l")
	                	        && getPackageManager().getLaunchIntentForPackage("biz.syriro.zkctool") != null){
                			Intent intent = getPackageManager().getLaunchIntentForPackage("biz.syriro.zkctool");
                        	intent.putExtra("Activity", "FC-Show-Refill-Price");
                        	intent.putExtra("Value1", sCardNo);
                        	intent.putExtra("Value2", balanceAmount);
                        	intent.putExtra("Value3", billAmount);
                        	intent.putExtra("Value4", balanceAmountNow);
                        	intent.putExtra("Value5", "");
                        	startActivity(intent);

				        }

	                	doVibrator();

	                	// doSave must run before doClearCardInfo, because it posts the _str card
	                	// fields and fltBalanceAmount, which clearing resets.
	                	boolean saved = doSave(sCardNo, strRefillAmount);

                        txtCardNo.setText("");
                        doClearCardInfo();
                        // QUEUE_ADD queues the new balance after the refill announcement, which
                        // doSpeak queued with QUEUE_FLUSH. It is spoken only after a successful
                        // save with sound on.
                        if (saved && rSoundCheck.matches("1")){
                            toSpeech.speak(getText(R.string.balance_amount).toString() +
                                    balanceAmountNow + sysCurrencyType, TextToSpeech.QUEUE_ADD, null);
                        }
                 	    dialog.cancel();
             			}});

   				                  	     					                
   						builder.setNegativeButton(getText(R.string.action_no),
   						         new DialogInterface.OnClickListener() {
   							   public void onClick(DialogInterface dialog, int id) {
   					         }});

   			        builder.show();      
           }

          
         });

				 }
			 

// Left-pads the text with spaces to a width of 12 characters
private String doZerosSuppress(String myString){
	// A null input gives an empty string.
	if (myString == null){
		return "";
	}
	
	int strLenNow = 0;
	String strZero = "";
	int intLen = 0;

	// Inputs of 12 characters or more are returned unchanged, because the loop then runs zero
	// times; e.g. "1,234.50" (8 characters) gets 4 spaces in front.
	strLenNow = 12 - myString.length();
	for (intLen=0;intLen<strLenNow ;intLen++){
		strZero += " ";
	}

	
		myString = strZero + myString;

	return myString;
}
	

	private void doSoundStatus21() {
		if  (this.rSoundSwitch.matches("0")){
					if (this.rSoundSwitch.matches("1")){

						if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
							ImgSoundSwitch21.setBackground(getDrawable(R.drawable.fc_sound_active));
						}else{
							ImgSoundSwitch21.setBackgroundDrawable(ContextCompat.getDrawable(this, R.drawable.fc_sound_active));
						}
					}else{
						this.rSoundSwitch = "0";
						if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
							ImgSoundSwitch21.setBackground(getDrawable(R.drawable.fc_sound_mute));
						}else{
							ImgSoundSwitch21.setBackgroundDrawable(ContextCompat.getDrawable(this, R.drawable.fc_sound_mute));
						}
					}

			  }
	}
 	


 	private void doSoundStatus22() {
		if  (this.rSoundSwitch.matches("0")){
					if (this.rSoundSwitch.matches("1")){

						if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
							ImgSoundSwitch22.setBackground(getDrawable(R.drawable.fc_sound_active));
						}else{
							ImgSoundSwitch22.setBackgroundDrawable(ContextCompat.getDrawable(this, R.drawable.fc_sound_active));
						}
					}else{
						this.rSoundSwitch = "0";
						if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
							ImgSoundSwitch22.setBackground(getDrawable(R.drawable.fc_sound_mute));
						}else{
							ImgSoundSwitch22.setBackgroundDrawable(ContextCompat.getDrawable(this, R.drawable.fc_sound_mute));
						}
					}
			  }
	}

	
	/**
	 * Saves a refill of strRefillAmount for sCardNo. It reserves a CCF number for the transaction
	 * and a CBS number that goes into its sDocNo, updates the card, logs the line, then prints or
	 * shows the display dialog. Returns true only when both numbers were obtained and the card
	 * update replied "1".
	 */
	private boolean doSave(final String sCardNo, final String strRefillAmount) {
				// Save
		        final String cDocType = "CCF";
                final String cRDocType = "CBS";
             	final float fltBalanceNow = Float.valueOf(strRefillAmount);

                // Both numbers are fetched before either is checked, so each save makes two
                // GetDocNo calls.
                final String docNo = doGetTransNo(cDocType);
                final String rDocNo = doGetTransNo(cRDocType);

				if (!docNo.isEmpty() && !rDocNo.isEmpty()){    
                    if (doAddCashFill(cDocType, docNo, sCardNo, strRefillAmount, cRDocType, rDocNo)){

                        SharedPreferences.Editor spfEd = spfCashFill.edit();
                        spfEd.putString("prfDocNo", docNo);
                        spfEd.commit();
                        // this. is needed here: the local rDocNo above hides the field that
                        // Reprint reads.
                        this.rDocNo = docNo;

                        Toast.makeText(getBaseContext(), getText(R.string.cash_refill).toString()
                                + " = " + strRefillAmount, Toast.LENGTH_SHORT).show();
                        System.out.println("strPrinterStatus="+ strPrinterStatus);

                        // Status "A" prints. Otherwise only the customer-screen device shows a
                        // close dialog, which restores the welcome screen.
                        if (strPrinterStatus.matches("A")){
                            doPrintFillCashTicket(docNo);
                        }else{
                            if (strBrand.matches("alps") && strModel.matches("joyasz6580_we_l")){
                                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                                builder.setTitle(getText(R.string.customer_display));
                                builder.setCancelable(false);

                                builder.setPositiveButton(getText(R.string.action_close),
                                        new Dialog.OnClickListener() {
                                            public void onClick(DialogInterface dialog,
                                                                int which) {
                                                doWelcome();
                                            }
                                        });
                                builder.show();

                            }
                        }
                        return true;

				}else{
                        Toast.makeText(getBaseContext(), getText(R.string.can_not_save), Toast.LENGTH_SHORT).show();
				}
                }else{
                    Utils.doNetworkBroken(this);
                }
                return false;
		
}

    /**
     * Drives the customer-screen app back to its welcome page, only on the one brand/model pair
     * with that package installed. The state is stored in OACustomerScreen, and the app is
     * launched with empty values.
     */
    private void doWelcome() {
        System.out.println("Brand,Model = " + strBrand + " x " +  strModel);

        // Customer Screen
        if (strBrand.matches("alps") && strModel.matches("joyasz6580_we_l")
                && getPackageManager().getLaunchIntentForPackage("biz.syriro.zkctool") != null){
            SharedPreferences.Editor spfCsEd = spfCustomerScreenInfo.edit();
			spfCsEd.putString("prfActivity", "Welcome");
			spfCsEd.putString("prfValue1", "");
			spfCsEd.putString("prfValue2", "");
			spfCsEd.putString("prfValue3", "");
			spfCsEd.putString("prfValue4", "");
			spfCsEd.putString("prfValue5", "");
			spfCsEd.commit();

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
     * Reloads the printer details each time, then chooses the print activity: model "H5501" wins,
     * then printer type "3", then "4". Any other combination, including an empty reply, prints
     * nothing.
     */
    private void doPrintRefundTicket(String billNo) {
        doPrinterInfo();

		if (__Model.matches("H5501")) {
			Intent iPrint = new Intent(this, PrintRefund_H5501.class);
			iPrint.putExtra("sCallFrom", "CashProcess");
			iPrint.putExtra("sBillNo", billNo);
			iPrint.putExtra("sDevice", rPrinterID);
			System.out.println("rPrinterID="+ rPrinterID);
			startActivity(iPrint);
		} else {
			if (__PrinterType.matches("3")) {
				Intent iPrint = new Intent(this, PrintRefundCash_ET.class);
				iPrint.putExtra("sCallFrom", "CashProcess");
				iPrint.putExtra("sBillNo", billNo);
				iPrint.putExtra("sDevice", rPrinterID);
				System.out.println("rPrinterID=" + rPrinterID);
				startActivity(iPrint);
			} else {
				if (__PrinterType.matches("4")) {
					Intent iPrint = new Intent(this, PrintRefund_BT.class);
					iPrint.putExtra("sCallFrom", "CashProcess");
					iPrint.putExtra("sBillNo", billNo);
					iPrint.putExtra("sDevice", rPrinterID);
					System.out.println("rPrinterID="+ rPrinterID);
					startActivity(iPrint);
				}
			}
		}
    }


    /**
     * Same printer selection as doPrintRefundTicket, using the fill-cash print activities.
     */
    private void doPrintFillCashTicket(String billNo) {
		doPrinterInfo();

		if (__Model.matches("H5501")) {
			Intent iPrint = new Intent(this, PrintFillCash_H5501.class);
			iPrint.putExtra("sCallFrom", "CashProcess");
			iPrint.putExtra("sBillNo", billNo);
			iPrint.putExtra("sDevice", rPrinterID);
			System.out.println();
			startActivity(iPrint);

		}else {
			if (__PrinterType.matches("3")) {
				Intent iPrint = new Intent(this, PrintFillCash_ET.class);
				iPrint.putExtra("sCallFrom", "CashProcess");
				iPrint.putExtra("sBillNo", billNo);
				iPrint.putExtra("sDevice", rPrinterID);
				System.out.println();
				startActivity(iPrint);
			} else {
				if (__PrinterType.matches("4")) {
					Intent iPrint = new Intent(this, PrintFillCash_BT.class);
					iPrint.putExtra("sCallFrom", "CashProcess");
					iPrint.putExtra("sBillNo", billNo);
					iPrint.putExtra("sDevice", rPrinterID);
					System.out.println();
					startActivity(iPrint);
				}
			}
		}
	}

    /**
     * The transaction line is written only after the card update succeeds. Its own reply is
     * ignored, so true reflects the card update alone.
     */
    private boolean doAddCashFill(String cUpdatrType, String cDocNo, String cardID, String balanceAmount, String cRUpdatrType, String CRDocNo) {
		 if (!doFillCashMaster(cardID, balanceAmount)) return false;

        doFillCashTrans(cardID, balanceAmount, cUpdatrType, cDocNo, cRUpdatrType, CRDocNo);
		return true;
	}


	/**
	 * Posts the card profile from the last lookup, including any expiry that doEntryMoney or
	 * doCheckCardType recalculated, plus today's date. Succeeds only when the reply is exactly
	 * "1".
	 */
	private boolean doFillCashMaster(String cardID, String balanceAmount) {
		String _strCurrentDate = Utils.getCurrentDate();
        System.out.println("_strCurrentDate="+ _strCurrentDate);

		String strURL = DefaultBaseUrl + "/Scripts/FillCash.php";
		
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("sDBF", DefaultDatabaseName));
		params.add(new BasicNameValuePair("sCashID",cardID));
		params.add(new BasicNameValuePair("sAmount",balanceAmount));
		params.add(new BasicNameValuePair("sCardTypeDesc", _strCardTypeDesc));
		params.add(new BasicNameValuePair("sType",_strType));
        params.add(new BasicNameValuePair("sDescription",_strDescription));
		params.add(new BasicNameValuePair("sCurrentDate", _strCurrentDate));
        params.add(new BasicNameValuePair("sExpireDate",_strExpireDate));
		params.add(new BasicNameValuePair("sAging",_strAging));
		params.add(new BasicNameValuePair("sPayCash",_strPayCash));
		params.add(new BasicNameValuePair("sValueAdded",_strValueAdded));
		params.add(new BasicNameValuePair("sRefundable",_strRefundable));
		
		String resultServer = Utils.getHttpPost(strURL, params);
		System.out.println("resultServer="+ resultServer);
		return resultServer.equals("1");
  }
	
	
 
 /**
  * Logs one refill line: sBalanceAmount carries the balance before the refill (e.g. 30 gives
  * "30.0"), sSaleAmount the refill amount, and sDocNo the CBS number.
  */
 private void doFillCashTrans(String cardID, String balanceAmount, String cUpdateType, String cDocNo, String cRUpdateType,
			String CRDocNo) {
        String strBalanceAMT = String.valueOf(fltBalanceAmount);


        if (strBalanceAMT.isEmpty()){
            strBalanceAMT = "0";
        }

		String strURL = DefaultBaseUrl + "/Scripts/AddCashTrans.php";
		String strItemNo = "1";
		
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("sDBF", DefaultDatabaseName));
        params.add(new BasicNameValuePair("sTrader", DefaultGroupName));
        params.add(new BasicNameValuePair("sUpdateType", cUpdateType));
        params.add(new BasicNameValuePair("sTransNo", cDocNo));
		params.add(new BasicNameValuePair("sItemNo", strItemNo));
        params.add(new BasicNameValuePair("sDocNo", CRDocNo));
        params.add(new BasicNameValuePair("sCashID", cardID));
        params.add(new BasicNameValuePair("sBalanceAmount", strBalanceAMT));
        params.add(new BasicNameValuePair("sSaleAmount", balanceAmount));
        params.add(new BasicNameValuePair("sPayCash", _strPayCash));
        params.add(new BasicNameValuePair("sValueAdded", _strValueAdded));
        params.add(new BasicNameValuePair("sUserID", DefaultUserName));
		params.add(new BasicNameValuePair("sDeviceID", DefaultDeviceID));
 		 
		String resultServer = Utils.getHttpPost(strURL, params);
		System.out.println("resultServer="+ resultServer);
}

         /**
          * Asks the server for the next number of the given document type. Returns "" when the
          * reply is not a JSON object or lacks the FOUND or doc_no keys, because getString throws
          * on a missing key; callers treat "" as a network failure.
          */
         private String doGetTransNo(String strDocType) {
 			String DocNo = "";
 			
 			 String fTag = "FOUND";
 			 String strURL = DefaultBaseUrl + "/Scripts/GetDocNo.php";
 			 
 			 List<NameValuePair> params = new ArrayList<NameValuePair>();
 			 params.add(new BasicNameValuePair("sDBF", DefaultDatabaseName));
 			 params.add(new BasicNameValuePair("sTrader", DefaultGroupName));
 			 params.add(new BasicNameValuePair("sDocType", strDocType));
 			 
				
 			    String resultServer = Utils.getHttpPost(strURL, params);
 		        
 				//try  Parse JSON
 				try {
 					JSONObject objJson = new JSONObject(resultServer);
 					fTag = objJson.getString("FOUND");
 					DocNo = objJson.getString("doc_no");
 						
 					
 				} catch (JSONException e)
 				{
 					e.printStackTrace();
 				}
 			 
 			 
 				return DocNo;
				           
  }
	
	
	 /**
	  * Shared text buffer for the refill number pad. It is public and survives between dialogs,
	  * which is why doEntryMoney resets it when it opens.
	  */
	 public String strString = "";
	 /**
	  * "C" resets the buffer to "0". Any other key replaces a lone "0" and otherwise appends, e.g.
	  * "0" then 7 gives "7", then 5 gives "75".
	  */
	 void appendNumber(String number)
	  {

	    if (number == "C") {
            strString = "0";
        } else {
            if (strString.matches("0")){
                strString = number;
            }else{
                strString += number;
            }
        }

	  }
	 
	 
	 /**
	  * Removes the last character; an empty buffer stays empty.
	  */
	 void DeleteNumber()
	  {
	    int Length = strString.length();
	    if (Length > 0) {
            strString = strString.substring(0, Length - 1);
        } else {
            strString = "";
        }
  }

	 
 	/**
 	 * Before each scan, doCheckScanner opens the store page when the scanner package is missing.
 	 * The scan intent then goes through a chooser, and its result arrives in onActivityResult
 	 * under REQUEST_QR_SCAN.
 	 */
 	private void onCamScan() {   
 	    ibtCamScan.setOnClickListener(new OnClickListener() {
       public void onClick(View view) {
    	   
    	   doCheckScanner();

           try {
        	   Intent intent = new Intent("com.google.zxing.client.android.SCAN");
        	   startActivityForResult(Intent.createChooser(intent, "Scan with"), REQUEST_QR_SCAN);
           	} catch (Exception e) {
           		doCheckScanner();
        	   Toast.makeText(getBaseContext(),getText(R.string.system_require_scanner), 
   				Toast.LENGTH_SHORT).show();
           }
           
       } });
	}

 	
 	/**
 	 * Sets strScanReady to "Y" when the scanner package has a launch intent. Otherwise it shows a
 	 * toast and opens its store listing. Errors are only logged.
 	 */
 	private void doCheckScanner() {
		strScanReady = "N";
 		try{
            PackageManager pm = getPackageManager();
            Intent launchIntent = pm.getLaunchIntentForPackage(
                    "com.google.zxing.client.android");
            if (launchIntent != null){
 				strScanReady = "Y";

            }else {
                Toast.makeText(getBaseContext(), "Please Install Barcode Scanner",
                        Toast.LENGTH_SHORT).show();

                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setData(Uri.parse("market://details?id=com.google.zxing.client.android"));
                startActivity(intent);
            }
            
        }catch (Exception e){
            Log.e("tag", e.getMessage());
        }
	}
	
 
	/**
	 * Only successful results for REQUEST_QR_SCAN are handled. The code in SCAN_RESULT goes
	 * through the same lookup rules as the barcode field.
	 */
	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == REQUEST_QR_SCAN) {
            if (resultCode == RESULT_OK) {
              String contents = intent.getStringExtra("SCAN_RESULT");
            	// Locked first, so a failed lookup cannot leave the buttons unlocked from a
            	// previous card.
            	strError = "Y";
            	txtCardNo.setText(contents);
                if (doCardInfo(contents).matches("Y")){
            	   if (txtMessage.getText().toString().isEmpty()) strError = "N";
              	   edtBarCode.setText("");
            	}else {
            		strError = "Y";
            		edtBarCode.setText("");
            		PlayPenDrop();
					doClearCardInfo();
            	}
            	            	
            }
        }
    }
 
	/**
	 * Handles codes typed into the barcode field, for example by a scanner that ends each code
	 * with Enter. Only ACTION_DOWN is acted on, so each Enter triggers one lookup, and the Enter
	 * is consumed even when the field is empty.
	 */
	@SuppressWarnings("unused")
	private void onBarCodeScan(){
       edtBarCode.setOnKeyListener(new OnKeyListener()
        {
            public boolean onKey(View v, int keyCode, KeyEvent event)
            {
                if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                        (keyCode == KeyEvent.KEYCODE_ENTER))
                {
                	String barcode = edtBarCode.getText().toString();
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					// Hides the soft keyboard so it does not cover the card details.
					imm.hideSoftInputFromWindow(edtBarCode.getWindowToken(), 0);

                	if (!barcode.isEmpty()){
                		
                		txtCardNo.setText(barcode);
                		if (doCardInfo(barcode).matches("Y")){
                   			 if (txtMessage.getText().toString().isEmpty() == true){
                   				 strError = "N";
                   				 edtBarCode.setText("");
                   				 
                   			}else{
                   				 edtBarCode.setText("");
                   			}
                   		}else{
                   			
                   			
                   			 doClearCardInfo();
                			 strError = "Y";
                   			 edtBarCode.setText("");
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
	 * Clears the typed code, the card number and the card details; clearing also locks refill and
	 * refund.
	 */
	private void onBarCodeClear() {
		ibtClear.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                edtBarCode.setText("");
                txtCardNo.setText("");
                doClearCardInfo();
            	   
         	} });
	}
	
	/**
	 * Error sound. A new MediaPlayer is made for every call and released when it finishes playing.
	 */
	protected void PlayPenDrop() {
 	    final MediaPlayer mp = MediaPlayer.create(getApplicationContext(), R.raw.pen_lid_drop);
 	    mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
 	        public void onCompletion(MediaPlayer player) {
 	            player.release();
 	        }
 	    });
 	    mp.start();
 	}
	/**
	 * Vibrates for 500 ms as feedback for long presses and confirmed saves.
	 */
	private void doVibrator() {
            final Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
            long milliseconds =500;
            vibrator.vibrate(milliseconds);
    }
	
 /**
  * Looks up one card and fills the screen and the shared card fields. It returns "Y" once a row
  * has been parsed, and "N" for an empty array or a reply that is not a JSON array. Each row
  * overwrites the fields, so with several rows the last one wins.
  */
 private String doCardInfo(String strBarCode) {
		fltBalance = 0;
		// Starts from a cleared state, so a failed lookup never shows the previous card.
		doClearCardInfo();
		
		 String findCardStatus = "N";
		 String strExpireDate = "";
		 fltBalanceAmount = 0;
		 
		 String strURL = DefaultBaseUrl + "/Scripts/GetCardInfo.php";
		 
		 List<NameValuePair> params = new ArrayList<NameValuePair>();
		 params.add(new BasicNameValuePair("sDBF", DefaultDatabaseName));
		 params.add(new BasicNameValuePair("sCardID", strBarCode));


			int intDay=0;
			String _CardTypeDesc = "";
			float fltValueAdded = 0;

			String resultServer  = Utils.getJSONUrl(strURL, params);
		    
		    /****************** Start Parse Response JSON Data *************/
		    try {
		        JSONArray jsonObject = new JSONArray(resultServer);
		        arrList = new ArrayList<HashMap<String, String>>();
		
		        for (int i = 0; i < jsonObject.length(); i++) {
		            JSONObject obj = jsonObject.getJSONObject(i);
				 
				    HashMap<String, String> map = new HashMap<String, String>();
		
				    //Add child node to HashMap key & value
				    map.put("ccBalance", obj.getString("Balance"));
				    map.put("ccRegisterDate", obj.getString("RegisterDate"));
				    map.put("ccExpireDate", obj.getString("ExpireDate"));
				    map.put("ccType", obj.getString("Type"));
				    map.put("ccAging", obj.getString("Aging"));
				    map.put("ccRefundable", obj.getString("Refundable"));
				    map.put("ccDescription", obj.getString("Description"));
				    map.put("ccPayCash", obj.getString("PayCash"));
				    map.put("ccValueAdded", obj.getString("ValueAdded"));
					
				    arrList.add(map);

				    // Beep for each parsed row.
				    PlayBarCode();
				    fltValueAdded = Float.valueOf(this.arrList.get(i).get("ccValueAdded"));

				    fltBalanceAmount = Float.valueOf(this.arrList.get(i).get("ccBalance"));
				    String strBalance = df.format(fltBalanceAmount);
				    txtBalance.setText(strBalance);

                    strBalanceNow = this.arrList.get(i).get("ccBalance");

                    // A zero balance is not spoken.
                    if (fltBalanceAmount > 0){
				    	doSpeak(getText(R.string.card_amount).toString() + strBalance);
                    }
					_strDescription = this.arrList.get(i).get("ccDescription");
					_strType = this.arrList.get(i).get("ccType");
					_strRegisterDate = this.arrList.get(i).get("ccRegisterDate");
					_strExpireDate = this.arrList.get(i).get("ccExpireDate");
					_strAging = this.arrList.get(i).get("ccAging");
					_strPayCash = this.arrList.get(i).get("ccPayCash");
					_strValueAdded = this.arrList.get(i).get("ccValueAdded");
					_strRefundable = this.arrList.get(i).get("ccRefundable");
					
					strExpireDate = this.arrList.get(i).get("ccExpireDate");
					txtExpireDate.setText(getText(R.string.expired_date) + " " + this.arrList.get(i).get("ccExpireDate"));

                    txtCardType.setText(this.arrList.get(i).get("ccDescription"));

					String strRefundable;
					// Refundable "0" shows the non-refundable text; any other value shows the
					// refundable text.
					if (this.arrList.get(i).get("ccRefundable").matches("0")){
						strRefundable = getText(R.string.money_unrefundable).toString();
					}else{
						strRefundable = getText(R.string.money_refundable).toString();
					}

					txtRefundable.setText(strRefundable);

					// Integer.valueOf throws NumberFormatException, not JSONException, if Aging is
					// not a whole number; the catch below does not cover that.
					intDay =  Integer.valueOf(this.arrList.get(i).get("ccAging"));

				    findCardStatus = "Y";
				   
		        	}
		    } catch (JSONException e) {
		    	// On a parse error the screen is cleared again, but a "Y" from an earlier row is
		    	// still returned.
		    	doClearCardInfo();
		    	e.printStackTrace();
		
	    }
		// One day less than Aging is added to today for cards not yet activated, e.g. Aging 30
		// gives 29. With no rows the value becomes -1.
		intDay--;
		System.out.println("intDay=" + intDay);
		// Classification runs even when the lookup failed, and it resets txtMessage in either
		// case.
		_CardTypeDesc = doCheckCardType(strExpireDate, fltBalanceAmount, fltValueAdded, intDay);
		System.out.println("strCardtype=" + _CardTypeDesc);
		
		return findCardStatus;
	}

	 /**
	  * Speaks only when sound is on. QUEUE_FLUSH cuts off anything still being spoken, and the
	  * currency name is appended.
	  */
	 private void doSpeak(String mText) { 
		 if (rSoundCheck.matches("1")){
			 toSpeech.speak(mText + sysCurrencyType, TextToSpeech.QUEUE_FLUSH, null);
		 }
	 }
	 
	/**
	 * The engine starts asynchronously, and the language is set once it reports success. The UK
	 * locale is set and then replaced by Thai, so result keeps the Thai outcome.
	 */
	private void doInitSpeak() { 
			toSpeech = new TextToSpeech(this, new OnInitListener() {
	         @Override
	         public void onInit(int status) {
	            if (status == TextToSpeech.SUCCESS) {
	               result = toSpeech.setLanguage(Locale.UK);
	               result = toSpeech.setLanguage(new Locale("th"));
	
	            } else {
	               Toast.makeText(getApplicationContext(),
	                  "Feature not supported in your device",Toast.LENGTH_SHORT).show();
	         	}
			}
		});
	}
		
 
	/**
	 * Classifies the card. A real expiry date gives: a negative day count from Utils.getExpireDay
	 * means ExpiredCard; value added with a balance means ActiveProCard; value added without a
	 * balance means ActiveProZero; otherwise ActiveCard. The date "0000-00-00" gives ReadyProCard
	 * or ReadyCard, with the expiry set to today plus intDay. Only the expired and ActiveProCard
	 * cases write a message, and a message keeps refill locked.
	 */
	private String doCheckCardType(String strExpireDate, float fltBalanceAmount, float fltValueAdded, int intDay) {
		_strCardTypeDesc = "";
        txtMessage.setText("");
		 System.out.println("fltValueAdded="+ fltValueAdded);

        if (strExpireDate.matches("0000-00-00") == false){
			long Day = 0;
			
			Day = Utils.getExpireDay(strExpireDate);

			 System.out.println("strCardTypeDesc="+ _strCardTypeDesc + " Day=" + Day);
			
			if (Day < 0){
				_strCardTypeDesc = "ExpiredCard";
				txtMessage.setText("! " + getText(R.string.expired_card).toString() );
			} else if (fltValueAdded > 0){
				if (fltBalanceAmount > 0){
					_strCardTypeDesc = "ActiveProCard";
					txtMessage.setText("! " + getText(R.string.procard_not_refill).toString() );

				}else {
					_strCardTypeDesc = "ActiveProZero";
				}
			} else {
				_strCardTypeDesc = "ActiveCard";
			}
			} else {

				// fltBalance is zeroed at the start of doCardInfo, so a card with the zero date
				// always receives a new expiry here, e.g. Aging 30 gives today plus 29 days.
				if (fltBalance == 0)
				{
					if (fltValueAdded > 0){
						_strCardTypeDesc = "ReadyProCard";
						_strExpireDate = Utils.addDayFromCurrentDate(intDay);

                        txtExpireDate.setText(getText(R.string.expired_date) + " " + _strExpireDate);
                        System.out.println("_strExpireDate="+ _strExpireDate);
					}else{
						_strCardTypeDesc = "ReadyCard";
						_strExpireDate = Utils.addDayFromCurrentDate(intDay);

                        txtExpireDate.setText(getText(R.string.expired_date) + " " + _strExpireDate);
                        System.out.println("_strExpireDate="+ _strExpireDate);
					}
				}
			}
		return _strCardTypeDesc;
	}
	
	/**
	 * Loads the details of the printer chosen for this screen. All fields are blanked first, so a
	 * failed reply leaves empty strings, which match no print route.
	 */
	private void doPrinterInfo() {
        String strURL = DefaultBaseUrl + "/Scripts/GetFixPrint.php";

        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("sDBF", DefaultDatabaseName));
        params.add(new BasicNameValuePair("sDeviceID", rPrinterID));

        String resultServer  = Utils.getHttpPost(strURL, params);

        __PrinterType = "";
        __strPaperSize = "";
        __PrintName = "";
        __Description = "";
        __Brand = "";
        __Model = "";
        __PrintAddress = "";
        __MacAddress = "";

        //try  Parse JSON
        try {
            JSONObject objJson = new JSONObject(resultServer);
            __PrinterType = objJson.getString("PrinterType");
            __strPaperSize = objJson.getString("PaperSize");
            __PrintName = objJson.getString("PrintName");
            __Description = objJson.getString("Description");
            __Brand = objJson.getString("Brand");
            __Model = objJson.getString("Model");
            __PrintAddress = objJson.getString("PrintAddress");
            __MacAddress = objJson.getString("MacAddress");

        } catch (JSONException e) {
            e.printStackTrace();
        }
        System.out.println("****** rDevice=" + rPrinterID);
        // With no printer ID, the server is told this screen has no printer.
        if (rPrinterID.matches("")){
            doSetNonePrint();
        }


    }

	/**
	 * Reads the printer status and ID for this device and screen. Both are blanked before parsing,
	 * so a failed reply disables printing, since only status "A" prints.
	 */
	private void doGetDefaultPrinter() {
		String strURL = DefaultBaseUrl + "/Scripts/GetDefaultPrinter.php";
		
		 List<NameValuePair> params = new ArrayList<NameValuePair>();
		 params.add(new BasicNameValuePair("sDBF", DefaultDatabaseName));
		 params.add(new BasicNameValuePair("sGroup", DefaultGroupName));
		 params.add(new BasicNameValuePair("sDeviceID", DefaultDeviceID));
		 params.add(new BasicNameValuePair("sDocType", "CashProcess"));

        rPrinterID = "";
        strPrinterStatus = "";

		 String resultServer  = Utils.getHttpPost(strURL, params);

         //try  Parse JSON
		 try {
	            JSONObject objJson = new JSONObject(resultServer);
	            strPrinterStatus = objJson.getString("Status");
				rPrinterID = objJson.getString("PrinterID");
	            
	        } catch (JSONException e) {
	            e.printStackTrace();
	        }
		 System.out.println("****** rDevice="+ rPrinterID);
		 if (rPrinterID.matches("")){
			doSetNonePrint();
		}
        
		 
	}
	
    /**
     * Registers "no printer" for this device and screen; the reply is only logged.
     */
    private void doSetNonePrint() {
   		String strURL = DefaultBaseUrl + "/Scripts/SetNonePrint.php";
   		
   		 List<NameValuePair> params = new ArrayList<NameValuePair>();
   		 params.add(new BasicNameValuePair("sDBF", DefaultDatabaseName));
   		 params.add(new BasicNameValuePair("sDeviceID", DefaultDeviceID));
          params.add(new BasicNameValuePair("sDocType", "CashProcess"));
            
   		    String resultServer = Utils.getHttpPost(strURL, params);
            System.out.println("resultServer="+ resultServer);
   	}
	
	/**
	 * Resets the card views and state and locks refill and refund. txtCardNo and txtMessage are
	 * left for the caller.
	 */
	private void doClearCardInfo() {
		txtBalance.setText("");
		txtExpireDate.setText("");
		txtCardType.setText("");
		txtBalance.setText("");
		txtRefundable.setText("");
		
		fltBalanceAmount = 0;
		fltBalance = 0;
		strError = "Y";
	}
	
	/**
	 * Success beep, played for each parsed card row; the player is released when it finishes.
	 */
	protected void PlayBarCode() {
	    final MediaPlayer mp = MediaPlayer.create(getApplicationContext(), R.raw.barcode);
	    mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
	        public void onCompletion(MediaPlayer player) {
	            player.release();
	        }
	    });
	    mp.start();
	}
	
 	   private void doInitial() {
 		    
 		// Keeps the soft keyboard closed when the screen opens.
 		getWindow().setSoftInputMode(
 		  WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

 	    final ActionBar actionBar = getSupportActionBar();
 	    actionBar.setTitle(getText(R.string.app_name).toString());
 	    actionBar.setDisplayUseLogoEnabled(true);  
 	    
 	    actionBar.setDisplayShowHomeEnabled(true);  
 	    actionBar.setDisplayShowHomeEnabled(false);  
 	   actionBar.setHomeAsUpIndicator(R.mipmap.fc_tt_logo); 
 	    actionBar.setDisplayHomeAsUpEnabled(true);

 	    _strdoCheckCamScanApp = "com.google.zxing.client.android"; 
 	   strBrand =  Build.BRAND;
	   strModel =  Build.MODEL;
 	    
 	    // Server preferences
 		spfServerInfo = getSharedPreferences("FoodCourtServerPref", MODE_PRIVATE);
 		// The server name and database come from the login preferences, and empty defaults produce
 		// a base URL with an empty host.
 		DefaultServerType = spfServerInfo.getString("prfServerType", "C");
 		DefaultServerName = spfServerInfo.getString("prfServerName", ""); 
 		DefaultDatabaseName = spfServerInfo.getString("prfDatabaseName", "");
 		DefaultGroupName = spfServerInfo.getString("prfGroupName", "");
 		DefaultDeviceID = spfServerInfo.getString("prfDeviceID", "");  
 		sysCurrencyType = spfServerInfo.getString("prfCurrencyType", "");
 		
 	    // User preferences
 		spfUserInfo = getSharedPreferences("FoodCourtUserInfo", MODE_PRIVATE);
 		DefaultUserName = spfUserInfo.getString("prfUserName", "");
 		DefaultPassword = spfUserInfo.getString("prfPassword", ""); 
 		DefaultAvatar = spfUserInfo.getString("prfAvatar", ""); 
 		DefaultRemember = spfUserInfo.getString("prfRemember", "0");

 		spfCustomerScreenInfo = getSharedPreferences("OACustomerScreen", MODE_PRIVATE);
        prfActivity = spfCustomerScreenInfo.getString("prfActivity", "Welcome");
        prfValue1 = spfCustomerScreenInfo.getString("prfValue1", "");
        prfValue2 = spfCustomerScreenInfo.getString("prfValue2", "");
        prfValue3 = spfCustomerScreenInfo.getString("prfValue3", "");
        prfValue4 = spfCustomerScreenInfo.getString("prfValue4", "");
        prfValue5 = spfCustomerScreenInfo.getString("prfValue5", "");

 		// Get Default App Root and Base Version
 		DefaultAppRoot = getText(R.string.root).toString();
 		DefaultBaseVer = getText(R.string.base_version).toString();

 		// Scheme, server name, app root and base version joined by slashes. Every script path is
 		// appended to this.
 		DefaultBaseUrl = "http://" + DefaultServerName + "/" + 
 				DefaultAppRoot + "/" + DefaultBaseVer;
			 
		 // For Cash Flow
 		 spfCashFill = getSharedPreferences("FoodCourtCashFill", MODE_PRIVATE);
         rDocNo = spfCashFill.getString("prfDocNo", "");
         // Sound starts off unless it was switched on in an earlier session.
         rSoundCheck = spfCashFill.getString("prfSoundCheck", "0");
 		 
  		ImgSoundCheck = (ImageView) findViewById(R.id.cspImgSoundCheck);

  		// ZXing Scanner 
 		spfScannerInfo = getSharedPreferences("FoodCourtScanner", MODE_PRIVATE);
 		// prfScanWith defaults to "zXing", which makes onScan use the external scan intent.
 		prfCallFrom = spfScannerInfo.getString("prfCallFrom", "POS");
 		prfScanCode = spfScannerInfo.getString("prfScanCode", ""); 
 		prfScanType = spfScannerInfo.getString("prfScanType", "");  
 		prfScanWith = spfScannerInfo.getString("prfScanWith", "zXing");
		 
		Utils.setStrictMode();

 		txtOwnerName = (TextView) findViewById(R.id.cspTxtOwnerName);
		 
		ibtCamScan = (ImageButton) findViewById(R.id.cspButCamScan);
		txtCardNo = (TextView) findViewById(R.id.cspTxtCardNo);
		txtBarCode = (TextView) findViewById(R.id.cspEdtBarCode);
		txtBalance = (TextView) findViewById(R.id.cspTxtBalance);
		txtMessage = (TextView) findViewById(R.id.cspTxtMessage);
		txtExpireDate = (TextView) findViewById(R.id.cspTxtExpireDate);
		txtCardType = (TextView) findViewById(R.id.cspTxtCardType);
		ibtClear = (ImageView) findViewById(R.id.cspImvClear);
		ibtCashFill = (ImageButton) findViewById(R.id.cspButCashFill);
		ibtCashRefund = (ImageButton) findViewById(R.id.cspButCashRefund);
		ibtRevert = (ImageButton) findViewById(R.id.cspButRevert);
 		// Both TextView fields point at the same barcode view.
 		edtBarCode = (TextView) findViewById(R.id.cspEdtBarCode);
 		txtRefundable = (TextView) findViewById(R.id.cspTxtRefundable);
 		
		// Must run after the views are bound, because its error path calls doClearCardInfo on
		// them.
		doGetOwnerInfo();
		txtOwnerName.setText(_strOwnerName);

        // Loads the status that decides between printing and the customer-display dialog after
        // each save.
        doGetDefaultPrinter();
 		
 		// Speech is needed only when sound was left on; the long-press toggle creates it later
 		// otherwise.
 		if  (rSoundCheck.matches("1")){
			doInitSpeak();
		}
}

 	/**
 	 * Fetches the owner name shown in the header. With several rows the last name wins, and a
 	 * failed reply leaves it empty.
 	 */
 	private void doGetOwnerInfo(){
 		 String strURL = DefaultBaseUrl + "/Scripts/GetOwnerInfo.php";
 		 	
 		 List<NameValuePair> params = new ArrayList<NameValuePair>();
 		 params.add(new BasicNameValuePair("sDBF", DefaultDatabaseName));
 		 params.add(new BasicNameValuePair("sOwnerID", "1")); 

 		 _strOwnerName = "";

 		 String resultServer  = Utils.getJSONUrl(strURL, params);

 		    
 		 /****************** Start Parse Response JSON Data *************/
 		        
 		        try {
 					JSONArray jsonObject = new JSONArray(resultServer);
 					// Create New ArrayList
					ArrayList<HashMap<String, String>> arrList = new ArrayList<HashMap<String, String>>();

 					// Build Hash Map
					for (int i = 0; i < jsonObject.length(); i++) {

						JSONObject obj = jsonObject.getJSONObject(i);

						// Create Hash Map
						HashMap<String, String> map = new HashMap<String, String>();

						//Add child node to HashMap key & value
						map.put("owName", obj.getString("Name"));

						// Add Hash Map to Array List
						arrList.add(map);
						_strOwnerName = arrList.get(i).get("owName");

					}
					
 				} catch (JSONException e) {
 					doClearCardInfo();
 					e.printStackTrace();

 				}      
 	}

		
		/**
		 * Before ECLAIR, onBackPressed did not exist, so the back key calls it here; newer
		 * platforms call it themselves.
		 */
		@SuppressLint("NewApi")
	    @Override
	    public boolean onKeyDown(int keyCode, KeyEvent event) {
	        if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.ECLAIR)
	                && (keyCode == KeyEvent.KEYCODE_BACK)
	                && event.getRepeatCount() == 0) {
	            // Take care of calling this method on earlier versions of
	            // the platform where it doesn't exist.
	            onBackPressed();
	        }

	        return super.onKeyDown(keyCode, event);
	    }

	    /**
	     * Back always opens the main menu and finishes this screen, rather than returning to
	     * whatever screen was below.
	     */
	    @Override
        public void onBackPressed() {
	    	System.out.println("UserName=" + DefaultUserName);

	    	Intent iNewOrder = new Intent(this, MainMenu.class);
	        startActivity(iNewOrder);
			overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
			finish();

	        return;
	    }
		
		
	    /**
	     * Handles the action-bar menu. Each branch checks a different item, and the call falls
	     * through to the superclass.
	     */
	    @Override
	    public boolean onOptionsItemSelected(MenuItem item) {

	    	if (item.getItemId() == R.id.action_print_setting) {
				// The printer picker receives the current printer ID; the new choice is picked up
				// when doGetDefaultPrinter runs at the next creation.
				Intent intent = new Intent(this, PrinterSelect.class);
				intent.putExtra("sCallFrom", "CashProcess");
				intent.putExtra("sPrinterID", rPrinterID);
				startActivity(intent);
	    	}

	    	if (item.getItemId() == R.id.action_scanner_setting) {
	    		Intent intent = new Intent(this, ScannerSelect.class);
    			intent.putExtra("sCallFrom", "CashProcess");
	            intent.putExtra("sScanWith", prfScanWith);
	            startActivity(intent);
			}
	    	
	    	if (item.getItemId() == R.id.action_reprint) {
	    		// Reprints only when a document was saved and printing is active. The first three
	    		// characters choose the ticket, e.g. a number starting "CRF" reprints the refund
	    		// ticket.
	    		if (!rDocNo.isEmpty() && strPrinterStatus.matches("A")) {
	    		    String strType = rDocNo.substring(0,3);

					if (strType.matches("CCF")) {
						doPrintFillCashTicket(rDocNo);
					} else {
						if (strType.matches("CRF")) {
                            doPrintRefundTicket(rDocNo);
						}
					}
			 	}
	    	}
	    	
	    	if (item.getItemId() == R.id.action_close_round) {
	    		// Keeps the orientation fixed while the close-round screen is being started behind
	    		// the progress dialog.
	    		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_BEHIND);  
	    		progressDialog = ProgressDialog.show(this, "", getText(R.string.loading_wait));
				new Thread()
				{
					public void run()
					{
						try{
								Intent iCloseJob = new Intent(CashProcess.this, CloseJobProcess.class);
 		    			        iCloseJob.putExtra("sCallFrom","CashProcess");
 		    			        startActivity(iCloseJob);
 		    			       	overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
							}
							catch (Exception e)
							{
								Log.e("tag", e.getMessage());
							}
						progressDialog.dismiss();
					}
				}.start();
	    	}
	    	
	    	if (item.getItemId() == R.id.action_help){
    		    // The help page sits under the app root on the same server, not under the base
    		    // version path.
    		    String rUrl = "http://" + DefaultServerName + "/" +
    			          DefaultAppRoot + "/Help/CashProcess.html";
                System.out.println("rUrl="+ rUrl);

                Intent intent = new Intent(CashProcess.this, HelpCenter.class);
                intent.putExtra("sUrl", rUrl);
                startActivity(intent);
	    	}					    	
	         return super.onOptionsItemSelected(item);
	    }
	    
	    @Override
	    public boolean onCreateOptionsMenu(Menu menu) {
	        // Inflate the menu; this adds items to the action bar if it is present.
	        getMenuInflater().inflate(R.menu.menu10120, menu);
	        // true shows the inflated menu.
	        return true;
	    }
		

}
