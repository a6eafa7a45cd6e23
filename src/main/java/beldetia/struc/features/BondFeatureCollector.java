/*
 * Builds the set of bond-level features present in a molecule. The static collectFeatures creates
 * a new collector whose set starts empty, then runs ten checks on each bond in index order. Each
 * check only adds to the shared set, so the result marks which features occur on any bond, not
 * which bonds carry them.
 */
package beldetia.struc.features;

import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.stereo.EZConfiguration;

import java.util.EnumSet;

class BondFeatureCollector {

    private Molecule molecule;
    private EnumSet<BondFeature> features = EnumSet.noneOf(BondFeature.class);
    
    private BondFeatureCollector(Molecule molecule) {
        this.molecule = molecule;
    }

    public static EnumSet<BondFeature> collectFeatures(Molecule molecule) {
        return new BondFeatureCollector(molecule).collectFeatures();
    }

    private EnumSet<BondFeature> collectFeatures() {
        for (int i = 0; i < molecule.getBondCount(); i++) {
            MolBond bond = molecule.getBond(i);
            bondType(bond);
            ezStereo(bond);
            globalDoubleBondStereo(bond);
            localDoubleBondStereo(bond);
            bondProperty(bond);
            queryString(bond);
            topology(bond);
            reactingCenter(bond);
            wedge(bond);
            stereo2Care(bond);
        }
        return features;
    }

    private void stereo2Care(MolBond bond) {
        // Any bit of mask 0x200 in the bond flags adds STEREO2_CARE.
        if ((bond.getFlags() & 0x200) != 0) features.add(BondFeature.STEREO2_CARE);
    }

    private void ezStereo(MolBond bond) {
        if (molecule.getEZStereo(bond)!= EZConfiguration.NONE) features.add(BondFeature.E_Z_STEREO);
    }

    private void wedge(MolBond bond) {
        // Either bit of mask 0x30 adds WEDGE.
        if ((bond.getFlags() & 0x30)!=0) features.add(BondFeature.WEDGE);
    }

    private void globalDoubleBondStereo(MolBond bond) {
        // Passes the bond's CT atoms 1 and 4 with the last argument true, and any nonzero result
        // adds the feature; localDoubleBondStereo repeats the call with false.
        if (molecule.getStereo2(bond, bond.getCTAtom1(), bond.getCTAtom4(), true)!=0) features.add(BondFeature.GLOBAL_DOUBLE_BOND_STEREO);
    }

    private void localDoubleBondStereo(MolBond bond) {
        if (molecule.getStereo2(bond, bond.getCTAtom1(), bond.getCTAtom4(), false) != 0) {
            features.add(BondFeature.LOCAL_DOUBLE_BOND_STEREO);
        }
    }

    private void reactingCenter(MolBond bond) {
        // The masked value can't be negative, so greater than 0 here means any bit of 0xf000 is
        // set.
        if ((bond.getFlags()&0xf000)>0) features.add(BondFeature.REACTING_CENTER);
    }

    private void topology(MolBond bond) {
        // Any bit of 0xc00 adds TOPOLOGY, by the same reasoning as reactingCenter.
        if (((bond.getFlags()&0xc00)>0)) features.add(BondFeature.TOPOLOGY);
    }

    private void queryString(MolBond bond) {
        if (bond.getQuerystr()!=null) features.add(BondFeature.QUERY_STRING);
    }

    private void bondProperty(MolBond bond) {
        if (bond.propertyCount()>0) features.add(BondFeature.BOND_PROPERTY);
    }

    private void bondType(MolBond bond) {
        // Types with no case, such as 8 or anything above 10, add no type feature, while the other
        // nine checks still run for that bond.
        switch (bond.getType()) {
            case 0:
                features.add(BondFeature.ANY); break;
            case 1:
                features.add(BondFeature.SINGLE); break;
            case 2:
                features.add(BondFeature.DOUBLE); break;
            case 3:
                features.add(BondFeature.TRIPLE); break;
            case 4:
                features.add(BondFeature.AROMATIC); break;
            case 5:
                features.add(BondFeature.SINGLE_OR_DOUBLE); break;
            case 6:
                features.add(BondFeature.SINGLE_OR_AROMATIC); break;
            case 7:
                features.add(BondFeature.DOUBLE_OR_AROMATIC); break;
            case 9:
                features.add(BondFeature.COORDINATE); break;
            case 10:
                features.add(BondFeature.HYDROGEN); break;
        }
    }
}
