package beldetia.formats.recognizer;

import beldetia.common.util.Pair;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * Recognizes PDB entries: header records, then an ATOM or HETATM record with coordinates.
 */
public class PDBRecognizer extends LineRecognizer {

    public PDBRecognizer() {
        super("pdb");
    }

    private static final List<String> HEADER_RECORDS = Arrays.asList("HEADER", "TITLE ", "COMPND", "SOURCE",
            "KEYWDS", "EXPDTA", "AUTHOR", "REVDAT", "JRNL  ", "REMARK", "DBREF ", "SEQRES", "HET   ", "HETNAM",
            "FORMUL", "HELIX ", "SHEET ", "CRYST1", "ORIGX1", "ORIGX2", "ORIGX3", "SCALE1", "SCALE2", "SCALE3", "MODEL ");

    @Override
    public Pair<Boolean, Collection<String>> tryToRecognize(String line, int lineNumber) {
        // Record names are padded to six characters, so "TITLE " matches only that record; a line
        // shorter than six is compared whole and matches no entry.
        String rec = line.length() >= 6 ? line.substring(0, 6) : line;
        // Columns 31 to 54 hold x, y and z in eight characters each; the length check keeps all
        // three substrings in range.
        if ((rec.equals("ATOM  ") || rec.equals("HETATM")) && line.length() >= 54
                && isNumbers(new String[] {line.substring(30, 38).trim(), line.substring(38, 46).trim(),
                    line.substring(46, 54).trim()}, 0, 3)) {
            return yes();
        }
        return HEADER_RECORDS.contains(rec) && lineNumber < 200 ? more() : no();
    }
}
