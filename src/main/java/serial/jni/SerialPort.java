package serial.jni;

import android.util.Log;

import java.util.Arrays;
import java.util.Random;

/**
 * Depackages what UsbSerialConnect reads. Each array starts with a header byte (0x80 or more),
 * its payload bytes are below 0x80, and it ends with the next packet's header.
 */
public class SerialPort {
	// A byte of 0x80 or more is negative as a Java byte: where a payload byte is, it makes the
	// packet bad.

	private final String TAG = SerialPort.class.getSimpleName();
	private final Random mRandom = new Random();
	private final int[] mSamples = new int[7];
	private volatile int mEcgCount;

	public int BGPreEcgDepackage(byte[] data) {
		for (int i = 1; i <= 14; i++) {
			if (data[i] < 0)
				return 0;
		}
		for (int i = 0; i < 7; i++)
			mSamples[i] = (data[1 + 2 * i] << 7) | data[2 + 2 * i];
		return 7;
	}

	public void BGDataAdd() {
		mEcgCount++;
		Log.i(TAG, "ECG " + Arrays.toString(mSamples));
	}

	public int BGLeadDepackage(byte[] data) {
		if (data[1] < 0 || data[2] < 0)
			return 0;
		Log.i(TAG, "Lead off " + Integer.toHexString((data[1] << 7) | data[2]));
		return 1;
	}

	public int BGPaceDepackage(byte[] data) {
		if (data[1] < 0)
			return 0;
		Log.i(TAG, "Pace " + data[1]);
		return 1;
	}

	public int BGBatteryDepackage(byte[] data) {
		if (data[1] < 0)
			return 0;
		Log.i(TAG, "Battery " + data[1]);
		return 1;
	}

	/** Fills code with a new challenge, each byte 0 to 0x7F. */
	public void getCode(byte[] code) {
		for (int i = 0; i < code.length; i++)
			code[i] = (byte) mRandom.nextInt(0x80);
	}

	/** Takes the device's answer, 7 bits a byte, high first. */
	public void calcCode(byte[] code) {
		long value = 0;
		for (byte b : code)
			value = (value << 7) | b;
		Log.i(TAG, "Code " + Long.toHexString(value));
	}

	public void BGStart() {
		Log.i(TAG, "BGStart");
	}

	public void BGEnd() {
		Log.i(TAG, "BGEnd " + mEcgCount);
		mEcgCount = 0;
	}

	/** The link broke from below. */
	public void IOException() {
		Log.e(TAG, "IOException");
	}
}
