package com.norritec.d6.osb.event;

import com.norritec.d1.sgg.osb.common.FileParser2;
import com.norritec.d1.sgg.osb.common.FileProcessor;
import com.norritec.d1.sgg.osb.common.FileProcessor2;
import com.norritec.d6.osb.common.BufferedReaderEx;
import com.norritec.d6.osb.common.FileParserSensusGeneric;

import java.io.IOException;
import java.io.StringWriter;
import java.util.Date;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/*
 * This class parses data from Sensus Event Files
 * Requirements:
 * 1 - The result file must contain a single transaction
 * 2 - Files expected to have a ~ character as the field delimiter
 */
public class FileParserSensusEvent extends FileParserSensusGeneric implements
        FileParser2 {

    private final static String RESULT_NAMESPACE = "http://xmlns.oracle.com/SensusEvent";

    private final static String ROOT_ELM_NAME = "DeviceEvents";
    private final static String READ_ELM_NAME = "DeviceEvent";
    private final static String DATA_ELM_NAME = "Data";
    private final static String ROW_ELM_NAME = "Row";
    private final static String DATE_ELM_NAME = "EventTime";
    private final static String VALUE_ELM_NAME = "DataQualityFlag";
    private final static String ALARMS_ELM_NAME = "Alarms";
    private final static String ALARM_ELM_NAME = "Alarm";

    // input data field numbers
    private final static int EVT_HEADER_FIELD_LENGTH = 14;
    private final static int EVT_HEADER_FIELD_DATACOUNT_NUMBER = 13;
    private final static String[] EVT_FIELD_NAMES = {"RecordType", "RecordVersion", "SenderID", 
        "SenderCustomerID", "ReceiverID", "ReceiverCustomerID", 
        "TimeStamp", "MeterID", "Purpose",
        "Commodity", "Units", "CalculationConstant", 
        "Interval","Count","Data"};

    // input data field identifiers
    private final static String RECORD_ID_EVENT = "MLA01"; // Event record

    // number of header fields then FlexNet fields, to process
    private final static int MAIN_HDR_FIELDS_NUM = 4;
    private final static int SECONDARY_HDR_FIELDS_NUM = 8;

    // Different sources and their order
    private final static String[] FLEX_DATA_SOURCES =
    { "", "FlexNetID", "CustomerMeterID", "DeviceID", "ChannelID",
      "POD", "", "", "", "" };

    private final static int MAX_FLEX_FLD_LEN = 6;
    private final static int KEY_STOP_VAL = 100;
    private final static int FLEX_SECTION_OFFSET = 1;
    
    private final static int MAX_DATA_SOURCES_IDX = 9;
    private final static int FLD_SENDER_CUSTOMER_ID_3 = 3;
    private final static int FLEX_SRC_FLD_RECEIVER_ID_4 = 4;
    private final static int FLEX_SRC_FLD_RECEIVER_CUSTOMER_ID_5 = 5;
    private final static int SRC_FLD_TIMESTAMP_6 = 6;
    private final static int FLEX_SRC_FLD_METER_ID_7 = 7;

    private final static int MAX_FLEX_FLD_NUM = 9;

    private final static int FLEX_DEST_FLD_0 = 0;
    private final static int FLEX_DEST_FLD_1 = 1;
    private final static int FLEX_DEST_FLD_2 = 2;
    
    private static final int DATA_TRIPLET_SIZE = 3;
    private static final int DATA_QUALITY_FLAG_OFFSET = DATA_TRIPLET_SIZE - 2;
    private static final int DATA_ALARMS_OFFSET = DATA_TRIPLET_SIZE - 1;

    private enum InputType {
        UNDEFINED, UNKNOWN, EVENT
    };

    private InputType currentType = InputType.UNDEFINED;

    private Date creationDateTime = null;

    @SuppressWarnings("unused")
    private void dprintln(String msg) {
        System.out.println( msg );
    }

    private InputType getCurrentType( String recordId ) {
        if ( RECORD_ID_EVENT.equals(recordId) ) {
            currentType = InputType.EVENT;
        } else {
            currentType = InputType.UNKNOWN;
        }
        return currentType;
    }
    
    /**
     * Writes an Alarms element holding one Alarm child per set bit of the field, decoded as
     * decimal, 0x hex or leading-zero octal.
     */
    private void processMeterAlarms( XMLStreamWriter wrt, String ns, String fieldWithData ) throws XMLStreamException {
        long i = 0;
        long field = 0;
        
        try {
            
            // Read the data field as a string, a 64-bit long, as field.
            field = Long.decode( fieldWithData );
        }
        catch ( Exception ex ) {
            // A field that Long.decode cannot parse is treated as no alarms, so an empty Alarms
            // element is still written.
            field = 0;
        }

        wrt.writeStartElement( ns, ALARMS_ELM_NAME ); // Alarms

        // Check all positions for set bits, starting at position 0 on the right, so a field of 0x5
        // yields Alarm elements 0 and 2
        for ( i = 0; i < (8 * 8); i++ ) {
            // Is the flag set in the bit position represented by the current value of i?
            if ( (field & (1L << i)) == (1L << i)  ) {
                addElm( wrt, ns, ALARM_ELM_NAME, "" + i, false ); // write to output
            }
        }

        wrt.writeEndElement(); // /Alarms
    }
    
    /**
     * Returns one key per character after the first colon of the configuration field, each in 0..9
     * or -1; unfilled slots stay 0.
     */
    private static int[] getFlexFieldsKeys( String data ) {
        int[] flexNetKeys = new int[6]; // array to hold the FlexNet field identifiers,
        // which are presented in the flexnet field configuration field (field 4 in file header)
        int result = 0;
        
        char[] dataChars = null;
        
        int textLen = 0;
        
        int n = 0;

        // Get the position of the colon character in the string (actually the number of characters
        // up to the colon).  Add the offset (the first section in the configuration specifies the 
        // type of device used, so there is only one value to read there).
        result = data.indexOf( ":" ) + FLEX_SECTION_OFFSET;

        // With no colon every key stays 0, which isValidKeys accepts, and all three flex values
        // then land in slot 0 and are never written.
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
                    // A non-digit character is marked -1 so isValidKeys rejects the configuration.
                    flexNetKeys[n] = -1;
                }
            }
        }
        
        return flexNetKeys;
    }
    
    /**
     * Accepts the first four keys only when none is negative and no non-zero key repeats among
     * them; repeated zeros are allowed.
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
            // The current slot is masked with a value no key can take, so the key is compared only
            // against the other three.
            tsFlexNetKeys[n] = KEY_STOP_VAL;
            for ( int m = 0; m < 4; m++ ) {
                if ( flexNetKeys[n] == tsFlexNetKeys[m] && flexNetKeys[n] != 0 ) {
                    result = false;
                }
            }
            // The slot is restored so later keys are compared against the real value.
            tsFlexNetKeys[n] = flexNetKeys[n];

            if ( !result ) {
                break; // leave, because config is invalid
            }
        }
        return result;
    }

    /**
     * Indexes outside 0..9 return an empty name instead of throwing.
     */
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
    
    /**
     * Writes header fields from index 8 up to hdrFieldsCount - 1; indexes 4 to 7 are left to
     * composeFlexHeader or skipped.
     */
    private boolean composeSecondaryHeader( XMLStreamWriter wrt, String[] hdrFields, String[] hdrNames, int hdrFieldsCount ) throws Exception {
        boolean result = true;
        
        for ( int n = SECONDARY_HDR_FIELDS_NUM; n < hdrFieldsCount; n++ ) {
            addElm( wrt, RESULT_NAMESPACE, hdrNames[n], hdrFields[n], false );
        }
        
        return result;        
    }
    
    /**
     * Returns false and writes nothing, not even the timestamp, when the key configuration is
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
            addElm( wrt, RESULT_NAMESPACE, hdrNames[SRC_FLD_TIMESTAMP_6],
                    hdrFields[SRC_FLD_TIMESTAMP_6], false ); // write to output
        }
        
        return result;        
    }
    
    private byte[] processEventData( String[] evtFields ) throws Exception {
        byte[] result = null;

        result = processCMEPData( evtFields, DATE_ELM_NAME, EVT_FIELD_NAMES, 
                EVT_HEADER_FIELD_LENGTH, EVT_HEADER_FIELD_DATACOUNT_NUMBER );
        return result;
    }
    
    
    /**
     * Builds one complete XML document for a single record, so each portion holds exactly one
     * transaction.
     */
    private byte[] processCMEPData( String[] evtFields, 
                                    String outDataElem,
                                    String[] fieldNameList,
                                    int hdrFieldsCount,
                                    int dataCountFieldIdx
    ) throws Exception {
        byte[] result = null;

        int i = 0;
        int curFld = 0;
        int flen = evtFields.length;

        int dataCount = 0;

        StringWriter sw = new StringWriter();
        XMLStreamWriter wrt = XMLOutputFactory.newInstance().createXMLStreamWriter(sw);

        // start the XML document
        wrt.writeStartDocument();
        wrt.setDefaultNamespace( RESULT_NAMESPACE );

        wrt.writeStartElement( RESULT_NAMESPACE, ROOT_ELM_NAME ); // DeviceEvents
        wrt.writeDefaultNamespace( RESULT_NAMESPACE );

        // write tags to the start of the document body
        wrt.writeStartElement( RESULT_NAMESPACE, READ_ELM_NAME ); // DeviceEvent

        // If we need any fields from the header, get them now
        // Make the assignment for the data source element, which we always populate
        addElm( wrt, RESULT_NAMESPACE, "Origin", origin, true ); // write to output

        if ( fileProcessor instanceof FileProcessor2 ) {
            addElm( wrt, RESULT_NAMESPACE, "ServProvExtRefId", ( (FileProcessor2) fileProcessor )
                    .getServiceProviderExternalReferenceId(), true ); // write to event
        }

        composeMainHeader( wrt, evtFields, fieldNameList );

        composeFlexHeader( wrt, evtFields, fieldNameList );

        composeSecondaryHeader( wrt, evtFields, fieldNameList, hdrFieldsCount );

        // This Data element is written without a namespace argument and so relies on the default
        // namespace set above.
        wrt.writeStartElement( DATA_ELM_NAME ); // Data

        // Add each of the data values.
        dataCount = Integer.parseInt( evtFields[dataCountFieldIdx] );
        
        String fieldWithData = null;

        for ( i = 0; i < dataCount; i++ ) {
            // read the next three values as event time, quality_flag, alarms, if first is not blank
            curFld = hdrFieldsCount + i * DATA_TRIPLET_SIZE;
            // The loop stops once the last field of the triplet, the alarms, is missing.
            if ( curFld + DATA_ALARMS_OFFSET >= flen ) {
                break; // there have been fewer values given than indicated
            }
            wrt.writeStartElement( RESULT_NAMESPACE, ROW_ELM_NAME );

            fieldWithData = evtFields[curFld];
            // if the event date and time has data, it is a new event
            if ( fieldWithData.length() > 0 ) {
                addElm( wrt, RESULT_NAMESPACE, outDataElem, fieldWithData, true ); // write to output
            }

            fieldWithData = evtFields[curFld+DATA_QUALITY_FLAG_OFFSET];
            if ( fieldWithData.length() > 0 ) {
                addElm( wrt, RESULT_NAMESPACE, VALUE_ELM_NAME, fieldWithData, true ); // write to output
            }

            fieldWithData = evtFields[curFld + DATA_ALARMS_OFFSET];
            if ( fieldWithData.length() > 0 ) {
                processMeterAlarms( wrt, RESULT_NAMESPACE, fieldWithData );
            }

            wrt.writeEndElement(); // /Row
        }

        wrt.writeEndElement(); // /Data

        // write the original data for the event
        addElm( wrt, RESULT_NAMESPACE, "RawData", currentInputPortion.toString(), true );

        wrt.writeEndElement(); // /DeviceEvent
        wrt.writeEndElement(); // /DeviceEvents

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
            String[] evtFields = tildeReader.read( input, currentInputPortion );

            // if no more data is left to read, finish reading
            if ( evtFields == null ) {
                eof = true;
                break;
            }

            // keep reading until you come to data that is not blank
            while ( evtFields != null
                    && ( evtFields.length == 0 || ( evtFields.length == 1 && evtFields[0]
                            .replaceAll( " ", "" ).length() == 0 ) ) ) {
                // get the position from the BufferedReader
                curPortionStart = getPosition();

                // read the next line
                evtFields = tildeReader.read( input, currentInputPortion );
            }

            // if no more data is left to read, finish reading
            if ( evtFields == null ) {
                eof = true;
                break;
            }

            try {
                InputType type = getCurrentType( evtFields[0] );
                
                switch ( type ) {
                    case EVENT:
                        lastPortion = processEventData( evtFields );
                        cont = false;
                        break;
                    default:
                        // Unknown record types go to the invalid-row path like any other parse
                        // failure.
                        throw new Exception( "Invalid input record" );
                }
                recordCount++;
            } catch ( Exception e ) {
                // On an invalid row lastPortion stays null and the loop ends, leaving the caller
                // to ask for the next portion.
                fileProcessor.saveInvalidRow( curPortionStart, getCurrentInputPortion(), e
                        .getMessage() );
                break;
            }

        } while ( cont );

    }
    
    public Date getCreationDateTime() {
        return creationDateTime;
    }

    public FileProcessor.TransactionType getCurrentTransactionType() {
        return FileProcessor.TransactionType.EVENT;
    }

    public int getTransactionCount( FileProcessor.TransactionType transactionType ) {
        return transactionType.equals( FileProcessor.TransactionType.EVENT ) ? recordCount : 0;
    }
}
