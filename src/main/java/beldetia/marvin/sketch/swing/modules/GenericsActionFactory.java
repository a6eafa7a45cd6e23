/*
 * Builds Swing actions and toggle buttons that each place one generic-group atom into the sketch.
 * An integer index, one of the constants below, selects a name from genericsNames and a tooltip
 * from genericsHelpTexts at the same position. createGenericsButton wraps createGenericsAction,
 * which turns that name into a one-atom molecule through AtomSM. The inner action keeps that
 * molecule and, when fired, switches the panel's sketch mode to an editor tool built from it.
 */
package beldetia.marvin.sketch.swing.modules;

import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.tool.AtomSM;
import beldetia.marvin.sketch.tool.EditorTool;
import beldetia.marvin.sketch.tool.SketchModeFactory;
import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.awt.Insets;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ButtonGroup;
import javax.swing.JToggleButton;

/**
 * Used by generics dialog to create button actions.
 */
public class GenericsActionFactory {

    /**
     * Each constant is an index into genericsNames and genericsHelpTexts. The values run from 0 to
     * 41 without gaps and must stay aligned with both arrays, whose entries are paired on each
     * line.
     */
    public static final int A = 0;
    public static final int AH = 1;
    public static final int Q = 2;
    public static final int QH = 3;
    public static final int M = 4;
    public static final int MH = 5;
    public static final int X = 6;
    public static final int XH = 7;
    public static final int G = 8;
    public static final int GH = 9;

    /**
     * Indexes 10 and 11 are displayed as "G*" and "GH*" in genericsNames, not under these constant
     * names.
     */
    public static final int G_ = 10;
    public static final int GH_ = 11;
    public static final int ACY = 12;
    public static final int ACH = 13;
    public static final int CYC = 14;
    public static final int CYH = 15;
    public static final int ABC = 16;
    public static final int ABH = 17;
    public static final int AHC = 18;
    public static final int AHH = 19;
    public static final int CBC = 20;
    public static final int CBH = 21;
    public static final int CHC = 22;
    public static final int CHH = 23;
    public static final int CXX = 24;
    public static final int CXH = 25;
    public static final int AYL = 26;
    public static final int AYH = 27;
    public static final int ALK = 28;
    public static final int ALH = 29;
    public static final int AEL = 30;
    public static final int AEH = 31;
    public static final int AOX = 32;
    public static final int AOH = 33;
    public static final int ARY = 34;
    public static final int ARH = 35;
    public static final int CAL = 36;
    public static final int CAH = 37;
    public static final int CEL = 38;
    public static final int CEH = 39;
    public static final int HAR = 40;
    public static final int HAH = 41;

    /**
     * Button labels and alias strings, ordered so that an entry's position equals its constant's
     * value. Each entry needs a matching entry in genericsHelpTexts, because both arrays are read
     * with the same index.
     */
    public static String[] genericsNames = {
        "A", "AH",
        "Q", "QH",
        "M", "MH",
        "X", "XH",
        "G", "GH",
        "G*", "GH*",
        "ACY", "ACH",
        "CYC", "CYH",
        "ABC", "ABH",
        "AHC", "AHH",
        "CBC", "CBH",
        "CHC", "CHH",
        "CXX", "CXH",
        "AYL", "AYH",
        "ALK", "ALH",
        "AEL", "AEH",
        "AOX", "AOH",
        "ARY", "ARH",
        "CAL", "CAH",
        "CEL", "CEH",
        "HAR", "HAH",
    };

    /**
     * Tooltips, read at the same index as genericsNames. If this array were shorter,
     * createGenericsButton would throw ArrayIndexOutOfBoundsException after the action had already
     * been built.
     */
    public static String[] genericsHelpTexts = {
        "Any atom except hydrogen", "Any atom",
        "Any atom except carbon and hydrogen", "Any atom except carbon",
        "Any metal", "Any metal or hydrogen",
        "Any halogen", "Any halogen or hydrogen",
        "Any group", "Any group or hydrogen",
        "Any group; ring closure between groups allowed", "Any group or hydrogen; ring closure between groups allowed",
        "Acyclic", "Acyclic or hydrogen",
        "Cyclic", "Cyclic or hydrogen",
        "Carbacyclic", "Carbacyclic or hydrogen",
        "Heteroacyclic", "Heteroacyclic or hydrogen",
        "Carbocyclic", "Carbocyclic or hydrogen",
        "Heterocyclic", "Heterocyclic or hydrogen",
        "Any cyclic group with no carbon", "Any cyclic group with no carbon or hydrogen",
        "Alkynyl", "Alkynyl or hydrogen",
        "Alkyl", "Alkyl or hydrogen",
        "Akenyl", "Akenyl or hydrogen",
        "Alkoxy", "Alkoxy or hydrogen",
        "Aryl", "Aryl or hydrogen",
        "Cycloalkyl", "Cycloalkyl or hydrogen",
        "Cycloalkenyl", "Cycloalkenyl or hydrogen",
        "Heteroaryl", "Heteroaryl or hydrogen",
};

    /**
     * Sketch panel whose editor every created atom mode and action works against.
     */
    private SketchPanel panel;

    public GenericsActionFactory(SketchPanel panel) {
        this.panel = panel;
    }

    /**
     * Builds a fresh one-atom molecule on each call. The atom gets atomic number 136 and the
     * generic name as its alias string, and an AtomSM around the panel's editor supplies the
     * molecule handed to the action. An index outside 0..41 throws ArrayIndexOutOfBoundsException
     * at the alias lookup.
     */
    public Action createGenericsAction(int generics) {
        // create molecule
        MolAtom atom = new MolAtom(0);
        atom.setAtno(136);
        atom.setAliasstr(genericsNames[generics]);
        AtomSM atomSM = new AtomSM(panel.getEditor(), panel, atom);
        
        return new GenericGroupAction(genericsNames[generics], atomSM.getMol(), panel);
    }
    
    /**
     * All buttons share the caller's ButtonGroup, so at most one generic stays selected. The
     * action's name becomes the button text, and the margin is trimmed to 2 pixels on each side.
     */
    public JToggleButton createGenericsButton(int generics, ButtonGroup buttonGroup) {
        JToggleButton button = new JToggleButton(createGenericsAction(generics));
        button.setMargin(new Insets(2,2,2,2));
        button.setToolTipText(genericsHelpTexts[generics]);
        buttonGroup.add(button);
        return button;
    }
    
    /**
     * Keeps its molecule for its whole life, so every press reuses the same Molecule instance
     * rather than building a new one.
     */
    private class GenericGroupAction extends AbstractAction {

        private static final long serialVersionUID = 1L;
        private Molecule mol = null;
        private final SketchPanel sketcher;

        public GenericGroupAction(String name, Molecule mol, SketchPanel panel) {
            super(name);
            this.mol = mol;
            this.sketcher = panel;
        }

        /**
         * Each press creates a new editor tool for the stored molecule, sets the molecule's
         * location to its own computed center, and then installs the tool as the panel's sketch
         * mode.
         */
        public void actionPerformed(ActionEvent e) {
            EditorTool editormode = SketchModeFactory.create(
                    this.mol, this.sketcher.getEditor(), this.sketcher);
            DPoint3 center = this.mol.calcCenter();
            this.mol.setLocation(center);
            this.sketcher.setSketchMode(editormode, false, false, true, true);
        }
    }
}
