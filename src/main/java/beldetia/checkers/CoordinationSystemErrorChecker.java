/*
 * Checks multicenter S-groups for three kinds of wrong bond. The first is any bond from the
 * central atom to an atom of its own group. The second is a coordinative bond from the centre to
 * another multicenter atom. The third is a non-coordinative bond from an outside atom coordinated
 * to the centre to any atom of the group. S-groups are examined in order, and the first one that
 * yields a wrong bond alone makes up the result.
 */
package beldetia.checkers;

import beldetia.checkers.result.DefaultStructureCheckerResult;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.sgroup.MulticenterSgroup;

import com.beldetia.common.annotations.PublicAPI;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@CheckerInfo(
        name = "Coordination System Error Checker",
        localMenuName = "Coordination System Error",
        description = "Detects various coordination system drawing problems",
        noErrorMessage = "No invalid coordination system found",
        oneErrorMessage = "invalid coordination system found",
        moreErrorMessage = "invalid coordination systems found",
        severity = CheckerSeverity.ERROR,
        actionStringToken = "coordsystem",
        helpText = "Checker detects errors in the use of coordinative bonds:<table>"
                + "<tr><td>&loz; two multicenters connected with a bond</td></tr>"
                + "<tr><td>&loz; coordinated atom is connected to an atom of the same multicenter with a coordinative bond</td></tr>"
                + "<tr><td>&loz; multicenter merged with one of its atoms</td></tr>"
                + "</table>"
)
@PublicAPI
public class CoordinationSystemErrorChecker extends AbstractStructureChecker {

    public CoordinationSystemErrorChecker() {
        super(StructureCheckerErrorType.INVALID_COORD_SYSTEM);
    }

    @Override
    protected StructureCheckerResult check1(final Molecule molecule) {
        for (int k = 0; k < molecule.getSgroupCount(); k++) {
            // The list is created anew for each S-group, so a result's count covers one
            // multicenter only.
            final List<MolBond> bonds = new ArrayList<MolBond>();
            if (molecule.getSgroup(k) instanceof MulticenterSgroup) {
                // collect invalid bonds: bonds between the multicenter and its own atoms,
                // coordinative bonds between two multicenters, and non-coordinative bonds
                // between a coordinated atom and the atoms of the group
                MulticenterSgroup group = (MulticenterSgroup) molecule.getSgroup(k);
                MolAtom multicenter = group.getCentralAtom();
                List<MolAtom> groupAtoms = Arrays.asList(group.getAtomArray());
                for (int i = 0; i < group.getAtomCount(); i++) {
                    // A null from getBondTo means the centre is not bonded to that atom, which is
                    // the valid case.
                    MolBond bond = multicenter.getBondTo(group.getAtom(i));
                    if (bond != null) {
                        bonds.add(bond);
                    }
                }
                for (int i = 0; i < multicenter.getBondCount(); i++) {
                    MolBond bond = multicenter.getBond(i);
                    // 9: coordinative bond type
                    if (bond.getType() == 9) {
                        MolAtom atom = bond.getOtherAtom(multicenter);
                        // 137: multicenter atom number
                        if (atom.getAtno() == 137) {
                            bonds.add(bond);
                        } else if (!groupAtoms.contains(atom)) {
                            // Atoms of the group itself are not checked here, because the first
                            // loop already added their bonds to the centre.
                            for (MolAtom molAtom : groupAtoms) {
                                MolBond bondToGroop = atom.getBondTo(molAtom);
                                // Example: an atom that is coordinated to the centre and also has
                                // a single bond to a group atom gets that single bond reported. A
                                // coordinative bond between the same two atoms is accepted.
                                if (bondToGroop != null && bondToGroop.getType() != 9) {
                                    bonds.add(bondToGroop);
                                }
                            }
                        }
                    }

                }


            }
            // The method returns at the first S-group with wrong bonds. If no S-group has any,
            // including a molecule with no S-groups, it falls through to null.
            if (!bonds.isEmpty()) {
                return new DefaultStructureCheckerResult(this, new ArrayList<MolAtom>(), bonds, errorType, molecule, getErrorDescription(bonds.size()), getName(), getLocalMenuName(), getHelpText(), getIcon(), bonds.size());
            }
        }
        return null;
    }

}
