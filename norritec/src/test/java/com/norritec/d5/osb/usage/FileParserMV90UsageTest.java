/*
 * Builds binary files of fixed 216-byte blocks and checks that the parser gives one document per
 * channel with customer fields, scaled recordings and the channel's raw bytes, that restart
 * positions resume at the next channel, and that an unknown or misplaced block becomes an invalid
 * row.
 */
package com.norritec.d5.osb.usage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.norritec.ProcessorRun;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.Test;

public class FileParserMV90UsageTest {

	/**
	 * Customer block: 20-character id, 80-character name, 15 blanks, then start and stop times as
	 * MMddyyHHmm.
	 */
	private static final byte[] CUSTOMER = text(1, f("CUST1", 20) + f("Name", 80) + f("", 15) + "1201260000" + "1202260000");
	/**
	 * Trailer block: the first number field, 1, is the total the summary reports as expected, and
	 * the last 12 characters are the creation time as MMddyyHHmmss.
	 */
	private static final byte[] TRAILER = text(9999, f("", 20) + f("1", 10) + f("6", 10) + f("", 160) + "120126143000");

	/** A 216-byte block: length 212, record code, body padded to 212 bytes. */
	private static byte[] block(int code, byte[] body) {
		// The length field counts the 212 body bytes after the four header bytes; a shorter body
		// leaves zeros, a longer one overflows the buffer.
		ByteBuffer block = ByteBuffer.allocate(216).order(ByteOrder.LITTLE_ENDIAN);
		block.putShort((short) 212).putShort((short) code).put(body);
		return block.array();
	}

	private static byte[] text(int code, String body) {
		return block(code, f(body, 212).getBytes(StandardCharsets.US_ASCII));
	}

	private static String f(String value, int width) {
		return String.format("%-" + width + "s", value);
	}

	/** A channel header: status codes Y or N, multiplier and offset as written. */
	private static byte[] header(String status, String pmult, String poffs) {
		// The status letter appears twice, for CHANSTAT and INTSTAT, and multiplier and offset are
		// 10-character texts.
		return text(10, f("CUST1", 20) + f("REC1", 20) + f("MTR1", 12) + "1201260000" + f("", 27) + status + status
				+ f("", 41) + f(pmult, 10) + f(poffs, 10));
	}

	/** An interval data record: customer id, then the slots given as shorts and floats. */
	private static byte[] data(Object... slots) {
		ByteBuffer body = ByteBuffer.allocate(212).order(ByteOrder.LITTLE_ENDIAN);
		body.put(f("CUST1", 20).getBytes(StandardCharsets.US_ASCII));
		for (Object slot : slots) {
			if (slot instanceof Float) {
				body.putFloat((Float) slot);
			} else {
				body.putShort(((Integer) slot).shortValue());
			}
		}
		// The expected documents hold no recording for this trailing -1 or for the zero padding
		// after it.
		body.putInt(-1);
		return block(1001, body.array());
	}

	private static byte[] concat(byte[]... blocks) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] b : blocks) {
			out.writeBytes(b);
		}
		return out.toByteArray();
	}

	@Test
	public void eachChannelBecomesADocumentWithItsCustomerAndScaledRecordings() throws Exception {
		byte[] header1 = header("Y", "200000", "0.5"), data1 = data(1.5f, 5, 0, 2.0f, 0, 2);
		byte[] header2 = header("N", "", ""), data2 = data(7.25f);

		ProcessorRun run = ProcessorRun.run(FileParserMV90Usage.class,
				concat(CUSTOMER, header1, data1, header2, data2, TRAILER), 0, null);

		assertEquals(2, run.documents.size());
		String doc = run.documents.get(0);
		assertTrue(doc, doc.contains("<MV90_DATA xmlns=\"http://xmlns.oracle.com/MV90Usage\"><CUSTOMER_RECORD><Origin>in.dat</Origin>"
				+ "<ServProvExtRefId>SP01</ServProvExtRefId><CM_CUSTID>CUST1</CM_CUSTID><CM_NAME>Name</CM_NAME>"));
		assertTrue(doc, doc.contains("<TA_START>2026-12-01T00:00:00</TA_START><TA_STOP>2026-12-02T00:00:00</TA_STOP>"));
		assertTrue(doc, doc.contains("<CHANNEL_HEADER_RECORD><DC_CUSTID>CUST1</DC_CUSTID><DC_RECID>REC1</DC_RECID>"));
		assertTrue(doc, doc.contains("<CHANSTAT>Y</CHANSTAT><INTSTAT>Y</INTSTAT>"));
		// A multiplier written 200000 reads as 2.0, and each value becomes raw times multiplier
		// plus offset: 1.5 gives 3.5 and 2.0 gives 4.5.
		assertTrue(doc, doc.contains("<DC_PMULT>2.0</DC_PMULT><DC_POFFS>0.5</DC_POFFS>"));
		// Statuses list the code, then its set bits: channel code 5 (bits 0 and 2) gives 5, C0,
		// C2; interval code 2 (bit 1) gives 2, 1; a zero code gives no list.
		assertTrue(doc, doc.contains("<INTERVAL><RECORDING><VALUE>3.5</VALUE><CHANNEL_STATUS><STATUS>5</STATUS><STATUS>C0</STATUS>"
				+ "<STATUS>C2</STATUS></CHANNEL_STATUS></RECORDING><RECORDING><VALUE>4.5</VALUE><INTERVAL_STATUS><STATUS>2</STATUS>"
				+ "<STATUS>1</STATUS></INTERVAL_STATUS></RECORDING></INTERVAL></CHANNEL_HEADER_RECORD><RawData>"
				+ Base64.getEncoder().encodeToString(concat(CUSTOMER, header1, data1)) + "</RawData></CUSTOMER_RECORD></MV90_DATA>"));
		doc = run.documents.get(1);
		// With N statuses and empty multiplier and offset, 7.25 is kept as read, and RawData holds
		// the customer block again with this channel's own blocks.
		assertTrue(doc, doc.contains("<INTERVAL><RECORDING><VALUE>7.25</VALUE></RECORDING></INTERVAL></CHANNEL_HEADER_RECORD><RawData>"
				+ Base64.getEncoder().encodeToString(concat(CUSTOMER, header2, data2)) + "</RawData>"));
		assertTrue(run.summary(), run.summary().contains("created " + new java.text.SimpleDateFormat("MMddyyHHmmss").parse("120126143000")
				+ ", expected 1, USAGE 2, EVENT 0, invalid rows 0"));
	}

	@Test
	public void restartFromThePositionsGivenGivesTheNextChannelAsInTheWholeRunOrNothing() throws Exception {
		byte[] file = concat(CUSTOMER, header("N", "", ""), data(1f), header("Y", "2", "0"), data(2f, 1, 1), TRAILER);
		ProcessorRun whole = ProcessorRun.run(FileParserMV90Usage.class, file, 0, null);

		// Restarting after the first document gives exactly the second document of the whole run,
		// customer data included.
		ProcessorRun run = ProcessorRun.run(FileParserMV90Usage.class, file, whole.positions.get(0), null);
		assertEquals(1, run.documents.size());
		assertEquals(whole.documents.get(1), run.documents.get(0));
		assertEquals(0, run.invalidRows().length);

		run = ProcessorRun.run(FileParserMV90Usage.class, file, whole.positions.get(1), null);
		assertEquals(0, run.documents.size());
		assertEquals(0, run.invalidRows().length);
	}

	@Test
	public void unknownRecordCodeIsSavedWithItsChannelAndEndsTheFile() throws Exception {
		byte[] header1 = header("N", "", ""), bad = text(77, "");

		ProcessorRun run = ProcessorRun.run(FileParserMV90Usage.class,
				concat(CUSTOMER, header1, bad, data(1f), TRAILER), 0, null);

		assertEquals(0, run.documents.size());
		assertEquals(1, run.invalidRows().length);
		// 432 is two blocks of 216, the offset of the bad block after the customer and header
		// blocks; the saved file holds those three blocks.
		assertEquals("in.dat." + 2 * 216 + ".1.invalid", run.invalidRows()[0].getName());
		assertEquals(Base64.getEncoder().encodeToString(concat(CUSTOMER, header1, bad)),
				Base64.getEncoder().encodeToString(java.nio.file.Files.readAllBytes(run.invalidRows()[0].toPath())));
	}

	@Test
	public void dataBeforeAnyChannelHeaderIsInvalid() throws Exception {
		ProcessorRun run = ProcessorRun.run(FileParserMV90Usage.class, concat(CUSTOMER, data(1f), TRAILER), 0, null);

		assertEquals(0, run.documents.size());
		assertEquals(1, run.invalidRows().length);
	}
}
