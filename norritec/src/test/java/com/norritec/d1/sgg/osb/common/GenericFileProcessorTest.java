/*
 * Checks that a rejected row goes to its own file in the invalid folder while later rows still
 * become documents.
 */
package com.norritec.d1.sgg.osb.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.norritec.ProcessorRun;
import com.norritec.dg.osb.csv.FileParserCSV;

import java.io.File;

import org.junit.Test;

public class GenericFileProcessorTest {

    @Test
    public void badRowIsSavedAsAFileNamedByOriginAndPositionAndTheFileGoesOn() throws Exception {
        ProcessorRun run = ProcessorRun.run(FileParserCSV.class, "E,a,MTR1,x\nX,1\nE,b,MTR2,y\n", 0);

        assertEquals(2, run.documents.size());
        assertTrue(run.documents.get(1).contains("<ga:DeviceId>MTR2</ga:DeviceId>"));
        File[] rows = run.invalidRows();
        assertEquals(1, rows.length);
        // 11 is the byte length of the first line, so the file name records the offset where the
        // bad row starts.
        assertEquals("in.dat.11.1.invalid", rows[0].getName());
        assertEquals("X,1" + System.getProperty("line.separator"), ProcessorRun.read(rows[0]));
        // The feed has no trailer, and -1 is the default expected total.
        assertTrue(run.summary(), run.summary().startsWith("Summary of in.dat: created null, expected -1, USAGE 0, EVENT 2, invalid rows 1"));
    }
}
