// Stand-in for the usb-serial library's port and for the USB device itself: the device's name is
// the path of a file holding the bytes that the device sends, and writes to it are only logged.
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.AccessControlException;

public class UsbSerialPort {

	public static final int STOPBITS_1 = 1;
	public static final int PARITY_NONE = 0;

	private final String TAG = UsbSerialPort.class.getSimpleName();
	private final UsbDevice mDevice;
	private final File mFile;
	private volatile FileInputStream mInput;

	UsbSerialPort(UsbDevice device) {
		mDevice = device;
		mFile = new File(device.getDeviceName());
	}

	public void open(UsbManager usbManager) throws IOException {
		if (!usbManager.hasPermission(mDevice))
			throw new AccessControlException("No permission for " + mFile);
		if (mInput != null)
			throw new IOException("Already open");
		mInput = new FileInputStream(mFile);
	}

	public void setParameters(int baudRate, int dataBits, int stopBits, int parity) {
		Log.i(TAG, "setParameters " + baudRate + " " + dataBits + " " + stopBits + " " + parity);
	}

	public void write(byte[] src) throws IOException {
		if (mInput == null)
			throw new IOException("Not open");
		StringBuilder sb = new StringBuilder("write ");
		for (byte b : src)
			sb.append(String.format("%02X ", b));
		Log.i(TAG, sb.toString());
	}

	/**
	 * Returns the number of bytes read, 0 after waiting timeoutMillis when the device sends
	 * nothing, or -1 once the device is gone.
	 */
	public int read(byte[] buffer, int timeoutMillis) throws IOException {
		FileInputStream input = mInput;
		if (input == null)
			throw new IOException("Not open");
		if (!mFile.exists())
			return -1;
		int n = input.read(buffer);
		if (n > 0)
			return n;
		try {
			Thread.sleep(timeoutMillis);
		} catch (InterruptedException e) {
			throw new IOException(e);
		}
		return 0;
	}

	public void close() throws IOException {
		FileInputStream input = mInput;
		mInput = null;
		if (input != null)
			input.close();
	}
}
