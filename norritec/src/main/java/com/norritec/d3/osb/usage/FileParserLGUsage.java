/*
 * Turns a tilde-delimited usage file into one MeterReads XML document per record, using one of two
 * layouts. The headerLine taken when the input is opened supplies names for the scalar extra
 * fields. loadNextPortion skips blank records and lets getCurrentType fix the layout from the
 * first record whose id it recognizes. It then hands each record to processIntervalData or
 * processScalarData, keeps the result in lastPortion and counts it. A record that is too short,
 * malformed or of unrecognized layout is reported to the file processor as an invalid row, and
 * that call yields no portion.
 */
package com.norritec.d3.osb.usage;

import com.norritec.d1.sgg.osb.common.FileParser;
import com.norritec.d1.sgg.osb.common.FileProcessor;
import com.norritec.d1.sgg.osb.common.FileProcessor2;
import com.norritec.d3.osb.common.BufferedReaderEx;
import com.norritec.d3.osb.common.FileParserLGGeneric;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringWriter;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamWriter;

public class FileParserLGUsage extends FileParserLGGeneric implements FileParser {

  /**
   * UNDEFINED before any record and UNKNOWN after unrecognized ids; both let the next record
   * decide again.
   */
  private static enum InputType {
    UNDEFINED, UNKNOWN, INTERVAL, SCALAR
  }

  /**
   * A last field ending in this letter is excluded from the interval fields.
   */
  private static final String CHECK_SUMM_END_CHAR = "H";

  private static final String RESULT_NAMESPACE = "http://xmlns.oracle.com/LandisGyrUsage";
  private static final String ROOT_ELM_NAME = "MeterReads";
  private static final String READ_ELM_NAME = "MeterRead";
  private static final String DATA_ELM_NAME = "Data";
  private static final String ROW_ELM_NAME = "Row";
  private static final String VALUE_ATTR_NAME = "v";
  private static final String STATUS_ATTR_NAME = "s";
  private static final String EXTRAFIELDS_ELM_NAME = "ExtraFields";
  private static final String EXTRAFIELD_ELM_NAME = "ExtraField";
  private static final String FIELDNAME_ELM_NAME = "FieldName";
  private static final String FIELDVALUE_ELM_NAME = "FieldValue";

  /**
   * Interval records have 14 fixed fields, indices 0 to 13, with the pair count at index 12;
   * status and value pairs start at index 14.
   */
  private static final int INT_HEADER_FIELD_LENGTH = 14;
  private static final int INT_HEADER_FIELD_DATACOUNT_NUMBER = 12;
  private static final String[] INT_FIELD_NAMES =
      new String[] { "RecordType", "RecordVersion", "TimeStamp", "Premise", "ESIID", "Provisioned",
          "MeterID", "Purpose", "Comodity", "Units", "CalcConst", "Interval", "Count",
          "FirstIntervalDateTime", "Data" };

  /**
   * Scalar records may carry at most this many fields past the 17 named ones, which makes 272
   * fields in all.
   */
  private static final int INT_SCL_MAX_EXTRA_FIELDS = 255;
  private static final String[] SCL_FIELD_NAMES =
      new String[] { "RecordType", "Premise", "ESIID", "Provisioned", "MeterID", "kWh", "TimeStamp",
          "Peak", "PeakDateTime", "Dmd", "TouA", "TouB", "TouC", "TouD", "TouE", "Volts", "PF" };
  /**
   * Sets the output order of the scalar fields: TimeStamp, field 6, is written second, right after
   * RecordType, and the rest follow in input order.
   */
  private static final int[] SCL_FIELD_NAME_INDEX =
      new int[] { 0, 6, 1, 2, 3, 4, 5, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16 };

  private static final String RECORD_ID_INTERVAL = "MEPMD01";
  private static final String RECORD_ID_SCALAR = "EMED01";

  private String[] headerLineFieldNames;
  private InputType currentType = InputType.UNDEFINED;

  /**
   * Once INTERVAL or SCALAR is set it is kept for the rest of the file, so a later record is
   * parsed in that layout whatever its first field says; for example, an EMED01 line that follows
   * MEPMD01 lines is read as interval data.
   */
  private InputType getCurrentType(String recordId) {
    if (currentType == InputType.UNDEFINED || currentType == InputType.UNKNOWN) {
      if (RECORD_ID_INTERVAL.equals(recordId)) {
        currentType = InputType.INTERVAL;
      } else if (RECORD_ID_SCALAR.equals(recordId)) {
        currentType = InputType.SCALAR;
      } else {
        currentType = InputType.UNKNOWN;
      }
    }
    return currentType;
  }

  private byte[] processIntervalData(String[] record) throws Exception {
    if (record.length < INT_HEADER_FIELD_LENGTH) {
      throw new Exception("Invalid input record");
    }
    // fieldCount bounds both the fixed fields and the pairs, so a trailing field ending in H is
    // never read as a value.
    int fieldCount = record.length;
    if (record[record.length - 1].endsWith(CHECK_SUMM_END_CHAR)) {
      fieldCount--;
    }
    StringWriter sw = new StringWriter();
    XMLStreamWriter xml = XMLOutputFactory.newInstance().createXMLStreamWriter(sw);
    xml.writeStartDocument();
    xml.setDefaultNamespace(RESULT_NAMESPACE);
    xml.writeStartElement(RESULT_NAMESPACE, ROOT_ELM_NAME);
    xml.writeDefaultNamespace(RESULT_NAMESPACE);
    xml.writeStartElement(RESULT_NAMESPACE, READ_ELM_NAME);
    addElm(xml, RESULT_NAMESPACE, "Origin", this.origin, true);
    if (fileProcessor instanceof FileProcessor2) {
      addElm(xml, RESULT_NAMESPACE, "ServProvExtRefId", ((FileProcessor2) this.fileProcessor)
          .getServiceProviderExternalReferenceId(), true);
    }

    // Writes at most 14 fixed fields; the last name, Data, is not used here because the Data
    // element follows.
    for (int i = 0; i < INT_FIELD_NAMES.length - 1 && i < fieldCount; i++) {
      addElm(xml, RESULT_NAMESPACE, INT_FIELD_NAMES[i], record[i], false);
    }
    // Written without a namespace argument, relying on the default namespace set above.
    xml.writeStartElement(DATA_ELM_NAME);
    // A non-numeric count throws, and the record becomes an invalid row.
    int count = Integer.parseInt(record[INT_HEADER_FIELD_DATACOUNT_NUMBER]);
    // For example, a count of 3 with 19 fields, the last ending in H, gives fieldCount 18; the
    // pairs at 14/15 and 16/17 are written, and the third stops because 19 >= 18.
    for (int i = 0; i < count; i++) {
      int pos = INT_HEADER_FIELD_LENGTH + i * 2;
      if (pos + 1 >= fieldCount) {
        break;
      }
      xml.writeStartElement(RESULT_NAMESPACE, ROW_ELM_NAME);
      // In each pair the status comes before the value; an empty part just omits its attribute.
      String val = record[pos + 1];
      if (val.length() > 0) {
        xml.writeAttribute(VALUE_ATTR_NAME, val);
      }
      String status = record[pos];
      if (status.length() > 0) {
        xml.writeAttribute(STATUS_ATTR_NAME, status);
      }
      xml.writeEndElement();
    }
    xml.writeEndElement();
    addElm(xml, RESULT_NAMESPACE, "RawData", this.currentInputPortion.toString(), true);
    xml.writeEndElement();
    xml.writeEndElement();
    xml.writeEndDocument();
    xml.flush();
    xml.close();
    return sw.toString().getBytes();
  }

  private byte[] processScalarData(String[] record) throws Exception {
    // A record with fewer than 17 fields or more than 272 is rejected.
    if (record.length < SCL_FIELD_NAMES.length) {
      throw new Exception("Invalid input record");
    }
    if ((record.length - SCL_FIELD_NAMES.length) > INT_SCL_MAX_EXTRA_FIELDS) {
      throw new Exception("Invalid input record");
    }
    StringWriter sw = new StringWriter();
    XMLStreamWriter xml = XMLOutputFactory.newInstance().createXMLStreamWriter(sw);

    xml.writeStartDocument();
    xml.setDefaultNamespace(RESULT_NAMESPACE);
    xml.writeStartElement(RESULT_NAMESPACE, ROOT_ELM_NAME);
    xml.writeDefaultNamespace(RESULT_NAMESPACE);
    xml.writeStartElement(RESULT_NAMESPACE, READ_ELM_NAME);
    addElm(xml, RESULT_NAMESPACE, "Origin", this.origin, true);
    if (fileProcessor instanceof FileProcessor2) {
      addElm(xml, RESULT_NAMESPACE, "ServProvExtRefId", ((FileProcessor2) this.fileProcessor)
          .getServiceProviderExternalReferenceId(), true);
    }
    // Each of the 17 named fields is written once, in the order SCL_FIELD_NAME_INDEX gives.
    for (int i = 0; i < SCL_FIELD_NAMES.length; i++) {
      addElm(xml, RESULT_NAMESPACE, SCL_FIELD_NAMES[SCL_FIELD_NAME_INDEX[i]],
          record[SCL_FIELD_NAME_INDEX[i]], false);
    }
    xml.writeStartElement(RESULT_NAMESPACE, EXTRAFIELDS_ELM_NAME);
    // Extra fields are named from the header line; if the header has fewer names than the record,
    // the surplus values are dropped, and names beyond the record's last value are left out.
    for (int i = SCL_FIELD_NAMES.length; i < this.headerLineFieldNames.length && i < record.length; i++) {
      xml.writeStartElement(RESULT_NAMESPACE, EXTRAFIELD_ELM_NAME);
      addElm(xml, RESULT_NAMESPACE, FIELDNAME_ELM_NAME, this.headerLineFieldNames[i], true);
      addElm(xml, RESULT_NAMESPACE, FIELDVALUE_ELM_NAME, record[i], true);
      xml.writeEndElement();
    }
    xml.writeEndElement();
    addElm(xml, RESULT_NAMESPACE, "RawData", this.currentInputPortion.toString(), true);
    xml.writeEndElement();
    xml.writeEndElement();
    xml.writeEndDocument();
    xml.flush();
    xml.close();
    return sw.toString().getBytes();
  }

  /**
   * Unlike the event parser, no header or trailer records are handled here: every non-blank record
   * is a reading and ends the call.
   */
  protected void loadNextPortion() throws IOException {
    lastPortion = null;
    boolean loaded = false;
    BufferedReaderEx reader = getInputReader();
    while (!loaded) {
      try {
        curPortionStart = getPosition();
        String[] record = tildeReader.read(reader, currentInputPortion);
        // Skips records with no fields or with one field of only spaces.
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
        // Any exception from the converters, including the one thrown for an unrecognized layout,
        // lands in the catch below.
        switch (getCurrentType(record[0])) {
          case INTERVAL: {
            lastPortion = processIntervalData(record);
            loaded = true;
            break;
          }
          case SCALAR: {
            lastPortion = processScalarData(record);
            loaded = true;
            break;
          }
          default: {
            throw new Exception("Invalid input record");
          }
        }
        // Counts only records converted without error.
        recordCount++;
        break;
      } catch (Exception e) {
        // Reports the record's start position, its raw text and the exception message, then stops
        // with lastPortion null.
        fileProcessor.saveInvalidRow(curPortionStart, this.getCurrentInputPortion(),
            e.getMessage());
        break;
      }
    }
  }

  @Override
  protected BufferedReaderEx getInputReader() throws IOException {
    // Parsing happens on the first call only, while inputReader is still null; later calls just
    // return the open reader.
    if (inputReader == null) {
      super.getInputReader();
      // The first line is kept as field names used to label scalar extra fields; an empty input
      // has none.
      if (headerLine != null) {
        headerLineFieldNames =
            tildeReader.read(new BufferedReaderEx(new ByteArrayInputStream(headerLine.getBytes())));
      }
    }
    return inputReader;
  }

  public FileProcessor.TransactionType getCurrentTransactionType() {
    return FileProcessor.TransactionType.USAGE;
  }

  public int getTransactionCount(FileProcessor.TransactionType tt) {
    // Returns recordCount for USAGE and 0 for any other transaction type.
    return tt.equals(FileProcessor.TransactionType.USAGE) ? recordCount : 0;
  }

}
