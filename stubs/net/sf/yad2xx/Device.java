/*
 * Stand-in for the yad2xx library and the FTDI device: an FTDI chip with a
 * loopback plug, its TX wired to its RX. Line settings have no effect here,
 * but the baud rate must be one the chip reaches.
 */
package net.sf.yad2xx;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class Device {

	private static final Set<String> inUse = new HashSet<String>();	// devices open through some handle

	private final String description;
	private boolean open;
	private byte[] rx = new byte[0];					// receive buffer

	Device(String description) {
		this.description = description;
	}

	public String getDescription() {
		return description;
	}

	// D2XX opens a device through one handle at a time
	public void open() throws FTDIException {
		if (!inUse.add(description))
			throw new FTDIException("[" + description + "] FT_DEVICE_NOT_OPENED");
		open = true;
	}

	// D2XX refuses a handle that is not open
	private void check() throws FTDIException {
		if (!open)
			throw new FTDIException("[" + description + "] FT_INVALID_HANDLE");
	}

	public void close() throws FTDIException {
		check();
		open = false;
		inUse.remove(description);
	}

	// the chip reaches 183 baud to 3 Mbaud
	public void setBaudRate(int baudRate) throws FTDIException {
		check();
		if (baudRate < 183 || baudRate > 3000000)
			throw new FTDIException("[" + description + "] FT_INVALID_BAUD_RATE");
	}

	/**
	 * This stub ignores these arguments, while the real driver sets up the line.
	 */
	public void setDataCharacteristics(byte wordLength, byte stopBits, byte parity) throws FTDIException {
		check();
	}

	public void setTimeouts(int readTimeout, int writeTimeout) throws FTDIException {
		check();
	}

	public void setDtr(boolean state) throws FTDIException {
		check();
	}

	public void setRts(boolean state) throws FTDIException {
		check();
	}

	public void setFlowControl(short flowControl, char xOn, char xOff) throws FTDIException {
		check();
	}

	public void setLatencyTimer(byte latency) throws FTDIException {
		check();
	}

	// FT_PURGE_RX (1) empties the receive buffer
	public void purge(int mask) throws FTDIException {
		check();
		if ((mask & 1) != 0)
			rx = new byte[0];
	}

	public int getQueueStatus() throws FTDIException {
		check();
		return rx.length;
	}

	/**
	 * The bytes reach the receive buffer at once, while a real loopback receives them only after
	 * transmission.
	 */
	public int write(byte[] buffer) throws FTDIException {
		check();
		int n = rx.length;
		rx = Arrays.copyOf(rx, n + buffer.length);
		System.arraycopy(buffer, 0, rx, n, buffer.length);
		return buffer.length;
	}

	// returns at once with what is queued, as after a read timeout
	public int read(byte[] buffer) throws FTDIException {
		check();
		int n = Math.min(buffer.length, rx.length);
		System.arraycopy(rx, 0, buffer, 0, n);
		rx = Arrays.copyOfRange(rx, n, rx.length);
		return n;
	}
}
