/*
 * Checks the device XML parser, which writes each initialMeasurementData under a device as its own
 * document and fills it from the device's fields. Restarting after a record still uses the header
 * of the device that record belongs to. A broken device is saved alone and ends the file.
 */
package com.norritec.dg.osb.xml;

import static org.junit.Assert.assertEquals;

import com.norritec.ProcessorRun;

import org.junit.Test;

public class FileParserXMLTest {

	private static final String FILE = "<root><device><deviceId>D1</deviceId><deviceIdentifierNumber>N1</deviceIdentifierNumber>"
			+ "<headEnd>HE</headEnd><headEndExternalId>HEX</headEndExternalId><initialMeasurementDataList>"
			+ "<initialMeasurementData><preVEE><v>1</v></preVEE></initialMeasurementData>"
			+ "<initialMeasurementData><preVEE><v>2</v></preVEE></initialMeasurementData>"
			+ "</initialMeasurementDataList></device></root>";

	private static String document(String value) {
		// In the expected output, preVEE gets the fixed imdType D1IL, the origin as externalId,
		// and dvcIdN from deviceIdentifierNumber, all ahead of the record's own children. headEnd
		// becomes serviceProvider, deviceId goes into processData, and headEndExternalId is not
		// written.
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><initialMeasurementData><preVEE><imdType>D1IL</imdType>"
				+ "<externalId>in.dat</externalId><dvcIdN>N1</dvcIdN><v>" + value + "</v></preVEE>"
				+ "<serviceProvider>HE</serviceProvider><serviceProviderExternalId>SP01</serviceProviderExternalId>"
				+ "<processData><deviceId>D1</deviceId></processData></initialMeasurementData>";
	}

	@Test
	public void eachMeasurementBecomesADocumentWithItsDeviceHeader() throws Exception {
		ProcessorRun run = ProcessorRun.run(FileParserXML.class, FILE, 0);

		assertEquals(2, run.documents.size());
		assertEquals(document("1"), run.documents.get(0));
		assertEquals(document("2"), run.documents.get(1));
	}

	@Test(timeout = 10000)
	public void restartAfterTheFirstRecordSkipsItButKeepsItsDeviceAndPastTheLastEnds() throws Exception {
		long position = ProcessorRun.run(FileParserXML.class, FILE, 0).positions.get(0);
		// The remaining record matches the full expected document, so D1's header fields are still
		// applied even though the run started inside that device.
		ProcessorRun run = ProcessorRun.run(FileParserXML.class, FILE, position);

		assertEquals(1, run.documents.size());
		assertEquals(document("2"), run.documents.get(0));

		// Position 5 lies past both records, so the run must end with nothing produced or saved.
		run = ProcessorRun.run(FileParserXML.class, FILE, 5);
		assertEquals(0, run.documents.size());
		assertEquals(0, run.invalidRows().length);
	}

	@Test
	public void brokenDeviceIsSavedWithoutTheRecordsBeforeItAndEndsTheFile() throws Exception {
		ProcessorRun run = ProcessorRun.run(FileParserXML.class,
				FILE.replace("</device></root>", "</device><device><deviceId>D2</deviceID></device></root>"), 0);

		assertEquals(2, run.documents.size());
		assertEquals(1, run.invalidRows().length);
		assertEquals("<deviceList><device><deviceId>D2</device></deviceList>", ProcessorRun.read(run.invalidRows()[0]));

		run = ProcessorRun.run(FileParserXML.class, ProcessorRun.UNREADABLE_XML, 0);
		assertEquals(1, run.invalidRows().length);
	}
}
