package com.norritec.d5.osb.common;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Base64;

/**
 * Reads the fields of MV90 records.
 * 
 * Record format: the file is a sequence of fixed 216-byte blocks, each a 2-byte record length
 * (little-endian, 212), a 2-byte record code (little-endian: 1 customer, 10 channel header,
 * 101/102/110/111/112 optional channel headers, 1001-9998 interval data, 9999 trailer; any other
 * code is not a record) and a 212-byte body. Header, optional and trailer bodies are ASCII fields
 * of fixed widths, trimmed; dates of 10 characters are MMddyyHHmm, of 6 MMddyy. An interval data
 * body is a 20-byte customer id, then 192 bytes of slots: a 4-byte little-endian IEEE float value,
 * then a 2-byte little-endian channel status when CHANSTAT is Y, then a 2-byte interval status
 * when INTSTAT is Y. A value of four 0xFF bytes ends the channel's data.
 */
public class MV90RecordReader {

	/**
	 * 212-byte body minus the 20-byte customer id.
	 */
	private static final int INTERVAL_DATA_SIZE = 192;
	private static final String STATUS_CODES_PRESENT = "Y";

	/** Current row and the position of its next field */
	private byte[] row = null;
	private int rowSize = 0;
	private int cursor = 0;

	/** Settings of the current channel */
	private boolean channelStatusCodes = false;
	private boolean intervalStatusCodes = false;
	private double pmult = 1;
	private double poffs = 0;

	private boolean lastDataRecord = false;

	/**
	 * Reads the next record; the reader tells its type.
	 * 
	 * @return the body of the record, or null at the end of the input
	 */
	public byte[] read(BufferedReaderEx reader) throws IOException {
		return reader.readRecord();
	}

	/**
	 * Starts reading the fields of a record from its first byte.
	 * 
	 * @return false when there is no record
	 */
	public boolean startStringRow(byte[] record, int size) {
		if (record == null) {
			return false;
		}
		row = record;
		// rowSize is capped at the array length, so a length field larger than the body cannot
		// drive a field read past the array.
		rowSize = Math.min(size, record.length);
		cursor = 0;
		return true;
	}

	/**
	 * @return the next text field of the given width, trimmed, or null past the end of the record
	 */
	public String getStringFields(int width) {
		// A field that would run past rowSize yields null and leaves the cursor unchanged.
		if (cursor + width > rowSize) {
			return null;
		}
		// trim also drops control characters such as NUL padding at either end.
		String value = new String(row, cursor, width, StandardCharsets.US_ASCII).trim();
		cursor += width;
		return value;
	}

	/**
	 * @return the next date field as yyyy-MM-dd'T'HH:mm:ss (10 characters, MMddyyHHmm) or
	 *         yyyy-MM-dd (6 characters, MMddyy); blank when blank
	 */
	public String getDateField(int width) throws ParseException {
		String value = getStringFields(width);
		if (value == null || value.isEmpty()) {
			return value;
		}
		// Any width other than 6 uses the 10-character pattern.
		SimpleDateFormat in = new SimpleDateFormat(width == 6 ? "MMddyy" : "MMddyyHHmm");
		// Non-lenient, so a month of 13 throws ParseException instead of rolling into the next
		// year.
		in.setLenient(false);
		return new SimpleDateFormat(width == 6 ? "yyyy-MM-dd" : "yyyy-MM-dd'T'HH:mm:ss").format(in.parse(value));
	}

	/**
	 * @return the next number field: as written when it holds the decimal char, else an integer
	 *         with the given number of implied decimals; 0 when blank
	 */
	public double getDoubleFields(int width, int decimals, byte decimalChar) {
		String value = getStringFields(width);
		if (value == null || value.isEmpty()) {
			return 0;
		}
		if (value.indexOf((char) decimalChar) >= 0) {
			return Double.parseDouble(value.replace((char) decimalChar, '.'));
		}
		// For example, "1234567" with 5 decimals gives 12.34567. A field with any other character
		// throws NumberFormatException.
		return Long.parseLong(value) / Math.pow(10, decimals);
	}

	/**
	 * Sets how the data records of the channel are read.
	 */
	public void setChannelRecordData(String dataType, String intervalStatus, String channelStatus, double pmult, double poffs) {
		this.intervalStatusCodes = STATUS_CODES_PRESENT.equals(intervalStatus);
		this.channelStatusCodes = STATUS_CODES_PRESENT.equals(channelStatus);
		this.pmult = pmult;
		this.poffs = poffs;
	}

	public boolean hasChannelStatusCodes() {
		return channelStatusCodes;
	}

	public boolean hasIntervalStatusCodes() {
		return intervalStatusCodes;
	}

	/**
	 * @return the number of interval slots in a data record
	 */
	public int getNumberOfIntervals() {
		// With both flags a slot is 8 bytes, giving 192 / 8 = 24 slots. One flag gives 32 slots,
		// and neither gives 48.
		return INTERVAL_DATA_SIZE / (4 + (channelStatusCodes ? 2 : 0) + (intervalStatusCodes ? 2 : 0));
	}

	/**
	 * Reads the value of the next slot, scaled by the channel's multiplier and offset.
	 */
	public String getNumericField() {
		ByteBuffer buffer = ByteBuffer.wrap(row).order(ByteOrder.LITTLE_ENDIAN);
		// The raw int is tested rather than the float, because four 0xFF bytes decode to NaN and
		// NaN never compares equal.
		lastDataRecord = buffer.getInt(cursor) == -1;
		float value = buffer.getFloat(cursor);
		cursor += 4;
		// The float is widened to double, so 0.1f with pmult 1 and poffs 0 gives
		// "0.10000000149011612".
		return String.valueOf(value * pmult + poffs);
	}

	/**
	 * @return true when the last value read marks the end of the channel's data
	 */
	public boolean isLastDataRecord() {
		return lastDataRecord;
	}

	/**
	 * @return the next 2-byte status of the slot
	 */
	public int getStatusField() {
		// Unsigned, so the status is always 0 to 65535.
		int status = ByteBuffer.wrap(row).order(ByteOrder.LITTLE_ENDIAN).getShort(cursor) & 0xFFFF;
		cursor += 2;
		return status;
	}

	/**
	 * @return 1 when bit number bit (0 the lowest) of the status is set, else 0
	 */
	public int testBitOn(int status, int bit) {
		// For example, status 5 gives 1 for bits 0 and 2 and 0 for bit 1.
		return (status >> bit) & 1;
	}

	/**
	 * @return the bytes in Base64, since binary records cannot stand in XML
	 */
	public String getRawData(byte[] bytes) {
		return Base64.getEncoder().encodeToString(bytes);
	}
}
