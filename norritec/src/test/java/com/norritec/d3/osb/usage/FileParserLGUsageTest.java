/*
 * Checks how the usage parser turns interval and scalar records into documents, rejects a short
 * record, and handles an empty file.
 */
package com.norritec.d3.osb.usage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.norritec.ProcessorRun;

import org.junit.Test;

public class FileParserLGUsageTest {

  @Test
  public void intervalRecordsGiveRowsOfValueAndStatus() throws Exception {
    // After the count and first interval time come status~value pairs: A~1.5 gives v 1.5 with s A,
    // and ~2.5 gives v 2.5 with no s attribute.
    ProcessorRun run = ProcessorRun.run(FileParserLGUsage.class, "RecordType~RecordVersion\r\n"
        + "MEPMD01~19970819~20261201~P1~E1~Y~M1~OK~1~KWH~1~15~2~202612010000~A~1.5~~2.5\r\n"
        + "MEPMD01~short\r\n", 0);

    assertEquals(1, run.documents.size());
    assertTrue(run.documents.get(0).contains("<Count>2</Count><FirstIntervalDateTime>202612010000</FirstIntervalDateTime>"
        + "<Data><Row v=\"1.5\" s=\"A\"></Row><Row v=\"2.5\"></Row></Data>"));
    assertEquals(1, run.invalidRows().length);
  }

  @Test
  public void scalarRecordsNameTheirExtraFieldsFromTheHeaderLine() throws Exception {
    // Extra1, the eighteenth name on the first line, names the field X1 that has no fixed element
    // of its own.
    ProcessorRun run = ProcessorRun.run(FileParserLGUsage.class,
        "h0~h1~h2~h3~h4~h5~h6~h7~h8~h9~h10~h11~h12~h13~h14~h15~h16~Extra1\r\n"
        + "EMED01~P1~E1~Y~M1~100~20261201~5~20261201T1000~3~1~2~3~4~5~240~0.9~X1\r\n", 0);

    // TimeStamp, taken from the seventh field, is written before Premise, taken from the second.
    assertTrue(run.documents.get(0).contains("<RecordType>EMED01</RecordType><TimeStamp>20261201</TimeStamp><Premise>P1</Premise>"));
    assertTrue(run.documents.get(0).contains("<PF>0.9</PF><ExtraFields><ExtraField><FieldName>Extra1</FieldName>"
        + "<FieldValue>X1</FieldValue></ExtraField></ExtraFields>"));
    assertTrue(run.summary(), run.summary().contains("USAGE 1, EVENT 0"));
  }

  @Test
  public void emptyFileEndsWithNoDocumentAndNoInvalidRow() throws Exception {
    ProcessorRun run = ProcessorRun.run(FileParserLGUsage.class, "", 0);

    assertEquals(0, run.documents.size());
    assertEquals(0, run.invalidRows().length);
  }
}
