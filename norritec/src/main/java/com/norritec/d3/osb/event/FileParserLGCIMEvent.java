/*
 * Splits an event XML file, read with StAX, into one output message per EndDeviceEvent record, and
 * getNextStream returns each message as its own stream. The first read creates a tracking reader
 * over the input, copies the Header element into headerPortion and skips startPosition records.
 * Each later loadNextPortion call streams events until the next EndDeviceEvent closes. Each output
 * is a DeviceEvents document in RESULT_NAMESPACE with one DeviceEvent that holds the header copy,
 * an Origin, an optional ServProvExtRefId and the record, with input prefixes dropped. The inner
 * XmlEventTrackingReader keeps a raw copy of the current record, so that on a parse error
 * getCurrentInputPortion can pass the header and that record to saveInvalidRow. setInputStream and
 * setProcessor must be called before the first getNextStream, and setStartPosition too if records
 * are to be skipped.
 */
package com.norritec.d3.osb.event;

import com.norritec.d1.sgg.osb.common.FileParser;
import com.norritec.d1.sgg.osb.common.FileProcessor;
import com.norritec.d1.sgg.osb.common.FileProcessor2;
import com.norritec.d3.osb.common.ParseExceptionLG;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

import javax.xml.stream.FactoryConfigurationError;
import javax.xml.stream.XMLEventFactory;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLEventWriter;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.Attribute;
import javax.xml.stream.events.Characters;
import javax.xml.stream.events.XMLEvent;

public class FileParserLGCIMEvent implements FileParser {
    /**
     * Gives loadNextPortion the input position that goes with an invalid row, and gives
     * addExportHeader the origin and, when it is a FileProcessor2, the service provider reference.
     */
    protected FileProcessor fileProcessor = null;
    /**
     * Copied once from the processor in setProcessor and written as the Origin element of every
     * output message.
     */
    protected String origin = "";
    /**
     * Number of complete EndDeviceEvent records to pass over; it is only applied when
     * initInputReader first creates the reader.
     */
    protected long startPosition = 0;
    /**
     * Once true, getNextStream stops calling loadNextPortion and returns null.
     */
    protected boolean eof = false;
    protected InputStream input;
    /**
     * Buffer of the last finished output message; it stays null when a call finds no complete
     * record or fails.
     */
    protected ByteArrayOutputStream lastPortion = null;
    protected int batchSize = 1;
    
    /**
     * Default namespace of every element in the output; the input namespaces are replaced by it.
     */
    private static final String RESULT_NAMESPACE = "http://xmlns.oracle.com/LandisGyrCIMEvent";
    
    // The namespace prefix to use when creating the output messages. Must be specified because we cannot use the
    // prefixes that may have been specified in the inbound XML namespace declaration.
    protected static final String OUTPUT_PREFIX = "";
    private static final String OUTPUT_ELM_ROOT = "DeviceEvents";
    private static final String OUTPUT_ELM_DEVICE_EVENT = "DeviceEvent";
    private static final String OUTPUT_ELM_ORIGIN = "Origin";
    private static final String OUTPUT_ELM_SP_EXT_REF_ID = "ServProvExtRefId";
   
    private static final String INPUT_ELM_IEC_EVENT_MESSAGE = "IECEventMessage";
    private static final String INPUT_ELM_HEADER = "Header";
    private static final String INPUT_ELM_END_DEVICE_EVENTS = "EndDeviceEvents";
    private static final String INPUT_ELM_END_DEVICE_EVENT = "EndDeviceEvent";
   
    
    /**
     * Counts the records handed out plus those passed over by skipTo, so a position saved from
     * getPosition can be passed back to setStartPosition.
     */
    private int curPosition = 0;
    /**
     * Incremented together with curPosition; reported by getTransactionCount for EVENT only.
     */
    private int recordCountEvents = 0;
    private int recordCountMeterData = 0;
    
    protected XMLOutputFactory outputFactory = XMLOutputFactory.newInstance();
    protected XMLEventFactory eventFactory = XMLEventFactory.newInstance();
        
    /**
     * Replaced by a new buffer on each createOutputWriter call; it becomes lastPortion only when a
     * record completes.
     */
    protected ByteArrayOutputStream outputStream = null;
    
    private static final int OUTPUT_MIN_SIZE = 1024;
    
    /**
     * Created lazily by the first loadNextPortion and then reused, so the file is read forward in
     * one pass.
     */
    protected XmlEventTrackingReader inputReader = null;
    
    /**
     * Header element as text, with prefixes removed; it is copied into every output message and
     * into each error portion.
     */
    private String headerPortion = "";
    /**
     * Opening wrapper that getCurrentInputPortion puts around the raw record; it declares the
     * record's prefix when the record has one.
     */
    private String EndDeviceEventsStart="";
    private String EndDeviceEventsEnd="";
    
    
    
    /**
     * Reads forward to the next complete EndDeviceEvent and builds its output message in
     * outputStream. Events before the record start are read but not copied. From the record start
     * on, each event is rewritten through removeNamespace, and the tracking reader also keeps the
     * raw events for error reporting.
     */
    protected void loadNextPortion() throws IOException {
        // Drops the previous message, so if this call fails or finds no record, getNextStream
        // returns null instead of repeating the old one.
        if (lastPortion != null){
            lastPortion.close();
            lastPortion = null;
        }
        boolean foundDeviceEvents = false;
        XMLEventWriter writer = null;
        // Reset so that an error before the next record starts reports no stale wrapper.
        EndDeviceEventsStart = "";
        EndDeviceEventsEnd = "";
        long startPos = fileProcessor.getCurrentInputPosition();
        try {
            // The document start and the DeviceEvent opening are written up front; if no record is
            // found, the buffer is simply discarded.
            writer = createOutputWriter();

            if (this.inputReader == null) {
                initInputReader();
                // The header scan or the skip can reach the document end; lastPortion is still
                // null, so the caller gets null.
                if (eof) {
                    return;
                }
            }

            XMLEvent event = this.inputReader.nextEvent();
            eof = event.isEndDocument();

            while (!event.isEndDocument()) {

                switch (event.getEventType()) {
                case XMLStreamConstants.START_ELEMENT:

                    // Only the local name is compared, so the record is found whatever prefix or
                    // namespace the input uses.
                    if (INPUT_ELM_END_DEVICE_EVENT.equals(event.asStartElement().getName().getLocalPart())) {
                        
                        // Sets this start event as the tracking reader's pending event, so the
                        // next nextEvent call writes it into the raw copy.
                        this.inputReader.startResult(event);
                        foundDeviceEvents = true;
                        
                        // Header, Origin and ServProvExtRefId go inside DeviceEvent ahead of the
                        // record itself.
                        addExportHeader(writer);
                        
                        //add start tag
                        removeNamespace(writer, event);
                        
                        String prefix = event.asStartElement().getName().getPrefix();
                        String uri = event.asStartElement().getNamespaceURI(prefix);
                        
                        // Example: for a start tag ns:EndDeviceEvent with ns bound to a URI, the
                        // wrapper becomes an ns:EndDeviceEvents element that declares xmlns:ns, so
                        // the raw prefixed record stays readable in the error portion.
                        if(uri!=null && !prefix.isEmpty()){
                            StringBuilder start = new StringBuilder("<").append(prefix).append(":").append(INPUT_ELM_END_DEVICE_EVENTS).append(" xmlns:").append(prefix).append("=\"").append(uri).append("\">\n");
                            this.EndDeviceEventsStart = start.toString();
                            
                            StringBuilder end = new StringBuilder("</").append(prefix).append(":").append(INPUT_ELM_END_DEVICE_EVENTS).append(">\n");
                            this.EndDeviceEventsEnd =  end.toString();
                        }else{
                            StringBuilder start = new StringBuilder("<").append(INPUT_ELM_END_DEVICE_EVENTS).append(">\n");
                            this.EndDeviceEventsStart = start.toString();
                            
                            StringBuilder end = new StringBuilder("</").append(INPUT_ELM_END_DEVICE_EVENTS).append(">\n");
                            this.EndDeviceEventsEnd =  end.toString();  
                        }
                        
                        // start tag already written, go on with the next event
                        event = this.inputReader.nextEvent();
                        eof = event.isEndDocument();
                        // Skips the copy at the loop's end, which would otherwise write the
                        // record's start element a second time.
                        continue;
                    }
                    break;

                case XMLStreamConstants.END_ELEMENT:
                    // The foundDeviceEvents check ignores a closing EndDeviceEvent that was not
                    // opened during this call.
                    if (foundDeviceEvents && INPUT_ELM_END_DEVICE_EVENT.equals(event.asEndElement().getName().getLocalPart())) {
                    	removeNamespace(writer, event);
                        writer.flush();
                        
                        // nextEvent writes each event one call late, so the closing element just
                        // read has to be added to the raw copy here.
                        this.inputReader.stopCollect(true);
                        // Closes DeviceEvent and DeviceEvents in the order createOutputWriter
                        // opened them.
                        completeOutput(writer);
                        lastPortion = outputStream;
                        // The event is handed out, so a later error does not save it again.
                        inputReader.curResultPortion = null;
                        curPosition++;
                        recordCountEvents++;
                        return;
                    }
                    break;
                }

                // Until the record starts, wrapper elements such as IECEventMessage and
                // EndDeviceEvents are read past without being copied.
                if(foundDeviceEvents)
                	removeNamespace(writer, event);

                event = this.inputReader.nextEvent();
                eof = event.isEndDocument();
            }

        } catch (javax.xml.stream.XMLStreamException streamException) {
            // A stream error leaves the reader in an unknown state, so reading stops after the
            // failing portion is saved.
            fileProcessor.saveInvalidRow(startPos, getCurrentInputPortion(), streamException.getMessage());
            eof = true;
        } catch (Exception e) {
            // Other failures, such as a missing Header from collectHeaderInfo, save the portion
            // without setting eof; lastPortion is null, so this getNextStream call returns null.
            fileProcessor.saveInvalidRow(startPos, getCurrentInputPortion(), e.getMessage());
        }
    }

    /**
     * Must follow a complete record; the closing tags match the two elements opened in
     * createOutputWriter.
     */
    private void completeOutput(XMLEventWriter writer) throws XMLStreamException {
        writer.flush();
        writer.add(eventFactory.createEndElement("", RESULT_NAMESPACE, OUTPUT_ELM_DEVICE_EVENT));
        writer.add(eventFactory.createEndElement("", RESULT_NAMESPACE, OUTPUT_ELM_ROOT));
        writer.add(eventFactory.createEndDocument());
        writer.flush();        
    }

    
    /**
     * Opens the DeviceEvents root and the DeviceEvent element, and leaves them open for
     * addExportHeader and the record.
     */
    protected XMLEventWriter createOutputWriter() throws XMLStreamException {
    	outputStream = new ByteArrayOutputStream(OUTPUT_MIN_SIZE);
        XMLEventWriter writer = outputFactory.createXMLEventWriter(outputStream);
        writer.add(eventFactory.createStartDocument());
        writer.add(eventFactory.createStartElement("", RESULT_NAMESPACE, OUTPUT_ELM_ROOT));
        writer.add(eventFactory.createNamespace(RESULT_NAMESPACE));
        // With this default set, elements created in RESULT_NAMESPACE are written without a
        // prefix.
        writer.setDefaultNamespace(RESULT_NAMESPACE);
        writer.add(eventFactory.createStartElement("", RESULT_NAMESPACE, OUTPUT_ELM_DEVICE_EVENT));
        return writer;
    }
    
    /**
     * Parses the stored header text again and replays it into the current message, then adds the
     * Origin and, if present, the service provider reference.
     */
    protected void addExportHeader(XMLEventWriter writer) throws XMLStreamException {
        if (headerPortion == null) {
            // can be null if we skipped to the middle of the file
            return;
        }

        XMLInputFactory factory = XMLInputFactory.newInstance();
        XMLEventReader reader = factory.createXMLEventReader(new ByteArrayInputStream(headerPortion.getBytes()));
        
        XMLEvent event = null;
        while (reader.hasNext()){
        	event = reader.nextEvent();
        	// Start and end document events of the parsed header text are skipped, since they
        	// would be invalid inside DeviceEvent.
        	if(event.isStartElement()||event.isCharacters()||event.isEndElement()){
        		writer.add(event);
        	}
        }
 
        // <Origin>NODE</Origin>            
        writer.add(eventFactory.createStartElement("", RESULT_NAMESPACE, OUTPUT_ELM_ORIGIN));
        writer.add(eventFactory.createCharacters(origin));
        writer.add(eventFactory.createEndElement("", RESULT_NAMESPACE, OUTPUT_ELM_ORIGIN));
        
        // The reference element is only added when the processor also implements FileProcessor2.
        if (fileProcessor instanceof FileProcessor2) {
            // <ServProvExtRefId>xxx</ServProvExtRefId>            
            FileProcessor2 fileProcessor2 = (FileProcessor2) fileProcessor;
            String spExtRefId = fileProcessor2.getServiceProviderExternalReferenceId();
            writer.add(eventFactory.createStartElement("", RESULT_NAMESPACE, OUTPUT_ELM_SP_EXT_REF_ID));
            writer.add(eventFactory.createCharacters(spExtRefId));
            writer.add(eventFactory.createEndElement("", RESULT_NAMESPACE, OUTPUT_ELM_SP_EXT_REF_ID));
        }
    }   

    /**
     * Rewrites an event into RESULT_NAMESPACE by local name; attributes keep their local names
     * and values. Comments, whitespace-only SPACE events and other kinds are dropped.
     */
    protected void removeNamespace(XMLEventWriter writer, XMLEvent event) throws XMLStreamException {
        int eventType = event.getEventType();

        switch (eventType) {
        case XMLStreamConstants.START_ELEMENT: {
        	// Prefixes and namespace declarations are lost; every element is given
        	// RESULT_NAMESPACE.
        	writer.add(eventFactory.createStartElement("", RESULT_NAMESPACE, event.asStartElement().getName().getLocalPart()));
        	Iterator iter = event.asStartElement().getAttributes();
        	while ( iter.hasNext() ) {
            	Attribute attr = (Attribute) iter.next();
            	// Attributes are created without a namespace, keeping only the local name and
            	// value.
            	writer.add(eventFactory.createAttribute(attr.getName().getLocalPart(), attr.getValue()));
            }
            break;
        }
        case XMLStreamConstants.CHARACTERS:
        	writer.add(eventFactory.createCharacters(event.asCharacters().getData()));
            break;
        case XMLStreamConstants.END_ELEMENT:
            writer.add(eventFactory.createEndElement("", RESULT_NAMESPACE, event.asEndElement().getName().getLocalPart()));
            break;
        case XMLStreamConstants.COMMENT:
        case XMLStreamConstants.DTD:
        case XMLStreamConstants.ENTITY_DECLARATION:
        case XMLStreamConstants.ENTITY_REFERENCE:
        case XMLStreamConstants.NAMESPACE:
        case XMLStreamConstants.SPACE:
        default:
            break;
        }
    }

    /**
     * Runs once per file: it opens the input as UTF-8, captures the header, and then skips
     * startPosition records.
     */
    protected void initInputReader() throws XMLStreamException, FactoryConfigurationError, IOException, ParseExceptionLG{
        if (inputReader == null) {
        	XMLInputFactory factory = XMLInputFactory.newInstance();
        	// External entities are not resolved while reading the input.
        	factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
        	XMLEventReader reader = factory.createXMLEventReader(input,"UTF-8");
        	inputReader = new XmlEventTrackingReader(reader);
        	// The header must be read before skipping, because every output message needs it and
        	// skipTo reads past it.
        	inputReader.collectHeaderInfo();
            if (startPosition > 0) {
                skipTo(startPosition);
            }
        }
    }

    /**
     * Moves past targetPosition complete records by counting closing EndDeviceEvent tags. Example:
     * for 3, the third closing tag stops the loop with curPosition and recordCountEvents both at
     * 3, and the next loadNextPortion returns the fourth record.
     */
    protected void skipTo(long targetPosition) throws XMLStreamException {
        if (targetPosition <= 0) {
            return;
        }
        XMLEvent event = inputReader.nextEvent();
        while (!event.isEndDocument()) {
            if (event.getEventType() == XMLStreamConstants.END_ELEMENT) {
                if (INPUT_ELM_END_DEVICE_EVENT.equals(event.asEndElement().getName().getLocalPart())) {
                    // from end element to end element - do not specify incLastEvent
                	recordCountEvents++;
                    curPosition++;
                    targetPosition--;
                    if (targetPosition == 0){
                        break;
                    }
                }
            }
            
            event = inputReader.nextEvent();
            
        }
        // If the file has fewer records than requested, the document end is reached and eof stops
        // further reads.
        eof = event.isEndDocument();
    }

    /*
     * Create child reader that can be used to get 
     * current portion of the input file passed as EventMessage (see loadNextPortion method).
     */
    public class XmlEventTrackingReader implements XMLEventReader {
    	/**
    	 * Markers that wrap the error portion: the header comes first, then the Payload with the
    	 * raw record.
    	 */
    	private static final String CUR_PORT_BEGIN = "<EventMessage>\n";
    	private static final String CUR_PORT_END = "</EventMessage>\n";
    	
    	private static final String PAYLOAD_BEGIN = "<Payload>\n";
    	private static final String PAYLOAD_END = "</Payload>\n";
    	
        private XMLEventReader target = null;
        protected String batchId = null;
        protected String batchIdentity = null;
        /**
         * Raw copy of the record being read; it is null when no record is in progress or when the
         * last one has already been handed out.
         */
        protected ByteArrayOutputStream curResultPortion = null;
        protected XMLEventWriter resultWriter = null;
        /**
         * Event read by the previous nextEvent call; it is written into resultWriter on the next
         * call, or by stopCollect.
         */
        private XMLEvent lastEvent = null;

        public XmlEventTrackingReader(XMLEventReader target) throws XMLStreamException {
            this.target = target;
        }

        /**
         * Reads the underlying reader directly, so nothing is tracked, up to and including the
         * closing Header tag, and stores the Header element as text in headerPortion.
         */
        protected void collectHeaderInfo() throws ParseExceptionLG, XMLStreamException, IOException {
            
        	ByteArrayOutputStream headerOutputStream = new ByteArrayOutputStream(256);
            XMLEventWriter writer = outputFactory.createXMLEventWriter(headerOutputStream);
            boolean foundHeader = false;

            XMLEvent event = this.target.nextEvent();
            while (!event.isEndDocument()) {
                
            	// This block runs before the Header check, so on the Header start event
            	// foundHeader is still false and the start tag is written once, by the check
            	// below.
            	if(foundHeader){
                    if (event.getEventType() == XMLStreamConstants.CHARACTERS) {
                        Characters c = event.asCharacters();
                        // Text that starts with a newline is taken as formatting between elements
                        // and is not copied.
                        if(c.getData().charAt(0) == '\n'){
                        }else{
                        	writer.add(event);
                        }
                    }else{
                    	// Element names are copied without their prefix, whose declaration stays
                    	// outside the header text.
                    	removeNamespace(writer, event);
                    }
                }
            	
                if (!foundHeader && event.getEventType() == XMLStreamConstants.START_ELEMENT) {
                    if (INPUT_ELM_HEADER.equals(event.asStartElement().getName().getLocalPart())) {
                        foundHeader = true;
                        removeNamespace(writer, event);
                    }
                }                
                if (event.getEventType() == XMLStreamConstants.END_ELEMENT) {
                    if (INPUT_ELM_HEADER.equals(event.asEndElement().getName().getLocalPart())) {
                        break;
                    }
                }
                event = this.target.nextEvent();
                eof = event.isEndDocument();
                
            }
            //<Header/> becomes <Header></Header>
            writer.add(eventFactory.createCharacters(""));
            writer.flush();
            // headerPortion is set before the missing-header check, so it is set even when the
            // exception is thrown.
            headerPortion = headerOutputStream.toString();
            writer.close();
            headerOutputStream.close();
            if (!foundHeader){
                throw new ParseExceptionLG(ERROR_INVALID_RECORD);
            }
        }

        /**
         * Builds the text handed to saveInvalidRow: the header alone, or the header plus the
         * wrapped raw record while one is in progress.
         */
        public byte[] getCurrentInputPortion() 
        {
        	StringBuilder builder = new StringBuilder(CUR_PORT_BEGIN);
        	builder.append(headerPortion);
        	builder.append('\n');
            if (curResultPortion != null) {
            	builder.append(PAYLOAD_BEGIN);
            	builder.append(EndDeviceEventsStart);
            	builder.append(curResultPortion.toString());
            	builder.append('\n');
            	builder.append(EndDeviceEventsEnd);
            	builder.append(PAYLOAD_END);
            }
            builder.append(CUR_PORT_END);
            return builder.toString().getBytes();
        }

        /**
         * Starts a new raw copy; the start event is kept as pending so that nextEvent writes it
         * next.
         */
        public void startResult(XMLEvent event) throws XMLStreamException {
            curResultPortion = new ByteArrayOutputStream(OUTPUT_MIN_SIZE);
            resultWriter = outputFactory.createXMLEventWriter(curResultPortion);
            lastEvent = event;
        }

        /**
         * Ends the raw copy; pass true to add the pending event, which is the record's closing tag
         * when called from loadNextPortion.
         */
        public void stopCollect(boolean incLastEvent) throws XMLStreamException {
            if (resultWriter == null) {
                return;
            }
            if (incLastEvent && lastEvent != null) {
                resultWriter.add(lastEvent);
            }
            resultWriter.flush();
            resultWriter = null;
            lastEvent = null;
        }

        @Override
        public void close() throws XMLStreamException {
            target.close();
        }

        /**
         * @see javax.xml.stream.XMLEventReader#getElementText()
         */
        @Override
        public String getElementText() throws XMLStreamException {
            return target.getElementText();
        }

        /**
         * @see javax.xml.stream.XMLEventReader#getProperty(java.lang.String)
         */
        @Override
        public Object getProperty(String name) throws IllegalArgumentException {
            return target.getProperty(name);
        }

        /**
         * @see javax.xml.stream.XMLEventReader#hasNext()
         */
        @Override
        public boolean hasNext() {
            return target.hasNext();
        }

        /**
         * @see javax.xml.stream.XMLEventReader#nextEvent()
         */
        @Override
        public XMLEvent nextEvent() throws XMLStreamException {
            // Writes the previous event rather than the one being returned, so events read before
            // startResult never enter the raw copy.
            if (lastEvent != null && resultWriter != null) {
                // add event that was read on previous request. This will add start element that belong to curPortion/
                // Should never add header element that can be started if we read next record
                resultWriter.add(lastEvent);
            }
            lastEvent = target.nextEvent();
            return lastEvent;
        }

        /**
         * @see javax.xml.stream.XMLEventReader#nextTag()
         */
        @Override
        public XMLEvent nextTag() throws XMLStreamException {
            return target.nextTag();
        }

        /**
         * @see javax.xml.stream.XMLEventReader#peek()
         */
        @Override
        public XMLEvent peek() throws XMLStreamException {
            // Unlike nextEvent, peek and the other delegating methods leave the raw copy
            // unchanged.
            return target.peek();
        }

        /**
         * @see java.util.Iterator#next()
         */
        @Override
        public Object next() {
            return target.next();
        }

        /**
         * @see java.util.Iterator#remove()
         */
        @Override
        public void remove() {
            target.remove();
        }

    }

    /**
     * Message of the ParseExceptionLG thrown when the input has no Header element.
     */
    protected static final String ERROR_INVALID_RECORD = "Invalid input record";

    public FileProcessor.TransactionType getCurrentTransactionType() {
        return FileProcessor.TransactionType.EVENT;
    }

    public int getTransactionCount(FileProcessor.TransactionType transactionType) {
        // Only event records are counted by this parser; any other type gives 0.
        return transactionType.equals(FileProcessor.TransactionType.EVENT) ? recordCountEvents : 0;
    }

    public byte[] getCurrentInputPortion() {
        // Null until the first read has created the reader.
        return (inputReader != null) ? inputReader.getCurrentInputPortion() : null;
    }
    
    /**
     * Returns the next record's message, or null at the end of the file or after a failed portion.
     */
    public InputStream getNextStream() throws IOException {
        ByteArrayInputStream portion = null;
        if (!eof){
            loadNextPortion();
            if (lastPortion != null){
                // The stream is made from a copy of the buffer, so the next loadNextPortion can
                // close lastPortion.
                portion = new ByteArrayInputStream(lastPortion.toByteArray());
            }
        }
        
        return portion;
    }
    

    public long getPosition() {
        // Number of records handed out or skipped so far.
        return curPosition;
    }

    public int getTotalExpected() {
        return -1;
    }

    public void setInputStream(InputStream input) {
        this.input = input;
    }

    public void setProcessor(FileProcessor fp) {
        fileProcessor = fp;
        // The origin is read only here; a later change in the processor is not picked up.
        origin = fileProcessor.getOrigin();
    }

    public void setStartPosition(long startPosition){
        // Only used when the reader is first created, so this has to be set before the first
        // getNextStream call.
        this.startPosition = startPosition;
    }


}
