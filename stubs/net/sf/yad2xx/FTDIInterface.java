/*
 * Stand-in for the yad2xx library and the FTDI device: lists the devices named
 * in the system property "yad2xx.devices" (comma-separated descriptions).
 */
package net.sf.yad2xx;

public class FTDIInterface {

	// read at each call, so a run can plug and unplug a device
	public static Device[] getDevices() {
		String list = System.getProperty("yad2xx.devices", "");
		if (list.isEmpty())
			return new Device[0];
		String[] names = list.split(",");
		Device[] devices = new Device[names.length];
		for (int i = 0; i < names.length; i++)
			devices[i] = new Device(names[i]);
		return devices;
	}
}
