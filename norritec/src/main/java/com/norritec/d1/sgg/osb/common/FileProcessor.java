package com.norritec.d1.sgg.osb.common;

/**
 * The processor that drives a {@link FileParser}: it knows the origin of the file, the byte
 * position reached in it, and keeps the rows that a parser rejects.
 */
public interface FileProcessor {

    /** Kind of transaction a parser hands out. */
    enum TransactionType {
        /**
         * GenericFileProcessor's summary reports a count for each constant; FileAdapterExample
         * counts every non-EVENT document as IMD.
         */
        USAGE, EVENT
    }

    /**
     * @return the name of the file being processed
     */
    String getOrigin();

    /**
     * Keeps a row that could not be parsed.
     * @param position - where the row starts, as the parser counts it
     * @param row - the raw row
     * @param failCause - why it was rejected
     */
    void saveInvalidRow(long position, byte[] row, String failCause);

    /**
     * @return the number of bytes read or skipped from the input so far
     */
    long getCurrentInputPosition();
}
