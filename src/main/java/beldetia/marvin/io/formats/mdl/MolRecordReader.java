/*
 * Splits an MDL-style text stream into records, one molecule, reaction or R-group file per call,
 * and can also skip a record without keeping its text. nextRecord looks at the first line, pushes
 * it back and hands control to readMol0, readRxnV2, readRxnV3 or readRgfV2. Those use readHeader,
 * readCtab, readPropertiesBlockV2 and readBlocksV3 to copy each line into one shared StringBuffer.
 * The readers share currentLine and currentColumn: readLine sets them, atoiV2 parses fixed-width
 * counts from them, and several steps rely on the line an earlier step left there. SDF data fields
 * after a structure are gathered by tryReadingSDFProps, and format flags set along the way feed
 * getRecognizedFormat.
 */
package beldetia.marvin.io.formats.mdl;

import beldetia.marvin.io.MRecord;
import beldetia.marvin.io.MRecordParseException;
import beldetia.marvin.io.formats.AbstractMRecordReader;
import beldetia.struc.MPropertyContainer;

import java.io.IOException;
import java.io.InputStream;

/**
 * (Mol, Rxnfile, RGfile, SDfile, RDfile) record reader.
 */
public class MolRecordReader extends AbstractMRecordReader {
    /**
     * Saved and restored together with currentLine in readMol0 when its SDF look-ahead has to be
     * undone.
     */
    private String previousLine = null;
    /**
     * Last line returned by this class's readLine; many steps take from here the line an earlier
     * step stopped on, instead of reading a new one.
     */
    private String currentLine = null;
    /**
     * Column where atoiV2 starts its next fixed-width field; every readLine through this class
     * resets it to 0.
     */
    private int currentColumn;
    private boolean inputIsRgfV2 = false;
    private boolean inputIsRxn = false;
    private boolean inputIsSDF = false;
    /**
     * Set by each readCtab call: true when the table went on in V3000 form.
     */
    private boolean inputIsV3;
    /**
     * Set when an atom line is 10 or 14 characters long or a bond line is 5; no code in this class
     * clears it, so it stays on for later records.
     */
    private boolean inputIsCompressed = false;

    /**
     * Constructor.
     */
    public MolRecordReader(InputStream istr, String opts)
            throws IOException {
        super(istr, opts);
        // The stream's format string presets the reaction and SDF flags, so getRecognizedFormat
        // has an answer before any record is read.
        String fmt = getMolInputStream().getFormat();
        if (fmt != null) {
            inputIsRxn = fmt.startsWith("rxn");
            inputIsSDF = fmt.startsWith("sdf") || fmt.equals("cssdf");
        }
    }


    // ------------------------ MRecordReader methods --------------------------


    public MRecord nextRecord() throws MRecordParseException, IOException {
        return nextRecord(false);
    }

    /**
     * The same parser runs in skip mode: no text or properties are kept, but the stream still
     * moves past one whole record.
     */
    public MRecord skipRecord() throws MRecordParseException, IOException {
        return nextRecord(true);
    }

    private MRecord nextRecord(boolean skip) throws MRecordParseException, IOException {
        StringBuffer sb = skip ? null : new StringBuffer();
        // Position and line count are taken before the first line is read, so the record spans
        // from its first line.
        long startpos = getFilePointer();
        int lineno = getLineCount();
        String l = readLine();
        if (l == null) {
            return null;
        }
        // These three flags describe only the current record, and whichever reader handles it sets
        // them again; inputIsV3 and inputIsCompressed are not reset here.
        inputIsRgfV2 = false;
        inputIsRxn = false;
        inputIsSDF = false;
        MPropertyContainer props = skip ? null : new MPropertyContainer();
        boolean okay;
        String moleculeName = "";
        if (l.startsWith("$RXN")) {
            // The line is pushed back so each sub-reader sees the record from its first line.
            putBackLine();
            inputIsRxn = true;
            if (l.startsWith("$RXN V3000")) {
                okay = readRxnV3(sb);
            } else {
                okay = readRxnV2(sb);
                if (okay && currentLine != null) { // not, when there are no SDF props. :-(
                    // readRxnV2 stops with the line after its last component in currentLine;
                    // putting it back lets tryReadingSDFProps read it again as a possible SDF
                    // field or separator.
                    putBackLine(); // $MOL
                } // of non-null currentLine
            } // of else
            if (okay) {
                tryReadingSDFProps(props, sb);
            } // of okay
        } else if (l.startsWith("$MDL ")) {
            putBackLine();
            inputIsRgfV2 = true;
            okay = readRgfV2(sb, props, true);
        } else if (l.startsWith(">  <")) {
            // RDf record without molfile
            if (sb != null) {
                // An RDfile record that starts directly with a data field gets an empty V2000
                // molfile block (zero counts, then M  END) in front, so its text still holds a
                // structure.
                sb.append("\n  Marvin  10020809352D\n\n  0  0  0  0  0  0            999 V2000\nM  END\n");
            }
            putBackLine();
            okay = tryReadingSDFProps(props, sb);
        } else {
            // Name line
            moleculeName = l;
            // Any other first line is taken as the name line of a plain molfile.
            putBackLine();
            okay = readMol0(sb, props);
        }
        // A false result from a sub-reader, such as end of input inside the header, gives null,
        // the same as end of input.
        if (okay) {
            return endMolecule(sb != null ? sb.toString() : null, props, startpos, lineno, moleculeName);
        } else {
            return null;
        }
    }

    public String getRecognizedFormat() {
        String s;
        // SDF wins over RGfile and RGfile over reaction, so an SD file of reactions reports "sdf";
        // a compressed V3000 SD record gives "cssdf:V3".
        if (inputIsSDF) {
            s = inputIsV3 ? "sdf:V3" : "sdf";
        } else if (inputIsRgfV2) {
            s = "rgf";
        } else if (inputIsRxn) {
            s = inputIsV3 ? "rxn:V3" : "rxn";
        } else {
            s = inputIsV3 ? "mol:V3" : "mol";
        }
        return inputIsCompressed ? "cs" + s : s;
    }


    // -------------------------------------------------------------------------


    private MRecord endMolecule(String text, MPropertyContainer pc,
            long startpos, int lineno, String moleculeName) {
        boolean skip = text == null;
        // endRecord from the base class is told whether the record was skipped and supplies the
        // int map stored in the MRecord; the end position is read after that call.
        int [] map = endRecord(skip);
        long endpos = getFilePointer();
        return new MRecord(startpos, endpos, lineno, text, pc, map, 0, moleculeName);
    }

    /**
     * Reads a line and remembers it as the current line.
     */
    @Override
    protected String readLine() throws IOException {
        String l = super.readLine();
        // Fixed-width counts are parsed from column 0 of each new line, so the column is reset
        // whenever a line is read.
        currentColumn = 0;
        this.currentLine = l;
        return l;
    }

    /**
     * Forget current line.
     */
    @Override
    protected void putBackLine() throws IOException {
        super.putBackLine();
        this.previousLine = null;
        this.currentLine = previousLine;
    }

    private boolean readMol0(StringBuffer sb, MPropertyContainer props)
            throws MRecordParseException, IOException {
        // First three lines
        Object[] hinfo = readHeader(sb);
        // readHeader returns null when the input ends inside the three header lines.
        if (hinfo == null) {
            return false;
        }
        // readCtab returns -1 when the counts line is missing, 2 for a V2000 table and 3 when the
        // table went on into a V3000 CTAB block.
        int v = readCtab(sb, hinfo);
        if (v < 0) {
            return false;
        }
        if (v == 3) {
            // After the V3000 CTAB, any further BEGIN/END blocks are copied, and then the
            // structure must close with M  END or $MOL.
            currentLine = readBlocksV3(sb, currentLine);
            checkEnd(sb);
        } // of if(v==3) [V2000/V3000]
        if (currentLine == null) { // EOF reached
            return true;
        }
        putBackLine();
        // try SDF props
        if (getMolInputStream().markSupported()) {
            // The line state is cached because the look-ahead below reads through readLine, which
            // overwrites it.
            String currLineCache = currentLine;
            String prevLineCache = previousLine;
            int currColCache = currentColumn;
            // The mark lets the blank-line scan be undone; the 255 limit bounds how far ahead it
            // may read before reset.
            getMolInputStream().mark(255);
            String line;
            for (line = readLine(); line != null && line.trim().equals("");  line = readLine()) {
                ;
            } // of for(skipping empty lines)
            // Blank lines are used up only if they lead to an SDF separator, a data header or end
            // of input; otherwise the stream and line state return to the mark, so the blank lines
            // stay for tryReadingSDFProps.
            if (line == null || line.startsWith("$$$$") || isSDFHeader(line)) {
                putBackLine();
            } else {
                getMolInputStream().reset();
                currentLine = currLineCache;
                previousLine = prevLineCache;
                currentColumn = currColCache;
            } // of else
        }
        // The result is ignored, since a molfile with no SDF data is still a valid record.
        tryReadingSDFProps(props, sb);
        return true;
    }

    private boolean readRxnV2(StringBuffer sb)
            throws MRecordParseException, IOException {
        // $RXN <reg-no><id>\n <program stamp line>\n <comment>\n
        String [] lines = new String[3];
        // The record's first line, pushed back by nextRecord, is read again here as lines[0].
        for (int i = 0; i < 3; ++i) {
            String s = readLine();
            lines[i] = s;
            if (s == null) {
                return false;
            }
        } // of for(3 lines)
        if (!lines[0].startsWith("$RXN")) {
            return false;
        }
        for (int i = 0; i < lines.length; ++i) {
            appendLine(sb, lines[i]);
        } // of for(3 lines)
        // A fourth line is copied without any check before the counts line.
        String commentLine = readLine();
        appendLine(sb, commentLine);

        int nr, np, na;
        try {
            String l = readLine(); // number of reactants and products
            // Counts line example: "  2  1" gives nr=2 and np=1, and na=0 because atoiV2 returns 0
            // when the line is too short for the field.
            currentColumn = 0;
            nr = atoiV2(3);
            np = atoiV2(3);
            na = atoiV2(3);
            appendLine(sb, l);
        } catch (NumberFormatException ex) {
            throw new MRecordParseException(getPosition(), "Invalid counts line");
        } // of catch(number format exception)
        if (na < 0) {
            na = 0; // agents may not be listed
        }
        int m = nr + np;
        int n = m + na;
        String l = null;
        int format = 0;
        // Each of the n components must be a $MOL line followed by a header and a connection
        // table; a short or malformed one throws instead of returning false.
        for (int i = 0 ;i < n; ++i) {
            // readCtab's property scan stops on a $MOL line and leaves it in currentLine, so for
            // later components that line is reused instead of reading past it.
            if ((l = currentLine) != null && l.startsWith("$MOL")) {
                appendLine(sb, l);
            } else {
                l = readLine();
                if (l == null) {
                    throw new MRecordParseException(getPosition(),
                            "Unexpected end of Rxnfile before " +
                            (i < nr ? ("reactant " + (i + 1)) : ("product " + (i - nr + 1))));
                } else if (!l.startsWith("$MOL")) {
                    throw new MRecordParseException(getPosition(), "Unexpected line in Rxnfile ($MOL expected)");
                } // of else
                appendLine(sb, l);
            } // of reading $MOL line
            Object[] hinfo = readHeader(sb);
            if (hinfo == null) {
                throw new MRecordParseException(getPosition(), "Unexpected end of Rxnfile");
            }
            int v = readCtab(sb, hinfo);
            currentColumn = 0;
            if (v < 0) {
                throw new MRecordParseException(getPosition(), "Reactant or product in bad format");
            }
        } // of for(reactants + products + agents)
        return true;
    }

    private boolean readRxnV3(StringBuffer sb)
            throws MRecordParseException, IOException {
        // Read first 3 lines
        String [] lines = new String[3];
        for (int i = 0; i < 3; ++i) {
            // These lines go through the base reader directly, so currentLine still holds what
            // nextRecord left there.
            String s = super.readLine();
            lines[i] = s;
            if (s == null) {
                return false;
            }
        } // of for(3 lines)
        if (!lines[0].startsWith("$RXN V3000")) {
            return false;
        }
        for (int i = 0; i < lines.length; ++i) {
            appendLine(sb, lines[i]);
        } // of for(3 lines)
        // Comment line
        String commentLine = readLine();
        appendLine(sb, commentLine);
        // Counts line
        String l = readLine();
        if (l == null || !l.startsWith("M  V30 COUNTS ")) {
            throw new MRecordParseException(getPosition(), "COUNTS line expected");
        }
        appendLine(sb, l);
        // Read the BEGIN/END blocks
        l = readLine();
        // readBlocksV3 returns the first line after the last BEGIN/END block; null means the file
        // ended before M  END.
        l = readBlocksV3(sb, l);
        if (l == null) {
            throw new MRecordParseException(getPosition(), "Unexpected end of file");
        }
        checkEnd(sb);
        l = currentLine;
        if (l != null) {
            // Pushing back the line after M  END lets tryReadingSDFProps see it.
            putBackLine();
        } // of if (non-null current line)
        return true;
    }

    private String readBlocksV3(StringBuffer sb, String l) throws MRecordParseException, IOException {
        // Read blocks
        while (l != null && l.startsWith("M  V30 BEGIN ")) {
            appendLine(sb, l);
            // "M  V30 BEGIN " is 13 characters, so the block name is the first word after it: "M
            // V30 BEGIN RGROUP 1" gives RGROUP, closed by a line starting "M  V30 END RGROUP".
            String what = l.substring(13).trim();
            int k = what.indexOf(' ');
            if (k > 0) {
                what = what.substring(0, k);
            }
            // (BEGIN xyz) is terminated by (END xyz)
            String end = "M  V30 END " + what;
            // Read block
            do {
                l = readLine();
                if (l != null) {
                    appendLine(sb, l);
                }
            } while (l != null && !l.startsWith(end));
            if (l == null) {
                throw new MRecordParseException(getPosition(), "Premature end of V3 file in " + what + "block");
            }
            // The line after each END line is tested for another BEGIN; the first line that is not
            // one is returned.
            l = readLine();
        } // of while(Begin block lines)
        return l;
    }

    /**
     * The RGfile layout checked here is $MDL, $MOL, $HDR, three header lines, $END HDR, $CTAB, the
     * root structure (a molfile or a $RXN reaction), $END CTAB, then any number of $RGP groups,
     * and finally $END MOL. Each group is one line after $RGP, then $CTAB...$END CTAB members,
     * closed by $END RGP.
     */
    private boolean readRgfV2(StringBuffer sb, MPropertyContainer props, boolean trySDF)
            throws MRecordParseException, IOException {
        String [] lines = new String[3];
        for (int i = 0; i < 3; ++i) {
            String s = super.readLine();
            lines[i] = s;
            if (s == null) {
                return false;
            }
        } // of for(3 lines)
        if (!lines[0].startsWith("$MDL ")) {
            return false;
        }
        if (!lines[1].equals("$MOL") || !lines[2].equals("$HDR")) {
            throw new IOException("Not in MDL RGfile format");
        }
        // Copy lines
        for (int i = 0; i < lines.length; ++i) {
            appendLine(sb, lines[i]);
        } // of for(3 lines)
        Object hinfo[] = readHeader(sb);

        // Read/copy lines
        for (int i = 0; i < 2; ++i) {
            lines[i] = super.readLine();
            if (lines[i] == null) {
                throw new MRecordParseException(getPosition(), "Unexpected end of RGfile");
            }
            appendLine(sb, lines[i]);
        } // of for(2 lines)
        if (!lines[0].equals("$END HDR") || !lines[1].equals("$CTAB")) {
            throw new MRecordParseException(getPosition(), "Bad RGfile");
        }
        // The first line after $CTAB is peeked and pushed back, so readRxnV2 or readCtab starts
        // from it.
        String l = readLine();
        putBackLine();
        if (l.equals("$RXN")) {
            readRxnV2(sb);
            // Copy the M  LOG lines after the embedded reaction
            while ((l = currentLine) != null) {
                appendLine(sb, l);
                if (!l.startsWith("M  LOG")) {
                    break;
                }
                l = readLine();
            }
            if (l == null) {
                throw new MRecordParseException(getPosition(), "Unexpected end of RGfile after the root structure (a reaction)");
            }
        } else {
            if (readCtab(sb, hinfo) < 0) {
                throw new MRecordParseException(getPosition(), "Root structure in bad format");
            }
            if ((l = currentLine) == null) {
                throw new MRecordParseException(getPosition(), "Unexpected end of RGfile after the root structure");
            }
            appendLine(sb, l);
        }
        if (!l.equals("$END CTAB")) {
            throw new MRecordParseException(getPosition(), "Bad RGfile");
        }
        // R-group structures
        for ( l = super.readLine(); l != null && l.equals("$RGP"); l = super.readLine()) {
            appendLine(sb, l);
            l = super.readLine();
            if (l == null) {
                throw new MRecordParseException(getPosition(), "Unexpected end of RGfile");
            }
            appendLine(sb, l);
            for ( l = super.readLine(); l != null && l.equals("$CTAB"); l = super.readLine()) {
                appendLine(sb, l);
                if (readCtab(sb, hinfo) < 0) {
                    throw new MRecordParseException(getPosition(), "Rgroup in bad format");
                }
                if ((l = currentLine) != null && !l.equals("$END CTAB")) {
                    throw new MRecordParseException(getPosition(), "Bad RGfile");
                }
                appendLine(sb, l);
            } // of for($CTAB ...)
            if (l == null) {
                throw new MRecordParseException(getPosition(), "Unexpected end of RGfile");
            } else if (!l.equals("$END RGP")) {
                throw new MRecordParseException(getPosition(), "Bad RGfile");
            }
            appendLine(sb, l);
        } // of for($RGP ...)
        // Without a closing $END MOL the record ends here, and no SDF fields are read.
        if (!(l != null && l.equals("$END MOL"))) {
            return true;
        }
        appendLine(sb, l);
        // trySDF chooses between reading SDF fields and skipping one separator line; nextRecord
        // always passes true.
        if (trySDF) {
            tryReadingSDFProps(props, sb);
        } else {
            readLine(); // skip separator
        } // of else
        return true;
    }

    /**
     * Returns true when the next line is an SDF data header or $$$$, which also marks the input as
     * SDF; an empty line or any other line is put back and false is returned.
     */
    boolean tryReadingSDFProps(MPropertyContainer props, StringBuffer sourceStore)
            throws MRecordParseException, IOException
    {
        boolean issdf = false;
        String l = readLine();
        if (l != null) {
            if (l.length() == 0) {
                // empty line at the end of the record
                putBackLine();
            } else if (isSDFHeader(l)) {
                // Start reading property values...
                String fieldname = null;
                String fieldtype = null;
                StringBuffer sbuf = new StringBuffer();
                int dataoffset = 0; // no data read yet in the line block
                // Lines are read through the base reader, so currentLine stays on the first
                // header; the closing $$$$ is used up but not copied into sourceStore.
                for (; l != null && !l.startsWith("$$$$"); l = super.readLine()) {
                    if(sourceStore != null) {
                        sourceStore.append(l + "\n");
                    }
                    if (isSDFHeader(l)) {
                        // Each new header first stores the field before it. Data lines are joined
                        // with '\n', so a trailing blank line leaves one final '\n', which is cut:
                        // "1.5" followed by "" gives "1.5".
                        if (fieldname != null && props != null) {
                            int n = sbuf.length();
                            if (n > 0 && sbuf.charAt(n - 1) == '\n') {
                                sbuf.setLength(n - 1);
                            }
                            MDLRecordReaderUtil.setMProp(props, fieldname, fieldtype, sbuf.toString());
                        } // of if(non-null fieldname)
                        fieldname = null;
                        fieldtype = null;
                        dataoffset = 0;
                        sbuf.setLength(0);
                        // field name in angle brackets
                        if(l.indexOf('<') != -1) {
                            int i = l.indexOf('<') + 1;
                            if (i > 0) {
                                int j = l.indexOf('>', i);
                                if (j > i) {
                                    fieldname = l.substring(i, j);
                                }
                            }
                        } else {
                            // try DT
                            int i = l.indexOf("DT");
                            // A header without '<' uses the DT token up to the next space, so ">
                            // DT12 x" gives DT12.
                            if(i > 0) {
                                int j = l.indexOf(' ', i);
                                if (j < 0) {
                                    j = l.length();
                                }
                                if (j > i) {
                                    fieldname = l.substring(i,j);
                                }
                            }
                        }
                        // fetch type
                        if (l.indexOf('[') != -1) {
                            int i = l.indexOf('[') + 1;
                            int j = l.indexOf(']', i);
                            if (j > i) {
                                fieldtype = l.substring(i, j);
                            }
                        }
                    } else { // data line
                        // Lines of one field are joined with '\n' between them, not after the last
                        // one.
                        if (dataoffset > 0) {
                            sbuf.append('\n');
                        }
                        sbuf.append(l);
                        dataoffset++;
                    } // of else
                } // of for(remaining lines)
                // The last field, ended by $$$$ or end of input, is stored after the loop in the
                // same way.
                if (props != null) {
                    if (fieldname != null) {
                        int len = sbuf.length();
                        if (len > 0 && sbuf.charAt(len - 1) == '\n') {
                            sbuf.setLength(len - 1);
                        }
                    } // of if (non-null fieldname)
                    MDLRecordReaderUtil.setMProp(props, fieldname, fieldtype, sbuf.toString());
                } // of if(non-null props)
                issdf = true;
            } else if (l.startsWith("$$$$")) {
                issdf = true;
            } else {
                // The base putBackLine is used here, so currentLine still holds this line.
                super.putBackLine();
            } // of else
            if(issdf) {
                inputIsSDF = true;
            } // of if(issdf)
        } // of if (l != null)
        return issdf;
    }

    /**
     * Reads the three molfile header lines. hinfo is filled only when text is kept: [0] and [2]
     * hold the first and third lines, and [1] holds the dimension digit. In skip mode the lines
     * are read but neither stored nor copied.
     */
    private Object[] readHeader(StringBuffer sb) throws IOException {
        Object[] hinfo = new Object[3];
        for (int i = 0; i < 3; i++) {
            String s = readLine();
            if (s == null) {
                return null;
            }

            if (sb != null) {
                if (i == 0 || i == 2) {
                    hinfo[i] = s;
                } else if (i == 1 && s.length() >= 22 && s.charAt(21) == 'D') {
                    // The digit at index 20 is taken only when index 21 is 'D': a '3' there gives
                    // 3, and a '5' gives -1.
                    int dim = s.charAt(20) - '0';
                    if (dim > 3) {
                        dim = -1;
                    }
                    hinfo[1] = new Integer(dim);
                }
                appendLine(sb, s);
            }
        } // of for(3 lines)
        return hinfo;
    }

    private int readCtab(StringBuffer sb, Object[] hinfo)
            throws MRecordParseException, IOException {
        String l = null;
        int na, nb, nl;
        l = readLine();
        if (l == null) {
            return -1;
        }
        appendLine(sb, l);
        // The first three 3-character columns give the counts of atom lines, bond lines and
        // further lines: "  5  4  0" reads 5 atom lines, 4 bond lines and no others.
        try {
            na = atoiV2(3);
            nb = atoiV2(3);
            nl = atoiV2(3);
        } catch (NumberFormatException ex) {
            throw new MRecordParseException(getPosition(), "Invalid counts line");
        } // of catch(number format exception)
        if (na == 0 && nb != 0) {
            throw new MRecordParseException(getPosition(), "Molfile contains bonds but no atoms");
        }
        if (sb != null) {
            for (int i = 0; i < na; i++) {
                l = readLine();
                if (l == null) {
                    throw new MRecordParseException(getPosition(), "Premature end of cfile in CTAB");
                } else {
                    // An atom line of exactly 10 or 14 characters, or a bond line of exactly 5,
                    // marks the input as compressed for getRecognizedFormat.
                    int len = l.length();
                    // this is for reading the compressed format
                    if (len == 10 || len == 14) {
                        inputIsCompressed = true;
                    }
                }
                appendLine(sb, l);
            } // of for(Atom lines)
            for (int i = 0; i < nb; i++) {
                l = readLine();
                if (l == null) {
                    throw new MRecordParseException(getPosition(), "Premature end of cfile in CTAB");
                } else {
                    int len = l.length();
                    // this is for reading the compressed format
                    if (len == 5) {
                        inputIsCompressed = true;
                    }
                }
                appendLine(sb, l);
            } // of for(Bond lines)
            for (int i = 0; i < nl; i++) {
                l = readLine();
                if (l == null) {
                    throw new MRecordParseException(getPosition(), "Premature end of cfile in CTAB");
                }
                appendLine(sb, l);
            } // of for(remaining counted lines)
        } else { // of if, else character-level skipping of reads
            // In skip mode the counted lines are passed over with skipLine, and their lengths are
            // not checked.
            int n = na + nb + nl;
            for (int i = 0; i < n; ++i) {
                if (!skipLine()) {
                    throw new MRecordParseException(getPosition(), "Premature end of cfile in CTAB");
                }
            } // of for(..lines)
        } // of else
        // The lines after the counted block decide the version: readPropertiesBlockV2 returns 3
        // when it meets "M  V30 BEGIN CTAB".
        int v = readPropertiesBlockV2(sb);
        if (v == 3) {
            readCtabV3(sb);
            // The next line is read so that currentLine holds the line after M  V30 END CTAB for
            // readBlocksV3.
            readLine(); // end CTAB
            inputIsV3 = true;
            return 3;
        } else {
            inputIsV3 = false;
            return 2;
        } // of else
    }

    private void readCtabV3(StringBuffer sb) throws MRecordParseException, IOException {
        // Starts from the BEGIN CTAB line that readPropertiesBlockV2 left in currentLine.
        String line = currentLine;
        appendLine(sb, line);
        line = readLine();
        if (!line.startsWith("M  V30 COUNTS ")) {
            throw new MRecordParseException(getPosition(), "COUNTS line missing from V30 CTAB");
        }
        appendLine(sb, line);
        while (line != null && !line.startsWith("M  V30 END CTAB")) {
            line = readLine();
            if (line == null) {
                throw new IOException("Premature end of file");
            }
            appendLine(sb, line);
        } // of while(~EOF)
    }

    /**
     * After this method is called, there will be the first line
     * of the next record ($$$$, $MOL, $DTYPE) or one followed by
     * the next record in currentLine.
     */
    private int readPropertiesBlockV2(StringBuffer sb) throws IOException {
        if (readLine() == null) {
            return 2;
        }
        if (currentLine.equals("$$$$")) {
            return 2;
        }
        if (currentLine.startsWith("M  V30 BEGIN CTAB")) {
            return 3;
        }
        // V2000 property lines are copied until M  END, $$$$, a line starting with '>', $MOL,
        // $DTYPE or end of input; lines shorter than six characters are copied without any check.
        while (!currentLine.startsWith("$MOL") && !currentLine.startsWith("$DTYPE ")) {
            if (currentLine.length() < 6) {
                appendLine(sb, currentLine);
            } else {
                String s = currentLine.substring(0, 6);
                if (s.startsWith(">") || s.startsWith("$$$$")) {
                    return 2;
                }
                // Only the first six characters are copied. One more line is then read, and a
                // following $RXN is pushed back so the caller reads it again.
                if (s.equals("M  END")) {
                    appendLine(sb, s);
                    String l = readLine();
                    if(l != null && l.startsWith("$RXN")) {
                        putBackLine();
                    }
                    return 2;
                }
                appendLine(sb, currentLine);
            }
            // skip all M or A lines and go to beginning of next ctab, sdfile property, end of record, beginning of new molecule, or EOF
            if(readLine() == null) {
                return 2;
            }
        } // of while: non-EOR blocks
        return 2;
    }

    private void checkEnd(StringBuffer sb) throws MRecordParseException, IOException {
        String line = currentLine;
        if (line != null) {
            // Either line is copied and one more is read, so currentLine moves past it; end of
            // input is accepted without error.
            if (line.startsWith("M  END") || line.startsWith("$MOL")) {
                appendLine(sb, line);
                readLine();
            } else {
                throw new MRecordParseException(getPosition(), "Molfile does not end with M  END");
            } // of else
        } // of if (more data in file)
    }

    /**
     * Parses a fixed-width integer (with leading and trailing spaces allowed).
     * Increases the field pointer.
     *
     * @param w    field width
     */
    private int atoiV2(int w) {
        // Returns 0 when the line is too short for the field or the field is blank; otherwise it
        // moves currentColumn past the field and parses the trimmed text, so "  7" gives 7 and a
        // non-numeric field throws NumberFormatException.
        int i = currentColumn;
        if (currentLine.length() < i + w) {
            return 0;
        }
        boolean spaceonly = true;
        for (int j = 0; j < w && spaceonly; ++j) {
            if (currentLine.charAt(i + j) != ' ') {
                spaceonly = false;
            }
        }
        if (spaceonly) {
            return 0;
        }
        String s = currentLine;
        currentColumn = i + w;
        return Integer.parseInt(s.substring(i, i + w).trim());
    }

    /**
     * Moves the field pointer on V3000 files to the next non-space
     * character. Returns false if the field pointer is already past
     * the end of the line.
     */
    private boolean goToWordStartV3() {
        String s = currentLine;
        int i = currentColumn;
        if (i >= s.length()) {
            return false;
        }
        char c = s.charAt(i);
        for (; (c == ' ' || c == '\t') && i < s.length() - 1; ++i, c = s.charAt(i)) {
        }
        currentColumn = i;
        return i < s.length();
    }

    /**
     * "> <MP> (1)" is a header, "> <<x>" is not because a second '<' comes before any '>', and ">
     * DT5" is a header with no '<'; any line not starting with '>' is not one.
     */
    private static boolean isSDFHeader(String l) {
        if (l.startsWith(">")) {
            if (l.indexOf('<') != -1) {
                l = l.substring(l.indexOf('<')).trim();
                if (l.length() != 0 && l.charAt(0) == '<') {
                    for (int i = 1; i < l.length(); i++) {
                        char c = l.charAt(i);
                        if (c == '<') {
                            return false;
                        }
                        if (c == '>') {
                            return true;
                        }
                    } // of for(interior characters)
                } // of if(property field block header)
            } else if (l.indexOf("DT") != -1) {
                return true;
            }
        } // of if(field value separator)
        return false;
    }
} // class MolRecordReader
