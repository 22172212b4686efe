/*
 * Checks the SSN XML parser, which writes each MeterData element of an SSNExportDocument as its
 * own document. Each document carries the source root's version, the origin and the service
 * provider id. Here the restart position counts MeterData elements done rather than bytes. A parse
 * error stops the file after the broken element's text is saved.
 */
package com.norritec.d7.osb.ssnxml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.norritec.ProcessorRun;

import org.junit.Test;

public class FileParserSSNXMLTest {

	private static final String FILE = "<SSNExportDocument version=\"3\"><MeterData name=\"M1\"><RegisterData><R>1</R>"
			+ "</RegisterData><EventData/></MeterData><MeterData name=\"M2\"><IntervalReadData/></MeterData></SSNExportDocument>";

	@Test
	public void eachMeterDataBecomesADocumentWithTheExportAttributes() throws Exception {
		ProcessorRun run = ProcessorRun.run(FileParserSSNXML.class, FILE, 0);

		assertEquals(2, run.documents.size());
		// The empty EventData is written as a start and end tag pair. Each document opens with an
		// XML declaration naming UTF-8.
		assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?><SSNExportDocument xmlns=\"http://xmlns.oracle.com/SSNXML\""
				+ " version=\"3\"><Origin>in.dat</Origin><ServProvExtRefId>SP01</ServProvExtRefId><MeterData name=\"M1\">"
				+ "<RegisterData><R>1</R></RegisterData><EventData></EventData></MeterData></SSNExportDocument>",
				run.documents.get(0));
		assertTrue(run.summary(), run.summary().contains("USAGE 2, EVENT 0"));
	}

	@Test(timeout = 10000)
	public void restartSkipsTheMeterDataDoneAndPastTheLastEnds() throws Exception {
		// Position 1 skips M1. Position 3 lies past both elements, so that run must end with
		// nothing produced or saved; the timeout fails the test if it does not end within ten
		// seconds.
		ProcessorRun run = ProcessorRun.run(FileParserSSNXML.class, FILE, 1);
		assertEquals(1, run.documents.size());
		assertTrue(run.documents.get(0).contains("<MeterData name=\"M2\">"));

		run = ProcessorRun.run(FileParserSSNXML.class, FILE, 3);
		assertEquals(0, run.documents.size());
		assertEquals(0, run.invalidRows().length);
	}

	@Test
	public void brokenXmlIsSavedAndEndsTheFile() throws Exception {
		// Leaving IntervalReadData open breaks M2. M1 still becomes a document, and the saved row
		// holds M2's text.
		ProcessorRun run = ProcessorRun.run(FileParserSSNXML.class, FILE.replace("<IntervalReadData/>", "<IntervalReadData>"), 0);

		assertEquals(1, run.documents.size());
		assertEquals(1, run.invalidRows().length);
		assertTrue(ProcessorRun.read(run.invalidRows()[0]).contains("<MeterData name=\"M2\">"));

		run = ProcessorRun.run(FileParserSSNXML.class, ProcessorRun.UNREADABLE_XML, 0);
		assertEquals(1, run.invalidRows().length);
	}
}
