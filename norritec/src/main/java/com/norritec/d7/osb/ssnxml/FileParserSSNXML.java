/*
 * Splits a streamed SSN export XML file into one standalone XML document per MeterData element,
 * reading it as StAX events. Each getNextStream call runs loadNextPortion. On its first call,
 * loadNextPortion builds an XmlEventTrackingReader, records the input root's attributes and skips
 * records already taken. It then copies events from a MeterData start tag to its end tag into a
 * fresh output document whose root carries the input root's attributes plus Origin and, for a
 * FileProcessor2, ServProvExtRefId. The tracking reader keeps the raw text of the current record
 * so a failure can be passed to saveInvalidRow.
 */
package com.norritec.d7.osb.ssnxml;

import com.norritec.d1.sgg.osb.common.FileParser;
import com.norritec.d1.sgg.osb.common.FileProcessor;
import com.norritec.d1.sgg.osb.common.FileProcessor2;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.xml.namespace.QName;
import javax.xml.stream.FactoryConfigurationError;
import javax.xml.stream.XMLEventFactory;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLEventWriter;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.Attribute;
import javax.xml.stream.events.XMLEvent;

/**
 * This FileParser plugin parses SSN export .XML files and delivers one output document
 * for every <MeterData> element.
 * 
 * Input record:
 * 			>><SSNExportDocument@attributes>	 
 * 			>><RegisterData@attributes> 
 * 					  <IntervalReadData@attributes>
 * 					  <EventData@attributes>
 * 					  <MeterData@attributes> 
 * 						    >>>>>Record. Starting from <MeterData@attributes>
 * 
 * Delivers:    <SSNExportDocument@attributes>
 * 					  <Origin>
 *                    <ServProvExtRefId>
 * 					  <MeterData@attributes>...</MeterData>
 * 				</SSNExportDocument>
 */
public class FileParserSSNXML implements FileParser
{
  protected FileProcessor fileProcessor = null;
  /**
   * Copied from the processor in setProcessor and written as the text of every Origin element.
   */
  protected String origin = "";
  /**
   * Number of MeterData records to pass over before the first delivery; read only once, when the
   * input reader is built.
   */
  protected long startPosition = 0;
  /**
   * Set by any read that returns the end-document event, when skipping runs out of input, or after
   * an XML stream error; once true, getNextStream returns null without reading.
   */
  protected boolean eof = false;
  protected InputStream input;
  /**
   * Reset to null at the start of each load, so it is non-null only when that load completed a
   * record.
   */
  protected ByteArrayOutputStream lastPortion = null;
  protected int batchSize = 1;
  
 private static final String OUTPUT_NAMESPACE = "http://xmlns.oracle.com/SSNXML"; 
 
 protected static final String OUTPUT_PREFIX = "";
 private static final String OUTPUT_ELM_ROOT = "SSNExportDocument";
 private static final String OUTPUT_ELM_ORIGIN = "Origin";
 private static final String OUTPUT_ELM_SP_EXT_REF_ID = "ServProvExtRefId";	
 
 private static final String INPUT_ELM_SSNEXPORTDOCUMENT = "SSNExportDocument";
 private static final String INPUT_ELM_METERDATA = "MeterData";
 private static final String INPUT_ELM_REGISTERDATA = "RegisterData";
 private static final String INPUT_ELM_INTERVALREADDATA = "IntervalReadData";
 private static final String INPUT_ELM_EVENTDATA = "EventData";
 
 private int curPosition = 0;			//Actual position. Number of ELM_METERDATA processed
 
 /**
  * The usage and event counts grow on closing RegisterData/IntervalReadData and EventData tags,
  * both while delivering and while skipping; recordCountMeterData grows only for records delivered
  * in this run.
  */
 private int recordCountUsage = 0;
 private int recordCountEvents = 0;
 private int recordCountMeterData = 0;
 
 /**
  * Entry view of the input root's attributes keyed by local name; stays null when the root has
  * none, which collectHeaderInfo reports as an invalid record.
  */
 private Set<Map.Entry<String, String>> exportAttributes = null;
 
 //XML Input and output management
 protected XMLOutputFactory outputFactory = XMLOutputFactory.newInstance();
 protected XMLEventFactory eventFactory = XMLEventFactory.newInstance();
 protected ByteArrayOutputStream outputStream = null;
 private static final int OUTPUT_MIN_SIZE = 1024;
  
 /**
  * Built on the first load and kept for the whole file, since the event stream cannot be rewound.
  */
 protected XmlEventTrackingReader inputReader = null;
 protected static final String ERROR_INVALID_RECORD = "Invalid input record";
 
  /*SSN input structure
  <SSNExportDocument@attributes>
 			 				  <RegisterData@attributes>
 							  <IntervalReadData@attributes>
 							  <EventData@attributes>
				 			  <MeterData@attributes> >>>>>Start block
				 			  <RegisterData@attributes>
				 			  <RegisterData@attributes>
				 			  <IntervalReadData@attributes>
				 			  <IntervalReadData@attributes>
				 			  <EventData@attributes>
 										>>>>>End block </MeterData>
 		 */
  
  protected void loadNextPortion() throws IOException {
 	 // Dropping the previous record means a call that finds no further MeterData leaves
 	 // lastPortion null, and getNextStream then returns null.
 	 if (lastPortion != null) {
		 lastPortion.close(); 
		 lastPortion = null;
	 }

	 // Taken before any reading so an error is reported at the position where this portion began.
	 long inPos = fileProcessor.getCurrentInputPosition();
	 String sElementName = null;
	 boolean startResult = false;
	 try {
		 // The output root is opened before a record is found; if the document ends first, this
		 // buffer is simply never handed out.
		 XMLEventWriter writerResult = createOutputWriter();
		 if (inputReader == null) {
			 initInputReader();
			 // The header scan or the skip may already have reached the end of the document.
			 if (eof) return;
		 }
		 
		 XMLEvent xmlEv = null;
		 //*************************************************************
		 //Navigation algorithm
		 //*************************************************************
		 eof = (xmlEv=inputReader.nextEvent()).isEndDocument();
		 while( !xmlEv.isEndDocument()) {				
			 switch (xmlEv.getEventType()) {
			   case XMLStreamConstants.START_ELEMENT:
				      sElementName = xmlEv.asStartElement().getName().getLocalPart();
					  // Only MeterData opens a record; events before it are read but neither
					  // copied nor counted.
					  if (FileParserSSNXML.INPUT_ELM_METERDATA.equals(sElementName)) {	//Start block
						  startResult = true;
						  inputReader.startResult(xmlEv);	//Start MeterData body
						  // Runs while the output root start tag is still the last written event,
						  // so the attribute events attach to that root.
						  addExportHeader(writerResult);
					  }
				  break;
			  case XMLStreamConstants.END_ELEMENT:
				  if (startResult) {
					  sElementName = xmlEv.asEndElement().getName().getLocalPart();
					  if (FileParserSSNXML.INPUT_ELM_METERDATA.equals(sElementName)) //Completed docelement
				      {
						// Written here because the return below bypasses the shared add at the end
						// of the loop.
						writerResult.add(xmlEv);
						writerResult.flush();
						// Adds the closing MeterData tag to the raw copy and ends the capture;
						// nextEvent would not have written it yet.
						inputReader.stopCollect(true);
						completeOutput(writerResult);
						// The reader stays positioned just after this end tag, so the next call
						// continues from the following record.
						lastPortion = this.outputStream;
						// The record is handed out, so a later error does not save it again.
						inputReader.curResultPortion = null;
						this.curPosition++; 							//Position = number of <MeterData> element
						recordCountMeterData++;
						//Stop navigation. Next portion in progress
						return;	
					  }	else if ((FileParserSSNXML.INPUT_ELM_REGISTERDATA.equals(sElementName) ||	
							  	   FileParserSSNXML.INPUT_ELM_INTERVALREADDATA.equals(sElementName))) {
						// Only tags inside a record count: a record with two RegisterData and one
						// IntervalReadData raises the usage count by three.
						this.recordCountUsage++;
					  } else if (FileParserSSNXML.INPUT_ELM_EVENTDATA.equals(sElementName)) {
						this.recordCountEvents++;
					  }
				  }
			// END_ELEMENT falls through to here; the break only ends the switch, so its event is
			// still copied below.
			case XMLStreamConstants.CHARACTERS:
			default: break;
			}
			// Every event from the MeterData start tag up to its end tag, text and nested elements
			// included, is copied unchanged.
			if (startResult) writerResult.add(xmlEv);
			eof = (xmlEv=inputReader.nextEvent()).isEndDocument();
		 }
	 } catch (XMLStreamException sex) {
		 // The reported portion is the header, whatever of the current record was captured, and a
		 // closing root tag.
		 fileProcessor.saveInvalidRow(inPos, getCurrentInputPortion(), sex.getMessage());
		 // After a stream error the reader cannot continue, so reading stops for the rest of the
		 // file.
		 eof = true;
	 } catch (Exception ex) {
		 // Other failures, such as ParseExceptionSSN from the header scan, are reported but leave
		 // eof as it was.
		 fileProcessor.saveInvalidRow(inPos, getCurrentInputPortion(), ex.getMessage());
	 }
  }
  
  
  /*_______________________________________________________________________________________________________
   * Complete output closure tags for <SSNExportDocument>
   *______________________________________________________________________________________________________*/
  private void completeOutput(XMLEventWriter evWriter) throws XMLStreamException {
	// Closes the root opened by createOutputWriter and ends the document; the writer is flushed,
	// not closed, and the bytes stay in outputStream.
	evWriter.flush();
	evWriter.add(eventFactory.createEndElement(OUTPUT_PREFIX, OUTPUT_NAMESPACE, OUTPUT_ELM_ROOT));
  	evWriter.add(eventFactory.createEndDocument());
	evWriter.flush();		
  }
  
  
  /*_______________________________________________________________________________________________________
   * Open output XML with top command. Header data followed by container object.
   *______________________________________________________________________________________________________*/
  protected XMLEventWriter createOutputWriter() throws XMLStreamException {
  	// A fresh buffer per record, since the previous one may still be held by lastPortion.
  	outputStream = new ByteArrayOutputStream(OUTPUT_MIN_SIZE);
	XMLEventWriter evWriter = outputFactory.createXMLEventWriter(outputStream);
	evWriter.add(eventFactory.createStartDocument());
	evWriter.add(eventFactory.createStartElement(OUTPUT_PREFIX, OUTPUT_NAMESPACE, OUTPUT_ELM_ROOT));
	// Declares OUTPUT_NAMESPACE on the root and makes it the writer's default namespace.
	evWriter.add(eventFactory.createNamespace(OUTPUT_NAMESPACE));
	evWriter.setDefaultNamespace(OUTPUT_NAMESPACE);
	return evWriter;
  }
 
  
  /**
   * Attributes are written under their local names alone, in the Hashtable's iteration order
   * rather than input order. An Origin element always follows, and a ServProvExtRefId element
   * follows only when the processor is a FileProcessor2.
   */
  protected void addExportHeader(XMLEventWriter evWriter) throws XMLStreamException {
	if (exportAttributes == null || exportAttributes.size() ==0) return;	//Invalid input, not necessary add header
	for (Map.Entry<String, String> pair: exportAttributes) {
		evWriter.add(eventFactory.createAttribute(pair.getKey(), pair.getValue()));		
	}
	
	// All attribute events must precede this start element, which ends the root's start tag.
	evWriter.add(eventFactory.createStartElement(OUTPUT_PREFIX, OUTPUT_NAMESPACE, OUTPUT_ELM_ORIGIN));
	evWriter.add(eventFactory.createCharacters(origin));
	evWriter.add(eventFactory.createEndElement(OUTPUT_PREFIX, OUTPUT_NAMESPACE, OUTPUT_ELM_ORIGIN));
  	
	if (fileProcessor instanceof FileProcessor2) {
		String sServProvRefId = ((FileProcessor2)fileProcessor).getServiceProviderExternalReferenceId();
		evWriter.add(eventFactory.createStartElement(OUTPUT_PREFIX, OUTPUT_NAMESPACE, OUTPUT_ELM_SP_EXT_REF_ID));
		evWriter.add(eventFactory.createCharacters(sServProvRefId));
		evWriter.add(eventFactory.createEndElement(OUTPUT_PREFIX, OUTPUT_NAMESPACE, OUTPUT_ELM_SP_EXT_REF_ID));	  	  	  	
	}
  }

 /*_______________________________________________________________________________________________________
  * Init section
  *______________________________________________________________________________________________________*/ 
 protected void initInputReader() throws XMLStreamException, FactoryConfigurationError, IOException, ParseExceptionSSN {
	if (inputReader == null) {
		XMLInputFactory inFactory = XMLInputFactory.newInstance();
		// External entities are not resolved while reading the export.
		inFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
		inputReader = new XmlEventTrackingReader(inFactory.createXMLEventReader(input, "UTF-8"));
		inputReader.collectHeaderInfo();	//init attributes and origin data section
		// The header scan must come first because skipTo counts from the reader's current place.
		if (startPosition > 0) {
			skipTo(startPosition);
		}
	}
 }
 
 
 /*_______________________________________________________________________________________________________
  * Skips the already received <MeterData> positions. Under certain
  * conditions can have large execution time
  *______________________________________________________________________________________________________*/
 protected void skipTo(long skipped) throws XMLStreamException {
  if (skipped <= 0) return;

  XMLEvent xmlEv = null;
  String sElementName = null;
  // No capture is running here, so skipped records leave no raw copy.
  for (xmlEv=inputReader.nextEvent();!xmlEv.isEndDocument(); xmlEv=inputReader.nextEvent()) {
	switch (xmlEv.getEventType()) {
	case XMLStreamConstants.START_ELEMENT:break;
	case XMLStreamConstants.END_ELEMENT:
			sElementName = xmlEv.asEndElement().getName().getLocalPart();
				if (FileParserSSNXML.INPUT_ELM_METERDATA.equals(sElementName)) {
					// For skipped = 3 the loop returns right after the third closing MeterData tag
					// with curPosition 3, and the next load delivers the fourth record.
					curPosition++;
					if (--skipped == 0) {
						return;
					} 
				} else if ((FileParserSSNXML.INPUT_ELM_REGISTERDATA.equals(sElementName) ||	
				  	    FileParserSSNXML.INPUT_ELM_INTERVALREADDATA.equals(sElementName))) {
							// Usage and event counts include skipped records, unlike
							// recordCountMeterData.
							this.recordCountUsage++;
				} else if (FileParserSSNXML.INPUT_ELM_EVENTDATA.equals(sElementName)) {
							this.recordCountEvents++;
				}										
	case XMLStreamConstants.CHARACTERS:
	default: break;
	}
  } 
  // Reached only when the file holds fewer records than requested.
  eof = true;
 }
 
 
  
  //********************************************************************************************************
  //FileParser implementations
  //********************************************************************************************************
  
  public FileProcessor.TransactionType getCurrentTransactionType(){
	  return FileProcessor.TransactionType.USAGE;	 
  }
  
  /**
   * Gives the number of records delivered in this run for USAGE and zero for any other type;
   * skipped records are not included.
   */
  public int getTransactionCount(FileProcessor.TransactionType tType) {
	  return (tType.equals(FileProcessor.TransactionType.USAGE)?recordCountMeterData:0);
  }  
  
  /**
   * Null until the first load has built the reader.
   */
  public byte[] getCurrentInputPortion() {
	return (this.inputReader != null) ? this.inputReader.getCurrentInputPortion() : null;	  
  }
  
  /**
   * Returns the next record as an in-memory stream, or null once eof is set or when a load
   * completes no record, as at the end of the document or after an error.
   */
  public InputStream getNextStream() throws IOException {
	ByteArrayInputStream result = null;
	if (! eof) {
		loadNextPortion();
		if (lastPortion != null) result = new ByteArrayInputStream(lastPortion.toByteArray());
	}
	return result;
  }
  
  /**
   * Counts records delivered plus records skipped, the same unit skipTo uses for the start
   * position.
   */
  public long getPosition(){
	  return curPosition;
  }
  
  /**
   * No total is computed ahead of reading; the value is always -1.
   */
  public int getTotalExpected(){
	  return -1;
  }
  
  /* Initialize input stream */
  public void setInputStream(InputStream inputStream) {
	  // Read only when the first load builds the reader, so it must be set before the first
	  // getNextStream.
	  this.input = inputStream;
  }
  
  public void setProcessor(FileProcessor fProcessor){
	  this.fileProcessor = fProcessor;
	  // Copied once here, so fProcessor must be non-null and set before the first load.
	  this.origin = this.fileProcessor.getOrigin();
  }
  
  public void setStartPosition(long startPosition){
	  // Has effect only when set before the first getNextStream.
	  this.startPosition = startPosition;
  }  
  
  
  /*_______________________________________________________________________________________________________
   * XML navigation extension:
   * XMLEventReader wrapper that delegates to a target reader and keeps a copy of the
   * events of the current input portion
   *______________________________________________________________________________________________________*/ 
  public class XmlEventTrackingReader implements XMLEventReader  {

	  /*_______________________________________________________________________________________________________
	   * Organize Tracking behavior. Control collectHeaderInfo, startResult, stopCollect
	   *______________________________________________________________________________________________________*/
	  private static final String CUR_PORT_END = "</"+ FileParserSSNXML.INPUT_ELM_SSNEXPORTDOCUMENT +">";
	  
	  protected String batchId = null;
	  protected String batchIdentity = null;
	  /**
	   * Raw copy of the current record's input; the loader clears it once the record is handed
	   * out.
	   */
	  protected ByteArrayOutputStream curResultPortion = null;
	  /**
	   * Non-null only while a record is being captured; nextEvent writes only then.
	   */
	  protected XMLEventWriter resultWriter = null;
	  
	  //Maintain header portion of reading for current transaction
	  protected String headerPortion = "";	
  
	  /**
	   * Every method delegates here; only nextEvent adds capture.
	   */
	  private XMLEventReader target = null;
	  /**
	   * The event most recently returned by nextEvent, not yet written to the capture.
	   */
	  private XMLEvent lastEvent = null;
	  
	  // Constructor
	  public XmlEventTrackingReader( XMLEventReader r) throws XMLStreamException {
		  target = r;
	  }
  
	  /*_______________________________________________________________________________________________________
	   * Specific header info details for tracking attributes and elements
	   *______________________________________________________________________________________________________*/
	  protected void collectHeaderInfo() throws ParseExceptionSSN, XMLStreamException, IOException {
		  ByteArrayOutputStream headerOStream = new ByteArrayOutputStream(256);
		  XMLEventWriter evWriter = FileParserSSNXML.this.outputFactory.createXMLEventWriter(headerOStream);
		  
		  XMLEvent xmlEv = null;
		  QName qName = null;
		  String sElementName = null;
		  Hashtable<String, String> attributeTable = null;
		  Iterator iterator = null;
		  Attribute attribute = null;
		  // Reads the target directly, so header events never enter the record capture.
		  xmlEv = target.nextEvent();
		  
		  //********************************************************************************************************
		  headerLoop:
		  while (!xmlEv.isEndDocument()) {		//Locate the first <SSNExportDocument@attributes> section	
			  // Each event up to and including the root start tag goes to the header copy, so the
			  // document start and any prolog comments are kept.
			  evWriter.add(xmlEv);
			  switch (xmlEv.getEventType()) {
			   case XMLStreamConstants.START_ELEMENT:
				      //Get <SSNExportDocument@attributes> section
					  sElementName = xmlEv.asStartElement().getName().getLocalPart();
					  // Only the first SSNExportDocument start tag is used; a repeated attribute
					  // local name replaces the earlier value.
					  if (FileParserSSNXML.INPUT_ELM_SSNEXPORTDOCUMENT.equals(sElementName)) {
						attributeTable = new Hashtable<String, String>();
						iterator = xmlEv.asStartElement().getAttributes();
						while (iterator.hasNext()) 
						{
							attribute = (Attribute) iterator.next();
							qName = attribute.getName();
							attributeTable.put(qName.getLocalPart(), attribute.getValue());
						}
						if (attributeTable.size()>0) exportAttributes = attributeTable.entrySet();
						
						//!!!Exit
						break headerLoop;
					  }
				  break;
			  case XMLStreamConstants.END_ELEMENT:
			  case XMLStreamConstants.CHARACTERS:
			  default: break;
			  }
			  xmlEv = target.nextEvent(); 
			  // Sets the outer eof when the document ends before a root is found.
			  eof = xmlEv.isEndDocument();
		  }	//end while
		  
		  // The empty text event makes the writer finish the open root start tag before flushing,
		  // so headerPortion ends with a complete opening tag.
		  evWriter.add(eventFactory.createCharacters(""));	//Add missed element
		  evWriter.flush();
		  
		  // Uses the platform default charset, as does getBytes in getCurrentInputPortion.
		  this.headerPortion = headerOStream.toString();
		  evWriter.close();
		  headerOStream.close();
		  
		  //Invalid input record
		  if (exportAttributes == null) throw new ParseExceptionSSN(ERROR_INVALID_RECORD);
	  }
	  

	  /*_______________________________________________________________________________________________________
	   * Current input portion based on collected info
	   *______________________________________________________________________________________________________*/
	  public byte[] getCurrentInputPortion() {
		  // Between records only the header and the closing root tag are returned.
		  StringBuilder result = new StringBuilder(this.headerPortion);
		  if (this.curResultPortion != null) result.append(this.curResultPortion.toString());
		  result.append(CUR_PORT_END);
		  return result.toString().getBytes();
	  }

	  
	  /*_______________________________________________________________________________________________________
	   * Start collect incremental "Current input portion"
	   *______________________________________________________________________________________________________*/
	  public void startResult( XMLEvent firstGroupEvent) throws XMLStreamException {
		  this.curResultPortion = new ByteArrayOutputStream(OUTPUT_MIN_SIZE);
		  this.resultWriter = FileParserSSNXML.this.outputFactory.createXMLEventWriter(this.curResultPortion);
		  // The start tag becomes the pending event, written to the capture on the next nextEvent
		  // call.
		  this.lastEvent = firstGroupEvent;
	  }
	  
	  /*_______________________________________________________________________________________________________
	   * Stop "Current input portion" collection
	   *______________________________________________________________________________________________________*/
	  public void stopCollect(boolean logMark) throws XMLStreamException {
		  if (this.resultWriter == null) return;
		  // With logMark false the pending event is dropped from the capture.
		  if (logMark && this.lastEvent != null )this.resultWriter.add(this.lastEvent);
		  this.resultWriter.flush();
		  // Clearing the writer stops nextEvent from capturing; the buffer stays readable until
		  // the loader clears it.
		  this.resultWriter = null;
		  this.lastEvent = null;	  
	  }

	  /*_______________________________________________________________________________________________________
	   * Declare all others methods as being invoked on target
	   *______________________________________________________________________________________________________*/
	  
	  public void close() throws XMLStreamException {
		  target.close();
	  }
	  
	  public String getElementText() throws XMLStreamException {
		return target.getElementText();
	  }
	  
	  public Object getProperty( String name) throws IllegalArgumentException {
		return target.getProperty(name);
	  }
	  
	  public boolean hasNext() {
		return target.hasNext();
	  }
	 
	  /*_______________________________________________________________________________________________________
	   * Writes the previous event to the current result portion (while collecting)
	   * before reading the next event from the target
	   *______________________________________________________________________________________________________*/
	  public XMLEvent nextEvent() throws XMLStreamException {
		  // Writing runs one event behind: the previous event is saved only when the next is
		  // requested, so the last event read is still pending when stopCollect runs.
		  if ((this.lastEvent != null) && (this.resultWriter != null)) this.resultWriter.add(this.lastEvent);
		  this.lastEvent = target.nextEvent();
		  return this.lastEvent;
	  }
	  
	  /**
	   * nextTag, peek and next go straight to the target and bypass both the capture and
	   * lastEvent.
	   */
	  public XMLEvent nextTag() throws XMLStreamException {
		return target.nextTag();
	  }
	  
	  public XMLEvent peek() throws XMLStreamException {
		return target .peek();
	  }
	  
	  /*_______________________________________________________________________________________________________
	   * java.util.Iterator methods
	   *______________________________________________________________________________________________________*/	    	  
	  public Object next() {
		  return target.next();
	  }

	  public void remove() {
		  target.remove();	
	  }
	  
  }
  //********************************************************************************************************
}
