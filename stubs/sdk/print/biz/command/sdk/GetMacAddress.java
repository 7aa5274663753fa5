/*
 * Stand-in for the printer vendor SDK's GetMacAddress activity (print.biz.command.sdk), written from
 * its callers (the Print*_BT screens), which store the printer's MAC address in the "Bluetooth"
 * preferences (prfMacAddress) and start this for a result. A valid address is returned at once as
 * DeviceListActivity.EXTRA_DEVICE_ADDRESS; otherwise the user picks a paired device in
 * DeviceListActivity and that choice is returned.
 */
package print.biz.command.sdk;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Bundle;

import java.util.Locale;

public class GetMacAddress extends Activity {
	private static final int REQUEST_DEVICE = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String address = getSharedPreferences("Bluetooth", MODE_PRIVATE).getString("prfMacAddress", "").toUpperCase(Locale.US);
		if (BluetoothAdapter.checkBluetoothAddress(address)) {
			returnAddress(address);
		} else {
			startActivityForResult(new Intent(this, DeviceListActivity.class), REQUEST_DEVICE);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK && data != null) {
			returnAddress(data.getStringExtra(DeviceListActivity.EXTRA_DEVICE_ADDRESS));
		} else {
			setResult(Activity.RESULT_CANCELED);
			finish();
		}
	}

	private void returnAddress(String address) {
		setResult(Activity.RESULT_OK, new Intent().putExtra(DeviceListActivity.EXTRA_DEVICE_ADDRESS, address));
		finish();
	}
}
