/*
 * Checks how the Sensus event parser turns "~"-separated records into DeviceEvents XML documents.
 * Each run gets the whole file text and a start position of 0 through ProcessorRun. The tests
 * cover the field layout and the alarm value split into bit positions. They also cover flex keys
 * after the colon in the sender customer id, a count larger than the values given, and an unknown
 * record type that is saved apart while later lines still parse.
 */
package com.norritec.d6.osb.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.norritec.ProcessorRun;

import org.junit.Test;

public class FileParserSensusEventTest {

    /**
     * The fixed head of an MLA01 record, up to and including the interval field. Each test appends
     * the row count and then the rows, where each row is event time, quality flag and alarm value.
     */
    private static final String HEAD = "MLA01~1~S1~X:123~R1~RC1~20261201~MTR1~OK~E~KWH~1~0~";

    @Test
    public void eventRecordBecomesADocumentWithFlexFieldsAndAlarmBits() throws Exception {
        // Alarm value 5 is binary 101, so the row lists bits 0 and 2 as two Alarm elements. Origin
        // in.dat and ServProvExtRefId SP01 are not in the record text. DeviceID is written ahead
        // of TimeStamp although the record holds the timestamp first.
        ProcessorRun run = ProcessorRun.run( FileParserSensusEvent.class, HEAD + "1~t1~Q~5\r\n", 0 );

        assertEquals( 1, run.documents.size() );
        assertTrue( run.documents.get( 0 ).contains( "<DeviceEvents xmlns=\"http://xmlns.oracle.com/SensusEvent\"><DeviceEvent>"
                + "<Origin>in.dat</Origin><ServProvExtRefId>SP01</ServProvExtRefId><RecordType>MLA01</RecordType>"
                + "<RecordVersion>1</RecordVersion><SenderID>S1</SenderID><SenderCustomerID>X:123</SenderCustomerID>"
                + "<FlexNetID>R1</FlexNetID><CustomerMeterID>RC1</CustomerMeterID><DeviceID>MTR1</DeviceID>"
                + "<TimeStamp>20261201</TimeStamp><Purpose>OK</Purpose><Commodity>E</Commodity><Units>KWH</Units>"
                + "<CalculationConstant>1</CalculationConstant><Interval>0</Interval><Count>1</Count><Data><Row>"
                + "<EventTime>t1</EventTime><DataQualityFlag>Q</DataQualityFlag><Alarms><Alarm>0</Alarm><Alarm>2</Alarm>"
                + "</Alarms></Row></Data>" ) );
        // This one record counts under EVENT and nothing counts under USAGE.
        assertTrue( run.summary(), run.summary().contains( "USAGE 0, EVENT 1" ) );
    }

    @Test
    public void fewerValuesThanTheCountStopEarly() throws Exception {
        // Count 2 is given, but only one full row follows, plus the partial "t2~Q". A document is
        // still made, and it closes its Data after the first row's Alarms.
        ProcessorRun run = ProcessorRun.run( FileParserSensusEvent.class, HEAD + "2~t1~Q~5~t2~Q\r\n", 0 );

        assertEquals( 1, run.documents.size() );
        assertTrue( run.documents.get( 0 ).contains( "</Alarms></Row></Data>" ) );
    }

    @Test
    public void flexKeysNameTheirFieldsAndNoColonWritesNone() throws Exception {
        // With key 412 after the colon, R1 is written as ChannelID, RC1 moves to FlexNetID, MTR1
        // moves to CustomerMeterID, and no DeviceID appears. Without a colon, no flex field sits
        // between SenderCustomerID and TimeStamp. A count of 0 with no rows still yields a
        // document.
        ProcessorRun run = ProcessorRun.run( FileParserSensusEvent.class,
                HEAD.replace( "X:123", "X:412" ) + "0\r\n" + HEAD.replace( "X:123", "NOCOLON" ) + "0\r\n", 0 );

        assertEquals( 2, run.documents.size() );
        assertTrue( run.documents.get( 0 ).contains( "<FlexNetID>RC1</FlexNetID><CustomerMeterID>MTR1</CustomerMeterID>"
                + "<ChannelID>R1</ChannelID><TimeStamp>" ) );
        assertTrue( run.documents.get( 1 ).contains( "<SenderCustomerID>NOCOLON</SenderCustomerID><TimeStamp>" ) );
    }

    @Test
    public void unknownRecordIsSavedAndTheFileGoesOn() throws Exception {
        // The unknown row is saved with its CRLF in a file named after the origin, the row's start
        // offset 0 and then 1. The MLA01 line after it still yields a document.
        ProcessorRun run = ProcessorRun.run( FileParserSensusEvent.class, "XYZ~1\r\n" + HEAD + "0\r\n", 0 );

        assertEquals( 1, run.documents.size() );
        assertEquals( "XYZ~1\r\n", ProcessorRun.read( run.invalidRows()[0] ) );
        assertEquals( "in.dat.0.1.invalid", run.invalidRows()[0].getName() );
    }
}
