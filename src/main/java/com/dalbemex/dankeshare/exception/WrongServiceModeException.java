/*
 * Checked exception that carries only a message, with no cause.
 */
package com.dalbemex.dankeshare.exception;

public class WrongServiceModeException extends Exception {
	private static final long serialVersionUID = -1876512758899275980L;

	public WrongServiceModeException(String message) {
		super(message);
	}
}
