package beldetia.struc;

import beldetia.core.SequenceBuildingException;
import beldetia.core.builders.AbbreviationAtomBuilder;
import beldetia.core.builders.MoleculeBuilder;
import beldetia.core.structure.AbbreviationForBuilder;
import beldetia.core.structure.MoleculeForBuilder;
import beldetia.core.structure.Sequence;
import beldetia.struc.sgroup.NoFreeAttachmentPointException;

/**
 * {@inheritDoc}
 *
 * Note, that random access is not provided by this class (no easy way of getting the first lysine slot for example).
 */
public class DefaultSequenceBuilder<A, B> implements Sequence<MoleculeForBuilder, AbbreviationForBuilder<A>> {
    private MoleculeBuilder<A, B> moleculeBuilder;
    private A lastResidueReference = null;
    private AbbreviationForBuilder<A> lastResidue = null;
    private int residueCount = 0;

    public DefaultSequenceBuilder(MoleculeBuilder<A, B> moleculeBuilder) {
        this.moleculeBuilder = moleculeBuilder;
    }

    /**
     * {@inheritDoc}
     * <br>
     * When a residue other than the first is added to the sequence, the second attachment point of the previous residue
     * will be connected to the first attachment point of the new residue after freshly adding it to the underlying
     * molecule. If the connection cannot be made, this method throws a SequenceBuildingException,
     * and the residue is added to the molecule without connections.
     */
    @Override
    public void add(AbbreviationForBuilder<A> residue) {
        // Every residue is placed at the origin; this class does no layout.
        final AbbreviationAtomBuilder<A> atomBuilder = moleculeBuilder.createAbbrevAtomBuilder(residue);
        atomBuilder.setCoordinates(0, 0);
        // The residue is added before the bond is tried, so it stays in the molecule even when
        // connecting fails.
        final A thisResidueReference = atomBuilder.add();
        if (lastResidueReference != null) {
            try {
                // Applies only to the second residue. A first residue with a single attachment
                // point connects through point 1 instead of 2.
                if (residueCount == 1 && lastResidue.getAttachmentPointCount() == 1) { // Use default of first AP if only one is available
                    moleculeBuilder.createBondBuilder(lastResidueReference, 1, thisResidueReference, 1).add();
                }
                else {
                    moleculeBuilder.createBondBuilder(lastResidueReference, 2, thisResidueReference, 1).add();
                }
            }
            catch (NoFreeAttachmentPointException e) {
                // References and the count are not updated on this path. The next residue
                // therefore connects to the same previous residue, and the count leaves out the
                // unconnected one.
                throw new SequenceBuildingException("Cannot connect the residue to the sequence, since there are no available free" +
                        " attachment points at the end of sequence or in the residue to add. Reidue is added to structure " +
                        "without connections.", e);
            }
        }
        lastResidueReference = thisResidueReference;
        lastResidue = residue;
        ++residueCount;
    }

    /**
     * Forwards a call to  moleculeBuilder.construct();
     * @return the Molecule object as it is built
     */
    @Override
    public MoleculeForBuilder getStructure() {
        // Nothing is cached here; every call goes through construct.
        return moleculeBuilder.construct();
    }

    @Override
    public int getResidueCount() {
        return residueCount;
    }
}
