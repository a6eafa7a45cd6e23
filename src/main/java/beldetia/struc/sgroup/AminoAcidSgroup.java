package beldetia.struc.sgroup;

import beldetia.core.calculations.AminoAcidSgroupCoords;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.SgroupType;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.List;

/**
 * S-Group of type {@link SgroupType#AMINOACID}.
 *
 */
public class AminoAcidSgroup extends SuperatomSgroup {

    private static final long serialVersionUID = -4078870750580716173L;

    /**
     * Amino acid's one letter name.
     *
     * Never use null values!!!
     */
    private String oneLetterName = "";

    /**
     * Amino acid's three letter name.
     *
     * Never use null values!!!
     */
    private String threeLetterName = "";

    /**
     * Modification flag.
     */
    private boolean modified = false;

    /**
     * Constructs an aminoacid s-group within a molecule.
     *
     * @param mol   Parent molecule.
     */
    public AminoAcidSgroup(Molecule mol) {
        super(mol);
        // The stored type field stays SUPERATOM in every constructor; only getSgroupType reports
        // AMINOACID.
        sgroupType = SgroupType.SUPERATOM.ordinal();
    }

    /**
     * Constructs an aminoacid s-group within a molecule.
     *
     * @param mol   Parent molecule.
     * @param expanded Whether the s-group is expanded.
     */
    public AminoAcidSgroup(Molecule mol, boolean expanded) {
        super(mol, expanded);
        sgroupType = SgroupType.SUPERATOM.ordinal();
    }

    /**
     * Clone constructor.
     *
     * @param aminoSg   S-group to be cloned.
     * @param clneMol   Cloned molecule.
     * @param srcSg     Parent s-group.
     * @param atomIndexMap Atom index mapping.
     */
    protected AminoAcidSgroup(
            AminoAcidSgroup aminoSg,
            Molecule clneMol,
            Sgroup srcSg,
            int[] atomIndexMap) {
        super(aminoSg, clneMol, srcSg, atomIndexMap);
        sgroupType = SgroupType.SUPERATOM.ordinal();
        oneLetterName = aminoSg.oneLetterName;
        threeLetterName = aminoSg.threeLetterName;
        modified = aminoSg.modified;
    }

    /**
     * Constructor for cloning a superatom s-group into an aminoacid s-group.
     *
     * @param superSg s-group to be cloned
     * @param clneMol destination molecule
     * @param srcSg parent s-group
     * @param atomIndexMap atom index mapping
     */
    protected AminoAcidSgroup(
            SuperatomSgroup superSg,
            Molecule clneMol,
            Sgroup srcSg,
            int[] atomIndexMap) {
        super(superSg, clneMol, srcSg, atomIndexMap);
        // A superatom source has no names, so both names stay "" and modified stays false.
        sgroupType = SgroupType.SUPERATOM.ordinal();
    }

    /**
     * Constructs an aminoacid s-group containing a given molecule.
     *
     * @param mol       Parent molecule.
     * @param oneLetterName One letter name.
     * @param threeLetterName Three letter name.
     */
    public AminoAcidSgroup(Molecule mol, String oneLetterName,
            String threeLetterName) {
        super(mol);
        // Going through the setters turns null arguments into "".
        setOneLetterName(oneLetterName);
        setThreeLetterName(threeLetterName);
        sgroupType = SgroupType.SUPERATOM.ordinal();
    }

    /**
     * Returns the one letter name. It default value is an empty string.
     * @return  Returns the one letter name of the aminoacid s-group.
     */
    public String getOneLetterName() {
        return oneLetterName;
    }

    /**
     * Sets the one letter name of the aminoacid s-group.
     * @param oneLetterName   One letter name.
     */
    public final void setOneLetterName(String oneLetterName) {
        this.oneLetterName = oneLetterName == null ? "" : oneLetterName;
    }

    /**
     * Returns the three letter name. It default value is an empty string.
     *
     * @return  Returns the three letter name of the aminoacid s-group.
     */
    public String getThreeLetterName() {
        return threeLetterName;
    }

    /**
     * Sets the three letter name of the aminoacid s-group.
     *
     * @param threeLetterName  Three letter name.
     */
    public final void setThreeLetterName(String threeLetterName) {
        this.threeLetterName = threeLetterName == null ? "" : threeLetterName;
    }

    /**
     * Returns the modified state of the aminoacid s-group.
     *
     * @return Returns true if the amino acid is modified, otherwise returns false.
     */
    public boolean isModified() {
        return modified;
    }

    private void writeObject(ObjectOutputStream oos) throws IOException {
        
        // Format version 1 leads the data; readObject rejects anything higher.
        oos.writeByte(1);
        oos.writeObject(oneLetterName);
        oos.writeObject(threeLetterName);
        oos.writeBoolean(modified);
        
    }

    private void readObject(ObjectInputStream ois)
        throws ClassNotFoundException, IOException {
            // Versions of 1 or lower are read with the same layout.
            int version = ois.readByte();
            if (version > 1) {
                throw new IOException("Cannot deserialize amino acid s-group " +
                        "with future version (" + version + ")");
            }
            // Read in the order writeObject wrote them: one-letter name, three-letter name, then
            // the flag.
            oneLetterName = (String) ois.readObject();
            threeLetterName = (String) ois.readObject();
            modified = ois.readBoolean();
    }

    /**
     * Clones the aminoacid s-group.
     *
     * @return  The cloned object.
     */
    @Override
    public AminoAcidSgroup clone() {
        // Built without a molecule, parent or index map; leaving groups are copied separately.
        AminoAcidSgroup clonedAminoAcid = new AminoAcidSgroup(this, null, null,
                null);
        cloneLeavingGroups(clonedAminoAcid);
        clonedAminoAcid.setOneLetterName(oneLetterName);
        clonedAminoAcid.setThreeLetterName(threeLetterName);
        clonedAminoAcid.modified = modified;
        return clonedAminoAcid;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected Sgroup cloneSgroup(Molecule mol, Sgroup parent, int[] atomIndexMap) {
        return new AminoAcidSgroup(this, mol, parent, atomIndexMap);
    }

    /**
     * Returns the subscript of the s-group. If the subscript is not defined and a
     * 'three letter name' is set, the three letter name is returned. Otherwise
     * the 'one letter name' is returned.
     *
     * @return the subscript of the s-group
     */
    @Override
    public String getSubscript() {
        return fillAndGetSubscript();
    }

    /**
     * Fill the subscript with the appropriate letter names and return with
     * that, optionally extended with {@code (mod)}.
     * @return the filled subscript
     */
    private String fillAndGetSubscript() {
        String subScript = super.getSubscript();
        // With no own subscript, the three-letter name is used if set, otherwise the one-letter
        // name. For example, no subscript, three-letter name "Ala" and the modified flag give
        // "Ala(mod)".
        if (subScript == null || "".equals(subScript)) {
            if (!threeLetterName.isEmpty()) {
                subScript = threeLetterName;
            } else {
                subScript = oneLetterName;
            }
        }
        // Applied even when both names are empty, which yields just "(mod)".
        if (isModified()) {
            subScript += "(mod)";
        }
        return subScript;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected AminoAcidSgroup createGroup() {
        // Copies names and flag through the clone constructor without a molecule.
        return new AminoAcidSgroup(this, null, null, null);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void calculateCoordinates(Molecule parentMol, MolBond[] xbonds,
            MoleculeGraph sxgraph, int flags, boolean isContract, SelectionMolecule xsgs,
            List<Double> xBondLength) {
        AminoAcidSgroupCoords calculator = new AminoAcidSgroupCoords();
        calculator.setMolecule(parentMol);
        calculator.setSgroupBonds(xbonds);
        calculator.setSgroupBondLength(xBondLength);
        // Contracting uses this group's own graph. Expanding uses the given graph, flags and other
        // s-groups and works from the super atom.
        if (isContract) {
            calculator.setSgroupGraph(sgroupGraph);
            calculator.contract(this);
        } else {
            calculator.setSgroupGraph(sxgraph);
            calculator.setOptions(flags);
            calculator.setOtherSgroup(xsgs);
            calculator.expand(getSuperAtom());
        }
    }

    /**
     * Always false for this s-group type.
     */
    boolean expandSequence() {
        return false;
    }

    boolean contractSequence() {
        return false;
    }

    @Override
    public SgroupType getSgroupType() {
        return SgroupType.AMINOACID;
    }
}
