/*
 * Splits an XML export into one output document per ReadData record and reports records that fail
 * as stand-alone input documents. On the first getNextStream call a tracking reader is built over
 * the input. It reads everything before RequestMetadata, a copy of the metadata, the opening
 * ReadDataCollection tag and the matching closing tags. Each call then copies the next ReadData
 * into a new document under an ITRONExportDocument root, after Origin and an optional
 * ServProvExtRefId, and appends the metadata. While a record is read, its raw events are also
 * buffered so that saveInvalidRow gets a parsable document holding just that record. setProcessor
 * and setInputStream must be called before the first read, and setStartPosition too if records are
 * to be skipped.
 */
package com.norritec.d8.osb.itronxml;

import com.norritec.d1.sgg.osb.common.FileParser;
import com.norritec.d1.sgg.osb.common.FileProcessor;
import com.norritec.d1.sgg.osb.common.FileProcessor2;
import com.norritec.d1.sgg.osb.common.FileProcessor3;
import com.norritec.d8.osb.common.MessageRepository;
import com.norritec.d8.osb.common.ParseException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.namespace.NamespaceContext;
import javax.xml.namespace.QName;
import javax.xml.stream.FactoryConfigurationError;
import javax.xml.stream.XMLEventFactory;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLEventWriter;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.XMLEvent;

import sun.reflect.generics.reflectiveObjects.NotImplementedException;

public class FileParserItronXML implements FileParser {

	protected FileProcessor3 fileProcessor = null;
	protected String origin = "";
	protected long startPosition = 0;
	
	/**
	 * Shared with the inner reader, which also sets it whenever it reads an event; once true,
	 * getNextStream returns null without reading.
	 */
	protected boolean eof = false;
	protected InputStream input;
	/**
	 * Buffer of the last finished record; it is cleared at the start of every load, so null
	 * afterwards means that load produced no record.
	 */
	protected ByteArrayOutputStream lastPortion = null;
	
	private static final String OUTPUT_NAMESPACE = "http://xmlns.oracle.com/itronXML";
	protected static final String OUTPUT_PREFIX = "";
	private static final String OUTPUT_ELM_ROOT = "ITRONExportDocument";
	private static final String OUTPUT_ELM_ORIGIN = "Origin"; 
	private static final String OUTPUT_ELM_SP_EXT_REF_ID = "ServProvExtRefId"; 
	
	private static final String INPUT_ELM_ReadDataCollection = "ReadDataCollection";
	private static final String INPUT_ELM_ReadData = "ReadData";
	
	/**
	 * Counts records handed out plus records skipped by skipTo, so it stays an absolute record
	 * position in the input.
	 */
	private int recordCount = 0;
	
	protected XMLOutputFactory outputFactory = XMLOutputFactory.newInstance();
	protected XMLEventFactory eventFactory = XMLEventFactory.newInstance();
	protected ByteArrayOutputStream outputStream = null;
	private final static int OUTPUT_MIN_SIZE = 256; 	// default 32, but that is too small for our purposes
	
	protected XmlEventTrackingReader inputReader = null;
	
	/**
	 * Not reassigned anywhere in this class, so every transaction is reported as USAGE.
	 */
	private boolean isUsage = true;
	
	
	/**
	 * Reads events until the next ReadData closes and leaves that record's output document in
	 * lastPortion. If the document ends first, lastPortion stays null. Parse and stream errors set
	 * eof, so reading stops after the current record has been reported.
	 */
	protected void loadNextPortion() throws IOException {
		if (lastPortion != null) {
			lastPortion.close();
			lastPortion = null;
		}
		
		// Taken before any event of this portion is consumed, so a reported error points at where
		// the portion began.
		long currentInputPosition = fileProcessor.getCurrentInputPosition();
		try {
			// A fresh buffer and writer are opened even when no record follows; the header they
			// hold is dropped in that case.
			XMLEventWriter writer = createOutputWriter();
			if (inputReader == null) 
				initInputReader();
			if (eof)
				return;
			
			boolean inResult = false;
			// Record events are first requested here, so this call also starts the one-event lag
			// of the tracking reader.
			XMLEvent event = inputReader.nextEvent();
			while (!event.isEndDocument()) {
			
				// search for the start of a result
				if (event.getEventType() == XMLEvent.START_ELEMENT && !inResult &&
						INPUT_ELM_ReadData.equals(event.asStartElement().getName().getLocalPart()) ) {
					
					// Starts buffering raw events; the ReadData start itself is written to that
					// buffer on the next nextEvent call.
					inputReader.startResult( event );
					writer.add( eventFactory.createStartElement(OUTPUT_PREFIX, OUTPUT_NAMESPACE, INPUT_ELM_ReadData) );
					inResult = true;
				}
				else if (inResult && event.getEventType() == XMLEvent.END_ELEMENT &&
						INPUT_ELM_ReadData.equals(event.asEndElement().getName().getLocalPart()) ) {
					
					// include the ending </ReadData> and complete the output document
					writer.add( eventFactory.createEndElement(OUTPUT_PREFIX, OUTPUT_NAMESPACE, INPUT_ELM_ReadData) );
					// The closing ReadData is still pending in the tracking reader, so passing
					// true writes it into the raw buffer before capture ends.
					inputReader.stopCollect(true);
					completeOutput( writer );
					// Hands out the buffer opened by createOutputWriter for this call.
					lastPortion = this.outputStream;
					// The record is handed out, so a later error does not save it again.
					inputReader.curResultPortion = null;
					recordCount++;
					break;
				}
 				// otherwise, if we are in a result, write the result
				else if (inResult) {
					if (event.getEventType() == XMLEvent.START_ELEMENT) {
						String localName = event.asStartElement().getName().getLocalPart();
						writer.add( eventFactory.createStartElement(OUTPUT_PREFIX, OUTPUT_NAMESPACE, localName) );
					}
					else if (event.getEventType() == XMLEvent.END_ELEMENT) {
						String localName = event.asEndElement().getName().getLocalPart();
						writer.add( eventFactory.createEndElement(OUTPUT_PREFIX, OUTPUT_NAMESPACE, localName) );
					}
					else {
						writer.add(event);
					}
				}
				
				event = inputReader.nextEvent();
				// Only events read inside the loop update eof; the break above leaves it false, so
				// the next call reads on.
				eof = event.isEndDocument();
			}
		}
		catch (ParseException e) {
			// Metadata or format errors leave no record to continue from, so reading ends here.
			eof = true;
			fileProcessor.saveInvalidRow(
					currentInputPosition, 
					getCurrentInputPortion(), 
					e.getMessageOUAF());
		}
		catch (XMLStreamException e) {
			eof = true;
			fileProcessor.saveInvalidRow(
					currentInputPosition, 
					getCurrentInputPortion(), 
					e.getMessage());
		}
		catch (Exception e) {
			// report and continue
			fileProcessor.saveInvalidRow(currentInputPosition,
					getCurrentInputPortion(),
					e.getMessage()
					);
		}
	}
	
	/**
	 * The writer is flushed before the metadata bytes go straight into the same buffer, so they
	 * follow the closing ReadData instead of landing in the middle of it. The writer still tracks
	 * the open root and closes it after them.
	 */
	private void completeOutput( XMLEventWriter writer ) throws XMLStreamException, IOException {
		
		// first flush the remainder of the XML
		writer.flush();
		
		// add in the stored metadata portion
		outputStream.write(inputReader.metadataPortion.getBytes());
		outputStream.flush();
		
		// close the current writer
		writer.add( eventFactory.createEndElement(OUTPUT_PREFIX, OUTPUT_NAMESPACE, OUTPUT_ELM_ROOT) );
		// Closing the root is what completes the document; without it the bytes are not
		// well-formed XML.
		writer.add( eventFactory.createEndDocument() );
		writer.flush();
	}
	/**
	 * Writes the document start, the root with its default namespace, and Origin. Example with
	 * origin "A": <ITRONExportDocument xmlns="…"><Origin>A</Origin>, then ServProvExtRefId when
	 * the processor is a FileProcessor2.
	 */
	protected XMLEventWriter createOutputWriter() throws XMLStreamException {
		
		// Each record gets its own buffer, so a buffer already handed out through lastPortion is
		// not written to again.
		outputStream = new ByteArrayOutputStream(OUTPUT_MIN_SIZE);
		
		XMLEventWriter writer = outputFactory.createXMLEventWriter(outputStream);
		writer.add( eventFactory.createStartDocument() );
		writer.add( eventFactory.createStartElement(OUTPUT_PREFIX, OUTPUT_NAMESPACE, OUTPUT_ELM_ROOT) );
		// With an empty prefix, declaring the namespace as the default lets every element be
		// written without a prefix.
		writer.add( eventFactory.createNamespace(OUTPUT_NAMESPACE) );
		writer.setDefaultNamespace(OUTPUT_NAMESPACE);
		
		writer.add( eventFactory.createStartElement(OUTPUT_PREFIX, OUTPUT_NAMESPACE, OUTPUT_ELM_ORIGIN) );
		writer.add( eventFactory.createCharacters(origin) );
		writer.add( eventFactory.createEndElement(OUTPUT_PREFIX, OUTPUT_NAMESPACE, OUTPUT_ELM_ORIGIN) );
		
		// add the Service Provider external reference ID when the processor supplies one
		if( fileProcessor instanceof FileProcessor2 ){
			final String serviceProviderExternalReferenceId = ((FileProcessor2) fileProcessor).getServiceProviderExternalReferenceId();
			writer.add( eventFactory.createStartElement(OUTPUT_PREFIX, OUTPUT_NAMESPACE, OUTPUT_ELM_SP_EXT_REF_ID) );
			writer.add( eventFactory.createCharacters(serviceProviderExternalReferenceId) );
			writer.add( eventFactory.createEndElement(OUTPUT_PREFIX, OUTPUT_NAMESPACE, OUTPUT_ELM_SP_EXT_REF_ID) );
		}
		return writer;
	}
	
	protected void initInputReader() throws XMLStreamException, FactoryConfigurationError, IOException, ParseException {
		
		if (inputReader == null) {
			XMLInputFactory inputFactory = XMLInputFactory.newInstance();
			// External entities are turned off, so entity references in the input are not resolved
			// from outside sources.
			inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
			// The constructor already reads the header and metadata, so a missing RequestMetadata
			// or a wrong layout is thrown here as ParseException.
			inputReader = new XmlEventTrackingReader( inputFactory.createXMLEventReader(input, "UTF-8") );
			if (startPosition > 0)
				skipTo(startPosition);
		}		
	}
	
	/**
	 * Advances past whole records by counting closing ReadData tags. Example: recordsToSkip 3
	 * stops just after the third </ReadData> with recordCount 3, so the next portion is the fourth
	 * record. If the document ends first, eof is set and no record follows.
	 */
	protected void skipTo(long recordsToSkip) throws XMLStreamException {
		
		if (recordsToSkip <= 0) return;
		
		XMLEvent event = inputReader.nextEvent();
		while (!event.isEndDocument()) {
			if (event.getEventType() == XMLEvent.END_ELEMENT && 
					INPUT_ELM_ReadData.equals(event.asEndElement().getName().getLocalPart())) {
				recordCount++;
				recordsToSkip--;
				if (recordsToSkip == 0) return;
			}
			event = inputReader.nextEvent();
		}
		// Reached only when the document ended before enough records were skipped.
		eof = true;
	}
	
	@Override
	public FileProcessor.TransactionType getCurrentTransactionType() {
		return (isUsage) ? FileProcessor.TransactionType.USAGE : FileProcessor.TransactionType.EVENT;
	}


	@Override
	public int getTransactionCount(FileProcessor.TransactionType type) {
		// Event transactions are never counted; only USAGE returns the record count.
		return (type.equals(FileProcessor.TransactionType.USAGE)) ? recordCount : 0;
	}


	@Override
	public byte[] getCurrentInputPortion() {
		return (inputReader != null) ? inputReader.getCurrentInputPortion() : null;
	}

	
	@Override
	public InputStream getNextStream() throws IOException {
		// Stays null once eof is set or when a load finds no further ReadData, which is how
		// callers see the end.
		ByteArrayInputStream result = null;
		if (!eof) {
			loadNextPortion();
			if (lastPortion != null)
				result = new ByteArrayInputStream( lastPortion.toByteArray() );
		}
		return result;
	}

	@Override
	public long getPosition() {

		return recordCount;
	}

	@Override
	public int getTotalExpected() {
		// No total is counted ahead of reading; -1 is returned in its place.
		return -1;
	}

	@Override
	public void setInputStream(InputStream input) {
		this.input = input;
	}

	@Override
	public void setProcessor(FileProcessor processor) {
		// The cast needs a FileProcessor3, so any other processor fails here with
		// ClassCastException. Origin is read once, so later changes on the processor do not reach
		// the output.
		fileProcessor = (FileProcessor3)processor;
		origin = fileProcessor.getOrigin();
	}


	@Override
	public void setStartPosition(long startPosition) {
		
		this.startPosition = startPosition;
	}

	/**
	 * Writes every event unchanged to the second writer, and to the first writer with element
	 * names moved into the output namespace and no prefix. The elements it rebuilds carry no
	 * attributes or namespace declarations. Namespace settings reach only the first writer, while
	 * flush and close reach both.
	 */
	public class NameSpaceStripper implements XMLEventWriter {

		private XMLEventWriter target = null;
		private XMLEventWriter targetNonStripped = null;
		
		public NameSpaceStripper( XMLEventWriter target, XMLEventWriter targetNonStripped) {
			this.target = target;
			this.targetNonStripped = targetNonStripped;
		}
		
		@Override
		public void add(XMLEvent event) throws XMLStreamException {
			
			targetNonStripped.add(event);
			switch (event.getEventType()) {
			case XMLEvent.START_ELEMENT:
				String localName = event.asStartElement().getName().getLocalPart();
				// The rebuilt element is created from its name alone, so the stripped copy drops
				// the element's attributes.
				target.add( eventFactory.createStartElement("", OUTPUT_NAMESPACE, localName) );
				break;
			case XMLEvent.END_ELEMENT:
				localName = event.asEndElement().getName().getLocalPart();
				target.add( eventFactory.createEndElement("", OUTPUT_NAMESPACE, localName) );
				break;
			default:
				target.add(event);
			}
		}

		@Override
		public void add(XMLEventReader reader) throws XMLStreamException {
			// not implemented
			throw new XMLStreamException(new NotImplementedException());
		}

		@Override
		public void close() throws XMLStreamException {
			target.close();
			targetNonStripped.close();
		}

		@Override
		public void flush() throws XMLStreamException {
			target.flush();
			targetNonStripped.flush();
		}

		@Override
		public NamespaceContext getNamespaceContext() {
			return target.getNamespaceContext();
		}

		@Override
		public String getPrefix(String uri) throws XMLStreamException {
			return target.getPrefix(uri);
		}

		@Override
		public void setDefaultNamespace(String uri) throws XMLStreamException {
			target.setDefaultNamespace(uri);
		}

		@Override
		public void setNamespaceContext(NamespaceContext context)
				throws XMLStreamException {
			target.setNamespaceContext(context);
		}

		@Override
		public void setPrefix(String prefix, String uri)
				throws XMLStreamException {
			target.setPrefix(prefix, uri);
			
		}
		
	}
	
	
	/**
	 * Wraps the input reader: the constructor consumes the header and metadata, and nextEvent
	 * copies events into a record buffer between startResult and stopCollect.
	 */
	public class XmlEventTrackingReader implements XMLEventReader {

		private final static String INPUT_ITRON_DATA_NAMESPACE = "http://www.itron.com/ami/2008/10/data";
		
		private final static String INPUT_ELM_RequestMetadata = "RequestMetadata";
		private final static String INPUT_ELM_input = "input";				// "http://www.itron.com/ami/2008/10/data"
		private final static String INPUT_ELM_DataArrived = "DataArrived";
		
		/**
		 * Raw events of the current record; kept after stopCollect so an error report can still
		 * include them until the outer parser clears it.
		 */
		protected ByteArrayOutputStream curResultPortion= null;
		protected XMLEventWriter resultWriter = null;
		
		/**
		 * Text pieces in input order used to rebuild one record as a document: header, metadata
		 * (stripped copy for output, original for errors), opening ReadDataCollection tag, closing
		 * tags.
		 */
		protected String headerPortion = "";
		protected String metadataPortion = "";
		protected String metadataPortionOriginal = "";
		protected String readDataCollectionPortion = "";
		protected String trailingPortion = "";
		
		private XMLEventReader target = null;
		private XMLEvent lastEvent = null;
		private XMLEvent eventReadDataCollection = null;
		private XMLEvent eventInput = null;
		private XMLEvent eventDataArrived = null;
		
		/**
		 * Set when the header or metadata checks fail; getCurrentInputPortion then returns null.
		 */
		private boolean noCurrentInputPortion = false;
		private boolean processRequestMetaData = true;
		
		public XmlEventTrackingReader( XMLEventReader target ) throws XMLStreamException, IOException, ParseException {
		
			this.target = target;
			
			// Collect the outer content preceding the RequestMetaData (excluding the RequestMetaData)
			collectHeaderInfo();

			if (processRequestMetaData)
				collectRequestMetadata(); 
				
			populatePortions();
		}
		
		/**
		 * Precondition: collectHeaderInfo stopped on the RequestMetadata start. Copies that
		 * element into both buffers, then skips forward to the ReadDataCollection start inside the
		 * input element; if input closes first, eventReadDataCollection stays null and
		 * populatePortions rejects the payload.
		 */
		public void collectRequestMetadata() throws XMLStreamException, IOException, ParseException {
			// lastEvent is the element at which collectHeaderInfo stopped, or the last event read
			// when the document ended first.
			if (!lastEvent.isStartElement() || !INPUT_ELM_RequestMetadata.equals(lastEvent.asStartElement().getName().getLocalPart())) {
				noCurrentInputPortion = true;
				throw new ParseException(MessageRepository.payloadMissingRequestMetadata());
			}

			ByteArrayOutputStream output = new ByteArrayOutputStream(OUTPUT_MIN_SIZE);
			ByteArrayOutputStream outputOriginal = new ByteArrayOutputStream(OUTPUT_MIN_SIZE);
			XMLEventWriter writer = new NameSpaceStripper(
					outputFactory.createXMLEventWriter(output),
					outputFactory.createXMLEventWriter(outputOriginal)
					);

			// The start tag was only looked at by collectHeaderInfo and not written there, so it
			// is added first here.
			writer.add(lastEvent);					
			QName qReadDataCollection = new QName(INPUT_ITRON_DATA_NAMESPACE, INPUT_ELM_ReadDataCollection);
			QName qInput = new QName(INPUT_ITRON_DATA_NAMESPACE, INPUT_ELM_input);

			XMLEvent event = target.nextEvent();
			while (!event.isEndDocument()) {
				writer.add(event);
				switch (event.getEventType()) {
				case XMLEvent.END_ELEMENT:

					if (INPUT_ELM_RequestMetadata.equals(event.asEndElement().getName().getLocalPart())) {
						// Events between the end of the metadata and ReadDataCollection are read
						// without being copied anywhere.
						eventReadDataCollection = traverseTo(qReadDataCollection, qInput, null);
						event = null;
						break;
					}
					break;
				}

				if (event != null) {
					event = target.nextEvent();
					eof = event.isEndDocument();
				}
				else 
					break;
			}		

			// Both buffers are read only after the flush, so events still held by the writers are
			// included.
			writer.flush();
			metadataPortion = output.toString();
			metadataPortionOriginal = outputOriginal.toString();

			writer.close();
			output.close();
			outputOriginal.close();
		}
		
		/**
		 * Needs the ReadDataCollection, input and DataArrived start events. The first is written
		 * alone so its tag stays open, and the closing tags are built in reverse nesting order.
		 * Example: prefix "d" gives "</d:ReadDataCollection></d:input></d:DataArrived>", while an
		 * empty prefix gives no colon.
		 */
		private void populatePortions() throws XMLStreamException, IOException, ParseException{
			if( eventReadDataCollection == null || eventDataArrived == null || eventInput == null ) {
				noCurrentInputPortion = true;
				throw new ParseException(MessageRepository.payloadIncorrectFormat());
			}
			
			// keep the <ReadDataCollection> portion
			ByteArrayOutputStream output = new ByteArrayOutputStream(OUTPUT_MIN_SIZE);
			XMLEventWriter writer = outputFactory.createXMLEventWriter(output);
			// The original event is written, so the tag keeps the prefix and namespace
			// declarations it had in the input.
			writer.add(eventReadDataCollection);							// the ReadDataCollection element
			writer.add( eventFactory.createCharacters("") );		// forces closing the started ReadDataCollection
			writer.flush();
			
			readDataCollectionPortion = output.toString();
			writer.close();
			output.close();			

			// determine what the trailing portion is
			QName name = eventReadDataCollection.asStartElement().getName();
			QName nameDataArrived = eventDataArrived.asStartElement().getName();
			QName nameInput = eventInput.asStartElement().getName();
			trailingPortion = String.format("</%1$s%2$s%3$s></%4$s%5$s%6$s></%7$s%8$s%9$s>", 
					name.getPrefix(), (name.getPrefix().length() > 0) ? ":" : "", name.getLocalPart(),
					nameInput.getPrefix(), (nameInput.getPrefix().length() > 0) ? ":" : "", nameInput.getLocalPart(),
					nameDataArrived.getPrefix(), (nameDataArrived.getPrefix().length() > 0) ? ":" : "",  nameDataArrived.getLocalPart()
					);
		}
		
		/**
		 * Copies all events before the first RequestMetadata or ReadDataCollection start into
		 * headerPortion, leaving that element out, and notes the input and DataArrived starts on
		 * the way. If neither element appears, it reads to the end of the document.
		 */
		protected void collectHeaderInfo() throws XMLStreamException, IOException, ParseException {
			ByteArrayOutputStream output = new ByteArrayOutputStream(OUTPUT_MIN_SIZE);
			XMLEventWriter writer = outputFactory.createXMLEventWriter(output);
			XMLEvent event = target.nextEvent();
			while (!event.isEndDocument()) {
				// Kept even for the event that stops the loop; collectRequestMetadata checks it.
				lastEvent = event;
				if (event.getEventType()==XMLEvent.START_ELEMENT) {
					String localName = event.asStartElement().getName().getLocalPart();
					if (INPUT_ELM_ReadDataCollection.equals( localName )) {
						eventReadDataCollection = event;
						
						// no RequestMetadata precedes the ReadDataCollection, so skip processing it
						processRequestMetaData = false;
						break;
					}
					// stop at the RequestMetadata; it is collected separately
					else if (INPUT_ELM_RequestMetadata.equals( localName )){
						break;
					}
					else if (INPUT_ELM_input.equals( localName )) {
						eventInput = event;
					}
					else if (INPUT_ELM_DataArrived.equals( localName )) {
						eventDataArrived = event;
					}
				}
				writer.add(event);
				event = target.nextEvent();
				eof = event.isEndDocument();
			}
			writer.add( eventFactory.createCharacters("") );									// force the last element closed
			writer.flush();
			headerPortion = output.toString();
			
			writer.close();
			output.close();
		}

		/**
		 * Reads ahead without recording; returns the qNameStart start event, or null when a
		 * qNameEnd end tag or the end of the document comes first. Names are compared as
		 * {namespace}local, so a match needs the namespace and the local name, whatever the
		 * prefix.
		 */
		protected XMLEvent traverseTo(QName qNameStart, QName qNameEnd, XMLEventWriter writer) throws XMLStreamException {
			
			XMLEvent result = null;
			String nameStart = qNameStart.toString();
			String nameEnd = qNameEnd.toString();
			
			XMLEvent event = target.nextEvent();
			while (!event.isEndDocument()) {
				if (writer != null)
					writer.add(event);
				
				switch (event.getEventType()) {
				case XMLEvent.START_ELEMENT:
					if (event.asStartElement().getName().toString().equals(nameStart)) {
						return event;
					}
					break;
				case XMLEvent.END_ELEMENT:
					if (event.asEndElement().getName().toString().equals(nameEnd)) {
						return result;
					}
					break;
				}
				event = target.nextEvent();
				eof = event.isEndDocument();
			}
			return result;
		}
		
		public byte[] getCurrentInputPortion() {

			if (noCurrentInputPortion)
				return null;
			
			// The order is header, original metadata, opening ReadDataCollection, current record,
			// then trailing end tags. This mirrors the input layout, so the bytes form a parsable
			// document holding just this record. The record writer is flushed first, so that what
			// it holds of a record broken off is in the buffer; a failure keeps what is there.
			try {
				if (resultWriter != null)
					resultWriter.flush();
			} catch (XMLStreamException e) {
			}
			StringBuilder output = new StringBuilder(headerPortion);
			output.append(metadataPortionOriginal);
			output.append(readDataCollectionPortion);
			if (curResultPortion != null)
				output.append(curResultPortion.toString());
			output.append(trailingPortion);
			return output.toString().getBytes();
		}
		
		/**
		 * Must be called with the record's start event just read; keeping it as lastEvent makes
		 * the next nextEvent call write it as the buffer's first event.
		 */
		public void startResult( XMLEvent startEvent ) throws XMLStreamException {
			curResultPortion = new ByteArrayOutputStream(OUTPUT_MIN_SIZE);
			resultWriter = outputFactory.createXMLEventWriter(curResultPortion);
			this.lastEvent = startEvent;
		}
		
		/**
		 * Passing true writes the pending event as the last one, and afterwards nothing more is
		 * captured until startResult runs again.
		 */
		public void stopCollect( boolean collectionCapture ) throws XMLStreamException {
			
			if (resultWriter == null)
				return;
			
			if (collectionCapture && lastEvent != null) {
				resultWriter.add(lastEvent);
			}
			resultWriter.flush();
			// Clearing lastEvent keeps the event just written from being written again by the next
			// nextEvent.
			resultWriter = null;
			lastEvent = null;
		}
		
		@Override
		public void close() throws XMLStreamException {
			target.close();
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

		/**
		 * Capture runs one event behind: each event goes to the record buffer only when the next
		 * one is requested, so the buffer never holds the event most recently returned.
		 */
		@Override
		public XMLEvent nextEvent() throws XMLStreamException {
			// record the previous event into the current result while collecting
			if (lastEvent != null) {
				if (resultWriter != null)
					resultWriter.add( lastEvent );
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

		/**
		 * Unlike nextEvent, this and the other methods below pass straight to the wrapped reader,
		 * so events read through them are not captured.
		 */
		@Override
		public Object next() {
			return target.next();
		}

		@Override
		public void remove() {
			target.remove();
		}
		
	}
}
