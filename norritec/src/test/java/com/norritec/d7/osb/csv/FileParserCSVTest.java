/*
 * Checks the SSN CSV event parser. After a header line, each row of 43 comma-separated columns
 * becomes a DeviceEvent whose elements carry the column names, with the raw row added as RawData.
 * Quoted fields may hold commas and line breaks. A row with too few columns is saved together with
 * a full header line, and restarting from a reported offset resumes at the next row.
 */
package com.norritec.d7.osb.csv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.norritec.ProcessorRun;

import org.junit.Test;

public class FileParserCSVTest {

    /**
     * The names written come from the parser, not from this line: a saved invalid row carries the
     * full column list rather than this "..." text.
     */
    private static final String HEADER = "event_log_id,event_id,...\r\n";

    /** A row of the 43 columns: its id, 41 columns c1..c41, then the event text. */
    private static String row(String id, String text) {
        // The loop adds 41 columns, c1 to c41, so with the id and the text the row holds 43.
        StringBuilder sb = new StringBuilder(id);
        for (int i = 1; i < 42; i++) {
            sb.append(",c").append(i);
        }
        return sb.append(',').append(text).append("\r\n").toString();
    }

    @Test
    public void eachRowBecomesADeviceEventWithItsColumnsNamed() throws Exception {
        // The first row's text is quoted and holds both a newline and a comma. The document keeps
        // both, unquoted, in event_text, while RawData holds the row as given, quotes included,
        // without its trailing CRLF.
        ProcessorRun run = ProcessorRun.run(FileParserCSV.class, HEADER + row("1", "\"multi\nline, text\"") + row("2", "t"), 0);

        assertEquals(2, run.documents.size());
        String doc = run.documents.get(0);
        assertTrue(doc, doc.contains("<DeviceEvents xmlns=\"http://xmlns.oracle.com/SSNEvent\"><ServProvExtRefId>SP01"
                + "</ServProvExtRefId><Origin>in.dat</Origin><DeviceEvent><event_log_id>1</event_log_id><event_id>c1</event_id>"));
        assertTrue(doc, doc.contains("<event_category3>c41</event_category3><event_text>multi\nline, text</event_text>"
                + "<RawData>" + row("1", "\"multi\nline, text\"").trim() + "</RawData></DeviceEvent></DeviceEvents>"));
        assertTrue(run.summary(), run.summary().contains("USAGE 0, EVENT 2"));
    }

    @Test
    public void shortRowIsSavedWithTheHeaderAndTheFileGoesOn() throws Exception {
        // "9,short" has only 2 columns. The saved file starts with the column names and ends with
        // this row, and its name uses the row's offset, which equals the header's length. The next
        // full row still becomes a document.
        ProcessorRun run = ProcessorRun.run(FileParserCSV.class, HEADER + "9,short\r\n" + row("2", "t"), 0);

        assertEquals(1, run.documents.size());
        String saved = ProcessorRun.read(run.invalidRows()[0]);
        assertTrue(saved, saved.startsWith("event_log_id,event_id,event_name,"));
        assertTrue(saved, saved.endsWith("event_text\r\n9,short\r\n"));
        assertEquals("in.dat." + HEADER.length() + ".1.invalid", run.invalidRows()[0].getName());
    }

    @Test
    public void emptyFileEndsWithNoDocumentAndNoInvalidRow() throws Exception {
        // Empty input produces nothing at all, not even an invalid row for a missing header.
        ProcessorRun run = ProcessorRun.run(FileParserCSV.class, "", 0);

        assertEquals(0, run.documents.size());
        assertEquals(0, run.invalidRows().length);
    }

    @Test
    public void restartFromThePositionGivenResumesAtTheNextRecord() throws Exception {
        // A blank CRLF line sits between rows 1 and 2. Restarting after row 1 still gives exactly
        // rows 2 and 3, with row 2 first.
        String file = HEADER + row("1", "a") + "\r\n" + row("2", "b") + row("3", "c");
        long afterFirst = ProcessorRun.run(FileParserCSV.class, file, 0).positions.get(0);

        ProcessorRun run = ProcessorRun.run(FileParserCSV.class, file, afterFirst);

        assertEquals(2, run.documents.size());
        assertTrue(run.documents.get(0).contains("<event_log_id>2</event_log_id>"));
    }
}
