/*
 * Splits a cube file into records, one at a time. From each record it builds two texts: a
 * placeholder molecule block that keeps the real atom lines, and the raw volumetric header and
 * grid lines. The grid's length is worked out from the axis sizes, so the reader knows where the
 * record ends. The molecule block goes to endMolecule together with the volumetric text, which is
 * wrapped as a property under VDATA_PROPKEY. In skip mode, the same lines are consumed but neither
 * text is built.
 */
package beldetia.marvin.io.formats.gaussian;

import beldetia.common.util.MProgressMonitor;
import beldetia.marvin.io.MPropHandler;
import beldetia.marvin.io.MRecord;
import beldetia.marvin.io.MRecordParseException;
import beldetia.marvin.io.formats.xyz.XYZRecordReader;
import beldetia.struc.MPropertyContainer;

import java.io.IOException;
import java.io.InputStream;
import java.util.StringTokenizer;

public class CubeRecordReader extends XYZRecordReader
{
	public static final String VDATA_PROPKEY = "VOLUMETRIC_DATA";
	private MProgressMonitor pmon = null;
	/**
	 * Cleared by an option string containing "M". Grid lines are then still read past, so the next
	 * record starts in the right place, but no volumetric property is attached.
	 */
	private boolean readVolumetricData = true;
	
	public CubeRecordReader(InputStream istr, String opts) throws IOException {
		super(istr, opts);
		if (opts != null && opts.indexOf("M") != -1) {
			readVolumetricData = false;
		}
	}
	
	public void setProgressMonitor(MProgressMonitor pmon)
	{
		this.pmon = pmon;
	}
	
	@Override
	public MRecord nextRecord() throws MRecordParseException, IOException
	{
		return nextRecord(false);
	}
	
	@Override
	public MRecord skipRecord() throws MRecordParseException, IOException
	{
		return nextRecord(true);
	}
	
	private MRecord nextRecord(boolean skip) throws MRecordParseException, IOException
	{
		// A null buffer makes every append helper a no-op, which is how skipping and the "M"
		// option share one parsing path.
		StringBuffer sb = skip ? null : new StringBuffer(); // molblock
		StringBuffer vb = (skip || !readVolumetricData) ? null : new StringBuffer(); // volumetric data
		LineSplitter splitter;
		
		// Position and line count are taken before any line is read, so endMolecule gets the start
		// of this record.
		long startpos = getFilePointer();
		int lineno = getLineCount();
		
		String line = readLine();
		if(line == null) return null;
		
		// A blank first line followed by end of input, or followed by a blank second line and then
		// end of input or a blank line, is treated as trailing text with no record, and null is
		// returned.
		boolean emptyFirstLine = (line.trim().length() == 0);
		
		appendVolDataLine(vb, line);
		// The molecule block gets "-" in place of each comment line, while the real comments go
		// into the volumetric text.
		appendLine(sb, "-");
		
		if((line = readLine()) == null)
			if(emptyFirstLine)
				return null;
			else
				throw new MRecordParseException(getPosition(), "comment line expected");

		boolean emptySecondLine = (line.trim().length() == 0);
		
		appendVolDataLine(vb, line);
		appendLine(sb, "-");
		
		line = readLine();
		
		if(line == null || line.trim().length() == 0)
			if(emptyFirstLine && emptySecondLine)
				return null;
			else
				throw new MRecordParseException(getPosition(), "number of atoms and origo coordinates expected");
		
		splitter = new LineSplitter(line);
		int nval = splitter.getInteger();
		int na = Math.abs(nval);
		// The molecule block gets the absolute atom count with zero origin; the real origin, which
		// is the rest of the line after the count, goes to the volumetric text. Example: "  -3
		// 0.0 1.0 2.0" gives "3\t0.0\t0.0\t0.0" here and "  0.0 1.0 2.0" below.
		appendLine(sb, "" + na + "\t0.0\t0.0\t0.0");

		appendVolDataLine(vb, splitter.getRemainder());
		
		int gridCount = 1;
		
		// for each axis
		for(int i = 0; i < 3; i++)
		{
			if((line = readLine()) == null)
				throw new MRecordParseException(getPosition(), "axis line expected");
			
			splitter = new LineSplitter(line);
			// The product of the three grid sizes gives the number of grid points to read. Large
			// grids can overflow int.
			gridCount *= Math.abs(splitter.getInteger());
			
			appendVolDataLine(vb, line);
			// A zero placeholder stands in for each axis line in the molecule block.
			appendLine(sb, "0\t0.0\t0.0\t0.0");
		}
		
		// append atoms
		appendLines(sb, na, "atom");

		// a negative atom count means an orbital-index line follows and each point holds one value per orbital;
		// the index line is read past, not kept in the volumetric text, which holds grid values only
		if(nval < 0)
		{
			if((line = readLine()) == null)
				throw new MRecordParseException(getPosition(), "orbital line expected");
			splitter = new LineSplitter(line);
			int nmo = Math.abs(splitter.getInteger());
			gridCount *= nmo;
			// Any orbital indices that do not fit on the count line are read from the following
			// lines and discarded. Example: nmo 12 with 10 indices after it leaves 2, so one more
			// line is consumed.
			appendGridLines(null, nmo - (new StringTokenizer(splitter.getRemainder(), " \t\r\n")).countTokens());
		}

		// append remaining lines with volumetric data
		appendGridLines(vb, gridCount);
		
		MPropertyContainer pc = null;
		
		if(vb != null)
		{
			pc = new MPropertyContainer();
			// The property is built only when volumetric text was collected, so pc stays null when
			// skipping or with "M".
			pc.set(VDATA_PROPKEY, MPropHandler.createScalar("VolumetricData", vb.toString(), this.pmon));
		}

		return endMolecule(((sb != null) ? sb.toString() : null), pc, startpos, lineno);
	}
	
	private void appendLines(StringBuffer sb, int count, String type) throws MRecordParseException, IOException
	{
		for(int i = 0; i < count; i++)
		{
			String line;
			if((line = readLine()) == null)
				throw new MRecordParseException(getPosition(), type + " line expected");
			appendLine(sb, line);
		}
	}
	
	private void appendGridLines(StringBuffer vb, int count) throws MRecordParseException, IOException
	{
		String line;
		
		while(count > 0)
		{
			if((line = readLine()) == null)
				throw new MRecordParseException(getPosition(), "premature and of file: grid line expected");
			
			appendVolDataLine(vb, line);
			// The count falls by the number of whitespace-separated tokens on each line, so any
			// line layout works. Reading stops once the count reaches zero or goes below it.
			count -= (new StringTokenizer(line, " \t\r\n")).countTokens();	
		}
	}
	
	private static void appendVolDataLine(StringBuffer vb, String line)
	{
		if(vb != null)
		{
			vb.append(line);
			vb.append('\n');
		}
	}
	
	/**
	 * The class is an inner class so that its errors can report the reader's current position.
	 */
	private class LineSplitter
	{
		private int integer = 0;
		private String remainder = null;
		
		LineSplitter(String line) throws MRecordParseException
		{
			int len = line.length();
			int i = -1;
			while(++i < len && Character.isWhitespace(line.charAt(i)))
				; // skip whitespace
			// The input cannot be a line that is blank or all whitespace, since there is no
			// integer to parse.
			if(i == len)
				throw new MRecordParseException(getPosition(), line + ": integer expected");
			int j = i;
			while(++j < len && !Character.isWhitespace(line.charAt(j)))
				; // skip another word
			// i<=j<=len
			// i to j-1 is a word
			try
			{
				integer = Integer.parseInt(line.substring(i, j));
			}
			catch(NumberFormatException e)
			{
				throw new MRecordParseException(getPosition(), line + ": integer expected");
			}
			
			// The remainder starts right after the integer and keeps its leading whitespace.
			remainder = line.substring(j);
		}
		
		int getInteger() { return integer; }
		
		String getRemainder() { return remainder; }
	}
}
