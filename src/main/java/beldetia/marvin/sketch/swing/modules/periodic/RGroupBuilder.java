/*
 * Turns text such as "R3", "r3" or "3" into a molecule holding one R-group atom with that number.
 * A leading r or R is stripped, an empty remainder gives an empty Molecule, and unparsable or
 * out-of-range numbers give null.
 */
package beldetia.marvin.sketch.swing.modules.periodic;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.util.StringUtil;

public class RGroupBuilder implements CustomPropertyBuilder {

    @Override
    public Molecule buildMolecule(String input, int dim) {
        String sufix = getSufixOfDefinition(input);
        if ("".equals(sufix)) {
            return new Molecule();
        }                
        try {
           int n = Integer.parseInt(sufix);
            // Only 0–32767 is accepted, so "R-1" and "R40000" both return null.
            if (n < 0 || n > 32767) {
                return null;
            }
            MolAtom ra = new MolAtom(134);
            ra.setRgroup(n);
            return new Molecule(null, ra);
        } catch (NumberFormatException e) {
            return null;
        }
     }
    
    protected String getSufixOfDefinition(String input) {
        String sufix = input;
        if (input.length() > 0 && "r".equals(StringUtil.toLowerCase(input.substring(0, 1)))) {
            sufix = input.substring(1);
        }
        return sufix;
    }

    @Override
    public Molecule buildRepresentativeMolecule() {
        // The representative molecule is R1; the dimension argument is not used by buildMolecule.
        return buildMolecule("1", 2);
    }    

}
