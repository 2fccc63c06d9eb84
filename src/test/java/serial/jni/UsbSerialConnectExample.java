/*
 * Runs UsbSerialConnect against a capture file under Robolectric. A shadow UsbDevice is registered
 * with the file path as its name, a SerialPort decodes what is read, and a listener logs each
 * connection callback. onResume starts the connection, a one-second sleep lets data flow, then
 * onPause stops it, with all log output sent to standard output.
 */
package serial.jni;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.util.Log;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

/**
 * The app's part, run under Robolectric: attach a device whose bytes come from a capture file
 * (-Ddevice=PATH, by default stubs/device.bin), connect for about a second, then stop.
 * Run it with: mvn -q test -Dtest=UsbSerialConnectExample
 */
@RunWith(RobolectricTestRunner.class)
public class UsbSerialConnectExample {

	private final String TAG = UsbSerialConnectExample.class.getSimpleName();

	@Test
	public void run() throws InterruptedException {
		ShadowLog.stream = System.out;
		UsbManager usbManager = (UsbManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.USB_SERVICE);
		UsbDevice device = Shadow.newInstanceOf(UsbDevice.class);
		// The UsbSerialPort stub opens getDeviceName() as a file, so mName chooses which capture
		// is replayed.
		ReflectionHelpers.setField(device, "mName", System.getProperty("device", "stubs/device.bin"));
		// true grants permission; without it the stub's open throws AccessControlException.
		shadowOf(usbManager).addOrUpdateUsbDevice(device, true);

		UsbSerialConnect connect = new UsbSerialConnect(usbManager, new SerialPort(),
				new USBConnectionStateListener() {
					@Override
					public void OnUSBConnectStart() {
						Log.i(TAG, "OnUSBConnectStart");
					}

					@Override
					public void OnUSBConnectSuccess() {
						Log.i(TAG, "OnUSBConnectSuccess");
					}

					@Override
					public void OnUSBConnectFaild() {
						Log.i(TAG, "OnUSBConnectFaild");
					}

					@Override
					public void OnUSBConnectionError(int code) {
						Log.i(TAG, "OnUSBConnectionError " + code);
					}
				});
		connect.onResume();
		Thread.sleep(1000);
		connect.onPause();
	}
}
