// Replacement for the robot's Bluetooth library, written from its callers over Android's own
// android.bluetooth API; the robot itself is not rebuilt. A frame, both ways, is one byte cmd,
// one byte len (0 to 255), then len bytes of param.
package com.ubtechinc.base;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.UUID;

public class BluetoothLib {

	public interface DeviceListener {
		String notifyCallBack(String mac);
		void onReceiveData(String mac, byte cmd, byte[] param, int len);
		void onDisConnected(String mac);
		void onConnectState(boolean connected, String mac);
	}

	private static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	private static final byte XT_CMD = 0x03;
	private static final long XT_PERIOD_MS = 3000;
	private static final BluetoothLib sInstance = new BluetoothLib();

	private DeviceListener mListener;
	private BluetoothAdapter mAdapter;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private Runnable mXT;
	private BluetoothSocket mConnecting;
	private BluetoothSocket mLink;
	private String mLinkMac;

	public static BluetoothLib getInstance() {
		return sInstance;
	}

	public boolean init(Context context, DeviceListener listener) {
		mListener = listener;
		mAdapter = BluetoothAdapter.getDefaultAdapter();
		if (mAdapter == null) {
			return false;
		}
		context.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent) {
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				mListener.notifyCallBack(device.getAddress());
			}
		}, new IntentFilter(BluetoothDevice.ACTION_FOUND));
		return true;
	}

	public void open() {
		mAdapter.enable();
	}

	public void close() {
		if (mAdapter != null) {
			mAdapter.disable();
		}
	}

	public boolean isOpen() {
		return mAdapter.isEnabled();
	}

	public void startScan() {
		mAdapter.startDiscovery();
	}

	public void stopScan() {
		mAdapter.cancelDiscovery();
	}

	public void onConnect(final String mac) {
		final BluetoothSocket socket;
		try {
			if (mAdapter == null) {
				throw new IOException("no Bluetooth on this phone");
			}
			socket = mAdapter.getRemoteDevice(mac).createRfcommSocketToServiceRecord(SERIAL_PORT);
		} catch (IOException | IllegalArgumentException e) {
			mListener.onConnectState(false, mac);
			return;
		}
		synchronized (this) {
			mConnecting = socket;
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				connectAndRead(socket, mac);
			}
		}).start();
	}

	private void connectAndRead(BluetoothSocket socket, String mac) {
		try {
			socket.connect();
		} catch (IOException e) {
			mListener.onConnectState(false, mac);
			return;
		}
		synchronized (this) {
			mConnecting = null;
			mLink = socket;
			mLinkMac = mac;
		}
		mListener.onConnectState(true, mac);
		try {
			DataInputStream in = new DataInputStream(socket.getInputStream());
			while (true) {
				byte cmd = in.readByte();
				int len = in.readUnsignedByte();
				byte[] param = new byte[len];
				in.readFully(param);
				mListener.onReceiveData(mac, cmd, param, len);
			}
		} catch (IOException e) {
			// The stream ended or the link broke.
		}
		if (dropLink(socket)) {
			mListener.onDisConnected(mac);
		}
	}

	/** Forgets the link if it is still the open one; false when disConect has already closed it. */
	private synchronized boolean dropLink(BluetoothSocket socket) {
		if (mLink != socket) {
			return false;
		}
		mLink = null;
		try {
			socket.close();
		} catch (IOException e) {
			// Already closed.
		}
		return true;
	}

	public void cancelConnect() {
		BluetoothSocket socket;
		synchronized (this) {
			socket = mConnecting;
			mConnecting = null;
		}
		if (socket != null) {
			try {
				socket.close();
			} catch (IOException e) {
				// connect() fails either way.
			}
		}
	}

	public void disConect() {
		BluetoothSocket socket = mLink;
		if (socket != null && dropLink(socket)) {
			mListener.onDisConnected(mLinkMac);
		}
	}

	public void sendData(String mac, byte cmd, byte[] param, int len) {
		BluetoothSocket socket;
		synchronized (this) {
			if (mLink == null || !mLinkMac.equals(mac)) {
				return;
			}
			socket = mLink;
		}
		byte[] frame = new byte[len + 2];
		frame[0] = cmd;
		frame[1] = (byte) len;
		System.arraycopy(param, 0, frame, 2, len);
		try {
			OutputStream out = socket.getOutputStream();
			out.write(frame);
			out.flush();
		} catch (IOException e) {
			// The read loop reports the broken link.
		}
	}

	public void SetSendXTState(final String mac, boolean state) {
		mHandler.removeCallbacks(mXT);
		mXT = null;
		if (state) {
			mXT = new Runnable() {
				@Override
				public void run() {
					sendData(mac, XT_CMD, new byte[0], 0);
					mHandler.postDelayed(this, XT_PERIOD_MS);
				}
			};
			mHandler.post(mXT);
		}
	}
}
