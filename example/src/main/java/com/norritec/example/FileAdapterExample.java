/*
 * Stand-in for the service bus file adapter and its message flow, which cannot run here. It does
 * their part and no more: it creates GenericFileProcessor for one file, prints every document it
 * hands out, and reports each one back through FileProcessorUtil as the message flow does.
 */
package com.norritec.example;

import com.norritec.d1.sgg.osb.common.FileProcessor;
import com.norritec.d1.sgg.osb.common.GenericFileProcessor;
import com.norritec.d1.sgg.osb.messageFlow.FileProcessorUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.apache.xmlbeans.XmlCursor;
import org.apache.xmlbeans.XmlException;
import org.apache.xmlbeans.XmlObject;

/**
 * Runs one file through GenericFileProcessor on the main thread, so that open binds the processor
 * to the same thread that later sends the message flow reports.
 */
public final class FileAdapterExample {

    private FileAdapterExample() {
    }

    /**
     * @param args parser class, input file, service provider id, start position, invalid-row folder
     */
    public static void main(String[] args) throws Exception {
        // Exactly five arguments, in the order of the usage line; exit code 2 means a usage error,
        // before any file is opened.
        if (args.length != 5) {
            System.err.println("usage: FileAdapterExample <parser class> <input file> <service provider id>"
                    + " <start position> <invalid-row folder>");
            System.exit(2);
        }
        File file = new File(args[1]);
        GenericFileProcessor processor = new GenericFileProcessor(args[0], file.getName(), args[2], new File(args[4]));
        try (InputStream in = new FileInputStream(file)) {
            // A start position that is not a number throws NumberFormatException before any
            // document is read.
            processor.open(in, Long.parseLong(args[3]));
            InputStream document;
            while ((document = processor.getNextStream()) != null) {
                // Read in full, because the bytes are used twice: printed, then parsed again in
                // messageFlow.
                byte[] bytes = document.readAllBytes();
                System.out.println("--- " + processor.getCurrentTransactionType() + " document, restart position "
                        + processor.getPosition());
                System.out.println(new String(bytes, StandardCharsets.UTF_8));
                messageFlow(bytes, processor.getCurrentTransactionType());
            }
        }
    }

    /**
     * The message flow's reports for one document: a result counted by its transaction type, or
     * an error when the document is not well-formed XML.
     */
    private static void messageFlow(byte[] document, FileProcessor.TransactionType type) {
        try {
            // Parsed only to check well-formedness; the parsed object is dropped.
            XmlObject.Factory.parse(new ByteArrayInputStream(document));
        } catch (XmlException | IOException e) {
            XmlObject fault = XmlObject.Factory.newInstance();
            XmlCursor cursor = fault.newCursor();
            // Moves off the start of the empty document, so the fault element is inserted inside
            // it as its root.
            cursor.toNextToken();
            cursor.insertElementWithText("fault", e.getMessage());
            cursor.dispose();
            FileProcessorUtil.messageFlowErrorOccurredPlain(fault);
            return;
        }
        // Anything that is not EVENT, USAGE included, counts as IMD.
        if (type == FileProcessor.TransactionType.EVENT) {
            FileProcessorUtil.messageFlowIncResultEvent(1);
        } else {
            FileProcessorUtil.messageFlowIncResultIMD(1);
        }
    }
}
