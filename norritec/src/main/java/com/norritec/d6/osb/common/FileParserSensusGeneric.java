package com.norritec.d6.osb.common;

import com.norritec.d1.sgg.osb.common.FileParser;
import com.norritec.d1.sgg.osb.common.FileProcessor;
import com.norritec.d7.osb.csv.CharSVRecordReader;
import com.norritec.d7.osb.csv.FileParserCSV;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/*
 * Base of the Sensus tilde-separated file parsers: every line is a record read with the tilde
 * reader.
 */
public abstract class FileParserSensusGeneric implements FileParser {

    private final static char DELIMITER = '~';
    private final static char WRAPPER = '"';

    protected FileProcessor fileProcessor = null;
    protected String origin = "";
    protected long startPosition = 0;
    protected InputStream input;
    protected boolean eof = false;
    protected byte[] lastPortion = null;
    protected long curPortionStart = 0;
    protected int recordCount = 0;
    /**
     * -1 means no total is known, and nothing in this class changes it.
     */
    protected int expectedTotal = -1;
    protected StringBuilder currentInputPortion = new StringBuilder();
    protected BufferedReaderEx inputReader = null;
    protected CharSVRecordReader tildeReader = new CharSVRecordReader( DELIMITER, WRAPPER );

    /**
     * Reads the next record into lastPortion, leaving it null after an invalid row or at the end.
     */
    protected abstract void loadNextPortion() throws IOException;

    /**
     * Null comes back at the end and also after an invalid row, so null alone does not mean the
     * input is finished; eof is set only at the end.
     */
    public InputStream getNextStream() throws IOException {
        ByteArrayInputStream result = null;
        if ( !eof ) {
            loadNextPortion();
            if ( lastPortion != null ) {
                result = new ByteArrayInputStream( lastPortion );
            }
        }
        return result;
    }

    /**
     * setProcessor must be called first, as fileProcessor is read here without a null check.
     */
    public long getPosition() {
        // The processor's position less the bytes the reader holds gives the start of the next record.
        return fileProcessor.getCurrentInputPosition() - ( inputReader != null ? inputReader.getOffset() : 0 );
    }

    public void setInputStream( InputStream value ) {
        input = value;
    }

    /**
     * origin is copied once here, so every record carries the processor's origin as it was at this
     * call.
     */
    public void setProcessor( FileProcessor value ) {
        fileProcessor = value;
        origin = fileProcessor.getOrigin();
    }

    public void setStartPosition( long value ) {
        startPosition = value;
    }

    public int getTotalExpected() {
        return expectedTotal;
    }

    /**
     * The raw record, so that a saved invalid row reads as a file on its own.
     */
    public byte[] getCurrentInputPortion() {
        // getBytes uses the platform default charset.
        return ( currentInputPortion + "\r\n" ).getBytes();
    }

    /**
     * Moves to the start position once.
     */
    protected BufferedReaderEx getInputReader() throws IOException {
        if ( inputReader == null ) {
            inputReader = new BufferedReaderEx( input );
            if ( startPosition > 0 ) {
                inputReader.goTo( startPosition );
                startPosition = 0;
            }
        }
        return inputReader;
    }

    public static void addElm( XMLStreamWriter writer, String elmNamespace, String elmName, String elmValue,
            boolean createEmpty ) throws XMLStreamException {
        FileParserCSV.addElm( writer, elmNamespace, elmName, elmValue, createEmpty );
    }
}
