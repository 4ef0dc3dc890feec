/*
 * Does what a MATLAB script does with d2xx_MFjava: open, set up the line,
 * write a text, read it back and close.
 * java -cp target/classes -Dyad2xx.devices="FT232R USB UART" example/Example.java "FT232R USB UART" hello
 */
public class Example {

	public static void main(String[] args) throws Exception {
		// The name given on the command line must match one of the descriptions in the
		// yad2xx.devices property.
		d2xx_MFjava ftdi = new d2xx_MFjava(args[0].toCharArray());
		byte[] text = args[1].getBytes("UTF-8");

		System.out.println("openDevice: " + ftdi.openDevice());
		System.out.println("setBaudrate: " + ftdi.setBaudrate(9600));
		System.out.println("setDataChar: " + ftdi.setDataChar((byte) 8, (byte) 0, (byte) 0));
		System.out.println("setTimeouts: " + ftdi.setTimeouts(100, 100));
		System.out.println("setLatencyTimer: " + ftdi.setLatencyTimer((byte) 2));
		System.out.println("setFlowControl: " + ftdi.setFlowControl((short) 0, (char) 0x11, (char) 0x13));
		System.out.println("setDRC: " + ftdi.setDRC(true));
		System.out.println("setRts: " + ftdi.setRts(true));
		// The purge comes before the write so that the read below returns only this text.
		System.out.println("purge: " + ftdi.purge());

		// write answers with a status and the number of bytes sent, as an Object array.
		Object[] written = (Object[]) ftdi.write(text);
		System.out.println("write: " + written[0] + ", " + written[1] + " bytes");
		System.out.println("getQueueStatus: " + ftdi.getQueueStatus());

		Object[] read = (Object[]) ftdi.read(text.length);
		int n = (Integer) read[1];
		// Only the first n bytes of the buffer were received, and a null buffer prints as empty.
		String data = read[2] == null ? "" : new String((byte[]) read[2], 0, n, "UTF-8");
		System.out.println("read: " + read[0] + ", " + n + " bytes: " + data);

		System.out.println("closeDevice: " + ftdi.closeDevice());
	}
}
