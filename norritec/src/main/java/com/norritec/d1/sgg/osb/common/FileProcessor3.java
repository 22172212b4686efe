package com.norritec.d1.sgg.osb.common;

/**
 * The processor that the Itron parsers require.
 */
public interface FileProcessor3 extends FileProcessor2 {
}
