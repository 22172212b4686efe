/*
 * Checks the generic CSV feed parser. E lines become Event payloads and U lines become Usage
 * payloads with their intervals, up to a T trailer line; lines after the trailer add nothing. The
 * trailer's time and expected count appear in the run summary, next to the USAGE, EVENT and
 * invalid-row counts.
 */
package com.norritec.dg.osb.csv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.norritec.ProcessorRun;

import org.junit.Test;

public class FileParserCSVTest {

	/**
	 * U fields are start, end, device, interval duration and unit, then intervals written as value
	 * or value:status. The trailer holds seconds since the epoch and the expected record count.
	 */
	private static final String FEED = "E,2026-12-01T10:00:00,MTR1,Outage\n"
			+ "U,2026-12-01T00:00:00,2026-12-01T00:30:00,MTR1,15,kWh,1.5:E,2.5\n"
			+ "T,1764583200,2\n"
			+ "E,after,the,trailer\n";

	@Test
	public void eventAndUsageRecordsBecomePayloadsUntilTheTrailer() throws Exception {
		ProcessorRun run = ProcessorRun.run(FileParserCSV.class, FEED, 0);

		assertEquals(2, run.documents.size());
		assertTrue(run.documents.get(0).contains("<ga:Origin>in.dat</ga:Origin><ga:ServProvExtRefId>SP01</ga:ServProvExtRefId>"
				+ "<ga:Event><ga:RecordType>E</ga:RecordType><ga:DateTime>2026-12-01T10:00:00</ga:DateTime>"
				+ "<ga:DeviceId>MTR1</ga:DeviceId><ga:Name>Outage</ga:Name></ga:Event>"
				+ "<ga:RawData>E,2026-12-01T10:00:00,MTR1,Outage</ga:RawData>"));
		assertTrue(run.documents.get(1).contains("<ga:IntervalDuration>15</ga:IntervalDuration><ga:UOM>kWh</ga:UOM>"
				+ "<ga:Intervals><ga:Interval><ga:Value>1.5</ga:Value><ga:Status>E</ga:Status></ga:Interval>"
				+ "<ga:Interval><ga:Value>2.5</ga:Value></ga:Interval></ga:Intervals>"));
		// The trailer's seconds are scaled by 1000 to build the java.util.Date shown in the
		// summary.
		assertTrue(run.summary(), run.summary().contains("created " + new java.util.Date(1764583200000L)
				+ ", expected 2, USAGE 1, EVENT 1, invalid rows 0"));
	}

	@Test
	public void restartFromTheGivenPositionSkipsTheLinesDone() throws Exception {
		long afterFirst = ProcessorRun.run(FileParserCSV.class, FEED, 0).positions.get(0);

		// Starting after the E line leaves the U line as the only document. The trailer still
		// stops the run before the final line.
		ProcessorRun run = ProcessorRun.run(FileParserCSV.class, FEED, afterFirst);

		assertEquals(1, run.documents.size());
		assertTrue(run.documents.get(0).contains("<ga:Usage>"));
	}

	@Test
	public void usageLineWithoutIntervalsIsInvalid() throws Exception {
		// A U line that ends at the unit holds no interval, so it is saved as invalid. The E line
		// after it still becomes a document.
		ProcessorRun run = ProcessorRun.run(FileParserCSV.class, "U,s,e,MTR1,15,kWh\nE,d,MTR1,n\n", 0);

		assertEquals(1, run.documents.size());
		assertEquals(1, run.invalidRows().length);
	}
}
