/*
 * Checks that counts and faults reported from the message flow reach the reading processor, its
 * log and its summary.
 */
package com.norritec.d1.sgg.osb.messageFlow;

import static org.junit.Assert.assertTrue;

import com.norritec.ProcessorRun;
import com.norritec.dg.osb.csv.FileParserCSV;

import java.nio.charset.StandardCharsets;

import org.apache.xmlbeans.XmlObject;
import org.junit.Test;

public class FileProcessorUtilTest {

    @Test
    public void reportsReachTheProcessorOfTheThreadAndItsSummary() throws Exception {
        byte[] feed = "E,a,MTR1,x\nU,s,e,MTR1,15,kWh,1\n".getBytes(StandardCharsets.UTF_8);

        // The flow runs once for each of the two documents, so every count doubles: 1, 2, 3 and 4
        // end as 2, 4, 6 and 8, and the two faults give errors 2.
        ProcessorRun run = ProcessorRun.run(FileParserCSV.class, feed, 0, document -> {
            FileProcessorUtil.messageFlowIncResultEvent(1);
            FileProcessorUtil.messageFlowIncResultIMD(2);
            FileProcessorUtil.messageFlowIncFilterEvent(3);
            FileProcessorUtil.messageFlowIncFilterIMD(4);
            try {
                FileProcessorUtil.messageFlowErrorOccurredEvent(XmlObject.Factory.parse("<fault>bad</fault>"));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });

        // 11 is the position after the first line, where the first fault was reported.
        assertTrue(run.log.contains("in.dat at 11: Message flow error (Event): <fault>bad</fault>"));
        assertTrue(run.summary(), run.summary().endsWith(
                "results Event 2, results IMD 4, filtered Event 6, filtered IMD 8, errors 2"));
    }
}
