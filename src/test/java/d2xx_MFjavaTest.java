/*
 * Tests drive d2xx_MFjava through its "OK"/"ERROR" strings and Object[] results against the
 * loopback Device stub, whose device list is read from the "yad2xx.devices" property that plug
 * sets and unplug clears around every test. Every instance made through ftdi() is recorded and
 * closed afterwards, because the stub's static inUse set would otherwise keep its description busy
 * in later tests. Written bytes come back through read, so one open device covers both directions.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/*
 * Jobs of d2xx_MFjava, called as a MATLAB script calls them, against the
 * stand-in devices listed in "yad2xx.devices".
 */
public class d2xx_MFjavaTest {

	/**
	 * Instances closed by release after every test.
	 */
	private final List<d2xx_MFjava> used = new ArrayList<d2xx_MFjava>();

	@Before
	public void plug() {
		System.setProperty("yad2xx.devices", "FT232R USB UART,FT230X Basic UART");
	}

	@After
	public void unplug() {
		System.clearProperty("yad2xx.devices");
	}

	// a device stays in use until its handle is closed
	@After
	public void release() {
		for (d2xx_MFjava ftdi : used)
			ftdi.closeDevice();
	}

	private d2xx_MFjava ftdi(String name) throws Exception {
		d2xx_MFjava ftdi = new d2xx_MFjava(name.toCharArray());
		used.add(ftdi);
		return ftdi;
	}

	private d2xx_MFjava opened() throws Exception {
		d2xx_MFjava ftdi = ftdi("FT230X Basic UART");
		assertEquals("OK", ftdi.openDevice());
		return ftdi;
	}

	@Test
	public void openByDescription() throws Exception {
		opened();
		d2xx_MFjava inUse = ftdi("FT230X Basic UART");
		// The stub's inUse set already holds this description, so a second handle is refused.
		assertEquals("ERROR", inUse.openDevice());
		assertFalse(inUse.reconnectFTDI());
		// Not among the two listed descriptions.
		assertEquals("ERROR", new d2xx_MFjava("FT2232H".toCharArray()).openDevice());
		unplug();
		// With the property cleared the list is empty, so no description matches.
		assertEquals("ERROR", new d2xx_MFjava("FT232R USB UART".toCharArray()).openDevice());
	}

	@Test
	public void writeAndRead() throws Exception {
		d2xx_MFjava ftdi = opened();
		byte[] data = { 1, 2, 3 };
		// Results are {status, byte count}; the loopback queues these 3 bytes for read.
		assertArrayEquals(new Object[] { "OK", 3 }, (Object[]) ftdi.write(data));
		assertEquals(3, ftdi.getQueueStatus());
		assertArrayEquals(new Object[] { "OK", 3 }, (Object[]) ftdi.getStatus());
		Object[] read = (Object[]) ftdi.read(3);
		assertEquals("OK", read[0]);
		assertEquals(3, read[1]);
		assertArrayEquals(data, (byte[]) read[2]);
		// Three more bytes are queued, then purge with the receive bit empties them, so the queue
		// reads 0.
		ftdi.write(data);
		assertEquals("OK", ftdi.purge());
		assertEquals(0, ftdi.getQueueStatus());
	}

	private static String[] lineSettings(d2xx_MFjava ftdi) {
		return new String[] { ftdi.setBaudrate(115200), ftdi.setDataChar((byte) 8, (byte) 0, (byte) 0),
				ftdi.setTimeouts(100, 100), ftdi.setFlowControl((short) 0, (char) 0x11, (char) 0x13),
				ftdi.setLatencyTimer((byte) 2), ftdi.setDRC(true), ftdi.setRts(false) };
	}

	@Test
	public void lineSettingsAndModemLines() throws Exception {
		d2xx_MFjava ftdi = opened();
		for (String status : lineSettings(ftdi))
			assertEquals("OK", status);
		// Below the stub's 183 baud minimum.
		assertEquals("ERROR", ftdi.setBaudrate(0));
		ftdi.closeDevice();
		unplug();
		// The handle is closed and no device is listed, so every setting reports "ERROR".
		for (String status : lineSettings(ftdi))
			assertEquals("ERROR", status);
	}

	@Test
	public void close() throws Exception {
		d2xx_MFjava ftdi = opened();
		assertEquals("OK", ftdi.closeDevice());
		assertEquals("ERROR", ftdi.closeDevice());
	}

	@Test
	public void reconnect() throws Exception {
		d2xx_MFjava ftdi = ftdi("FT232R USB UART");
		// Expected to succeed without a prior openDevice, and again after each close.
		assertArrayEquals(new Object[] { "OK", 1 }, (Object[]) ftdi.write(new byte[1]));
		ftdi.closeDevice();
		assertArrayEquals(new Object[] { "OK", 1 }, (Object[]) ftdi.write(new byte[1]));
		ftdi.closeDevice();
		assertEquals("OK", ((Object[]) ftdi.read(1))[0]);
		unplug();
		// Fails while no device is listed and succeeds once plug lists it again.
		assertFalse(ftdi.reconnectFTDI());
		plug();
		assertTrue(ftdi.reconnectFTDI());
	}

	@Test
	public void quietMode() throws Exception {
		d2xx_MFjava ftdi = new d2xx_MFjava("FT230X Basic UART".toCharArray());
		ftdi.setDevOn(false);
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed));
		try {
			ftdi.openDevice();
			ftdi.write(new byte[2]);
			ftdi.read(2);
			ftdi.closeDevice();
			ftdi.getStatus();
			ftdi.closeDevice();
		} finally {
			System.setOut(out);
		}
		// With setDevOn(false) none of these calls, failing ones included, may print anything.
		assertEquals("", printed.toString());
	}

	@Test
	public void closeOnGarbageCollection() throws Throwable {
		d2xx_MFjava ftdi = opened();
		// The device must be released, or the fresh instance below could not open it.
		ftdi.finalize();
		assertEquals("OK", ftdi("FT230X Basic UART").openDevice());
	}
}
