/*
 * Checks that each result of a batch becomes a meter-read document with the batch id, that a
 * restart past the last result gives nothing, and that a broken result or an unreadable file gives
 * one invalid row.
 */
package com.norritec.d4.osb.usage;

import static org.junit.Assert.assertEquals;

import com.norritec.ProcessorRun;

import org.junit.Test;

public class FileParserEchUsageTest {

	private static final String FILE = "<RETURNS><APIPAYLOAD><BATCH><ID>7</ID><RESULTS>"
			+ "<RESULT><R>1</R></RESULT><RESULT><R>2</R></RESULT></RESULTS></BATCH></APIPAYLOAD></RETURNS>";

	@Test
	public void eachResultBecomesAMeterReadsDocument() throws Exception {
		ProcessorRun run = ProcessorRun.run(FileParserEchUsage.class, FILE, 0);

		assertEquals(2, run.documents.size());
		assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?><MeterReads xmlns=\"http://xmlns.oracle.com/EchelonUsage\"><MeterRead>"
				+ "<Origin>in.dat</Origin><ServProvExtRefId>SP01</ServProvExtRefId><BATCHID>7</BATCHID>"
				+ "<RESULT><R>1</R></RESULT></MeterRead></MeterReads>", run.documents.get(0));
		assertEquals(true, run.summary().contains("USAGE 2, EVENT 0"));
	}

	@Test(timeout = 10000)
	public void restartPastTheLastRecordEndsTheFile() throws Exception {
		// 3 lies past the two results, so the run ends with no document and no invalid row.
		ProcessorRun run = ProcessorRun.run(FileParserEchUsage.class, FILE, 3);

		assertEquals(0, run.documents.size());
		assertEquals(0, run.invalidRows().length);
	}

	@Test
	public void brokenRecordIsSavedWithTheWholeHeader() throws Exception {
		// Only the second result is broken, by its mismatched end tag, so the first still becomes
		// a document and the saved row keeps the header with the ampersand escaped.
		ProcessorRun run = ProcessorRun.run(FileParserEchUsage.class, FILE.replace("<ID>7", "<ID>B&amp;7").replace("<R>2</R>", "<R>2</S>"), 0);

		assertEquals(1, run.documents.size());
		assertEquals(true, ProcessorRun.read(run.invalidRows()[0]).contains("<BATCH><ID>B&amp;7</ID><RESULTS>"));

		run = ProcessorRun.run(FileParserEchUsage.class, ProcessorRun.UNREADABLE_XML, 0);
		assertEquals(1, run.invalidRows().length);
	}
}
