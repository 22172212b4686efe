package com.norritec.d7.osb.csv;

import java.io.EOFException;
import java.io.IOException;
import java.io.StreamCorruptedException;
import java.util.ArrayList;
import java.util.List;

/**
 * This class is a "quote-aware" CSV Record Reader
 * => will read One entire Record via one Call to {@link #read(BufferedReaderEx)}
 */
public final class CharSVRecordReader {

    /** The Column Separator char */
    private char columnDelimiter;

    /** This is the quote char */
    private char quote;

    /** The Input Reader - copied from the method arg to {@link #read(BufferedReaderEx)} */
    private BufferedReaderEx inputReader;

    /** A State Variable to keep track of the data processed */
    private StringBuilder currentString;

    /** Indicator whether the Current Position is in a quoted String */
    private boolean isInQuote;

    /**
     * This State Variable is used to keep track whether there is a possibility of leading space characters to
     * un-quoted Strings.
     */
    private boolean columnStarted;

    /**
     * Indicates whether the current column was wrapped in a quote. This is needed to prevent data from being added
     * after quoted data, but before the next column delimiter.
     */
    private boolean wasQuoted;

    /**
     * Constructor
     * 
     * @param columnDelimiterField
     *            The Column Separator char
     * @param quoteChar
     *            This is the quote char
     */
    public CharSVRecordReader(char columnDelimiterField, char quoteChar) {

        // Save the column separator char used to separate/identify the columns
        this.columnDelimiter = columnDelimiterField;

        // Save the quote character to be used for this reader
        this.quote = quoteChar;
    }

    /**
     * Encapsulate the clearing and re-initializing for the set of column specific state vars.
     */
    private void initializeColumnData() {
        // Called at record start and after every column delimiter, so quote and leading-whitespace
        // state never carries from one column into the next.
        this.currentString = new StringBuilder();
        this.isInQuote = false;
        this.columnStarted = false;
        this.wasQuoted = false;
    }

    /**
     * Read one entire record from the passed in Reader. It can be a simple or multi-line-quoted record in the data
     * file.
     * 
     * @precondition: the current aReader input stream is positioned at the "start" of a line =>
     *                one record
     * 
     * @param aReader
     *            - The input stream
     * @return an array of Strings with the columns, <null> to indicate "no more records" EOF
     * @throws IOException
     *             Underlying file exception
     */
    public String[] read(BufferedReaderEx aReader) throws IOException {
        // Passing null skips the raw-record copy; parsing is identical.
        return read(aReader, null);
    }

    /**
     * Read one entire record from the passed in Reader. It can be a simple or multi-line-quoted record in the data
     * file.
     * 
     * @precondition: the current aReader input stream is positioned at the "start" of a line =>
     *                one record
     * 
     * @param aReader
     *            - The input stream
     * @param aOutputBuffer
     *            optional output param (may be null) receiving the entire raw record read
     * @return an array of Strings with the columns, <null> to indicate "no more records" EOF
     * @throws IOException
     *             Underlying file exception
     */
    public String[] read(BufferedReaderEx aReader, StringBuilder aOutputBuffer) throws IOException {

        // Stays null only on the early EOF return; every other path replaces it with the collected
        // columns.
        String[] resultArray = null;

        // Save reader reference for use also in future lines reads
        this.inputReader = aReader;

        // read the first physical line of the record; NULL indicates EOF

        String oneLine = this.inputReader.readLine();

        // A null on the first physical line is the only normal end of input; a null later, inside
        // an open quote, is an error.
        if (oneLine == null) { // Input reader indicates EOF => no more record processing - get out
            return null;
        }

        // Initialize the outpout buffer and copy data read to the caller
        if (aOutputBuffer != null) {
            // The buffer is cleared only once a line exists, so at EOF it still holds the previous
            // record's text.
            aOutputBuffer.setLength(0);
            aOutputBuffer.append(oneLine);
        }

        // initialize the column by column state processing
        initializeColumnData();

        // initialize the intermediate array to collect all column values, also across wrapped physical lines
        List<String> intermediateResultArray = new ArrayList<String>();

        // State variable processing needs to be sub-routine call'able
        parse(oneLine, intermediateResultArray);

        // Having a wrapped column value is indicated by the current quote state variable being <true> => get next line
        // and continue the column processing to a possible wrapped column with \n chars and keep collecting the
        // additional columns into the intermediate array
        while (isInQuote) {

            // Insert the next NewLine character for the next wrapping column
            currentString.append("\n");

            // Each extra physical line continues the same quoted column; the newline that readLine
            // stripped was already put back into the column text.
            oneLine = this.inputReader.readLine();

            // Input reader indicates EOF => no more record processing and has happened before the line is considered
            // completed => Unterminated Wrapped column => Exception => STOP Processing
            if (oneLine == null) {
                // Columns completed so far and the partial quoted value go into the message, so
                // the broken record can be located.
                throw new EOFException("Unterminated wrapped column with values " + intermediateResultArray
                    + " and final unterminated wrapped column value " + currentString.toString());
            }

            // Append data from the next line to the caller buffer
            if (aOutputBuffer != null) {
                // The raw copy rejoins physical lines with a single "\n", whatever line ending the
                // input used.
                aOutputBuffer.append("\n");
                aOutputBuffer.append(oneLine);
            }

            // repeatedly process characters and again repeat the loop into the next line if wrapped again, ...
            parse(oneLine, intermediateResultArray);
        }

        // Finalize the result array for the complete record that has been processed and read from the input
        resultArray = intermediateResultArray.toArray(new String[] {});

        // A line of "a,,b" yields three entries with an empty middle; an empty line yields one
        // empty string, never an empty array.
        return resultArray;
    }

    /**
     * Process one line of data and leaves the row of column in the intermediate result array and leaves the state
     * variables for the column formed accordingly.
     * 
     * @param oneLine
     *            The line to process
     * @param intermediateResultArray
     *            the output array
     * @throws StreamCorruptedException
     *             - Exception to stop processing
     */
    private void parse(String oneLine, List<String> intermediateResultArray) throws StreamCorruptedException {
        // The loop variable may be moved forward inside the body by processQuotedChar, which is
        // how a doubled quote consumes two characters.
        for (int position = 0, length = oneLine.length(); position < length; position++) {

            char ch1 = oneLine.charAt(position);
            // '\0' marks the end of the line, so a quote in the last position always closes the
            // quoted state.
            char ch2 = (position + 1 < length) ? oneLine.charAt(position + 1) : '\0';

            if (isInQuote) {
                // The returned index is one past the current one for a doubled quote, so the
                // loop's own increment skips the second quote.
                position = processQuotedChar(position, ch1, ch2);
            }

            else {
                // No position is returned here: unquoted characters always consume exactly one
                // character.
                processUnquotedChar(ch1, intermediateResultArray);
            }
        }

        // if the last Column processing isn't in wrapped Quote mode
        if (!isInQuote) {
            // this was the last column in the record
            addResult(intermediateResultArray);
            // reset the current string builder with empty but allocated column storage
            currentString = new StringBuilder();
        }
    }

    /**
     * Add the current data in the field building string into the intermediate result array.
     * 
     * @param intermediateResultArray
     *            the output array
     */
    private void addResult(List<String> intermediateResultArray) {
        // The column text is taken as it is; trailing whitespace of an unquoted value is kept,
        // only leading whitespace is dropped.
        intermediateResultArray.add(currentString.toString());
    }

    /**
     * Process an unquoted char in the current to column processed input segment
     * 
     * @param ch1
     *            Char at index position x
     * @param intermediateResultArray
     *            the output array
     * @throws StreamCorruptedException
     *             Exception to stop processing
     */
    private void processUnquotedChar(char ch1, List<String> intermediateResultArray) throws StreamCorruptedException {

        // if a unquoted char at the start of a column is a quote => change to quote state
        if (ch1 == this.quote) {
            // A quote is accepted only as the first non-whitespace character of a column; "ab\"c"
            // fails rather than being read as literal text.
            if (this.columnStarted) {
                throw new StreamCorruptedException("Column data already started without delimiting quote '"
                    + this.currentString + "'. Cannot place a quote now.");
            }
            // wasQuoted stays true after the closing quote until the next delimiter, so nothing
            // but whitespace may follow it.
            this.isInQuote = true;
            this.columnStarted = true;
            this.wasQuoted = true;
        }

        // else if a column delimiter char is encountered => add the current column to the result array (while it may
        // be empty) and reset the state for the next column
        else if (ch1 == this.columnDelimiter) {
            // An empty column is still added, so ",," gives empty entries and keeps column
            // positions.
            addResult(intermediateResultArray);
            initializeColumnData();
        }

        // else process the single char. but maintain always the columnStarted state variable, it might be a \t
        else {
            // Leading whitespace before an unquoted value is dropped because columnStarted is
            // false until the first non-whitespace character.
            boolean whiteSpace = Character.isWhitespace(ch1);
            if (this.wasQuoted) {
                // Once the quote terminates, allow only whitespace before the delimiter; it is not kept
                if (!whiteSpace) {
                    throw new StreamCorruptedException(
                        "Continuation of previously terminally quoted value disallowed '" + this.currentString);
                }
                // Whitespace after a closing quote is skipped, so "\"x\"  ," yields x.
                return;
            }
            else if (!columnStarted) {
                if (!whiteSpace) {
                    // Once a column has started, later whitespace inside or after the value is
                    // kept.
                    this.columnStarted = true;
                }
            }

            // if the current column has started copy the data also into the output stringBuilder
            if (columnStarted) {
                this.currentString.append(ch1);
            }
        }
    }

    /**
     * Process a character in the quote state variable active state
     * 
     * @param position
     *            The offset position in the current record text
     * @param ch1
     *            the character ch1 at the textual position
     * @param ch2
     *            the character ch2 at {textual position x +1}
     * @return the new offset to continue processing from
     */
    private int processQuotedChar(int position, char ch1, char ch2) {

        // Stays equal to position except for a doubled quote, where it moves one ahead.
        int newPosition = position;

        if (ch1 == this.quote) {
            // If the next character is the quote char as well, it is printed and the position is merely advanced to
            // jump over the 2 quotes
            if (ch2 == this.quote) {
                // A doubled quote inside quotes becomes one literal quote: "a""b" becomes a"b.
                newPosition++;
                this.currentString.append(ch1);
            }
            // Make the quoted state vars reflect that we're done with a quoted column
            else {
                // Closing the quote does not end the column; only a delimiter or the end of the
                // line does.
                this.isInQuote = false;
            }
        }

        // If we're in a quoted column then tack in any character processed
        else {
            // Delimiters and whitespace inside quotes are kept as data.
            this.currentString.append(ch1);
        }

        return newPosition;
    }
}
