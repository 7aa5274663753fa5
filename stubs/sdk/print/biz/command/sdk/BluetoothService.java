/*
 * Stand-in for the printer vendor SDK's BluetoothService (print.biz.command.sdk), written from its
 * callers (the Print*_BT screens). A device stand-in: no radio link is opened. connect() reports to
 * the caller's Handler what its handleMessage reads (connecting, the device name, connected), and
 * every byte written while connected is kept in order for tests: BluetoothService.written().
 */
package print.biz.command.sdk;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.ByteArrayOutputStream;

public class BluetoothService {
	public static final int STATE_NONE = 0;
	public static final int STATE_LISTEN = 1;
	public static final int STATE_CONNECTING = 2;
	public static final int STATE_CONNECTED = 3;

	// Message codes and data key the callers' handlers read (their MESSAGE_STATE_CHANGE,
	// MESSAGE_DEVICE_NAME and DEVICE_NAME).
	private static final int MESSAGE_STATE_CHANGE = 1;
	private static final int MESSAGE_DEVICE_NAME = 4;
	private static final String DEVICE_NAME = "device_name";

	private static final ByteArrayOutputStream received = new ByteArrayOutputStream();

	private final Handler mHandler;
	private int mState = STATE_NONE;

	public BluetoothService(Context context, Handler handler) {
		mHandler = handler;
	}

	public synchronized int getState() {
		return mState;
	}

	/** Connects to the printer at once; the handler hears connecting, the device name, then connected. */
	public synchronized void connect(BluetoothDevice device) {
		setState(STATE_CONNECTING);
		Message msg = mHandler.obtainMessage(MESSAGE_DEVICE_NAME);
		Bundle bundle = new Bundle();
		bundle.putString(DEVICE_NAME, deviceName(device));
		msg.setData(bundle);
		mHandler.sendMessage(msg);
		setState(STATE_CONNECTED);
	}

	/** Sends data to the printer; nothing is sent unless connected. */
	public synchronized void write(byte[] data) {
		if (mState != STATE_CONNECTED) return;
		synchronized (received) {
			received.write(data, 0, data.length);
		}
	}

	public synchronized void stop() {
		setState(STATE_NONE);
	}

	private void setState(int state) {
		mState = state;
		mHandler.obtainMessage(MESSAGE_STATE_CHANGE, state, -1).sendToTarget();
	}

	private static String deviceName(BluetoothDevice device) {
		try {
			if (device.getName() != null) return device.getName();
		} catch (SecurityException e) {
			// no BLUETOOTH_CONNECT permission: fall back to the address
		}
		return device.getAddress();
	}

	/** Every byte the printer has received, in order. */
	public static byte[] written() {
		synchronized (received) {
			return received.toByteArray();
		}
	}

	public static void clearWritten() {
		synchronized (received) {
			received.reset();
		}
	}
}
