/*
 * Static lookups of the S-group bond container stored on a document under
 * SgroupBondHelper.BOND_LIST, plus a builder that fills it when it is missing. A selection
 * document is resolved to the document of the molecule that owns its first atom. The builder
 * registers each bond between two SgroupAtoms through a SgroupBondHelper, whose constructor stores
 * the container, and then reads it back from the document.
 */
package beldetia.marvin.paint.internal.util.sgroup;

import beldetia.marvin.paint.internal.MolPainterCommon;
import beldetia.struc.CTransform3D;
import beldetia.struc.MDocument;
import beldetia.struc.MDocumentUtil;
import beldetia.struc.MSelectionDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.sgroup.SgroupAtom;

public class SgroupBondUtil {
    /**
     * False for a null bond, a bond without a parent, or a document with no stored container.
     */
    public static boolean isBondRegisteredAsSgroupBond(MolBond bond) {
        if (bond == null) {
            return false;
        }
        SgroupBondContainer bondContainer = initBondContainerFromMoleculeGraph(bond.getParent());
        if (bondContainer == null) {
            return false;
        }
        return bondContainer.contains(bond);
    }

    /**
     * Returns null for a null document or when no container has been stored yet.
     */
    public static SgroupBondContainer initBondContainerFromDocument(MDocument doc) {
        SgroupBondContainer bonds = null;
        if (doc != null) {
            if ((doc instanceof MSelectionDocument)) {
                return getBondContainerOfSelectiondocumentThroughItsFirstAtom((MSelectionDocument) doc);
            } else {
                MDocumentUtil mdHelper = new MDocumentUtil(doc);
                bonds = (SgroupBondContainer) mdHelper.getTemporaryObject(SgroupBondHelper.BOND_LIST);
            }
        }
        return bonds;
    }

    /**
     * A selection document holds no container of its own, so this follows its first atom to the
     * owning molecule's document; any missing link along the way returns null.
     */
    private static SgroupBondContainer getBondContainerOfSelectiondocumentThroughItsFirstAtom(MSelectionDocument msdoc) {
        MoleculeGraph mg = msdoc.getMainMoleculeGraph();
        if (mg == null) {
            return null;
        }
        MolAtom firstAtom = null;
        if (mg.getAtomCount() > 0) {
            firstAtom = mg.getAtom(0);
        }
        if (firstAtom == null) {
            return null;
        }
        MoleculeGraph originalMolecule = firstAtom.getParent();
        if (originalMolecule == null) {
            return null;
        }
        MDocument originalDocument = originalMolecule.getDocument();
        if (originalDocument == null) {
            return null;
        }

        MDocumentUtil mdHelper = new MDocumentUtil(originalDocument);
        return (SgroupBondContainer) mdHelper.getTemporaryObject(SgroupBondHelper.BOND_LIST);
    }

    public static SgroupBondContainer initBondContainerFromMoleculeGraph(MoleculeGraph parent) {
        if (parent != null) {
            return initBondContainerFromDocument(parent.getDocument());
        }
        return null;
    }

    public static SgroupBondContainer initBondContainerFromDocument(MDocument doc, CTransform3D pretrf, MolPainterCommon common) {
        // builds and registers the container when the document has none yet
        SgroupBondContainer sgbc = SgroupBondUtil.initBondContainerFromDocument(doc);
        // Without a primary molecule nothing is built and null is returned.
        if (sgbc == null && doc != null) {
            if (doc.getPrimaryMolecule() != null) {
                sgbc = new SgroupBondContainer();
                SgroupBondHelper sgbh = new SgroupBondHelper(doc.getPrimaryMolecule(), common, pretrf, null);
                for (MolBond bond : doc.getMainMoleculeGraph().getGraphUnion().getBondArray()) {
                    if (bond.getAtom1() instanceof SgroupAtom && bond.getAtom2() instanceof SgroupAtom) {
                        sgbh.registerSgroupBond((SgroupAtom) bond.getAtom1(), (SgroupAtom) bond.getAtom2(), bond);
                    }
                }
                // Read back from the document because the registered entries live in the container
                // the helper stored on the molecule's document.
                return SgroupBondUtil.initBondContainerFromDocument(doc);
            }
        }
        return sgbc;
    }
}
