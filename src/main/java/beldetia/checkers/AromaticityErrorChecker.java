/*
 * Reports aromatic bonds that fail a dearomatize and rearomatize round trip on a clone: first
 * bonds still aromatic after dearomatization, then, if the graph invariants change after
 * rearomatizing with the chosen method, checked bonds whose type differs from an untouched clone.
 * Aromatic bonds between atoms of a multicenter S-group whose central atom has a type-9 bond are
 * left out. The method is held both as the int type and as the string aromType, which the
 * constructors and setType keep in step.
 */
package beldetia.checkers;

import beldetia.checkers.result.AromaticityCheckerResult;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.sgroup.MulticenterSgroup;

import com.beldetia.common.annotations.PublicAPI;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Checker detects aromatic system that cannot be dearomatized or rearomatizing with the given
 * method does not reproduce the initial molecule:<table><tr><td>&loz; General</td><td>&loz; Basic</td><td>&loz; Loose</td></tr></table>
 */
@CheckerInfo(name = "Aromaticity Error Checker", localMenuName = "Aromaticity Error",
        description = "Detects incorrect aromaticities",
        noErrorMessage = "No aromaticity error found",
        oneErrorMessage = "invalid aromatic bond found",
        moreErrorMessage = "invalid aromatic bonds found",
        editorClassName = "beldetia.marvin.sketch.swing.modules.checker.editors.AromaticityErrorCheckerEditor",
        severity = CheckerSeverity.ERROR,
        actionStringToken = "aromaticity,aromaticityerror",
        helpText = "Checker detects:"
                + "<table><tr><td>&loz; General</td><td>&loz; Basic</td><td>&loz; Loose</td></tr></table>"
                + "aromatic system that cannot be dearomatized or rearomatizing"
                + " with the given method does not reproduce the initial molecule")

@PublicAPI
public class AromaticityErrorChecker extends AbstractStructureChecker {

    /**
     * "type" is the parameter map key, the persistent alias of aromType and the event name used by
     * setType.
     */
    public static final String PROPERTY_KEY_TYPE = "type";
    public static final String PROPERTY_KEY_AROM_TYPE = "aromType";

    // aromatization method: 1 = basic, 2 = general, 3 = loose
    private int type;
    /**
     * The string form is the persisted one, and the int type is derived from it in the map
     * constructor.
     */
    @Persistent(alias = PROPERTY_KEY_TYPE)
    private String aromType;

    /**
     * The default method is general, which is 2.
     */
    public AromaticityErrorChecker() {
        super(StructureCheckerErrorType.AROMATICITY);
        type = 2;
        aromType = "general";
    }

    /**
     * Any value other than "basic" or "loose", including a missing key, gives type 2, while
     * aromType keeps the string exactly as given.
     */
    public AromaticityErrorChecker(Map<String, String> params) {
        super(StructureCheckerErrorType.AROMATICITY);
        aromType = params.get(PROPERTY_KEY_TYPE);
        if ("basic".equals(aromType)) {
            this.type = 1;
        } else if ("loose".equals(aromType)) {
            this.type = 3;
        } else {
            this.type = 2;
        }
    }

    /**
     * Works on two clones, so the caller's molecule is not modified, and reports bonds of the
     * original by index; this relies on clones keeping bond order.
     */
    protected StructureCheckerResult check1(Molecule molecule) {
        Molecule copy1 = molecule.clone();
        List<Integer> bondsToCheck = new ArrayList<Integer>();
        List<Integer> bondsToSkip = new ArrayList<Integer>();
        // Sorts each aromatic bond into the checked or skipped list by its multicenter membership.
        for (int i = 0; i < copy1.getBondCount(); ++i) {
            if (copy1.getBond(i).getType() == MolBond.AROMATIC) {
                if (notPartOfConnectedMulticenter(copy1, copy1.getBond(i))) {
                    bondsToCheck.add(i);
                } else {
                    bondsToSkip.add(i);
                }
            }
        }
        Molecule copy2 = molecule.clone();
        // Only copy1 is dearomatized, so copy2 still holds the original bonds for the comparison
        // below.
        copy1.dearomatize();
        List<MolBond> bonds = new ArrayList<MolBond>();
        for (int i = 0; i < copy1.getBondCount(); ++i) {
            // A bond still aromatic after dearomatization could not be resolved and is reported
            // unless it was skipped.
            if (!bondsToSkip.contains(i) && copy1.getBond(i).getType() == MolBond.AROMATIC) {
                bonds.add(molecule.getBond(i));
            }
        }
        // The method from type (1, 2 or 3) is applied to the dearomatized copy.
        copy1.aromatize(type);

        int[] grinv1 = new int[copy1.getAtomCount()];
        int[] grinv2 = new int[copy2.getAtomCount()];
        copy1.getGrinv(grinv1);
        copy2.getGrinv(grinv2);
        // Bond types are compared one by one only if the per-atom invariants or the CC value
        // differ from the untouched copy.
        if (!Arrays.equals(grinv1, grinv2) || copy1.getGrinvCC() != copy2.getGrinvCC()) {
            for (int i = 0; i < copy1.getBondArray().length; ++i) {
                if (!bondsToSkip.contains(i)
                        && bondsToCheck.contains(i)
                        && copy1.getBond(i).getType() != copy2.getBond(i).getType()) {
                    bonds.add(molecule.getBond(i));
                }
            }
        }

        // The error count is the number of collected bonds, and no atoms are reported.
        return bonds.isEmpty() ? null
                : new AromaticityCheckerResult(this, new ArrayList<>(), bonds,
                molecule, getErrorDescription(bonds.size()), type,
                getName(), getLocalMenuName(), getHelpText(), getIcon());
    }

    /**
     * Returns false only when both bond atoms belong to a multicenter S-group whose central atom
     * has a bond of type 9; with no S-groups it returns true.
     */
    private static boolean notPartOfConnectedMulticenter(Molecule mol, MolBond bond) {
        for (int i = 0; i < mol.getSgroupCount(); i++) {
            if (mol.getSgroup(i) instanceof MulticenterSgroup) {
                MulticenterSgroup group = (MulticenterSgroup) mol.getSgroup(i);
                if (Arrays.asList(group.getAtomArray()).contains(bond.getAtom1())
                        && Arrays.asList(group.getAtomArray()).contains(bond.getAtom2())) {
                    for (int j = 0; j < group.getCentralAtom().getBondCount(); ++j) {
                        if (group.getCentralAtom().getBond(j).getType() == 9) {
                            return false;
                        }
                    }
                }
            }
        }
        return true;
    }

    /**
     * Beyond the superclass test, only the int type is compared.
     */
    @Override
    public boolean equals(Object obj) {
        if (!super.equals(obj)) {
            return false;
        }
        return type == ((AromaticityErrorChecker) obj).type;
    }

    @Override
    public int hashCode() {
        // Types 1, 2 and 3 add 31, 62 and 93 to the superclass hash.
        return super.hashCode() + 31 * type;
    }

    public int getType() {
        return type;
    }

    /**
     * Stores the int as given, and only 1 and 3 map to their own names; for example setType(7)
     * keeps 7 with aromType "general".
     */
    public void setType(int type) {
        int oldValue = this.type;
        this.type = type;
        switch (type) {
            case 1:
                aromType = "basic";
                break;
            case 3:
                aromType = "loose";
                break;
            default:
                aromType = "general";
                break;
        }
        propertyChangeSupport.firePropertyChange(PROPERTY_KEY_TYPE, oldValue, type);
    }

    public String getAromType() {
        return aromType;
    }

}
