/*
 * Stand-in for the yad2xx library and the FTDI device: an error of the D2XX driver.
 */
package net.sf.yad2xx;

public class FTDIException extends Exception {

	public FTDIException(String message) {
		super(message);
	}
}
