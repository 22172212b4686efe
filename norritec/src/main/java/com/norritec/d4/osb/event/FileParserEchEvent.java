/*
 * Splits an XML event file into one small XML document per EVENTHISTORY record, for a
 * FileProcessor to consume one record at a time. The caller sets the input stream, the processor
 * and an optional start position, then calls getNextStream repeatedly. Each call runs
 * loadNextPortion, which builds the tracking reader on first use and reads the header once for the
 * batch ID and IDENTITY. It then copies the next EVENTHISTORY element into a fresh
 * DeviceEvents/DeviceEvent wrapper carrying origin and batch data. The inner
 * XmlEventTrackingReader records the raw events of the current record, so on a failure the header
 * plus that record can be passed to saveInvalidRow. The eof flag, set by both the outer and the
 * inner class, stops further reading.
 */
package com.norritec.d4.osb.event;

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

/**
 * Instances hold per-file reading state (reader, counts, eof, buffers) that is never reset, so
 * each input file needs its own instance.
 */
public  class FileParserEchEvent implements FileParser {
    /**
     * Actual processor.
     */
    protected FileProcessor fileProcessor = null;
    
    /**
     * Text written into every output Origin element; it is taken from the processor in
     * setProcessor.
     */
    protected String origin = "";
    /**
     * Start position.
     */
    protected long startPosition = 0L;
    
    /**
     * EOF indicator.
     */
    protected boolean eof = false;
    
    /**
     * Input stream.
     */
    protected InputStream input;
    
    /**
     * Last portion.
     */
    protected ByteArrayOutputStream lastPortion = null;

    /**
     * Namespace of every element this class generates; the copied EVENTHISTORY events keep the
     * names they had in the input.
     */
    private static final String OUTPUT_NAMESPACE = "http://xmlns.oracle.com/EchelonEvent";

    protected static final String OUTPUT_PREFIX = "";
    
    /**
     * Wrapper element names around each record: root, record element, origin, and the service
     * provider reference that is added only for FileProcessor2 processors.
     */
    private static final String OUTPUT_ELM_ROOT = "DeviceEvents";
    private static final String OUTPUT_ELM_DE = "DeviceEvent";
    private static final String OUTPUT_ELM_ORIGIN = "Origin";
    private static final String OUTPUT_ELM_SP_EXT_REF_ID = "ServProvExtRefId";
    
    /**
     * Output element names under which the header's ID and IDENTITY values are repeated in every
     * record.
     */
    private static final String OUTPUT_ELM_BATCHID = "BATCHID";
    private static final String OUTPUT_ELM_BATCHIDENTITY = "BATCHIDENTITY";
    
    /**
     * Input element names: the list start ends header reading, each EVENTHISTORY is one record,
     * and ID and IDENTITY are read from the header.
     */
    private static final String INPUT_ELM_EVENTHISTORYLIST = "EVENTHISTORYLIST";
    private static final String INPUT_ELM_EVENTHISTORY = "EVENTHISTORY";
    private static final String INPUT_ELM_ID = "ID";
    private static final String INPUT_ELM_IDENTITY = "IDENTITY";    
    
    /**
     * Current record count.
     */
    private int recordCount = 0;
    
    /**
     * Output factory.
     */
    protected XMLOutputFactory outputFactory = XMLOutputFactory.newInstance();
    
    /**
     * Event factory.
     */
    protected XMLEventFactory eventFactory = XMLEventFactory.newInstance();

    /**
     * Buffer.
     */
    protected ByteArrayOutputStream outputStream = null;

    /**
     * Buffer size.
     */
    private static final int OUTPUT_MIN_SIZE = 256;  
    
    /**
     * Input reader.
     */
    protected XmlEventTrackingReader inputReader = null;
    
    /**
     * Load next portion of events.<p>
     * 
     * 
     * @throws IOException
     */
    protected void loadNextPortion() throws IOException {
        // The previous record's buffer is dropped first, so if no new record is completed below,
        // lastPortion stays null and getNextStream returns null.
        if (this.lastPortion != null) {
            this.lastPortion.close();
            this.lastPortion = null;
        }

        // The position is captured before reading, so an error is reported against the point where
        // this call began.
        long curPos = fileProcessor.getCurrentInputPosition();
        try {
            // The wrapper start is written before the input is touched, so an output buffer exists
            // even when the input turns out to be exhausted.
            final XMLEventWriter writer = createOutputWriter();
            // The reader is built only on the first call; header reading or skipping may already
            // reach the end, in which case this call produces nothing.
            if ( inputReader == null ) {
                initInputReader();
                if (eof) {
                    return;
                }
            }
            //find parse result elements
            boolean inCollect = false;
            
            // Events before the next EVENTHISTORY start are skipped; from that start up to an
            // EVENTHISTORY end, every event is copied into the output writer.
            XMLEvent event = inputReader.nextEvent();
            while (!event.isEndDocument()) {
                switch (event.getEventType()) {
                case XMLEvent.START_ELEMENT:
                    if ( !inCollect ) {
                        if ( INPUT_ELM_EVENTHISTORY.equals(event.asStartElement().getName().getLocalPart()) ) {
                            //new result element found. add batch info and the element itself
                            inputReader.startResult(event);
                            // Batch values come before the record inside DeviceEvent and are
                            // repeated from the header for every record.
                            addBatchInfoToOutput(writer);                            
                            writer.add(event);
                            inCollect = true;
                            // The next event is read here and the loop restarted, so the generic
                            // copy step below does not add the start element a second time.
                            event = inputReader.nextEvent();
                            eof = event.isEndDocument();
                            continue;
                        }
                    }
                break;
                case XMLEvent.END_ELEMENT:
                    if ( inCollect ) {
                        // The first EVENTHISTORY end closes the record, even when an element of
                        // the same name was nested inside it.
                        if ( INPUT_ELM_EVENTHISTORY.equals(event.asEndElement().getName().getLocalPart()) ) {
                            writer.add(event);
                            // stopCollect(true) writes the still-pending end event into the
                            // tracked raw copy, which nextEvent had not yet recorded.
                            inputReader.stopCollect(true);                           
                            completeOutput(writer);
                            lastPortion = this.outputStream;
                            // The record is handed out, so a later error does not save it again.
                            inputReader.curResultPortion = null;
                            // recordCount counts completed records, including those passed by
                            // skipTo, and is the value getPosition reports.
                            recordCount++;
                            return;
                        }
                    }
                    break;
                }
                // Any event not handled by the early return or continue arrives here, including
                // characters and comments, and is copied only while inside a record.
                if (inCollect) {
                    writer.add(event);
                }     
                event = inputReader.nextEvent();
                eof = event.isEndDocument();     
            }
        }  catch (XMLStreamException e) {
            // After a stream error the parser cannot go on, so the header plus the partial record
            // is saved as invalid and reading stops.
            this.fileProcessor.saveInvalidRow(curPos, getCurrentInputPortion(), e.getMessage());
            eof = true;
        }  catch (Exception e) {
            // Other failures are saved the same way, but eof keeps its value, so the next
            // getNextStream call tries to read on.
            this.fileProcessor.saveInvalidRow(curPos, getCurrentInputPortion(), e.getMessage());
        }
    }
    
    /**
     * Each batch element is written only when its header value is non-null; an empty ID or
     * IDENTITY element in the header yields null and so no output element.
     */
    private void addBatchInfoToOutput(final XMLEventWriter writer) throws XMLStreamException {
        if ( this.inputReader.batchId != null) {
            writer.add(this.eventFactory.createStartElement(OUTPUT_PREFIX, OUTPUT_NAMESPACE, OUTPUT_ELM_BATCHID));
            writer.add(this.eventFactory.createCharacters(this.inputReader.batchId));
            writer.add(this.eventFactory.createEndElement(OUTPUT_PREFIX, OUTPUT_NAMESPACE, OUTPUT_ELM_BATCHID));
        }
        if ( this.inputReader.batchIdentity != null) {
            writer.add(this.eventFactory.createStartElement(OUTPUT_PREFIX, OUTPUT_NAMESPACE, OUTPUT_ELM_BATCHIDENTITY));
            writer.add(this.eventFactory.createCharacters(this.inputReader.batchIdentity));
            writer.add(this.eventFactory.createEndElement(OUTPUT_PREFIX, OUTPUT_NAMESPACE, OUTPUT_ELM_BATCHIDENTITY));
        }        
    }

    /**
     * Closes the DeviceEvent and DeviceEvents elements opened by createOutputWriter, then flushes
     * so the buffer holds the whole document before it is read.
     */
    private void completeOutput(final XMLEventWriter writer) throws XMLStreamException {
        writer.add(this.eventFactory.createEndElement(OUTPUT_PREFIX, OUTPUT_NAMESPACE, OUTPUT_ELM_DE));
        writer.add(this.eventFactory.createEndElement(OUTPUT_PREFIX, OUTPUT_NAMESPACE, OUTPUT_ELM_ROOT));
        writer.add(this.eventFactory.createEndDocument());
        writer.flush();
    }    
    
    /**
     * Starts a new buffer per record and writes the part of the wrapper that precedes the batch
     * data; the order of the writes here fixes the output layout.
     */
    protected XMLEventWriter createOutputWriter() throws XMLStreamException {
        this.outputStream = new ByteArrayOutputStream(OUTPUT_MIN_SIZE);
        final XMLEventWriter writer = this.outputFactory.createXMLEventWriter(this.outputStream); 
        writer.add(this.eventFactory.createStartDocument());
        writer.add(this.eventFactory.createStartElement(OUTPUT_PREFIX, OUTPUT_NAMESPACE, OUTPUT_ELM_ROOT));
        // The namespace is declared on the root and set as the writer's default, so the
        // empty-prefix elements that follow are written without prefixes.
        writer.add(this.eventFactory.createNamespace(OUTPUT_NAMESPACE));
        writer.setDefaultNamespace(OUTPUT_NAMESPACE);
        writer.add(this.eventFactory.createStartElement(OUTPUT_PREFIX, OUTPUT_NAMESPACE, OUTPUT_ELM_DE));
        writer.add(this.eventFactory.createStartElement(OUTPUT_PREFIX, OUTPUT_NAMESPACE, OUTPUT_ELM_ORIGIN));
        writer.add(this.eventFactory.createCharacters(this.origin));
        writer.add(this.eventFactory.createEndElement(OUTPUT_PREFIX, OUTPUT_NAMESPACE, OUTPUT_ELM_ORIGIN));
        
        // The service provider reference is written only for FileProcessor2 processors and is
        // fetched again for each record.
        if (fileProcessor instanceof FileProcessor2) {
        	
        	final String serviceProviderExternalReferenceId = ((FileProcessor2) fileProcessor).getServiceProviderExternalReferenceId();
	    	
            writer.add(this.eventFactory.createStartElement(OUTPUT_PREFIX, OUTPUT_NAMESPACE, OUTPUT_ELM_SP_EXT_REF_ID));
            writer.add(this.eventFactory.createCharacters(serviceProviderExternalReferenceId));
            writer.add(this.eventFactory.createEndElement(OUTPUT_PREFIX, OUTPUT_NAMESPACE, OUTPUT_ELM_SP_EXT_REF_ID));
	    }
        
         return writer;
    }
    
    /**
     * Internal method to initialize reader.
     * 
     * @throws XMLStreamException
     * @throws FactoryConfigurationError
     * @throws IOException
     */
    protected void initInputReader() throws XMLStreamException, FactoryConfigurationError, IOException {
        // The guard keeps an existing reader, so repeated calls do not read the header again.
        if (this.inputReader == null) {
            final XMLInputFactory inputFactory = XMLInputFactory.newInstance();
            
            inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
            inputFactory.setProperty(XMLInputFactory.IS_REPLACING_ENTITY_REFERENCES, false);
                        
            inputReader = new XmlEventTrackingReader ( inputFactory.createXMLEventReader(this.input, "UTF-8") );
            // The header is consumed before any skip, so the batch values and the header text are
            // known even when starting partway through the file.
            inputReader.collectHeaderInfo();
            // Skipping happens only here, so setStartPosition has effect only if it is called
            // before the first getNextStream call.
            if ( this.startPosition > 0) {
                skipTo(startPosition);
            }
        }
    }
    
    /**
     * Skip to the start position.<p>
     * 
     * @param records
     * @throws XMLStreamException
     */
    protected void skipTo( long records ) throws XMLStreamException {
        // Counts EVENTHISTORY end elements. Example: with records 3 it returns just after the
        // third one with recordCount raised by 3; a file holding only two records raises it by 2
        // and sets eof instead.
        if (records <= 0L) {
            return;
        }
        // Events read while skipping are not tracked, because no result has been started yet and
        // the reader's result writer is still null.
        XMLEvent event = inputReader.nextEvent();
        while (!event.isEndDocument()) {            
            switch (event.getEventType()) {
            case XMLEvent.END_ELEMENT:
                if ( INPUT_ELM_EVENTHISTORY.equals(event.asEndElement().getName().getLocalPart())) {
                    recordCount++;
                    records--;
                    if ( records == 0) {
                        return;
                    }
                }
            break;
            }
            event = inputReader.nextEvent();
        }
        eof = true;
    }
    @Override
    public FileProcessor.TransactionType getCurrentTransactionType() {
        return FileProcessor.TransactionType.EVENT;
    }
    @Override
    public int getTransactionCount(FileProcessor.TransactionType type) {
        // Only EVENT records are produced, so any other type reports zero.
        return type.equals(FileProcessor.TransactionType.EVENT) ? this.recordCount : 0;
    }

    @Override
    public byte[] getCurrentInputPortion() {
        // Before the reader exists there is no header or record to report, so null is returned.
        return (this.inputReader != null) ? this.inputReader.getCurrentInputPortion() : null;
    }

    @Override
    public InputStream getNextStream() throws IOException {
        
        ByteArrayInputStream result = null;
        // Once eof is set nothing more is read; the null result then tells the caller that no
        // records are left.
        if (!this.eof) {
            loadNextPortion();
            if (this.lastPortion != null) {
                // Each call returns a new stream over a copy of the bytes of the record just
                // completed.
                result = new ByteArrayInputStream(
                    this.lastPortion.toByteArray());
            }
        }
        return result;        
    }
    @Override
    public long getPosition() {
        return recordCount;
    }
    @Override
    public int getTotalExpected() {
        // No total is computed in advance, because records are only counted as they are read.
        return -1;
    }
    @Override
    public void setInputStream(InputStream input) {
        this.input = input;        
    }
    @Override
    public void setProcessor(FileProcessor fileProcessor) {
        this.fileProcessor = fileProcessor;
        // The origin is read once here, so setProcessor must come before the first record for
        // Origin to carry the processor's value.
        this.origin = this.fileProcessor.getOrigin();
    }
    @Override
    public void setStartPosition(long startPosition) {
        this.startPosition = startPosition;
    }
    
    /**
     * XMLEventReader that stores source data for the successfully processed packet.
     *
     */
    public class XmlEventTrackingReader implements XMLEventReader {
        
        /**
         * Appended after the header and the raw record to close the elements the header leaves
         * open, so the saved portion parses as a complete document.
         */
        private static final String CUR_PORT_END = "</EVENTHISTORYLIST></BATCH></APIPAYLOAD></RETURNS>";
        
        /**
         * BATCH ID
         */
        protected String batchId = null;
        
        /**
         * BATCHIDENTITY
         */
        protected String batchIdentity = null;
        
        /**
         * Result buffer
         */
        protected ByteArrayOutputStream curResultPortion = null;

        /**
         * Result writer
         */
        protected XMLEventWriter resultWriter = null;

        /**
         * Header portion
         */
        protected String headerPortion = "";

        /**
         * Underlying reader
         */
        private XMLEventReader target = null;
        
        /**
         * Last event
         */
        private XMLEvent lastEvent = null;

        /**
         * Only nextEvent records events; the other reader methods pass straight through to the
         * wrapped parser, so events taken with them never enter the result buffer.
         */
        public XmlEventTrackingReader(final XMLEventReader target) throws XMLStreamException {
            this.target = target;
        }

        /**
         * Reads from the wrapped parser directly, so none of the header is tracked as record data.
         * Every event up to and including the EVENTHISTORYLIST start is copied into a buffer, and
         * that text is kept as headerPortion.
         */
        protected void collectHeaderInfo() throws XMLStreamException, IOException {
            final ByteArrayOutputStream buf = new ByteArrayOutputStream(OUTPUT_MIN_SIZE);
            final XMLEventWriter writer = outputFactory.createXMLEventWriter(buf);
                                     
            XMLEvent event = this.target.nextEvent();
            // If the document ends without an EVENTHISTORYLIST start, the outer eof flag ends up
            // true and no record is read.
            while (!event.isEndDocument()) {     
                writer.add(event);
                if ( event.getEventType() == XMLEvent.START_ELEMENT ) {
                    final String elementName = event.asStartElement().getName().getLocalPart();
                    if ( INPUT_ELM_ID.equals(elementName) ) {
                        this.batchId = getCharactersOrNull(writer);
                    } else if ( INPUT_ELM_IDENTITY.equals(elementName)) {
                        this.batchIdentity = getCharactersOrNull(writer);
                    } else if ( INPUT_ELM_EVENTHISTORYLIST.equals(elementName) ) {
                        break;
                    }
                }
                event = this.target.nextEvent();
                eof = event.isEndDocument();
            }
            // Writing empty text makes the writer finish the still-open EVENTHISTORYLIST start
            // tag, so the flushed buffer holds that tag in full.
            writer.add(eventFactory.createCharacters(""));
            writer.flush();
            this.headerPortion = buf.toString();
            writer.close();
            buf.close();
        }

        /**
         * Reads the text of the element whose start was just read and copies each consumed event
         * into the header writer. Text split over several character events is joined: events "12"
         * and "34" before the end tag give "1234". An end tag right away gives null, and any other
         * event fails.
         */
        private String getCharactersOrNull(final XMLEventWriter writer) throws XMLStreamException {
            String result = null;
            
            XMLEvent event = this.target.nextEvent();
            writer.add(event);
            
            if ( event.isCharacters() ) {
                result = event.asCharacters().getData();
                event = this.target.nextEvent();
                writer.add(event);
                if ( event.isCharacters()) {
                    final StringBuilder resStr = new StringBuilder(result);                    
                    resStr.append(event.asCharacters().getData());
                    event = this.target.nextEvent();
                    while ( event.isCharacters() ) {
                        writer.add(event);
                        resStr.append(event.asCharacters().getData());
                        event = this.target.nextEvent();
                    }
                    writer.add(event);
                    result = resStr.toString();
                }
            } else if ( event.isEndElement() ) {
                result = null;
            } else {
                throw new XMLStreamException("Invalid structure. Expected characters.");
            }
            return result;
        }

        /**
         * Get current portion.<p>
         * 
         * @return current portion
         */
        public byte[] getCurrentInputPortion() {
            final StringBuilder resultStr = new StringBuilder(this.headerPortion);
            // The stored record, if one has started, is wrapped with the header and a fixed
            // closing sequence so that the reported portion is a full document.
            if (this.curResultPortion != null) {
                resultStr.append(this.curResultPortion.toString());
            }
            resultStr.append(CUR_PORT_END);
            return resultStr.toString().getBytes();
        }
        

        /**
         * A result starts - start collecting it.<p>
         * 
         * @throws XMLStreamException
         */
        public void startResult( final XMLEvent lastEvent ) throws XMLStreamException {
            // Each record gets a new buffer; the start event passed in is held as pending and
            // written on the next nextEvent call.
            this.curResultPortion = new ByteArrayOutputStream(OUTPUT_MIN_SIZE);
            this.resultWriter = outputFactory.createXMLEventWriter(this.curResultPortion);
            this.lastEvent = lastEvent;
        }

        /**
         * Collecting for the current result stops.<p>
         * 
         * @throws XMLStreamException 
         */
        public void stopCollect( final boolean addLastEvent ) throws XMLStreamException {
            // Without an active result, the call does nothing.
            if ( this.resultWriter == null ) {
                return;
            }
            // addLastEvent decides whether the pending event, the one returned last, belongs to
            // the record; the buffer is then flushed and tracking stops until the next
            // startResult.
            if ( addLastEvent && this.lastEvent != null) {
                this.resultWriter.add(this.lastEvent);
            }
            this.resultWriter.flush();
            this.resultWriter = null;
            this.lastEvent = null;
        }

        @Override
        public void close() throws XMLStreamException {
            this.target.close();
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
        public XMLEvent nextEvent() throws XMLStreamException {
            // Each event is recorded one call late: the previous event is written just before the
            // next one is fetched, which leaves the latest event pending for stopCollect.
            if ( this.lastEvent != null && this.resultWriter != null ) {
                this.resultWriter.add(this.lastEvent);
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
        public Object next() {
            return this.target.next();
        }

        @Override
        public void remove() {
            this.target.remove();
        }
    }
}
