package com.norritec.d1.sgg.osb.common;

import java.util.Date;

/**
 * A parser of files that carry their creation time.
 */
public interface FileParser2 extends FileParser {

    /**
     * @return when the file was created, or null when the file does not say
     */
    Date getCreationDateTime();
}
