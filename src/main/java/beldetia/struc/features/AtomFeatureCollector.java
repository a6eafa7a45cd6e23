/*
 * Builds the set of atom-level features present in a molecule. The static collectFeatures makes a
 * fresh collector for each call, so the features set starts empty. It then runs a bicyclo stereo
 * recognizer over the whole molecule once and tests each atom in turn, adding a constant whenever
 * any atom shows that feature. The result records which features occur, never on which atoms or
 * how often.
 */
package beldetia.struc.features;

import beldetia.core.calculations.stereo.BicycloStereoRecognizer;
import beldetia.struc.AtomProperty;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.EnumSet;

class AtomFeatureCollector {

    private Molecule molecule;
    private EnumSet<AtomFeature> features = EnumSet.noneOf(AtomFeature.class);

    private AtomFeatureCollector(Molecule molecule) {
        this.molecule = molecule;
    }

    private EnumSet<AtomFeature> collectFeatures() {
        if (molecule.getAtomCount()>0) features.add(AtomFeature.ATOM_TYPE);
        BicycloStereoRecognizer recognizer = new BicycloStereoRecognizer();
        recognizer.calculateDescriptors(molecule);
        // Global and local descriptors are reported separately, and a non-empty list of either
        // kind adds its feature; LOCAL_BICYCLO_STEREO can also come later from one atom's own
        // bicyclo stereo.
        if (!recognizer.getDescriptors().isEmpty()) features.add(AtomFeature.GLOBAL_BICYCLO_STEREO);
        if(!recognizer.getLocalDescriptors().isEmpty()) features.add(AtomFeature.LOCAL_BICYCLO_STEREO);
        for (int i = 0; i < molecule.getGraphUnion().getAtomCount(); i++) {
            MolAtom molAtom = molecule.getAtom(i);
            if (molAtom.isPseudo()) features.add(AtomFeature.PSEUDO_ATOM);
            if (molAtom.getCharge()!=0) features.add(AtomFeature.CHARGE);

            int atno = molAtom.getAtno();
            // N, P or As
            boolean isSpecAtomForImplicitH = (atno == 7 || atno == 15 || atno == 33);
            if (isSpecAtomForImplicitH && molAtom.getImplicitHcount() != 0) {
                int qAromaticity = molAtom.getQueryAromaticity();
                // Query aromaticity 1 adds the feature whatever the bonds are, 0 needs at least
                // one aromatic bond, and any other value never adds it; e.g. a nitrogen with
                // implicit H count 1, query aromaticity 0 and one bond of type 4 adds it.
                if ((qAromaticity==0 && hasAromaticBond(molAtom)) || (qAromaticity==1)) {
                    features.add(AtomFeature.IMPLICIT_HYDROGEN_ON_AROMATIC_N_P_AS);
                }
            }
                
            if (molAtom.getMassno()>0) features.add(AtomFeature.ISOTOPE);
            if (molAtom.getElectronProp()>0) features.add(AtomFeature.ELECTRON_PROPERTY);
            if (molAtom.getAliasstr()!=null) features.add(AtomFeature.ATOM_ALIAS);
            if (hasLinkNodeOut(molAtom)) features.add(AtomFeature.LINK_NODE_OUT);
            if (hasLinkNodeRepetition(molAtom)) features.add(AtomFeature.LINK_NODE_REPETITION);
            if (molAtom.getAtomMap()!=0) features.add(AtomFeature.ATOM_MAPPING);
            if (molAtom.getExtraLabel()!=null) features.add(AtomFeature.EXTRA_LABEL);
            // The branches exclude each other: 134 adds R_ATOM, plus R_ATOM_LIGAND_ORDER when the
            // atom has two or more bonds, while 138 adds only R_GROUP_ATTACHMENT_POINT.
            if (molAtom.getAtno() == 134) {
                features.add(AtomFeature.R_ATOM);
                if(molAtom.getBondCount() > 1) features.add(AtomFeature.R_ATOM_LIGAND_ORDER);
            } else if (molAtom.getAtno() == 138) {
                features.add(AtomFeature.R_GROUP_ATTACHMENT_POINT);
            }
            
            if (molAtom.getAtno() == 131) features.add(AtomFeature.ANY_ATOM);
            if (molAtom.getAtno() == 132) features.add(AtomFeature.HETERO_ATOM);
            if (molAtom.getAtno() == 128) features.add(AtomFeature.LIST_ATOM);
            if (molAtom.getAtno() == 129) features.add(AtomFeature.NOT_LIST_ATOM);
            
            if (molAtom.hasQProps()) features.add(AtomFeature.QUERY_PROPERTIES);
            if (hasEnhancedStereo(molAtom)) features.add(AtomFeature.ENHANCED_STEREO);
            if (molAtom.getValenceProp()>-1) features.add(AtomFeature.VALENCE_PROPERTY);
            if (molAtom.getRadicalValue()!= AtomProperty.Radical.NO_RADICAL) features.add(AtomFeature.RADICAL);
            if (molAtom.getReactionStereo()!=0) features.add(AtomFeature.REACTION_STEREO);
            if (hasResidue(molAtom)) features.add(AtomFeature.RESIDUE);
            if (hasCoordinates(molAtom)) features.add(AtomFeature.COORDINATES);
            int parity = molecule.getParity(i);
            // parity value 3 is treated as no parity
            if (parity==3) parity = 0;
            // PARITY_ALLENE and PARITY_TETRAHEDRAL are checked only for atoms with a nonzero
            // parity, and any parity type other than 1 or 2 adds PARITY_GLOBAL alone.
            if (parity!=0) {
                features.add(AtomFeature.PARITY_GLOBAL);
                if (molecule.getParityType(i)==2) features.add(AtomFeature.PARITY_ALLENE);
                if (molecule.getParityType(i)==1) features.add(AtomFeature.PARITY_TETRAHEDRAL);
            }
            int localParity = molecule.getLocalParity(i);
            if (localParity==3) localParity = 0;
            if (localParity!=0) features.add(AtomFeature.PARITY_LOCAL);
            if (molAtom.propertyCount()>0) features.add(AtomFeature.ATOM_PROPERTY);
            if (molAtom.getBicycloStereo()!=null) features.add(AtomFeature.LOCAL_BICYCLO_STEREO);
        }
        return features;
    }

    /**
     * Masks the type to its low four bits before comparing with 4, the value bondType maps to
     * AROMATIC; e.g. a type of 0x14 also matches.
     */
    private static boolean hasAromaticBond(MolAtom molAtom) {
        for (MolBond bond : molAtom.bonds()) {
            if ((bond.getType() & 0xf) == 4) {
                return true;
            }
        }
        return false;
    }

    /**
     * An atom exactly at the origin counts as having no coordinates, so COORDINATES needs at least
     * one atom off (0, 0, 0).
     */
    private boolean hasCoordinates(MolAtom molAtom) {
        return molAtom.getX()!=0 || molAtom.getY()!=0 || molAtom.getZ()!=0;
    }

    private boolean hasResidue(MolAtom molAtom) {
        return molAtom.getResidueType()!=0 || molAtom.getResidueSeq()!=0 || molAtom.getResidueAtomId()!=0;
    }

    /**
     * Type 0 with group number 1 counts as no enhanced stereo; any other type or number adds the
     * feature.
     */
    private boolean hasEnhancedStereo(MolAtom molAtom) {
        return molAtom.getStereoGroupType()!=0 || molAtom.getStereoGroupNumber()!=1;
    }

    /**
     * An outer atom index of -1 means none; either of the two slots being set adds LINK_NODE_OUT.
     */
    private boolean hasLinkNodeOut(MolAtom molAtom) {
        return molAtom.getLinkNodeOuterAtom(0)!=-1
                || molAtom.getLinkNodeOuterAtom(1)!=-1;
    }

    /**
     * Repetition 1..1 counts as none; e.g. min 1 with max 3 adds the feature.
     */
    private boolean hasLinkNodeRepetition(MolAtom molAtom) {
        return molAtom.getMinRepetitions() != 1
                || molAtom.getMaxRepetitions() != 1;
    }

    public static EnumSet<AtomFeature> collectFeatures(Molecule molecule) {
        AtomFeatureCollector atomFeatureCollector = new AtomFeatureCollector(molecule);
        return atomFeatureCollector.collectFeatures();
    }

}
