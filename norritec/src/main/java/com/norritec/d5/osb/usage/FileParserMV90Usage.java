/*
 * Converts an MV90 fixed-width usage file into a series of XML documents, one per channel, each
 * holding the customer record, the channel header record, the interval readings from that
 * channel's data records and the raw data. getNextStream drives processMV90File, which reads
 * records through MV90RecordReader into a BufferedReaderEx. The customer and header XML is not
 * written until the first data record arrives, and the channel is closed when a new customer
 * record, a new header record or the trailer is seen. The process methods share endElementCnt, the
 * count of open elements, so the end-of-channel step can close them all. setInputStream and
 * setProcessor must be called before the first getNextStream, because the reader and the position
 * come from them; setStartPosition lets a restart skip records.
 */
package com.norritec.d5.osb.usage;

import com.norritec.d1.sgg.osb.common.FileParser2;
import com.norritec.d1.sgg.osb.common.FileProcessor;
import com.norritec.d1.sgg.osb.common.FileProcessor2;
import com.norritec.d5.osb.common.BufferedReaderEx;
import com.norritec.d5.osb.common.MV90RecordReader;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * State in the fields below persists across getNextStream calls and is never reset, so one
 * instance parses one input.
 */
public class FileParserMV90Usage implements FileParser2 {

	/**
	 * Message for the record errors thrown here; it reaches saveInvalidRow as the reason.
	 */
	private static final String ERROR_INVALID_RECORD = "Invalid input record";
	/**
	 * Set by setProcessor; it supplies the input position, the origin and the invalid-row sink, so
	 * it must be set before parsing starts.
	 */
	private FileProcessor fileProcessor = null;
	protected static final String ELM_ORIGIN_NAME = "Origin";
	protected static final String OUTPUT_ELM_SP_EXT_REF_ID = "ServProvExtRefId";
	protected static final String RAW_ELM_NAME = "RawData";
	/**
	 * Type codes in the *_TYPE_INDEX tables: 2 selects getDateField, 3 selects getDoubleFields in
	 * channel headers, and any other code is read with getStringFields.
	 */
	private static final int dateField = 2;
	private static final int doubleField = 3;
	private static final String RESULT_NAMESPACE = "http://xmlns.oracle.com/MV90Usage";
	private static final String ROOT_ELM_NAME = "MV90_DATA";
	private static final String CUSTOMER_NODE = "CUSTOMER_RECORD";
	private static final String CHANNEL_HEADER_NODE = "CHANNEL_HEADER_RECORD";
	
	// Customer Record
	private static final String[] CUSTOMER_RECORD_FIELD_NAMES = { "CM_CUSTID", "CM_NAME", "CM_ADDR1", "CM_ADDR2", "CM_ACCOUNT", "PADDING", "CM_CYCLE",
			"CM_CALMONTH", "CM_LOGCHANS", "TRANSTYP", "CM_APPLCODE", "TA_START", "TA_STOP", "XF_NAME", "XF_UPLD", "DR_NOTE", "CM_SIC", "CM_RATE" };
	/**
	 * Field widths in characters, parallel to the names by index. The customer loop reads only the
	 * first 17 widths, so CM_RATE and the trailing entries are never read. The whole table sums to
	 * 214, as do the channel and optional header tables.
	 */
	private static final int[] CUSTOMER_RECORD_FIELD_INDEX = { 20, 20, 20, 20, 20, 4, 2, 1, 4, 2, 2, 10, 10, 12, 1, 40, 8, 6, 10, 2 };
	/**
	 * Parallel to the names; entries 11 and 12 (TA_START, TA_STOP) are read as dates.
	 */
	private static final int[] CUSTOMER_RECORD_TYPE_INDEX = { 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 2, 2, 1, 1, 1, 1, 0, 0 }; // 0 is not populated
	
	// Channel Record
	private static final String[] CHANNEL_RECORD_FIELD_NAMES = { "DC_CUSTID", "DC_RECID", "DC_GROUP", "DC_METERID", "TA_START", "TA_STOP",
			"DR_DSTTIME", "DSTTYPE", "DC_PYSCHAN", "DC_LOGCHAN", "DC_UMCODE", "CHANSTAT", "INTSTAT", "DC_REGTYPE", "STRTMTR", "STOPMTR", "DC_VDEMAND",
			"DC_MMULT", "DC_PMULT", "DC_POFFS", "DC_PTRATIO", "DC_SERVTYPE", "PULSES", "DR_INPHR", "PRIDES", "SECDES", "XFSEQ", "STATUS", "DR_DEVSN",
			"DR_TDATE", "DC_NDIALS", "DC_FLOW", "DC_KVASET", "ORIGIN", "LOGCHAN", "DATA_TYPE" };
	/**
	 * The loop reads 36 of these 37 widths, which add up to 212 characters, and leaves the last
	 * width of 2 unread.
	 */
	private static final int[] CHANNEL_RECORD_FIELD_INDEX = { 20, 14, 6, 12, 10, 10, 10, 1, 2, 2, 2, 1, 1, 1, 10, 10, 10, 10, 10, 10, 10, 1, 10, 2, 6,
			6, 2, 2, 8, 6, 1, 1, 2, 1, 1, 1, 2 };
	/**
	 * Entries 4 to 6 and 29 are dates (TA_START, TA_STOP, DR_DSTTIME, DR_TDATE), and entries 16 to
	 * 20 are decimals (DC_VDEMAND to DC_PTRATIO).
	 */
	private static final int[] CHANNEL_RECORD_TYPE_INDEX = { 1, 1, 1, 1, 2, 2, 2, 1, 1, 1, 1, 1, 1, 1, 1, 1, 3, 3, 3, 3, 3, 1, 1, 1, 1, 1, 1, 1, 1, 2, 1,
			1, 1, 1, 1, 1, 0 };
	/**
	 * Implied decimal places for the decimal fields; for example, DC_PMULT at index 18 is read as
	 * getDoubleFields(10, 5, '.'). Zero entries belong to fields not read as decimals.
	 */
	private static final int[] CHANNEL_RECORD_DECIMAL_INDEX = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 2, 3, 5, 4, 4, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };

	// Optional Channel header
	private static final String CHANNEL_HEADER_NODE_101 = "CHANNEL_HEADER_RECORD_101";
	private static final String[] CHANNEL_HEADER_OPTIONAL_101_NAMES = { "DC_CUSTID", "DC_RECID", "DC_GROUP", "DC_METERID", "DC_REGTYPE", "NRSTRTMTR",
			"NRSTOPMTR", "NR_VDEMAND", "NR_MMULT" };
	/**
	 * Each optional table has two more widths than names; the loops stop at the name count, so the
	 * last two widths are never read.
	 */
	private static final int[] CHANNEL_HEADER_OPTIONAL_101_INDEX = { 20, 14, 6, 12, 1, 10, 10, 10, 10, 119, 2 };
	private static final String CHANNEL_HEADER_NODE_102 = "CHANNEL_HEADER_RECORD_102";
	private static final String[] CHANNEL_HEADER_OPTIONAL_102_NAMES = { "DC_CUSTID", "DC_RECID", "DC_GROUP", "DC_METERID", "DC_REGTYPE", "MRSTRTMTR",
			"MRSTOPMTR", "MR_VDEMAND", "MR_MMULT", "MR_NDIALS", "MR_SEQ", "MR_UOM", "MR_ADDFLAG" };
	private static final int[] CHANNEL_HEADER_OPTIONAL_102_INDEX = { 20, 14, 6, 12, 1, 10, 10, 10, 10, 1, 2, 2, 1, 113, 2 };
	private static final String CHANNEL_HEADER_NODE_110 = "CHANNEL_HEADER_RECORD_110";
	private static final String[] CHANNEL_HEADER_OPTIONAL_110_NAMES = { "DC_CUSTID", "DC_RECID", "SU_ADATA1", "SU_ADATA2", "SU_ADATA3", "SU_ADATA4" };
	private static final int[] CHANNEL_HEADER_OPTIONAL_110_INDEX = { 20, 14, 30, 30, 30, 30, 58, 2 };
	private static final String CHANNEL_HEADER_NODE_111 = "CHANNEL_HEADER_RECORD_111";
	private static final String[] CHANNEL_HEADER_OPTIONAL_111_NAMES = { "DC_CUSTID", "DC_RECID", "SU_ADATA1", "SU_ADATA2", "SU_ADATA3", "SU_ADATA4",
			"SU_ADATA5", "SU_ADATA6", "SU_ADATA7", "SU_ADATA8", "SU_ADATA9", "SU_ADATA10" };
	private static final int[] CHANNEL_HEADER_OPTIONAL_111_INDEX = { 20, 14, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 78, 2 };
	private static final String CHANNEL_HEADER_NODE_112 = "CHANNEL_HEADER_RECORD_112";
	private static final String[] CHANNEL_HEADER_OPTIONAL_112_NAMES = { "DC_CUSTID", "DC_RECID", "SU_NDATA1", "SU_NDATA2", "SU_NDATA3", "SU_NDATA4",
			"SU_NDATA5", "SU_NDATA6", "SU_NDATA7", "SU_NDATA8", "SU_NDATA9", "SU_NDATA10" };
	private static final int[] CHANNEL_HEADER_OPTIONAL_112_INDEX = { 20, 14, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 78, 2 };

	/**
	 * Index 1 names the element wrapping all readings of a portion, 2 wraps one reading, 3 holds
	 * its value, and 4 and 5 hold the channel and interval status; index 0 is never written.
	 */
	private static final String[] DATA_RECORD_NAMES = { "CM_CUSTID", "INTERVAL", "RECORDING", "VALUE", "CHANNEL_STATUS", "INTERVAL_STATUS" };
	/**
	 * Only the first width, 20, is used, to read the leading field of each data record.
	 */
	private static final int[] DATA_RECORD_INDEX = { 20, 192 };
	private static final String[] TRAILER_RECORD_FIELD_NAMES = { "CUSTID", "TOTCUST", "TOTREC", "PADDING", "XF_TSTAMP" };
	/**
	 * Only TOTCUST (index 1) and XF_TSTAMP (index 4) are kept; these widths sum to 212.
	 */
	private static final int[] TRAILER_RECORD_FIELD_INDEX = { 20, 10, 10, 160, 12 };
	private static final String STATUS = "STATUS";
	/**
	 * Prefix added to bit numbers written under CHANNEL_STATUS, which sets them apart from
	 * interval status bits.
	 */
	private static final String E_STATUS = "C";
	/**
	 * Field name whose value is read but not written in the customer output.
	 */
	private static final String PADDING = "PADDING";

	// For file input
	private long startPosition = 0L;
	/**
	 * Created lazily by getInputReader on the first getNextStream and kept for the whole input, so
	 * there is no reader for getCurrentInputPortion before then.
	 */
	private BufferedReaderEx inputReader = null;
	/**
	 * Set when the trailer is processed, when the input ends during the initial skip, or when a
	 * record fails; after that getNextStream returns null.
	 */
	private boolean eof = false;
	private InputStream input;
	/**
	 * Bytes of the last XML document built; null when the last attempt produced nothing.
	 */
	private byte[] lastPortion = null;
	/**
	 * Input position recorded before each record read, so a failing record is reported from its
	 * own start.
	 */
	private long curPortionStart = 0L;
	/**
	 * Counts XML documents produced successfully, one per closed channel.
	 */
	private int recordCount = 0;

	/**
	 * Keeps the channel settings passed to setChannelRecordData, and reads fields from the row
	 * started by startStringRow.
	 */
	private MV90RecordReader mv90Reader = null;
	/**
	 * Number of XML elements currently open; processEndofChannel uses it to close whatever the
	 * customer, header and data steps left open.
	 */
	private int endElementCnt = 0;
	private byte decimalChar = '.';
	/**
	 * Stays -1 until a trailer's TOTCUST parses as an integer.
	 */
	private int totalCustomers = -1;
	/**
	 * Stays null until a trailer's XF_TSTAMP parses.
	 */
	private Date trailRecordTimestamp = null;
	/**
	 * Copied from the processor in setProcessor and written as the Origin element of each
	 * document.
	 */
	protected String origin = "";

	/*************************************************************************************
	 * Constructor
	 * 
	 ************************************************************************************/

	public FileParserMV90Usage() {

		// Created once and shared by every record, so settings taken from a channel header stay in
		// effect for that channel's data records.
		mv90Reader = new MV90RecordReader();
	}

	/***********************************************************************************************************
	 * 
	 * Method name: getCurrentInputPortion Description: Returns the record being
	 * currently processed by the parser
	 * 
	 ***********************************************************************************************************/
	@Override
	public byte[] getCurrentInputPortion() {

		// Delegates to the reader, which exists only after the first getNextStream.
		return inputReader.getCurrentInputPortion();
	}

	/***********************************************************************************************************
	 * 
	 * Method name: getNextStream Description: Returns a stream over the next
	 * output of this parser
	 * 
	 ***********************************************************************************************************/
	@Override
	public InputStream getNextStream() throws IOException {

		InputStream result = null;

		// Once eof is set no more reading is attempted; a null result tells the caller the input
		// is finished or the last portion failed.
		if (!eof) {
			loadNextPortion();

			// lastPortion is null when processMV90File met eof, failed, or found a bad record.
			if (lastPortion != null) {
				result = new ByteArrayInputStream(lastPortion);
			}
		}
		return result;
	}

	/***********************************************************************************************************
	 * 
	 * Method name: getPosition Description: Returns the current processing
	 * position
	 * 
	 ***********************************************************************************************************/
	@Override
	public long getPosition() {

		// The position is kept by the processor, not here; the skip loop in getInputReader and the
		// invalid-row reports both rely on it advancing as records are read.
		return fileProcessor.getCurrentInputPosition();
	}

	/***********************************************************************************************************
	 * 
	 * Method name: setInputStream Description: This sets up the input stream for
	 * this parser
	 * 
	 * @param input
	 * 
	 ***********************************************************************************************************/
	@Override
	public void setInputStream(InputStream input) {

		this.input = input;
	}

	/***********************************************************************************************************
	 * 
	 * Method name: setProcessor Description: This sets the reference to the file
	 * processor that holds common methods, defaults, etc.
	 * 
	 * @param processor
	 * 
	 ***********************************************************************************************************/
	@Override
	public void setProcessor(FileProcessor processor) {

		this.fileProcessor = processor;
		// Needs a non-null processor, because its origin is read at once.
		this.origin = this.fileProcessor.getOrigin();
	}

	/***********************************************************************************************************
	 * 
	 * Method name: setStartPosition Description: This is called with the
	 * calculated starting point
	 * 
	 * @param startPosition
	 * 
	 ***********************************************************************************************************/
	@Override
	public void setStartPosition(long startPosition) {

		// Used only when the reader is first created, so it must be set before the first
		// getNextStream.
		this.startPosition = startPosition;
	}

	/***********************************************************************************************************
	 * 
	 * Method name: getRecordCountUsage Description: Returns the current
	 * processing count
	 * 
	 ***********************************************************************************************************/
	public int getRecordCountUsage() {

		// The same count that getTransactionCount returns for USAGE.
		return recordCount;
	}

	/***********************************************************************************************************
	 * 
	 * Method name: getInputReader Description: This returns the reader of the
	 * file to be processed, skipping to the start position on first use
	 * 
	 ***********************************************************************************************************/

	private BufferedReaderEx getInputReader() throws IOException {

		// The records before the start position are passed only when the reader is first created,
		// keeping the customer and channel header records as when they are read. Passing the
		// trailer, or the end of the input, ends the file.
		if (inputReader == null) {
			inputReader = new BufferedReaderEx(this.input);
			// The loop ends only when getPosition reaches startPosition or eof is set; with a
			// startPosition of 0 nothing is skipped.
			while (!eof && getPosition() < startPosition) {
				// A null read means the input ended; if the trailer is reached during the skip,
				// the file also ends with nothing to parse.
				eof = mv90Reader.read(inputReader) == null || inputReader.getType() == BufferedReaderEx.RecordType.TRAILER;
				if (inputReader.getType() == BufferedReaderEx.RecordType.CUSTOMER) {
					inputReader.nextCustomerRecord();
				} else if (inputReader.getType() == BufferedReaderEx.RecordType.HEADER) {
					inputReader.nextChannelHeader();
				}
			}
		}

		return inputReader;
	}

	/**
	 * **************************************************************************************************
	 * processStatus
	 * 
	 **************************************************************************************************/
	private void processStatus(int status, String elementName, String statusElement, XMLStreamWriter xmlWriter) throws Exception {

		// Writes one element holding the whole status value, followed by one STATUS child for each
		// tested bit that testBitOn reports as set.
		xmlWriter.writeStartElement(RESULT_NAMESPACE, elementName);
		// The first child is the whole status in decimal; a status of 5 is written as "5".
		addElm(xmlWriter, statusElement, Integer.valueOf(status).toString(), false);
		// Only positions 0 to 15 are tested, so higher bits are never listed.
		for (int i = 0; i < 16; i++) {
			if (mv90Reader.testBitOn(status, i) != 0) {
				String sStatus = Integer.valueOf(i).toString();
				// Only the channel status element gets the "C" prefix, so position 3 is written as
				// "C3" there and as "3" under INTERVAL_STATUS.
				if (elementName.equals(DATA_RECORD_NAMES[4])) {
					sStatus = E_STATUS + sStatus;
				}
				addElm(xmlWriter, statusElement, sStatus, false);
			}
		}
		xmlWriter.writeEndElement();
	}

	/***********************************************************************************************************
	 * Method name: processCustomerData Description: Process Customer Data
	 * 
	 * @param xmlWriter
	 * 
	 ***********************************************************************************************************/
	private boolean processCustomerData(byte[] record, int size, XMLStreamWriter xmlWriter) throws Exception {
		
		// A record shorter than the size the reader reports is rejected before any XML is written.
		if (record.length < size) {
			throw new Exception(ERROR_INVALID_RECORD);
		}
		// Bounds the loop by the record length in bytes; for a record of 17 bytes or more, the
		// name count is what stops the loop at 17 fields.
		int idx = record.length;

		// The customer step starts the document, so it must write first in each portion; the root
		// and customer elements stay open here and are closed in processEndofChannel.
		xmlWriter.writeStartDocument();
		xmlWriter.setDefaultNamespace(RESULT_NAMESPACE);
		xmlWriter.writeStartElement(RESULT_NAMESPACE, ROOT_ELM_NAME);
		endElementCnt++;
		xmlWriter.writeDefaultNamespace(RESULT_NAMESPACE);
		xmlWriter.writeStartElement(RESULT_NAMESPACE, CUSTOMER_NODE);
		endElementCnt++;

		addElm(xmlWriter, ELM_ORIGIN_NAME, this.origin, true);
		// The service provider reference is written only when the processor is a FileProcessor2.
		if (this.fileProcessor instanceof FileProcessor2) {
			addElm(xmlWriter, OUTPUT_ELM_SP_EXT_REF_ID, ((FileProcessor2) this.fileProcessor).getServiceProviderExternalReferenceId(), true);
		}

		// startStringRow sets up the row that the following getDateField and getStringFields calls
		// read from, in table order.
		if (!mv90Reader.startStringRow(record, size)) {
			throw new Exception(ERROR_INVALID_RECORD);
		}

		// The loop stops one short of the name count, so it reads the first 17 fields and leaves
		// out CM_RATE.
		for (int i = 0; i < CUSTOMER_RECORD_FIELD_NAMES.length - 1 && i < idx; i++) {
			String value = "";
			if (CUSTOMER_RECORD_TYPE_INDEX[i] == dateField) {
				value = mv90Reader.getDateField(CUSTOMER_RECORD_FIELD_INDEX[i]);
			} else {
				value = mv90Reader.getStringFields(CUSTOMER_RECORD_FIELD_INDEX[i]);
			}

			// PADDING is still read at its place in the loop, but no element is written for it.
			if (!CUSTOMER_RECORD_FIELD_NAMES[i].equals(PADDING)) {
				addElm(xmlWriter, CUSTOMER_RECORD_FIELD_NAMES[i], value, true);
			}
		}

		return true;
	}

	/***********************************************************************************************************
	 * 
	 * Method name: processHeaderData Description: This starts the processing of
	 * a new header record
	 * 
	 * @param xmlWriter
	 * 
	 * @return
	 * 
	 ***********************************************************************************************************/
	private boolean processHeaderData(byte[] record, int size, XMLStreamWriter xmlWriter) throws Exception {

		// Same length check as the customer step; an invalid header throws before its element is
		// opened.
		if (record.length < size) {
			throw new Exception(ERROR_INVALID_RECORD);
		}

		String dataType = "";
		String channelStatus = "N";
		String intervalStatus = "N";
		// Defaults kept when the record's multiplier or offset reads as zero, so a DC_PMULT of 0
		// gives 1 and a DC_POFFS of 0 stays 0.
		double pmult = 1, poffs = 0;
		// Opened inside the still-open customer element, and left open until processEndofChannel.
		xmlWriter.writeStartElement(RESULT_NAMESPACE, CHANNEL_HEADER_NODE);
		endElementCnt++;

		if (!mv90Reader.startStringRow(record, size)) {
			throw new Exception(ERROR_INVALID_RECORD);
		}

		String value = "";
		// Walks all 36 names, so the 37th width and type entries are never used.
		for (int i = 0; i < CHANNEL_RECORD_FIELD_NAMES.length; i++) {
			if (CHANNEL_RECORD_TYPE_INDEX[i] == dateField) {
				value = mv90Reader.getDateField(CHANNEL_RECORD_FIELD_INDEX[i]);
			} else if (CHANNEL_RECORD_TYPE_INDEX[i] == doubleField) {
				double d = mv90Reader.getDoubleFields(CHANNEL_RECORD_FIELD_INDEX[i], CHANNEL_RECORD_DECIMAL_INDEX[i], decimalChar);
				// Only nonzero values replace the defaults, but every decimal field is still
				// written as its double text, for example "0.0".
				if (d != 0 && CHANNEL_RECORD_FIELD_NAMES[i].equals("DC_PMULT"))
					pmult = d;
				else if (d != 0 && CHANNEL_RECORD_FIELD_NAMES[i].equals("DC_POFFS"))
					poffs = d;
				value = String.valueOf(d);
			} else {
				value = mv90Reader.getStringFields(CHANNEL_RECORD_FIELD_INDEX[i]);
			}
			addElm(xmlWriter, CHANNEL_RECORD_FIELD_NAMES[i], value, true);
			// DATA_TYPE, CHANSTAT and INTSTAT are written like the other fields and also captured
			// to hand to the reader.
			if (CHANNEL_RECORD_FIELD_NAMES[i] == "DATA_TYPE") {
				dataType = value;
			}
			if (CHANNEL_RECORD_FIELD_NAMES[i] == "CHANSTAT") {
				channelStatus = value;
			}
			if (CHANNEL_RECORD_FIELD_NAMES[i] == "INTSTAT") {
				intervalStatus = value;
			}
		}
		// Hands the channel settings to the reader before any data record of this channel is read;
		// the interval status comes before the channel status in the argument list.
		mv90Reader.setChannelRecordData(dataType, intervalStatus, channelStatus, pmult, poffs);
		return true;
	}

	/***********************************************************************************************************
	 * 
	 * Method name: processDataRecord Description: This processes the one data
	 * record (in a consecutive series of data records)
	 * 
	 * @param xmlWriter
	 * 
	 * @return
	 * @throws Exception
	 * 
	 ***********************************************************************************************************/
	private boolean processDataRecord(byte[] record, int size, XMLStreamWriter xmlWriter) throws Exception {

		if (record.length < size) {
			throw new Exception(ERROR_INVALID_RECORD);
		}

		if (!mv90Reader.startStringRow(record, size)) {
			throw new Exception(ERROR_INVALID_RECORD);
		}

		// The leading 20-character field of each data record must read as non-null, or the record
		// is invalid.
		String subType = mv90Reader.getStringFields(DATA_RECORD_INDEX[0]);

		if (subType == null) {
			throw new Exception(ERROR_INVALID_RECORD);
		}

		// add interval name
		if (inputReader.getDataRecordCount() == 1) {
			// Only the first data record after resetDataRecord opens this element, so all readings
			// of one portion share it until processEndofChannel closes it.
			xmlWriter.writeStartElement(RESULT_NAMESPACE, DATA_RECORD_NAMES[1]);
			endElementCnt++;
		}

		// Up to getNumberOfIntervals readings are taken from this record; when the reader reports
		// the last data record, the loop stops without writing an element for the value just read.
		String value = "";
		// value
		for (int i = 0; i < mv90Reader.getNumberOfIntervals(); i++) {
			// add interval
			value = mv90Reader.getNumericField();
			if (mv90Reader.isLastDataRecord()) {
				break;
			}

			// add recording
			xmlWriter.writeStartElement(RESULT_NAMESPACE, DATA_RECORD_NAMES[2]);
			endElementCnt++;

			// Channel status and then interval status follow the value, each read only when the
			// reader reports that kind of code; a status of 0 writes nothing.
			addElm(xmlWriter, DATA_RECORD_NAMES[3], value, false);

			// add status if status has values
			if (mv90Reader.hasChannelStatusCodes()) {
				int status = mv90Reader.getStatusField();
				if (status > 0) {
					processStatus(status, DATA_RECORD_NAMES[4], STATUS, xmlWriter);
				}
			}

			if (mv90Reader.hasIntervalStatusCodes()) {
				int status = mv90Reader.getStatusField();
				if (status > 0) {
					processStatus(status, DATA_RECORD_NAMES[5], STATUS, xmlWriter);
				}
			}

			// Each RECORDING is closed here, so after the loop endElementCnt is back to its value
			// before the loop.
			xmlWriter.writeEndElement(); // Recording
			endElementCnt--;
		}
		return true;
	}

	/***********************************************************************************************************
	 * 
	 * Method name: processEndofChannel Description: This closes the open
	 * elements of the current channel and adds the raw data
	 * 
	 * @param xmlWriter
	 * @return
	 * 
	 ***********************************************************************************************************/
	private boolean processEndofChannel(XMLStreamWriter xmlWriter) {

		// The first two closes end INTERVAL and the channel header, so RawData is written inside
		// the customer element; the loop then closes the customer and root elements. Any exception
		// makes the result false.
		try {
			xmlWriter.writeEndElement();
			endElementCnt--;
			xmlWriter.writeEndElement();
			endElementCnt--;

			// The raw data is built from the input portion the reader holds at this point.
			addElm(xmlWriter, RAW_ELM_NAME, mv90Reader.getRawData(inputReader.getCurrentInputPortion()), true);
			while (endElementCnt > 0) {
				xmlWriter.writeEndElement();
				endElementCnt--;
			}
			// Clearing the flag makes the next DATA record write the reader's stored customer and
			// header records at the start of the next document.
			inputReader.resetHeadersProcessed();
		} catch (Exception e) {
			return false;
		}
		return true;
	}

	/***********************************************************************************************************
	 * 
	 * Method name: processNextPlainXML Description: This processes the customer
	 * and channel header records
	 * 
	 * @param xmlWriter
	 * @return
	 * 
	 ***********************************************************************************************************/
	private boolean processNextPlainXML(BufferedReaderEx inputReader, XMLStreamWriter xmlWriter) {

		// Writes the customer record and then its channel header from the copies the reader keeps;
		// any failure becomes a false result rather than an exception.
		try {
			if (!processCustomerData(inputReader.getCustomerRecord(), inputReader.getCustomerRecordSize(), xmlWriter))
				throw new Exception(ERROR_INVALID_RECORD);

			if (!processHeaderData(inputReader.getChannelHeaderRecord(), inputReader.getChannelHeaderRecordSize(), xmlWriter))
				throw new Exception(ERROR_INVALID_RECORD);

			// Set only after both writes succeed, so later data records of the same channel skip
			// this step.
			inputReader.setHeadersProcessed();

		} catch (Exception e) {
			return false;
		}
		return true;
	}

	/***********************************************************************************************************
	 * Method name: loadNextPortion Description: Loads the next output portion
	 * Look ahead - the next portion of the input will be read in unless a
	 * trailer is encountered. The output stream is returned
	 * after each portion of XML is built
	 ***********************************************************************************************************/
	private void loadNextPortion() {

		// Cleared first, so a failure leaves no output from an earlier call.
		lastPortion = null;

		try {
			lastPortion = processMV90File();
		} catch (Exception e) {
			// Any exception from processing gives no output for this call.
			lastPortion = null;
		}
	}

	/***********************************************************************************************************
	 * Method name: processMV90File Description: This processes a series of
	 * records Start Customer 1 Start Channel 1 Start Data 1 DataRecord ... Start
	 * Data n. An error on any record saves it as an invalid row and stops
	 * the processing
	 ***********************************************************************************************************/
	private byte[] processMV90File() throws IOException {

		byte[] ret = null;
		boolean done = false;
		boolean bFailed = false;
		inputReader = getInputReader();
		// eof may already be set by the skip in getInputReader or by an earlier call.
		if (eof) {
			return null;
		}
		// Restarts the data record count, so the first DATA record of this portion opens a new
		// INTERVAL element.
		inputReader.resetDataRecord();

		try {
			// A fresh writer for each call, so each returned byte array is a separate XML
			// document.
			StringWriter writer = new StringWriter();
			XMLOutputFactory xmlFactory = XMLOutputFactory.newInstance();
			XMLStreamWriter xmlWriter = xmlFactory.createXMLStreamWriter(writer);

			while (!done) {
				// Recorded before the read, so an invalid row is reported from where it began.
				curPortionStart = getPosition();
				byte[] buffer = mv90Reader.read(inputReader);

				try {
					
					switch (inputReader.getType()) {
					case CUSTOMER:
						// A true result ends the current portion; the customer record the reader
						// now holds is written with the next portion's first data record.
						if (inputReader.nextCustomerRecord()) {
							processEndofChannel(xmlWriter);
							done = true;
						}
						break;
					case HEADER:
						if (inputReader.nextChannelHeader()) {
							processEndofChannel(xmlWriter);
							done = true;
						}
						break;
					// Optional header records are read and passed over without output.
					case OPTIONAL:
						break;
					case DATA:
						// The customer and header XML is written only on the first data record of
						// a channel, not when those records are read.
						if (!inputReader.getHeadersProcessed() && !processNextPlainXML(inputReader, xmlWriter)) {
							throw new Exception(ERROR_INVALID_RECORD);
						}
						if (!processDataRecord(buffer, inputReader.getRecordSize(), xmlWriter)) {
							throw new Exception(ERROR_INVALID_RECORD);
						}
						break;
					case TRAILER:
						// Trailer parse errors are swallowed, so the last channel is still closed
						// and emitted; a channel with no data to close is an invalid row.
						processTrailerData(buffer, inputReader.getRecordSize());
						if (!processEndofChannel(xmlWriter)) {
							throw new Exception(ERROR_INVALID_RECORD);
						}
						done = true;
						eof = true;
						break;
					default:
						throw new Exception(ERROR_INVALID_RECORD);
					}
				} 
				catch (Exception e1) {
					// A failed record marks the portion as failed, reports the row, and stops the
					// whole file by setting eof.
					bFailed = true;
					// save the record currently being processed as invalid and stop
					fileProcessor.saveInvalidRow(curPortionStart, getCurrentInputPortion(), e1.getMessage());
					
					done = true;
					eof = true;
					ret = null;
				}
			}

			// writeEndDocument closes any elements still open before the writer is flushed.
			xmlWriter.writeEndDocument();
			xmlWriter.flush();
			xmlWriter.close();

			if (!bFailed) {
				// getBytes with no charset encodes with the platform default.
				ret = writer.toString().getBytes();
				// Counts only documents that are actually returned.
				recordCount++;
			}
		} catch (Exception e) {
			// Errors in creating or finishing the XML writer also give a null result, but leave
			// eof unchanged.
			ret = null;
		}
		return ret;
	}

	/***********************************************************************************************************
	 * 
	 * Method name: processOptionalHeaderRecord Description: This processes
	 * different type of Channel Header records
	 * 
	 ***********************************************************************************************************/
	private boolean processOptionalHeaderRecord(byte[] record, int size, int type, XMLStreamWriter xmlWriter) throws Exception {

		// Same length and row checks as the other record types.
		if (record.length < size) {
			throw new Exception(ERROR_INVALID_RECORD);
		}
		if (!mv90Reader.startStringRow(record, size)) {
			throw new Exception(ERROR_INVALID_RECORD);
		}

		// The type selects the 101, 102, 110, 111 or 112 table; each writes its own element with
		// every named field, and a null field makes the record invalid.
		if (type == 101) {
			xmlWriter.writeStartElement(RESULT_NAMESPACE, CHANNEL_HEADER_NODE_101);
			endElementCnt++;

			for (int i = 0; i < CHANNEL_HEADER_OPTIONAL_101_NAMES.length; i++) {
				String value = mv90Reader.getStringFields(CHANNEL_HEADER_OPTIONAL_101_INDEX[i]);
				if (value == null) {
					throw new Exception(ERROR_INVALID_RECORD);
				}
				// Empty values are skipped here, unlike in the main header, where every field gets
				// an element.
				addElm(xmlWriter, CHANNEL_HEADER_OPTIONAL_101_NAMES[i], value, false);
			}
		}
		if (type == 102) {
			xmlWriter.writeStartElement(RESULT_NAMESPACE, CHANNEL_HEADER_NODE_102);
			endElementCnt++;

			for (int i = 0; i < CHANNEL_HEADER_OPTIONAL_102_NAMES.length; i++) {
				String value = mv90Reader.getStringFields(CHANNEL_HEADER_OPTIONAL_102_INDEX[i]);
				if (value == null) {
					throw new Exception(ERROR_INVALID_RECORD);
				}
				addElm(xmlWriter, CHANNEL_HEADER_OPTIONAL_102_NAMES[i], value, false);
			}
		}
		if (type == 110) {
			xmlWriter.writeStartElement(RESULT_NAMESPACE, CHANNEL_HEADER_NODE_110);
			endElementCnt++;

			for (int i = 0; i < CHANNEL_HEADER_OPTIONAL_110_NAMES.length; i++) {
				String value = mv90Reader.getStringFields(CHANNEL_HEADER_OPTIONAL_110_INDEX[i]);
				if (value == null) {
					throw new Exception(ERROR_INVALID_RECORD);
				}
				addElm(xmlWriter, CHANNEL_HEADER_OPTIONAL_110_NAMES[i], value, false);
			}
		}

		if (type == 111) {
			xmlWriter.writeStartElement(RESULT_NAMESPACE, CHANNEL_HEADER_NODE_111);
			endElementCnt++;

			for (int i = 0; i < CHANNEL_HEADER_OPTIONAL_111_NAMES.length; i++) {
				String value = mv90Reader.getStringFields(CHANNEL_HEADER_OPTIONAL_111_INDEX[i]);
				if (value == null) {
					throw new Exception(ERROR_INVALID_RECORD);
				}
				addElm(xmlWriter, CHANNEL_HEADER_OPTIONAL_111_NAMES[i], value, false);
			}
		}

		if (type == 112) {
			xmlWriter.writeStartElement(RESULT_NAMESPACE, CHANNEL_HEADER_NODE_112);
			endElementCnt++;

			for (int i = 0; i < CHANNEL_HEADER_OPTIONAL_112_NAMES.length; i++) {
				String value = mv90Reader.getStringFields(CHANNEL_HEADER_OPTIONAL_112_INDEX[i]);
				if (value == null) {
					throw new Exception(ERROR_INVALID_RECORD);
				}
				addElm(xmlWriter, CHANNEL_HEADER_OPTIONAL_112_NAMES[i], value, false);
			}
		}
		// This single close pairs with the start element of the chosen type.
		xmlWriter.writeEndElement();
		endElementCnt--;
		return true;
	}

	private void processTrailerData(byte[] record, int size) throws Exception {

		// A trailer that is too short, or whose row cannot be started, is ignored rather than
		// rejected, leaving totalCustomers and the timestamp unset.
		if (record.length < size) {
			return;
		}

		if (!mv90Reader.startStringRow(record, size)) {
			return;
		}
		try {
			for (int i = 0; i < TRAILER_RECORD_FIELD_NAMES.length; i++) {
				String value = mv90Reader.getStringFields(TRAILER_RECORD_FIELD_INDEX[i]);
				// Fields are read in table order; only TOTCUST at index 1 and XF_TSTAMP at index 4
				// are kept.
				switch (i) {
				case 1:
					// A TOTCUST that fails to parse jumps to the catch below, so the timestamp is
					// not parsed either.
					totalCustomers = Integer.parseInt(value);
					break;
				case 4:
					// The 12-character stamp is read as month, day, two-digit year, hour, minute
					// and second.
					SimpleDateFormat trailerFormat = new SimpleDateFormat("MMddyyHHmmss");
					trailRecordTimestamp = trailerFormat.parse(value);
					break;
				}
			}
		} catch (Exception e) {
			// trailer record may be wrong but it should not affect the package
			// from being processed
		}
	}

	/**
	 * Method name: addElm Adds an XML field
	 **/
	private void addElm(XMLStreamWriter xmlWriter, String field, String value, boolean addEvenAllSpaces) throws XMLStreamException {

		// Because && binds tighter than ||, a true addEvenAllSpaces always writes an element,
		// which is empty when value is null. With false, null and "" are skipped, but a string of
		// spaces is not empty and is still written.
		if (value != null && !value.isEmpty() || addEvenAllSpaces) {
			xmlWriter.writeStartElement(RESULT_NAMESPACE, field);
			if (value != null) {
				xmlWriter.writeCharacters(value);
			}
			xmlWriter.writeEndElement();
		}
	}

	@Override
	public FileProcessor.TransactionType getCurrentTransactionType() {
		// This parser produces only usage transactions.
		return FileProcessor.TransactionType.USAGE;
	}

	@Override
	public int getTransactionCount(FileProcessor.TransactionType type) {
		// Reports the document count for USAGE and 0 for every other type.
		if (type.equals(FileProcessor.TransactionType.USAGE))
			return this.recordCount;
		return 0;
	}

	public int getTotalExpected() {
		// -1 when no trailer has been parsed, or when its TOTCUST did not parse.
		return totalCustomers;
	}
	
	public Date getCreationDateTime() {
		// null until a trailer timestamp parses.
		return trailRecordTimestamp;
	}

}
