/*
 * Checks the Itron XML read parser, which splits a DataArrived payload into one
 * ITRONExportDocument per ReadData and repeats the payload's RequestMetadata in each. Positions
 * count ReadData elements done. A payload that lacks its metadata or its wrapper elements is saved
 * as invalid, and the log carries a message from MessageRepository.
 */
package com.norritec.d8.osb.itronxml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.norritec.ProcessorRun;
import com.norritec.d8.osb.common.MessageRepository;

import org.junit.Test;

public class FileParserItronXMLTest {

	private static final String FILE = "<d:DataArrived xmlns:d=\"http://www.itron.com/ami/2008/10/data\"><d:input>"
			+ "<d:RequestMetadata><d:Id>42</d:Id></d:RequestMetadata><d:ReadDataCollection>"
			+ "<d:ReadData><d:Meter>M1</d:Meter></d:ReadData><d:ReadData><d:Meter>M2</d:Meter></d:ReadData>"
			+ "</d:ReadDataCollection></d:input></d:DataArrived>";

	@Test
	public void eachReadDataBecomesADocumentWithTheRequestMetadata() throws Exception {
		ProcessorRun run = ProcessorRun.run(FileParserItronXML.class, FILE, 0);

		assertEquals(2, run.documents.size());
		// The second document is checked to show the metadata is copied into every record, not
		// only the first. The d prefix is dropped, and RequestMetadata follows ReadData although
		// it comes first in the source.
		assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?><ITRONExportDocument xmlns=\"http://xmlns.oracle.com/itronXML\">"
				+ "<Origin>in.dat</Origin><ServProvExtRefId>SP01</ServProvExtRefId><ReadData><Meter>M2</Meter></ReadData>"
				+ "<RequestMetadata><Id>42</Id></RequestMetadata></ITRONExportDocument>", run.documents.get(1));
		assertTrue(run.summary(), run.summary().contains("USAGE 2, EVENT 0"));
	}

	@Test(timeout = 10000)
	public void restartAfterTheFirstAndPastTheLastRecord() throws Exception {
		// Position 1 skips M1. Position 3 lies past both elements, so that run must end within the
		// timeout with nothing produced or saved.
		ProcessorRun run = ProcessorRun.run(FileParserItronXML.class, FILE, 1);
		assertEquals(1, run.documents.size());
		assertTrue(run.documents.get(0).contains("<Meter>M2</Meter>"));

		run = ProcessorRun.run(FileParserItronXML.class, FILE, 3);
		assertEquals(0, run.documents.size());
		assertEquals(0, run.invalidRows().length);
	}

	@Test
	public void payloadWithoutRequestMetadataOrWrappersIsInvalidWithTheRepositoryMessage() throws Exception {
		ProcessorRun run = ProcessorRun.run(FileParserItronXML.class,
				"<d:DataArrived xmlns:d=\"http://www.itron.com/ami/2008/10/data\"><d:input/></d:DataArrived>", 0);
		assertEquals(0, run.documents.size());
		assertEquals(1, run.invalidRows().length);
		assertTrue(run.log.get(0), run.log.get(0).endsWith(": " + MessageRepository.payloadMissingRequestMetadata()));

		// A bare ReadDataCollection, without DataArrived and input around it, is rejected with the
		// incorrect-format message instead.
		run = ProcessorRun.run(FileParserItronXML.class, "<ReadDataCollection><ReadData/></ReadDataCollection>", 0);
		assertEquals(0, run.documents.size());
		assertTrue(run.log.get(0), run.log.get(0).endsWith(": " + MessageRepository.payloadIncorrectFormat()));
	}
}
