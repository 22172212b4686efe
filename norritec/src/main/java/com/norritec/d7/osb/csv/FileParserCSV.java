/*
 * Turns comma-separated event records into one XML document per record, read with a quote-aware
 * record reader using comma and double quote. A caller sets the input stream and the processor,
 * optionally a start position, then calls getNextStream repeatedly. The first call opens the
 * reader, consumes and checks the header line, and moves to the start position if one was set.
 * Each later call skips blank records, converts the next record into XML, and returns it as a
 * stream. It returns null once the input is exhausted. Records that fail conversion go to the
 * processor's saveInvalidRow with their start position and raw text.
 */
package com.norritec.d7.osb.csv;

import com.norritec.d1.sgg.osb.common.FileParser;
import com.norritec.d1.sgg.osb.common.FileProcessor;
import com.norritec.d1.sgg.osb.common.FileProcessor2;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

public class FileParserCSV implements FileParser {

    // Field Delimiters
    private final static char DELIMITER = ',';
    /**
     * Quote character: a quoted column may span lines, and a doubled quote inside it yields one
     * literal quote.
     */
    private final static char WRAPPER = '"';

    /**
     * Returned by getTotalExpected, since nothing in this class assigns expectedTotal.
     */
    protected final static int TOTAL_EXPECTED_UNAVAILABLE = -1;
    protected int expectedTotal = TOTAL_EXPECTED_UNAVAILABLE;
    protected final static String ERROR_INVALID_RECORD = "Invalid input record";
    protected final static String ELM_ORIGIN_NAME = "Origin";
    protected final static String OUTPUT_ELM_SP_EXT_REF_ID = "ServProvExtRefId";
    protected final static String RAW_ELM_NAME = "RawData";

    protected FileProcessor fileProcessor = null;
    protected String origin = "";
    protected long startPosition = 0;

    protected CharSVRecordReader csvReader;
    protected BufferedReaderEx inputReader = null;
    /**
     * Set when the record reader returns null; from then on getNextStream returns null without
     * reading.
     */
    protected boolean eof = false;
    protected InputStream input;
    /**
     * XML bytes of the record converted by the latest loadNextPortion, or null when none was
     * converted.
     */
    protected byte[] lastPortion = null;
    protected long curPortionStart = 0;
    /**
     * Counts only records converted successfully; blank and invalid records are not included.
     */
    protected int recordCount = 0;
    /**
     * Reused buffer that the record reader clears and refills with the raw text of each record,
     * physical lines joined by "\n".
     */
    protected StringBuilder currentInputPortion = null;
    /**
     * Holds the first line as read, or null for empty input; the constant HEADER is what gets
     * written, not this value.
     */
    protected String headerLine = "";
    
    //@formatter:off
	private final static String HEADER =
		// The following represents the first line and column names of the input file,
		// comma separated. Format provided is a one-liner
		"event_log_id,event_id,event_name,event_time,insertion_time,event_args,src_mac,src_name,src_util_id," +
		"src_device_type,src_event_count,src_admin_state,src_ops_state,src_location_util_id,src_location_type," +
		"src_service_pt_util_id,src_service_pt_type,src_addr_line1,src_addr_line2,src_city,src_state,src_postal_code," +
		"src_region_code,src_latitude,src_longitude,src_dist_net_transformer_util_id,src_dist_net_feeder_util_id," +
		"src_dist_net_substation_util_id,src_dist_net_attr1,src_dist_net_attr2,src_dist_net_attr3,proxy_mac," +
		"proxy_name,proxy_util_id,proxy_device_type,event_job_id,event_last_updated_by,event_assigned_to," +
		"event_severity,event_category1,event_category2,event_category3,event_text" + "\r\n";
	//@formatter:on

    private final static String RESULT_NAMESPACE = "http://xmlns.oracle.com/SSNEvent";
    private final static String ROOT_ELM_NAME = "DeviceEvents";
    private final static String EVENT_ELM_NAME = "DeviceEvent";
    private final static String[] FIELD_NAMES = {
        // @formatter:off
        "event_log_id", "event_id", "event_name", "event_time", "insertion_time", "event_args", "src_mac",
        "src_name", "src_util_id", "src_device_type", "src_event_count", "src_admin_state", "src_ops_state",
        "src_location_util_id", "src_location_type", "src_service_pt_util_id", "src_service_pt_type", "src_addr_line1",
        "src_addr_line2", "src_city", "src_state", "src_postal_code", "src_region_code", "src_latitude",
        "src_longitude", "src_dist_net_transformer_util_id", "src_dist_net_feeder_util_id",
        "src_dist_net_substation_util_id", "src_dist_net_attr1", "src_dist_net_attr2", "src_dist_net_attr3",
        "proxy_mac",
        "proxy_name", "proxy_util_id", "proxy_device_type", "event_job_id", "event_last_updated_by",
        "event_assigned_to",
        "event_severity", "event_category1", "event_category2", "event_category3", "event_text"

        // @formatter:on
    };

    /**
     * The record reader keeps column state between calls, so one instance serves the whole input.
     */
    public FileParserCSV() {
        csvReader = new CharSVRecordReader(DELIMITER, WRAPPER);
        currentInputPortion = new StringBuilder();
    }

    @Override
    public InputStream getNextStream() throws IOException {
        ByteArrayInputStream result = null;
        // Once eof is set, no further read is attempted.
        if (!eof) {
            loadNextPortion();
            if (lastPortion != null) {
                result = new ByteArrayInputStream(lastPortion);
            }
        }
        return result;
    }

    @Override
    public long getPosition() {
        // Requires setProcessor first. Before the reader exists, this is the processor's position
        // unchanged.
        return fileProcessor.getCurrentInputPosition() - (inputReader != null ? inputReader.getOffset() : 0);
    }

    @Override
    public void setInputStream(InputStream value) {
        input = value;
    }

    @Override
    public void setProcessor(FileProcessor value) {
        fileProcessor = value;
        // Origin is captured once here and written into every generated document.
        origin = fileProcessor.getOrigin();
    }

    @Override
    public void setStartPosition(long value) {
        startPosition = value;
    }

    public int getRecordCountEvent() {
        return recordCount;
    }

    public int getRecordCountUsage() {
        // Always 0; all records are counted as events.
        return 0;
    }

    /**
     * Writes an element with the given value; skipped when the value is empty unless createEmpty is set.
     */
    public static void addElm(XMLStreamWriter writer, String elmNamespace, String elmName, String elmValue,
        boolean createEmpty) throws XMLStreamException {
        // A null value with createEmpty writes an empty element. An empty or null value without
        // createEmpty writes nothing.
        if ((elmValue != null && !elmValue.isEmpty()) || createEmpty) {
            writer.writeStartElement(elmNamespace, elmName);
            if (elmValue != null) {
                writer.writeCharacters(elmValue);
            }
            writer.writeEndElement();
        }
    }

    @Override
    public int getTotalExpected() {
        return expectedTotal;
    }

    @Override
    /*
     * Raw input of the current record prefixed by the header line, used when saving an invalid row
    */
    public byte[] getCurrentInputPortion() {
        // Prefixes the fixed HEADER constant, which already ends in "\r\n", so the saved row is a
        // one-record CSV. getBytes uses the platform default charset.
        StringBuilder hdr = new StringBuilder(HEADER);
        hdr.append(currentInputPortion.toString());
        hdr.append("\r\n");
        return hdr.toString().getBytes();
    }

    @Override
    public FileProcessor.TransactionType getCurrentTransactionType() {
        return FileProcessor.TransactionType.EVENT;
    }

    @Override
    public int getTransactionCount(FileProcessor.TransactionType type) {
        return type.equals(FileProcessor.TransactionType.EVENT) ? this.recordCount : 0;
    }

    /**
     * Reads the next non-blank record and converts it into XML.
     * 
     * @throws IOException
     */
    protected void loadNextPortion() throws IOException {
        lastPortion = null;
        boolean done = false;

        // The first call here also consumes the header, so the first record read is a data record.
        BufferedReaderEx localStream = getInputReader();

        while (!done) {
            // Taken before each read so that saveInvalidRow gets the start of the failing record,
            // not the point after it.
            curPortionStart = getPosition();
            String[] arr = csvReader.read(localStream, currentInputPortion);

            // Skips blank records. An empty line parses to [""], and a line of only whitespace
            // does too, because leading whitespace is never kept, so both are dropped here.
            while (arr != null && (arr.length == 0 || (arr.length == 1 && arr[0].replaceAll(" ", "").length() == 0))) {
                curPortionStart = getPosition();
                arr = csvReader.read(localStream, currentInputPortion);
            }

            if (arr != null) {
                try {
                    lastPortion = processRecordDetail(arr);
                    done = true;
                    ++recordCount;
                }
                catch (Exception e) {
                    // An exception from the record reader itself, such as an unterminated quote,
                    // is not caught here and propagates to the caller. Here lastPortion stays
                    // null, so this getNextStream call returns null while eof stays false.
                    fileProcessor.saveInvalidRow(curPortionStart, getCurrentInputPortion(), e.getMessage());
                    break;
                }
            }
            else {
                // Only a null from the record reader marks the end.
                eof = true;
                done = true;
            }
        }
    }

    /**
     * Converts the columns of one record into the device event XML document.
     * 
     * @param recordColumns
     * @return the XML document bytes
     * @throws Exception
     */
    private byte[] processRecordDetail(String[] recordColumns) throws Exception {

        // Extra columns are accepted, but any record with fewer columns than FIELD_NAMES is
        // rejected.
        if (recordColumns.length < FIELD_NAMES.length) {
            throw new Exception(ERROR_INVALID_RECORD);
        }

        StringWriter outData = new StringWriter();
        XMLOutputFactory factory = XMLOutputFactory.newInstance();

        XMLStreamWriter writer = factory.createXMLStreamWriter(outData);
        writer.writeStartDocument();
        // The namespace is bound as default before the root is written, so elements are
        // unprefixed. writeDefaultNamespace then emits the xmlns attribute on the root.
        writer.setDefaultNamespace(RESULT_NAMESPACE);
        writer.writeStartElement(RESULT_NAMESPACE, ROOT_ELM_NAME);
        writer.writeDefaultNamespace(RESULT_NAMESPACE);

        // The service provider element appears only when the processor is a FileProcessor2.
        if (fileProcessor instanceof FileProcessor2) { // Add Service Provider Id
            addElm(writer, RESULT_NAMESPACE, OUTPUT_ELM_SP_EXT_REF_ID,
                ((FileProcessor2) fileProcessor).getServiceProviderExternalReferenceId(), true);
        }
        addElm(writer, RESULT_NAMESPACE, ELM_ORIGIN_NAME, origin, true);

        writer.writeStartElement(RESULT_NAMESPACE, EVENT_ELM_NAME); // One record per Device Event
        // After the length check this always equals FIELD_NAMES.length. For example, with 45
        // columns, only the first 43 are written and the rest are dropped.
        int jClmCount = recordColumns.length < FIELD_NAMES.length ? recordColumns.length : FIELD_NAMES.length;

        for (int j = 0; j < jClmCount; ++j) {
            // createEmpty is true, so every field element is present even when its column is
            // empty.
            addElm(writer, RESULT_NAMESPACE, FIELD_NAMES[j], recordColumns[j], true);
        }

        // The raw record text, including line breaks of wrapped columns, is carried alongside the
        // parsed fields.
        addElm(writer, RESULT_NAMESPACE, RAW_ELM_NAME, currentInputPortion.toString(), true);

        writer.writeEndElement(); // EVENT_ELM_NAME
        writer.writeEndElement(); // Root Element
        writer.writeEndDocument();
        writer.flush();
        writer.close();

        return outData.toString().getBytes();

    }

    /**
     * reads header line
     * 
     * @return the input reader
     * @throws IOException
     */
    protected BufferedReaderEx getInputReader() throws IOException {
        // The reader is built lazily, on the first record request, from the stream set by
        // setInputStream.
        if (inputReader == null) {
            inputReader = new BufferedReaderEx(input);
            headerLine = inputReader.readLine();
            // The header is consumed before moving, so a resumed run still reads it. startPosition
            // is cleared so the move happens once.
            if (startPosition > 0) {
                inputReader.goTo(startPosition);
                startPosition = 0;
            }
            // The header is parsed by itself only to check that its syntax is valid; the columns
            // returned are discarded, and a malformed header throws here. An empty input has none.
            if (headerLine != null) {
                // A separate reader without an output buffer leaves the main reader's position and
                // currentInputPortion untouched.
                csvReader.read(new BufferedReaderEx(new ByteArrayInputStream(headerLine.getBytes())));
            }
        }
        return inputReader;
    }
}
