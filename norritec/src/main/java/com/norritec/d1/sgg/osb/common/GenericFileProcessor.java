package com.norritec.d1.sgg.osb.common;

import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.xmlbeans.XmlObject;

/**
 * Drives one {@link FileParser} over one file: the host names the parser class, the origin, the
 * service provider and the folder for invalid rows, then hands in the open file and a start
 * position and asks for the documents one by one. While it runs it is the processor of its
 * thread, so that the message flow reports reach it; its diagnostic log is java.util.logging.
 */
public class GenericFileProcessor implements FileProcessor3 {

    private static final Logger LOG = Logger.getLogger(GenericFileProcessor.class.getName());

    /** The processor of the current thread, while it runs. */
    private static final ThreadLocal<GenericFileProcessor> CURRENT = new ThreadLocal<GenericFileProcessor>();

    /** Message flow counters, by index. */
    private static final String[] FLOW_COUNTERS = {"results Event", "results IMD", "filtered Event", "filtered IMD", "errors"};
    /**
     * Indexes into FLOW_COUNTERS and flowCounts; they must follow the order of the names above.
     */
    private static final int RESULT_EVENT = 0, RESULT_IMD = 1, FILTER_EVENT = 2, FILTER_IMD = 3, ERRORS = 4;

    private final FileParser parser;
    private final String origin;
    private final String serviceProviderExternalReferenceId;
    private final File invalidRowFolder;
    /**
     * One slot per FLOW_COUNTERS name, filled only while this processor is bound to the reporting
     * thread.
     */
    private final int[] flowCounts = new int[FLOW_COUNTERS.length];
    private CountingInputStream input;
    /**
     * Also keeps the saved file names distinct, and getNextStream compares it to tell a rejected
     * row from the end of input.
     */
    private int invalidRowCount = 0;

    /**
     * @param parserClassName - class of the {@link FileParser} to use
     * @param origin - name of the file being processed
     * @param serviceProviderExternalReferenceId - service provider the file comes from
     * @param invalidRowFolder - where rejected rows are saved, a file each
     * @throws ReflectiveOperationException when the parser class cannot be instantiated
     */
    public GenericFileProcessor(String parserClassName, String origin, String serviceProviderExternalReferenceId,
            File invalidRowFolder) throws ReflectiveOperationException {
        // Needs a no-argument constructor; a class that is not a FileParser fails with
        // ClassCastException.
        this.parser = Class.forName(parserClassName).asSubclass(FileParser.class).getDeclaredConstructor().newInstance();
        this.origin = origin;
        this.serviceProviderExternalReferenceId = serviceProviderExternalReferenceId;
        this.invalidRowFolder = invalidRowFolder;
    }

    /**
     * Starts processing and makes this the processor of the current thread.
     * @param in - the open file
     * @param startPosition - 0 for a new file, else a position the parser gave earlier
     */
    public void open(InputStream in, long startPosition) {
        input = new CountingInputStream(in);
        // Bound before the parser is set up, so log lines written during setup already carry this
        // processor's context.
        CURRENT.set(this);
        // Processor first, because parsers take the origin from it in setProcessor.
        parser.setProcessor(this);
        parser.setInputStream(input);
        parser.setStartPosition(startPosition);
    }

    /**
     * @return the next document, or null at the end, after the summary is logged
     * @throws IOException
     */
    public InputStream getNextStream() throws IOException {
        InputStream next;
        int invalidBefore;
        // Example: two rejected rows and then a document take three parser calls and return the
        // document; null with no new invalid row is the end.
        do {
            // a parser also answers null in the call that saved an invalid row
            invalidBefore = invalidRowCount;
            next = parser.getNextStream();
        } while (next == null && invalidRowCount > invalidBefore);

        if (next == null) {
            // Reached once per run; after this the thread has no processor, so later reports are
            // only logged, not counted.
            logSummary();
            CURRENT.remove();
        }
        return next;
    }

    /**
     * @return the parser's position, to restart from after the last document handed out
     */
    public long getPosition() {
        return parser.getPosition();
    }

    public FileProcessor.TransactionType getCurrentTransactionType() {
        return parser.getCurrentTransactionType();
    }

    @Override
    public String getOrigin() {
        return origin;
    }

    @Override
    public String getServiceProviderExternalReferenceId() {
        return serviceProviderExternalReferenceId;
    }

    @Override
    public long getCurrentInputPosition() {
        // Bytes pulled through the counting stream, including any a parser buffers ahead; valid
        // only after open.
        return input.count;
    }

    /**
     * Writes the row to a file of its own, named after the origin and the position; a parser that
     * has no row to give hands in null, which leaves the file empty.
     */
    @Override
    public void saveInvalidRow(long position, byte[] row, String failCause) {
        invalidRowCount++;
        // Example: origin "a.xml", position 12 and third invalid row give "a.xml.12.3.invalid";
        // the counter keeps names distinct when positions repeat.
        File file = new File(invalidRowFolder, origin + "." + position + "." + invalidRowCount + ".invalid");
        try {
            // The folder is created on first need; an I/O failure is rethrown unchecked and leaves
            // the parser call that caused it.
            Files.createDirectories(invalidRowFolder.toPath());
            Files.write(file.toPath(), row == null ? new byte[0] : row);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        log(Level.WARNING, "Invalid row at " + position + " saved as " + file + ": " + failCause);
    }

    private void logSummary() {
        // Only a FileParser2 can report a creation time; otherwise the summary shows "null".
        Date creation = parser instanceof FileParser2 ? ((FileParser2) parser).getCreationDateTime() : null;
        StringBuilder sb = new StringBuilder("Summary of ").append(origin)
                .append(": created ").append(creation)
                .append(", expected ").append(parser.getTotalExpected())
                .append(", USAGE ").append(parser.getTransactionCount(FileProcessor.TransactionType.USAGE))
                .append(", EVENT ").append(parser.getTransactionCount(FileProcessor.TransactionType.EVENT))
                .append(", invalid rows ").append(invalidRowCount);
        for (int i = 0; i < FLOW_COUNTERS.length; i++) {
            sb.append(", ").append(FLOW_COUNTERS[i]).append(' ').append(flowCounts[i]);
        }
        LOG.info(sb.toString());
    }

    /**
     * Logs with the context of the processor of the current thread, where there is one.
     */
    private static void log(Level level, String msg) {
        GenericFileProcessor current = CURRENT.get();
        if (current != null) {
            msg = current.origin + " at " + current.getCurrentInputPosition() + ": " + msg;
        }
        LOG.log(level, msg);
    }

    /**
     * With no processor bound on this thread, the amount is only logged at FINE.
     */
    private static void count(int counter, int amount) {
        GenericFileProcessor current = CURRENT.get();
        if (current != null) {
            current.flowCounts[counter] += amount;
        }
        log(Level.FINE, "Message flow " + FLOW_COUNTERS[counter] + " +" + amount);
    }

    private static void flowError(String kind, XmlObject message) {
        count(ERRORS, 1);
        // A null message is logged as "null".
        log(Level.SEVERE, "Message flow error (" + kind + "): " + (message == null ? null : message.xmlText()));
    }

    /**
     * @deprecated Will be removed in next release
     */
    @Deprecated
    public static void MessageFlowAddTransactionCount(int transactionType, int addToCount) {
        // Only logged; no counter changes.
        log(Level.INFO, "Message flow transaction count of type " + transactionType + " +" + addToCount);
    }

    /**
     * @deprecated Will be removed in next release
     */
    @Deprecated
    public static void MessageFlowErrorOccured(String errorCode, String errorMessage, String nodeName, String operationName) {
        // Counted under errors of the current thread's processor, like the XmlObject variants.
        count(ERRORS, 1);
        log(Level.SEVERE, "Message flow error " + errorCode + " in node " + nodeName + ", operation " + operationName
                + ": " + errorMessage);
    }

    public static void messageFlowErrorOccurredEventOnThread(XmlObject message) {
        flowError("Event", message);
    }

    public static void messageFlowErrorOccurredIMDOnThread(XmlObject message) {
        flowError("IMD", message);
    }

    public static void messageFlowErrorOccurredPlainOnThread(XmlObject message) {
        flowError("Plain", message);
    }

    public static void messageFlowIncResultEventOnThread(int amount) {
        count(RESULT_EVENT, amount);
    }

    public static void messageFlowIncResultIMDOnThread(int amount) {
        count(RESULT_IMD, amount);
    }

    public static void messageFlowIncFilterEventOnThread(int amount) {
        count(FILTER_EVENT, amount);
    }

    public static void messageFlowIncFilterIMDOnThread(int amount) {
        count(FILTER_IMD, amount);
    }

    /**
     * Counts every byte read or skipped; no mark and reset, so that the count stays exact.
     */
    private static final class CountingInputStream extends FilterInputStream {
        private long count = 0;

        CountingInputStream(InputStream in) {
            super(in);
        }

        @Override
        public int read() throws IOException {
            int b = super.read();
            if (b >= 0) {
                count++;
            }
            return b;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            int n = super.read(b, off, len);
            // End of stream (-1) and zero-length reads add nothing.
            if (n > 0) {
                count += n;
            }
            return n;
        }

        @Override
        public long skip(long n) throws IOException {
            // skip may move fewer bytes than asked; only those are counted.
            long skipped = super.skip(n);
            count += skipped;
            return skipped;
        }

        @Override
        public boolean markSupported() {
            // A reset would rewind the stream without lowering count, so readers above this must
            // not use mark and reset.
            return false;
        }
    }
}
