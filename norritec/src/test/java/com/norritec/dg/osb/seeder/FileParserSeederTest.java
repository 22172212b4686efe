/*
 * Checks the seeder parser, which writes each D1-InitialLoadIMD and D1-DeviceEventSeeder child of
 * SGGIMDsEvents as its own SGGIMDsEvents document, counted as USAGE and EVENT respectively. The
 * origin field is removed and written again at the end with the run's origin, and the service
 * provider id is added beside it. Restarts use the reported position, and a broken record's text
 * is saved once.
 */
package com.norritec.dg.osb.seeder;

import static org.junit.Assert.assertEquals;

import com.norritec.ProcessorRun;

import org.junit.Test;

public class FileParserSeederTest {

	private static final String FILE = "<SGGIMDsEvents>"
			+ "<D1-InitialLoadIMD><preVEE><externalId>old</externalId><v>1</v></preVEE></D1-InitialLoadIMD>"
			+ "<D1-DeviceEventSeeder><externalSourceIdentifier>old</externalSourceIdentifier><n>e</n></D1-DeviceEventSeeder>"
			+ "</SGGIMDsEvents>";

	/**
	 * externalId moves to the end of preVEE with the value in.dat, and serviceProviderExternalId
	 * follows preVEE.
	 */
	private static final String IMD = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><SGGIMDsEvents><D1-InitialLoadIMD><preVEE><v>1</v>"
			+ "<externalId>in.dat</externalId></preVEE><serviceProviderExternalId>SP01</serviceProviderExternalId>"
			+ "</D1-InitialLoadIMD></SGGIMDsEvents>";

	/**
	 * externalSenderId and the replaced externalSourceIdentifier go after the record's other
	 * children.
	 */
	private static final String EVENT = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><SGGIMDsEvents><D1-DeviceEventSeeder><n>e</n>"
			+ "<externalSenderId>SP01</externalSenderId><externalSourceIdentifier>in.dat</externalSourceIdentifier>"
			+ "</D1-DeviceEventSeeder></SGGIMDsEvents>";

	@Test
	public void eachRecordBecomesADocumentWithTheOriginReplaced() throws Exception {
		ProcessorRun run = ProcessorRun.run(FileParserSeeder.class, FILE, 0);

		assertEquals(2, run.documents.size());
		assertEquals(IMD, run.documents.get(0));
		assertEquals(EVENT, run.documents.get(1));
		assertEquals(true, run.summary().contains("USAGE 1, EVENT 1"));
	}

	@Test
	public void emptyOriginIsReplacedToo() throws Exception {
		// An empty externalId element is replaced in the same way, giving the same document.
		ProcessorRun run = ProcessorRun.run(FileParserSeeder.class, FILE.replace("<externalId>old</externalId>", "<externalId/>"), 0);

		assertEquals(2, run.documents.size());
		assertEquals(IMD, run.documents.get(0));
	}

	@Test(timeout = 10000)
	public void restartAfterTheFirstRecordCountsTheSkippedOneAndPastTheLastEnds() throws Exception {
		long position = ProcessorRun.run(FileParserSeeder.class, FILE, 0).positions.get(0);
		// The one document left is the event seeder, yet the summary still counts the skipped IMD
		// under USAGE.
		ProcessorRun run = ProcessorRun.run(FileParserSeeder.class, FILE, position);

		assertEquals(1, run.documents.size());
		assertEquals(EVENT, run.documents.get(0));
		assertEquals(true, run.summary().contains("USAGE 1, EVENT 1"));

		// Position 5 lies past both records, so the run must end with nothing produced or saved.
		run = ProcessorRun.run(FileParserSeeder.class, FILE, 5);
		assertEquals(0, run.documents.size());
		assertEquals(0, run.invalidRows().length);
	}

	@Test
	public void brokenRecordIsSavedWithItsTextOnce() throws Exception {
		// "</N>" does not close "<n>". The IMD is still written, and the saved row holds the
		// broken record's text only up to the error, inside the root tags, with no text repeated.
		ProcessorRun run = ProcessorRun.run(FileParserSeeder.class, FILE.replace("<n>e</n>", "<n>e</N>"), 0);

		assertEquals(1, run.documents.size());
		assertEquals("<SGGIMDsEvents><D1-DeviceEventSeeder><externalSourceIdentifier>old</externalSourceIdentifier><n>e"
				+ "</SGGIMDsEvents>", ProcessorRun.read(run.invalidRows()[0]));

		run = ProcessorRun.run(FileParserSeeder.class, ProcessorRun.UNREADABLE_XML, 0);
		assertEquals(1, run.invalidRows().length);
	}
}
