/*
 * Builds the content of a formatting dialog for the sketch editor's selection: font family, style,
 * size and color for atoms, and thickness, color and length for bonds. At construction it reads
 * the current values from the document's atom and bond sets, or from user settings where a set
 * stores nothing, into default fields that seed the widgets. Action, focus and key events then
 * update working fields such as bondThickness, bondColor, bondLength and resetToDefault.
 * applyChanges compares the working values with the defaults and writes the result back by moving
 * the selected atoms and bonds into matching or newly allocated set numbers (0 to 63) in the
 * document and painter. For a bond length change it also scales the selection about its center.
 * The inner handler classes reassign the bond sets around the selected atoms according to the
 * painter's half-coloring flag.
 */
package beldetia.marvin.sketch.swing.modules;

import beldetia.marvin.MoleculeDrawingUtil;
import beldetia.marvin.common.UserSettings;
import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.common.swing.modules.FontAttrPanel;
import beldetia.marvin.common.swing.modules.FontAttrPanelBuilder;
import beldetia.marvin.paint.internal.ColorCollection;
import beldetia.marvin.paint.internal.MolPainter;
import beldetia.marvin.paint.internal.MolPainterCommon;
import beldetia.marvin.sketch.MolEditor;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.swing.DelegatingAction;
import beldetia.marvin.util.SwingUtil;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.graphics.MFont;

import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Set;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;

/**
 * Content of the Format Molecule dialog.
 */
public class FormatMoleculePanel extends JPanel implements ActionListener, FocusListener,
        KeyListener {

    /**
     * Localized labels and tooltips, loaded once by the static block. Stays null when the bundle
     * lookup throws MissingResourceException; every label lookup in setup dereferences it.
     */
    private static final ResourceBundle RESOURCES;

    /**
     * Source of the editor, document, painter, canvas, molecule and user settings for every read
     * and write in this class.
     */
    private SketchPanel sketchPanel;

    /**
     * Atom font and color widget. Its changed flags and selected values decide what setAtomSets
     * writes, and the half-coloring handlers read its selected color.
     */
    private FontAttrPanel atomFontPanel;
    
    /**
     * The selection being formatted. Never null after construction, but it may be empty, in which
     * case applyChanges returns without writing anything.
     */
    private SelectionMolecule selMol;

    /**
     * Parent window for the "Invalid value" message boxes shown by the focus and key listeners.
     */
    private JDialog dialog = null;

    private JButton resetToDefaultButton;

    private JPanel bondPanel;

    /**
     * Thickness is shown in pt. Percent is relative to defaultBondLength, and length is the
     * absolute value; percent and length are kept in sync with each other.
     */
    private JTextField bondThicknessTF, bondLengthPercentTF, bondLengthTF;

    private JLabel bondThicknessLabel, bondThicknessPtLabel, bondLengthLabel,
            bondLengthPtLabel, bondLengthPercentLabel, percentLabel, bondcolorLabel;

    private  JButton bondcolorButton, bondResetButton;

    /**
     * bondColor is the working color, where null means no color chosen or a color reset.
     * defaultBondColor is the value read from the selection or the document; applyChanges compares
     * the two.
     */
    private Color defaultAtomColor, bondColor, defaultBondColor;

    /**
     * Null means the selected atoms disagree on font family, so no single default can be shown.
     */
    private String defaultFontName;
    
    /**
     * -1 means the selected atoms disagree on font style.
     */
    private int defaultFontStyle;

    //pt
    private double defaultFontSize;

    /**
     * Working and baseline thickness in painter units; convertCCUnitToPtSize turns them into pt
     * for display. A difference between the two, or a chosen bondColor, makes applyChanges call
     * setBondSets.
     */
    private double bondThickness, defaultBondThickness;

    /**
     * commonBondLength comes from the painter. bondLength is the value the user edits, and
     * defaultBondLength is the baseline for both the percent field and the scale rate in
     * applyChanges.
     */
    private double commonBondLength, bondLength, defaultBondLength,
    		bondLengthPercent;

    /**
     * bondcolorSet makes sure the color label gets its asterisk only once. resetToDefault is set
     * by the reset button and cleared again by the select, default and all commands.
     */
    private boolean bondcolorSet, resetToDefault;

    static {
        ResourceBundle rc = null;
        try {
            // The bundle is looked up under this class's fully qualified name.
            rc = MolPanel.getResourceBundle(FormatMoleculePanel.class.getName());
        }
        catch (MissingResourceException ex) {
            System.err.println("FormatMoleculePanel.properties not found");
        }
        // A missing bundle leaves RESOURCES null instead of failing class loading.
        RESOURCES = rc;
    }

    /**
     * @param sp The sketchpanel
     * @param arg This parameter can be a selectionmolecule, but can handle if it's only an atom 
     *            or a bond. Otherwise an empty selection is used.
     * @param pdialog The parent dialog of the error messages.
     */
    public FormatMoleculePanel(SketchPanel sp,Object arg, JDialog pdialog) {
        // The panel must be given a SketchPanel; setup dereferences it at once.
        sketchPanel = sp;
        // A ready selection is used as is. A lone atom or bond is wrapped in a new selection, so
        // all later code can work on selMol alone.
        if(arg instanceof SelectionMolecule) {
            selMol = (SelectionMolecule)arg;
        } else if (arg instanceof MolAtom) {
            selMol = new SelectionMolecule();
            selMol.add((MolAtom)arg);
        } else if(arg instanceof MolBond) {
            selMol = new SelectionMolecule();
            selMol.add((MolBond)arg);
        } else {
            // Any other argument, including null, gives an empty selection. setup then reads the
            // document-wide defaults, and applyChanges does nothing.
            selMol = new SelectionMolecule();
        }
        dialog = pdialog; 
        // setup runs last because it reads both selMol and the selection size through
        // hasSelectedMolecule.
        setup();
    }

    /**
     * Preloads the widgets with given values. The font size is cut to a whole number (12.7 becomes
     * 12.0), and the thickness is in painter units but shown in pt. defaultBondThickness is not
     * updated here, so a thickness that differs from it counts as a change in applyChanges.
     * setBondColorProp also stars the color label.
     */
    public void loadAttributePanel(String fontFamily, String fontStyle, Double fontSize, Color fontColor, Double bondThickness, Color bondColor){
        atomFontPanel.setSelectedFontFamily(fontFamily);
        atomFontPanel.setSelectedStyleStr(fontStyle); 
        double size = fontSize.intValue();
        atomFontPanel.setSelectedSize(size);
        atomFontPanel.setTextColor(fontColor);
        this.bondThickness = bondThickness;
        // Two decimals with Locale.ENGLISH, so the decimal point is always '.', which
        // Double.valueOf can parse back in focusLost.
        bondThicknessTF.setText(String.format(Locale.ENGLISH,"%.2f", MolPainterCommon.convertCCUnitToPtSize(this.bondThickness)));
        setBondColorProp(bondColor);
    }

    /**
     * Builds the panel top to bottom: atom panel, bond panel, reset button. The bond length fields
     * must be set from the painter first, because createBondsPanel and initDefaultBondLength read
     * commonBondLength and bondLength.
     */
    private void setup() {
        // checking if we have a parent frame (sketchpanel should be in a frame)
        for (Component parent = sketchPanel; parent != null
                && !(parent instanceof Window); parent = parent.getParent());

        // Painter bond length. It is the fallback whenever there are no bonds to measure, and the
        // unit that initDefaultBondLength scales.
        commonBondLength = sketchPanel.getCanvas().getPainter().getCommon().getBondLength();
        bondLength = commonBondLength;
        defaultBondLength = commonBondLength;

        BoxLayout layout = new BoxLayout(this, BoxLayout.Y_AXIS);
        setLayout(layout);

        add(Box.createVerticalStrut(7));

        // The atom panel is enabled unless MoleculeDrawingUtil reports the selection as a bond.
        JPanel p = createAtomsLabelPanel(!MoleculeDrawingUtil.isBond(selMol));
        this.add(p);

        add(Box.createVerticalStrut(7));

        // Bond widgets are built and then enabled or greyed out as one unit, depending on whether
        // the selection counts as an atom.
        bondPanel = createBondsPanel(!MoleculeDrawingUtil.isAtom(selMol));
        setBondPanelEnabled(!MoleculeDrawingUtil.isAtom(selMol));
        this.add(bondPanel);

        add(Box.createVerticalStrut(7));

        // The action id matches the "resetToDefault" command handled in actionPerformed, which
        // calls setDefaults.
        Action resetAction = createAction("resetToDefault",RESOURCES.getString("ResetToDefault"));
        resetToDefaultButton = new JButton(resetAction);
        resetToDefaultButton.setToolTipText(RESOURCES.getString("ResetToDefaultButtonText"));
        resetToDefaultButton.setAlignmentX(Component.CENTER_ALIGNMENT);
        this.add(resetToDefaultButton);
    }

    /**
     * Routes the action's events to this panel's actionPerformed, so every button here shares one
     * dispatcher.
     */
    private Action createAction(String id, String label) {
        DelegatingAction result = new DelegatingAction(id, label);
        result.addActionListener(this);
        return result;
    }

    /**
     * Atom defaults are computed only when atoms are relevant. Otherwise the font and color fields
     * keep their initial values and the panel is disabled. The check box writes the painter's
     * half-coloring flag as soon as it is toggled, not at apply time; a ticked box means half
     * coloring is off.
     */
    private JPanel createAtomsLabelPanel(boolean isThereAtom) {
        ResourceBundle rc = RESOURCES;
        if(isThereAtom) {
            initDefaultFonts(hasSelectedMolecule());
            initDefaultColor(true, hasSelectedMolecule());
        }
        MolEditor moledit = sketchPanel.getEditor();
        MolPainterCommon mcommon = moledit.getPainter().getCommon();
        // Declared final so the listener below can read its state.
        final JCheckBox jCheckBox = new JCheckBox("Apply for Selection Only :");
        jCheckBox.setHorizontalTextPosition(SwingConstants.LEFT);
        jCheckBox.setSelected(!mcommon.isHalfColoringOfUnselectedBond());
        jCheckBox.addActionListener(new ActionListener() {
            
            @Override
            public void actionPerformed(ActionEvent e) {
                // Takes effect on the shared painter settings at once. handleHalfBondColoring
                // reads the flag back during applyChanges to choose the enabler or the disabler.
                mcommon.setHalfColoringOfUnselectedBond(!jCheckBox.isSelected());
            }
        });
        
        FontAttrPanelBuilder fontAttrPanelBuilder = new FontAttrPanelBuilder();
        fontAttrPanelBuilder
            .withTitle(rc.getString("Atoms"))
            .withOpts(2)
            .withFontFamily(this.defaultFontName)
            .withFontStyle(this.defaultFontStyle)
            .withFontSize(this.defaultFontSize)
            .withFontColor(this.defaultAtomColor)
            .withUserSettings(sketchPanel.getUserSettings())
            .withAdditionalPanel(jCheckBox);
        // The builder seeds the panel with the defaults computed above. A null name or a -1 style
        // stands for mixed values among the selected atoms.
        atomFontPanel = fontAttrPanelBuilder.createFontAttrPanel();
        atomFontPanel.setFontFamilyLabel(rc.getString("baseFontLabel"));
        atomFontPanel.setSizeLabel(rc.getString("fontScaleLabel"));
        atomFontPanel.setSizeToolTip(rc.getString("fontScaleToolTip"));
        // With no atoms in play, the panel still shows its widgets but disables them.
        if(!isThereAtom) {
            atomFontPanel.setPanelEnabled(false);
        }
        return atomFontPanel;
    }

    @SuppressWarnings("deprecation")
    private JPanel createBondsPanel(boolean isThereBond) {
        // Thickness and length defaults are read only when bonds are relevant; otherwise the
        // fields show the current field values.
        if(isThereBond) {
            initDefaultBondThickness(hasSelectedMolecule());
            initDefaultBondLength(hasSelectedMolecule());
        }
        ResourceBundle rc = RESOURCES;
        // Role: Bond Thickness Text Field
        FormLayout layout = new FormLayout(
                //1   2  3  4    5    6   7    8   9   10
                "left:pref, 20dlu, left:pref, left:pref, 197px, left:pref, 10px, left:pref, 10px, left:pref");

        PanelBuilder builder = new PanelBuilder(layout);
        // appendRow adds the row that the following "x, 1" constraints refer to; each later
        // appendRow opens the next row number.
        builder.appendRow("center:25px");

        bondThicknessLabel = new JLabel(rc.getString("Thickness"));
        builder.add(bondThicknessLabel,"1, 1");

        bondThicknessTF = new JTextField(4);
        builder.add(bondThicknessTF, "3, 1");
        bondThicknessTF.setText(String.format(Locale.ENGLISH,"%.2f", MolPainterCommon.convertCCUnitToPtSize(bondThickness)));
        bondThicknessTF.addFocusListener(this);
        
        bondThicknessPtLabel = new JLabel(" " + rc.getString("PtLabel"));
        builder.add(bondThicknessPtLabel, "4, 1");

        // Role: Bond Length Text Field, as percent
		builder.appendRow("center:25px");

		bondLengthPercentLabel = new JLabel(rc.getString("LengthLabel"));
        builder.add(bondLengthPercentLabel,"1, 2");

		bondLengthPercentTF = new JTextField(4);
        builder.add(bondLengthPercentTF, "3, 2");    
        // String.valueOf of a double, so 100 appears as "100.0".
        bondLengthPercentTF.setText(String.valueOf(bondLengthPercent));
        bondLengthPercentTF.addFocusListener(this);
        bondLengthPercentTF.addKeyListener(this);
        
        percentLabel = new JLabel(rc.getString("PercentLabel"));
        builder.add(percentLabel,"4, 2");

        // Role: Bond Length Text Field, as value
		builder.appendRow("center:25px");

		bondLengthLabel =new JLabel(rc.getString("LengthValueLabel"));
        builder.add(bondLengthLabel,"1, 3");

        bondLengthTF = new JTextField(4);
        builder.add(bondLengthTF, "3, 3");
        // Locale.ENGLISH keeps '.' as the decimal separator, which the parser in the listeners
        // expects.
        bondLengthTF.setText(String.valueOf(String.format(Locale.ENGLISH,"%.2f",bondLength)));
        bondLengthTF.addFocusListener(this);
        bondLengthTF.addKeyListener(this);
        
        bondLengthPtLabel = new JLabel(" " + rc.getString("PtLabel"));
        builder.add(bondLengthPtLabel,"4, 3");
                
        // Role: Bond Color Button
        if(isThereBond) {
            // Color is initialised after the text fields but before the chooser button, which is
            // created with bondColor as its initial color.
            initDefaultColor(false,hasSelectedMolecule());
        }

        bondcolorLabel = new JLabel(rc.getString("Colors"));
        builder.add(bondcolorLabel,"6, 1");
        
        // The chooser's action command "bondcolor" comes back to actionPerformed, which opens the
        // color dialog.
        bondcolorButton = FontAttrPanel.createColorChooser(this,"bondcolor", bondColor);
        // Cleared so that the first user color change stars the label.
        bondcolorSet = false;

        builder.add(bondcolorButton, "8, 1");
        
        // Its "bondreset" command sets bondColor to null, which applyChanges can treat as a
        // request to remove the bond set color.
        bondResetButton = createResetButton("bondreset", "colorResetToolTip");
        builder.add(bondResetButton, "10, 1");

        return builder.getPanel();
    }

    /**
     * Switches every bond widget together. When disabled, the panel gets a grey titled border with
     * 5px inner padding; when enabled, it gets the standard sub-panel decoration from SwingUtil.
     */
    private void setBondPanelEnabled(boolean enabled) {
        ResourceBundle rc = RESOURCES;
        bondPanel.setEnabled(enabled);
        if (!enabled) {
            bondPanel.setBorder(BorderFactory.createCompoundBorder(
                    BorderFactory.createTitledBorder(
                            null,
                            rc.getString("Bonds"),
                            TitledBorder.LEADING,
                            TitledBorder.TOP, null, Color.gray),
                BorderFactory.createEmptyBorder(0, 5, 5, 5)));
        } else {
            SwingUtil.decorateSubPanel(bondPanel, rc
                    .getString("Bonds"));
        }

        bondThicknessLabel.setEnabled(enabled);
        bondThicknessTF.setEnabled(enabled);
        bondThicknessPtLabel.setEnabled(enabled);

        bondLengthLabel.setEnabled(enabled);
        bondLengthTF.setEnabled(enabled);
        bondLengthPtLabel.setEnabled(enabled);

        bondLengthPercentLabel.setEnabled(enabled);
        bondLengthPercentTF.setEnabled(enabled);
        percentLabel.setEnabled(enabled);

        bondcolorButton.setEnabled(enabled);
        bondcolorLabel.setEnabled(enabled);
        bondResetButton.setEnabled(enabled);
    }

    /**
     * Affects only the two length rows. The "default" command uses it, so thickness and color stay
     * editable while length does not.
     */
    private void setBondLengthEnabled(boolean enabled){
        bondLengthLabel.setEnabled(enabled);
        bondLengthTF.setEnabled(enabled);
        bondLengthPtLabel.setEnabled(enabled);

        bondLengthPercentLabel.setEnabled(enabled);
        bondLengthPercentTF.setEnabled(enabled);
        percentLabel.setEnabled(enabled);
    }

    /**
     * @param selectedItems indicates whether the defaults are taken from the selected atoms
     *        or from the document's default atom set
     */
    private void initDefaultFonts(boolean selectedItems) {
        UserSettings settings = sketchPanel.getUserSettings();
        MDocument mdoc = sketchPanel.getEditor().getDocument();
        // Start from the mixed markers, so any branch that leaves an attribute untouched reports
        // it as mixed.
        defaultFontName = null;
        defaultFontStyle = -1;
        defaultFontSize = 0;

        if (selectedItems && hasSelectedMolecule()) {
            // Reads atomArr[0], so this branch needs at least one selected atom.
            MolAtom[] atomArr = selMol.getAtomArray();
            String fn;
            int setNo, ft;
            int n, i, j, k;
            double fs;
            boolean inSet;
            setNo = atomArr[0].getSetSeq();
            i = 1;
            inSet = true;
            // Stops at the first atom whose set differs from the first atom's. i then points one
            // past that atom; for example, sets [3,3,5,3,7] leave i = 3.
            while (inSet && i < atomArr.length) {
                if (atomArr[i].getSetSeq() != setNo) {
                    inSet = false;
                }
                i++;
            }
            // Collects the distinct set numbers from the first mismatch onward. For [3,3,5,3,7]
            // this gives {5,3,7}, and the first atom's set 3 serves as the reference for the
            // comparison.
            if (!inSet) {
                int setNoArr[] = new int[atomArr.length];
                setNoArr[0] = atomArr[i - 1].getSetSeq();
                n = 1;
                for (j = i; j < atomArr.length; j++) {
                    inSet = false;
                    for (k = 0; !inSet && k < n; k++) {
                        if (atomArr[j].getSetSeq() == setNoArr[k]) {
                            inSet = true;
                        }
                    }
                    if (!inSet) {
                        setNoArr[n] = atomArr[j].getSetSeq();
                        n++;
                    }
                }

                // The reference values come from the first atom's set, with the same user-settings
                // fallback used in the comparison below.
                if (mdoc.getAtomSetFont(setNo) != null) {
                    fn = mdoc.getAtomSetFont(setNo).getFamily();
                    ft = mdoc.getAtomSetFont(setNo).getStyle();
                    fs = mdoc.getAtomSetFont(setNo).getSizeDouble();
                } else {
                    fn = fontName(settings.getAtomFont());
                    ft = 0;
                    // In this mixed branch the fallback size is cut to a whole number before
                    // comparison.
                    fs = (int) MolPainterCommon
                            .convertAtomSizeToFontSize(settings.getAtomSize());
                }

                boolean sameFN = true;
                boolean sameFT = true;
                boolean sameFS = true;
                j = 0;
                // Stops early once all three attributes are known to differ; attributes still true
                // after the loop are shared by every set.
                while ((sameFN || sameFT || sameFS) && j < n) {
                    k = setNoArr[j];
                    if (mdoc.getAtomSetFont(k) != null) {
                        if (!fn.equals(mdoc.getAtomSetFont(k).getFamily())) {
                            sameFN = false;
                        }
                        if (ft != mdoc.getAtomSetFont(k).getStyle()) {
                            sameFT = false;
                        }
                        if (fs != mdoc.getAtomSetFont(k).getSizeDouble()) {
                            sameFS = false;
                        }
                    } else {
                        if (!fn.equals(fontName(settings.getAtomFont()))) {
                            sameFN = false;
                        }
                        if (ft != 0) {
                            sameFT = false;
                        }
                        if (fs != MolPainterCommon
                                .convertAtomSizeToFontSize(settings
                                        .getAtomSize())) {
                            sameFS = false;
                        }
                    }
                    j++;
                }
                if (sameFN) {
                    defaultFontName = fn;
                }
                if (sameFT) {
                    defaultFontStyle = ft;
                }
                if (sameFS) {
                    defaultFontSize = fs;
                }
                // Return so the single-set assignment below does not overwrite the mixed result.
                return;
            }
            // All selected atoms share one set, so its font, or the user-settings fallback, is the
            // default.
            if (mdoc.getAtomSetFont(setNo) != null) {
                defaultFontName = mdoc.getAtomSetFont(setNo).getFamily();
                defaultFontStyle = mdoc.getAtomSetFont(setNo).getStyle();
                defaultFontSize = mdoc.getAtomSetFont(setNo).getSizeDouble();
            } else {
                defaultFontName = fontName(settings.getAtomFont());
                defaultFontStyle = 0;
                defaultFontSize = MolPainterCommon
                        .convertAtomSizeToFontSize(settings.getAtomSize());
            }
        } else if(!selectedItems) {
            if (mdoc.getAtomSetFont(0) != null) {
                defaultFontName = mdoc.getAtomSetFont(0).getFamily();
                defaultFontStyle = mdoc.getAtomSetFont(0).getStyle();
                defaultFontSize = mdoc.getAtomSetFont(0).getSizeDouble();
            } else {
                defaultFontName = fontName(settings.getAtomFont());
                defaultFontStyle = 0;
                defaultFontSize = MolPainterCommon.convertAtomSizeToFontSize(settings.getAtomSize());
            }
        }
    }

    /**
     * Returns a new mutable list, since getSameAtoms removes entries from it. When the selection
     * holds only bonds, the bonds' end atoms are used, deduplicated by a HashSet in no fixed
     * order; bonds A-B and B-C give A, B and C once each.
     */
    private List<MolAtom> getSelectedAtoms() {
        MolAtom[] atoms = selMol.getAtomArray();
        List<MolAtom> atomList = new ArrayList<MolAtom>(Arrays.asList(atoms));
        if (atoms.length == 0) {
            MolBond[] bonds = selMol.getBondArray();
            Set<MolAtom> atomSet = new HashSet<MolAtom>();
            for (MolBond b : bonds) {
                atomSet.add(b.getAtom1());
                atomSet.add(b.getAtom2());
            }
            atomList.addAll(atomSet);
        }
        return atomList;
    }
    
    /**
     * A fresh mutable copy, because getSameBonds removes from it and changeBondSetting clears the
     * sublists it is given.
     */
    private List<MolBond> getSelectedBonds() {
        MolBond[] bonds = selMol.getBondArray();
        return new ArrayList<MolBond>(Arrays.asList(bonds));
    }

    /**
     * When applying this method we initialise defaultAtomColor,bondColor 
     * or defaultBondColor according to the arguments.
     * 
     * @param isAtom Indicates whether the atom colors or the bond colors are initialised
     * @param selectedItems indicates whether the defaults are taken from the selected items
     *        or from the document's default set
     */
    private void initDefaultColor(boolean isAtom, boolean selectedItems) {
        MDocument mdoc = sketchPanel.getEditor().getDocument();

        if(isAtom) {
            // Atom mode only touches defaultAtomColor; bond mode resets both the working and the
            // default bond color.
            defaultAtomColor = null;
        } else {
            defaultBondColor = null;
            bondColor = null;
        }

        if(selectedItems && hasSelectedMolecule()) {
            MolAtom[] atomArr = selMol.getAtomArray();
            MolBond[] bondArr = selMol.getBondArray();
            // A selection without bonds leaves the bond colors at null.
            if (!isAtom && bondArr.length == 0) {
                return;
            }
            Color c;
            int setNo, n, i, j, k;
            // Picks the first atom or bond as the reference, so atom mode needs at least one
            // selected atom.
            setNo = isAtom? atomArr[0].getSetSeq() : bondArr[0].getSetSeq();
            i = 1;
            n = isAtom? atomArr.length:bondArr.length;
            boolean inSet = true;

            while (inSet && i < n) {
                if ((isAtom && atomArr[i].getSetSeq() != setNo)
                        || (!isAtom && bondArr[i].getSetSeq() != setNo)) {
                    inSet = false;
                }
                i++;
            }

            // One shared set: its stored color becomes the default, or the color stays null if
            // that set stores none.
            if (inSet) {
                if (isAtom && mdoc.getAtomSetColor(setNo) != null) {
                    defaultAtomColor = mdoc.getAtomSetColor(setNo);
                } else if (!isAtom && mdoc.getBondSetColor(setNo) != null) {
                    bondColor = mdoc.getBondSetColor(setNo);
                    defaultBondColor = bondColor;
                }
                return;
            }

            // Same collection as in initDefaultFonts. The first mismatching item's set goes in
            // slot 0, and later distinct sets are appended, so m ends as the count of distinct
            // sets outside the reference.
            int setNoArr[] = isAtom? new int[atomArr.length]:new int[bondArr.length];
            setNoArr[0] = isAtom? atomArr[i-1].getSetSeq():bondArr[i-1].getSetSeq();
            int m = 1;
            for (j = i; j < n; j++) {
                inSet = false;
                for (k = 0; !inSet && k < m; k++) {
                    if ((isAtom && atomArr[j].getSetSeq() == setNoArr[k])
                            || (!isAtom && bondArr[j].getSetSeq() == setNoArr[k]))
                    {
                        inSet = true;
                    }
                }
                if (!inSet) {
                    setNoArr[m] = isAtom? atomArr[j].getSetSeq():bondArr[j].getSetSeq();
                    m++;
                }
            }

            // Without a stored color in the reference set the result stays null; the loop below is
            // then skipped.
            if ((isAtom && mdoc.getAtomSetColor(setNo) != null)
                    || (!isAtom && mdoc.getBondSetColor(setNo) != null)) {
                c = isAtom ? mdoc.getAtomSetColor(setNo) : mdoc
                        .getBondSetColor(setNo);
                boolean sameColor = true;
                j = 0;
                while (sameColor && j < m) {
                    k = setNoArr[j];
                    if ((isAtom && mdoc.getAtomSetColor(k) != null)
                            || (!isAtom && mdoc.getBondSetColor(k) != null)) {
                        if ((isAtom && !c.equals(mdoc.getAtomSetColor(k)))
                                || (!isAtom && !c.equals(mdoc.getBondSetColor(k)))) {
                            sameColor = false;
                        }
                    } else {
                        // Any set without a stored color makes the selection mixed, so the color
                        // stays null.
                        sameColor = false;
                    }
                    j++;
                }
                if (sameColor) {
                    if(isAtom) {
                        defaultAtomColor = c;
                    } else {
                        bondColor = c;
                        defaultBondColor = c;
                    }
                }
            }
        } else if(!selectedItems) {
            // Document defaults come from set 0, and a null stored color is kept as null.
            if(isAtom) {
                if (mdoc.getAtomSetColor(0) != null) {
                    defaultAtomColor = mdoc.getAtomSetColor(0);
                } else if (mdoc.getAtomSetColor(0) == null) {
                    defaultAtomColor = null;
                }
            } else {
                if (mdoc.getBondSetColor(0) != null) {
                    bondColor = mdoc.getBondSetColor(0);
                    defaultBondColor = bondColor;
                } else if (mdoc.getBondSetColor(0) == null) {
                    bondColor = null;
                    defaultBondColor = null;
                }
            }
        }
    }

    /**
     * @param selectedItems indicates whether the defaults are taken from the selected bonds
     *        or from the document's default bond set
     */
    private void initDefaultBondThickness(boolean selectedItems) {
        UserSettings settings = sketchPanel.getUserSettings();
        MDocument mdoc = sketchPanel.getEditor().getDocument();
        bondThickness = 0;
        defaultBondThickness = 0;

        if (hasSelectedMolecule() && selectedItems) {
            MolBond[] bondArr = selMol.getBondArray();
            if (bondArr.length > 0) {
                int setNo, n, i, j, k;
                double bt;
                boolean inSet;
                setNo = bondArr[0].getSetSeq();
                i = 1;
                inSet = true;
                // Same scan as initDefaultFonts: it stops one past the first bond in a different
                // set.
                while (inSet && i < bondArr.length) {
                    if (bondArr[i].getSetSeq() != setNo) {
                        inSet = false;
                    }
                    i++;
                }
                if (inSet) {
                    if (mdoc.getBondSetThickness(setNo) != 0) {
                        bondThickness = mdoc.getBondSetThickness(setNo);
                    } else {
                        bondThickness = settings.getWireThickness();
                    }
                } else {
                    // Distinct set numbers from the first mismatch onward; the first bond's set is
                    // the reference bt.
                    int setNoArr[] = new int[bondArr.length];
                    setNoArr[0] = bondArr[i - 1].getSetSeq();
                    n = 1;
                    for (j = i; j < bondArr.length; j++) {
                        inSet = false;
                        for (k = 0; !inSet && k < n; k++) {
                            if (bondArr[j].getSetSeq() == setNoArr[k]) {
                                inSet = true;
                            }
                        }
                        if (!inSet) {
                            setNoArr[n] = bondArr[j].getSetSeq();
                            n++;
                        }
                    }
                    if (mdoc.getBondSetThickness(setNo) != 0) {
                        bt = mdoc.getBondSetThickness(setNo);
                    } else {
                        bt = settings.getWireThickness();
                    }
                    boolean sameBT = true;
                    j = 0;

                    // A set with thickness 0 is compared through its fallback. So a set storing
                    // exactly the wire thickness and a set storing 0 count as the same thickness.
                    while (sameBT && j < n) {
                        k = setNoArr[j];
                        if (mdoc.getBondSetThickness(k) != 0) {
                            if (bt != mdoc.getBondSetThickness(k)) {
                                sameBT = false;
                            }
                        } else if (bt != settings.getWireThickness()) {
                            sameBT = false;
                        }
                        j++;
                    }
                    if (sameBT) {
                        bondThickness = bt;
                    }
                }
            }
        } else if (!selectedItems) {
            if (mdoc.getBondSetThickness(0) != 0) {
                bondThickness = mdoc.getBondSetThickness(0);
            } else {
                bondThickness = settings.getWireThickness();
            }
        }
        // The baseline always equals the loaded value, so isBondThicknessOrColorChanged starts out
        // false for thickness.
        defaultBondThickness = bondThickness;
    }

    /**
     * Initialises the default bond length from the median bond length of the bonds.
     * @param selectedItems 
     *            if this is true, then it will initialise the default values from the selected
     *            bonds only. If false, it will initialise the values from all bonds of the molecule.
     */
    private void initDefaultBondLength(boolean selectedItems){
        bondLengthPercent = 100;
        MolBond[] bondArr;
        if(selectedItems) {
            bondArr = selMol.getBondArray();
        }
        else {
            // Document-wide mode measures every bond of the sketch's molecule, not only the
            // selection.
            bondArr = sketchPanel.getMol().getBondArray();
        }
        if (bondArr.length == 0) {
            defaultBondLength = bondLength = commonBondLength;
        } else {
            ArrayList<MolBond> bondList = new ArrayList<MolBond>(
                    Arrays.asList(bondArr));
            defaultBondLength = bondLength =  commonBondLength * getMedianBondLength(bondList);
        }
    }
    
    /**
     * @param bondList the bonds, sorted by length in place
     * @return the median bond length divided by 1.54
     */
    private static double getMedianBondLength(ArrayList<MolBond> bondList) {
        Collections.sort(bondList, Comparator.comparingDouble(MolBond::getLength));
        int index = bondList.size()/2;
        return bondList.get(index).getLength()/1.54;
    }


    /**
     * The command string lets actionPerformed tell the reset buttons apart. Both the label and the
     * tooltip come from RESOURCES.
     */
    private JButton createResetButton(String cmd, String toolTipID) {
        JButton b = new JButton(RESOURCES.getString("Reset"));
        b.setActionCommand(cmd);
        b.setToolTipText(RESOURCES.getString(toolTipID));
        b.addActionListener(this);
        return b;
    }

    ///////////////////////////////////////////////////////////////////////////
    // ActionListener
    ///////////////////////////////////////////////////////////////////////////
    @Override
    public void actionPerformed(ActionEvent ev) {
        // Dispatches on the action command: "bondcolor" and "bondreset" change only the working
        // bond color, "select" reloads the defaults from the selection, "default" and "all" reload
        // the document-wide defaults, and "resetToDefault" fills in user-settings values.
        String cmd = ev.getActionCommand();
        if (cmd.equals("bondcolor")) {
            Color c = sketchPanel.showColorChooserDialog(bondColor);
            // A null return, from a cancelled chooser, leaves the current color.
            if (c != null) {
                setBondColorProp(c);
            }
        } else if(cmd.equals("bondreset")) {
            setBondColorProp(null);
        }  else if (cmd.equals("select")) {
            // Clears any pending reset, so applyChanges compares against the values loaded here.
            resetToDefault = false;
            // The selection kind decides which defaults are reloaded and which sub-panel stays
            // enabled: bond only, atom only, or both.
            if (MoleculeDrawingUtil.isBond(selMol)) {
                initDefaultBondThickness(true);
                initDefaultBondLength(true);
                initDefaultColor(false, true);
                bondThicknessTF.setText(String.format(Locale.ENGLISH,"%.2f",MolPainterCommon.convertCCUnitToPtSize(bondThickness)));
                bondLengthPercentTF.setText(String.valueOf(bondLengthPercent));
                bondLengthTF.setText(String.format(Locale.ENGLISH,"%.2f", bondLength));
                // setBondColor rather than setBondColorProp, because loaded values are not user
                // edits and must not star the label.
                setBondColor(defaultBondColor);
                atomFontPanel.setPanelEnabled(false);
                setBondPanelEnabled(true);
            } else if (MoleculeDrawingUtil.isAtom(selMol)) {
                initDefaultFonts(true);
                initDefaultColor(true, true);
                atomFontPanel.setSelectedFontFamily(defaultFontName);
                atomFontPanel.setSelectedStyle(defaultFontStyle);
                // Font size is cast to int, so 10.5 shows as 10.
                atomFontPanel.setSelectedSize((int) defaultFontSize);
                atomFontPanel.setTextColor(defaultAtomColor);
                atomFontPanel.setPanelEnabled(true);
                setBondPanelEnabled(false);
            } else {
                initDefaultFonts(true);
                initDefaultColor(true, true);
                initDefaultBondThickness(true);
                initDefaultBondLength(true);
                initDefaultColor(false, true);
                atomFontPanel.setSelectedFontFamily(defaultFontName);
                atomFontPanel.setSelectedStyle(defaultFontStyle);
                atomFontPanel.setSelectedSize((int) defaultFontSize);
                atomFontPanel.setTextColor(defaultAtomColor);
                bondThicknessTF.setText(String.format(Locale.ENGLISH,"%.2f", MolPainterCommon.convertCCUnitToPtSize(bondThickness)));
                bondLengthPercentTF.setText(String.valueOf(bondLengthPercent));
                bondLengthTF.setText(String.valueOf(String.format(Locale.ENGLISH,"%.2f",bondLength)));
                setBondColor(defaultBondColor);
                atomFontPanel.setPanelEnabled(true);
                setBondPanelEnabled(true);
            }
        } else if (cmd.equals("default") || cmd.equals("all")) {
            resetToDefault = false;
            initDefaultFonts(false);
            initDefaultColor(true, false);
            initDefaultBondThickness(false);
            // The bond length comes from the median over all bonds of the molecule, not from the
            // selection.
            initDefaultBondLength(false);
            initDefaultColor(false, false);
            atomFontPanel.setSelectedFontFamily(defaultFontName);
            atomFontPanel.setSelectedStyle(defaultFontStyle);
            atomFontPanel.setSelectedSize((int) defaultFontSize);
            atomFontPanel.setTextColor(defaultAtomColor);

            bondThicknessTF.setText(String.format(Locale.ENGLISH,"%.2f",MolPainterCommon.convertCCUnitToPtSize(bondThickness)));
            bondLengthPercentTF.setText(String.valueOf(bondLengthPercent));
            bondLengthTF.setText(String.valueOf(String.format(Locale.ENGLISH,"%.2f",bondLength)));
            setBondColor(defaultBondColor);
            atomFontPanel.setPanelEnabled(true);
            setBondPanelEnabled(true);
           
            // "default" differs from "all" only in locking the length fields.
            if(cmd.equals("default")) {
                setBondLengthEnabled(false);
            }

        }
        else if (cmd.equals("resetToDefault")) {
            // Fills in the user-settings values; nothing is written to the document until
            // applyChanges.
            setDefaults();
        }
    }

    /**
     * Reset button reset the panels
     */
    private void setDefaults() {
        UserSettings settings = sketchPanel.getUserSettings();

        resetToDefault = true;
        // Re-read from the painter so the target length matches the current painter setting.
        commonBondLength = sketchPanel.getCanvas().getPainter().getCommon().getBondLength();
        bondLength = commonBondLength;
        atomFontPanel.setSelectedFontFamily(fontName(settings.getAtomFont()));
        atomFontPanel.setSelectedStyle(settings.getAtomFont().getStyle());
        atomFontPanel.setSelectedSize( 
                MolPainterCommon.convertAtomSizeToFontSize(settings.getAtomSize()));
        atomFontPanel.setTextColorProp(null);
        bondThicknessTF.setText(String.format(Locale.ENGLISH,"%.2f", MolPainterCommon.convertCCUnitToPtSize(settings.getWireThickness())));
        // Only the working thickness changes. defaultBondThickness keeps its loaded value, so a
        // different wire thickness counts as a change.
        bondThickness = settings.getWireThickness();
        bondLengthPercent = 100;
        bondLengthPercentTF.setText(String.valueOf(bondLengthPercent));
        // Shown unformatted, unlike the two-decimal display elsewhere.
        bondLengthTF.setText(String.valueOf(bondLength));
        setBondColorProp(null);
    }

    /**
     * Parses a pt value and converts it to painter units, the unit stored in bondThickness. Text
     * that does not parse throws NumberFormatException, which focusLost catches.
     */
    private String downScaleText(String text) {
        double val = Double.parseDouble(text);
        val = MolPainterCommon.convertPtToCCUnitSize(val);
        return String.valueOf(val);
    }
    /**
     * Set the color property for the bond button
     * @param c
     */
    private void setBondColor(Color c) {
        if(bondcolorButton != null){
            bondColor = c;
            bondcolorButton.setBackground(c);
        }
    }

    /**
     * Same as setBondColor, but it also marks the label as changed. The bondcolorSet guard keeps
     * setProp from wrapping the label's HTML a second time.
     */
    private void setBondColorProp(Color c) {
        if (bondcolorButton != null) {
            bondColor = c;
            bondcolorButton.setBackground(c);
            if (!bondcolorSet) {
                bondcolorSet = true;
                setProp(bondcolorLabel);
            }
        }
    }

    /**
     * Wraps the label text in HTML with a small leading asterisk, then packs the window because
     * the label grows. Calling it again on the same label nests the markup, so callers guard
     * repeated calls.
     */
    static void setProp(JLabel l) {
        //Marks the label as changed with a leading asterisk.
        if (l != null){
            String s = l.getText();
            l.setText("<html><small>*</small>" + s + "</html>");
            Window w = SwingUtilities.getWindowAncestor(l);
            if (w != null) {
                w.pack();
            }
        }
    }

    /**
     * Checks whether the selection size is non 0 length or not.
     * @return true if the size is non-zero
     */
    private boolean hasSelectedMolecule(){
        return !selMol.isEmpty();
    }

    /**
     * Apply the changes which was changed.
     */
    void applyChanges(){
        if(!hasSelectedMolecule()){
            return;
        }
        MolEditor editor = sketchPanel.getEditor();
        if(resetToDefault || isAnyAtomSettingChanged()) {
            setAtomSets();
            // During a reset the half-coloring bond regrouping is skipped.
            if(!resetToDefault) {
                handleHalfBondColoring(editor);
            }
        }
        if(isResetAtomSetColor()) {
            resetAtomSetColor();
        }
        if(isBondThicknessOrColorChanged()) {
            setBondSets();
        }
        if(isResetBondSetColor()) {
            resetBondSetColor();
        }
        if(isBondLengthChanged()) {
            // Ratio of the requested length to the measured baseline: a default of 2.0 and a
            // request of 3.0 give a rate of 1.5.
            double rate = bondLength/defaultBondLength; 
            applyBondLengthWithMove(rate);
            if(resetToDefault) {
                // After a reset the baseline becomes the common length. A second apply then
                // computes a rate of commonBondLength / commonBondLength = 1 and leaves the
                // coordinates as they are.
                defaultBondLength = commonBondLength;
            }
        }
    }

    /**
     * Reads the flag that the "Apply for Selection Only" check box wrote, and runs the matching
     * bond regrouping.
     */
    private void handleHalfBondColoring(MolEditor editor) {
        
        MolPainterCommon molPainterCommon = editor.getPainter().getCommon();
        if(molPainterCommon.isHalfColoringOfUnselectedBond()) {
            new HalfBondColoringEnabler().handle(editor);
        } else {
            new HalfBondColoringDisabler().handle(editor);
        }
    }

    /**
     * Any non-null selected atom color counts as a change, even if it equals the loaded default.
     */
    private boolean isAnyAtomSettingChanged() {
        return atomFontPanel.isFontFamilyChanged() || atomFontPanel.isFontStyleChanged()
                || atomFontPanel.isFontSizeChanged() || isAtomColorChanged();
    }

    private boolean isAtomColorChanged() {
        return atomFontPanel.getSelectedColor() != null;
    }

    /**
     * True when the user cleared an atom color that the selection had, or during a reset while
     * both bond colors are null.
     */
    private boolean isResetAtomSetColor() {
        return (atomFontPanel.getSelectedColor() == null && defaultAtomColor != null) 
                || (bondColor == null && defaultBondColor == null && resetToDefault);
    }

    /**
     * Any chosen bond color counts, even one equal to defaultBondColor. The thickness check is an
     * exact double comparison.
     */
    private boolean isBondThicknessOrColorChanged() {
        return bondThickness != defaultBondThickness || bondColor != null;
    }

    /**
     * True when a loaded bond color was cleared with the reset button, or during a reset with no
     * bond color at all.
     */
    private boolean isResetBondSetColor() {
        return (bondColor == null && defaultBondColor != null)
            || (bondColor == null && defaultBondColor == null && resetToDefault);
    }

    /**
     * Exact comparison, so typing back the exact default value counts as unchanged unless a reset
     * is pending.
     */
    private boolean isBondLengthChanged() {
        return bondLength != defaultBondLength || resetToDefault;
    }

    /**
     * Scales the selection about its own center. The center is moved to the origin, scaled and
     * moved back, so the center stays fixed. With center (2,1,0) and rate 2, an atom at (3,1,0)
     * goes to (1,0,0), then (2,0,0), then (4,1,0).
     */
    private void applyBondLengthWithMove(double rate) {
        assert hasSelectedMolecule();
        // A single-bond selection first gets its two end atoms added, so the transform has atoms
        // to move.
        boolean changed = handleSingleBond();
        DPoint3 originalMoleculecenter = selMol.calcCenter();
        moveMoleculeToOrigo(originalMoleculecenter);
        applyScaleChange(selMol, rate);
        moveMoleculeFromOrigo(originalMoleculecenter);
        if(changed) {
            restoreSelectionMoleculeToSingleBond();
        }
    }

    /**
     * Adds the saved center back after scaling.
     */
    private void moveMoleculeFromOrigo(DPoint3 destination) {
        CTransform3D matrix = new CTransform3D(); 
        matrix.setTranslation(destination);
        selMol.transform(matrix);
    }

    /**
     * Translates by the negated center, so the scale in applyScaleChange acts about the center
     * rather than the coordinate origin.
     */
    private void moveMoleculeToOrigo(DPoint3 originalCenter) {
        CTransform3D matrix = new CTransform3D(); 
        DPoint3 moveVector = new DPoint3(-originalCenter.x, -originalCenter.y, -originalCenter.z);
        matrix.setTranslation(moveVector);
        selMol.transform(matrix);
    }

    /**
     * A pure scale about the origin; applyBondLengthWithMove places the center there first.
     */
    private void applyScaleChange(MoleculeGraph mol, double rate) {
        CTransform3D t = new CTransform3D();
        t.setScale(rate);
        mol.transform(t);
    }

    /**
     * Undoes part of handleSingleBond by removing the bond's first atom and adding the bond again.
     */
    private void restoreSelectionMoleculeToSingleBond() {
        MolBond bond = selMol.getBond(0);
        selMol.removeAtom(bond.getAtom1());
        selMol.add(bond);
    }

    /**
     * Returns true only when atoms were added, which tells applyBondLengthWithMove to call
     * restoreSelectionMoleculeToSingleBond afterwards.
     */
    private boolean handleSingleBond() {
        if(MoleculeDrawingUtil.isBond(selMol)) {
            selMol.add(selMol.getBond(0).getAtom1());
            selMol.add(selMol.getBond(0).getAtom2());
            return true;
        }
        return false;
    }

    /**
     * Writes atom font and color as set memberships. A reset sends every selected atom to set -1.
     * A combined change of style, size and color with the family left as default puts all atoms
     * into one set, reused or newly allocated. Otherwise the atoms are handled group by group:
     * each group keeps the attributes the user left at default and takes the changed ones from the
     * panel.
     */
    private void setAtomSets() {
        assert hasSelectedMolecule();
        MolEditor moledit = sketchPanel.getEditor();
        MolPainterCommon mcommon = moledit.getPainter().getCommon();
        ColorCollection mcolors = moledit.getPainter().getColors();
        MDocument mdoc = moledit.getDocument();
    
        List<MolAtom> selectedAtoms = getSelectedAtoms();
        Color selectedColor = atomFontPanel.getSelectedColor();
    
        // During a reset no set is created, and only the membership changes.
        if (resetToDefault) {
            resetAtomSetsToDefault(selectedAtoms);
        } else if (atomFontPanel.getSelectedFontFamily() != null 
            && atomFontPanel.getSelectedFontFamily().equals(defaultFontName)
            && atomFontPanel.getSelectedStyle() != defaultFontStyle
            && atomFontPanel.getSelectedSize() != defaultFontSize
            && selectedColor != null) {
            
            Font selectedFont = atomFontPanel.getSelectedFont();
            // Reuses an existing set with the same font and color before allocating a new one.
            int setNumber = thereIsASetLike(selectedFont, selectedColor);
            if (setNumber < 0) {
                int nextFreeSetNumber = findNextFreeSetNumberForAtom(selectedAtoms);
                mcommon.setAtomSetColor(nextFreeSetNumber, selectedColor);
                mcommon.setAtomSetFont(nextFreeSetNumber, selectedFont);
                // The color and font go both to the painter settings and to the document's set
                // tables.
                mdoc.setAtomSetRGB(nextFreeSetNumber, selectedColor.getRGB());
                
                MFont mf = new MFont(selectedFont.getFamily(), selectedFont.getStyle(),
                        selectedFont.getSize2D());
                mdoc.setAtomSetFont(nextFreeSetNumber, mf);
                for (MolAtom selectedAtom : selectedAtoms) {
                    selectedAtom.setSetSeq(nextFreeSetNumber);
                }
            } else {
                for (MolAtom selectedAtom : selectedAtoms) {
                    selectedAtom.setSetSeq(setNumber);
                }
            }
        } else {
            // Takes the first remaining atom's set as a template. getSameAtoms moves the atoms
            // matching the kept attributes out of selectedAtoms, and changeAtomSetting assigns
            // them, so the list shrinks with each pass.
            while (!selectedAtoms.isEmpty()) {
                int setSeq = selectedAtoms.get(0).getSetSeq();
                Font f0 = getAtomFontForAtomSetSeq(setSeq, mdoc, sketchPanel.getUserSettings());
                Color c0 = mcommon.getAtomSetColor(setSeq, mdoc, mcolors);
                if (c0 == null) c0 = mcolors.getForeground();
                
                // Each unchanged attribute is fixed to the template value, and each changed one
                // becomes a wildcard (null or -1) for getSameAtoms. If only the size changed to
                // 14, name and style stay as in f0, fs is -1, and the new font is f0's name and
                // style at size 14.
                String fn = null; 
                String fontFamily = atomFontPanel.getSelectedFontFamily();
                if (fontFamily != null && fontFamily.equals(defaultFontName)) {
                    fn = f0.getName();
                }
                int ft = atomFontPanel.getSelectedStyle() == defaultFontStyle 
                    ? f0.getStyle() : -1; 
                double fs = atomFontPanel.getSelectedSize() == defaultFontSize
                    ? f0.getSize() : -1;
                // With no chosen color, atoms are matched on their current color; a chosen color
                // matches any color.
                Color c = selectedColor == null ? c0 : null;
                
                List<MolAtom> sameVect = getSameAtoms(fn, ft, fs, c, selectedAtoms);
                Font newFont = new Font(fn != null ? f0.getName() : atomFontPanel.getSelectedFontFamily(),
                    ft >= 0 ? f0.getStyle() : atomFontPanel.getSelectedStyle(),
                    (int) (fs >= 0 ? f0.getSize() : atomFontPanel.getSelectedSize()));
                // Re-derives with a float size, because the Font constructor above takes only a
                // whole-number size.
                newFont = newFont.deriveFont((float) (fs >= 0 ? f0.getSize() : atomFontPanel.getSelectedSize()));
                
                Color newColor = selectedColor == null ? c0 : selectedColor;
                changeAtomSetting(newFont, newColor, sameVect);
            }
        }
    }

    /**
     * -1 is the set number setAtomSets uses for reset atoms.
     */
    private void resetAtomSetsToDefault(List<MolAtom> selectedAtoms) {
        for (MolAtom atom : selectedAtoms) {
            atom.setSetSeq(-1);
        }
    }

    /**
     * Drops the atom set color while keeping each group's font. Atoms are grouped by their current
     * font, and each group goes to a set with that font and a null color.
     */
    private void resetAtomSetColor() {
        assert hasSelectedMolecule();
        MolEditor moledit = sketchPanel.getEditor();
        MDocument mdoc = moledit.getDocument();
        List<MolAtom> atomVect = getSelectedAtoms();
        while (!atomVect.isEmpty()) {
            int setSeq = atomVect.get(0).getSetSeq();
            UserSettings settings = sketchPanel.getUserSettings();
            Font f0 = getAtomFontForAtomSetSeq(setSeq, mdoc, settings);
            String fn = f0.getName();
            int ft = f0.getStyle();
            int fs = f0.getSize();
            List<MolAtom> sameVect = getSameAtoms(fn, ft, fs, null, atomVect);
            changeAtomSetting(f0, null, sameVect);
        }
    }

    /**
     * Same as resetAtomSetColor for bonds: groups by effective thickness, where a stored 0 means
     * the wire thickness, and moves each group to a set with that thickness and no color.
     */
    private void resetBondSetColor() {
        assert hasSelectedMolecule();
        List<MolBond> bonds = getSelectedBonds();
        if(bonds.isEmpty()) {
            return;
        }
        MolEditor moledit = sketchPanel.getEditor();
        MDocument mdoc = moledit.getDocument();
        while(!bonds.isEmpty()) {
            int setSeq = bonds.get(0).getSetSeq();
            double t0 = mdoc.getBondSetThickness(setSeq);
            if(t0 == 0) {
                t0 = sketchPanel.getUserSettings().getWireThickness();
            }
            List<MolBond> sameVect = getSameBonds(t0, null, bonds);
            changeBondSetting(t0, null, sameVect);
        }
    }

    /**
     * Return the actual font from the atomSetSeq from the mdoc document if it exits
     * If it doesn't, than returns the font description from the user settings
     * @param setSeq atomSetSeq 
     * @param mdoc The structure of the molecule repesented in this document object 
     * @param settings
     * @return the font of the atom set
     */
    private Font getAtomFontForAtomSetSeq(int setSeq, MDocument mdoc, UserSettings settings) {
        if (mdoc.getAtomSetFont(setSeq) != null) {
            return mdoc.getAtomSetFont(setSeq).getAWTFont();
        }
        String name = fontName(settings.getAtomFont());
        double size = MolPainterCommon.convertAtomSizeToFontSize(settings.getAtomSize());
        Font f = new Font(name, 0, (int) size);
        return f.deriveFont((float) size);
    }

    /**
     * Assigns the selected bonds to bond sets with the chosen thickness and color.
     * New set numbers are calculated by <code>findNextFreeSetNumberForBond</code>.
     */
    private void setBondSets() {
        assert hasSelectedMolecule();
        MolEditor moledit = sketchPanel.getEditor();
        MDocument mdoc = moledit.getDocument();
        MolPainter molpainter = moledit.getPainter();
        MolPainterCommon mcommon = molpainter.getCommon();
        ColorCollection mcolors = molpainter.getColors();
        List<MolBond> bonds = getSelectedBonds();

        if (bondThickness != defaultBondThickness && bondColor != null) {
            int setNo;
            // Reuses a set with the same thickness and color before allocating one.
            if ((setNo = thereIsASetLike(bondThickness, bondColor)) < 0) {
                int freeFlag = findNextFreeSetNumberForBond(bonds);
                mcommon.setBondSetColor(freeFlag, bondColor);
                mdoc.setBondSetRGB(freeFlag, bondColor.getRGB());
                mcommon.setBondSetLineThickness(freeFlag, bondThickness);
                mdoc.setBondSetThickness(freeFlag, bondThickness);
                
                for(MolBond bond : bonds) {
                    bond.setSetSeq(freeFlag);
                }
            }
            else {
                for (MolBond bond : bonds) {
                    bond.setSetSeq(setNo);
                }
            }
        }
        else {
            while(!bonds.isEmpty()) {
                int setSeq = bonds.get(0).getSetSeq();
                double t0 = mdoc.getBondSetThickness(setSeq);
                if (t0 == 0) {
                    t0 = sketchPanel.getUserSettings().getWireThickness();
                }
                Color c0 = mdoc.getBondSetColor(setSeq);
                if (c0 == null) {
                    c0 = mcolors.getForeground();
                }
                // A thickness of 0 makes getSameBonds ignore thickness, and a null color makes it
                // ignore color. If only the color changed, bonds are grouped by thickness, and
                // each group keeps its own thickness and gets the new color.
                double t = bondThickness == defaultBondThickness ? t0 : 0;
                Color c = bondColor == null ? c0 : null;
                List<MolBond> sameVect = getSameBonds(t, c, bonds);
                // Keeps the group's thickness when it was not edited, otherwise takes the typed
                // value.
                double myThickness = (t == t0) ? t0 : bondThickness;
                Color myColor = (bondColor == null) ? c0 : bondColor;
                changeBondSetting(myThickness, myColor, sameVect);
            }
        }
    }

    /**
     * Changes the atom's font and color.
     * Helper method for setAtomSets
     * @param font
     * @param color
     * @param atoms a vector of MolAtoms
     */
    private void changeAtomSetting(Font font, Color color, List<MolAtom> atoms) {
        MolEditor moledit = sketchPanel.getEditor();
        MolPainter molpainter = moledit.getPainter();
        MolPainterCommon mcommon = molpainter.getCommon();
        ColorCollection mcolors = molpainter.getColors();

        MDocument mdoc = moledit.getDocument();
        int setNo, freeFlag;
        if ((setNo = thereIsASetLike(font, color)) >= 0) {
            freeFlag = setNo;
        } else {
            freeFlag = findNextFreeSetNumberForAtom(atoms);
            // When no color was chosen and the group's color is the foreground color, only color
            // mode 2 is recorded, without an RGB.
            if (atomFontPanel.getSelectedColor() == null && color != null && color.equals(mcolors.getForeground())) {
                mdoc.setAtomSetColorMode(freeFlag, 2);
            }
            else if(color == null) {
                mcommon.setAtomSetColor(freeFlag, null);
                mdoc.setAtomSetColorMode(freeFlag, 2);
            }
            else {
                mcommon.setAtomSetColor(freeFlag, color);
                mdoc.setAtomSetRGB(freeFlag, color.getRGB());
            }
            mcommon.setAtomSetFont(freeFlag, font);
            MFont mf = new MFont(font.getFamily(), font.getStyle(), font.getSize2D());
            mdoc.setAtomSetFont(freeFlag, mf);
        }
        for (MolAtom atom : atoms) {
            atom.setSetSeq(freeFlag);
        }
        atoms.clear();
    }

    /**
     * Groups bonds under a color key. The HashSet keeps a bond reached from both of its ends only
     * once.
     */
    private void addBondToColor(Map<Color, Set<MolBond>> collatedBondsToColor, MolBond molBond, 
            Color atomSetColor) {
        if (collatedBondsToColor.containsKey(atomSetColor)) {
            Set<MolBond> bonds = collatedBondsToColor.get(atomSetColor);
            bonds.add(molBond);
        } else {
            Set<MolBond> bonds = new HashSet<MolBond>();
            bonds.add(molBond);
            collatedBondsToColor.put(atomSetColor, bonds);
        }
    }

    /**
     * Sets the bond's color and line thickness
     * Helper method for setBondSets
     * @param myThickness
     * @param myColor
     * @param bonds a vector of MolBonds
     */
    private void changeBondSetting(double myThickness, Color myColor, List<MolBond> bonds) {
        MolEditor moledit = sketchPanel.getEditor();
        MolPainter molpainter = moledit.getPainter();
        MDocument mdoc = moledit.getDocument();
        MolPainterCommon mcommon = molpainter.getCommon();
        int setNo, freeFlag;
        if((setNo = thereIsASetLike(myThickness, myColor))>= 0) {
            freeFlag = setNo;
        }
        else {
            freeFlag = findNextFreeSetNumberForBond(bonds);
            // Checks the panel's working bondColor, not the parameter: with no color chosen, the
            // foreground color is recorded only as color mode 2.
            if (bondColor == null && myColor != null 
                && myColor.equals(molpainter.getColors().getForeground())) {
                mdoc.setBondSetColorMode(freeFlag, 2);
            }
            else if (myColor == null) {
                mcommon.setBondSetColor(freeFlag, null);
                mdoc.setBondSetColorMode(freeFlag, 2);
            } else {
                mcommon.setBondSetColor(freeFlag, myColor);
                mdoc.setBondSetRGB(freeFlag, myColor.getRGB());
            }
            mcommon.setBondSetLineThickness(freeFlag, myThickness);
            mdoc.setBondSetThickness(freeFlag, myThickness);
        }
        for(MolBond bond : bonds){
            bond.setSetSeq(freeFlag);
        }
        bonds.clear();
    }

    /**
     * Marks the set numbers used by atoms outside the given list, so the given atoms' own sets
     * count as free, and takes the lowest free number from 1. With other atoms in sets 0, 1 and 3,
     * it returns 2. The chosen set is first given color mode 2 and a null painter color, and -1 is
     * returned when none is free. Each unselected atom's set number must lie in 0 to 63 for the
     * lookup.
     */
    private int findNextFreeSetNumberForAtom(List<MolAtom> selectedAtoms) {
        assert selectedAtoms != null;
        MolEditor moledit = sketchPanel.getEditor();
        Molecule mol = moledit.getMol();
        boolean[] setNumberUsages = new boolean[64];

        MolAtom [] atoms = mol.getAtomArray();
        for(MolAtom atom: atoms) {
            if(!selectedAtoms.contains(atom)){
                int setNumber = atom.getSetSeq();
                setNumberUsages[setNumber] = true;
            }
        }
        int nextFree = getNextFree(setNumberUsages);
        if(setNumberUsages[nextFree] == false) {
            moledit.getDocument().setAtomSetColorMode(nextFree, 2);
            moledit.getPainter().getCommon().setAtomSetColor(nextFree, null);
        } else { // not found
            nextFree = -1;
        }
        return  nextFree;
    }

    /**
     * Starts at 1, so set 0 is never handed out as a new set.
     */
    private int getNextFree(boolean[] setNumberUsages) {
        int nextFree = 1;
        while (setNumberUsages[nextFree] && nextFree < setNumberUsages.length) {
            nextFree++;
        }
        return nextFree;
    }

    /**
     * Bond counterpart of findNextFreeSetNumberForAtom, with the same 0 to 63 range, start at 1,
     * and color mode 2 setup.
     */
    private int findNextFreeSetNumberForBond(List<MolBond> selectedBonds) {
        assert selectedBonds != null;
        MolEditor moledit = sketchPanel.getEditor();
        Molecule mol = moledit.getMol();
        boolean[] setNumberUsages = new boolean[64];

        MolBond [] bonds = mol.getBondArray();
        for(MolBond bond: bonds) {
            if (!selectedBonds.contains(bond)){
                int setNumber = bond.getSetSeq();
                setNumberUsages[setNumber] = true;
            }
        }
        int nextFree = getNextFree(setNumberUsages);
        if(setNumberUsages[nextFree] == false) {
            moledit.getDocument().setBondSetColorMode(nextFree, 2);
            moledit.getPainter().getCommon().setBondSetColor(nextFree, null);
        } else {// not found
            nextFree = -1;
        }
        return nextFree;
    }

    /**
     * Finds the first atom set from 0 to 63 whose font equals the given one and whose stored color
     * is either null like the given color or equal to it. Sets without a stored font are compared
     * through the user-settings fallback font, so an unused set number can match a font equal to
     * that fallback.
     */
    private int thereIsASetLike(Font font, Color color) {
        MolEditor moledit = sketchPanel.getEditor();
        MDocument mdoc = moledit.getDocument();

        // first we will check equality between fonts
        for (int setNo = 0; setNo < 64; setNo++) {
            Color actualColor = mdoc.getAtomSetColor(setNo);
            Font actualFont = getAtomFontForAtomSetSeq(setNo, mdoc, sketchPanel.getUserSettings());

            if (actualFont == null) {
                return -1;
            }

            // if the color is null and the font is equal
            if (actualFont.equals(font) && color == null && actualColor == null) {
                return setNo;
            }

            // if the colors are equal
            if (actualFont.equals(font) && color != null && actualColor != null && actualColor.equals(color)) {
                return setNo;
            }
        }
        return -1;
    }

    /**
     * Finds the first bond set from 0 to 63 whose effective thickness and color equal the given
     * ones. A stored 0 thickness is read as the wire thickness, and a missing color as the
     * foreground color, so an unused set number matches the wire thickness with the foreground
     * color.
     */
    private int thereIsASetLike(double thickness, Color color) {
        MolEditor moledit = sketchPanel.getEditor();
        ColorCollection colors = moledit.getPainter().getColors();
        MDocument mdoc = moledit.getDocument();

        for(int setNo = 0; setNo<64; setNo++) {
            Color actualColor = mdoc.getBondSetColor(setNo);
            if ( actualColor == null) {
                actualColor = colors.getForeground();
            }
            double actualThickness = mdoc.getBondSetThickness(setNo);
            if (actualThickness == 0) {
                actualThickness = sketchPanel.getUserSettings().getWireThickness();
            }

            //Ha meg a thickness is egyenlo es a szin is egyforma is null
            if(actualThickness == thickness && color == null && actualColor == null) {
                return setNo; // mar van ilyen setNo
            }

            if (actualThickness == thickness && actualColor == null) {
                actualColor = colors.getForeground();
            }

            // Ha a thickness megegyezik es van szin, es az is megegyezik
            if(actualThickness == thickness && color != null && actualColor.equals(color)) {
                return setNo;  // mar van ilyen setNo
            }
        }
        return -1;
    }

    /**
     * Moves every atom whose current set matches the filter out of atomVect into the returned
     * list. A null name, a negative type or size, or a null color means that attribute is not
     * checked. The index moves forward only when nothing was removed, because remove shifts the
     * later atoms down.
     */
    private List<MolAtom> getSameAtoms(String name, int type, double size, Color color, 
            List<MolAtom> atomVect)
    {
        List<MolAtom> vect = new ArrayList<MolAtom>();
        MolEditor moledit = sketchPanel.getEditor();
        MDocument mdoc = moledit.getDocument();
        int setSeq;
        boolean isIt = true;
        for (int i = 0; i < atomVect.size();) {
            setSeq = atomVect.get(i).getSetSeq();
            Font actualFont = getAtomFontForAtomSetSeq(setSeq, mdoc, sketchPanel.getUserSettings());
            // A missing set color is compared as the foreground color.
            Color actualColor = mdoc.getAtomSetColor(setSeq);
            if (actualColor == null) {
                actualColor = moledit.getPainter().getColors().getForeground();
            }
            if (name != null && !actualFont.getName().equals(name)) {
                isIt = false;
            }
            if (type >= 0 && actualFont.getStyle() != type) {
                isIt = false;
            }
            if (size >= 0 && actualFont.getSize() != size) {
                isIt = false;
            }
            if (color != null && !actualColor.equals(color)) {
                isIt = false;
            }
            if (isIt) {//ha az atom redelkezik az adott tulajdonsaggal akkor eltavolitjuk a vektorbol
                vect.add(atomVect.remove(i)); //gyakorlatilag atrakjuk egy masik vektorba
            } else {
                i++;
            }
        }
        return vect;
    }

    /**
     * Bond counterpart of getSameAtoms. A thickness of 0 or less, or a null color, means that
     * attribute is not checked, and matches are moved out of bondVect.
     */
    private List<MolBond> getSameBonds(double thickness, Color color, List<MolBond> bondVect) {
        List<MolBond> vect = new ArrayList<MolBond>();
        MolEditor moledit = sketchPanel.getEditor();
        MDocument mdoc = moledit.getDocument();
        int setFlag;
        boolean isIt = true;
        for(int i=0;i<bondVect.size();) {
            setFlag = bondVect.get(i).getSetSeq();
            double actualThickness = mdoc.getBondSetThickness(setFlag);
            if(actualThickness == 0) {//If the bond has no thickness 
                actualThickness = sketchPanel.getUserSettings().getWireThickness();
            }
            Color actualColor = mdoc.getBondSetColor(setFlag);
            if(actualColor == null) {
                actualColor = moledit.getPainter().getColors().getForeground();
            }
            if((thickness > 0) && (actualThickness != thickness)) {
                isIt = false;
            }
            if((color != null) && !actualColor.equals(color)) {
                isIt = false;
            }
            if(isIt) {
                vect.add(bondVect.remove(i));
            } else {
                i++;
            }
        }

        return vect;
    }

    /////////////////////////////////////////////////////////////
    //      FocusListener                                      //
    /////////////////////////////////////////////////////////////
    @Override
    public void focusGained(FocusEvent e) {
    }

    /**
     * During focus lost, it will check which is the status of the textfield
     * If the input Text is a valid number, than will set it.
     * If not, it will show an error message, and will set the text
     * to the previous (saved in a variable) value.
     */
    @Override
    public void focusLost(FocusEvent ev){
        // Only the three bond text fields are handled; the thickness text is read as pt and
        // converted to painter units before it is stored.
        Object src = ev.getSource();
        if (src instanceof JTextField) {
            JTextField t = (JTextField) src;
            // -1 stays in place when parsing fails, so bad text falls into the same error branch
            // as a non-positive value.
            double y = -1, lPercent = -1, length = -1;
            try{
                if(t == bondThicknessTF){
                    y = Double.valueOf(downScaleText(t.getText()));
                }
                if(t == bondLengthPercentTF){
                    lPercent = Double.valueOf(t.getText());
                }
                if(t == bondLengthTF){
                    length = Double.valueOf(t.getText());
                }
            } catch (NumberFormatException ex){
                ex.printStackTrace();
            }
            //Now setting the value (or restoring the previous)
            if(t == bondThicknessTF){
                if(y > 0){
                    bondThickness = y;
                    bondThicknessTF.setText(String.format(Locale.ENGLISH,"%.2f", MolPainterCommon.convertCCUnitToPtSize(y)));
                } else {
                    y = bondThickness;
                    bondThicknessTF.setText(String.format(Locale.ENGLISH,"%.2f", MolPainterCommon.convertCCUnitToPtSize(y)));
                    // Message type 0 is JOptionPane.ERROR_MESSAGE. The field has already been
                    // restored to the last valid value.
                    JOptionPane.showMessageDialog(dialog, "Positive number expected.", "Invalid value", 0);
                }
            }
            if(t == bondLengthPercentTF){
                if(lPercent > 0){
                    bondLengthPercent = lPercent;
                    bondLengthPercentTF.setText(String.valueOf(lPercent));
                    // Keeps the length field in step with the percent: a default of 2.0 and 150
                    // percent give 3.0.
                    bondLength = getBondLengthValue(lPercent, defaultBondLength);
                    bondLengthTF.setText(String.valueOf(bondLength));
                } else {
                    bondLengthPercentTF.setText(String.valueOf(bondLengthPercent));
                    bondLengthTF.setText(String.valueOf(bondLength));
                    JOptionPane.showMessageDialog(dialog, "Positive number expected.", "Invalid value", 0);
                }
            }
            if(t == bondLengthTF){
                if(length > 0){
                    bondLength = length;
                    bondLengthTF.setText(String.valueOf(length));
                    // Percent is derived from the typed length: 3.0 against a default of 2.0 gives
                    // 150.0.
                    bondLengthPercent = getBondLengthPercent(length, defaultBondLength);
                    bondLengthPercentTF.setText(String.valueOf(bondLengthPercent));
                } else {
                    bondLengthPercentTF.setText(String.valueOf(bondLengthPercent));
                    bondLengthTF.setText(String.valueOf(bondLength));
                    JOptionPane.showMessageDialog(dialog, "Positive number expected.", "Invalid value", 0);
                }
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // static helper methods
    ///////////////////////////////////////////////////////////////////////////

    private static String fontName(Font f) {
        return f.getFamily();
    }

    ///////////////////////////////////////////////////////////////////////////
    //      KeyListener                                                      //
    ///////////////////////////////////////////////////////////////////////////
    @Override
    public void keyReleased(KeyEvent ev){
        // Live sync while typing. Unlike focusLost, 0 is accepted here. Any text that does not
        // parse, such as an empty field or a lone '-', restores both fields and shows the error
        // message.
        Object src = ev.getSource();
        if(src instanceof JTextField){
            JTextField t = (JTextField)src;
            double lPercent = -1, length = -1;
            try{
                if(t == bondLengthPercentTF)
                    lPercent = Double.valueOf(t.getText());
                if(t == bondLengthTF)
                    length = Double.valueOf(t.getText());
            } catch (NumberFormatException ex) {
                ex.printStackTrace();
            }
            if(t == bondLengthPercentTF){
                if (lPercent >= 0) {
                    bondLengthPercent = lPercent;
                    bondLength = getBondLengthValue(lPercent, defaultBondLength);
                    // Only the other field is rewritten, so the caret in the field being typed in
                    // is left alone.
                    bondLengthTF.setText(String.valueOf(bondLength));
                } else {
                    bondLengthPercentTF.setText(String.valueOf(bondLengthPercent));
                    bondLengthTF.setText(String.valueOf(bondLength));
                    JOptionPane.showMessageDialog(dialog, "Positive number expected.", "Invalid value", 0);
                }
            }
            if(t == bondLengthTF){
                if(length >= 0){
                    bondLength = length;
                    bondLengthPercent = getBondLengthPercent(length, defaultBondLength);
                    bondLengthPercentTF.setText(String.valueOf(bondLengthPercent));
                } else {
                    bondLengthPercentTF.setText(String.valueOf(bondLengthPercent));
                    bondLengthTF.setText(String.valueOf(bondLength));
                    JOptionPane.showMessageDialog(dialog, "Positive number expected.", "Invalid value", 0);
                }
            }
        }
    }

    /**
     * Percent of the default, rounded to two decimals: length 1.0 and default 3.0 give 33.333…,
     * then round(3333.33) = 3333, which is 33.33.
     */
    private double getBondLengthPercent(double length, double defaultLength) {
        double percent = (length * 100) / defaultLength;
        double trimPercent = Math.round(percent * 100);
        return trimPercent / 100;
    }

    /**
     * Length for a percent of the default, rounded to two decimals: 150 and 2.0 give 3.0.
     */
    private double getBondLengthValue(double percent, double length) {
        double value = (percent * length) / 100;
        double trimValue = Math.round(value * 100);
        return trimValue / 100;
    }

    @Override
    public void keyTyped(KeyEvent e) {}

    @Override
    public void keyPressed(KeyEvent e) {}

    /**
     * Shared helpers for the two half-coloring strategies. As an inner class it reads selMol,
     * atomFontPanel and the set allocators of the enclosing panel.
     */
    private abstract class HalfBondColoringHandler {

        abstract void handle(MolEditor editor);

        /**
         * Returns the other end of the bond. It returns null only when both ends equal the given
         * atom, and returns atom2 when the given atom is on neither end.
         */
        MolAtom getNeighborAtom(MolAtom atom, MolBond bond) {
            MolAtom atomOne = bond.getAtom1();
            MolAtom atomTwo = bond.getAtom2();
            MolAtom neighborAtom= null;
            if(!atomTwo.equals(atom)) {
                neighborAtom = atomTwo;
            } else if(!atomOne.equals(atom)) {
                neighborAtom = atomOne;
            }
            return neighborAtom;
        }

        /**
         * True for bonds inside the selection; the handlers treat those apart from bonds that
         * cross its border.
         */
        boolean isBothAtomSelected(MolBond bond) {
            MolAtom atomOne = bond.getAtom1();
            MolAtom atomTwo = bond.getAtom2();
            return selMol.contains(atomOne) && selMol.contains(atomTwo);
        }

        /**
         * Sets the half coloring for the bond
         * @param collatedBonds - the bonds to set, grouped by color
         * @param document - the document for the color set seq
         * @param common - the painter settings for the bond set colors
         */
        void setBondSetColors(Map<Color, Set<MolBond>> collatedBonds, MDocument document,
                MolPainterCommon common) {
            for (Map.Entry<Color, Set<MolBond>> colorsAndBonds : collatedBonds.entrySet()) { 
                Color color = colorsAndBonds.getKey();
                Set<MolBond> bondSet = colorsAndBonds.getValue();
                ArrayList<MolBond> bonds = new ArrayList<MolBond>(bondSet);
                int nextFreeSetNumber = findNextFreeSetNumberForBond(bonds);
                for (MolBond molBond : bonds) {
                    molBond.setSetSeq(nextFreeSetNumber);
                }
                document.setBondSetRGB(nextFreeSetNumber, color.getRGB());
                common.setBondSetColor(nextFreeSetNumber, color);
            }
        }
        
    }

    /**
     * Used when half coloring of unselected bonds is turned off: the bonds of the
     * selected atoms are collected by color and moved into new bond sets.
     */
    private class HalfBondColoringDisabler extends HalfBondColoringHandler {

        @Override
        void handle(MolEditor editor) {
            // The caller has already returned on an empty selection, so getSelectedAtoms is
            // non-empty here.
            assert hasSelectedMolecule();
            List<MolAtom> selectedAtoms = getSelectedAtoms();
            boolean isOnlyOneAtomSelected = selectedAtoms.size() == 1;
            if(isOnlyOneAtomSelected) {
                handleOneAtomCase(selectedAtoms.get(0), editor);
            } else {
                handleMultipleAtomCase(selectedAtoms, editor);
            }
        }

        /**
         * This is a special case for one selected atom, because we want to create 
         * a new atoms setSeq and moreover we have to set the bonds colors to the neighbor atoms
         * @param selectedAtom - the only one selectedAtom
         * @param editor - the molecule editor
         */
        private void handleOneAtomCase(MolAtom selectedAtom, MolEditor editor) {
            ColorCollection colors = editor.getPainter().getColors();
            MDocument document = editor.getDocument();
            Color foreground = colors.getForeground();
            Map<Color, Set<MolBond>> collatedBondsToColor = new HashMap<Color, Set<MolBond>>();
            Color selectedColor = atomFontPanel.getSelectedColor();
            for ( MolBond bond: selectedAtom.getBondArray()) {//bonds
                MolAtom neighborAtom = getNeighborAtom(selectedAtom, bond);
                // Skips a bond whose both ends are this atom.
                if (neighborAtom == null) {
                    continue;
                }
                // Colors are read from the document's set tables, not from the painter.
                Color atomSetColor = document.getAtomSetColor(neighborAtom.getSetSeq());
                Color bondColor = document.getBondSetColor(bond.getSetSeq());
                boolean neighborAtomSetNumberEqualsWithBondSetNumber = neighborAtom.getSetSeq() == bond.getSetSeq();
                boolean neighborAtomSetNumberEqualsSelectedAtomSetNumber = neighborAtom.getSetSeq() == selectedAtom.getSetSeq();
    
                boolean neighborAtomHasColor = atomSetColor != null; 
                boolean bondHasNoColor = bondColor == null;
                if (neighborAtomSetNumberEqualsWithBondSetNumber 
                        && neighborAtomHasColor 
                        && bondHasNoColor){//bond atompair
                    //Case 1: if bond and neighbor atom belong to the same set then the bond 
                    //gets the neighbor atom's color
                    addBondToColor(collatedBondsToColor, bond, atomSetColor);
                } else if (neighborAtomSetNumberEqualsSelectedAtomSetNumber 
                        && neighborAtomHasColor){
                    //Case 2: Neighbor atom belongs to the selected atom set and it has atom 
                    //atom color, than bond with it will set the atomcolor
                    addBondToColor(collatedBondsToColor, bond, atomSetColor);
                } else if (bondHasNoColor || bondColor.equals(foreground) ){
                    //Case 3: Bond has no color or the foreground color, so it is
                    //collected with the foreground color.
                    addBondToColor(collatedBondsToColor, bond, foreground);
                } 
            }
            
            // The atom's own set counts as free, so it may keep its current number.
            int setNumber = findNextFreeSetNumberForAtom(Collections.singletonList(selectedAtom));
            selectedAtom.setSetSeq(setNumber);
            // The set color is only written when an atom color was chosen.
            if (selectedColor != null) {
                document.setAtomSetRGB(setNumber, selectedColor.getRGB());
            }
            setBondSetColors(collatedBondsToColor, document, editor.getPainter().getCommon());
        }
        
        /**
         * Handles the case of several selected atoms.
         * @param selectedAtoms
         * @param editor
         */
        private void handleMultipleAtomCase(List<MolAtom> selectedAtoms, MolEditor editor) {
            ColorCollection mcolors = editor.getPainter().getColors();
            MDocument document = editor.getDocument();
            Color foreGround = mcolors.getForeground();
            Map<Color, Set<MolBond>> collatedBondsToColor = new HashMap<Color, Set<MolBond>>();
            ArrayList<MolAtom> atomsToColor = new ArrayList<MolAtom>();
            for (MolAtom selectedAtom : selectedAtoms) {//atoms
                for ( MolBond bond: selectedAtom.getBondArray() ) {//bonds
                    if(isBothAtomSelected(bond)) {
                        atomsToColor.add(selectedAtom);
                    }
                    else {
                        MolAtom neighborAtom = getNeighborAtom(selectedAtom, bond);
                        boolean bondHasDefaultSetNumber = bond.getSetSeq() == 0;
                        // This is the color of the selected atom's set, not of the neighbor's.
                        Color atomSetColor = 
                            document.getAtomSetColor(selectedAtom.getSetSeq());
                        boolean neighborAtomHasColor = atomSetColor != null; 
                        boolean neighborAtomSetNumberEqualsSelectedAtomSetNumber = 
                            neighborAtom.getSetSeq() == selectedAtom.getSetSeq();
                        if (neighborAtomSetNumberEqualsSelectedAtomSetNumber
                                && neighborAtomHasColor) {
                            //Case 1: Neighbor atom belongs to the selected atom set and 
                            //it has atom atom color, than bond with it will set the atomcolor
                            addBondToColor(collatedBondsToColor, bond, atomSetColor);
                        } else if (bondHasDefaultSetNumber) {//If it is not processed yet
                            //Case 2: Bond is in the default set, so it is collected
                            //with the foreground color.
                            addBondToColor(collatedBondsToColor, bond, foreGround);
                        } 
                    }
                }
            }
            // Without a chosen color the atoms keep their sets, and only the bond groups are
            // written.
            Color selectedColor = atomFontPanel.getSelectedColor();
            //If some of the atom are selected
            if(selectedColor != null) {
                int setNumber = findNextFreeSetNumberForAtom(selectedAtoms);
                for (MolAtom molAtom : atomsToColor) {
                    molAtom.setSetSeq(setNumber);
                    // Writes the same RGB once per atom.
                    document.setAtomSetRGB(setNumber, selectedColor.getRGB());
                }
            }
            setBondSetColors(collatedBondsToColor, document, editor.getPainter().getCommon());
        }

    }
    
    /**
     * Used when half coloring of unselected bonds is turned on: the affected bonds
     * of the selected atoms are moved back to the default bond set.
     */
    private class HalfBondColoringEnabler extends HalfBondColoringHandler {

        @Override
        void handle(MolEditor editor) {
            // Same dispatch as the disabler; the enabler moves bonds back to set 0 instead of
            // giving them new colored sets.
            assert hasSelectedMolecule();
            List<MolAtom> selectedAtoms = getSelectedAtoms();
            boolean isOnlyOneAtomSelected = selectedAtoms.size() == 1;
            if(isOnlyOneAtomSelected) {
                handleOneAtomCase(selectedAtoms, editor);
            } else {
                handleMultipleAtomCase(selectedAtoms, editor);
            }
        }

        /**
         * Collects the bonds to clear before the atom's set changes, because isBondToBeCleared
         * compares against the atom's current set number. Then it moves the atom to a fresh set,
         * writing an RGB only when a color was chosen, and sends the collected bonds to set 0.
         */
        private void handleOneAtomCase(List<MolAtom> selectedAtoms, MolEditor editor) {
            MolAtom selectedAtom = selectedAtoms.get(0);
            List<MolBond> bondsToClear = new ArrayList<MolBond>();
            for (MolBond bond : selectedAtom.getBondArray() ) {
                if(isBondToBeCleared(bond, selectedAtom, editor)) {
                    bondsToClear.add(bond);
                }
            }
            int setNumber = findNextFreeSetNumberForAtom(selectedAtoms);
            selectedAtom.setSetSeq(setNumber);
            MDocument document = editor.getDocument();
            Color selectedColor = atomFontPanel.getSelectedColor();
            if(selectedColor != null) {
                document.setAtomSetRGB(setNumber, selectedColor.getRGB());
            }
            clearBondSet(bondsToClear);
        }

        /**
         *Conditions, cases:
         *1. if the neighbor atom and the bond are in the same set, the neighbor atom has a color
         *   and the bond has none then yes
         *2. if the neighbor atom and the selected atom are in the same atomset
         *   and the neighbor atom has a color then yes
         *3. if the bond has no color or the color wants to be foreground, then yes
         * @param bond - one of the selected Atom's bonds
         * @param selectedAtom - the atom which has been selected
         * @param editor - the molecule editor
         * @return true if this bond has to be cleared from the color list
         */
        private boolean isBondToBeCleared(MolBond bond, MolAtom selectedAtom, MolEditor editor) {
            // A bond whose both ends are this atom is never cleared.
            MolAtom neighborAtom = getNeighborAtom(selectedAtom, bond);
            if(neighborAtom == null) {
                return false;
            }
            int neighborAtomSetNumber = neighborAtom.getSetSeq();
            int bondSetNumber = bond.getSetSeq();
            MDocument document = editor.getDocument();
            Color atomSetColor = document.getAtomSetColor(neighborAtomSetNumber);
            Color bondColor = document.getBondSetColor(bondSetNumber);
            ColorCollection colors = editor.getPainter().getColors();
            Color foreground = colors.getForeground();
            boolean neighborAtomHasColor = atomSetColor != null; 
            boolean bondHasNoColor = bondColor == null;
            // Tests the same three cases as the disabler's grouping, so every bond it would have
            // recolored is cleared here.
            if (areEqualSetNumbers(neighborAtomSetNumber, bondSetNumber) 
                    && neighborAtomHasColor
                    && bondHasNoColor){//bond atompair
                //Case 1: if bond and neighbor atom belongs to the same set then bond 
                //has to be cleared from the colorlist
                return true;
            } else if (areEqualSetNumbers(neighborAtomSetNumber,selectedAtom.getSetSeq()) 
                    && neighborAtomHasColor){
                //Case 2: Neighbor atom belongs to the selected atom set and it has atom 
                //atom color, than bond with it has to be cleared from the color list
                return true;
            } else if ( !bondHasNoColor && !bondColor.equals(foreground)){
                //Case 3: If not equals, than we have to do nothing
                return false;
            } 
            // Reached when the bond has no color or has the foreground color.
            return true; // if bondHasNoColor is true or if it wants to foreground
        }

        private boolean areEqualSetNumbers(int one, int two) {
            return one == two;
        }

        /**
         * Set 0 is the set that initDefaultColor and initDefaultBondThickness read as the document
         * default.
         */
        private void clearBondSet(List<MolBond> bondsToClear) {
            for (MolBond bond : bondsToClear) {
                bond.setSetSeq(0);
            }
        }

        /**
         * Bonds inside the selection mark their atom for the new color set. Bonds crossing the
         * border are tested with isBondToBeCleared and collected for set 0, and they are cleared
         * only after the atom sets have been assigned.
         */
        private void handleMultipleAtomCase(List<MolAtom> selectedAtoms, MolEditor editor) {
            ArrayList<MolAtom> atomsToColor = new ArrayList<MolAtom>();
            List<MolBond> bondsToClear = new ArrayList<MolBond>();
            for (MolAtom selectedAtom : selectedAtoms) {//atoms
                for ( MolBond bond: selectedAtom.getBondArray() ) {//bonds
                    if(isBothAtomSelected(bond)){
                        atomsToColor.add(selectedAtom);
                    }
                    else if(isBondToBeCleared(bond, selectedAtom, editor) ) {
                        bondsToClear.add(bond);
                    }
                }
            }
            //If some of the atom are selected
            Color selectedColor = atomFontPanel.getSelectedColor();
            if(selectedColor != null) {
                MDocument document = editor.getDocument();
                // Allocated once for all atoms; the atoms' own sets count as free.
                int setNumber = findNextFreeSetNumberForAtom(selectedAtoms);
                for (MolAtom molAtom : atomsToColor) {
                    molAtom.setSetSeq(setNumber);
                    document.setAtomSetRGB(setNumber, selectedColor.getRGB());
                }
            }
            clearBondSet(bondsToClear);
        }

        
    }

}
