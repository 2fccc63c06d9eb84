/*
 * Drives a USB serial device through a session and decodes the byte stream it returns. onResume
 * opens port 0 of the first probed device at 230400 baud 8N1, sends STOP, then a verify command,
 * and restarts reading. Incoming bytes are queued by the SerialInputOutputManager listener on a
 * single-thread executor. A separate DataProcessing thread drains that queue into packets and
 * hands them to SerialPort. The volatile iRead flag ties the two together: stopIoManager clears it
 * to end parsing, and startIoManager sets it before the parser starts.
 */
package serial.jni;

import android.hardware.usb.UsbManager;
import android.util.Log;

import com.hoho.android.usbserial.driver.UsbSerialDriver;
import com.hoho.android.usbserial.driver.UsbSerialPort;
import com.hoho.android.usbserial.driver.UsbSerialProber;
import com.hoho.android.usbserial.util.SerialInputOutputManager;

import java.io.IOException;
import java.security.AccessControlException;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class UsbSerialConnect {
	
	/**
	 * Static, so it is shared by every instance; set only by the constructor and cleared on setup
	 * failure or onPause.
	 */
	private static UsbSerialPort sPort = null;
	private final ExecutorService mExecutor;
	private SerialInputOutputManager mSerialIoManager;
	private volatile Boolean iRead;

	private UsbManager mUsbManager;
	private USBConnectionStateListener mConnecStateListener;
	
	private boolean IsJniIOE;// Android发送IO异常
	private SerialPort mSerialPort;
	//Cmd
	private final byte[] cmd_STOP = { (byte)0x90, 0x00 };
	private final byte[] cmd_START = {(byte) 0x90,0x01};
	/**
	 * Layout is 0xbf at index 0, an 8-byte code at 1..8 and a checksum at 9; sendVerify fills
	 * indexes 1..9 before each send.
	 */
	private byte[] cmd_VERIFY = new byte[10];{
		cmd_VERIFY[0]= (byte)0xbf;
	}
	
	private final String TAG = UsbSerialConnect.class.getSimpleName();
	// 缓存请求的数据
	private ConcurrentLinkedQueue<Byte> mEcgQueue;

	public UsbSerialConnect(UsbManager usbManager ,SerialPort serial,USBConnectionStateListener listener) {
		mExecutor = Executors
				.newSingleThreadExecutor();
		mUsbManager = usbManager;
		// Only port 0 of the first device found is used. sPort is static, so when no device is
		// found it keeps any earlier value.
		UsbSerialDriver driver = UsbSerialProber.findFirstDevice(mUsbManager);
		if (driver != null){
		sPort = driver.getPort(0);
		}
		mSerialPort = serial;
		mConnecStateListener=listener;
		IsJniIOE = true;
	}

	/**
	 * Listener error codes used here are 1 for AccessControlException and 2 for an IOException
	 * during setup; the run-time codes are 0 and 3.
	 */
	public void onResume() {
		Log.e(TAG, "Resumed, sPort=" + sPort);
		if (sPort == null) {
			mConnecStateListener.OnUSBConnectFaild();
			return;
		} else {
			// A fresh queue per resume means bytes left from an earlier session are never parsed.
			mEcgQueue = new ConcurrentLinkedQueue<Byte>();
			try {
				sPort.open(mUsbManager);
				sPort.setParameters(230400, 8, UsbSerialPort.STOPBITS_1,
						UsbSerialPort.PARITY_NONE);
				sPort.write(cmd_STOP);
				try {
					Thread.sleep(400L);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				Log.e("Code","sendVerify()");
				sendVerify();
				Log.e("Code","sendVerify() end");
			} catch (IOException e) {
				Log.e(TAG, "Error setting up device: " + e.getMessage(), e);
				mConnecStateListener.OnUSBConnectionError(2);
				try {
					sPort.close();
				} catch (IOException e2) {
					// Ignore.
				}
				// Once cleared, a later onResume on this instance reports OnUSBConnectFaild,
				// because only the constructor probes for a device.
				sPort = null;
				return;
			} catch (AccessControlException e1) {
				mConnecStateListener.OnUSBConnectionError(1);
				Log.e(TAG, "Error AccessControlException: " + e1.getMessage());
				sPort = null;
				return;
			}
		}

		onDeviceStateChange();
	}

	public void onPause() {
		// Reading stops before STOP is written and the port closes. The static sPort is cleared
		// so a later onResume can reopen it.
		stopIoManager();
		if (sPort != null) {
			try {
				sPort.write(cmd_STOP);
				sPort.close();
			} catch (IOException e) {
				// Ignore.
			}
			sPort = null;
		}
	}

	/**
	 * Clearing iRead makes a running parser leave its loop, and read() zero-fills what is missing;
	 * BGEnd runs even when no manager was active.
	 */
	private void stopIoManager() {
		if (mSerialIoManager != null) {
			Log.i(TAG, "Stopping io manager ..");
			mSerialIoManager.stop();
			mSerialIoManager = null;
		}
		iRead = false;
		
		mSerialPort.BGEnd();
		
	}

	/**
	 * The manager is submitted first so onNewData fills the queue; iRead is set before the parser
	 * starts, or run() would exit at once; START is written only after the parser is running.
	 */
	private void startIoManager() {
		mConnecStateListener.OnUSBConnectStart();
		if (sPort != null) {
			Log.i(TAG, "Starting io manager ..");
			mSerialIoManager = new SerialInputOutputManager(sPort, mListener,5);
			mExecutor.submit(mSerialIoManager);
		}else{
			mConnecStateListener.OnUSBConnectFaild();
		}
		mConnecStateListener.OnUSBConnectSuccess();
		
		iRead = true;
		mDataProcess = new DataProcessing(mEcgQueue);
		mDataProcess.start();
		try {
			sPort.write(cmd_START);
		} catch (IOException e) {
			e.printStackTrace();
		}
		mSerialPort.BGStart();
	}

	/**
	 * Stopping first ensures any earlier manager is stopped and nulled before a new one replaces
	 * it.
	 */
	private void onDeviceStateChange() {
		stopIoManager();
		startIoManager();
	}

	private DataProcessing mDataProcess = null;

	// 统一处理请求的数据。
	private class DataProcessing extends Thread {
		private ConcurrentLinkedQueue<Byte> mDataQueue = null;
		
		/**
		 * Holds one packet with its header at index 0; 16 bytes fits the longest, an ECG packet.
		 */
		private byte[] rawdata = new byte[16];

		/**
		 * True when rawdata[0] already holds the next header, taken as the last byte of the
		 * previous packet, so no new header byte is read.
		 */
		private boolean bheader = false;

		private byte REC_ECGHEAD = (byte) 0xa0;
		private byte REC_OFFHEAD = (byte) 0xb0;
		private byte REC_PACEHEAD = (byte) 0xb1;
		private byte REC_BATTERY = (byte)0xb2;
		private byte REC_VERIFY = (byte)0xcf;

		public DataProcessing(ConcurrentLinkedQueue<Byte> queue) {
			mDataQueue = queue;
		}

		@Override
		public void run() {
			// Headers have the high bit set and payload bytes are below 0x80. Each packet is read
			// together with the following header; if that byte is below 0x80 the stream is out of
			// step and the loop hunts byte by byte again.
			while (iRead) {
				if(!bheader){
					read(rawdata, 0, 1);
					
					if ((rawdata[0]&0xf0) < 0x80) 
						continue;

					// A 0xee byte makes one following byte get discarded before the next hunt.
					if((rawdata[0]&0xff) == 0xee){
						read(rawdata, 0, 1);
						continue;
					}
				}
				
				// ECG matches any header 0xa0..0xaf. Example: header 0xa3, 15 more bytes are read;
				// rawdata[15]=0x05 drops the packet, while 0xb0 sends it to BGPreEcgDepackage and,
				// on a nonzero result, becomes rawdata[0] for the lead-off branch.
				if ((rawdata[0]&0xf0) == (REC_ECGHEAD&0xf0)){
					// 获取心电剩余的15字节
					read(rawdata, 1, 15);
					if ((rawdata[15] & 0xFF) < 0x80) {
						bheader = false;
						continue;
					} else {
						// 心电数据解析
						int n = mSerialPort.BGPreEcgDepackage(rawdata);
						// A zero result counts as rejected and forces a fresh header hunt.
						if (n != 0) {
							rawdata[0] = rawdata[15];
							bheader = true;
							
							mSerialPort.BGDataAdd();
						} else {
							bheader = false;
							continue;
						}
					}
				} else if ((rawdata[0]&0xff) == (REC_OFFHEAD&0xff)){
					// 获取脱落剩余的数据
					read(rawdata, 1, 3);
					// Lead-off is 0xb0 plus two payload bytes, and index 3 is the next header.
					if ((rawdata[3]&0xff) < 0x80) {
						bheader = false;
						continue;
					} else {

						// 脱机数据解析
						int n = mSerialPort.BGLeadDepackage(rawdata);
						if (n != 0) {
							rawdata[0] = rawdata[3];
							bheader = true;
						} else {
							bheader = false;
							continue;
						}
					}
				}else if((rawdata[0]&0xff)==(REC_PACEHEAD&0xff)){
					//起搏包解析
					read(rawdata, 1, 2);
					// Pace is 0xb1 plus one payload byte, and index 2 is the next header.
					if((rawdata[2]&0xff)<0x80){
						bheader =false;
						continue;
					}else{
						int n = mSerialPort.BGPaceDepackage(rawdata);
						if (n != 0) {
							rawdata[0] = rawdata[2];
							bheader = true;
						} else {
							bheader = false;
							continue;
						}
					}
				}else if(rawdata[0]==REC_BATTERY){
					//电池电量
					read(rawdata,1,2);
					// Battery uses the same 3-byte shape as pace.
					if((rawdata[2]&0xff)<0x80){
						bheader = false;
						continue;
					}
					else{
						
						int n = mSerialPort.BGBatteryDepackage(rawdata);
						if(n!=0){
							rawdata[0] = rawdata[2];
							bheader = true;
						}else {
							bheader = false;
							continue;
						}
					}
				}else if(rawdata[0] ==REC_VERIFY){
					
					// Code bytes sit at 1..8, index 9 is read but not passed on, and index 10 is
					// the next header.
					read(rawdata,1,10);
					if((rawdata[10]&0xff) <0x80){
						bheader = false;
						continue;
					}else{
						byte[] code_res = new byte[8];
						System.arraycopy(rawdata, 1, code_res, 0, 8);
						Log.e("Res ",Integer.toHexString(code_res[0])+""+Integer.toHexString(code_res[1])
								+Integer.toHexString(code_res[2])+Integer.toHexString(code_res[3])
								+Integer.toHexString(code_res[4])+Integer.toHexString(code_res[5])
								+Integer.toHexString(code_res[6])+Integer.toHexString(code_res[7]));
						// Each code byte is cut to 7 bits before calcCode.
						for(int i = 0;i<8;i++)
							code_res[i] &= 0x7f;
						mSerialPort.calcCode(code_res);
						rawdata[0] = rawdata[10];
						bheader = true;
					}
					
				}else{
					// An unknown header is dropped and the hunt starts again.
					bheader = false;
				}
			}
		}

		/**
		 * This busy-waits without sleeping until length bytes have been taken into
		 * buffer[start..start+length-1]. Once iRead is false, the bytes still missing are set to 0,
		 * which no packet takes as its trailing header, so run() drops the packet and ends.
		 */
		public void read(byte[] buffer, int start, int length) {
			for (int i = start; i < length + start; i++) {
				if (!mDataQueue.isEmpty()) {
					buffer[i] = mDataQueue.poll();
				} else if (!iRead) {
					buffer[i] = 0;
				} else {
					// queue empty: retry the same index until data arrives
					i--;
				}
			}
		}

	}

	/**
	 * An interrupt is only printed; the sleep is cut short and the flag is not restored.
	 */
	public void delay(int millis){
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The checksum is the byte-wrapped sum of indexes 0..8 masked to 7 bits. Example: code
	 * 0x01..0x08 sums to 0x24; 0xbf+0x24=0xe3; 0xe3&0x7f=0x63.
	 */
	private void sendVerify(){
		delay(400);
		byte[] code = new byte[8];
		mSerialPort.getCode(code);
		System.arraycopy(code,0,cmd_VERIFY,1,8);
		byte sum = 0;
		for(int j = 0;j< 9; j++){
			sum += cmd_VERIFY[j]&0xff;
		}
		cmd_VERIFY[9] =(byte)(sum & 0x7f);
		
		try {
			sPort.write(cmd_VERIFY);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
		 
	 /**
	  * Each byte becomes two uppercase hex digits and a space, e.g. {0x0a, (byte)0xff} gives "0A
	  * FF ".
	  */
	 public  String bytesToHexString(byte[] bArray) {
		StringBuffer sb = new StringBuffer(bArray.length);
		String sTemp;
		for (int i = 0; i < bArray.length; i++) {
			sTemp = Integer.toHexString(0xFF & bArray[i]);
			if (sTemp.length() < 2)
				sb.append(0);
			sb.append(sTemp.toUpperCase()).append(" ");
		}
		return sb.toString();
	}

	/**
	 * 底层传来的IO异常
	 */
	public void IOEJniCancel() {
		// mSerialPort.IOException() runs at most once per instance. Both disconnect and run errors
		// reach this point, and the flag is never reset.
		if (IsJniIOE) {
			IsJniIOE = false;
			mSerialPort.IOException();
			
		}
	}
	

	/**
	 * Both error paths call IOEJniCancel before stopIoManager. They then report code 0 for a run
	 * error or code 3 for a disconnect.
	 */
	private final SerialInputOutputManager.Listener mListener = new SerialInputOutputManager.Listener() {
		
		@Override
		public void onRunError(Exception e) {
			Log.e("USB", "onRunError");
			IOEJniCancel();
			stopIoManager();
			mConnecStateListener.OnUSBConnectionError(0);
		}

		@Override
		public void onNewData(final byte[] data) {
			// advance only once a byte has been queued
			for (int i = 0; i < data.length; ) {
				if (mEcgQueue != null) {
					mEcgQueue.offer(data[i]);
					i++;
				}
			}
		}

		@Override
		public void onDisconnect() {
			Log.e("USB", "onDisconnect");
			IOEJniCancel();
			stopIoManager();
			mConnecStateListener.OnUSBConnectionError(3);
		}
	};
}
