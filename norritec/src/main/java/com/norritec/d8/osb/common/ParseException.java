package com.norritec.d8.osb.common;

/**
 * Raised when an Itron input file does not have the expected structure.
 */
public class ParseException extends Exception {

	private static final long serialVersionUID = 1L;

	public ParseException(String message) {
		super(message);
	}

	/**
	 * @return the message to record for the invalid row
	 */
	public String getMessageOUAF() {
		// The plain exception message is returned unchanged, so both getters give the same text.
		return getMessage();
	}
}
