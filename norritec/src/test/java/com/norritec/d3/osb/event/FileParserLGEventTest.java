/*
 * Runs the tilde-separated event parser and checks its documents, the trailer's total and creation
 * time in the summary, the invalid-row file and its reuse, restart by position, and the
 * transaction id taken from a first line that is not a header.
 */
package com.norritec.d3.osb.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.norritec.ProcessorRun;

import java.io.File;

import org.junit.Test;

public class FileParserLGEventTest {

  private static final String FILE = "H~Event~1~1\r\n"
      + "D~Meter~M1~L1~C1~5~PowerOut~2026-12-01T10:00:00~3~1~2026-12-01T10:00:01\r\n"
      + "Q~bad\r\n"
      + "D~Meter~M2~L2~C2~5~PowerOn~2026-12-01T11:00:00\r\n"
      + "T~2~2026-12-01T12:00:00.000+00:00\r\n";

  @Test
  public void detailsBecomeDocumentsAndTheTrailerGivesTotalAndCreationTime() throws Exception {
    ProcessorRun run = ProcessorRun.run(FileParserLGEvent.class, FILE, 0);

    assertEquals(2, run.documents.size());
    // The second detail line has no fields after its eighth, and RawData holds the whole line
    // without its CRLF.
    assertTrue(run.documents.get(1).contains("<DeviceEvents xmlns=\"http://xmlns.oracle.com/LandisGyrEvent\">"
        + "<DeviceEvent><Origin>in.dat</Origin><ServProvExtRefId>SP01</ServProvExtRefId><TransactionId></TransactionId>"
        + "<RecordType>D</RecordType><DeviceType>Meter</DeviceType><DeviceIdentifier>M2</DeviceIdentifier>"
        + "<ServiceLocationId>L2</ServiceLocationId><CommunicationModuleSerialNumber>C2</CommunicationModuleSerialNumber>"
        + "<CategoryId>5</CategoryId><Name>PowerOn</Name><CreationDateTime>2026-12-01T11:00:00</CreationDateTime>"
        + "<RawData>D~Meter~M2~L2~C2~5~PowerOn~2026-12-01T11:00:00</RawData></DeviceEvent></DeviceEvents>"));
    // The expected creation time is built as a Date, so both sides use Date.toString in the same
    // time zone.
    assertTrue(run.summary(), run.summary().contains("created " + new java.util.Date(1796126400000L)
        + ", expected 2, USAGE 0, EVENT 2, invalid rows 1"));
  }

  @Test
  public void badRecordIsSavedAsAFileOfItsOwnThatReadsBackOnceCorrected() throws Exception {
    ProcessorRun run = ProcessorRun.run(FileParserLGEvent.class, FILE, 0);

    File[] rows = run.invalidRows();
    assertEquals(1, rows.length);
    String row = ProcessorRun.read(rows[0]);
    // The saved row is a file of its own: the header, the bad line and a trailer counting one
    // record.
    assertTrue(row, row.startsWith("H~Event~1~1\r\nQ~bad\r\nT~1~"));
    // The name holds the byte length of the header and first detail lines, the offset where the
    // bad line starts.
    assertTrue(rows[0].getName().startsWith("in.dat." + "H~Event~1~1\r\nD~Meter~M1~L1~C1~5~PowerOut~2026-12-01T10:00:00~3~1~2026-12-01T10:00:01\r\n".length() + "."));

    // Replacing the bad line with a valid detail lets the saved file be read as a complete input.
    run = ProcessorRun.run(FileParserLGEvent.class, row.replace("Q~bad", "D~Meter~M3~L3~C3~5~PowerOut~2026-12-01T10:30:00"), 0);
    assertEquals(1, run.documents.size());
    assertEquals(0, run.invalidRows().length);
    assertTrue(run.summary(), run.summary().contains(", expected 1, USAGE 0, EVENT 1") && !run.summary().contains("created null"));
  }

  @Test
  public void restartFromThePositionGivenResumesAtTheNextRecord() throws Exception {
    long afterFirst = ProcessorRun.run(FileParserLGEvent.class, FILE, 0).positions.get(0);

    ProcessorRun run = ProcessorRun.run(FileParserLGEvent.class, FILE, afterFirst);

    assertEquals(1, run.documents.size());
    assertTrue(run.documents.get(0).contains("<DeviceIdentifier>M2</DeviceIdentifier>"));
  }

  @Test
  public void aFirstLineThatIsNoHeaderGivesTheTransactionId() throws Exception {
    // With the header dropped, the third field of the first line, TX42, becomes the TransactionId
    // of the first document.
    ProcessorRun run = ProcessorRun.run(FileParserLGEvent.class, "X~Y~TX42\r\n" + FILE.substring(FILE.indexOf("D~")), 0);

    assertTrue(run.documents.get(0).contains("<TransactionId>TX42</TransactionId>"));
  }
}
