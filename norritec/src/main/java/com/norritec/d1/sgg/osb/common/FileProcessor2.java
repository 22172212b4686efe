package com.norritec.d1.sgg.osb.common;

/**
 * A processor that also knows the service provider the file comes from.
 */
public interface FileProcessor2 extends FileProcessor {

    /**
     * @return the service provider external reference id
     */
    String getServiceProviderExternalReferenceId();
}
