/*
 * Splits an XML usage file into one small XML document per RESULT element and hands each one out
 * as a stream through getNextStream. The inner tracking reader wraps a StAX event reader. It first
 * captures the header text up to RESULTS, taking the ID and IDENTITY values. It then copies the
 * events of the current RESULT, so a failing record can be saved with its header and closing tags.
 * Each output holds a MeterReads root with one MeterRead: Origin, an optional ServProvExtRefId,
 * the batch values and the copied RESULT. setProcessor, setInputStream and setStartPosition must
 * be called before the first getNextStream.
 */
package com.norritec.d4.osb.usage;

import com.norritec.d1.sgg.osb.common.FileParser;
import com.norritec.d1.sgg.osb.common.FileProcessor;
import com.norritec.d1.sgg.osb.common.FileProcessor2;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.stream.FactoryConfigurationError;
import javax.xml.stream.XMLEventFactory;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLEventWriter;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.XMLEvent;

public class FileParserEchUsage implements FileParser {

	protected FileProcessor fileProcessor = null;
	protected String origin = "";
	protected long startPosition = 0L;
	/**
	 * Set true when the input's end document is read, on a stream error, or when skipping runs
	 * past the end; once true, getNextStream returns null without reading.
	 */
	protected boolean eof = false;

	protected InputStream input;
	/**
	 * Closed and cleared at the start of each load, so it is null whenever a load produced no
	 * record.
	 */
	protected ByteArrayOutputStream lastPortion = null;

	private static final String OUTPUT_NAMESPACE = "http://xmlns.oracle.com/EchelonUsage";
	protected static final String OUTPUT_PREFIX = "";

	private static final String OUTPUT_ELM_ROOT = "MeterReads";
	private static final String OUTPUT_ELM_MR = "MeterRead";
	private static final String OUTPUT_ELM_ORIGIN = "Origin";
	private static final String OUTPUT_ELM_SP_EXT_REF_ID = "ServProvExtRefId";

	private static final String OUTPUT_ELM_BATCHID = "BATCHID";
	private static final String OUTPUT_ELM_BATCHIDENTITY = "BATCHIDENTITY";

	private static final String INPUT_ELM_RESULTS = "RESULTS";
	private static final String INPUT_ELM_RESULT = "RESULT";
	private static final String INPUT_ELM_ID = "ID";
	private static final String INPUT_ELM_IDENTITY = "IDENTITY";

	/**
	 * Counts records handed out plus records passed by skipTo; for example, a start position of 3
	 * followed by two records gives 5.
	 */
	private int recordCount = 0;

	protected XMLOutputFactory outputFactory = XMLOutputFactory.newInstance();
	protected XMLEventFactory eventFactory = XMLEventFactory.newInstance();
	protected ByteArrayOutputStream outputStream = null;

	private static final int OUTPUT_MIN_SIZE = 256;

	/**
	 * Created lazily by the first load, which also reads the header.
	 */
	protected XmlEventTrackingReader inputReader = null;

	// Reads the next RESULT element and wraps it into its own MeterReads document.
	protected void loadNextPortion() throws IOException {
		if (lastPortion != null) {
			lastPortion.close();
			lastPortion = null;
		}
		// Taken before any reading, so an invalid row is saved against the position where this
		// record began.
		long currentInputPosition = fileProcessor.getCurrentInputPosition();



		try {
			XMLEventWriter writer = createOutputWriter();
			if (inputReader == null) {
				initInputReader();
				// Header reading reached the end of the document without a RESULTS element, so
				// there is nothing to hand out.
				if (eof) {
					return;
				}
			}

			// Events before the RESULT start, such as whitespace between records, are read but
			// never written.
			boolean resultStarted = false;

			XMLEvent event = inputReader.nextEvent();
			while (!event.isEndDocument()) {
				switch (event.getEventType()) {
					case XMLEvent.START_ELEMENT:
						if (!resultStarted
								&& INPUT_ELM_RESULT.equals(event.asStartElement().getName().getLocalPart())) {
							// Begins the saved copy of this record; the batch values go in before
							// RESULT, so they follow Origin and ServProvExtRefId inside MeterRead.
							inputReader.startResult(event);
							addBatchInfoToOutput(writer);
							// the RESULT start element itself is written below
							resultStarted = true;
						}
						break;
					case XMLEvent.END_ELEMENT:
						if (resultStarted
								&& INPUT_ELM_RESULT.equals(event.asEndElement().getName().getLocalPart())) {
							writer.add(event);
							// The end element is passed in with includeLast because the tracking
							// reader only copies an event on the following read.
							inputReader.stopCollect(true);
							completeOutput(writer);
							lastPortion = outputStream;
							// The record is handed out, so a later error does not save it again.
							inputReader.curResultPortion = null;
							recordCount++;
							return;
						}
						break;
					default:
						break;
				}

				// Writes every event from the RESULT start element onward; the end element is
				// written above before returning.
				if (resultStarted) {
					writer.add(event);
				}
				
				event = inputReader.nextEvent();
				// If the input ends with no further RESULT, the loop exits with lastPortion still
				// null and eof true.
				eof = event.isEndDocument();
			}
		} catch (XMLStreamException e) {
			// A stream error leaves the reader unusable, so the header plus the partial record
			// copy is saved and reading stops.
			fileProcessor.saveInvalidRow(currentInputPosition, getCurrentInputPortion(), e.getMessage());
			eof = true;
		} catch (Exception e) {
			// Other failures are saved but eof is left alone, so this call yields no stream and
			// the next call goes on reading.
			fileProcessor.saveInvalidRow(currentInputPosition, getCurrentInputPortion(), e.getMessage());
		}
	}

	private void addBatchInfoToOutput(XMLEventWriter writer) throws XMLStreamException {
		// A header ID or IDENTITY element that was empty leaves its value null, and the matching
		// output element is omitted.
		if (inputReader.batchId != null) {
			writer.add(eventFactory.createStartElement(OUTPUT_PREFIX, OUTPUT_NAMESPACE, OUTPUT_ELM_BATCHID));
			writer.add(eventFactory.createCharacters(inputReader.batchId));
			writer.add(eventFactory.createEndElement(OUTPUT_PREFIX, OUTPUT_NAMESPACE, OUTPUT_ELM_BATCHID));
		}
		if (inputReader.batchIdentity != null) {
			writer.add(eventFactory.createStartElement(OUTPUT_PREFIX, OUTPUT_NAMESPACE, OUTPUT_ELM_BATCHIDENTITY));
			writer.add(eventFactory.createCharacters(inputReader.batchIdentity));
			writer.add(eventFactory.createEndElement(OUTPUT_PREFIX, OUTPUT_NAMESPACE, OUTPUT_ELM_BATCHIDENTITY));
		}
	}

	/**
	 * Closes the MeterRead and MeterReads elements opened by createOutputWriter and flushes, so
	 * outputStream then holds the whole document.
	 */
	private void completeOutput(XMLEventWriter writer) throws XMLStreamException {
		writer.add(eventFactory.createEndElement(OUTPUT_PREFIX, OUTPUT_NAMESPACE, OUTPUT_ELM_MR));
		writer.add(eventFactory.createEndElement(OUTPUT_PREFIX, OUTPUT_NAMESPACE, OUTPUT_ELM_ROOT));
		writer.add(eventFactory.createEndDocument());
		writer.flush();
	}


	/**
	 * Each call replaces outputStream with a new buffer and returns the writer with MeterRead
	 * still open.
	 */
	protected XMLEventWriter createOutputWriter() throws XMLStreamException {
		outputStream = new ByteArrayOutputStream(OUTPUT_MIN_SIZE);
		XMLEventWriter writer = outputFactory.createXMLEventWriter(outputStream);

		writer.add(eventFactory.createStartDocument());
		writer.add(eventFactory.createStartElement(OUTPUT_PREFIX, OUTPUT_NAMESPACE, OUTPUT_ELM_ROOT));
		// Declares the namespace as the default on the root and binds it in the writer, so
		// elements created with the empty prefix resolve to it.
		writer.add(eventFactory.createNamespace(OUTPUT_NAMESPACE));
		writer.setDefaultNamespace(OUTPUT_NAMESPACE);
		writer.add(eventFactory.createStartElement(OUTPUT_PREFIX, OUTPUT_NAMESPACE, OUTPUT_ELM_MR));
		writer.add(eventFactory.createStartElement(OUTPUT_PREFIX, OUTPUT_NAMESPACE, OUTPUT_ELM_ORIGIN));
		writer.add(eventFactory.createCharacters(origin));
		writer.add(eventFactory.createEndElement(OUTPUT_PREFIX, OUTPUT_NAMESPACE, OUTPUT_ELM_ORIGIN));
		if (fileProcessor instanceof FileProcessor2) {
			String serviceProviderExternalReferenceId = ((FileProcessor2) fileProcessor).getServiceProviderExternalReferenceId();
			writer.add(eventFactory.createStartElement(OUTPUT_PREFIX, OUTPUT_NAMESPACE, OUTPUT_ELM_SP_EXT_REF_ID));
			writer.add(eventFactory.createCharacters(serviceProviderExternalReferenceId));
			writer.add(eventFactory.createEndElement(OUTPUT_PREFIX, OUTPUT_NAMESPACE, OUTPUT_ELM_SP_EXT_REF_ID));
		}
		return writer;
	}

	protected void initInputReader() throws XMLStreamException, FactoryConfigurationError, IOException {
		if (inputReader == null) {
			XMLInputFactory f = XMLInputFactory.newInstance();
			// External entities are turned off and entity references are not replaced; the header
			// is read before skipping because skipTo counts RESULT ends that come after RESULTS.
			f.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
			f.setProperty(XMLInputFactory.IS_REPLACING_ENTITY_REFERENCES, false);

			inputReader = new XmlEventTrackingReader(f.createXMLEventReader(input, "UTF-8"));
			inputReader.collectHeaderInfo();
			if (startPosition > 0) {
				skipTo(startPosition);
			}
		}
	}

	/**
	 * Reads until the given number of RESULT end elements has passed; with records = 2 it returns
	 * right after the second one, with recordCount raised by 2.
	 */
	protected void skipTo(long records) throws XMLStreamException {
		if (records <= 0) {
			return;
		}

		long skipped = 0;

		XMLEvent event = inputReader.nextEvent();
		while (!event.isEndDocument()) {
			if (event.getEventType() == XMLEvent.END_ELEMENT
					&& INPUT_ELM_RESULT.equals(event.asEndElement().getName().getLocalPart())) {
				skipped++;
				recordCount++;
				if (skipped == records) {
					return;
				}
			}
			event = inputReader.nextEvent();
		}
		// The document held fewer records than the start position.
		eof = true;
	}

	public FileProcessor.TransactionType getCurrentTransactionType() {
		return FileProcessor.TransactionType.USAGE;
	}

	public int getTransactionCount(FileProcessor.TransactionType type) {
		return type.equals(FileProcessor.TransactionType.USAGE) ? recordCount : 0;
	}

	public byte[] getCurrentInputPortion() {
		return (inputReader != null) ? inputReader.getCurrentInputPortion() : null;
	}

	/**
	 * Returns a fresh byte copy of the finished document, or null at end of input or when the load
	 * saved an invalid row.
	 */
	public InputStream getNextStream() throws IOException {
		ByteArrayInputStream stream = null;
		if (!eof) {
			loadNextPortion();
			if (lastPortion != null) {
				stream = new ByteArrayInputStream(lastPortion.toByteArray());
			}
		}
		return stream;
	}

	public long getPosition() {
		return recordCount;
	}

	public int getTotalExpected() {
		// The file is streamed, so the total is not known in advance.
		return -1;
	}

	public void setInputStream(InputStream input) {
		this.input = input;
	}

	public void setProcessor(FileProcessor fileProcessor) {
		this.fileProcessor = fileProcessor;
		// Origin is read once here and written into every output document.
		this.origin = this.fileProcessor.getOrigin();
	}

	public void setStartPosition(long startPosition) {
		this.startPosition = startPosition;
	}

	/**
	 * Non-static so it can use the outer factories and set the outer eof flag; only nextEvent
	 * records events for the saved copy, while next, nextTag, getElementText and peek pass
	 * straight through.
	 */
	public class XmlEventTrackingReader implements XMLEventReader {

		/**
		 * Appended after the header and record copy to close the elements that the header leaves
		 * open.
		 */
		private static final String CUR_PORT_END = "</RESULTS></BATCH></APIPAYLOAD></RETURNS>";

		protected String batchId = null;
		protected String batchIdentity = null;

		/**
		 * Non-null from startResult until the caller clears it after a record is handed out.
		 */
		protected ByteArrayOutputStream curResultPortion = null;
		protected XMLEventWriter resultWriter = null;
		protected String headerPortion = "";

		private XMLEventReader target = null;
		/**
		 * Written to the copy one step late, on the following read, so the caller decides whether
		 * the final event is included.
		 */
		private XMLEvent lastEvent = null;

		public XmlEventTrackingReader(XMLEventReader target) throws XMLStreamException {
			this.target = target;
		}

		/**
		 * Reads from the wrapped reader directly, so header events are not tracked; every event up
		 * to and including the RESULTS start goes into the header text.
		 */
		protected void collectHeaderInfo() throws XMLStreamException, IOException {
			ByteArrayOutputStream s = new ByteArrayOutputStream(OUTPUT_MIN_SIZE);
			XMLEventWriter w = outputFactory.createXMLEventWriter(s);

			XMLEvent event = target.nextEvent();
			while (!event.isEndDocument()) {
				w.add(event);

				if (event.getEventType() == XMLEvent.START_ELEMENT) {
					String localName = event.asStartElement().getName().getLocalPart();

					if (INPUT_ELM_ID.equals(localName)) {
						batchId = getCharactersOrNull(w);

					} else if (INPUT_ELM_IDENTITY.equals(localName)) {
						batchIdentity = getCharactersOrNull(w);

					} else if (INPUT_ELM_RESULTS.equals(localName)) {
						break;
					}
				}

				event = target.nextEvent();
				eof = event.isEndDocument();
			}

			// Forces the open RESULTS start tag to be finished in the text before it is captured.
			w.add(eventFactory.createCharacters(""));
			w.flush();
			headerPortion = s.toString();
			w.close();
			s.close();
		}

		/**
		 * Joins consecutive character events: if the parser splits the text 123 into 12 and 3, the
		 * result is 123. An end element right after the start gives null. Any other event throws.
		 * Every event read is echoed to w.
		 */
		private String getCharactersOrNull(XMLEventWriter w) throws XMLStreamException {
			String chars = null;
			XMLEvent n = target.nextEvent();
			w.add(n);
			if (n.isCharacters()) {
				chars = n.asCharacters().getData();
				n = target.nextEvent();
				w.add(n);
				if (n.isCharacters()) {
					StringBuilder sb = new StringBuilder(chars);
					sb.append(n.asCharacters().getData());
					n = target.nextEvent();
					while (n.isCharacters()) {
						w.add(n);
						sb.append(n.asCharacters().getData());
						n = target.nextEvent();
					}
					w.add(n);
					chars = sb.toString();
				}
			} else if (!n.isEndElement()) {
				throw new XMLStreamException("Invalid structure. Expected characters.");
			}
			return chars;
		}

		public byte[] getCurrentInputPortion() {
			StringBuilder sb = new StringBuilder(headerPortion);
			if (curResultPortion != null) {
				sb.append(curResultPortion.toString());
			}
			sb.append(CUR_PORT_END);
			// Converted with the platform default charset.
			return sb.toString().getBytes();
		}

		public void startResult(XMLEvent lastEvent) throws XMLStreamException {
			curResultPortion = new ByteArrayOutputStream(OUTPUT_MIN_SIZE);
			resultWriter = outputFactory.createXMLEventWriter(curResultPortion);
			// The RESULT start becomes the pending event, so the next read writes it first into
			// the copy.
			this.lastEvent = lastEvent;
		}

		/**
		 * Resets the pending state so later reads are not copied; curResultPortion is kept for
		 * getCurrentInputPortion.
		 */
		public void stopCollect(boolean includeLast) throws XMLStreamException {
			if (resultWriter == null) {
				return;
			}
			if (includeLast && lastEvent != null) {
				resultWriter.add(lastEvent);
			}
			resultWriter.flush();
			resultWriter = null;
			lastEvent = null;
		}


		public void close() throws XMLStreamException {
			target.close();
		}

		public String getElementText() throws XMLStreamException {
			return target.getElementText();
		}

		public Object getProperty(String name) throws IllegalArgumentException {
			return target.getProperty(name);
		}

		public boolean hasNext() {
			return target.hasNext();
		}

		public XMLEvent nextEvent() throws XMLStreamException {
			// Writes the previous event into the record copy, if one is being collected, before
			// reading the next.
			if (lastEvent != null && resultWriter != null) {
				resultWriter.add(lastEvent);
			}
			lastEvent = target.nextEvent();
			return lastEvent;
		}

		public XMLEvent nextTag() throws XMLStreamException {
			return target.nextTag();
		}

		public XMLEvent peek() throws XMLStreamException {
			return target.peek();
		}

		public Object next() {
			return target.next();
		}

		public void remove() {
			target.remove();
		}
	}
}
