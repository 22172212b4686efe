/*
 * Checks that each event history of a batch becomes a document carrying the batch id and identity,
 * that restarts skip whole records, and that an XML error or an unreadable file is saved as one
 * invalid row.
 */
package com.norritec.d4.osb.event;

import static org.junit.Assert.assertEquals;

import com.norritec.ProcessorRun;

import org.junit.Test;

public class FileParserEchEventTest {

    /**
     * HEAD stops inside the history list, so tests can append records or broken XML after the
     * batch fields.
     */
    private static final String HEAD = "<RETURNS><APIPAYLOAD><BATCH><ID>7</ID><IDENTITY>B7</IDENTITY><EVENTHISTORYLIST>";
    private static final String FILE = HEAD + "<EVENTHISTORY><M>1</M></EVENTHISTORY><EVENTHISTORY><M>2</M></EVENTHISTORY>"
            + "</EVENTHISTORYLIST></BATCH></APIPAYLOAD></RETURNS>";

    @Test
    public void eachEventHistoryBecomesADocumentWithTheBatch() throws Exception {
        ProcessorRun run = ProcessorRun.run(FileParserEchEvent.class, FILE, 0);

        assertEquals(2, run.documents.size());
        assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?><DeviceEvents xmlns=\"http://xmlns.oracle.com/EchelonEvent\"><DeviceEvent>"
                + "<Origin>in.dat</Origin><ServProvExtRefId>SP01</ServProvExtRefId><BATCHID>7</BATCHID>"
                + "<BATCHIDENTITY>B7</BATCHIDENTITY><EVENTHISTORY><M>2</M></EVENTHISTORY></DeviceEvent></DeviceEvents>",
                run.documents.get(1));
        assertEquals(true, run.summary().contains("USAGE 0, EVENT 2"));
    }

    @Test(timeout = 10000)
    public void restartAfterTheFirstRecordAndPastTheLast() throws Exception {
        // Start position 1 skips the first history; 5 lies past both and ends the run with
        // nothing.
        ProcessorRun run = ProcessorRun.run(FileParserEchEvent.class, FILE, 1);
        assertEquals(1, run.documents.size());
        assertEquals(true, run.documents.get(0).contains("<M>2</M>"));

        run = ProcessorRun.run(FileParserEchEvent.class, FILE, 5);
        assertEquals(0, run.documents.size());
        assertEquals(0, run.invalidRows().length);
    }

    @Test
    public void xmlErrorBeforeTheFirstRecordIsSavedWithTheWholeHeader() throws Exception {
        // The escaped ampersand and the mismatched X and Y tags make the file fail before any
        // history is read.
        ProcessorRun run = ProcessorRun.run(FileParserEchEvent.class, HEAD.replace("<ID>7", "<ID>B&amp;7") + "<X></Y>", 0);

        assertEquals(0, run.documents.size());
        assertEquals(1, run.invalidRows().length);
        String row = ProcessorRun.read(run.invalidRows()[0]);
        assertEquals(true, row.startsWith("<?xml"));
        // The saved row starts with an XML declaration and keeps the ampersand escaped as in the
        // input.
        assertEquals(true, row.contains("<BATCH><ID>B&amp;7</ID><IDENTITY>B7</IDENTITY>"));

        run = ProcessorRun.run(FileParserEchEvent.class, ProcessorRun.UNREADABLE_XML, 0);
        assertEquals(1, run.invalidRows().length);
    }
}
