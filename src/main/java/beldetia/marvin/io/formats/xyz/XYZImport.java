/*
 * Reads XYZ records into Molecule objects one at a time. setOptions must run before readMol
 * because it creates the BondsFromCoords instance that readMol uses to derive bonds from the
 * parsed coordinates. initMolImport supplies the stream. readLine fills currentLine and resets
 * currentColumn, and readws, findWordEnd, readAtno, readInteger and readCoordinate advance that
 * shared cursor word by word. readMol skips '#' lines, reads the count and title lines, fills
 * atoms by index, checks the count and then calls bondsFromCoords.calc.
 */
package beldetia.marvin.io.formats.xyz;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolInputStream;
import beldetia.marvin.io.MolImportModule;
import beldetia.marvin.modules.BondsFromCoords;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.io.IOException;

public class XYZImport extends MolImportModule {
    
    private String currentLine;
    private int currentColumn;
    private int lineCount;

    protected MolInputStream istream;
    protected BondsFromCoords bondsFromCoords;


    /**
     * Each position is offered to parseOption. If parseOption consumes characters the loop jumps
     * past them; otherwise one character is skipped, so braces and commas in "{f1.4,C4,H1}" are
     * passed over.
     */
    public void setOptions(String opts) {
        bondsFromCoords = new BondsFromCoords();
        bondsFromCoords.initParser();
        if (opts != null) {
            for (int i = 0; i < opts.length(); ) {
                opts.charAt(i);
                int j = bondsFromCoords.parseOption(opts, i);
                if (j != i) {i = j; continue;}
                i++;
            }
        }
    }


    public void initMolImport(MolInputStream is) throws IOException {
        istream = is;
    }

    
    public boolean readMol(Molecule m) throws IOException {
        String l;
        try {
            // Stops at the first line that is empty or does not start with '#'. An empty line,
            // like end of input, ends reading with false.
            do {
                l = readLine();
                if (l == null) return false;
                l = l.trim();                
            } while (l.length() != 0 && l.charAt(0) == '#');

            int na = -1;
            String name = "";
            String energystr = null;

            if (l.length() > 0) {
                // Only the first whitespace-delimited word of the count line is read; anything
                // after it is ignored.
                na = readInteger();
                if (na < 0) throw new MolFormatException("Atom count is negative: "+na);

                l = readLine();
                if (l == null) throw new MolFormatException("Cannot read molecule name line in XYZ file");

                // Splits the title line at its first tab. Given "water\t-76.4", the name is
                // "water" and the energy is "-76.4". With "water\tlow", the energy text does not
                // parse, so no property is set.
                int i = l.indexOf('\t');
                if (i < 0) {
                    i = l.length();
                } else {
                    String s = l.substring(i+1).trim();
                    if (s.length() != 0) {
                        try {
                            Double.valueOf(s);
                            energystr = s;
                        } catch (NumberFormatException nfe) {
                            // NOP
                        }
                    }
                }
                name = l.substring(0, i).trim(); // an energy value may follow the name after a tab
                // The first atom line is read before the molecule is cleared; at end of input the
                // loop does not run and the count check reports truncation.
                l = readLine();

                m.clearForImport("xyz");
                m.setName(name);
                if (energystr != null) {
                    m.setProperty("Energy", energystr);
                }
                m.setDim(3);

                String[] sym = {null};
                int i1 = 0;
                // Each pass parses one atom line. After the na-th atom, l is set to null so the
                // following record's count line is not consumed. For na = 3, lines are read after
                // atoms 0 and 1, and the loop ends with i1 = 3.
                for (; l != null; ++i1) {
                    int atno = readAtno(sym);
                    double x = readCoordinate();
                    double y = readCoordinate();
                    double z = readCoordinate();
                    MolAtom a = m.reuseAtom(atno, i1);
                    // sym holds the symbol text that readAtno last tried, or null for an empty
                    // word.
                    a.setForSpecIsotopeSymbol(sym[0]);
                    a.setXYZ(x, y, z);
                    if (i1 >= na-1 && na >= 0) l = null;
                    else l = readLine();
                }
                if (na >= 0 && na != i1)
                    throw new MolFormatException("File truncated, only "+i1+" atoms be read from "+na);
                m.endReuse(i1);
                bondsFromCoords.calc(m);
                return true;
            } else {
                return false;
            }
        } catch (NumberFormatException nfe) {
            throw new MolFormatException("Invalid number");
        }
    }

    
    public Molecule createMol() {
        return new Molecule();
    }


    /**
     * Moves currentColumn past spaces, tabs, CR and LF, stopping at the line end.
     */
    protected void readws() {
        String l = currentLine;
        int i;
        for (i = currentColumn; i < l.length(); i++) {
            char c = l.charAt(i);
            if (c == ' ' || c == '\t' || c == '\r' || c == '\n') {
                // OK
            } else break;
        }
        currentColumn = i;
    }


    /**
     * Returns the index of the next whitespace character, or the line length, without moving the
     * cursor.
     */
    protected int findWordEnd() {
        String l = currentLine;
        int i;
        for (i = currentColumn; i < l.length(); i++) {
            char c = l.charAt(i);
            if (c == ' ' || c == '\t' || c == '\r' || c == '\n') {
                break;
            }
        }
        return i;
    }


    /**
     * Up to three lookups are tried. First comes the uppercased first letter plus at most one
     * following character as written, so "cl" gives "Cl". If that yields 0, the whole word is
     * tried with its tail lowercased. If that also yields 0 and the word has two or more
     * characters, the first letter alone is tried. If every lookup yields 0, the result is 0. sym
     * is a one-element out parameter.
     */
    private int readAtno(String[] sym) {
        readws();
        String l = currentLine;
        int start = currentColumn;
        int end = findWordEnd();
        if (start < end) {
            String c0 = l.substring(start, start+1).toUpperCase();
            int j = (end > start+2 ? start+2: end);
            String s = c0 + l.substring(start+1, j);
            int atno = MolAtom.numOf(s);
            sym[0] = s;
            if (atno == 0) {
                sym[0] = s = c0 + l.substring(start+1, end).toLowerCase();
                atno = MolAtom.numOf(s);
            }
            if (atno == 0 && j == start+2) {
                sym[0] = c0;
                atno = MolAtom.numOf(c0);
            }            
            currentColumn = end;
            return atno;
        } else {
            sym[0] = null;
            return 0;
        }
    }


    protected int readInteger() throws IOException {
        readws();
        int i = currentColumn;
        int j = findWordEnd();
        if (i < j) {
            try {
                String s = currentLine.substring(i, j);
                currentColumn = j;
                return Integer.valueOf(s).intValue();
            } catch (NumberFormatException ex) {
                throw new MolFormatException("Cannot read an integer");
            }
        } else throw new MolFormatException("Integer missing");
    }


    protected double readCoordinate() throws IOException {
        return readCoordinate(false);
    }


    /**
     * With readLineIfMissing, a line with no word left causes the next line to be read and parsed
     * once more without the flag. The no-argument form passes false, so all three coordinates must
     * sit on the atom line.
     */
    protected double readCoordinate(boolean readLineIfMissing) throws IOException {
        readws();
        int i = currentColumn;
        int j = findWordEnd();
        if (i < j) {
            try {
                String s = currentLine.substring(i, j);
                currentColumn = j;
                return Double.valueOf(s).doubleValue();
            } catch (NumberFormatException ex) {
                throw new MolFormatException("Cannot read a coordinate");
            }
        } else if (readLineIfMissing && readLine() != null) return readCoordinate(false);
        else throw new MolFormatException("Coordinate missing");
    }


    protected String readLine() throws IOException {
        lineCount++;            
        currentColumn = 0;
        return currentLine = istream.readLine();
    }   
}
