/*
 * Splits an XML stream of MeterException records into one small XML document per record, handed
 * out one at a time through getNextStream. On first use the input reader is built, the input up to
 * the MeterExceptionCollection start tag is kept as a header, its namespaces are remembered, and
 * setStartPosition records are skipped. Each later call reads events until one MeterException
 * closes. It rewrites that record's elements into the output namespace under an
 * ITRONExceptionsDocument root, which also carries Origin and, for a FileProcessor2,
 * ServProvExtRefId. The nested tracking reader copies the raw events of the record being read, so
 * on any error the processor receives header, partial record and closing tags as an invalid row,
 * and reading stops.
 */
package com.norritec.d8.osb.exception;

import com.norritec.d1.sgg.osb.common.FileParser;
import com.norritec.d1.sgg.osb.common.FileProcessor;
import com.norritec.d1.sgg.osb.common.FileProcessor2;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Iterator;

import javax.xml.stream.FactoryConfigurationError;
import javax.xml.stream.XMLEventFactory;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLEventWriter;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.Attribute;
import javax.xml.stream.events.Namespace;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

public class FileParserException
  implements FileParser
{
  /**
   * Set through setProcessor and used for the origin, the load position, saving invalid rows and
   * the optional reference id.
   */
  protected FileProcessor fileProcessor = null;

  /**
   * Copied from the processor in setProcessor and written as the text of Origin in every output
   * document.
   */
  protected String origin = "";

  /**
   * Records to skip when the reader is first built; only initInputReader applies it, so it must be
   * set before the first getNextStream.
   */
  protected long startPosition = 0L;

  /**
   * Set once the next event is the end of the document, or after any error; getNextStream then
   * returns null without reading.
   */
  protected boolean eof = false;

  protected InputStream input;

  /**
   * Last completed output document; cleared at the start of each load, so it stays null when a
   * load finds no further record.
   */
  protected ByteArrayOutputStream lastPortion = null;

  private static final String OUTPUT_NAMESPACE = "http://xmlns.oracle.com/itronExceptions";
  protected static final String OUTPUT_PREFIX = "";
  private static final String OUTPUT_ELM_ROOT = "ITRONExceptionsDocument";
  private static final String OUTPUT_ELM_ORIGIN = "Origin";
  private static final String OUTPUT_ELM_SP_EXT_REF_ID = "ServProvExtRefId";
  private static final String INPUT_ELM_MeterExceptionCollection = "MeterExceptionCollection";
  private static final String INPUT_ELM_MeterException = "MeterException";
  /**
   * Counts records handed out plus records passed over by skipTo; reported by getPosition and
   * getTransactionCount.
   */
  private int recordCount = 0;

  protected XMLOutputFactory outputFactory = XMLOutputFactory.newInstance();

  protected XMLEventFactory eventFactory = XMLEventFactory.newInstance();

  protected ByteArrayOutputStream outputStream = null;

  private static final int OUTPUT_MIN_SIZE = 256;

  /**
   * Built on the first load and kept for the whole input, so each load continues where the
   * previous one returned.
   */
  protected XmlEventTrackingReader inputReader = null;

  /**
   * Namespace declarations seen on start elements outside any record, keyed by prefix; every
   * output record redeclares all of them so prefixes used inside it are declared in the standalone
   * document.
   */
  protected Hashtable<String, Namespace> definedNameSpaces = new Hashtable<String, Namespace>();

  /**
   * Reads until one MeterException is complete and leaves its document in lastPortion; if the
   * document ends first, as after the last record, lastPortion stays null. Any exception saves the
   * current portion as an invalid row under the position taken before reading and sets eof.
   */
  protected void loadNextPortion()
    throws IOException
  {
    if (this.lastPortion != null)
    {
      this.lastPortion.close();
      this.lastPortion = null;
    }
    // Taken before any event is read, so an invalid row is saved under the position where this
    // load began.
    long currentInputPosition = this.fileProcessor.getCurrentInputPosition();
    try
    {
      // A new output document is started on every call, with root, Origin and optional reference
      // id already written.
      XMLEventWriter resultWriter = createOutputWriter();
      if (this.inputReader == null)
        initInputReader();
      boolean exceptionCollected = false;
      XMLEvent nextMsgPart = this.inputReader.nextEvent();
      while (!nextMsgPart.isEndDocument())
      {
        eventHandling:
        {
          switch (nextMsgPart.getEventType())
          {
          case XMLEvent.START_ELEMENT:
            // Only the first MeterException start in a call begins a record; the call returns at
            // its end tag, so the flag is never reset here.
            if (!exceptionCollected && INPUT_ELM_MeterException.equals(nextMsgPart.asStartElement().getName().getLocalPart()))
            {
              // startResult makes this start event pending, so the tracking reader copies it into
              // the raw buffer on the next nextEvent.
              this.inputReader.startResult(nextMsgPart);
              resultWriter.add(this.eventFactory.createStartElement(OUTPUT_PREFIX, OUTPUT_NAMESPACE, INPUT_ELM_MeterException));
              // Outer namespaces are declared first, then the record's own prefixed ones; default
              // declarations are left out so the output namespace stays the default.
              for (Namespace namespace : this.definedNameSpaces.values())
                resultWriter.add(namespace);
              Iterator<Namespace> namespaceIterator = nextMsgPart.asStartElement().getNamespaces();
              while (namespaceIterator.hasNext())
              {
                Namespace namespace = namespaceIterator.next();
                if (!namespace.isDefaultNamespaceDeclaration())
                  resultWriter.add(namespace);
              }
              Iterator<Attribute> attributeIterator = nextMsgPart.asStartElement().getAttributes();
              while (attributeIterator.hasNext())
                resultWriter.add(attributeIterator.next());
              // From here every event up to the first end tag with the local name MeterException
              // is rewritten into the output.
              exceptionCollected = true;
              // the opening MeterException element has been written already
              break eventHandling;
            }
            break;
          case XMLEvent.END_ELEMENT:
            if (exceptionCollected && INPUT_ELM_MeterException.equals(nextMsgPart.asEndElement().getName().getLocalPart()))
            {
              // Order: end tag to the output, pending end event into the raw buffer through
              // stopCollect, then root and document closed by completeOutput.
              resultWriter.add(this.eventFactory.createEndElement(OUTPUT_PREFIX, OUTPUT_NAMESPACE, INPUT_ELM_MeterException));
              this.inputReader.stopCollect(true);
              completeOutput(resultWriter);
              this.lastPortion = this.outputStream;
              // The record is handed out, so a later error does not save it again.
              this.inputReader.curResultPortion = null;
              this.recordCount += 1;
              return;
            }
            break;
          }

          // Inside a record, elements are renamed into the output namespace keeping only their
          // local name, with prefixed namespaces and attributes copied; text, comments and other
          // events pass unchanged.
          if (exceptionCollected)
          {
            if (nextMsgPart.getEventType() == XMLEvent.START_ELEMENT)
            {
              String elmName = nextMsgPart.asStartElement().getName().getLocalPart();
              resultWriter.add(this.eventFactory.createStartElement(OUTPUT_PREFIX, OUTPUT_NAMESPACE, elmName));
              Iterator<Namespace> namespaceIterator = nextMsgPart.asStartElement().getNamespaces();
              while (namespaceIterator.hasNext())
              {
                Namespace namespace = namespaceIterator.next();
                if (!namespace.isDefaultNamespaceDeclaration())
                  resultWriter.add(namespace);
              }
              Iterator<Attribute> attributeIterator = nextMsgPart.asStartElement().getAttributes();
              while (attributeIterator.hasNext())
                resultWriter.add(attributeIterator.next());
            }
            else if (nextMsgPart.getEventType() == XMLEvent.END_ELEMENT)
            {
              String elmName = nextMsgPart.asEndElement().getName().getLocalPart();
              resultWriter.add(this.eventFactory.createEndElement(OUTPUT_PREFIX, OUTPUT_NAMESPACE, elmName));
            }
            else
            {
              resultWriter.add(nextMsgPart);
            }
          }
          else if (nextMsgPart.getEventType() == XMLEvent.START_ELEMENT)
          {
            collectDefinedNamespaces(nextMsgPart.asStartElement());
          }
        }

        // eof follows the event just read, so both this loop and later getNextStream calls stop at
        // the end of the document.
        nextMsgPart = this.inputReader.nextEvent();
        this.eof = nextMsgPart.isEndDocument();
      }
    }
    catch (XMLStreamException e)
    {
      // The saved row is the header, whatever the tracking reader had copied of the current
      // record, and the fixed closing tags; eof makes every later getNextStream return null.
      this.fileProcessor.saveInvalidRow(currentInputPosition, getCurrentInputPortion(), e.getMessage());
      this.eof = true;
    }
    catch (Exception e)
    {
      // Any other exception is handled the same way.
      this.fileProcessor.saveInvalidRow(currentInputPosition, getCurrentInputPortion(), e.getMessage());
      this.eof = true;
    }
  }

  /**
   * Default declarations are ignored; a prefix seen again replaces the earlier namespace stored
   * for it.
   */
  private void collectDefinedNamespaces(StartElement startElement)
  {
    Iterator<Namespace> namespaceIterator = startElement.getNamespaces();
    while (namespaceIterator.hasNext())
    {
      Namespace namespace = namespaceIterator.next();
      if (namespace.isDefaultNamespaceDeclaration())
        continue;
      this.definedNameSpaces.put(namespace.getPrefix(), namespace);
    }
  }

  /**
   * Closes the root left open by createOutputWriter and ends the document; the flush pushes all
   * events into outputStream before its bytes are read.
   */
  private void completeOutput(XMLEventWriter w)
    throws XMLStreamException
  {
    w.add(this.eventFactory.createEndElement(OUTPUT_PREFIX, OUTPUT_NAMESPACE, OUTPUT_ELM_ROOT));
    w.add(this.eventFactory.createEndDocument());
    w.flush();
  }

  /**
   * Starts a fresh buffer with document start, the root declaring the output namespace as default,
   * and Origin; the root stays open for the record and completeOutput.
   */
  protected XMLEventWriter createOutputWriter()
    throws XMLStreamException
  {
    this.outputStream = new ByteArrayOutputStream(OUTPUT_MIN_SIZE);
    XMLEventWriter writer = this.outputFactory.createXMLEventWriter(this.outputStream);
    writer.add(this.eventFactory.createStartDocument());
    writer.add(this.eventFactory.createStartElement(OUTPUT_PREFIX, OUTPUT_NAMESPACE, OUTPUT_ELM_ROOT));
    writer.add(this.eventFactory.createNamespace(OUTPUT_NAMESPACE));
    // Elements written later with the empty prefix bind to the output namespace without
    // redeclaring it.
    writer.setDefaultNamespace(OUTPUT_NAMESPACE);
    writer.add(this.eventFactory.createStartElement(OUTPUT_PREFIX, OUTPUT_NAMESPACE, OUTPUT_ELM_ORIGIN));
    writer.add(this.eventFactory.createCharacters(this.origin));
    writer.add(this.eventFactory.createEndElement(OUTPUT_PREFIX, OUTPUT_NAMESPACE, OUTPUT_ELM_ORIGIN));
    // Only a FileProcessor2 adds ServProvExtRefId, so output for a plain FileProcessor has Origin
    // alone before the record.
    if (this.fileProcessor instanceof FileProcessor2)
    {
      String serviceProviderExternalReferenceId = ((FileProcessor2)this.fileProcessor).getServiceProviderExternalReferenceId();
      writer.add(this.eventFactory.createStartElement(OUTPUT_PREFIX, OUTPUT_NAMESPACE, OUTPUT_ELM_SP_EXT_REF_ID));
      writer.add(this.eventFactory.createCharacters(serviceProviderExternalReferenceId));
      writer.add(this.eventFactory.createEndElement(OUTPUT_PREFIX, OUTPUT_NAMESPACE, OUTPUT_ELM_SP_EXT_REF_ID));
    }
    return writer;
  }

  /**
   * Disables external entities, decodes the input as UTF-8, reads the header once and then skips
   * startPosition records; the null check makes repeat calls do nothing.
   */
  protected void initInputReader()
    throws XMLStreamException, FactoryConfigurationError, IOException
  {
    if (this.inputReader == null)
    {
      XMLInputFactory inputFactory = XMLInputFactory.newInstance();
      inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
      this.inputReader = new XmlEventTrackingReader(inputFactory.createXMLEventReader(this.input, "UTF-8"));

      this.inputReader.collectHeaderInfo();
      if (this.startPosition > 0L)
        skipTo(this.startPosition);
    }
  }

  /**
   * Consumes events until position MeterException end tags were seen, adding each to recordCount;
   * for 2 it returns right after the second record's end tag, with recordCount raised by 2, so the
   * next load starts at the third. No result writer is active here, so nothing is copied.
   */
  protected void skipTo(long position)
    throws XMLStreamException
  {
    long toSkip = position;
    if (toSkip <= 0L)
      return;
    XMLEvent event = this.inputReader.nextEvent();
    while (!event.isEndDocument())
    {
      if (event.getEventType() == XMLEvent.END_ELEMENT && INPUT_ELM_MeterException.equals(event.asEndElement().getName().getLocalPart()))
      {
        this.recordCount += 1;
        toSkip -= 1L;
        if (toSkip == 0L)
          return;
      }
      event = this.inputReader.nextEvent();
    }
  }

  /**
   * Every record counts as an EVENT transaction.
   */
  public FileProcessor.TransactionType getCurrentTransactionType()
  {
    return FileProcessor.TransactionType.EVENT;
  }

  /**
   * recordCount for EVENT, 0 for any other type.
   */
  public int getTransactionCount(FileProcessor.TransactionType t)
  {
    if (t.equals(FileProcessor.TransactionType.EVENT))
    {
      return this.recordCount;
    }

    return 0;
  }

  /**
   * Null until initInputReader has assigned the tracking reader.
   */
  public byte[] getCurrentInputPortion()
  {
    return (this.inputReader != null) ? this.inputReader.getCurrentInputPortion() : null;
  }

  /**
   * Returns the next record's document as a new stream, or null once eof is set or when a load
   * finds no further record.
   */
  public InputStream getNextStream()
    throws IOException
  {
    ByteArrayInputStream nextStream = null;

    if (!this.eof)
    {
      loadNextPortion();

      if (this.lastPortion != null)
        nextStream = new ByteArrayInputStream(this.lastPortion.toByteArray());
    }

    return nextStream;
  }

  /**
   * Includes skipped records: with a start position of 2 it is 3 after the first record is
   * returned.
   */
  public long getPosition()
  {
    return this.recordCount;
  }

  /**
   * No count is made ahead of reading; -1 is returned in every case.
   */
  public int getTotalExpected()
  {
    return -1;
  }

  /**
   * Read only when the reader is built, so it must be set before the first getNextStream.
   */
  public void setInputStream(InputStream input)
  {
    this.input = input;
  }

  /**
   * The origin is read at once, so the processor must already supply it, and this must precede the
   * first getNextStream.
   */
  public void setProcessor(FileProcessor processor)
  {
    this.fileProcessor = processor;

    this.origin = this.fileProcessor.getOrigin();
  }

  public void setStartPosition(long start)
  {
    this.startPosition = start;
  }

  /**
   * Delegating event reader that, between startResult and stopCollect, writes each event it
   * returns into curResultPortion one call late, keeping the raw text of the record in progress
   * for an invalid row.
   */
  public class XmlEventTrackingReader
    implements XMLEventReader
  {
    /**
     * Appended after header and partial record to close the saved portion.
     */
    private static final String CUR_PORT_END = "</MeterExceptionCollection></input></ExceptionsArrived>";
    /**
     * Raw copy of the current record; null before the first record starts and after
     * loadNextPortion hands a record out.
     */
    protected ByteArrayOutputStream curResultPortion = null;

    /**
     * Non-null only between startResult and stopCollect.
     */
    protected XMLEventWriter resultWriter = null;

    /**
     * Input text from the start up to and including the MeterExceptionCollection start tag.
     */
    protected String headerPortion = "";

    private XMLEventReader target = null;
    /**
     * Event returned last and not yet written; written on the next nextEvent or by stopCollect.
     */
    private XMLEvent lastEvent = null;

    public XmlEventTrackingReader(XMLEventReader target)
      throws XMLStreamException
    {
      this.target = target;
    }

    /**
     * Reads straight from target, so nothing reaches a result buffer; stops after copying the
     * MeterExceptionCollection start tag or at the end of the document, remembering namespaces of
     * each start element on the way.
     */
    protected void collectHeaderInfo()
      throws XMLStreamException, IOException
    {
      ByteArrayOutputStream headerOutputStream = new ByteArrayOutputStream(OUTPUT_MIN_SIZE);

      XMLEventWriter headerWriter = FileParserException.this.outputFactory.createXMLEventWriter(headerOutputStream);

      XMLEvent nextMsgPart = this.target.nextEvent();
      while (!nextMsgPart.isEndDocument())
      {
        headerWriter.add(nextMsgPart);
        if (nextMsgPart.getEventType() == XMLEvent.START_ELEMENT)
        {
          FileParserException.this.collectDefinedNamespaces(nextMsgPart.asStartElement());
          if (INPUT_ELM_MeterExceptionCollection.equals(nextMsgPart.asStartElement().getName().getLocalPart()))
          {
            break;
          }
        }
        nextMsgPart = this.target.nextEvent();
        // True here when the input ends before any collection start.
        FileParserException.this.eof = nextMsgPart.isEndDocument();
      }

      // An empty text event makes the writer finish the pending start tag, so the header ends with
      // a complete tag.
      headerWriter.add(FileParserException.this.eventFactory.createCharacters(""));
      headerWriter.flush();

      // toString uses the platform default charset, as does getBytes in getCurrentInputPortion.
      this.headerPortion = headerOutputStream.toString();
      headerWriter.close();
      headerOutputStream.close();
    }

    public byte[] getCurrentInputPortion()
    {
      // The portion is the header up to MeterExceptionCollection, then the current record if one
      // was started, then the fixed closing tags. The record writer is flushed first, so that
      // what it holds of a record broken off is in the buffer; a failure keeps what is there.
      try
      {
        if (this.resultWriter != null)
          this.resultWriter.flush();
      }
      catch (XMLStreamException e)
      {
      }
      StringBuilder portion = new StringBuilder(this.headerPortion);
      if (this.curResultPortion != null)
        portion.append(this.curResultPortion.toString());
      portion.append(CUR_PORT_END);
      return portion.toString().getBytes();
    }

    /**
     * Replaces any earlier buffer and writer; the given event becomes pending and is copied on the
     * next nextEvent.
     */
    public void startResult(XMLEvent event)
      throws XMLStreamException
    {
      this.curResultPortion = new ByteArrayOutputStream(OUTPUT_MIN_SIZE);
      this.resultWriter = FileParserException.this.outputFactory.createXMLEventWriter(this.curResultPortion);
      this.lastEvent = event;
    }

    /**
     * Does nothing when no collection is active; with include the pending event, the record's end
     * tag, is written, and the buffer stays in curResultPortion.
     */
    public void stopCollect(boolean include)
      throws XMLStreamException
    {
      if (this.resultWriter == null)
        return;
      if ((include) && (this.lastEvent != null))
        this.resultWriter.add(this.lastEvent);
      this.resultWriter.flush();
      this.resultWriter = null;
      this.lastEvent = null;
    }

    public void close()
      throws XMLStreamException
    {
      this.target.close();
    }

    public String getElementText()
      throws XMLStreamException
    {
      return this.target.getElementText();
    }

    public Object getProperty(String p)
      throws IllegalArgumentException
    {
      return this.target.getProperty(p);
    }

    public boolean hasNext()
    {
      return this.target.hasNext();
    }

    /**
     * The previous event is written before the next is fetched, so the buffer lags by one: the
     * event returned here is copied only on the next call or by stopCollect.
     */
    public XMLEvent nextEvent()
      throws XMLStreamException
    {
      if ((this.lastEvent != null) && (this.resultWriter != null))
      {
        this.resultWriter.add(this.lastEvent);
      }

      this.lastEvent = this.target.nextEvent();
      return this.lastEvent;
    }

    /**
     * nextTag, next and getElementText pass straight to target, so events they consume are neither
     * copied nor made pending.
     */
    public XMLEvent nextTag()
      throws XMLStreamException
    {
      return this.target.nextTag();
    }

    public XMLEvent peek()
      throws XMLStreamException
    {
      return this.target.peek();
    }

    public Object next()
    {
      return this.target.next();
    }

    public void remove()
    {
      this.target.remove();
    }
  }
}
