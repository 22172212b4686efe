package com.norritec.d6.osb.common;

import java.io.InputStream;

/**
 * Byte-exact line reader for the Sensus tilde files.
 */
public class BufferedReaderEx extends com.norritec.d7.osb.csv.BufferedReaderEx {

    /**
     * All reading behaviour is inherited; this subclass only makes the reader available in this
     * package.
     */
    public BufferedReaderEx( InputStream input ) {
        super( input );
    }
}
