// Stand-in for the usb-serial library's driver: a device with one port.
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;

public class UsbSerialDriver {

	private final UsbSerialPort mPort;

	UsbSerialDriver(UsbDevice device) {
		mPort = new UsbSerialPort(device);
	}

	/** The device's one port, index 0. */
	public UsbSerialPort getPort(int index) {
		return mPort;
	}
}
