package com.norritec.d1.sgg.osb.common;

import java.io.IOException;
import java.io.InputStream;

/**
 * Splits one input file into XML documents, one per record.
 */
public interface FileParser {

    /**
     * @return the next document, or null when there is none; a parser also returns null right
     * after it saved an invalid row through its processor
     * @throws IOException
     */
    InputStream getNextStream() throws IOException;

    /**
     * @return the position to give to {@link #setStartPosition(long)} to resume after the last
     * document handed out
     */
    long getPosition();

    /**
     * GenericFileProcessor sets the processor, then the input, then the start position, all before
     * the first getNextStream.
     */
    void setInputStream(InputStream input);

    /**
     * Sets the processor; the parser takes the origin from it.
     */
    void setProcessor(FileProcessor fileProcessor);

    /**
     * 0 reads from the beginning; any other value must come from getPosition.
     */
    void setStartPosition(long startPosition);

    /**
     * @return the number of records the file announces, or -1 when unknown
     */
    int getTotalExpected();

    /**
     * @return the raw input of the current record
     */
    byte[] getCurrentInputPortion();

    FileProcessor.TransactionType getCurrentTransactionType();

    /**
     * Read by GenericFileProcessor for the end-of-file summary.
     */
    int getTransactionCount(FileProcessor.TransactionType transactionType);
}
