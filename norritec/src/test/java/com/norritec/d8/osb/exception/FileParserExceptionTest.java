/*
 * Checks the Itron exception parser, which writes each MeterException of an ExceptionsArrived file
 * into its own ITRONExceptionsDocument, after the origin and service provider id. A start position
 * of 1 skips one MeterException. Unreadable input becomes a single invalid row and no document.
 */
package com.norritec.d8.osb.exception;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.norritec.ProcessorRun;

import org.junit.Test;

public class FileParserExceptionTest
{
  private static final String FILE = "<ExceptionsArrived xmlns:x=\"urn:x\"><input><MeterExceptionCollection>"
      + "<MeterException code=\"7\"><Meter>M1</Meter><x:Note>n</x:Note></MeterException>"
      + "<MeterException code=\"8\"><Meter>M2</Meter></MeterException>"
      + "</MeterExceptionCollection></input></ExceptionsArrived>";

  @Test
  public void eachMeterExceptionBecomesADocument() throws Exception
  {
    ProcessorRun run = ProcessorRun.run(FileParserException.class, FILE, 0);

    assertEquals(2, run.documents.size());
    // The copied element keeps the x namespace declaration and its code attribute, while x:Note
    // loses its prefix. Each exception counts under EVENT.
    assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?><ITRONExceptionsDocument xmlns=\"http://xmlns.oracle.com/itronExceptions\">"
        + "<Origin>in.dat</Origin><ServProvExtRefId>SP01</ServProvExtRefId><MeterException xmlns:x=\"urn:x\" code=\"7\">"
        + "<Meter>M1</Meter><Note>n</Note></MeterException></ITRONExceptionsDocument>", run.documents.get(0));
    assertTrue(run.summary(), run.summary().contains("USAGE 0, EVENT 2"));
  }

  @Test
  public void restartSkipsTheRecordsDone() throws Exception
  {
    ProcessorRun run = ProcessorRun.run(FileParserException.class, FILE, 1);

    assertEquals(1, run.documents.size());
    assertTrue(run.documents.get(0).contains("<Meter>M2</Meter>"));
  }

  @Test
  public void unreadableFileIsSavedAsOneInvalidRow() throws Exception
  {
    ProcessorRun run = ProcessorRun.run(FileParserException.class, ProcessorRun.UNREADABLE_XML, 0);

    assertEquals(0, run.documents.size());
    assertEquals(1, run.invalidRows().length);
  }
}
