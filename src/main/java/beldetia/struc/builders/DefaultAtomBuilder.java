/*
 * Builds one atom for a MoleculeGraph: the inherited setters edit a fresh MolAtom and add()
 * inserts it once. The query, list, link node, stereo, R-group and reaction stereo setters each
 * call checkConstructed first and then write coded values to the atom. add() enforces the
 * coordinate rule for molecules that have a dimension, raises the molecule's dimension when
 * needed, applies the recorded R-group attachment points and locks the builder.
 */
package beldetia.struc.builders;

import beldetia.core.builders.AtomBuilder;
import beldetia.struc.AtomPropertyType;
import beldetia.struc.MolAtom;
import beldetia.struc.MoleculeGraph;

import java.util.HashMap;
import java.util.Map;

public class DefaultAtomBuilder extends DefaultAtomicObjectBuilder implements AtomBuilder<Integer> {

    /** Attachment points for the atom (attachment point id -&gt; attachment order) */
    private final transient Map<Integer, Integer> attachments;

    /**
     * Constructor for the atom builder.
     *
     * @param mol the molecule to construct the atom in
     */
    public DefaultAtomBuilder(MoleculeGraph mol) {
        molecule = mol;
        // The atom starts with atomic number 6 until setAtomicNumber or setQueryAtom replaces it.
        atom = new MolAtom(6);
        attachments = new HashMap<>();
    }
    
    /**
     * Adds the built atom to the molecule.
     *
     * @return the index of the added atom
     * @throws IllegalStateException if atom was added before
     * @throws InconsistentMoleculeException in case of inconsistent atom
     */
    @Override
    public Integer add() {
        if (isConstructed) {
            throw new IllegalStateException("The atom was added to the molecule" +
                    "already. It is not possible to add it again.");
        }
        // Once the molecule has a dimension, each new atom must have been given coordinates.
        if (dimension == 0 && molecule.getDim() > 0) {
            throw new InconsistentMoleculeException(
                    "Coordinates should have been set for atom added to molecule with dimensions.");
        }
        molecule.add(atom);
        // The dimension is only raised, so a 2D molecule receiving an atom with 3D coordinates
        // becomes 3D.
        if (molecule.getDim() < dimension) {
            molecule.setDim(dimension);            
        }
        // Attachment points are applied only after the atom is in the molecule; each entry passes
        // its id and order.
        for (Map.Entry<Integer, Integer> entry : attachments.entrySet()) {
            atom.addRgroupAttachmentPoint(entry.getKey(), entry.getValue());
        }
        isConstructed = true;
        // Returns the atom's index after insertion.
        return molecule.indexOf(atom);
    }

    /**
     * @inheritDoc
     */
    @Override
    public void setQueryAtom(AtomPropertyType.QueryAtom symbol) {
        checkConstructed();
        // Each query symbol maps to a fixed atomic number code. X also sets alias "X" and query
        // property "0" to null. AH, QH, M, MH, XH and BEILSTEINGENERIC share code 136 with
        // property "0" set to -1, while PSEUDO gets 136 with no property.
        switch (symbol) {
        case A:
            atom.setAtno(131);
            break;
        case Q:
            atom.setAtno(132);
            break;
        case X:
            atom.setAtno(136);
            setAlias("X");
            atom.setQProp("0", null);
            break;
        case STAR:
            atom.setAtno(133);
            break;
        case R:
            atom.setAtno(134);
            break;
        case AH: case QH: case M: case MH: case XH:
            atom.setAtno(136);
            setQueryProperty("0", -1);
            break;
        case BEILSTEINGENERIC:
            atom.setAtno(136);
            setQueryProperty("0", -1);
            break;
        case PSEUDO:
            atom.setAtno(136);
            break;
        case LIST:
            atom.setAtno(128);
            break;
        case NOTLIST:
            atom.setAtno(129);
            break;
        default:
            throw new IllegalArgumentException("Unknown query atom type");
        }
    }

    /**
     * @inheritDoc
     */
    @Override
    public void setQueryProperty(String prop, int value) {
        checkConstructed();
        atom.setQProp(prop, value);
    }

    /**
     * @inheritDoc
     */
    @Override
    public void setList(int[] list) {
        checkConstructed();
        atom.setList(list);
    }

    /**
     * @inheritDoc
     */
    @Override
    public void setLinkNode(int repeatCount) {
        // Outer atoms are set for indices 0 and 1, and repetitions run from 1 to repeatCount, so
        // repeatCount 4 allows 1 to 4.
        checkConstructed();
        atom.setLinkNodeOuterAtom(0, 0);
        atom.setLinkNodeOuterAtom(1, 1);
        atom.setMinRepetitions(1);
        atom.setMaxRepetitions(repeatCount);
    }

    /**
     * @inheritDoc
     */
    @Override
    public void setEnhancedStereo(AtomPropertyType.EnhancedStereo type, int number) {
        checkConstructed();
        // AND (type 3) and OR (type 2) store the group number and are refused in a molecule with
        // absolute stereo. ABS (type 1) ignores number and does nothing if the molecule is already
        // absolute.
        switch (type) {
            case AND:
                if (molecule.isAbsStereo()) {
                    throw new InconsistentMoleculeException("The molecule already contains stereo information.");
                }
                atom.setStereoGroupType(3);
                atom.setStereoGroupNumber(number);
                break;
            case OR:
                if (molecule.isAbsStereo()) {
                    throw new InconsistentMoleculeException("The molecule already contains stereo information.");
                }
                atom.setStereoGroupType(2);
                atom.setStereoGroupNumber(number);
                break;
            case ABS:
                if (molecule.isAbsStereo()) {
                    break;
                }
                atom.setStereoGroupType(1);
                break;
            default:
                throw new IllegalArgumentException("Unknown enhanced stereo type.");
        }
    }

    /**
     * @inheritDoc
     */
    @Override
    public void setRgroupId(int rgroupId) {
        checkConstructed();
        atom.setRgroup(rgroupId);
    }

    /**
     * @inheritDoc
     */
    @Override
    public void setReactionStereo(ReactionStereo stereo) {
        checkConstructed();
        // Inversion is stored as 1 and retention as 2; anything else throws.
        switch (stereo) {
            case INVERSION:
                atom.setReactionStereo(1);
                break;
            case RETENTION:
                atom.setReactionStereo(2);
                break;
            default:
                throw new IllegalArgumentException("Unknown reaction stereo type.");
        }
    }
}
