/*
 * Records a metallocene problem through the five-membered rings and the metal atoms involved,
 * alongside the shared checker data. Both lists can be replaced through setters. The convert
 * method first lets the parent convert its own state, then rebuilds both lists for the new
 * molecule by looking up each atom in the atom map supplied with the conversion data. Rings and
 * metal atoms take part in equality and hashing, so replacing them, directly or through convert,
 * changes the hash of a result already stored in a hash-based collection.
 */
package beldetia.checkers.result;

import beldetia.checkers.StructureChecker;
import beldetia.checkers.StructureCheckerErrorType;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import com.beldetia.common.annotations.PublicAPI;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.Icon;

@PublicAPI
public class MetalloceneCheckerResult extends DefaultStructureCheckerResult {
    /**
     * Each inner list holds the atoms of one ring; equals and hashCode accept null here.
     */
    private List<List<MolAtom>> fiveLongRings;
    private List<MolAtom> metalAtoms;

    /**
     * @deprecated Use constructor with error count parameter.
     */
    @Deprecated
    public MetalloceneCheckerResult(StructureChecker source, List<MolAtom> atoms,
            List<MolBond> bonds, StructureCheckerErrorType errorType,
            Molecule molecule, String description, String name, String localMenuName,
            String helpText, Icon icon, List<List<MolAtom>> fiveLongRings,
            List<MolAtom> metalAtoms) {
        // Fixes the error count at 1, whatever the number of rings or metal atoms.
        super(source, atoms, bonds, errorType, molecule, description, name, localMenuName,
                helpText, icon, 1);
        this.fiveLongRings = fiveLongRings;
        this.metalAtoms = metalAtoms;
    }

    public MetalloceneCheckerResult(StructureChecker source, List<MolAtom> atoms,
            List<MolBond> bonds, StructureCheckerErrorType errorType,
            Molecule molecule, String description, String name, String localMenuName,
            String helpText, Icon icon, List<List<MolAtom>> fiveLongRings,
            List<MolAtom> metalAtoms, int errorCount) {
        // Passes the caller's error count through unchanged, so it need not match the size of
        // either list.
        super(source, atoms, bonds, errorType, molecule, description, name, localMenuName,
                helpText, icon, errorCount);
        this.fiveLongRings = fiveLongRings;
        this.metalAtoms = metalAtoms;
    }

    public List<List<MolAtom>> getFiveLongRings() {
        return fiveLongRings;
    }

    public void setFiveLongRings(List<List<MolAtom>> fiveLongRings) {
        this.fiveLongRings = fiveLongRings;
    }

    public List<MolAtom> getMetalAtoms() {
        return metalAtoms;
    }

    public void setMetalAtoms(List<MolAtom> metalAtoms) {
        this.metalAtoms = metalAtoms;
    }

    @Override
    public void convert(Molecule molecule, Map<String, Map<? extends Object, ? extends Object>> convertData) {
        super.convert(molecule, convertData);
        // Reads the mapping from old atoms to their counterparts under the "atomAtomMap" key; the
        // cast is unchecked, so the map must hold MolAtom keys and values.
        Map<MolAtom, MolAtom> atomAtomMap = (Map<MolAtom, MolAtom>) convertData.get("atomAtomMap"); //NOI18N
        List<List<MolAtom>> fiveLongRings = new ArrayList<List<MolAtom>>();
        // Builds new lists instead of editing the stored ones and keeps ring order and the atom
        // order within each ring; an atom with no entry in the map becomes a null element.
        for (List<MolAtom> ring : getFiveLongRings()) {
            List<MolAtom> newRing = new ArrayList<MolAtom>();
            for (MolAtom molAtom : ring) {
                newRing.add(atomAtomMap.get(molAtom));
            }
            fiveLongRings.add(newRing);
        }
        // The stored rings are replaced only after every ring has been mapped, and the metal atoms
        // are remapped after that.
        setFiveLongRings(fiveLongRings);
        List<MolAtom> metalAtoms = new ArrayList<MolAtom>();
        for (MolAtom atom : getMetalAtoms()) {
            metalAtoms.add(atomAtomMap.get(atom));
        }
        setMetalAtoms(metalAtoms);
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        // Combines the hashes on a base of 31 and counts null lists as 0: a parent hash of 1, a
        // ring-list hash of 2 and a metal-list hash of 3 give 31 * (31 * 1 + 2) + 3 = 1026.
        result = (prime * result)
                + ((fiveLongRings == null) ? 0 : fiveLongRings.hashCode());
        result = (prime * result)
                + ((metalAtoms == null) ? 0 : metalAtoms.hashCode());
        return result;
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (!super.equals(obj)) {
            return false;
        }
        // An exact class comparison means a subclass instance never compares equal to an instance
        // of this class.
        if (getClass() != obj.getClass()) {
            return false;
        }
        final MetalloceneCheckerResult other = (MetalloceneCheckerResult) obj;
        if (fiveLongRings == null) {
            if (other.fiveLongRings != null) {
                return false;
            }
        } else if (!fiveLongRings.equals(other.fiveLongRings)) {
            return false;
        }
        if (metalAtoms == null) {
            if (other.metalAtoms != null) {
                return false;
            }
        } else if (!metalAtoms.equals(other.metalAtoms)) {
            return false;
        }
        return true;
    }
}
