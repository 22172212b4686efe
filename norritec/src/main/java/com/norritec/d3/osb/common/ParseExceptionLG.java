package com.norritec.d3.osb.common;

/**
 * Exception raised when the Landis+Gyr input cannot be parsed.
 */
public class ParseExceptionLG extends Exception {
  private static final long serialVersionUID = 1L;

  /**
   * Carries only a message; FileParserLGCIMEvent raises it when the input has no Header element.
   */
  public ParseExceptionLG(String message) {
    super(message);
  }
}
