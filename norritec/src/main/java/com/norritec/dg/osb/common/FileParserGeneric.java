package com.norritec.dg.osb.common;

import com.norritec.d1.sgg.osb.common.FileParser;
import com.norritec.d1.sgg.osb.common.FileProcessor;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Base of the generic parsers: each call of loadNextPortion puts the next document into
 * lastPortion, or leaves it null after an invalid row or at the end (then it sets eof).
 */
public abstract class FileParserGeneric implements FileParser {

	/**
	 * Subclasses read input from startPosition and report invalid rows to fileProcessor.
	 */
	protected FileProcessor fileProcessor = null;
	protected String origin = "";
	protected InputStream input = null;
	protected long startPosition = 0;
	protected boolean eof = false;
	protected byte[] lastPortion = null;
	/**
	 * -1 means the total is unknown. It stays -1 unless a subclass assigns it.
	 */
	protected int expectedTotal = -1;

	/**
	 * Loads the next document into lastPortion.
	 */
	protected abstract void loadNextPortion();

	public InputStream getNextStream() throws IOException {
		// Once eof is set, further calls return null without calling loadNextPortion.
		if (eof) {
			return null;
		}
		// Cleared here, so that a trailer or an invalid row does not hand out the previous document again
		lastPortion = null;
		loadNextPortion();
		return (lastPortion == null ? null : new ByteArrayInputStream(lastPortion));
	}

	public void setInputStream(InputStream input) {
		this.input = input;
	}

	public void setProcessor(FileProcessor fileProcessor) {
		this.fileProcessor = fileProcessor;
		// origin is copied once here, and the processor must not be null.
		this.origin = fileProcessor.getOrigin();
	}

	public void setStartPosition(long startPosition) {
		this.startPosition = startPosition;
	}

	public int getTotalExpected() {
		return expectedTotal;
	}
}
