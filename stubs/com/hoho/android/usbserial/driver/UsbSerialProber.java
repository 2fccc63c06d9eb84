// Stand-in for the usb-serial library's prober, written for UsbSerialConnect's one call.
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

public class UsbSerialProber {

	/** A driver for the first attached device, or null when there is none. */
	public static UsbSerialDriver findFirstDevice(UsbManager usbManager) {
		for (UsbDevice device : usbManager.getDeviceList().values())
			return new UsbSerialDriver(device);
		return null;
	}
}
