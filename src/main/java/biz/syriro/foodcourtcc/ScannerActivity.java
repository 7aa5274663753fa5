/*
 * Scans a barcode or QR code with the camera and hands the result back through shared preferences
 * rather than through intent extras. On start it reads the caller's activity name from the
 * FoodCourtScanner preferences and clears any earlier code and type. On Android M and above it
 * asks for camera permission. The camera runs between onResume and onPause. When a code is
 * decoded, handleResult stores the text and format, launches the activity named by prfCallFrom,
 * and finishes.
 */
package biz.syriro.foodcourtcc;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.Toast;

import com.google.zxing.Result;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

public class ScannerActivity extends AppCompatActivity implements ZXingScannerView.ResultHandler {
    /**
     * Request code that onRequestPermissionsResult matches to recognise the camera request.
     */
    private static final int REQUEST_CAMERA = 1;

    private ZXingScannerView mScannerView;

    private String prfCallFrom;
    private String prfScanCode;
    private String prfScanType;
    private String rPackages;
    private SharedPreferences spfScannerInfo;
    private ProgressDialog progressDialog;
    private Intent goMain;
    /**
     * Set when the user refuses camera access, so that onResume stops asking again each time.
     */
    private boolean cameraDenied;

    /**
     * This is static, so all instances share it. The back-facing camera ID is what startCamera
     * receives.
     */
    private static int camId = Camera.CameraInfo.CAMERA_FACING_BACK;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);

        doInitial();

        // The scanner view is created even while permission is pending, so the layout exists. The
        // camera itself starts in onResume.
        mScannerView = new ZXingScannerView(this);
        setContentView(mScannerView);

        // Runtime permissions apply only from M. Below that, the camera permission is granted at
        // install.
        if((android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M))
        {
            if(!checkPermission())
            {
                requestPermission();
            }
        }
    }

    /**
     * Loads the caller name and resets the stored scan result, so the caller never reads a code
     * left over from an earlier scan.
     */
    private void doInitial() {
        spfScannerInfo = getSharedPreferences("FoodCourtScanner", MODE_PRIVATE);
        prfCallFrom = spfScannerInfo.getString("prfCallFrom", "");
        prfScanCode = spfScannerInfo.getString("prfScanCode", "");
        prfScanType = spfScannerInfo.getString("prfScanType", "");

        // The values just read are discarded. The caller sees empty strings until a scan
        // completes.
        prfScanCode = "";
        prfScanType = "";

        SharedPreferences.Editor editor = spfScannerInfo.edit();
        editor.putString("prfCallFrom", prfCallFrom);
        editor.putString("prfScanCode", prfScanCode);
        editor.putString("prfScanType", prfScanType);
        // commit writes synchronously, so the cleared values are stored before scanning begins.
        editor.commit();
    }

    private boolean checkPermission()
    {
        int result = ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.CAMERA);
        return (result == PackageManager.PERMISSION_GRANTED);
    }

    private void requestPermission() {
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA);
    }

    @SuppressLint("NewApi")
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode)
        {
            case REQUEST_CAMERA:
                // An empty result array comes from an interrupted request. It counts as neither
                // grant nor refusal, so cameraDenied stays false and onResume asks again.
                if (grantResults.length > 0)
                {
                    boolean cameraAccepted = grantResults[0] == PackageManager.PERMISSION_GRANTED;
                    if (cameraAccepted) {
                        Toast.makeText(getApplicationContext(), "Permission Granted, Now you can access camera", Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        Toast.makeText(getApplicationContext(), "Permission Denied, You cannot access and camera", Toast.LENGTH_LONG).show();
                        cameraDenied = true;

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                        {
                            // If the system says a rationale should be shown, a dialog is shown:
                            // OK asks for the permission once more, and Cancel only closes the
                            // dialog.
                            if (shouldShowRequestPermissionRationale(Manifest.permission.CAMERA))
                            {
                                showMessageOKCancel("You need to allow access to both the permissions", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                            requestPermissions(new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA);
                                        }
                                    }
                                });
                                return;
                            }
                        }
                    }
                }
                break;
        }
    }

    /**
     * Shows a message with OK running okListener and Cancel simply dismissing.
     */
    private void showMessageOKCancel(String message, DialogInterface.OnClickListener okListener) {
        new AlertDialog.Builder(ScannerActivity.this)
                .setMessage(message)
                .setPositiveButton("OK", okListener)
                .setNegativeButton("Cancel", null)
                .create()
                .show();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The camera is started on every resume once permission is held (before Android M it is
        // granted at install). The view is rebuilt if onDestroy cleared it. After a refusal the
        // permission is not asked again on each resume.
        if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M || checkPermission()) {
            if (mScannerView == null) {
                mScannerView = new ZXingScannerView(this);
                setContentView(mScannerView);
            }
            mScannerView.setResultHandler(this);
            mScannerView.startCamera(camId);
        } else if (!cameraDenied) {
            requestPermission();
        }
    }

    @Override
    public void onPause() {
        // Stopping the camera releases it while the activity is not in the foreground. onResume
        // starts it again.
        super.onPause();
        mScannerView.stopCamera();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the camera and drops the view. onResume rebuilds the view if it runs again.
        mScannerView.stopCamera();
        mScannerView = null;
    }

    @Override
    public void handleResult(com.google.zxing.Result rawResult) {
        Log.e("QRCodeScanner", rawResult.getText());
        Log.e("QRCodeType", rawResult.getBarcodeFormat().toString());

        prfScanCode = rawResult.getText();
        prfScanType = rawResult.getBarcodeFormat().toString();
        System.out.println("QRCodeScanner=" + prfScanCode);
        System.out.println("QRCodeType" + prfScanType);

        // prfCallFrom is written back unchanged along with the new code and type, and the called
        // activity reads them from the FoodCourtScanner preferences.
        SharedPreferences.Editor editor = spfScannerInfo.edit();
        editor.putString("prfCallFrom", prfCallFrom);
        editor.putString("prfScanCode", prfScanCode);
        editor.putString("prfScanType", prfScanType);
        editor.commit();

        // Return to the activity named by prfCallFrom
        rPackages = "biz.syriro.foodcourtcc.";
        goMain = null;
        // Hands orientation back to the user's setting before leaving.
        ScannerActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
        try {
            // prfCallFrom must be the simple name of a class in this package, for example
            // "MainActivity" resolves to "biz.syriro.foodcourtcc.MainActivity".
            String vString = rPackages + prfCallFrom;
            goMain = new Intent(ScannerActivity.this, Class.forName(vString));
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        // The caller is started as a new activity, and this scanner then finishes itself.
        startActivity(goMain);
        ScannerActivity.this.finish();
    }
}
