/*
 * Turns a tilde-delimited event file into one XML document per detail record. The inherited loader
 * calls loadNextPortion, which skips blank and header records and converts each "D" record through
 * processRecordDetail into a DeviceEvents document held in lastPortion. It stops at a "T" trailer
 * after storing that trailer's expected total and creation time. getInputReader runs first and may
 * take a transaction id from headerLine, which every later detail document then carries. A failing
 * record is handed to the file processor as an invalid row, which getCurrentInputPortion wraps as
 * a one-record file with its own header and trailer.
 */
package com.norritec.d3.osb.event;

import com.norritec.d1.sgg.osb.common.FileParser2;
import com.norritec.d1.sgg.osb.common.FileProcessor;
import com.norritec.d1.sgg.osb.common.FileProcessor2;
import com.norritec.d3.osb.common.BufferedReaderEx;
import com.norritec.d3.osb.common.FileParserLGGeneric;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.util.Calendar;
import java.util.Date;

import javax.xml.bind.DatatypeConverter;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamWriter;

public class FileParserLGEvent extends FileParserLGGeneric implements FileParser2 {

  /**
   * Header and trailer wrap a single record when getCurrentInputPortion rebuilds it as a
   * standalone file, so the trailer's count field is fixed at 1.
   */
  private static final String HEADER = "H~Event~1~1\r\n";
  /**
   * Uses its one Calendar argument for the date, the time, the milliseconds and a zone offset
   * written without a colon, such as +0100.
   */
  private static final String TRAILER_TEMPLATE = "T~1~%1$tFT%1$tT.%1$tL%1$tz\r\n";
  private static final String RECORD_TYPE_DETAIL = "D";
  private static final String RECORD_TYPE_TRAILER = "T";
  private static final String RECORD_TYPE_HEADER = "H";
  private static final String RESULT_NAMESPACE = "http://xmlns.oracle.com/LandisGyrEvent";
  private static final String ROOT_ELM_NAME = "DeviceEvents";
  private static final String EVENT_ELM_NAME = "DeviceEvent";
  private static final String TRANSID_ELM_NAME = "TransactionId";

  private static final String[] DETAIL_FIELD_NAMES =
      new String[] { "RecordType", "DeviceType", "DeviceIdentifier", "ServiceLocationId",
          "CommunicationModuleSerialNumber", "CategoryId", "Name", "CreationDateTime", "Severity",
          "StatusValue", "StatusDateTime" };
  /**
   * Records shorter than this are rejected; fields beyond the 11 names are dropped, and names past
   * the record's last field are left out.
   */
  private static final int DETAIL_FIELD_COUNT_MIN = 8;

  private static final int TRAILER_FIELD_COUNT = 3;
  private String transactionId = "";
  private Date creationDateTime = null;

  @Override
  public byte[] getCurrentInputPortion() {
    // Builds header, raw record text, CRLF and a trailer stamped with the current time, encoded in
    // the platform default charset.
    StringBuilder result = new StringBuilder();
    result.append(HEADER);
    result.append(currentInputPortion.toString());
    result.append("\r\n");
    result.append(String.format(TRAILER_TEMPLATE, Calendar.getInstance()));
    return result.toString().getBytes();
  }

  public FileProcessor.TransactionType getCurrentTransactionType() {
    return FileProcessor.TransactionType.EVENT;
  }

  public int getTransactionCount(FileProcessor.TransactionType tt) {
    // Counts only detail records converted to XML; any other transaction type gets 0.
    return tt.equals(FileProcessor.TransactionType.EVENT) ? recordCount : 0;
  }

  public int getTotalExpected() {
    return expectedTotal;
  }

  /**
   * lastPortion stays null when input ends, when a trailer is met or when a record fails; only a
   * detail record sets it and ends the loop. curPortionStart is reset before every read, so an
   * invalid row reports where its own record began.
   */
  protected void loadNextPortion() throws IOException {
    lastPortion = null;
    boolean loaded = false;
    BufferedReaderEx reader = getInputReader();
    while (!loaded) {
      try {
        curPortionStart = getPosition();
        String[] record = tildeReader.read(reader, currentInputPortion);
        // Skips records with no fields or with a single field of only spaces, such as a line
        // holding "   ".
        while (record != null
            && (record.length == 0 || (record.length == 1 && record[0]
                .replaceAll(" ", "").length() == 0))) {
          curPortionStart = getPosition();
          record = tildeReader.read(reader, currentInputPortion);
        }

        if (record == null) {
          eof = true;
          loaded = true;
          continue;
        }

        // A header record leaves loaded false, so the loop goes on to the next record.
        if (RECORD_TYPE_HEADER.equals(record[0])) {
          // header records are skipped
        } else if (RECORD_TYPE_DETAIL.equals(record[0])) {
          lastPortion = processRecordDetail(record);
          loaded = true;
          recordCount++;
        } else if (RECORD_TYPE_TRAILER.equals(record[0])) {
          processRecordTrailer(record);
          // Leaves the loop with lastPortion null and eof not set.
          break;
        } else {
          throw new Exception("Invalid input record");
        }
      } catch (Exception e) {
        // Sends the failing record, wrapped as a whole file, with the exception's message, then
        // stops; recordCount is not raised.
        fileProcessor.saveInvalidRow(curPortionStart, this.getCurrentInputPortion(),
            e.getMessage());
        break;
      }
    }
  }

  private void processRecordTrailer(String[] record) throws Exception {
    if (record.length < TRAILER_FIELD_COUNT) {
      throw new Exception("Invalid input record");
    }
    // A non-numeric count or an unparsable timestamp throws here and the trailer is saved as an
    // invalid row. An offset without a colon, as TRAILER_TEMPLATE writes it, gets one first.
    expectedTotal = Integer.parseInt(record[1]);
    // For example, an ending of +0130 becomes +01:30, while Z or an offset that already holds a
    // colon is left unchanged.
    creationDateTime = DatatypeConverter.parseDateTime(record[2].replaceFirst("([+-]\\d\\d)(\\d\\d)$", "$1:$2")).getTime();
  }

  private byte[] processRecordDetail(String[] record) throws Exception {
    if (record.length < DETAIL_FIELD_COUNT_MIN) {
      throw new Exception("Invalid input record");
    }
    // Each detail becomes its own document: a DeviceEvents root holding one DeviceEvent, with the
    // default namespace declared on the root so children carry no prefix.
    StringWriter sw = new StringWriter();
    XMLStreamWriter xml = XMLOutputFactory.newInstance().createXMLStreamWriter(sw);
    xml.writeStartDocument();
    xml.setDefaultNamespace(RESULT_NAMESPACE);
    xml.writeStartElement(RESULT_NAMESPACE, ROOT_ELM_NAME);
    xml.writeDefaultNamespace(RESULT_NAMESPACE);
    xml.writeStartElement(RESULT_NAMESPACE, EVENT_ELM_NAME);
    addElm(xml, RESULT_NAMESPACE, "Origin", this.origin, true);
    if (fileProcessor instanceof FileProcessor2) {
      addElm(xml, RESULT_NAMESPACE, "ServProvExtRefId", ((FileProcessor2) this.fileProcessor)
          .getServiceProviderExternalReferenceId(), true);
    }
    // Stays empty unless getInputReader found an id in headerLine.
    addElm(xml, RESULT_NAMESPACE, TRANSID_ELM_NAME, this.transactionId, true);
    int count =
        record.length < DETAIL_FIELD_NAMES.length ? record.length : DETAIL_FIELD_NAMES.length;
    for (int i = 0; i < count; i++) {
      addElm(xml, RESULT_NAMESPACE, DETAIL_FIELD_NAMES[i], record[i], false);
    }
    // RawData holds the record's text as last read into currentInputPortion.
    addElm(xml, RESULT_NAMESPACE, "RawData", this.currentInputPortion.toString(), true);
    xml.writeEndElement();
    xml.writeEndElement();
    xml.writeEndDocument();
    xml.flush();
    xml.close();
    return sw.toString().getBytes();
  }

  @Override
  protected BufferedReaderEx getInputReader() throws IOException {
    if (inputReader == null) {
      super.getInputReader();
      try {
        if (this.headerLine.startsWith(RECORD_TYPE_HEADER)) {
          return inputReader;
        }
        String[] record =
            tildeReader.read(new BufferedReaderEx(
                new ByteArrayInputStream(this.headerLine.getBytes())));
        if (record != null && record.length > 2) {
          this.transactionId = record[2];
        }
      } catch (Exception e) {
      }
    }
    return inputReader;
  }

  /**
   * Null until a trailer record has been parsed.
   */
  public Date getCreationDateTime() {
    return this.creationDateTime;
  }

}
