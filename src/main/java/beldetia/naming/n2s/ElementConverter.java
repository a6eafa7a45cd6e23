package beldetia.naming.n2s;

import beldetia.naming.NameConverter;
import beldetia.naming.NameFormatException;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.PeriodicSystem;

/**
 * Converts the name of an element ("iron", "sodium") to a single atom, unless element conversion
 * is switched off.
 */
class ElementConverter implements NameConverter {

    @Override
    public Molecule convert(String name, boolean prefixMode) throws NameFormatException {
        // Only an explicit Off stops conversion; Default converts.
        if (NameToStructure.getOptions().convertElements == N2SOptions.OnOffDefault.Off) {
            return null;
        }
        int atno = findElement(name.trim());
        if (atno <= 0) {
            return null;
        }
        Molecule res = Util.newMolecule();
        MolAtom a = Util.newMolAtom(atno);
        res.add(a);
        a.valenceCheck();
        // Records in the state of this conversion that the name was a common name.
        NameToStructure.getState().common = true;
        return res;
    }

    /** The atomic number of the element named so, in any case; 0 if it is no element name. */
    static int findElement(String name) {
        // Both spellings of sulfur and aluminium are accepted. The lookup ignores case, so "IRON"
        // gives 26.
        String lower = name.toLowerCase();
        if (lower.equals("sulphur")) {
            lower = "sulfur";
        } else if (lower.equals("aluminum")) {
            lower = "aluminium";
        }
        for (int z = 1; z <= PeriodicSystem.getElementCount(); z++) {
            String n = PeriodicSystem.getName(z);
            if (n != null && n.equalsIgnoreCase(lower)) {
                return z;
            }
        }
        return 0;
    }

    /**
     * When elements are not to be converted, a result that is a single neutral element atom is
     * refused as filtered (for example "lead" read as a word).
     */
    static void reportNonConversionIfElement(Molecule m, String name) throws NameFormatException.FilteredCase {
        // Hydrogen, atomic numbers from 119 up and charged atoms are let through. So "hydrogen" or
        // an ion is never refused here.
        if (m.getAtomCount() == 1 && m.getAtom(0).getCharge() == 0 && m.getAtom(0).getAtno() < 119
                && m.getAtom(0).getAtno() > 1) {
            throw new NameFormatException.FilteredCase("Element name \"" + name + "\" is not converted");
        }
    }
}
