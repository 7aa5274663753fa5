/*
 * Stand-in for the printer vendor SDK's WifiCommunication (com.zj.wfsdk), written from its callers
 * (the Print*_ET screens): a real TCP connection to a network printer. The outcome of initSocket is
 * sent to the caller's Handler as the message codes its handleMessage reads (0 connected,
 * 1 disconnected, 2 connection error).
 */
package com.zj.wfsdk;

import android.os.Handler;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.Socket;

public class WifiCommunication {
	public static final int WFPRINTER_CONNECTED = 0;
	public static final int WFPRINTER_DISCONNECTED = 1;
	public static final int WFPRINTER_CONNECTEDERR = 2;

	private static final String TAG = "WifiCommunication";
	private static final int CONNECT_TIMEOUT = 5000;

	private final Handler mHandler;
	private Socket socket;
	private OutputStream out;
	private InputStream in;

	public WifiCommunication(Handler handler) {
		mHandler = handler;
	}

	/** Connects to ip:port on a background thread, then tells the handler connected or error. */
	public void initSocket(final String ip, final int port) {
		new Thread() {
			@Override
			public void run() {
				Socket s = new Socket();
				try {
					if (ip == null || ip.length() == 0) throw new IOException("no printer address");
					s.connect(new InetSocketAddress(ip, port), CONNECT_TIMEOUT);
					synchronized (WifiCommunication.this) {
						socket = s;
						out = s.getOutputStream();
						in = s.getInputStream();
					}
					mHandler.sendEmptyMessage(WFPRINTER_CONNECTED);
				} catch (IOException e) {
					Log.w(TAG, "Connect " + ip + ":" + port + " failed: " + e.getMessage());
					try {
						s.close();
					} catch (IOException ignored) {
					}
					mHandler.sendEmptyMessage(WFPRINTER_CONNECTEDERR);
				}
			}
		}.start();
	}

	/** Sends data to the printer; nothing is sent before the connection is open. */
	public synchronized void sndByte(byte[] data) {
		if (out == null) return;
		try {
			out.write(data);
			out.flush();
		} catch (IOException e) {
			Log.w(TAG, "Send failed: " + e.getMessage());
		}
	}

	/** Sends text encoded in charsetName. */
	public void sendMsg(String text, String charsetName) {
		try {
			sndByte(text.getBytes(charsetName));
		} catch (UnsupportedEncodingException e) {
			Log.w(TAG, "Unknown charset " + charsetName);
		}
	}

	/** The next byte the printer sent (0-255), or -1 when none is waiting. */
	public synchronized int revByte() {
		if (in == null) return -1;
		try {
			return in.available() > 0 ? in.read() : -1;
		} catch (IOException e) {
			return -1;
		}
	}

	/** Closes the connection and tells the handler it is disconnected. */
	public synchronized void close() {
		if (socket == null) return;
		try {
			socket.close();
		} catch (IOException e) {
			Log.w(TAG, "Close failed: " + e.getMessage());
		}
		socket = null;
		out = null;
		in = null;
		mHandler.sendEmptyMessage(WFPRINTER_DISCONNECTED);
	}
}
