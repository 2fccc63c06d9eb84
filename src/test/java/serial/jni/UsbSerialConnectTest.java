/*
 * Checks UsbSerialConnect end to end under Robolectric. Each test writes device bytes to a
 * temporary file, registers a shadow UsbDevice named by that path, and connects with a listener
 * that records callbacks in mCalls. Assertions compare those callbacks, the lines SerialPort
 * logged while decoding, and the writes logged by the UsbSerialPort stub; waitFor polls for
 * background results.
 */
package serial.jni;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class UsbSerialConnectTest {

	/**
	 * Pairs give (high << 7) | low, so 1,1 is 129 and 0x7F,0x7F is 16383.
	 */
	private static final String ECG_1 = "ECG [129, 2, 3, 4, 5, 6, 16383]";
	private static final String ECG_2 = "ECG [10, 20, 30, 40, 50, 60, 70]";

	@Rule
	public TemporaryFolder mFolder = new TemporaryFolder();

	private final UsbManager mUsbManager = (UsbManager) RuntimeEnvironment.getApplication()
			.getSystemService(Context.USB_SERVICE);
	/**
	 * Copy-on-write because callbacks such as Error 3 arrive on a background thread while the test
	 * reads the list.
	 */
	private final List<String> mCalls = new CopyOnWriteArrayList<>();
	private UsbSerialConnect mConnect;

	@After
	public void tearDown() {
		if (mConnect != null)
			mConnect.onPause();
	}

	/** Attaches a device whose bytes are those of the file, and connects it. */
	private File connect(boolean permission, int... bytes) throws Exception {
		File file = new File(mFolder.getRoot(), "device.bin");
		// With no bytes nothing is written, so a deleted file stays missing.
		if (bytes.length > 0) {
			byte[] data = new byte[bytes.length];
			for (int i = 0; i < bytes.length; i++)
				data[i] = (byte) bytes[i];
			Files.write(file.toPath(), data);
		}
		UsbDevice device = Shadow.newInstanceOf(UsbDevice.class);
		ReflectionHelpers.setField(device, "mName", file.getPath());
		shadowOf(mUsbManager).addOrUpdateUsbDevice(device, permission);
		connectAttached();
		return file;
	}

	private void connectAttached() {
		mConnect = new UsbSerialConnect(mUsbManager, new SerialPort(), new USBConnectionStateListener() {
			@Override
			public void OnUSBConnectStart() {
				mCalls.add("Start");
			}

			@Override
			public void OnUSBConnectSuccess() {
				mCalls.add("Success");
			}

			@Override
			public void OnUSBConnectFaild() {
				mCalls.add("Faild");
			}

			@Override
			public void OnUSBConnectionError(int code) {
				mCalls.add("Error " + code);
			}
		});
		mConnect.onResume();
	}

	private static List<String> logs(String tag) {
		List<String> messages = new ArrayList<>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag))
			messages.add(item.msg);
		return messages;
	}

	/** What SerialPort logged, less BGStart and the BGEnd of onResume, which can come in any order. */
	private static List<String> decoded() {
		List<String> messages = logs("SerialPort");
		messages.removeAll(Arrays.asList("BGStart", "BGEnd 0"));
		return messages;
	}

	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Up to 200 polls 50 ms apart, about ten seconds; the last assert fails the test on
		// timeout.
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++)
			Thread.sleep(50);
		assertTrue(condition.getAsBoolean());
	}

	private static byte[] parseHex(String hex) {
		// Splits on single spaces after trim; values above 0x7F wrap to negative bytes.
		String[] parts = hex.trim().split(" ");
		byte[] bytes = new byte[parts.length];
		for (int i = 0; i < parts.length; i++)
			bytes[i] = (byte) Integer.parseInt(parts[i], 16);
		return bytes;
	}

	@Test
	public void connectsReceivesAndStops() throws Exception {
		// A packet ends at the next header, so the final 0xA0 only closes the 0xB2 battery packet.
		connect(true, 0xCF, 1, 2, 3, 4, 5, 6, 7, 8, 0x11,
				0xA0, 1, 1, 0, 2, 0, 3, 0, 4, 0, 5, 0, 6, 0x7F, 0x7F,
				0xA5, 0, 10, 0, 20, 0, 30, 0, 40, 0, 50, 0, 60, 0, 70,
				0xB0, 1, 2, 0xB1, 5, 0xB2, 100, 0xA0);
		waitFor(() -> logs("SerialPort").contains("Battery 100"));
		mConnect.onPause();
		// onPause must end this reflectively read thread within the five-second join.
		Thread parser = ReflectionHelpers.getField(mConnect, "mDataProcess");
		parser.join(5000);
		assertFalse(parser.isAlive());

		assertEquals(Arrays.asList("Start", "Success"), mCalls);
		// Code takes the 0xCF payload 1..8 at 7 bits each, high first: 1<<49 | 2<<42 | ... | 8 is
		// 0x2081840a18388. Lead off 82 is (1 << 7) | 2 = 130; BGEnd 2 counts both ECG packets.
		assertEquals(Arrays.asList("Code 2081840a18388", ECG_1, ECG_2, "Lead off 82", "Pace 5",
				"Battery 100", "BGEnd 2"), decoded());

		List<String> writes = logs("UsbSerialPort");
		writes.removeIf(line -> !line.startsWith("write "));
		assertEquals(4, writes.size());
		assertEquals("write 90 00 ", writes.get(0));
		byte[] verify = parseHex(writes.get(1).substring(6));
		assertEquals(10, verify.length);
		assertEquals((byte) 0xBF, verify[0]);
		// The last byte of the 0xBF packet must be the low 7 bits of 0xBF plus its eight payload
		// bytes.
		int sum = 0xBF;
		for (int i = 1; i <= 8; i++) {
			assertTrue(verify[i] >= 0);
			sum += verify[i];
		}
		assertEquals(sum & 0x7F, verify[9]);
		assertEquals("write 90 01 ", writes.get(2));
		assertEquals("write 90 00 ", writes.get(3));
	}

	@Test
	public void dropsBrokenEcgPacketAndResynchronises() throws Exception {
		// The 0xA0 packet has five payload bytes before the 0xA1 header; only the 0xA5 packet
		// should decode, so BGEnd counts 1.
		connect(true, 0xA0, 1, 2, 3, 4, 5,
				0xA1, 0, 1, 0, 2, 0, 3, 0, 4, 0, 5, 0, 6, 0, 7,
				0xA5, 0, 10, 0, 20, 0, 30, 0, 40, 0, 50, 0, 60, 0, 70, 0xA0);
		waitFor(() -> logs("SerialPort").contains(ECG_2));
		mConnect.onPause();
		assertEquals(Arrays.asList(ECG_2, "BGEnd 1"), decoded());
	}

	@Test
	public void reportsConnectionFailures() throws Exception {
		// No device is attached yet, so only Faild is expected, without Start.
		connectAttached();
		assertEquals(Arrays.asList("Faild"), mCalls);

		mCalls.clear();
		File file = connect(false, 0xA0);
		assertEquals(Arrays.asList("Error 1"), mCalls);

		mCalls.clear();
		assertTrue(file.delete());
		// The file is gone, so opening the port fails and Error 2 is expected.
		connect(true);
		assertEquals(Arrays.asList("Error 2"), mCalls);

		mCalls.clear();
		connect(true, 0xA0, 1, 1, 0, 2, 0, 3, 0, 4, 0, 5, 0, 6, 0x7F, 0x7F, 0xA0);
		waitFor(() -> logs("SerialPort").contains(ECG_1));
		// Deleting the file makes the stub's read return -1, expected to give Error 3 and one
		// IOException call.
		assertTrue(file.delete());
		waitFor(() -> mCalls.contains("Error 3"));
		assertEquals(Arrays.asList("Start", "Success", "Error 3"), mCalls);
		assertEquals(1, logs("SerialPort").stream().filter("IOException"::equals).count());
	}

	@Test
	public void bytesToHexString() throws Exception {
		connectAttached();
		// Two uppercase hex digits and a space per byte; 0xFF prints as FF, not sign-extended.
		assertEquals("0A FF ", mConnect.bytesToHexString(new byte[] { 0x0A, (byte) 0xFF }));
	}

	@Test
	public void depackageRejectsHeaderByteInPayload() {
		SerialPort serial = new SerialPort();
		byte[] ecg = new byte[16];
		// 0x80 is negative as a byte, so the check over indices 1..14 returns 0.
		ecg[14] = (byte) 0x80;
		assertEquals(0, serial.BGPreEcgDepackage(ecg));
		assertEquals(0, serial.BGLeadDepackage(new byte[] { (byte) 0xB0, 1, (byte) 0x80, (byte) 0xA0 }));
		assertEquals(0, serial.BGPaceDepackage(new byte[] { (byte) 0xB1, (byte) 0x80, (byte) 0xA0 }));
		assertEquals(0, serial.BGBatteryDepackage(new byte[] { (byte) 0xB2, (byte) 0x80, (byte) 0xA0 }));
	}
}
