// Stand-in for the usb-serial library's reader: it reads a port and hands what it gets on.
package com.hoho.android.usbserial.util;

import com.hoho.android.usbserial.driver.UsbSerialPort;

import java.io.IOException;
import java.util.Arrays;

public class SerialInputOutputManager implements Runnable {

	public interface Listener {
		void onNewData(byte[] data);

		void onRunError(Exception e);

		/**
		 * The library's Listener has only onNewData and onRunError; this stub adds onDisconnect,
		 * called when read returns -1.
		 */
		void onDisconnect();
	}

	private final UsbSerialPort mPort;
	private final Listener mListener;
	private final int mReadTimeoutMillis;
	private volatile boolean mStopped;

	public SerialInputOutputManager(UsbSerialPort port, Listener listener, int readTimeoutMillis) {
		mPort = port;
		mListener = listener;
		mReadTimeoutMillis = readTimeoutMillis;
	}

	public void stop() {
		mStopped = true;
	}

	@Override
	public void run() {
		byte[] buffer = new byte[4096];
		try {
			while (!mStopped) {
				int n = mPort.read(buffer, mReadTimeoutMillis);
				if (n < 0) {
					mListener.onDisconnect();
					return;
				}
				if (n > 0)
					mListener.onNewData(Arrays.copyOf(buffer, n));
			}
		} catch (IOException e) {
			if (!mStopped)
				mListener.onRunError(e);
		}
	}
}
