package com.norritec.d5.osb.common;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

/**
 * Reads the 216-byte blocks of an MV90 file (see {@link MV90RecordReader}) without reading
 * ahead, keeps the customer and channel header records of the current channel, and the raw
 * records that make up the channel's portion of the input.
 */
public class BufferedReaderEx {

	/** Kind of the record last read */
	public enum RecordType {
		CUSTOMER, HEADER, OPTIONAL, DATA, TRAILER, UNKNOWN
	}

	private static final int HEAD_SIZE = 4;
	private static final int BLOCK_SIZE = HEAD_SIZE + 212;

	private final InputStream input;
	private byte[] lastBlock = null;
	private RecordType type = RecordType.UNKNOWN;
	private byte[] customerBlock = null;
	private byte[] channelHeaderBlock = null;
	/** Raw records of the current channel */
	private final ByteArrayOutputStream portion = new ByteArrayOutputStream(BLOCK_SIZE * 4);
	private int dataRecordCount = 0;
	private boolean headersProcessed = false;

	public BufferedReaderEx(InputStream input) {
		this.input = input;
	}

	/**
	 * Reads the next block; a data, optional or unknown record joins the current portion at once,
	 * a customer or channel header record through nextCustomerRecord or nextChannelHeader.
	 * 
	 * @return the body of the record, or null when no whole block is left
	 */
	byte[] readRecord() throws IOException {
		// readNBytes returns fewer than 216 bytes only when the stream ends. An empty array means
		// the input ended exactly on a block boundary.
		lastBlock = input.readNBytes(BLOCK_SIZE);
		if (lastBlock.length < BLOCK_SIZE) {
			type = RecordType.UNKNOWN;
			// A partial block is kept in the portion so that it reaches the raw data of the
			// invalid row it causes. An empty array adds nothing.
			portion.write(lastBlock);
			return null;
		}
		// The code is read unsigned from bytes 2 and 3. For example, bytes E9 03 give 1001, which
		// is a data record.
		int code = ByteBuffer.wrap(lastBlock).order(ByteOrder.LITTLE_ENDIAN).getShort(2) & 0xFFFF;
		if (code == 1) {
			type = RecordType.CUSTOMER;
		} else if (code == 10) {
			type = RecordType.HEADER;
		} else if (code == 101 || code == 102 || code == 110 || code == 111 || code == 112) {
			type = RecordType.OPTIONAL;
		} else if (code >= 1001 && code <= 9998) {
			type = RecordType.DATA;
			dataRecordCount++;
		} else if (code == 9999) {
			type = RecordType.TRAILER;
		} else {
			type = RecordType.UNKNOWN;
		}
		// Customer and header records enter the portion only through startPortion, so they always
		// stay at its head. Trailer records never enter it.
		if (type != RecordType.CUSTOMER && type != RecordType.HEADER && type != RecordType.TRAILER) {
			portion.write(lastBlock);
		}
		// The body is a copy of the 212 bytes after the 4-byte head.
		return Arrays.copyOfRange(lastBlock, HEAD_SIZE, BLOCK_SIZE);
	}

	public RecordType getType() {
		return type;
	}

	/**
	 * @return the length that the record last read gives itself
	 */
	public int getRecordSize() {
		return size(lastBlock);
	}

	/**
	 * Keeps the customer record last read.
	 * 
	 * @return true when it ends the channel whose document is open
	 */
	public boolean nextCustomerRecord() {
		// A new customer drops the kept channel header. A portion started before the next header
		// then holds only the customer record.
		customerBlock = lastBlock;
		channelHeaderBlock = null;
		return endsChannel();
	}

	/**
	 * Keeps the channel header record last read.
	 * 
	 * @return true when it ends the channel whose document is open
	 */
	public boolean nextChannelHeader() {
		channelHeaderBlock = lastBlock;
		return endsChannel();
	}

	private boolean endsChannel() {
		// While a document is open the portion is left alone, so it still holds the previous
		// channel's records when that document is closed. resetHeadersProcessed then restarts it
		// with the new headers.
		if (!headersProcessed) {
			startPortion();
		}
		return headersProcessed;
	}

	/** The next portion starts with the records kept. */
	private void startPortion() {
		portion.reset();
		if (customerBlock != null) {
			portion.writeBytes(customerBlock);
		}
		if (channelHeaderBlock != null) {
			portion.writeBytes(channelHeaderBlock);
		}
	}

	public byte[] getCustomerRecord() {
		return body(customerBlock);
	}

	public int getCustomerRecordSize() {
		return size(customerBlock);
	}

	public byte[] getChannelHeaderRecord() {
		return body(channelHeaderBlock);
	}

	public int getChannelHeaderRecordSize() {
		return size(channelHeaderBlock);
	}

	private static byte[] body(byte[] block) {
		return (block == null ? null : Arrays.copyOfRange(block, HEAD_SIZE, BLOCK_SIZE));
	}

	private static int size(byte[] block) {
		// The length is read unsigned from bytes 0 and 1. It is 0 when no record is kept.
		return (block == null ? 0 : ByteBuffer.wrap(block).order(ByteOrder.LITTLE_ENDIAN).getShort(0) & 0xFFFF);
	}

	/**
	 * @return the records of the current channel, with a failing record last
	 */
	public byte[] getCurrentInputPortion() {
		return portion.toByteArray();
	}

	/**
	 * @return the data records read since resetDataRecord
	 */
	public int getDataRecordCount() {
		return dataRecordCount;
	}

	public void resetDataRecord() {
		dataRecordCount = 0;
	}

	public boolean getHeadersProcessed() {
		return headersProcessed;
	}

	public void setHeadersProcessed() {
		headersProcessed = true;
	}

	/**
	 * The channel's document is done: the next portion starts with the records kept.
	 */
	public void resetHeadersProcessed() {
		headersProcessed = false;
		startPortion();
	}
}
