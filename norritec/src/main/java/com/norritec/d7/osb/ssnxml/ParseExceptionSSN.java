package com.norritec.d7.osb.ssnxml;

/**
 * Exception raised when the SSN input cannot be parsed.
 */
public class ParseExceptionSSN extends Exception{
	/**
	 * Fixed serial id so serialized instances stay compatible.
	 */
	private static final long serialVersionUID = -5843933846332385326L;
	public ParseExceptionSSN(String message) {
		super(message);
	}
}
