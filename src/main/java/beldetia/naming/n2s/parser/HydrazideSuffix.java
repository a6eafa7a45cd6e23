package beldetia.naming.n2s.parser;

import beldetia.naming.n2s.lexer.data.LocantList;
import beldetia.naming.n2s.lexer.data.Str;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

/**
 * Hydrazide suffix.
 * <p/>
 * The hydrazide is first attached to any esterification points of the parent;
 * otherwise it is put to the end of the chain/ring with configuration
 * <code>C(=O)NN'</code>.
 * <p/>
 * When connected to a given atom that is a carbonyl, only <code>NN'</code>
 * is added to it.
 */
public class HydrazideSuffix extends StrSuffix {
    public HydrazideSuffix(Str structure, LocantList locants, int multiplicity) {
        super(structure, locants, multiplicity);
    }

    @Override
    public boolean connect(Str parent) {
        /*
        First, attach the hydrazide to the esterification points, if any.
         */
        MolAtom[] OHs = parent.getAllEsterificationPoints();
        // Esterification points take priority; each one receives its own copy of the hydrazide.
        if (OHs.length > 0) {

            Molecule hydrazide = getMol();

            for (MolAtom OH : OHs) {
                Molecule NN = hydrazide.clone();
                parent.getMolPublic().fuse(NN);
                // Atom 1 of the hydrazide copy is merged onto the parent atom, so that atom takes
                // its place in the parent.
                parent.mergeAtoms(OH, NN.getAtom(1));
            }

            // Returns false after attaching at esterification points, since the parent's own
            // connect was not used.
            return false;
        } else {
            // With no esterification point, the full C(=O)NN group is merged into the end of the
            // chain.
            resetStructure("C(=O)NN |$mergeWithChain;;2,N;1,N'$|");
            return parent.connect(this);
        }
    }

    @Override
    public void connect(Str parent, MolAtom connectionPoint) {
        // A carbonyl carbon already supplies the C(=O), so only the NN part is bonded to it.
        if (parent.hasKetone(connectionPoint)) {
            resetStructure("NN |$N;N'$|");
            Molecule hydrazine = getMol();
            parent.getParentMol().fuse(hydrazine);
            parent.getParentMol().add(new MolBond(connectionPoint, hydrazine.getAtom(0)));
        } else
            super.connect(parent, connectionPoint);
    }


}
