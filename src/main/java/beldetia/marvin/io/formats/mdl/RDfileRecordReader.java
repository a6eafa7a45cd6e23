package beldetia.marvin.io.formats.mdl;

import beldetia.formats.MolFormatException;
import beldetia.marvin.io.MRecord;
import beldetia.marvin.io.MRecordParseException;
import beldetia.marvin.io.formats.AbstractMRecordReader;
import beldetia.struc.MProp;
import beldetia.struc.MPropertyContainer;
import beldetia.struc.prop.MMoleculeStringProp;
import beldetia.struc.prop.MStringProp;

import java.io.IOException;
import java.io.InputStream;

/**
 * RDfile record reader.
 *
 */
public class RDfileRecordReader extends AbstractMRecordReader {

    private String header;

    /**
     * @param istr the stream to read from.
     *
     * @throws IOException if an I/O error occurs.
     * @throws MolFormatException if istr does not start with a $RDFILE line.
     */
    public RDfileRecordReader(InputStream istr, String opts)
        throws IOException {
        super(istr, opts);
        StringBuffer headerBuilder = new StringBuffer();

        String line = readLine();
        // The trailing space is part of the required tag, so the version starts at index 8.
        if (line != null && line.startsWith("$RDFILE ")) {
            String version = line.substring(8);
            if (!version.startsWith("1")) {
                throw new MolFormatException("Only version 1 RDfiles can be imported");
            }
            headerBuilder.append(line);
            headerBuilder.append('\n');
            line = readLine();
            // The header is only stored when both the $RDFILE and $DATM lines are present.
            if (line != null && line.startsWith("$DATM ")) {
                headerBuilder.append(line);
                headerBuilder.append('\n');
                header = headerBuilder.toString();
            } else {
                throw new MolFormatException("invalid RDfile date line: \""
                                             + (line == null ? "" : abbreviateString(line, 32))
                                             + "\"");
            }

        } else {
            throw new MolFormatException("RDfile does not start with a "
                                         + " valid $RDFILE line");
        }
    }

    /**
     * Reads the next MRecord.
     *
     *
     * @return the next MRecord, or null if there are no more records.
     *
     * @throws MRecordParseException if an invalid line is encountered.
     * @throws IOException if an I/O error occurs.
     */
    public MRecord nextRecord()
        throws MRecordParseException, IOException {
        return nextRecord(false);
    }

    /**
     * Works like nextRecord, except that the record text and its
     * properties are not kept.
     *
     * @return the next MRecord, or null if there are no more records.
     *
     * @throws MRecordParseException if an invalid line is encountered.
     * @throws IOException if an I/O error occurs.
     */
    public MRecord skipRecord()
        throws MRecordParseException, IOException {
        return nextRecord(true);
    }

    /**
     * Private method which does the actual work of nextRecord and
     * skipRecord.
     *
     *
     * @return the next MRecord, or null if there are no more records.
     *
     * @throws MRecordParseException if an invalid line is encountered.
     * @throws IOException if an I/O error occurs.
     */
    private MRecord nextRecord(boolean skip)
        throws MRecordParseException, IOException {
        String moleculeName = "";
        boolean nameRead = false;
        long startpos = getFilePointer();
        int lineno = getLineCount();

        // first line: $MFMT, $RFMT or a registry number line
        String line = readLine();
        if (null == line) {
            return null;
        } else if (!isValidStartingLine(line)) {
            throw new MRecordParseException(getPosition(), "invalid record starting line: \""
                    + abbreviateString(line, 32) + "\"");

        }

        // In skip mode no text is collected, and endMolecule recognises skipping by the null text.
        StringBuffer recordBuilder = skip  ? null : new StringBuffer();
        int lineCount = 0;
        int descflags = 0;

        // Flag bit 1 marks a record that begins with a registry number line rather than $MFMT or
        // $RFMT.
        if (isRegnoLine(line)) {
            // record starts with a registry number line
            descflags |= 1;
        }

        // sets prop regno if present
        MPropertyContainer props = null;
        if (isValidStartingLine(line)) {
            props = readRegistryNumberAndCreatePropertyContainer(line);
        }

        appendLine(recordBuilder, line);
        lineCount++;

        while ((line = readLine()) != null) {

            if (line.startsWith("$DTYPE ")) {

                if (null == props) {
                    props = new MPropertyContainer();
                }
                // The property block reads past the record, so the first line it cannot handle
                // belongs to the next record and is pushed back.
                line = readRDFProps(line, props);
                if (null != line) {
                    putBackLine();
                }

                return endMolecule(recordBuilder != null ? recordBuilder.toString() : null,
                        props,
                        startpos,
                        lineno,
                        descflags,
                        moleculeName);
            } else if (isValidStartingLine(line)) {
                // A new starting line ends this record; it is pushed back so the next call begins
                // with it.
                putBackLine();
                return endMolecule(recordBuilder != null ? recordBuilder.toString() : null,
                        props,
                        startpos,
                        lineno,
                        descflags,
                        moleculeName);
            }

            /*  read molecule name */
            if (!nameRead) {
                moleculeName = line;
                nameRead = true;
            }

            appendLine(recordBuilder, line);
            lineCount++;
        }

        // Reached at end of input; a record with only its starting line still counts, since
        // lineCount includes that line.
        if (lineCount != 0) {
            return endMolecule(recordBuilder != null ? recordBuilder.toString() : null,
                    props,
                    startpos,
                    lineno,
                    descflags,
                    moleculeName);
        } else {
            return null;
        }
    }


    private MPropertyContainer readRegistryNumberAndCreatePropertyContainer(String line) {

        MPropertyContainer props = null;

        String regno = null;
        regno = readRegistryNumber(line);
        if (regno != null) {
            props = new MPropertyContainer();
            MProp prop = new MStringProp(regno);
            props.set("$REGNO",
                      prop);
        }

        return props;

    }


    /*
     * Builds the registry number from a $RIREG, $REREG, $MIREG or $MEREG
     * tag: the two letters after '$' followed by the number.
     */
    private String readRegistryNumber(String line) {
        String regno = null;
        if (line.contains("$RIREG") || line.contains("$REREG")) {
            String part = line.contains("$RIREG") ? line.substring(line.indexOf("$RIREG")) : line.substring(line.indexOf("$REREG"));
            // For example "$MIREG 123" gives "MI123": characters 1-2 are the tag letters and
            // everything after the six-character tag is the number.
            regno = part.substring(1, 3) + part.substring(6).trim();
        }
        // Checked after the reaction tags, so a line holding both kinds yields the molecule
        // registry number.
        if (line.contains("$MIREG") || line.contains("$MEREG")) {
            String part = line.contains("$MIREG") ? line.substring(line.indexOf("$MIREG")) : line.substring(line.indexOf("$MEREG"));
            regno = part.substring(1, 3) + part.substring(6).trim();
        }
        return regno;
    }

    public String getHeaderAsString() {
        return header;
    }

    private static boolean isValidStartingLine(String line) {
        return line.startsWith("$MFMT") || line.startsWith("$RFMT") || isRegnoLine(line);
    }

    private static boolean isRegnoLine(String line) {
        return line.startsWith("$MIREG") || line.startsWith("$MEREG") || line.startsWith("$RIREG") || line.startsWith("$REREG");
    }

    private MRecord endMolecule(String molText,
                                MPropertyContainer container,
                                long startpos,
                                int lineno,
                                int descflags,
                                String moleculeName) {
        // Skipped records get no property container unless one was already built; read records
        // always get one.
        boolean skip = molText == null;
        int[] map = endRecord(skip);
        if (container == null && !skip) {
            container = new MPropertyContainer();
        }
        long endpos = getFilePointer();
        return new MRecord(startpos,
                           endpos,
                           lineno,
                           molText,
                           container,
                           map,
                           descflags, moleculeName);
    }

    /**
     * @return the last line which can't be handled (which belongs to
     * the next record) or null indicates that the data ended
     * successfully
     */
    private String readRDFProps(String line, MPropertyContainer props)
        throws IOException {
        // An empty first line is tolerated only when a $DTYPE line follows; otherwise it is pushed
        // back and the empty string ends the loop at once, as it is not a data header.
        if (null != line && line.equals("")) {
            /* if it does not start with $DTYPE, then put it back */
            line = readLine();
            if (null != line && !line.startsWith("$DTYPE ")) {
                putBackLine();
                line = "";
            }
        }

        while (null != line) {
            if (!line.startsWith("$DTYPE ")) {
                return line; // not a data header, so it must belong to the next record
            }
            String fieldname;
            // Consecutive $DTYPE lines without a $DATUM keep only the last field name.
            do {
                fieldname = line.substring(7).trim();
                line = readLine();
            }
            while (null != line && line.startsWith("$DTYPE "));
            if (null == line) {
                return null;
            } else if (!line.startsWith("$DATUM ")) {
                putBackLine();
                return null;
            }
            String value = line.substring(7).trim();
            // An 81-character $DATUM line ending in '+' means the value continues on the next line
            // without a line break; the '+' is dropped and the next line is joined directly.
            boolean undocPlusCont = line.length() == 81 && line.endsWith("+");
            boolean molprop = value.startsWith("$MFMT")
                    || value.startsWith("$RFMT");
            String molPropRegno = null;
            // Only molecule values tagged with an internal registry number carry a regno into the
            // molecule property; external registry tags are not read here.
            if (value.startsWith("$MFMT $MIREG ") || value.startsWith("$RFMT $RIREG ")) {
                molPropRegno = readRegistryNumber(value);
            }
            if (!molprop && undocPlusCont) {
                value = value.substring(0, value.length() - 1);
            }
            StringBuffer sbuf = new StringBuffer((molprop ? ""
                            : value));
            line = readLine();
            int count = 0;
            // A value ends at the next $DTYPE, at the start of the next record, or at end of
            // input; these lines are left in "line" for the outer loop.
            while (line != null
                && !line.startsWith("$DTYPE ")
                && !line.startsWith("$MFMT")
                && !line.startsWith("$RFMT")
                && !line.startsWith("$MIREG")
                && !line.startsWith("$MEREG")
                && !line.startsWith("$RIREG")
                && !line.startsWith("$REREG")) {
                if (line.endsWith("\r\n") || line.endsWith("\n\r")) {
                    line = line.substring(0, line.length() - 2);
                } else if (line.endsWith("\r") || line.endsWith("\n")) {
                    line = line.substring(0, line.length() - 1);
                }
                // A newline goes before each continuation line, except before the first line of a
                // molecule value (the $MFMT/$RFMT line itself is not kept) and after a line that
                // ended with the '+' continuation mark.
                if ((!molprop || count != 0)
                    && (molprop || !undocPlusCont)) {
                    sbuf.append('\n');
                }
                // Keep only the first 80 characters so the trailing '+' is not part of the value,
                // and remember to join the next line without a newline.
                if (line.length() == 81 && line.endsWith("+")) {
                    undocPlusCont = true;
                    line = line.substring(0, 80);
                } else {
                    undocPlusCont = false;
                }
                sbuf.append(line);
                line = readLine();
                ++count;
            }
            value = sbuf.toString();
            if (molprop) {
                MProp prop = new MMoleculeStringProp(value, null, molPropRegno);
                props.set(fieldname, prop);
            } else {
                MDLRecordReaderUtil.setMProp(props, fieldname, null, value);
            }
        }

        return null;
    }

    /**
     * Keeps max characters including the "..." suffix; max must be at least 3.
     */
    private static String abbreviateString(String s, int max) {
        if (s.length() > max) {
            s = s.substring(0, max - 3) + "...";
        }
        return s;
    }
}
