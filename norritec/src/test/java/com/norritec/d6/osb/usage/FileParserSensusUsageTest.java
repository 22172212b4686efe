/*
 * Checks the Sensus usage parser on its two record types. MEPMD01 interval rows become Date, Value
 * and Statuses, and MEPMD02 time-of-use rows become TOU and Value after a season id and a start
 * and end time. One test stops mid-row and drops the colon key; another restarts from the offset
 * the run reports after its first document.
 */
package com.norritec.d6.osb.usage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.norritec.ProcessorRun;

import org.junit.Test;

public class FileParserSensusUsageTest {

    /**
     * After the units come calculation constant 1, interval 15 and count 2, then rows of time,
     * status and value.
     */
    private static final String INTERVAL = "MEPMD01~1~S1~X:123~R1~RC1~20261201~MTR1~OK~E~KWH~1~15~2~t1~R3~1.5~t2~R0~2.5\r\n";
    /**
     * After the units come season S1, calculation constant 1, start d0, timestamp d1 and count 1,
     * then rows of TOU, status and value.
     */
    private static final String TOU = "MEPMD02~1~S1~X:123~R1~RC1~20261201~MTR1~OK~E~KWH~S1~1~d0~d1~1~tou1~R1~7\r\n";

    @Test
    public void intervalAndTouRecordsBecomeMeterReads() throws Exception {
        // Status R3 expands to itself, its letter R, and the set bits of 3 (binary 11), which are
        // 0 and 1. R0 gives only R0 and R. Each row writes Value before Statuses, although the
        // record holds the status first.
        ProcessorRun run = ProcessorRun.run( FileParserSensusUsage.class, INTERVAL + TOU, 0 );

        assertEquals( 2, run.documents.size() );
        assertTrue( run.documents.get( 0 ).contains( "<Interval>15</Interval><Count>2</Count><Data>"
                + "<Row><Date>t1</Date><Value>1.5</Value><Statuses><Status>R3</Status><Status>R</Status><Status>0</Status>"
                + "<Status>1</Status></Statuses></Row><Row><Date>t2</Date><Value>2.5</Value><Statuses><Status>R0</Status>"
                + "<Status>R</Status></Statuses></Row></Data>" ) );
        assertTrue( run.documents.get( 1 ).contains( "<SeasonIdentifier>S1</SeasonIdentifier><CalculationConstant>1"
                + "</CalculationConstant><DataStartTime>d0</DataStartTime><DataTimestamp>d1</DataTimestamp><Count>1</Count>"
                + "<Data><Row><TOU>tou1</TOU><Value>7</Value>" ) );
        assertTrue( run.summary(), run.summary().contains( "USAGE 2, EVENT 0" ) );
    }

    @Test
    public void fewerValuesThanTheCountStopEarlyAndNoColonWritesNoFlexField() throws Exception {
        // Dropping "~2.5" leaves count 2 with one full row and a partial "t2~R0". The output still
        // ends its Data after the first row, and without a colon no flex field follows
        // SenderCustomerID.
        ProcessorRun run = ProcessorRun.run( FileParserSensusUsage.class,
                INTERVAL.replace( "X:123", "NOCOLON" ).replace( "~2.5", "" ), 0 );

        assertEquals( 1, run.documents.size() );
        assertTrue( run.documents.get( 0 ).contains( "<SenderCustomerID>NOCOLON</SenderCustomerID><TimeStamp>" ) );
        assertTrue( run.documents.get( 0 ).contains( "</Statuses></Row></Data>" ) );
    }

    @Test
    public void restartFromThePositionGivenResumesAtTheNextRecord() throws Exception {
        // positions.get(0) is the offset the first run records after its first document. Starting
        // a second run there skips the MEPMD01 line entirely.
        long afterFirst = ProcessorRun.run( FileParserSensusUsage.class, INTERVAL + TOU, 0 ).positions.get( 0 );

        ProcessorRun run = ProcessorRun.run( FileParserSensusUsage.class, INTERVAL + TOU, afterFirst );

        assertEquals( 1, run.documents.size() );
        assertTrue( run.documents.get( 0 ).contains( "<RecordType>MEPMD02</RecordType>" ) );
    }
}
