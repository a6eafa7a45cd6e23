/*
 * Returns the whole CDXML input as a single record and then reports the end of input. nextRecord
 * reads every line, drops lines that start with a DOCTYPE declaration, and marks itself done
 * through read. skipRecord does the same, so skipping also consumes the only record.
 */
package beldetia.marvin.io.formats.cdxml;

import beldetia.marvin.io.MRecord;
import beldetia.marvin.io.MRecordParseException;
import beldetia.marvin.io.formats.AbstractMRecordReader;

import java.io.IOException;
import java.io.InputStream;

/**
 * Class CDXMLRecordReader.
 *
 * CDXMLRecordReader is an extension of AbstractMRecordReader to parse a file,
 * and extracts records from CDXML files for CDXML content.
 *
 * @see beldetia.marvin.io.formats.AbstractMRecordReader
 */
public class CDXMLRecordReader extends AbstractMRecordReader {
	
	/**
	 * Set after the first record, so every later call returns null.
	 */
	boolean read = false;

    public CDXMLRecordReader(InputStream is, String s) throws IOException {
        super(is, s);
    }

    public MRecord nextRecord() throws MRecordParseException, IOException {

    	this.getMolInputStream();

    	String line;

    	if (read)
    		return null;

        long startpos = this.getFilePointer();
        int lineno = this.getLineCount();
        int[] map = null;
        StringBuffer sb = new StringBuffer();

    	while ((line = this.readLine()) != null) {
    		
    		// The check ignores letter case but only matches at the very start of the line, so an
    		// indented DOCTYPE line is kept.
    		if (!line.toLowerCase().startsWith("<!doctype")) 
    			appendLine(sb, line);
    	}
   
    	long endpos = this.getFilePointer();
    	map = this.endRecord(false);

        MRecord record = new MRecord(startpos, endpos, lineno, sb.toString(), null, map);

        read = true;
    	return record;
    }

    public MRecord skipRecord() throws MRecordParseException, IOException {
        return nextRecord();
    }

}
