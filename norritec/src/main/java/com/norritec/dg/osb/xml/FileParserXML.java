/*
 * Turns an XML input of device entries, each holding initialMeasurementData records, into one
 * small XML document per record, handed out one record per loadNextPortion call. processDevice
 * reads a device's identifiers into fields that stay set for every record that follows until the
 * next device starts. processData copies a record to a fresh output buffer, adding imdType,
 * externalId and optional dvcIdN after the preVEE start tag, and service provider and processData
 * elements before the record's end. The inner XmlEventTrackingReader wraps the StAX reader and
 * mirrors the raw events of the current device header and data record into byte buffers, so a
 * failing record can be saved with its context through saveInvalidRow. The reader is created
 * lazily on the first portion, which also skips the records before startPosition.
 */
package com.norritec.dg.osb.xml;

import com.norritec.d1.sgg.osb.common.FileProcessor;
import com.norritec.d1.sgg.osb.common.FileProcessor2;
import com.norritec.dg.osb.common.FileParserGeneric;

import java.io.ByteArrayOutputStream;

import javax.xml.namespace.QName;
import javax.xml.stream.FactoryConfigurationError;
import javax.xml.stream.XMLEventFactory;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLEventWriter;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.XMLEvent;

/**
 * XML File parser
 */
public class FileParserXML extends FileParserGeneric {
	/** Elements of output XML document portion */
	private static final String CUR_PORT_END = "</device></deviceList>",
	CUR_PORT_START = "<deviceList>";
	/** Error message */
	protected static final String ERROR_INVALID_RECORD = "Invalid input record";
	/** Elements of input portion file */
	private static final String INPUT_ELM_DATA = "initialMeasurementData",
			INPUT_ELM_DATALIST = "initialMeasurementDataList",
			INPUT_ELM_DEV = "device",
			INPUT_ELM_DI = "deviceId",
			INPUT_ELM_DIN = "deviceIdentifierNumber",
			INPUT_ELM_HE = "headEnd",
			INPUT_ELM_HEE = "headEndExternalId",
			INPUT_ELM_PREVEE = "preVEE";
	/** Elements of output document */
	private static final String OUTPUT_ELM_DEVID = "deviceId",
	OUTPUT_ELM_DEVIDN = "dvcIdN",
	OUTPUT_ELM_IMD_TYPE = "imdType",
	OUTPUT_ELM_ORIGIN = "externalId",
	OUTPUT_ELM_PD = "processData",
	OUTPUT_ELM_SP = "serviceProvider",
	OUTPUT_ELM_SPEXT = "serviceProviderExternalId";
	/** Value for imdType */
	private static final String OUTPUT_IMD_TYPE = "D1IL";
	/** Minimum size for output approximate buffer */
	private static final int OUTPUT_MIN_SIZE = 5000;
	/** Output namespace */
	private static final String OUTPUT_NAMESPACE = "";
	/** Output prefix */
	protected static final String OUTPUT_PREFIX = "";
	/** Special value of the total expected records when it is unavailable */
	protected static final int TOTAL_EXPECTED_UNAVAILABLE = -1;
	/** Current data index */
	protected long curDataIndex = 0;
	/** Current device id */
	private String deviceId = null;
	/** Current DeviceIdentifierNumber */
	private String deviceIdentifierNumber = null;
	/** Event factory */
	protected XMLEventFactory eventFactory = XMLEventFactory.newInstance();
	/** Current head end */
	private String headEnd = null;
	/** Current head end external id */
	private String headEndExternalId = null;
	/** Input event reader */
	protected XmlEventTrackingReader inputReader = null;
	/** Output streams factory. */
	protected XMLOutputFactory outputFactory = XMLOutputFactory.newInstance();
	/** Output stream */
	protected ByteArrayOutputStream outputStream = null;
	/** Number of records in file */
	protected int recordCount = 0;

	/**
	 * Extract contents of single node
	 * 
	 * @param inputReader
	 *            Input <code>XmlEventTrackingReader</code>
	 * @return the extracted value of node
	 * @throws XMLStreamException
	 */
	private String getCharactersOrNull(final XmlEventTrackingReader inputReader)
			throws XMLStreamException {
		// Returns null for an empty element, whose next event is already its end element; any
		// other non-character event is rejected. Consecutive character events, which a parser may
		// split a text into, are joined into one value.
		String curVal = null;
		XMLEvent event = inputReader.nextEvent();

		if (event.isCharacters()) {
			StringBuilder sb;
			// curVal keeps the first chunk, so text read as a single chunk is returned without
			// building a second string.
			sb = new StringBuilder(curVal = event.asCharacters().getData());
			event = inputReader.nextEvent();

			if (event.isCharacters()) {
				sb.append(event.asCharacters().getData());

				// This loop ends by consuming the first non-character event, normally the
				// element's end, just as the read above does for single-chunk text, so each path
				// leaves the reader after the element.
				while ((event = inputReader.nextEvent()).isCharacters()) {
					sb.append(event.asCharacters().getData());
				}
				curVal = sb.toString();
			}
		} else if (!event.isEndElement()) {
			throw new XMLStreamException("Invalid structure. Expected characters.");
		}
		return curVal;
	}

	/**
	 * @see com.norritec.d1.sgg.osb.common.FileProcessor#getCurrentInputPortion()
	 */
	@Override
	public byte[] getCurrentInputPortion() {
		// Null until getInputReader has created the reader; otherwise the tracked device and data
		// buffers wrapped in a deviceList element.
		return (this.inputReader != null) ? this.inputReader.getCurrentInputPortion() : null;
	}

	/**
	 * @see com.norritec.d1.sgg.osb.common.FileProcessor#getCurrentTransactionType()
	 */
	@Override
	public FileProcessor.TransactionType getCurrentTransactionType() {
		// Every record is reported as USAGE, which matches getTransactionCount counting records
		// only for that type.
		return FileProcessor.TransactionType.USAGE;
	}

	/**
	 * Return input event reader
	 * 
	 * @return {@link XMLEventReader}
	 * @throws XMLStreamException
	 * @throws FactoryConfigurationError
	 */
	protected XmlEventTrackingReader getInputReader()
			throws XMLStreamException, FactoryConfigurationError {
		// Created once and reused across portions, so the stream position and the device fields
		// carry over from one call to the next. The parser is told not to resolve external
		// entities.
		if (this.inputReader == null) {
			XMLInputFactory inputFactory = XMLInputFactory.newInstance();
			inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
			this.inputReader = new XmlEventTrackingReader(inputFactory
					.createXMLEventReader(this.input, "UTF-8"));

			// skip to start position
			this.skipToStartPosition();
		}
		return this.inputReader;
	}

	/**
	 * @return an instance of the writer to create output.
	 * @throws XMLStreamException
	 *             When output stream errors
	 */
	protected XMLEventWriter getOutputWriter() throws XMLStreamException {
		// A new buffer per portion, so each lastPortion holds exactly one record's document; the
		// size is only the starting capacity.
		this.outputStream = new ByteArrayOutputStream(OUTPUT_MIN_SIZE);
		XMLEventWriter outputWriter = this.outputFactory.createXMLEventWriter(this.outputStream);
		// Only a start document is written; the copied initialMeasurementData element becomes the
		// root of the output.
		outputWriter.add(this.eventFactory.createStartDocument());

		return outputWriter;
	}

	/**
	 * @see com.norritec.d1.sgg.osb.common.FileProcessor#getPosition()
	 */
	@Override
	public long getPosition() {
		// 1-based: curDataIndex counts records already passed, so with startPosition 5 the skip
		// sets it to 4 and the position reported is 5.
		return this.curDataIndex + 1;
	}

	/**
	 * @see com.norritec.d1.sgg.osb.common.FileParser#getTransactionCount(com.norritec.d1.sgg.osb.common.FileProcessor.TransactionType)
	 */
	@Override
	public int getTransactionCount(final FileProcessor.TransactionType type) {
		return type.equals(FileProcessor.TransactionType.USAGE) ? this.recordCount : 0;
	}

	/**
	 * @see com.norritec.dg.osb.common.FileParserGeneric#loadNextPortion()
	 */
	@Override
	protected void loadNextPortion() {
		// Captured before reading, because processData raises curDataIndex only after a record
		// ends, and a failure must be reported under the index of the record being read.
		long dataIndex = this.curDataIndex;

		try {
			XMLEventWriter outputWriter = this.getOutputWriter();
			XmlEventTrackingReader inputReaderLoc = this.getInputReader();
			// Set by skipToStartPosition when the document ended while skipping.
			if (this.eof) {
				return;
			}
			XMLEvent curEvent = inputReaderLoc.nextEvent();

			while (!curEvent.isEndDocument()) {
				if (curEvent.getEventType() == XMLStreamConstants.START_ELEMENT) {
					String curElementId;
					QName ename = curEvent.asStartElement().getName();
					curElementId = ename.getLocalPart();

					// A device start refreshes the header fields used by the records of that
					// device.
					if (FileParserXML.INPUT_ELM_DEV.equals(curElementId)) {
						this.processDevice(curEvent, inputReaderLoc);
					}

					if (FileParserXML.INPUT_ELM_DATA.equals(curElementId)) {
						this.processData(curEvent, inputReaderLoc, outputWriter);
						outputWriter.flush();
						// The loop returns after one record; the next call resumes from where the
						// shared reader stopped.
						this.lastPortion = this.outputStream.toByteArray();
						// The record is handed out, so a later error does not save it again.
						inputReaderLoc.curDataPortion = null;
						return;
					}
				}
				curEvent = inputReaderLoc.nextEvent();
				// Reaching the end document marks the file finished; a call that finds no further
				// record leaves lastPortion untouched.
				this.eof = curEvent.isEndDocument();
			}
		} catch (XMLStreamException e) {
			// After a stream error no further portions are read; the input collected so far is
			// saved with the parser's message.
			this.eof = true;
			this.fileProcessor.saveInvalidRow(
					dataIndex,
					this.getCurrentInputPortion(),
					e.getMessage());
		} catch (Exception e1) {
			// Other exceptions also save the collected input but leave eof unchanged, so the next
			// call reads on from the current position.
			this.fileProcessor.saveInvalidRow(
					dataIndex,
					this.getCurrentInputPortion(),
					e1.getMessage());
		}
	}

	/**
	 * Process single data element
	 * 
	 * @param curEvent
	 *            Current event
	 * @param inputReaderLoc
	 *            Input <code>XMLEvent</code> reader.
	 * @param writer
	 *            Current output writer
	 * @throws XMLStreamException
	 */
	private void processData(
			XMLEvent curEvent,
			final XMLEventReader inputReaderLoc,
			final XMLEventWriter writer) throws XMLStreamException {
		// Starts buffering raw input for this record; the start event is passed in as pending, so
		// it is written on the next read.
		this.inputReader.startData(curEvent);
		// The start element is copied unchanged, keeping its name and attributes.
		writer.add(curEvent);

		curEvent = inputReaderLoc.nextEvent();

		String curElementId;
		QName ename;

		while (!curEvent.isEndDocument()) {
			switch (curEvent.getEventType()) {
				case XMLStreamConstants.START_ELEMENT:
					ename = curEvent.asStartElement().getName();
					curElementId = ename.getLocalPart();

					// The added elements become the first children of preVEE. Its start tag is
					// written here and continue skips the generic write at the bottom of the loop,
					// so it is not written twice.
					if (FileParserXML.INPUT_ELM_PREVEE.equals(curElementId)) {
						// add mandatory imdType
						writer.add(curEvent);
						writer.add(this.eventFactory.createStartElement(
								FileParserXML.OUTPUT_PREFIX,
								FileParserXML.OUTPUT_NAMESPACE,
								FileParserXML.OUTPUT_ELM_IMD_TYPE));
						writer.add(this.eventFactory.createCharacters(FileParserXML.OUTPUT_IMD_TYPE));
						writer.add(this.eventFactory.createEndElement(
								FileParserXML.OUTPUT_PREFIX,
								FileParserXML.OUTPUT_NAMESPACE,
								FileParserXML.OUTPUT_ELM_IMD_TYPE));
						// add mandatory origin
						writer.add(this.eventFactory.createStartElement(
								FileParserXML.OUTPUT_PREFIX,
								FileParserXML.OUTPUT_NAMESPACE,
								FileParserXML.OUTPUT_ELM_ORIGIN));
						// externalId is always written, using the origin value from the base
						// class.
						writer.add(this.eventFactory.createCharacters(this.origin));
						writer.add(this.eventFactory.createEndElement(
								FileParserXML.OUTPUT_PREFIX,
								FileParserXML.OUTPUT_NAMESPACE,
								FileParserXML.OUTPUT_ELM_ORIGIN));

						if (this.deviceIdentifierNumber != null) {
							// add optional dvcIdN
							writer.add(this.eventFactory.createStartElement(
									FileParserXML.OUTPUT_PREFIX,
									FileParserXML.OUTPUT_NAMESPACE,
									FileParserXML.OUTPUT_ELM_DEVIDN));
							writer.add(this.eventFactory.createCharacters(this.deviceIdentifierNumber));
							writer.add(this.eventFactory.createEndElement(
									FileParserXML.OUTPUT_PREFIX,
									FileParserXML.OUTPUT_NAMESPACE,
									FileParserXML.OUTPUT_ELM_DEVIDN));
						}
						curEvent = inputReaderLoc.nextEvent();
						continue;
					}
					break;
				case XMLStreamConstants.END_ELEMENT:
					ename = curEvent.asEndElement().getName();
					curElementId = ename.getLocalPart();

					// Only the record's own end closes it; ends of nested elements fall through
					// and are copied.
					if (FileParserXML.INPUT_ELM_DATA.equals(curElementId)) {
						if (this.headEnd != null) {
							writer.add(this.eventFactory.createStartElement(
									FileParserXML.OUTPUT_PREFIX,
									FileParserXML.OUTPUT_NAMESPACE,
									FileParserXML.OUTPUT_ELM_SP));
							writer.add(this.eventFactory.createCharacters(this.headEnd));
							writer.add(this.eventFactory.createEndElement(
									FileParserXML.OUTPUT_PREFIX,
									FileParserXML.OUTPUT_NAMESPACE,
									FileParserXML.OUTPUT_ELM_SP));
						}

						// A FileProcessor2 supplies the external id even when the device had its
						// own headEndExternalId; otherwise the device value is used if it was
						// present.
						if (this.fileProcessor instanceof FileProcessor2) {
							String serviceProviderExternalReferenceId = ((FileProcessor2) this.fileProcessor)
									.getServiceProviderExternalReferenceId();
							writer.add(this.eventFactory.createStartElement(
									FileParserXML.OUTPUT_PREFIX,
									FileParserXML.OUTPUT_NAMESPACE,
									FileParserXML.OUTPUT_ELM_SPEXT));
							writer.add(this.eventFactory.createCharacters(serviceProviderExternalReferenceId));
							writer.add(this.eventFactory.createEndElement(
									FileParserXML.OUTPUT_PREFIX,
									FileParserXML.OUTPUT_NAMESPACE,
									FileParserXML.OUTPUT_ELM_SPEXT));
						} else {
							if (this.headEndExternalId != null) {
								writer.add(this.eventFactory.createStartElement(
										FileParserXML.OUTPUT_PREFIX,
										FileParserXML.OUTPUT_NAMESPACE,
										FileParserXML.OUTPUT_ELM_SPEXT));
								writer.add(this.eventFactory.createCharacters(this.headEndExternalId));
								writer.add(this.eventFactory.createEndElement(
										FileParserXML.OUTPUT_PREFIX,
										FileParserXML.OUTPUT_NAMESPACE,
										FileParserXML.OUTPUT_ELM_SPEXT));
							}
						}

						// The processData wrapper with deviceId is written only when the device
						// supplied a deviceId.
						if (this.deviceId != null) {
							writer.add(this.eventFactory.createStartElement(
									FileParserXML.OUTPUT_PREFIX,
									FileParserXML.OUTPUT_NAMESPACE,
									FileParserXML.OUTPUT_ELM_PD));
							writer.add(this.eventFactory.createStartElement(
									FileParserXML.OUTPUT_PREFIX,
									FileParserXML.OUTPUT_NAMESPACE,
									FileParserXML.OUTPUT_ELM_DEVID));
							writer.add(this.eventFactory.createCharacters(this.deviceId));
							writer.add(this.eventFactory.createEndElement(
									FileParserXML.OUTPUT_PREFIX,
									FileParserXML.OUTPUT_NAMESPACE,
									FileParserXML.OUTPUT_ELM_DEVID));
							writer.add(this.eventFactory.createEndElement(
									FileParserXML.OUTPUT_PREFIX,
									FileParserXML.OUTPUT_NAMESPACE,
									FileParserXML.OUTPUT_ELM_PD));
						}

						writer.add(curEvent);
						this.recordCount++;
						this.curDataIndex++;
						// true keeps the record's end event, the last one read, in the data
						// buffer, so the saved input holds the whole record.
						this.inputReader.stopCollect(true);

						return;
					}
					break;
				default:
					break;
			}
			// Every other event, including text and whitespace, is copied unchanged.
			writer.add(curEvent);
			curEvent = inputReaderLoc.nextEvent();
		}
	}

	/**
	 * Extract and store information in xml per device portion
	 * 
	 * @param curEvent
	 *            Current event
	 * @param inputReaderLoc
	 *            Input event reader
	 * @throws XMLStreamException
	 */
	private void processDevice(
			final XMLEvent curEvent,
			final XmlEventTrackingReader inputReaderLoc) throws XMLStreamException {
		// startDev also drops the previous record's buffer. The fields are reset so a device
		// lacking an element does not inherit the previous device's value.
		this.inputReader.startDev(curEvent);
		this.headEnd = null;
		this.headEndExternalId = null;
		this.deviceId = null;
		this.deviceIdentifierNumber = null;

		XMLEvent innerEvent = inputReaderLoc.nextEvent();

		while (!innerEvent.isEndDocument()) {
			if (innerEvent.getEventType() == XMLStreamConstants.START_ELEMENT) {
				QName ename = innerEvent.asStartElement().getName();
				String curElementId = ename.getLocalPart();

				if (FileParserXML.INPUT_ELM_DI.equals(curElementId)) {
					this.deviceId = this.getCharactersOrNull(inputReaderLoc);
				} else if (FileParserXML.INPUT_ELM_DIN.equals(curElementId)) {
					this.deviceIdentifierNumber = this.getCharactersOrNull(inputReaderLoc);
				} else if (FileParserXML.INPUT_ELM_HE.equals(curElementId)) {
					this.headEnd = this.getCharactersOrNull(inputReaderLoc);
				} else if (FileParserXML.INPUT_ELM_HEE.equals(curElementId)) {
					this.headEndExternalId = this.getCharactersOrNull(inputReaderLoc);
				} else if (FileParserXML.INPUT_ELM_DATALIST.equals(curElementId)) {
					// The header ends where the data list starts; false leaves that start tag out
					// of the device buffer, which then holds the device start and its header
					// elements only.
					this.inputReader.stopCollect(false);
					return;
				}
			}
			innerEvent = inputReaderLoc.nextEvent();
		}
	}

	/**
	 * Skip to the start point
	 */
	protected void skipToStartPosition() throws XMLStreamException {
		// startPosition is the 1-based index of the first record to process, so N-1 records are
		// skipped: startPosition 3 skips two and sets curDataIndex to 2, while 0 or 1 skips
		// nothing.
		long dataCounter = 0;

		if (this.startPosition > 0) {
			dataCounter = this.startPosition - 1;
		}

		if (dataCounter <= 0) {
			return;
		}

		// Set before skipping so later positions count the skipped records.
		this.curDataIndex = dataCounter;
		XMLEvent curEvent = this.inputReader.nextEvent();
		String curElementId;

		while (!curEvent.isEndDocument()) {
			switch (curEvent.getEventType()) {
				case XMLStreamConstants.START_ELEMENT:
					QName ename = curEvent.asStartElement().getName();
					curElementId = ename.getLocalPart();

					if (FileParserXML.INPUT_ELM_DEV.equals(curElementId)) {
						// Device headers are still read while skipping, so the first processed
						// record carries its own device's values.
						this.processDevice(curEvent, this.inputReader);
					}
					break;

				case XMLStreamConstants.END_ELEMENT:
					ename = curEvent.asEndElement().getName();
					curElementId = ename.getLocalPart();

					if (FileParserXML.INPUT_ELM_DATA.equals(curElementId)) {
						// Counts record end elements; at zero the reader stands just after the
						// last skipped record.
						if ((--dataCounter) == 0) {
							this.startPosition = 0;
							return;
						}
					}
					break;
				default:
					break;
			}
			curEvent = this.inputReader.nextEvent();
		}
		// Reaching the end of the document before enough records are skipped still clears the
		// start position, so skipping is not retried, and ends the file.
		this.startPosition = 0;
		this.eof = true;
	}

	/**
	 * Delegating XMLEventReader that, besides passing events through, writes each event returned
	 * by nextEvent into whichever buffer is active: the device header or the current data record.
	 * Only nextEvent is tracked; next, peek, nextTag and getElementText pass straight to the
	 * wrapped reader and add nothing to the buffers. An event is written one call late, so the
	 * caller can still decide, through stopCollect, whether the event it is looking at belongs to
	 * the buffer.
	 */
	public class XmlEventTrackingReader implements XMLEventReader {
		/** Current data buffer. */
		protected ByteArrayOutputStream curDataPortion = null;
		/** data stream writer */
		protected XMLEventWriter curDataPortionWriter = null;
		/** Current device stream */
		protected ByteArrayOutputStream curDevPortion = null;
		/** Device stream writer */
		protected XMLEventWriter curDevPortionWriter = null;
		/** Current writer */
		protected XMLEventWriter curWriter = null;
		/** Last event */
		private XMLEvent lastEvent = null;
		/** Input event reader */
		private XMLEventReader target = null;

		/**
		 * Creates instance of <code>XmlEventTrackingReader</code>
		 */
		public XmlEventTrackingReader(final XMLEventReader target) {
			this.target = target;
		}

		@Override
		public void close() throws XMLStreamException {
			this.target.close();
		}

		/**
		 * Creates input buffer contents
		 * 
		 * @return the collected device and data portions as bytes
		 */
		public byte[] getCurrentInputPortion() {
			try {
				// Closes the active buffer first, keeping the event where reading stopped, so the
				// snapshot ends at the point of failure; errors here are ignored so a snapshot is
				// still returned.
				this.stopCollect(true);
			} catch (Exception ex) {
				// Suppress
			}
			StringBuilder sb = new StringBuilder(FileParserXML.CUR_PORT_START);

			if (this.curDevPortion != null) {
				sb.append(this.curDevPortion.toString());
			}

			if (this.curDataPortion != null) {
				sb.append(this.curDataPortion.toString());
			}
			// The end constant also closes a device element, since the device buffer holds a
			// device start tag without its end.
			sb.append(FileParserXML.CUR_PORT_END);

			return sb.toString().getBytes();
		}

		@Override
		public String getElementText() throws XMLStreamException {
			return this.target.getElementText();
		}

		@Override
		public Object getProperty(final String name) throws IllegalArgumentException {
			return this.target.getProperty(name);
		}

		@Override
		public boolean hasNext() {
			return this.target.hasNext();
		}

		@Override
		public Object next() {
			return this.target.next();
		}

		@Override
		public XMLEvent nextEvent() throws XMLStreamException {
			// The event handed out on the previous call is written only now, so a caller that
			// stops collecting right after seeing an event decides whether that event lands in the
			// buffer: stopCollect(true) keeps it, stopCollect(false) drops it. Once written it is
			// cleared, so a failing read does not leave it to be written again.
			if (this.lastEvent != null && this.curWriter != null) {
				this.curWriter.add(this.lastEvent);
				this.lastEvent = null;
			}
			this.lastEvent = this.target.nextEvent();
			return this.lastEvent;
		}

		@Override
		public XMLEvent nextTag() throws XMLStreamException {
			return this.target.nextTag();
		}

		@Override
		public XMLEvent peek() throws XMLStreamException {
			return this.target.peek();
		}

		@Override
		public void remove() {
			this.target.remove();
		}

		/**
		 * Start collect data buffer
		 * 
		 * @param lastEvent
		 *            Current event
		 * @throws XMLStreamException
		 */
		public void startData(final XMLEvent lastEvent) throws XMLStreamException {
			this.curDataPortion = new ByteArrayOutputStream(FileParserXML.OUTPUT_MIN_SIZE);
			this.curDataPortionWriter = FileParserXML.this.outputFactory.createXMLEventWriter(this.curDataPortion);
			this.curWriter = this.curDataPortionWriter;
			// The start event is held as pending and written by the next nextEvent or by
			// stopCollect(true).
			this.lastEvent = lastEvent;
		}

		/**
		 * Start collection of current data device
		 * 
		 * @param lastEvent
		 *            Current event
		 * @throws XMLStreamException
		 */
		public void startDev(final XMLEvent lastEvent) throws XMLStreamException {
			this.curDevPortion = new ByteArrayOutputStream(FileParserXML.OUTPUT_MIN_SIZE);
			this.curDevPortionWriter = FileParserXML.this.outputFactory.createXMLEventWriter(this.curDevPortion);
			// Dropping the data buffer at a new device keeps a record of the previous device out
			// of a later error snapshot.
			this.curDataPortion = null;
			this.curWriter = this.curDevPortionWriter;
			this.lastEvent = lastEvent;
		}

		/**
		 * Stops collecting data
		 * 
		 * @throws XMLStreamException
		 */
		public void stopCollect(final boolean collectLast) throws XMLStreamException {
			// Once collection has stopped, repeated calls do nothing, as when
			// getCurrentInputPortion follows a completed record.
			if (this.curWriter == null) {
				return;
			}

			if (collectLast && this.lastEvent != null) {
				this.curWriter.add(this.lastEvent);
			}
			this.curWriter.flush();
			// Clearing the writer stops nextEvent from writing until the next start call; the
			// buffers themselves stay for getCurrentInputPortion.
			this.curWriter = null;
			this.lastEvent = null;
		}
	}
}
