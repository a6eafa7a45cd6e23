/*
 * Tool that, on each button press over a bond, moves that bond to the next state in a fixed cycle
 * of flag values, then revalidates and historizes the edit. Two fields carry the cycle position
 * from one press to the next. pointerMove clears them, so the cycle only continues while the
 * pointer stays still between clicks.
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

public class BoldModeSM extends SketchMode implements StereoConstants {

    private static final long serialVersionUID = 0x0001;    
    /**
     * Set when a bond whose flags are exactly 4 is pressed; it decides whether later presses on
     * that bond go on to flags 20 and the swap branch or fall back to 4 or 0x40000004.
     */
    private boolean incType;
    /**
     * Flips on every swap in the stereo branch, so every second swap also resets the flags to 4
     * and closes the cycle.
     */
    private boolean changeUp;

    public BoldModeSM(final MolEditor e, final ToolOwner owner) {
        super(e, owner);
    }

    @Override
    protected TargetCollector[] getHitTargetCollectors() {
        return new TargetCollector[] { 
            Collectors.bondCollector() 
        };
    }

    /**
     * Any other BoldModeSM counts as the same tool; no per-instance state is compared.
     */
    @Override
    public boolean containedObjectEquals(final EditorTool o) {
        return o != null && o instanceof BoldModeSM;
    }

    @Override
    public boolean canPointToBond() {
        return true;
    }

    @Override
    public boolean canPointToSgroup() {
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int buttonDown(boolean dblClick, int mod, MouseEvent ev) {
        int ret = 0;
        // A persistent move mode blocks the tool completely: it returns 0 without touching the
        // molecule.
        if (editor.isMoveModePersistent()) {
            return 0;
        }
        Molecule mol = editor.getMol();
        editor.setMoveMode(0, false);

        boolean changed = false;
        boolean bondSwapped = false;
        // The tool only acts when no fragment is being drawn, and the bond is edited while holding
        // the molecule lock.
        if (editor.getCurfrag().isEmpty()) {
            synchronized (mol.getLock()) {
                editor.getContext().unselect();
                PointedObject po = editor.getPointedObject();
                MolBond pbond = po != null && po instanceof BondPO ? ((BondPO)po).getBond() : null;
                // Bonds registered as Sgroup bonds are left alone, and the press then returns 0.
                if (pbond != null && !SgroupBondUtil.isBondRegisteredAsSgroupBond(pbond)) {
                    int pflags = pbond.getFlags();
                    // pt is the low four bits, and pstereo and ptopo are the bits under the 0x3f0
                    // and 0xc00 masks; the branches below compare these.
                    int pt  = pflags & 0xf;
                    int pstereo = pflags & 0x3f0;
                    int ptopo = pflags & 0xc00;
                    boolean changedTS = false;

                    // Trace: flags 1 or 2 gain the 0x40000000 bit, and flags 4 become 0x40000004
                    // and set incType. For flags 20, 20 & 0xf is 4 and 20 & 0x3f0 is 16, so a
                    // further press lands in the swap branch. Any state not matched becomes
                    // 0x40000001.
                    if (pflags == 1 || pflags == 2) {
                        pbond.setFlags(0x40000000 | pflags);
                    } else if (pbond.isBold() && (pt == 1 || pt == 2)) {
                        pbond.setFlags(pt);
                    } else if (pflags == 4) {
                        pbond.setFlags(0x40000004);
                        incType = true;
                    } else if (pbond.isBold() && pt == 4 && pstereo == 0) {
                        if (incType) {
                            pbond.setFlags(20);
                            changedTS = true;
                        } else {
                            pbond.setFlags(4);
                        }
                    } else if (pt == 4 && pstereo == 16 && ptopo == 0) {
                        // With incType set, the first press here swaps the bond's ends, and the
                        // next press swaps again and resets the flags to 4; without incType the
                        // bond goes to 0x40000004.
                        if (incType) {
                            pbond.swap();
                            if (changeUp) {
                                pbond.setFlags(4);
                            }
                            changeUp = !changeUp;
                            bondSwapped = true;
                        } else {
                            pbond.setFlags(0x40000004);
                        }
                        changedTS = true;
                    } else {
                        pbond.setFlags(0x40000001);
                        changedTS = true;
                    }
                    // Only the branches that set changedTS ungroup the bond's Sgroup, relax the
                    // parent's valence options when valence checking is on, and recheck both end
                    // atoms.
                    if (changedTS) {
                        SgroupUtilShadow.ungroupSgroupOf(pbond, editor.getContext());
                        if (pbond.getParent() != null && pbond.getParent().isValenceCheckEnabled()) {
                            pbond.getParent().setValenceCheckOptions(new ValenceCheckOptions.Builder()
                                            .setLocalAromaticChecking(false)
                                            .setTraditionalNitrogenAllowed(true)
                                            .build());
                        }
                        MolAtom a1 = pbond.getAtom1();
                        MolAtom a2 = pbond.getAtom2();
                        a1.valenceCheck();
                        a2.valenceCheck();
                    }
                    changed = true;
                    ret = 2;
                }
            }
        }
        // Listeners are told of a swap only after the lock is released, and history is recorded
        // for every bond that was handled.
        if (bondSwapped) {
            fireBondChanged();
        }
        if (changed || bondSwapped) {
            editor.historize(changed);
        }
        return ret;
    }

    @Override
    public int buttonUp(int mod, boolean doHist, MouseEvent ev) {
        return 0;
    }

    @Override
    public boolean pointerMove(int mod, MouseEvent ev) {
        // Any pointer movement restarts the cycle, so the next press starts again from the bond's
        // current flags.
        incType = false;
        changeUp = false;
        return false;
    }

    @Override
    public boolean pointerDrag(int mod, MouseEvent ev) {
        return false;
    }

}
