/*
 * Checked exception thrown when address text fails to parse.
 */
package org.branono.base.util.iptrie;

public class InvalidIPAddressException extends Exception  {
	InvalidIPAddressException(String message) {
		super(message);
	}
}
