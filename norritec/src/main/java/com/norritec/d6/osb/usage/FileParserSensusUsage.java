package com.norritec.d6.osb.usage;

import com.norritec.d1.sgg.osb.common.FileParser;
import com.norritec.d1.sgg.osb.common.FileProcessor;
import com.norritec.d1.sgg.osb.common.FileProcessor2;
import com.norritec.d6.osb.common.BufferedReaderEx;
import com.norritec.d6.osb.common.FileParserSensusGeneric;

import java.io.IOException;
import java.io.StringWriter;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/*
 * This class parses data from Sensus Usage Files
 * Requirements:
 * 1 - The result file must contain a single transaction
 * 2 - Files expected to have a ~ character as the field delimiter
 *
 * The parser determines from the record type whether the record holds
 * Interval Data or TOU Data.
 */
public class FileParserSensusUsage extends FileParserSensusGeneric implements FileParser {

    private final static String RESULT_NAMESPACE = "http://xmlns.oracle.com/SensusUsage";

    private final static String ROOT_ELM_NAME = "MeterReads";
    private final static String READ_ELM_NAME = "MeterRead";
    private final static String DATA_ELM_NAME = "Data";
    private final static String ROW_ELM_NAME = "Row";
    private final static String STATUSES_ELM_NAME = "Statuses";
    private final static String STATUS_ELM_NAME = "Status";
    private final static String DATE_ELM_NAME = "Date";
    private final static String VALUE_ELM_NAME = "Value";
    private final static String TOU_ELM_NAME = "TOU";

    // input data field numbers
    private final static String[] INT_FIELD_NAMES = {"RecordType", "RecordVersion", "SenderID",
        "SenderCustomerID", "ReceiverID", "ReceiverCustomerID",
        "TimeStamp", "MeterID", "Purpose",
        "Commodity", "Units", "CalculationConstant",
        "Interval","Count","Data"};
    
    private final static String[] TOU_FIELD_NAMES = {"RecordType", "RecordVersion", "SenderID", 
        "SenderCustomerID", "ReceiverID", "ReceiverCustomerId", "TimeStamp", "MeterID", 
        "Purpose", "Commodity", "Units", "SeasonIdentifier", "CalculationConstant", 
        "DataStartTime", "DataTimestamp", "Count", "Data"};

    private final static int INT_HEADER_FIELD_LENGTH = 14;
    private final static int INT_HEADER_FIELD_DATACOUNT_NUMBER = 13;
    
    private final static int TOU_HEADER_FIELD_LENGTH = 16;
    private final static int TOU_HEADER_FIELD_DATACOUNT_NUMBER = 15;

    // input data field identifiers
    private final static String RECORD_ID_INTERVAL = "MEPMD01"; // Interval data
    private final static String RECORD_ID_TOU = "MEPMD02"; // TOU data

    // number of header fields then FlexNet fields, to process
    private final static int MAIN_HDR_FIELDS_NUM = 4;
    private final static int SECONDARY_HDR_FIELDS_NUM = 8;

    // Different sources and their order
    private final static String[] FLEX_DATA_SOURCES =
    { "", "FlexNetID", "CustomerMeterID", "DeviceID", "ChannelID",
      "POD", "", "", "", "" };

    private final static int MAX_FLEX_FLD_LEN = 6;
    private final static int KEY_STOP_VAL = 100;
    
    private final static int MAX_DATA_SOURCES_IDX = 9;
    private final static int FLD_SENDER_CUSTOMER_ID_3 = 3;
    private final static int FLEX_SRC_FLD_RECEIVER_ID_4 = 4;
    private final static int FLEX_SRC_FLD_RECEIVER_CUSTOMER_ID_5 = 5;
    private final static int FLD_TIMESTAMP_6 = 6;
    private final static int FLEX_SRC_FLD_METER_ID_7 = 7;

    private final static int MAX_FLEX_FLD_NUM = 9;

    private final static int FLEX_DEST_FLD_0 = 0;
    private final static int FLEX_DEST_FLD_1 = 1;
    private final static int FLEX_DEST_FLD_2 = 2;
    
    private static final int DATA_TRIPLET_SIZE = 3;
    private static final int DATA_QUALITY_FLAG_OFFSET = DATA_TRIPLET_SIZE - 2;
    private static final int DATA_VALUE_OFFSET = DATA_TRIPLET_SIZE - 1;

        private enum InputType {
        UNDEFINED, UNKNOWN, INTERVAL, TOU
    };

    private InputType currentType = InputType.UNDEFINED;


    @SuppressWarnings("unused")
    private void dprintln( String msg ) {
        System.out.println( msg );
    }

    private InputType getCurrentType( String recordId ) {
        if ( RECORD_ID_INTERVAL.equals(recordId) ) {
            currentType = InputType.INTERVAL;
        } else if ( RECORD_ID_TOU.equals(recordId) ) {
            currentType = InputType.TOU;
        } else {
            currentType = InputType.UNKNOWN;
        }
        return currentType;
    }
    
    /**
     * Writes a Statuses element holding the full flag, its first character, then one Status per
     * set bit of the remainder.
     */
    private void processDataQualityFlag( XMLStreamWriter wrt, String ns, String fieldWithData ) throws XMLStreamException {
        // The first character is reported as its own Status, and the rest is decoded as an
        // integer; an empty flag never gets here because of the length check.
        String c1 = fieldWithData.substring( 0, 1 );
        String rest = fieldWithData.substring( 1 );
        long i = 0;
        long field = 0;
        
        try {
            
            // Read the data field as a string, a 32-bit int, as field.
            field = Integer.decode( rest );
        }
        catch ( Exception ex ) {
            field = 0;
        }

        wrt.writeStartElement( ns, STATUSES_ELM_NAME );

        addElm( wrt, ns, STATUS_ELM_NAME, fieldWithData, false );
        addElm( wrt, ns, STATUS_ELM_NAME, c1, false );
        
        // Check all positions for set bits, starting at position 0 on the right
        for ( i = 0; i < (4 * 8); i++ ) {
            // Is the flag set in the bit position represented by the current value of i?
            if ( (field & (1 << i)) == (1 << i)  ) {
                addElm( wrt, ns, STATUS_ELM_NAME, "" + i, false ); // write to output
            }
        }
        
        // close the data flag element
        wrt.writeEndElement();
    }

    /**
     * Returns one key per character after the first colon, each in 0..9 or -1; unfilled slots stay
     * 0.
     */
    private static int[] getFlexFieldsKeys( String data ) {
        int[] flexNetKeys = new int[6]; // array to hold the FlexNet field identifiers,
        // which are presented in the flexnet field configuration field (field 4 in file header)
        int result = 0;
        
        char[] dataChars = null;
        
        int textLen = 0;
        
        int n = 0;

        // Get the position of the colon character in the string (actually the number of characters
        // up to the colon).  Add one (the first section in the configuration specifies the 
        // type of device used, so there is only one value to read there).
        result = data.indexOf( ":" ) + 1;

        // All-zero keys pass validation, and all three flex values then go to unwritten slot 0.
        if ( 0 != result  ) {
            // Get the remainder of the flexnet config field, description of other devices used (supposedly
            // only need to specify a total of four others)
            textLen = data.substring(result).length(); 
            dataChars = new char[textLen];
            
            // Copy the substring into a character array
            data.substring(result).getChars(0, textLen, dataChars, 0 );
            // now, read the mapping data into the array
            
            if ( textLen >= 6 ) { // should not be more than 6 characters
                textLen = 6;
            }
            
            for ( n = 0; n < textLen; n++ ) {
                try {
                    // Calculate the number from each character in the array
                    flexNetKeys[n] = Integer.decode(String.valueOf(dataChars[n]));
                }
                catch ( Exception ex ) {
                    // A non-digit becomes -1 so the configuration is rejected.
                    flexNetKeys[n] = -1;
                }
            }
        }
        
        return flexNetKeys;
    }
    
    /**
     * Accepts the first four keys only when none is negative and no non-zero key repeats; repeated
     * zeros pass.
     */
    private static boolean isValidKeys( int[] flexNetKeys ) {
        boolean result = true;

        int[] tsFlexNetKeys = new int[4]; // array to hold the temp field identifiers
        int n = 0;

        // copy the first four values from the array
        for ( n = 0; n < 4; n++ ) {
            tsFlexNetKeys[n] = flexNetKeys[n];
        }

        // Check the data in each of the temp fields.
        // Validate that each field has an integer value,
        // then check for unique values.
        for ( n = 0; n < 4; n++ ) {
            if ( tsFlexNetKeys[n] < 0 ) {
                result = false;
                break;
            }
            // Masking the current slot stops a key from matching itself.
            tsFlexNetKeys[n] = KEY_STOP_VAL;
            for ( int m = 0; m < 4; m++ ) {
                if ( flexNetKeys[n] == tsFlexNetKeys[m] && flexNetKeys[n] != 0 ) {
                    result = false;
                }
            }
            // The real key is restored before the next comparison.
            tsFlexNetKeys[n] = flexNetKeys[n];

            if ( !result ) {
                break; // leave, because config is invalid
            }
        }
        return result;
    }

    private static String getFieldDataSource( int idx ) {
        String result = "";
        
        if ( 0 <= idx && idx <= MAX_DATA_SOURCES_IDX) {
            result = FLEX_DATA_SOURCES[idx];
        }

        return result;
    }
    
    private boolean composeMainHeader( XMLStreamWriter wrt, String[] hdrFields, String[] hdrNames ) throws Exception {
        boolean result = true;
        
        for ( int n = 0; n < MAIN_HDR_FIELDS_NUM; n++ ) {
            addElm( wrt, RESULT_NAMESPACE, hdrNames[n], hdrFields[n], false );
        }
        
        return result;        
    }
    
    private boolean composeSecondaryHeader( XMLStreamWriter wrt, String[] hdrFields, String[] hdrNames, int hdrFieldsCount ) throws Exception {
        boolean result = true;
        
        // Indexes 4 to 7 are skipped here; the flex header writes them when the configuration is
        // valid.
        for ( int n = SECONDARY_HDR_FIELDS_NUM; n < hdrFieldsCount; n++ ) {
            addElm( wrt, RESULT_NAMESPACE, hdrNames[n], hdrFields[n], false );
        }
        
        return result;        
    }
    
    /**
     * Returns false and writes neither the flex fields nor the timestamp when the configuration is
     * invalid.
     */
    private boolean composeFlexHeader( XMLStreamWriter wrt, String[] hdrFields, String[] hdrNames ) throws Exception {
        boolean result = true;
        
        String[] sortedNetFlexFields = {"", "", "", "", "", "", "", "", "", "" };
        int[] flexKeys = { -1,-1,-1,-1,-1, -1 }; // array to hold the temp field identifiers

        // Get the flex configuration from the header
        flexKeys = getFlexFieldsKeys( hdrFields[FLD_SENDER_CUSTOMER_ID_3] );

        if ( !isValidKeys( flexKeys ) ) {
            // if the configuration is not valid, skip the flex fields
            result = false;
        } else {
            // only continue if the configuration is valid
            sortedNetFlexFields[flexKeys[FLEX_DEST_FLD_0]] = hdrFields[FLEX_SRC_FLD_RECEIVER_ID_4];
            sortedNetFlexFields[flexKeys[FLEX_DEST_FLD_1]] = hdrFields[FLEX_SRC_FLD_RECEIVER_CUSTOMER_ID_5];
            sortedNetFlexFields[flexKeys[FLEX_DEST_FLD_2]] = hdrFields[FLEX_SRC_FLD_METER_ID_7];

            // Now write the Flexnet data items to the XML as extended readings, but
            // only if there actually is data
            for ( int i = 0; i < MAX_FLEX_FLD_NUM; i++ ) {
                if ( !sortedNetFlexFields[i].isEmpty() && !getFieldDataSource( i ).isEmpty() ) {
                    addElm( wrt, RESULT_NAMESPACE, getFieldDataSource( i ),
                            sortedNetFlexFields[i], false ); // write to output
                }
            }
            addElm( wrt, RESULT_NAMESPACE, hdrNames[FLD_TIMESTAMP_6],
                    hdrFields[FLD_TIMESTAMP_6], false ); // write to output
        }
        
        return result;        
    }
    
    private byte[] processIntervalData( String[] intFields ) throws Exception {
        byte[] result = null;

        result = processCMEPData( intFields, 
                                  DATE_ELM_NAME, 
                                  INT_FIELD_NAMES,
                                  INT_HEADER_FIELD_LENGTH,
                                  INT_HEADER_FIELD_DATACOUNT_NUMBER );
        
        return result;
    }
    
    /**
     * TOU records have a 16-field header with the count at index 15, and each row's time goes out
     * as TOU rather than Date.
     */
    private byte[] processTOUData( String[] touFields ) throws Exception {
        byte[] result = null;

        result = processCMEPData( touFields, 
                                  TOU_ELM_NAME, 
                                  TOU_FIELD_NAMES,
                                  TOU_HEADER_FIELD_LENGTH,
                                  TOU_HEADER_FIELD_DATACOUNT_NUMBER );
        
        return result;
    }
    
    /**
     * Builds a single-transaction XML document per record; header length and count index differ
     * between interval and TOU records.
     */
    private byte[] processCMEPData( String[] intFields, 
                                    String outDataElem,
                                    String[] fieldNameList,
                                    int hdrFieldsCount,
                                    int dataCountFieldIdx
    ) throws Exception {
        byte[] result = null;

        int i = 0;
        int curFld = 0;
        int flen = intFields.length;

        int dataCount = 0;

        StringWriter sw = new StringWriter();
        XMLStreamWriter wrt = XMLOutputFactory.newInstance().createXMLStreamWriter(sw);

        // start the XML document
        wrt.writeStartDocument();
        wrt.setDefaultNamespace( RESULT_NAMESPACE );

        wrt.writeStartElement( RESULT_NAMESPACE, ROOT_ELM_NAME ); // MeterReads
        wrt.writeDefaultNamespace( RESULT_NAMESPACE );

        // write tags to the start of the document body
        wrt.writeStartElement( RESULT_NAMESPACE, READ_ELM_NAME ); // MeterRead

        // If we need any fields from the header, get them now
        // Make the assignment for the data source element, which we always populate
        addElm( wrt, RESULT_NAMESPACE, "Origin", origin, true ); // write to output

        if ( fileProcessor instanceof FileProcessor2 ) {
            addElm( wrt, RESULT_NAMESPACE, "ServProvExtRefId", ( (FileProcessor2) fileProcessor )
                    .getServiceProviderExternalReferenceId(), true ); // write to output
        }

        composeMainHeader( wrt, intFields, fieldNameList );

        composeFlexHeader( wrt, intFields, fieldNameList );

        composeSecondaryHeader( wrt, intFields, fieldNameList, hdrFieldsCount );

        // With no namespace argument this element relies on the default namespace set above.
        wrt.writeStartElement( DATA_ELM_NAME ); // Data

        // Add each of the data values.
        dataCount = Integer.parseInt( intFields[dataCountFieldIdx] );
        
        String fieldWithData = null;

        for ( i = 0; i < dataCount; i++ ) {
            // read the next three values as timestamp, quality_flag, Value(string), if first is not blank
            curFld = hdrFieldsCount + i * DATA_TRIPLET_SIZE;
            // The loop stops once the last field of the triplet, the value, is missing.
            if ( curFld + DATA_VALUE_OFFSET >= flen ) {
                break; // there have been fewer values given than indicated
            }
            wrt.writeStartElement( RESULT_NAMESPACE, ROW_ELM_NAME );

            fieldWithData = intFields[curFld];
            // if the reading date and time has data, it is a new reading
            if ( fieldWithData.length() > 0 ) {
                addElm( wrt, RESULT_NAMESPACE, outDataElem, fieldWithData, true ); // write to output
            }

            // The value is written before the quality flag even though it comes later in the input
            // triplet.
            fieldWithData = intFields[curFld+DATA_VALUE_OFFSET];
            if ( fieldWithData.length() > 0 ) {
                addElm( wrt, RESULT_NAMESPACE, VALUE_ELM_NAME, fieldWithData, true ); // write to output
            }

            fieldWithData = intFields[curFld + DATA_QUALITY_FLAG_OFFSET];
            if ( fieldWithData.length() > 0 ) {
                processDataQualityFlag( wrt, RESULT_NAMESPACE, fieldWithData );
            }

            wrt.writeEndElement(); // /Row
        }

        wrt.writeEndElement(); // /Data

        // write the original data for the meter read
        addElm( wrt, RESULT_NAMESPACE, "RawData", currentInputPortion.toString(), true );

        wrt.writeEndElement(); // /MeterRead
        wrt.writeEndElement(); // /MeterReads

        wrt.writeEndDocument();
        wrt.flush();
        wrt.close();

        // set the function return value
        result = sw.toString().getBytes();

        return result;
        
    }
    
    @Override
    protected void loadNextPortion() throws IOException {
        lastPortion = null;
        boolean cont = false;

        BufferedReaderEx input = getInputReader();

        do {
            cont = true;

            // get the position from the BufferedReader
            curPortionStart = getPosition();

            // read the next line
            String[] fields = tildeReader.read( input, currentInputPortion );

            // if no more data is left to read, finish reading
            if ( fields == null ) {
                eof = true;
                break;
            }

            // keep reading until you come to data that is not blank
            while ( fields != null
                    && ( fields.length == 0 || ( fields.length == 1 && fields[0]
                            .replaceAll( " ", "" ).length() == 0 ) ) ) {
                // get the position from the BufferedReader
                curPortionStart = getPosition();

                // read the next line
                fields = tildeReader.read( input, currentInputPortion );
            }

            // if no more data is left to read, finish reading
            if ( fields == null ) {
                eof = true;
                break;
            }

            try {
                InputType type = getCurrentType( fields[0] );
                
                switch ( type ) {
                    case INTERVAL:
                        lastPortion = processIntervalData( fields );
                        cont = false;
                        break;
                    case TOU:
                        lastPortion = processTOUData( fields );
                        cont = false;
                        break;
                    default:
                        throw new Exception( "Invalid input record" );
                }
                recordCount++;
            } catch ( Exception e ) {
                // On a failure lastPortion stays null and the loop exits, leaving the caller to
                // ask for more.
                fileProcessor.saveInvalidRow( curPortionStart, getCurrentInputPortion(), e
                        .getMessage() );
                break;
            }

        } while ( cont );

    }

    public FileProcessor.TransactionType getCurrentTransactionType() {
        return FileProcessor.TransactionType.USAGE;
    }

    public int getTransactionCount( FileProcessor.TransactionType transactionType ) {
        return transactionType.equals( FileProcessor.TransactionType.USAGE ) ? recordCount : 0;
    }
}
