/*
 * Changes the flags of the clicked bond on each mouse press. Bonds with flags 1 or 2 toggle a form
 * with the top bit set, and bonds whose low type bits are 4 step through further flag states. Two
 * fields carry that step across repeated clicks, and any pointer movement clears them so the
 * sequence restarts. When stereo-related flags change, the bond leaves its Sgroup and both end
 * atoms are valence checked. Every edit is recorded in the editor history.
 */
package beldetia.marvin.sketch.tool;

import beldetia.core.calculations.valencecheck.ValenceCheckOptions;
import beldetia.marvin.paint.internal.util.sgroup.SgroupBondUtil;
import beldetia.marvin.sketch.MolEditor;
import beldetia.marvin.sketch.hit.BondPO;
import beldetia.marvin.sketch.hit.PointedObject;
import beldetia.marvin.sketch.hit.TargetCollector;
import beldetia.marvin.sketch.hit.collector.Collectors;
import beldetia.marvin.sketch.modules.SgroupUtilShadow;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.StereoConstants;

import java.awt.event.MouseEvent;

public class HashedModeSM extends SketchMode implements StereoConstants {

    private static final long serialVersionUID = 2600395801827365930L;

    /**
     * incType is set once a bond with plain flags 4 becomes 0x80000004 and lets the next clicks
     * advance the sequence; changeDown alternates on each end swap of a bond at flags 36.
     */
    private boolean incType;
    private boolean changeDown;

    public HashedModeSM(MolEditor editor, ToolOwner toolowner) {
        super(editor, toolowner);
    }

    @Override
    protected TargetCollector[] getHitTargetCollectors() {
        return new TargetCollector[]{Collectors.bondCollector()};
    }

    public boolean containedObjectEquals(EditorTool tool) {
        return (tool != null && tool instanceof HashedModeSM);
    }

    // targets

    public boolean canPointToBond() {
        return true;
    }

    public boolean canPointToSgroup() {
        return true;
    }

    @Override
    public int buttonDown(boolean dblClick, int mod, MouseEvent ev) {
        int ret = 0;
        // A persistent move mode blocks bond editing and returns MOV_NONE.
        if (editor.isMoveModePersistent()) {
            return EditorTool.MOV_NONE;
        }

        Molecule mol = editor.getMol();
        editor.setMoveMode(EditorTool.MOV_NONE, false);
        boolean changed = false;
        boolean bondSwapped = false;

        // Bonds are edited only when the current fragment is empty; otherwise nothing changes and
        // 0 is returned.
        if (!editor.getCurfrag().isEmpty()) {
        } else {
            synchronized (mol.getLock()) {
                editor.getContext().unselect();
                PointedObject po = editor.getPointedObject();
                MolBond pbond = ((po != null && (po instanceof BondPO)) ?
                        ((BondPO) po).getBond() : null);
                // No pointed bond, or a bond registered as an Sgroup bond, leaves everything
                // unchanged and returns 0.
                if (pbond == null || (SgroupBondUtil.isBondRegisteredAsSgroupBond(pbond))) {
                } else {
                    int sf = pbond.getFlags();
                    // pt holds the low four bits of the flags, pstereo bits 4 to 9 and ptopo bits
                    // 10 and 11.
                    int pt = sf & 0xf;
                    int pstereo = sf & 0x3f0;
                    int ptopo = sf & 0xc00;
                    boolean changedTS = false;

                    // we'll change for sure //

                    if (sf == 1 || sf == 2) {
                        // Flags of exactly 1 or 2 get the top bit added, so 1 becomes 0x80000001;
                        // a later click, while isHashed() holds and pt is still 1 or 2, takes the
                        // next branch back to plain 1.
                        pbond.setFlags(0x80000000 | sf);
                    } else if (pbond.isHashed() &&
                            (pt == 1 || pt == 2)) {
                        pbond.setFlags(pt);
                    } else if (sf == 4) {
                        pbond.setFlags(-2147483644);
                        incType = true;
                    } else if (pbond.isHashed() && pt == 4 && pstereo == 0) {
                        if (incType) {
                            pbond.setFlags(36);
                            changedTS = true;
                        } else {
                            pbond.setFlags(pt);
                        }
                    } else if (pt == 4 && pstereo == 32 && ptopo == 0) {
                        if (incType) {
                            pbond.swap();
                            if (changeDown) {
                                pbond.setFlags(pt); //de-up
                            }
                            changeDown = !changeDown;
                            bondSwapped = true;
                        } else {
                            pbond.setFlags(-2147483644);
                        }
                        changedTS = true;
                    } else {
                        // Any other flag value is replaced by 0x80000001.
                        pbond.setFlags(-2147483647);
                        changedTS = true;
                    }

                    if (changedTS) {
                        // Only stereo-related changes break up the bond's Sgroup and, if the
                        // parent checks valence, relax the valence options before both end atoms
                        // are checked.
                        SgroupUtilShadow.ungroupSgroupOf(pbond, editor.getContext());
                        if (pbond.getParent() != null && pbond.getParent().isValenceCheckEnabled()) {
                            pbond.getParent().setValenceCheckOptions(
                                    new ValenceCheckOptions.Builder()
                                            .setLocalAromaticChecking(false)
                                            .setTraditionalNitrogenAllowed(true)
                                            .build());
                        }
                        MolAtom a1 = pbond.getAtom1();
                        MolAtom a2 = pbond.getAtom2();
                        a1.valenceCheck();
                        a2.valenceCheck();
                    }

                    // Every edited bond counts as a change and returns MOV_ROTZ, whichever branch
                    // ran.
                    changed = true;
                    ret = EditorTool.MOV_ROTZ;
                }
            }
        }

        // A swap also notifies bond listeners before the history entry is made.
        if (bondSwapped) {
            fireBondChanged();
        }
        if (changed || bondSwapped) {
            editor.historize(changed);
        }

        return ret;
    }

    // other mouse listener

    public int buttonUp(int mod, boolean doHist, MouseEvent ev) {
        return EditorTool.MOV_NONE;
    }

    public boolean pointerMove(int mod, MouseEvent ev) {
        // Moving the pointer resets the click sequence, so the next press on a bond with flags 4
        // starts again.
        incType = false;
        changeDown = false;
        return false;
    }

    public boolean pointerDrag(int mod, MouseEvent ev) {
        return false;
    }
}
