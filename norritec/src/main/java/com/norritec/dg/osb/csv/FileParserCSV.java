/*
 * Reads a comma-separated text stream line by line and turns each usage or event line into one
 * standalone XML payload document through JAXB, while a trailer line supplies the creation time
 * and expected record total and ends reading. loadNextPortion drives each step: readFields applies
 * the start offset once, records where the line begins and passes over blank lines, then
 * processData picks a handler from the first field. The usage and event handlers copy columns into
 * generated objects wrapped in a payload that also carries the origin, provider reference and raw
 * line, and store the marshalled bytes as the inherited lastPortion. A line that fails any step
 * goes to the file processor as an invalid row with its start position and text.
 */
package com.norritec.dg.osb.csv;

import com.norritec.d1.sgg.osb.common.FileParser2;
import com.norritec.d1.sgg.osb.common.FileProcessor;
import com.norritec.d1.sgg.osb.common.FileProcessor2;
import com.norritec.dg.osb.common.FileParserGeneric;
import com.norritec.dg.osb.plain.EventType;
import com.norritec.dg.osb.plain.IntervalType;
import com.norritec.dg.osb.plain.ObjectFactory;
import com.norritec.dg.osb.plain.PayloadType;
import com.norritec.dg.osb.plain.UsageType;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Date;
import java.util.List;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;


/**
 * Holds per-stream state (current line, its type and start position, running counts and trailer
 * data), so one instance parses one stream.
 */
public class FileParserCSV extends FileParserGeneric implements FileParser2 {

	/**
	 * Fields are split on each literal comma with no quoting, and String.split drops trailing
	 * empty fields, so "E,t,d," yields three fields and fails the event length check.
	 */
	private static final String FIELD_SEPARATOR = ",";

	/**
	 * Column 0 of every record holds its type code, compared exactly, with no trimming or case
	 * folding, against the identifiers below.
	 */
	private static final int HEADER_RECORDTYPE = 0;
	
	// Event header
	private static final String RECORD_ID_EVENT = "E";
	/**
	 * Minimum field count for an event line: type, date-time, device id and name; extra columns
	 * are ignored.
	 */
	private static final int HEADER_EVENT_LENGTH = 4;	 
	private static final int HEADER_EVENT_DATETIME = 1;
	private static final int HEADER_EVENT_DEVICEID = 2;
	private static final int HEADER_EVENT_NAME = 3;
	
	// Usage header
	private static final String RECORD_ID_USAGE = "U";
	/**
	 * processUsageData rejects lengths up to and including this, so a usage line needs at least
	 * seven fields, that is one or more interval columns after the unit of measure.
	 */
	private static final int HEADER_USAGE_LENGTH = 6;	 
	private static final int HEADER_USAGE_START = 1;
	private static final int HEADER_USAGE_END = 2;
	private static final int HEADER_USAGE_DEVICEID = 3;
	private static final int HEADER_USAGE_INTERVAL = 4;
	private static final int HEADER_USAGE_UOM = 5;
	
	// Trailer record
	private static final String RECORD_ID_TRAIL = "T";
	/**
	 * A trailer needs its type, the creation time in seconds and the expected record total.
	 */
	private static final int TRAIL_LENGTH = 3;
	private static final int TRAIL_CREATION = 1;
	private static final int TRAIL_TOTALRECORDS = 2;

	/**
	 * Appended when the raw line is handed back, because readLine strips the terminator; the bytes
	 * therefore end with this platform's separator whatever the file used.
	 */
	protected String lineSeparator = System.getProperty("line.separator");
	
	// Trailer info
	private Date creationDateTime = null;	
	
	// Current record info
	protected long curPortionStart = 0;
	/**
	 * Text of the line last read, without its terminator, and null once the stream is exhausted;
	 * it serves both as payload RawData and as the saved invalid row.
	 */
	protected String currentInputPortion = null;
	/**
	 * Set from the first column of each processed line, UNKNOWN for an unrecognised code;
	 * getCurrentTransactionType reads it.
	 */
	private RecordType currentType = RecordType.UNKNOWN;

	// File reader
	private DataInputStream dataReader;

	// Total counters
	private int eventCount = 0;
	/**
	 * Counts only lines whose XML payload was built; trailer, blank and rejected lines add
	 * nothing.
	 */
	private int usageCount = 0;

	// XML transformer
	ObjectFactory factory = new ObjectFactory();
	
	/**
	 * Create the payload for the current input record
	 * @return
	 */
	private PayloadType createPayload() {
		// Each record gets a fresh payload holding the inherited origin and the raw line; the
		// caller attaches exactly one usage or event body.
		PayloadType payload = factory.createPayloadType();
		payload.setOrigin(origin);
		// The provider reference is only available from a FileProcessor2; with a plain
		// FileProcessor that element stays null.
		if (fileProcessor instanceof FileProcessor2) {
			payload.setServProvExtRefId(((FileProcessor2)fileProcessor).getServiceProviderExternalReferenceId());
		}
		payload.setRawData(currentInputPortion);
		
		return payload;
	}

	@Override
	public Date getCreationDateTime() {
		return creationDateTime;
	}
	
	public byte[] getCurrentInputPortion() {
		byte[] data = null; 
		if (currentInputPortion != null) {
			// Rebuilds the line's bytes for invalid-row storage by re-adding a separator; after
			// end of stream an empty array is returned rather than null.
			data = (currentInputPortion + lineSeparator).getBytes();
		} else {
			data = new byte[0]; 
		}
		
		return data;
	}

	public FileProcessor.TransactionType getCurrentTransactionType() {
		// Anything other than a usage line, including trailer and unknown lines, reports EVENT.
		return (currentType == RecordType.USAGE ? FileProcessor.TransactionType.USAGE : FileProcessor.TransactionType.EVENT);
	}

	private RecordType getCurrentType(String type) {
		RecordType rec = RecordType.UNKNOWN;
		
		if (RECORD_ID_USAGE.equals(type)) {
			rec = RecordType.USAGE;
		} else if (RECORD_ID_EVENT.equals(type)) {
			rec = RecordType.EVENT;
		} else if (RECORD_ID_TRAIL.equals(type)) {
			rec = RecordType.TRAIL;
		}
		
		return rec;
	}

	public long getPosition() {
		// Positions come from the file processor rather than from this parser's own reading.
		return fileProcessor.getCurrentInputPosition();
	}

	private DataInputStream getReader() {
		if (dataReader == null) {
			// Created lazily around the inherited input; DataInputStream adds no buffer of its
			// own, so the skip done on the raw stream and this reader share one byte offset.
			dataReader = new DataInputStream(input);
		}
		return dataReader;
	}
	
	public int getTransactionCount(FileProcessor.TransactionType transactionType) {
		// Any type other than USAGE returns the event count.
		return (transactionType.equals(FileProcessor.TransactionType.USAGE) ? usageCount : eventCount);
	}

	/**
	 * Process record based on type
	 * @param fields
	 * @throws Exception
	 */
	private void processData(String[] fields) throws Exception {
		// The type is stored before dispatch so getCurrentTransactionType reflects this line even
		// when its handler throws.
		currentType = getCurrentType(fields[HEADER_RECORDTYPE]);
		switch(currentType) {
			case USAGE: {
				lastPortion = processUsageData(fields);
				usageCount++;
				break;
			}
			case EVENT: {
				lastPortion = processEventData(fields);
				eventCount++;
				break;
			}
			case TRAIL: {
				processTrailData(fields);
				// The trailer ends reading even if more lines follow, and it produces no portion
				// of its own.
				eof = true;
				break;
			}
			default: {
				// Unknown codes throw so loadNextPortion saves the line as invalid and the next
				// call moves on.
				throw new Exception("Invalid input record");
			}
		}
	}
	
	/**
	 * Load next fragment as being a single record
	 */
	protected void loadNextPortion() {
		try {
			String[] fields = readFields();
			
			// A null field array means readLine reached end of stream.
			if (fields == null) {
				eof = true;
			} else {
				processData(fields);
			}
		} catch (Exception e) {
			// Any failure, from short lines to unparsable trailer numbers, is reported with the
			// line's start position and raw bytes; eof is left as it was, so the next call reads
			// the following line.
			fileProcessor.saveInvalidRow(curPortionStart, getCurrentInputPortion(), e.toString());
		}
	}
	
	/**
	 * Create an byte array for an event
	 * @param fields
	 * @return
	 * @throws Exception
	 */
	private byte[] processEventData(String[] fields) throws Exception {
		if (fields.length < HEADER_EVENT_LENGTH) {
			throw new Exception("Invalid input record");
		} else {
			EventType evt = factory.createEventType();
			
			evt.setRecordType(fields[HEADER_RECORDTYPE]);
			evt.setDateTime(fields[HEADER_EVENT_DATETIME]);
			evt.setDeviceId(fields[HEADER_EVENT_DEVICEID]);
			evt.setName(fields[HEADER_EVENT_NAME]);
	
			PayloadType payload = createPayload();
			payload.setEvent(evt);

			// Marshals the payload element into standalone XML bytes, which processData stores as
			// lastPortion.
			return GetPlainXMLBytes(factory.createPayload(payload));
		}
	}

	/**
	 * Process trail data
	 * @param fields
	 * @throws Exception
	 */
	private void processTrailData(String[] fields) throws Exception {
		if (fields.length < TRAIL_LENGTH) {
			throw new Exception("Invalid input record");
		} else {
			// Convert seconds from 1970 and so to Date
			creationDateTime = new Date(Long.valueOf(fields[TRAIL_CREATION])*1000);
			// expectedTotal is inherited; "12" parses to 12, while a non-numeric field throws
			// after creationDateTime has already been set, for example 90 seconds as 90000
			// milliseconds.
			expectedTotal = Integer.valueOf(fields[TRAIL_TOTALRECORDS]);
		}
	}

	/**
	 * Create an byte array for a usage
	 * @param fields
	 * @return
	 * @throws Exception
	 */
	private byte[] processUsageData(String[] fields) throws Exception {
		byte[] portion = null;
		
		if (fields.length <= HEADER_USAGE_LENGTH) {
			throw new Exception("Invalid input record");
		} else {
			List<IntervalType> ivs;
			
			UsageType usage = factory.createUsageType();
			
			usage.setRecordType(fields[HEADER_RECORDTYPE]);
			usage.setStartDateTime(fields[HEADER_USAGE_START]);
			usage.setEndDateTime(fields[HEADER_USAGE_END]);
			usage.setDeviceId(fields[HEADER_USAGE_DEVICEID]);
			usage.setIntervalDuration(fields[HEADER_USAGE_INTERVAL]);
			usage.setUOM(fields[HEADER_USAGE_UOM]);
			
			
			// A fresh list object is attached first so getInterval returns its live list, and
			// intervals added below appear in the marshalled usage.
			usage.setIntervals(factory.createIntervalList());
			ivs = usage.getIntervals().getInterval();
			// Process all intervals
			for (int i = HEADER_USAGE_UOM+1; i < fields.length; i++) {
				IntervalType iv = factory.createIntervalType();
				// Each interval column is a value with an optional colon and status: "4.2:E" gives
				// value 4.2 and status E, "4.2" gives only a value, and anything after a second
				// colon is dropped.
				String fieldData[] = fields[i].split(":");
				iv.setValue(fieldData[0]);
				if (fieldData.length > 1) {
					iv.setStatus(fieldData[1]);
				}
				ivs.add(iv);
			}

			PayloadType payload = createPayload();
			payload.setUsage(usage);
			portion = GetPlainXMLBytes(factory.createPayload(payload));
		}
		
		return portion;
	}
	
	private String[] readFields() throws IOException {
		String[] fields = null;
		
		// Applies the inherited start offset once, before the first line's position is recorded.
		skipToStartPosition();
		// Captured before reading so the position marks where the line begins, as reported for
		// invalid rows.
		curPortionStart = getPosition();
		
		String line = getReader().readLine();
		currentInputPortion = line;
		if (line != null) {
			fields = line.split(FIELD_SEPARATOR);
			
			// Skip empty lines
			while (fields != null && ((fields.length == 0) || (fields.length == 1 && fields[0].replaceAll(" ", "").length() == 0))) {
				curPortionStart = getPosition();
				// Blank lines are passed over by reading the next line recursively; a line of
				// spaces or only commas counts as blank, since ",," splits to zero fields, and the
				// recursive call records its own start position.
				fields = readFields();
			}
		}
		
		return fields;
	}
	
	private void skipToStartPosition() throws IOException {
		if (startPosition > 0) {
			// Skips startPosition minus one bytes, treating the position as one-based: a value of
			// 11 starts reading at byte offset 10; it is then zeroed so it applies once.
			input.skip(startPosition-1);
			startPosition = 0;
		}
	}
	
	/**
	 * Return byte array of a JAXBElement<PayloadType>.
	 * 
	 * @param payload
	 * 		given JAXB element
	 * @return
	 * 		byte array
	 */
	private static byte[] GetPlainXMLBytes(JAXBElement<PayloadType> payload) throws JAXBException {
		// A new JAXB context is built from the package name on every call; that package's
		// ObjectFactory registers the types and the Payload element the marshaller needs.
		byte[] b;
		JAXBContext jc;
		Marshaller marshaller;
		ByteArrayOutputStream output;
		
	
		// Getting JAXB context
		jc = JAXBContext.newInstance("com.norritec.dg.osb.plain");

		// Creating marshaller (to create XML from Payload object)
		marshaller = jc.createMarshaller();

		// Marshalling data
		output = new ByteArrayOutputStream(100);
		marshaller.marshal(payload, output);
		b = output.toByteArray();
		
		return b;
	}

	/**
	 * Classifies a line by its first field; UNKNOWN covers every other code.
	 */
	private enum RecordType {
		USAGE, EVENT, TRAIL, UNKNOWN
	}
}
