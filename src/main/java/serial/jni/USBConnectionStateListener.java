package serial.jni;

/**
 * Connection states that UsbSerialConnect reports. The app implements it and hands it in.
 */
public interface USBConnectionStateListener {

	void OnUSBConnectStart();

	void OnUSBConnectSuccess();

	void OnUSBConnectFaild();

	/**
	 * @param code 0 read error, 1 no permission, 2 the port could not be set up, 3 disconnected
	 */
	void OnUSBConnectionError(int code);
}
