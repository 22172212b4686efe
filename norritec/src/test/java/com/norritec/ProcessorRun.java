package com.norritec;

import com.norritec.d1.sgg.osb.common.GenericFileProcessor;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/**
 * Runs a parser through GenericFileProcessor as the file adapter does, on input the test makes,
 * and keeps the documents, the processor's log and the folder of invalid rows.
 */
public final class ProcessorRun {

    /**
     * Origin name handed to the processor; invalid-row file names and the Origin elements in
     * documents start with it.
     */
    public static final String ORIGIN = "in.dat";

    /** An XML file whose reader cannot be created: its prolog names an XML version no reader knows. */
    public static final String UNREADABLE_XML = "<?xml version=\"9.0\"?><a/>";

    /**
     * The same index in documents and positions refers to the same document; each position is read
     * only after that document's stream is fully consumed.
     */
    public final List<String> documents = new ArrayList<String>();
    public final List<String> log = new ArrayList<String>();
    public final List<Long> positions = new ArrayList<Long>();
    public File invalidFolder;

    public static ProcessorRun run(Class<?> parser, String input, long startPosition) throws Exception {
        return run(parser, input.getBytes(StandardCharsets.UTF_8), startPosition, null);
    }

    /**
     * @param flow called with each document, as the message flow would be
     */
    public static ProcessorRun run(Class<?> parser, byte[] input, long startPosition, Consumer<String> flow)
            throws Exception {
        final ProcessorRun run = new ProcessorRun();
        // A fresh folder for each run, so invalidRows lists only the files this run wrote.
        run.invalidFolder = Files.createTempDirectory("invalid").toFile();
        GenericFileProcessor processor = new GenericFileProcessor(parser.getName(), ORIGIN, "SP01", run.invalidFolder);
        // Logger.getLogger returns one shared logger per name, so the handler sees every
        // processor's messages while it is attached.
        Logger logger = Logger.getLogger(GenericFileProcessor.class.getName());
        Handler handler = new Handler() {
            @Override
            public void publish(LogRecord record) {
                run.log.add(record.getMessage());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        };
        // Attached before open so that messages logged while opening are kept too.
        logger.addHandler(handler);
        try {
            processor.open(new ByteArrayInputStream(input), startPosition);
            InputStream document;
            while ((document = processor.getNextStream()) != null) {
                String text = new String(document.readAllBytes(), StandardCharsets.UTF_8);
                run.documents.add(text);
                run.positions.add(processor.getPosition());
                if (flow != null) {
                    flow.accept(text);
                }
            }
        } finally {
            // Removed even when processing throws; otherwise this run's list would keep collecting
            // from later runs.
            logger.removeHandler(handler);
        }
        return run;
    }

    /** The summary the processor logged at the end. */
    public String summary() {
        // Searched from the end so the last summary wins; null when none was logged.
        for (int i = log.size() - 1; i >= 0; i--) {
            if (log.get(i).startsWith("Summary of ")) {
                return log.get(i);
            }
        }
        return null;
    }

    /** The invalid-row files, by name. */
    public File[] invalidRows() {
        File[] files = invalidFolder.listFiles();
        // Sorted by name so the order does not depend on the file system.
        Arrays.sort(files);
        return files;
    }

    public static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}
