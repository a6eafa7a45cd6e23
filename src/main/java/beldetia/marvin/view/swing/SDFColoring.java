/*
 * Colors atoms from an SD file property. init reads a map from atom set labels to color strings,
 * registers each color with the ViewPanel and records the labels in colorKeys. perform then reads
 * the tagged property of the main molecule, splits it into one entry per atom, and gives each atom
 * of the primary molecule the set number of its label. perform relies on the colorKeys that init
 * builds.
 */
package beldetia.marvin.view.swing;

import beldetia.common.util.ColorParser;
import beldetia.marvin.io.MPropHandler;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Properties;
import java.util.StringTokenizer;

public class SDFColoring {
    
    private ViewPanel vpan;
    
    private String sdfColoringPropertyTag = null;
    private Properties sdfColoringProps = null;
    /**
     * Normalized labels in the order they were read; the label at position i belongs to atom set i
     * + 1.
     */
    private ArrayList<String> colorKeys = null;
    
    public SDFColoring(ViewPanel panel, String tag, Properties props) {
        vpan = panel;
        sdfColoringPropertyTag = tag;
        sdfColoringProps = props;
    }
    
    public void init() {
        // Without a tag or properties, init leaves colorKeys null.
        if (sdfColoringPropertyTag == null || sdfColoringProps == null) {
            return;
        }
        
        // create sort atom set labels and set sdf colors with it
        colorKeys = new ArrayList<String>();
        String key, colorSt;
        
        // Properties is a hashtable, so the enumeration order is not defined, and the set numbers
        // follow that order.
        for (Enumeration<Object> e = sdfColoringProps.keys(); e.hasMoreElements();) {
            key = (String) e.nextElement();
            colorSt = sdfColoringProps.getProperty(key);
            
            Color color;
            try {
                color = ColorParser.parseColor(colorSt);
            } catch (IllegalArgumentException ex) {
                System.err.println("Unknown color string: \"" + colorSt + "\".");
                // An unparsable color string falls back to black after a warning.
                color = Color.black;
            }
            
            // The key "other" takes set 63 and "empty" takes set 0. Neither is added to colorKeys,
            // so ordinary labels are numbered from 1: for example, keys "N/H2" and "C" read in
            // that order get sets 1 and 2.
            if (key.equals("other")) {
                vpan.setAtomSetColor(63, color);
            } else if (key.equals("empty")) {
                vpan.setAtomSetColor(0, color);
            } else {
                // set atom color
                int atomSetNum = colorKeys.size() + 1;
                vpan.setAtomSetColor(atomSetNum, color);
                
                // set atom set description
                colorKeys.add(orderTokens(key, "/"));
            }
        }
    }
    
    public boolean perform(MDocument doc) {
        boolean changed = false;
        // The main molecule supplies the property, and the atoms of the primary molecule receive
        // the set numbers.
        Molecule mainmol = (Molecule)doc.getMainMoleculeGraph();
        Molecule primol = doc.getPrimaryMolecule();
        if (sdfColoringPropertyTag != null) {
            String symbols = MPropHandler.convertToString(mainmol.properties(),
                    sdfColoringPropertyTag);
            // read color tag
            if (symbols != null) {
                
                // parse color tag
                StringTokenizer st = new StringTokenizer(symbols, ";", true);
                String token;
                ArrayList<String> atoms = new ArrayList<String>();
                // The tokenizer also returns the ";" delimiters. Starting with true makes a
                // leading ";" produce an empty first entry, and two adjacent delimiters produce an
                // empty entry between them: "C;;N" gives ["C", "", "N"], and "C;" gives ["C", ""].
                boolean lastWasDelim = true;
                
                while (st.hasMoreTokens()) {
                    token = st.nextToken();
                    if (token.equals(";")) {
                        if (lastWasDelim) {
                            atoms.add(new String());
                        }
                        lastWasDelim = true;
                    } else {
                        lastWasDelim = false;
                        atoms.add(token);
                    }
                }
                // last atom value is an empty atom value, because there is no
                // next to be tokenized.
                if (lastWasDelim) {
                    atoms.add(new String());
                }
                
                int num;
                String atomSt, newAtomSt;
                // The entry count must equal the primary molecule's atom count exactly; on a
                // mismatch no atom is changed and perform returns false.
                if (atoms.size() != primol.getAtomCount()) {
                    System.err.println("Warning : Property count and molecule number mismatch.");
                } else {
                    for (int x = 0; x < atoms.size(); x++) {
                        atomSt = atoms.get(x);
                        if (atomSt.length() > 0) {
                            // newAtomSt is a tag sorted string (e.g. N/H2 and H2/N are
                            // the same tag!).
                            newAtomSt = orderTokens(atomSt, "/");
                            
                            // atoms list reordering...
                            atoms.set(x, newAtomSt);
                            // finds kept sequence...
                            if ((num = colorKeys.indexOf(newAtomSt)) != -1) {
                                // The label found at position num maps to set num + 1, matching
                                // the numbering in init; a label with no match gets set 63, the
                                // "other" color.
                                primol.getAtom(x).setSetSeq(num + 1);
                            } else {
                                primol.getAtom(x).setSetSeq(63);
                            }
                            // Set whenever a non-empty entry is applied, even if the atom already
                            // had that set number.
                            changed = true;
                        }
                    }
                }
            }
        }
        return changed;
    }
    
    /**
     * Splits on the first character of the delimiter, drops empty tokens, sorts the rest by String
     * natural order and joins them with the whole delimiter. For example, "O/C//N" gives "C/N/O".
     * Returns null for a null or empty delimiter.
     */
    private static String orderTokens(String input, String delimiter) {
        
        StringTokenizer st = null;
        
        if (delimiter == null) {
            return null;
        } else if (delimiter.length() == 0) {
            return null;
        } else {
            // only one char delim, the first of the delimiter String.
            st = new StringTokenizer(input, delimiter.substring(0, 1));
        }
        
        ArrayList<String> list = new ArrayList<String>();
        
        while (st.hasMoreTokens()) {
            list.add(st.nextToken());
        }
        Collections.sort(list);
        
        String newSt = "";
        
        for (int y = 0; y < list.size(); y++) {
            if (y > 0) {
                newSt += delimiter;
            }
            newSt += list.get(y);
        }
        
        return newSt;
    }
}
