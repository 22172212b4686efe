/*
 * Supplies fixed error texts for malformed payloads through static methods; the private
 * constructor keeps the class from being instantiated.
 */
package com.norritec.d8.osb.common;

/**
 * Messages raised by the Itron parsers.
 */
public final class MessageRepository {

	private MessageRepository() {
	}

	public static String payloadMissingRequestMetadata() {
		return "Invalid payload: RequestMetadata is missing";
	}

	public static String payloadIncorrectFormat() {
		return "Invalid payload: ReadDataCollection must be inside DataArrived and input";
	}
}
