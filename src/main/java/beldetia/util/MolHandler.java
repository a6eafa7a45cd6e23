package beldetia.util;

import beldetia.calculations.clean.Cleaner;
import beldetia.calculations.hydrogenize.Hydrogenize;
import beldetia.formats.MolExporter;
import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.formats.MolInputStream;
import beldetia.marvin.calculations.ElementalAnalyserPlugin;
import beldetia.marvin.plugin.PluginException;
import beldetia.sss.screen.ScreenMol;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.PeriodicSystem;

import com.beldetia.common.annotations.PublicAPI;
import com.beldetia.util.BinaryDataUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.jetbrains.annotations.NotNull;

/**
 * Utility class for handling molecules. Uses Molecule class and string
 * chemical file parsers. 
 * <p>Example:</p>
 * <pre><code>
 *     MolHandler mh = new MolHandler("benzene");
 *     mh.aromatize();
 *     System.out.println("MW: " + mh.calcMolWeight());
 *     System.out.println(mh.toFormat("mol"));
 * 
 *     mh.setMolecule("cc.c=o");
 *     mh.setQueryMode(true);
 *     mh.aromatize();
 *     int[] fp = mh.generateFingerprintInInts(2, 2, 6);
 *     String fpstr = BinaryDataUtil.fingerprintBinToString(
 *                                   fp, fp.length, false);
 *     System.out.println("Fingerprint: " + fpstr);
 * 
 *     mh.removeHydrogens();
 *     System.out.println("Heavy atom count: " + mh.getHeavyAtomCount());
 *     System.out.println(mh.toFormat("mol"));
 * </code></pre>
 */
@PublicAPI
public class MolHandler extends MolHandlerBase {

    /**
     * Cached aligner. molAlignerSet records whether it still holds the current molecule as its
     * pattern; every method that replaces or reshapes mol resets the flag so the next align call
     * reloads it.
     */
    MolAligner molAligner = null;
    protected boolean molAlignerSet = false;


    /**
     * Defaults to empty molecule in non-query mode.
     */
    public MolHandler() {
        mol = new Molecule();
    }

    /**
     * Constructor from Molecule instance.
     */
    public MolHandler(Molecule mol) {
        this.mol = mol;
    }

    /**
     * Construct molecule by default import from string.
     * @throws MolFormatException if the molecular string is not a correct MDL
     *   molfile string.
     */
    public MolHandler(String molecule) throws MolFormatException {
        setMolecule(molecule);
    }

    /**
     * Construct molecule by default import from string.
     * @param queryMode switch between default and query mode.
     * @throws MolFormatException if the molecular string is not a correct MDL
     *   molfile string.
     */
    public MolHandler(String molecule, boolean queryMode)
            throws MolFormatException {
        // Query mode is set before import so the import runs in the requested mode.
        setQueryMode(queryMode);
        setMolecule(molecule);
    }

    /**
     * Construct molecule by default import from binary input.
     * @throws MolFormatException if the molecular input is not a correct MDL
     *   molfile.
     */
    public MolHandler(byte[] molecule) throws MolFormatException {
        setMolecule(molecule);
    }

    /**
     * Construct molecule by default import from binary input.
     * @param queryMode switch between default and query mode.
     * @throws MolFormatException if the molecular input is not a correct MDL
     *   molfile.
     */
    public MolHandler(byte[] molecule, boolean queryMode)
            throws MolFormatException {
        setQueryMode(queryMode);
        setMolecule(molecule);
    }

    /**
     * Utility function to set/replace stored molecule. This function does not
     * do import.
     */
    public void setMolecule(Molecule molecule) {
        mol = molecule;
        // A new molecule invalidates the aligner's pattern.
        molAlignerSet = false;
    }

    /**
     * Utility function for importing MDL mol files.
     * @throws MolFormatException if the molecular string is not a correct MDL
     *   molfile string.
     */
    @Override
    public void setMolecule(String molecule) throws MolFormatException {
        super.setMolecule(molecule);
        molAlignerSet = false;
    }

    /**
     * Utility function for importing binary data, e.g. MRV binary forms
     * @throws MolFormatException if the molecular input is not a correct MDL
     *   molfile.
     */
    public void setMolecule(byte[] molecule) throws MolFormatException {
        mol = importMol(molecule);
        molAlignerSet = false;
    }

    /**
     * Returns the number of the atoms in the Molecule.
     */
    public int getAtomCount() {
        return mol.getAtomCount();
    }

    /**
     * Returns the number of non-hydrogen atoms in the Molecule.
     */
    public int getHeavyAtomCount() {
        int i;
        int count = mol.getAtomCount();
        MolAtom at;
        int atCount = 0;

        for (i = 0; i < count; i++) {
            at = mol.getAtom(i);
            // Everything that is not hydrogen counts as heavy, including any atom whose atomic
            // number is not that of a real element.
            if (at.getAtno() != 1) {
                atCount++;
            }
        }
        return atCount;
    }

    /**
     * Expand molecule with explicit hydrogen atoms.
     */
    public void addHydrogens() {
        Hydrogenize.convertImplicitHToExplicit(mol);
        molAlignerSet = false;
    }

    /**
     * Add explicit hydrogens to aromatic hetero atoms to prevent from
     * aromatization.
     * Strategy: the implicit hydrogens of hetero atoms whose first bond is
     * aromatic are converted into explicit hydrogen atoms.
     */
    public void addHydrogensToAromaticHeteroAtoms() {
        int i, j;
        // The count is taken before the loop, so hydrogens appended during the loop are never
        // visited themselves.
        int count = mol.getAtomCount();
        MolAtom at, h;
        MolBond b;
        int implicitH;

        for (i = 0; i < count; i++) {
            at = mol.getAtom(i);

            // Skip hydrogens and carbons
            if (at.getAtno() == 1 || at.getAtno() == 6) {
                continue;
            }
            // Only atoms whose first bond is aromatic
            if (at.getBondCount() > 0 &&
                   at.getBond(0).getType() == MolBond.AROMATIC) {
                // Read before any hydrogen is added, because the implicit count changes as
                // explicit neighbours appear.
                implicitH = at.getImplicitHcount();

                for (j = 0; j < implicitH; j++) {
                    h = new MolAtom(1); // ATOM_H

                    mol.add(h);
                    b = new MolBond(at, h);
                    mol.add(b);
                }
                // Atoms that had no implicit hydrogens are not revalidated.
                if (implicitH > 0) {
                    at.valenceCheck();
                }
            }
        }
        molAlignerSet = false;
    }

    /**
     * Converts the explicit hydrogen atoms of the molecule to implicit ones.
     */
    public void removeHydrogens() {
        Hydrogenize.convertExplicitHToImplicit(mol);
        molAlignerSet = false;
    }

    /**
     * Removes explicit hydrogen atoms that are bonded to carbon atoms.
     */
    public void removeHydrogensFromCarbons() {
        int i;
        int count = mol.getAtomCount();
        // Atom references stay valid after removals while index positions do not, so the loop
        // works on this array rather than on mol indices.
        MolAtom[] atoms = new MolAtom[count];
        MolAtom at, at2;

        // Snapshot the atoms first, because removing atoms from the
        // molecule shifts the atom indices
        for (i = 0; i < count; i++) {
            at = mol.getAtom(i);
            atoms[i] = at;
        }
        for (i = 0; i < count; i++) {
            at = atoms[i];
            // Only a hydrogen with exactly one bond is removed; an unbonded or bridging hydrogen
            // stays.
            if (at.getAtno() == 1 && at.getBondCount() == 1) {
                at2 = at.getLigand(0);
                if (at2.getAtno() == 6) {
                    mol.removeAtom(at);
                    // The carbon is rechecked after its hydrogen neighbour is gone.
                    at2.valenceCheck();
                }
            }
        }
        molAlignerSet = false;
    }

    /**
     * Returns true if the molecule contains hydrogen atoms.
     */
    public boolean containsHydrogens() {
        int i;
        int count = mol.getAtomCount();
        MolAtom at;

        for (i = 0; i < count; i++) {
            at = mol.getAtom(i);
            // Counts explicit hydrogen atoms only; implicit hydrogens do not make this true.
            if (at.getAtno() == 1) {
                return true;
            }
        }
        return false;
    }

    /**
     * [Re]aromatizes the stored molecule.
     */
    public void aromatize() {
        mol.aromatize();
    }

    /**
     * [Re]aromatizes the stored molecule applying the given method. 
     * @param method the wanted aromaticity method. For possible choices see 
     *   Molecule.AROM_*-constants.
     * @see beldetia.struc.Molecule#AROM_BASIC
     * @see beldetia.struc.Molecule#AROM_SIMPLE
     * @see beldetia.struc.Molecule#AROM_GENERAL
     */
    public void aromatize(int method) {
        mol.aromatize(method);
    }

    /**
     * Returns the molecular weight of the molecule. Conversion
     * into <code>float</code> may cause loss of precision.
     * @see #calcMolWeightInDouble()
     */
    public float calcMolWeight() {
        // Narrowing to float keeps about seven significant digits.
        return (float) calcMolWeightInDouble();
    }

    /**
     * Returns the molecular weight of the molecule. If a more 
     * precise value than <code>float</code> is needed use this function.
     * @see #calcMolWeight()
     */
    public double calcMolWeightInDouble() {
        ElementalAnalyserPlugin elemAnalyser = createElementalAnalyser();
        return elemAnalyser.getMass(); 
    }
    
    /**
     * Returns the molecule formula.
     */
    public String calcMolFormula() {
        ElementalAnalyserPlugin elemAnalyser = createElementalAnalyser();
        return elemAnalyser.getFormula();
    }

    @NotNull
    private ElementalAnalyserPlugin createElementalAnalyser() {
        // A fresh plugin is built on every call, so weight and formula always reflect the molecule
        // as it is now.
        ElementalAnalyserPlugin elemAnalyser = new ElementalAnalyserPlugin();
        elemAnalyser.setFormulaRecognition(true);
        try {
            elemAnalyser.setMolecule(this.mol);
        } catch (PluginException e) {
            throw new IllegalArgumentException("Exception in setting molecule " +
                    "for ElementalAnalyser.", e);
        }
        return elemAnalyser;
    }

    /**
     * Clean up stored molecule in 2D. Without <code>always</code> only
     * molecules without coordinates are cleaned.
     * @param always clean even if the molecule already has coordinates
     * @param options set of coordinate-generation options; 
     *   for more info see the docs of class Cleaner
     * @see Cleaner
     */
    public void clean(boolean always, String options) {
        // A dimension of 0 means no coordinates yet; with always false, 2D or 3D molecules keep
        // their coordinates.
        if (always || mol.getDim() == 0) {
            Cleaner.clean(mol, 2, options);
        }
        // Reset even when nothing was cleaned.
        molAlignerSet = false;
    }

    public String toFormat(String format) {
        try {
           // Export failures surface as IllegalArgumentException, not IOException.
           return MolExporter.exportToFormat(getMolecule(), format);
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public byte[] toBinFormat(String format) {
        try {
            return MolExporter.exportToBinFormat(getMolecule(), format);
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public int[] generateFingerprintInInts(int numberOfInts, int numberOfOnes,
            int numberOfBonds) {
        // numberOfInts sets the fingerprint length; for example 2 ints give 8 bytes, read back as
        // 2 ints.
        byte[] fpb = generateFingerprintInBytes(numberOfInts, numberOfOnes, numberOfBonds);
        int[] fingerprint = new int[numberOfInts];
        for (int i = 0; i < numberOfInts; i++) {
            fingerprint[i] = BinaryDataUtil.getFingerprintInInt(fpb, i);
        }
        return fingerprint;
    }

    public byte[] generateFingerprintInBytes(int numberOfInts, int numberOfOnes,
            int numberOfBonds) {
        // The size is given in bytes, 4 per int. Bonds and ones are passed in the reverse of this
        // method's parameter order.
        return ScreenMol.fingerprint(mol, numberOfInts * 4, numberOfBonds, numberOfOnes, -1, true);
    }


    /**
     * Sums implicit hydrogens over all atoms; explicit hydrogen atoms are not included.
     */
    public int getImplicitHCount() {
        int atomCount = mol.getAtomCount();
        MolAtom atom;
        int count = 0;
        for (int i = 0; i < atomCount; i++) {
            atom = mol.getAtom(i);
            count += atom.getImplicitHcount();
        }
        return count;
    }

    /**
     * Aligns a molecule onto this one.
     * @param mol the molecule to be aligned.
     * @param indexes a mapping of aligned atom indices between the two 
     *   structures.
     * @return the double-precision error of the alignment.
     * @throws IllegalArgumentException if the alignment cannot be performed.
     */
    public double align(Molecule mol, int[] indexes)
            throws IllegalArgumentException {
        // The aligner is created once and reused across calls.
        if (molAligner == null) {
            molAligner = new MolAligner();
        }
        // The pattern is reloaded only after the molecule has changed, which saves setup when many
        // targets are aligned onto the same molecule.
        if (!molAlignerSet) {
            molAligner.setPatternMolecule(this.mol);
            molAlignerSet = true;
        }
        // The target is replaced on every call; the returned error belongs to this alignment only.
        molAligner.setTargetMolecule(mol);
        molAligner.align(indexes);
        return molAligner.getError();
    }

    public boolean getQueryMode() {
        return queryMode;
    }

    /**
     * Check if an atom is a bare <tt>H</tt> atom: no mass number and
     * no charge.
     */
    public static boolean isPlainH(MolAtom atom) {
        // Isotope-labelled hydrogens such as deuterium, and charged hydrogens, are not plain.
        return atom.getAtno() == PeriodicSystem.findAtomicNumber("H") &&
                atom.getMassno() == 0 && atom.getCharge() == 0;
    }

    /////////////////////// Test code ///////////////////////

    public static void main(String[] args) throws IOException {
        InputStream is = new ByteArrayInputStream(" ".getBytes());
        MolInputStream mis = new MolInputStream(is);
        try {
            MolImporter mi = new MolImporter(mis);
            try {
                mi.setQueryMode(false);
                System.err.println(MolExporter.exportToFormat(mi.read(), "mrv"));
            } finally {
                mi.close();
            }
        } finally {
            mis.close();
        }
    }
}
