package com.norritec.d1.sgg.osb.messageFlow;

import com.norritec.d1.sgg.osb.common.GenericFileProcessor;

import org.apache.xmlbeans.XmlObject;

/**
 * OSB Message Flow related functions to support logging and debugging.
 * <br/><b>THis class will be removed in next release</b>
 */
public final class FileProcessorUtil {
    
    /** Transaction type for usage */
    public static final int TRANSACTION_TYPE_USAGE = 1;
    /** Transaction type for event */
    public static final int TRANSACTION_TYPE_EVENT = 2;

    /**
     * Add transaction count for OSB diagnostic log. 
     * @param transactionType can be TRANSACTION_TYPE_USAGE, TRANSACTION_TYPE_EVENT
     * @param addToCount - number of transactions to add
     * @deprecated Will be removed in next release
     */
    @Deprecated    
    @edu.umd.cs.findbugs.annotations.SuppressWarnings(value="NM_METHOD_NAMING_CONVENTION", justification="Will be removed in next release")    
    public static void MessageFlowAddTransactionCount(int transactionType, int addToCount) {
        // Pure delegation; transactionType is not validated here, so values other than the two
        // constants reach GenericFileProcessor unchanged.
        GenericFileProcessor.MessageFlowAddTransactionCount(transactionType, addToCount);
    }

    /**
     * Add errror message for OSB diagnostic log.
     * @param errorCode - OSB error code
     * @param errorMessage - OSB error text
     * @param nodeName - OSB node name
     * @param operationName - operation that throw the error
     * @deprecated Will be removed in next release
     */
    @Deprecated    
    @edu.umd.cs.findbugs.annotations.SuppressWarnings(value="NM_METHOD_NAMING_CONVENTION", justification="Will be removed in next release")
    public static void MessageFlowErrorOccured(String errorCode, String errorMessage, String nodeName, String operationName) {
        GenericFileProcessor.MessageFlowErrorOccured(errorCode, errorMessage, nodeName, operationName);
    }

    /**
     * Log errror message for OSB diagnostic log but errror context taken from FileProcessor.
     * @param message - message flow object passed to the processor of the current thread
     */
    public static void messageFlowErrorOccurredEvent(final XmlObject message) {
        // The error context comes from the processor bound to the current thread, not from this
        // argument alone, so it must run on that thread.
        GenericFileProcessor.messageFlowErrorOccurredEventOnThread(message);
    }
    
    /**
     * Log errror message for OSB diagnostic log but errror context taken from FileProcessor.
     * @param message - message flow object passed to the processor of the current thread
     */
    public static void messageFlowErrorOccurredIMD(final XmlObject message){
        GenericFileProcessor.messageFlowErrorOccurredIMDOnThread(message);
    }
    
    /**
     * Log errror message for OSB diagnostic log but errror context taken from FileProcessor.
     * @param message - message flow object passed to the processor of the current thread
     */
    public static void messageFlowErrorOccurredPlain(final XmlObject message){
        GenericFileProcessor.messageFlowErrorOccurredPlainOnThread(message);        
    }

    /**
     * Adds to the result count for event processing on the current thread; the amount is passed
     * through unchanged, with no check on sign or zero.
     */
    public static void messageFlowIncResultEvent(final int amount){
        GenericFileProcessor.messageFlowIncResultEventOnThread(amount);
    }

    /**
     * Same as messageFlowIncResultEvent, but for the IMD counter; the current thread's processor
     * is resolved by GenericFileProcessor.
     */
    public static void messageFlowIncResultIMD(final int amount){
        GenericFileProcessor.messageFlowIncResultIMDOnThread(amount);        
    }

    /**
     * Adds to the filtered count for events on the current thread; callers pass how many records
     * were filtered out.
     */
    public static void messageFlowIncFilterEvent(final int amount){
        GenericFileProcessor.messageFlowIncFilterEventOnThread(amount);
    }

    /**
     * Adds to the filtered count for IMD on the current thread; the amount is forwarded as given.
     */
    public static void messageFlowIncFilterIMD(final int amount){
        GenericFileProcessor.messageFlowIncFilterIMDOnThread(amount);        
    }

}
