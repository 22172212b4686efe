/*
 * Runs the CIM event parser and checks that each device event becomes its own well-formed document
 * with the message header, origin and provider id, how restart positions behave, and how a missing
 * header, an unreadable file and a broken event become invalid rows.
 */
package com.norritec.d3.osb.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.norritec.ProcessorRun;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;

public class FileParserLGCIMEventTest {

  /**
   * The line breaks between events are part of the input; the saved invalid row keeps them around
   * the broken event.
   */
  private static final String FILE = "<IECEventMessage><Header><Verb>created</Verb></Header><Payload><EndDeviceEvents>\n"
      + "<EndDeviceEvent><mRID>1</mRID><reason code=\"x\">r</reason></EndDeviceEvent>\n"
      + "<EndDeviceEvent><mRID>2</mRID></EndDeviceEvent>\n"
      + "</EndDeviceEvents></Payload></IECEventMessage>";

  @Test
  public void eachEndDeviceEventBecomesAWellFormedDocumentWithTheHeader() throws Exception {
    ProcessorRun run = ProcessorRun.run(FileParserLGCIMEvent.class, FILE, 0);

    assertEquals(2, run.documents.size());
    // The header is copied into each document ahead of Origin and ServProvExtRefId, which come
    // from the origin and provider id ProcessorRun gives the processor.
    assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?><DeviceEvents xmlns=\"http://xmlns.oracle.com/LandisGyrCIMEvent\">"
        + "<DeviceEvent><Header><Verb>created</Verb></Header><Origin>in.dat</Origin><ServProvExtRefId>SP01</ServProvExtRefId>"
        + "<EndDeviceEvent><mRID>1</mRID><reason code=\"x\">r</reason></EndDeviceEvent></DeviceEvent></DeviceEvents>",
        run.documents.get(0));
    // Parsing the output again throws, and so fails the test, if the document is not well-formed
    // XML.
    DocumentBuilderFactory.newInstance().newDocumentBuilder()
        .parse(new ByteArrayInputStream(run.documents.get(0).getBytes(StandardCharsets.UTF_8)));
    assertTrue(run.summary(), run.summary().contains("USAGE 0, EVENT 2"));
  }

  @Test(timeout = 10000)
  public void restartAfterTheFirstAndPastTheLastRecord() throws Exception {
    // Here the start position counts events: 1 skips the first, and 3 lies past both.
    ProcessorRun run = ProcessorRun.run(FileParserLGCIMEvent.class, FILE, 1);
    assertEquals(1, run.documents.size());
    assertTrue(run.documents.get(0).contains("<mRID>2</mRID>"));

    run = ProcessorRun.run(FileParserLGCIMEvent.class, FILE, 3);
    assertEquals(0, run.documents.size());
    assertEquals(0, run.invalidRows().length);
  }

  @Test
  public void aFileWithoutHeaderIsRejectedWithOneInvalidRow() throws Exception {
    // Without a header the whole file gives no document and one invalid row.
    ProcessorRun run = ProcessorRun.run(FileParserLGCIMEvent.class, FILE.replace("<Header><Verb>created</Verb></Header>", ""), 0);

    assertEquals(0, run.documents.size());
    assertEquals(1, run.invalidRows().length);

    run = ProcessorRun.run(FileParserLGCIMEvent.class, ProcessorRun.UNREADABLE_XML, 0);
    assertEquals(1, run.invalidRows().length);
  }

  @Test
  public void aPrefixedHeaderIsCopiedWithoutItsPrefix() throws Exception {
    // Moves the root, header and verb into a prefixed namespace; the expected document still has
    // them unprefixed.
    ProcessorRun run = ProcessorRun.run(FileParserLGCIMEvent.class, FILE
        .replace("<IECEventMessage>", "<msg:IECEventMessage xmlns:msg=\"urn:m\">").replace("</IECEventMessage>", "</msg:IECEventMessage>")
        .replace("<Header><Verb>created</Verb></Header>", "<msg:Header><msg:Verb>created</msg:Verb></msg:Header>"), 0);

    assertEquals(2, run.documents.size());
    assertTrue(run.documents.get(1), run.documents.get(1).contains("<DeviceEvent><Header><Verb>created</Verb></Header><Origin>"));
  }

  @Test
  public void aBadEventInTheDefaultNamespaceIsSavedInAWrapperWithoutPrefix() throws Exception {
    // A default namespace on the root and a mismatched end tag on the second mRID break only that
    // event, so the first still becomes a document.
    ProcessorRun run = ProcessorRun.run(FileParserLGCIMEvent.class, FILE
        .replace("<IECEventMessage>", "<IECEventMessage xmlns=\"urn:m\">").replace("<mRID>2</mRID>", "<mRID>2</mRid>"), 0);

    assertEquals(1, run.documents.size());
    String row = ProcessorRun.read(run.invalidRows()[0]);
    assertTrue(row, row.contains("<Payload>\n<EndDeviceEvents>\n<EndDeviceEvent><mRID>2") && row.contains("</EndDeviceEvents>\n</Payload>"));
  }
}
