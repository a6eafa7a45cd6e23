package beldetia.struc.util.moleculeutil;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.ResonancePluginIFace;

/**
 * Utility class to aromatize the given molecule using the canonical resonance structure.
 * If the things got aromatized, the charges and radicals are also taken from the canonical resonance structure.
 *
 */
public class AromatizationUtil
{
    /**
     * Aromatizes the given molecule using canonical form resonance structures.
     *
     * @param  origMol The molecule to aromatized
     */
    public static void aromatizeCanonicalResonant(Molecule origMol)
    {
        // aromatization type 2 is used by default
        aromatizeCanonicalResonant(origMol, 2);
    }
    
    /**
     * Aromatizes the given molecule using canonical form resonance structures.
     *
     * @param  origMol The molecule to be aromatized
     * @param  aromatizationType int type of aromatize
     */
    public static void aromatizeCanonicalResonant(Molecule origMol, int aromatizationType)
    {        
        // When the resonance plugin class is absent, this is the same object as origMol, so
        // aromatize below changes the caller's molecule directly.
        Molecule canonicalResonant = calcCanonicalResonant(origMol);
        // The graph invariant checksum is taken before aromatizing, so a change in it shows that
        // aromatize altered bonds.
        long beforeGrinvCC = canonicalResonant.getGrinvCC();
        canonicalResonant.aromatize(aromatizationType);
        // Charges, radicals and bond types are copied back only when aromatization changed the
        // canonical form; otherwise origMol is left as it is.
        if (canonicalResonant.getGrinvCC() != beforeGrinvCC) {
            copyChargesBondTypesRadicals(canonicalResonant, origMol);
            // Valences are rechecked because charges, radicals and bond orders may all have
            // changed.
            origMol.valenceCheck();
        }
    }


    /**
     * Copies bond types, charges and radicals from a (resonant) form of a 
     * molecule to the original molecule.
     * Note: the atom and bond indexes in the original molecule has to be 
     * the same as in the newMol.
     * @param newMol the molecule containing all the new information, and has to
     *               have its atoms and bonds in the same order as the origMol
     * @param origMol the original molecule
     */
    private static void copyChargesBondTypesRadicals(Molecule newMol, Molecule origMol)
    {
        // Atoms and bonds are matched by index, so newMol must keep origMol's atom and bond order.
        transferChargeAndRadical(newMol, origMol);
        transferBondTypes(newMol, origMol);
    }

    /**
     * Transfers the radical and charge from a source molecule.
     * Note: the atom indexes has to match among the atoms in the src and dest molecules.
     * @param srcMol molecule to copy general data from
     * @param destMol molecule to get the indexes
     */
    private static void transferChargeAndRadical(Molecule srcMol, Molecule destMol)
    {
        // Iterates over the destination's atom count, so srcMol must have at least as many atoms.
        for (int i = 0; i < destMol.getAtomCount(); ++i) {
            MolAtom originalAtom = destMol.getAtom(i);
            MolAtom canonicalAtom = srcMol.getAtom(i);

            originalAtom.setRadical(canonicalAtom.getRadical());
            originalAtom.setCharge(canonicalAtom.getCharge());
        }
    }

    /**
     * Transfers the bond types and flag from a source molecule.
     * Note: the bond indexes has to match among the bonds in the src and dest molecules.
     * @param srcMol molecule to copy general data from
     * @param destMol molecule to get the indexes
     */
    private static void transferBondTypes(Molecule srcMol, Molecule destMol)
    {
        for (int i = 0; i < destMol.getBondCount(); ++i) {
            MolBond originalBond = destMol.getBond(i);
            int type = srcMol.getBond(i).getType();
            // Only the bits under mask 0x1c0 are taken from the source, in addition to the type
            // bits.
            int otherFlags = srcMol.getBond(i).getFlags() & 0x1c0;
            int flags = originalBond.getFlags();
            // The low 4 bits hold the bond type and are replaced by the source type; the other
            // destination bits are kept. For example, flags 0x1c2 with type 1 become 0x1c1.
            flags = flags & ~0xf | type & 0xf;
            // The bits under 0x1c0 are overwritten with the source's bits, so they can be cleared
            // as well as set.
            flags = flags & ~0x1c0 | otherFlags;
            originalBond.setFlags(flags);
        }
    }        

    private static Molecule calcCanonicalResonant(Molecule mol)
    {
        ResonancePluginIFace cr = null;
        
        try {
            // The implementation is loaded by name through reflection, so this class needs it only
            // at run time and works without it.
            Class clazz = Class.forName("beldetia.calculations.ResonancePluginImpl");            
            cr = (ResonancePluginIFace)clazz.newInstance();
        } catch (ClassNotFoundException e) {
            // not bad if it is not present, then just use the molecule as is
        } catch (InstantiationException e) {
            // this is not expected to happen
        } catch (IllegalAccessException e) {
            // this is not expected to happen
        }
        
        if (cr != null) {
            // When the plugin is present, the result comes from calcCanonicalResonant and not from
            // mol.
            return cr.calcCanonicalResonant(mol);
        }        
        
        // Without the plugin, the input itself is returned, not a copy.
        return mol;
    }
    
}
