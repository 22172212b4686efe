/*
 * Splits an XML stream into records, each a D1-InitialLoadIMD or D1-DeviceEventSeeder element
 * under an SGGIMDsEvents root, and rewrites every record as its own small XML document stored in
 * lastPortion. loadNextPortion scans events until a record starts, then processData copies it
 * element by element, replacing the input origin with this parser's origin and adding the service
 * provider id when the record lacks one. The inner XmlEventTrackingReader wraps the StAX reader
 * and echoes consumed events into a buffer, so the raw input of a failing record can be saved as
 * an invalid row. A start position skips whole records once, when the reader is first created.
 */
package com.norritec.dg.osb.seeder;

import com.norritec.d1.sgg.osb.common.FileProcessor;
import com.norritec.d1.sgg.osb.common.FileProcessor2;
import com.norritec.dg.osb.common.FileParserGeneric;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.xml.stream.FactoryConfigurationError;
import javax.xml.stream.XMLEventFactory;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLEventWriter;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLResolver;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.XMLEvent;

public class FileParserSeeder extends FileParserGeneric {

	/**
	 * These tags wrap the collected raw input so a saved invalid row forms a document of its own.
	 */
	private static final String CUR_PORT_END = "</SGGIMDsEvents>";

	private static final String CUR_PORT_START = "<SGGIMDsEvents>";

	protected static final String ERROR_INVALID_RECORD = "Invalid input record";

	// Element names
	private static final String INPUT_ELM_START = "SGGIMDsEvents";
	/**
	 * The two record elements: an initial-load IMD counts as usage and a device event seeder as
	 * event.
	 */
	private static final String INPUT_ELM_IMD = "D1-InitialLoadIMD";
	private static final String INPUT_ELM_EVENT = "D1-DeviceEventSeeder";
	/**
	 * When this element closes, the parser's origin is written as its last child, externalId.
	 */
	private static final String INPUT_ELM_PREVEE = "preVEE";
	/**
	 * Initial buffer capacity only; the buffers grow as needed.
	 */
	private static final int OUTPUT_MIN_SIZE = 5000;
	/**
	 * Empty namespace and prefix make every output element unqualified, whatever namespace the
	 * input used.
	 */
	private static final String OUTPUT_NAMESPACE = "";
	protected static final String OUTPUT_PREFIX = "";
	/**
	 * Origin elements in the input are dropped and these are written from the parser's origin:
	 * externalId inside preVEE for IMDs, externalSourceIdentifier at the end of events.
	 */
	private static final String OUTPUT_ELM_ORIGIN = "externalId";
	private static final String OUTPUT_ELM_ORIGIN_EVENT = "externalSourceIdentifier";
	/**
	 * If a record lacks its provider element, the id from a FileProcessor2 is appended under one
	 * of these names before the record closes.
	 */
	private static final String OUTPUT_ELM_SERVICE_PROVIDER_IMD = "serviceProviderExternalId";
	private static final String OUTPUT_ELM_SERVICE_PROVIDER_EVENT = "externalSenderId";
	protected static final int TOTAL_EXPECTED_UNAVAILABLE = -1;

	/**
	 * Records copied or skipped so far, which also makes it the zero-based index of the next
	 * record.
	 */
	protected long curDataIndex = 0;

	
	protected XMLEventFactory eventFactory = XMLEventFactory.newInstance();
	protected XmlEventTrackingReader inputReader = null;
	protected XMLOutputFactory outputFactory = XMLOutputFactory.newInstance();
	protected ByteArrayOutputStream outputStream = null;
	/**
	 * Total records fully copied, usage plus events; skipped records add only to the per-type
	 * counters.
	 */
	protected int recordCount = 0;
	private int recordCountUsage = 0;
	private int recordCountEvents = 0;
	/**
	 * Reset for each portion and set when the record already carries a provider element, so the id
	 * is not added twice.
	 */
	private boolean isServiceProviderIncluded = false;
	private String serviceProviderId = null;
	
	/**
	 * Type of the most recently started record, read by getCurrentTransactionType; true before any
	 * record.
	 */
	private boolean isUsage = true;
	
	public byte[] getCurrentInputPortion() {
		// Null until the reader exists; afterwards the tracking reader returns the wrapped raw
		// input of the record in progress or the one that failed.
		return (inputReader != null) ? inputReader.getCurrentInputPortion() : null;
	}

	public FileProcessor.TransactionType getCurrentTransactionType() {
		return (isUsage ? FileProcessor.TransactionType.USAGE : FileProcessor.TransactionType.EVENT);
	}

	protected XmlEventTrackingReader getInputReader() throws XMLStreamException, FactoryConfigurationError {
		if (inputReader == null) {
			XMLInputFactory inputFactory = XMLInputFactory.newInstance();
			// External entities are switched off and any entity still resolved reads as empty, so
			// entity references pull in no outside content.
			inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
			inputFactory.setXMLResolver(new XMLResolver() {
				@Override
				public Object resolveEntity(String publicID, String systemID, String baseURI, String namespace) {
					return new ByteArrayInputStream(new byte[0]);
				}
			});
			// The field is assigned before skipToStartPosition runs because that method reads
			// through inputReader; the skip happens only here, when the reader is first created.
			inputReader = new XmlEventTrackingReader(inputFactory.createXMLEventReader(input, "UTF-8"));
			skipToStartPosition();
		}
		return inputReader;
	}

	protected XMLEventWriter getOutputWriter() throws XMLStreamException {
		// A new buffer per call makes each record its own document beginning with an XML
		// declaration.
		outputStream = new ByteArrayOutputStream(OUTPUT_MIN_SIZE);
		
		XMLEventWriter writer = outputFactory.createXMLEventWriter(outputStream);
		writer.add(eventFactory.createStartDocument());
		
		return writer;
	}

	public long getPosition() {
		// One-based number of the next record; after two records it is 3.
		return curDataIndex + 1;
	}

	public int getTransactionCount(FileProcessor.TransactionType transactionType) {
		return (transactionType.equals(FileProcessor.TransactionType.USAGE) ? recordCountUsage : recordCountEvents);
	}
	
	protected void loadNextPortion() {
		if (fileProcessor instanceof FileProcessor2) {
			// Refreshed on every portion; with a plain FileProcessor the id keeps its last value,
			// null at first.
			serviceProviderId = ((FileProcessor2)fileProcessor).getServiceProviderExternalReferenceId();
		}
		isServiceProviderIncluded = false;
		
		// Captured before copying advances curDataIndex, so an invalid row is saved under the
		// index where its record began.
		long curPortionStart = curDataIndex;
		try {
			XMLEventWriter writer = getOutputWriter();
			XmlEventTrackingReader reader = getInputReader();
			// Checked after getInputReader because skipping to the start position can itself reach
			// the end of the document.
			if (eof) {
				return;
			}
			XMLEvent event = reader.nextEvent();
			
			// Find next data element
			while (!event.isEndDocument()) {
				if (event.getEventType() == XMLEvent.START_ELEMENT) {
					String locName = event.asStartElement().getName().getLocalPart();
	
					// Skip root
					if (INPUT_ELM_START.equals(locName)) {
						// Drops any collection in progress without the root's start tag, so saved
						// raw portions carry only the wrapper added by getCurrentInputPortion.
						inputReader.stopCollect(false);
					}
					
					// Check for data
					if (INPUT_ELM_IMD.equals(locName) || INPUT_ELM_EVENT.equals(locName)) {
						// processData returns after the record's end tag; eof is not set on this
						// path even for the last record, so the next call is the one that reaches
						// the end of document.
						processData(event, reader, writer);
						
						// Flush pending output
						writer.flush();
						
						// Write lastPortion
						lastPortion = outputStream.toByteArray();
						// The record is handed out, so a later error does not save it again.
						reader.curDataPortion = null;
						break;
					}
				}
				event = reader.nextEvent();
				// eof becomes true only when the scan itself reaches the end of document.
				eof = event.isEndDocument();
			}

		} catch (XMLStreamException e) {
			// A StAX parse error stops reading after the collected raw input is saved; other
			// exceptions leave eof as it was.
			eof = true;
			fileProcessor.saveInvalidRow(curPortionStart, getCurrentInputPortion(), e.getMessage());
		} catch (Exception e) {
			fileProcessor.saveInvalidRow(curPortionStart, getCurrentInputPortion(), e.getMessage());
		}
	}

	/**
	 * At the entry point the reader points to "D1-InitialLoadIMD" or "D1-DeviceEventSeeder"
	 * @param event
	 * @param reader
	 * @param writer
	 */
	private void processData(XMLEvent event, XMLEventReader reader, XMLEventWriter writer) throws XMLStreamException {
		// Copy entire record
		String locName;
		
		// Starts collecting raw input with this start tag pending, so the saved portion begins at
		// the record element.
		inputReader.startData(event);
		// Each output document wraps one record in an SGGIMDsEvents root; elements are recreated
		// from local names only, so input attributes and namespaces are not carried over.
		writer.add(eventFactory.createStartElement(OUTPUT_NAMESPACE, OUTPUT_PREFIX, INPUT_ELM_START));
		locName = event.asStartElement().getName().getLocalPart();
		if (INPUT_ELM_IMD.equals(locName)) {
			writer.add(eventFactory.createStartElement(OUTPUT_NAMESPACE, OUTPUT_PREFIX, INPUT_ELM_IMD));
			isUsage = true;
		} else if (INPUT_ELM_EVENT.equals(locName)) {
			writer.add(eventFactory.createStartElement(OUTPUT_NAMESPACE, OUTPUT_PREFIX, INPUT_ELM_EVENT));
			isUsage = false;
		} else {
			writer.add(event);
		}

		event = reader.nextEvent();
		while(!event.isEndDocument()) {
			switch (event.getEventType()) {
			case XMLStreamConstants.START_ELEMENT: {
				locName = event.asStartElement().getName().getLocalPart();
				
				//Check whether Service Provider Id is already included in input
				if (OUTPUT_ELM_SERVICE_PROVIDER_IMD.equals(locName) || OUTPUT_ELM_SERVICE_PROVIDER_EVENT.equals(locName)) {
					// Set by a provider element anywhere inside the record, including nested ones.
					isServiceProviderIncluded = true;
				}
				
				//Skip Origin in input
				if (OUTPUT_ELM_ORIGIN.equals(locName) || OUTPUT_ELM_ORIGIN_EVENT.equals(locName)) {
					// Skips the input origin up to its end tag, text or none; the origin is
					// written again from this parser's value.
					while (!reader.nextEvent().isEndElement());
				} else {
					//Write all start elements
					writer.add(eventFactory.createStartElement(OUTPUT_NAMESPACE, OUTPUT_PREFIX, locName));
				}
				
				break;
			}
			case XMLStreamConstants.END_ELEMENT: {
				locName = event.asEndElement().getName().getLocalPart();
				
				//Write Origin in your format
				if (INPUT_ELM_PREVEE.equals(locName)) {
					// Written before preVEE's own end tag below, so externalId becomes its last
					// child.
					writer.add(eventFactory.createStartElement(OUTPUT_NAMESPACE, OUTPUT_PREFIX, OUTPUT_ELM_ORIGIN));
					writer.add(eventFactory.createCharacters(origin));
					writer.add(eventFactory.createEndElement(OUTPUT_NAMESPACE, OUTPUT_PREFIX, OUTPUT_ELM_ORIGIN));
				}
				
				//Create new end for Usage and Event
				if (INPUT_ELM_IMD.equals(locName) || INPUT_ELM_EVENT.equals(locName)) {
					if (INPUT_ELM_EVENT.equals(locName)) {
						// The provider id goes first, then the origin, both as the last children
						// of the event.
						if (!isServiceProviderIncluded && serviceProviderId != null) {
							writer.add(eventFactory.createStartElement(OUTPUT_NAMESPACE, OUTPUT_PREFIX, OUTPUT_ELM_SERVICE_PROVIDER_EVENT));
							writer.add(eventFactory.createCharacters(serviceProviderId));
							writer.add(eventFactory.createEndElement(OUTPUT_NAMESPACE, OUTPUT_PREFIX, OUTPUT_ELM_SERVICE_PROVIDER_EVENT));
						}
						writer.add(eventFactory.createStartElement(OUTPUT_NAMESPACE, OUTPUT_PREFIX, OUTPUT_ELM_ORIGIN_EVENT));
						writer.add(eventFactory.createCharacters(origin));
						writer.add(eventFactory.createEndElement(OUTPUT_NAMESPACE, OUTPUT_PREFIX, OUTPUT_ELM_ORIGIN_EVENT));
					} else {
						// IMDs get only the provider id here; their origin was already placed
						// inside preVEE.
						if (!isServiceProviderIncluded && serviceProviderId != null) {
							writer.add(eventFactory.createStartElement(OUTPUT_NAMESPACE, OUTPUT_PREFIX, OUTPUT_ELM_SERVICE_PROVIDER_IMD));
							writer.add(eventFactory.createCharacters(serviceProviderId));
							writer.add(eventFactory.createEndElement(OUTPUT_NAMESPACE, OUTPUT_PREFIX, OUTPUT_ELM_SERVICE_PROVIDER_IMD));
						}
					}
					writer.add(eventFactory.createEndElement(OUTPUT_NAMESPACE, OUTPUT_PREFIX, locName));
					
					// Stop data
					writer.add(eventFactory.createEndElement(OUTPUT_NAMESPACE, OUTPUT_PREFIX, INPUT_ELM_START));
					// Counters change only once a record's end tag is reached, so a record that
					// fails midway is not counted.
					recordCount++;
					if (INPUT_ELM_IMD.equals(locName))
						recordCountUsage++;
					else recordCountEvents++;
					// Advances after a completed record, so getPosition then reports the next one.
					curDataIndex++;
	
					// Stop reader
					inputReader.stopCollect(true);
					
					return;
				}
	
				writer.add(eventFactory.createEndElement(OUTPUT_NAMESPACE, OUTPUT_PREFIX, locName));
				
				break;
			}
			default: {
				// Text, comments and other events are copied unchanged.
				writer.add(event);
				break;
			}
			}
			event = reader.nextEvent();
		}
	}

	protected void skipToStartPosition() throws XMLStreamException {
		long count = 0;
		
		if (startPosition > 0) {
			// startPosition is one-based: a value of 3 skips two records and sets curDataIndex to
			// 2, so getPosition reports 3.
			count = startPosition - 1;
		}
		if (count <= 0) return;
		curDataIndex = count;

		// Reads through the tracking reader before any collection has started, so skipped records
		// are not kept as raw input.
		XMLEvent event = inputReader.nextEvent();
		while(!event.isEndDocument()) {
			switch (event.getEventType()) {
			case XMLStreamConstants.END_ELEMENT: {
				String locName = event.asEndElement().getName().getLocalPart();
				
				if (INPUT_ELM_IMD.equals(locName)) {
					// Skipped records still add to the per-type counters, so getTransactionCount
					// covers them, while recordCount does not.
					recordCountUsage++;
					count--;
					if (count == 0) {
						startPosition = 0;
						return;
					}
				}
				if (INPUT_ELM_EVENT.equals(locName)) {
					recordCountEvents++;
					count--;
					if (count == 0) {
						startPosition = 0;
						return;
					}
				}
				break;
			}
			}
			event = inputReader.nextEvent();
		}
		startPosition = 0;
		// Fewer records than the start position asks for means nothing is left to parse.
		eof = true;
	}

	/**
	 * Passes every XMLEventReader call to the wrapped reader; only nextEvent also copies events
	 * into the current collection buffer, so events taken through next, nextTag or getElementText
	 * are not collected.
	 */
	public class XmlEventTrackingReader implements XMLEventReader {

		/**
		 * Raw copies of the input: the data buffer holds the current record, the dev buffer is
		 * filled only through startDev, and curWriter points at whichever is collecting, or is
		 * null.
		 */
		protected ByteArrayOutputStream curDataPortion = null;
		protected XMLEventWriter curDataPortionWriter = null;
		protected ByteArrayOutputStream curDevPortion = null;
		protected XMLEventWriter curDevPortionWriter = null;
		protected XMLEventWriter curWriter = null;

		/**
		 * Most recent event returned by nextEvent but not yet copied.
		 */
		private XMLEvent lastEvent = null;
		private XMLEventReader target = null;

		
		public XmlEventTrackingReader(XMLEventReader target) {
			this.target = target;
		}
		
		@Override
		public void close() throws XMLStreamException {
			target.close();
		}
		
		public byte[] getCurrentInputPortion() {
			try {
				// Flushes the pending event into the buffer first; a failure here is ignored so
				// whatever was collected is still returned.
				stopCollect(true);
			} catch (Exception x) {}

			// With nothing collected, the result is just an empty root element pair.
			StringBuilder sb = new StringBuilder(CUR_PORT_START);

			if (curDevPortion != null) {
				// The buffers are decoded, and the result encoded, with the platform default
				// charset.
				sb.append(curDevPortion.toString());
			}
			
			if (curDataPortion != null) {
				sb.append(curDataPortion.toString());
			}
			sb.append(CUR_PORT_END);
			
			return sb.toString().getBytes();
		}

		@Override
		public String getElementText() throws XMLStreamException {
			return target.getElementText();
		}

		@Override
		public Object getProperty(String name) throws IllegalArgumentException {
			return target.getProperty(name);
		}

		@Override
		public boolean hasNext() {
			return target.hasNext();
		}

		@Override
		public Object next() {
			return target.next();
		}

		@Override
		public XMLEvent nextEvent() throws XMLStreamException {
			// An event is written only when the next one is read, so stopCollect can choose
			// whether the last event is kept; once written it is cleared, so a failing read does
			// not leave it to be written again.
			if (lastEvent != null && curWriter != null) {
				curWriter.add(lastEvent);
				lastEvent = null;
			}
			lastEvent = target.nextEvent();
			return lastEvent;
		}

		@Override
		public XMLEvent nextTag() throws XMLStreamException {
			return target.nextTag();
		}

		@Override
		public XMLEvent peek() throws XMLStreamException {
			return target.peek();
		}

		@Override
		public void remove() {
			target.remove();
		}

		public void startData(XMLEvent event) throws XMLStreamException {
			curDataPortion = new ByteArrayOutputStream(OUTPUT_MIN_SIZE);
			curDataPortionWriter = outputFactory.createXMLEventWriter(curDataPortion);
			curWriter = curDataPortionWriter;
			// The caller has already read this event, so it is set as pending and copied by the
			// next nextEvent.
			lastEvent = event;
		}

		public void startDev(XMLEvent event) throws XMLStreamException {
			curDevPortion = new ByteArrayOutputStream(OUTPUT_MIN_SIZE);
			curDevPortionWriter = outputFactory.createXMLEventWriter(curDevPortion);
			curWriter = curDevPortionWriter;
			lastEvent = event;
		}

		public void stopCollect(boolean addLastEvent) throws XMLStreamException {
			if (curWriter == null) return;
			
			// True keeps the last read event, such as a record's end tag; false drops it, such as
			// the root's start tag.
			if (addLastEvent && lastEvent != null) {
				curWriter.add(lastEvent);
			}
			curWriter.flush();
			// Clearing the writer stops collection until the next startData or startDev; the
			// buffers themselves stay readable.
			curWriter = null;
			lastEvent = null;
		}
		
	}
}
