/*
 * Stand-in for the printer vendor SDK's DeviceListActivity (print.biz.command.sdk), written from its
 * callers: a plain list of the paired Bluetooth devices; the one tapped is returned to the caller
 * as EXTRA_DEVICE_ADDRESS with RESULT_OK (RESULT_CANCELED when left without a choice).
 */
package print.biz.command.sdk;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

public class DeviceListActivity extends Activity {
	public static final String EXTRA_DEVICE_ADDRESS = "device_address";

	private final List<String> addresses = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setResult(Activity.RESULT_CANCELED);

		List<String> labels = new ArrayList<String>();
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		try {
			if (adapter != null) {
				for (BluetoothDevice device : adapter.getBondedDevices()) {
					addresses.add(device.getAddress());
					labels.add(device.getName() + "\n" + device.getAddress());
				}
			}
		} catch (SecurityException e) {
			// no Bluetooth permission: the list stays empty
		}

		ListView list = new ListView(this);
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, labels));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				setResult(Activity.RESULT_OK, new Intent().putExtra(EXTRA_DEVICE_ADDRESS, addresses.get(position)));
				finish();
			}
		});
		setContentView(list);
	}
}
