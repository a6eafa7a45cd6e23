/*
 * Builds a Swing periodic table whose element toggle buttons either switch the sketch panel into
 * drawing that element or, while the atom-list or NOT-list toggle is pressed, add and remove
 * elements in a query list. Clicking an element goes through atomActionPerformed, which picks one
 * of these paths from the state of the two list toggles. In list mode the chosen atomic numbers
 * are sorted onto the first atom of a list molecule, and a sketch mode is created from that
 * molecule. The releaseAll variants keep button selection consistent, and mode changes notify an
 * optional toggle listener. A side panel shows data for the element under the mouse, and a radio
 * group recolours the button icons and legend labels.
 */
package beldetia.marvin.sketch.swing.modules.periodic;

import beldetia.core.ChemConst;
import beldetia.marvin.MoleculeDrawingUtil;
import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.modules.PeriodicSystemDialogImpl;
import beldetia.marvin.sketch.tool.AtomSM;
import beldetia.marvin.sketch.tool.SketchModeFactory;
import beldetia.marvin.uif.action.support.ToggleButtonBinding;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.PeriodicSystem;

import com.jgoodies.forms.factories.Borders;
import com.jgoodies.forms.factories.DefaultComponentFactory;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.ColumnSpec;
import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.forms.layout.RowSpec;
import com.jgoodies.forms.layout.Sizes;
import com.jgoodies.forms.util.LayoutStyle;

import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Collections;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.Action;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JToggleButton;

/**
 * Panel view of the class
 * {@link beldetia.marvin.sketch.swing.modules.PeriodicSystemDialogImpl PeriodicSystemDialog}
 */
public class PeriodicSystemPanel extends JPanel implements PeriodicSystemPM, PeriodicSystemDialogImpl.ToggleListener {
	private static final String COLOR_TITLE_KEY = "ColorTitle";
	private static final String COLOR_H_TITLE_KEY = "ColorLegendTitle";
	private static final String GROUP_KEY = "Group";
	private static final String MISSING_RESOURCE_MSG_KEY = "MissingResourcesError";
	private static final String MISSING_RESOURCE_TITLE_KEY = "MissingResourcesTitle";
	private static final String ATOM_LIST_TEXT = "AtomListText";
	private static final String ATOM_LIST_TOOLTIP = "AtomListTooltip";
	private static final String NOT_LIST_TEXT = "NOTListText";
	private static final String NOT_LIST_TOOLTIP = "NOTListTooltip";
	private static final String CLEAR_LIST_TEXT = "ClearListText";
	private static final String CLEAR_LIST_TOOLTIP = "ClearListTooltip";
    /**
     * Assigned on each construction; the nested ElementInfoPanel also reads it, so it is set
     * before that panel is built.
     */
    private static ResourceBundle RESOURCES;

    /**
     * Shared by every atom button.
     */
    private Insets margin = new Insets(1, 1, 1, 1);
	private JToggleButton listButton;
	private JToggleButton xListButton;
	/**
	 * Built from the AtomSM created for each list button; setSkechMode writes the sorted list onto
	 * its first atom.
	 */
	private Molecule listMolecule;
	private Molecule xListMolecule;
	/**
	 * Atomic numbers picked for each list; getListArray sorts them in place before use.
	 */
	private Vector<Integer> atomlist = new Vector<Integer>();
	private Vector<Integer> notlist = new Vector<Integer>();
	/**
	 * Both vectors are filled in atomic-number order starting at 1, so element n sits at index
	 * n-1.
	 */
	private Vector<JToggleButton> atomButtons = new Vector<JToggleButton>();
	private Vector<AtomAction> atomActions = new Vector<AtomAction>();
    /**
     * Created lazily by initColorLabel and holds the legend labels in the order they were added.
     */
    private Vector<JLabel> elementColorLabels;
	private SketchPanel sketchPanel;
	private ElementInfoPanel elementInfoPanel;
	private PeriodicSystemDialogImpl.ToggleListener toggleListener = null;

	
    /**
     * Constructs periodic system panel.
     * @param panel SketchPanel.
     */
	public PeriodicSystemPanel(SketchPanel panel) {
		// Loaded first because every create method below reads labels from it.
		RESOURCES = MolPanel.getResourceBundle(getClass().getName());
		
		this.sketchPanel = panel;		
        CellConstraints cc = new CellConstraints();
        
        setBorder(Borders.TABBED_DIALOG);
        // 40 columns: the outer two grow to centre the table, and in between, preferred-size cells
        // alternate with 2-dlu gaps; FormLayout column 2 holds period labels and element column c
        // lands on 2*c+2.
        ColumnSpec[] cs = new ColumnSpec[40];
        cs[0]  = new ColumnSpec(ColumnSpec.CENTER, Sizes.DEFAULT, 1.0);
        for (int i = 0; i < 19; i++) {
            cs[2*i + 1] = new ColumnSpec(ColumnSpec.CENTER, Sizes.PREFERRED, 0.0);
            cs[2*i + 2] = new ColumnSpec(Sizes.DLUX2);
        }
        // Replaces the gap between the period-label column (2) and the first group column (4) with
        // label padding.
        cs[2]    = ColumnSpec.createGap(LayoutStyle.getCurrent().getLabelComponentPadX());
        cs[39] = new ColumnSpec(ColumnSpec.CENTER, Sizes.DEFAULT, 1.0);
        
        // Rows alternate 2-dlu gaps and preferred cells, so element row r lands on 2*r+1; row 1
        // grows bottom-aligned to hold the group-1 and group-18 labels.
        RowSpec[] rs = new RowSpec[23];
        rs[0]   = new RowSpec(RowSpec.BOTTOM, Sizes.DEFAULT, 1.0);
        for (int i = 0; i < 11; i++) {
        	rs[2*i+1] = new RowSpec(Sizes.DLUX2);
        	rs[2*i+2] = new RowSpec(RowSpec.CENTER, Sizes.PREFERRED, 0.0);
        }
        // Row 16 gets a related-component gap before row 17, where the list buttons begin.
        rs[15]   = RowSpec.createGap(LayoutStyle.getCurrent().getRelatedComponentsPadY());
        // Row 22 separates the table from the colour-scheme panel placed in row 23.
        rs[21]   = RowSpec.createGap(LayoutStyle.getCurrent().getUnrelatedComponentsPadY());
        rs[22] = new RowSpec(RowSpec.FILL, Sizes.PREFERRED, 0.0);
        setLayout(new FormLayout(cs, rs));
        createAtomButtons(cc, 1, 2);
        
        createGroupLabels(cc, 1, 2);
        createListButtons(cc);
        createPeriodLabels(cc, 1, 2);
        
        elementInfoPanel = new ElementInfoPanel();
        JScrollPane scpane = new JScrollPane(elementInfoPanel);
        // Columns 8–26 and rows 1–5 are group columns 3–12 for periods 1 and 2 under the 2*c+2 /
        // 2*r+1 mapping, the gap at the top of the table.
        add(scpane, cc.xywh(8, 1, 19, 5));
        
        add(createCustomizePanel(cc), cc.xywh(1, 23, 40, 1));
        
        // Scheme 0 matches the CPK radio button, which starts selected; this must run after
        // createCustomizePanel has filled elementColorLabels.
        setIconColorSchema(String.valueOf(0));
	}

	
	public void setToggleListener(PeriodicSystemDialogImpl.ToggleListener listener) {
		this.toggleListener = listener;
	}
	
	private void fireToggleAction() {
		if (toggleListener != null) {
			toggleListener.toggleActionPerformed();
		}
	}
	
	/**
	 * When another part of the dialog toggles, every selection here is cleared.
	 */
	@Override
	public void toggleActionPerformed() {
		releaseAll();
	}
	
	/**
	 * With a list toggle pressed, the click only edits that list. Otherwise it installs an AtomSM
	 * for the element, notifies the listener and unpresses every other button, leaving the clicked
	 * one as Swing toggled it.
	 */
	@Override
	public void atomActionPerformed(int atomNumber) {	
		if (listButton.isSelected()) {
			toggleAtomInList(atomlist, atomNumber, listMolecule);
		} else if (xListButton.isSelected()) {
			toggleAtomInList(notlist, atomNumber, xListMolecule);
		} else {
			this.sketchPanel.setSketchMode(createSketchMode(atomNumber), false, false, true, false);
			fireToggleAction();
			releaseAll(atomButtons.get(atomNumber-1));
		}
	}

	
	/**
	 * Adds the number if it is absent and removes it if present. For example, clicking carbon
	 * twice leaves the list unchanged. The result is then pushed to the sketch mode.
	 */
	private void toggleAtomInList(List<Integer> atomList, int atomNumber, Molecule mol) {
		if (atomList.contains(atomNumber)) {
			// Boxing forces removal by value. remove(int) would remove by index, so with [6, 8],
			// removing 8 would fail instead of yielding [6].
			atomList.remove(Integer.valueOf(atomNumber));
		} else {
			atomList.add(atomNumber);
		}
		setSkechMode(atomList, mol);
	}

	
	/**
	 * Buttons whose single-atom molecule the editor does not allow are disabled.
	 */
	private boolean isAtomActionAllowed(int atomNumber) {
		return this.sketchPanel.getEditor().isAllowed(createSketchMode(atomNumber).getMol());
	}
	private AtomSM createSketchMode(int atomNumber) {
		MolAtom molAtom = new MolAtom(atomNumber);
		molAtom.setElectronProp(-3);
		return new AtomSM(this.sketchPanel.getEditor(), this.sketchPanel, molAtom);
	}


	/**
	 * Sorts the caller's list in place, then copies it out; an empty list gives a zero-length
	 * array.
	 */
	private int[] getListArray(List<Integer> listVector) {
		Collections.sort(listVector);
		int[] list = new int[listVector.size()];
		int i = 0;
		for (int value : listVector) {
			list[i++] = value;
		}
		return list;
	}
	
	private void releaseAll() {
		for (JToggleButton b: this.atomButtons) {
			b.setSelected(false);
		}
		this.listButton.setSelected(false);
		this.xListButton.setSelected(false);
	}
	
	/**
	 * Unselects everything except the given button. Passing a list toggle keeps that toggle
	 * pressed; passing an atom button always unpresses both lists.
	 */
	private void releaseAll(JToggleButton button) {
        for (JToggleButton b: this.atomButtons) {
            if (b != button) {
                b.setSelected(false);
            }
        }
        if (button != this.listButton) {
            this.listButton.setSelected(false);
        }
        if (button != this.xListButton) {
            this.xListButton.setSelected(false);
        }
	}
	
	/**
	 * Clears all selections, then, if the molecule is a single atom, presses the first button with
	 * the same atomic number; null or a non-atom molecule leaves everything released.
	 */
	public void setMolecule(Molecule mol) {
	    releaseAll();
        if ((mol == null) || !MoleculeDrawingUtil.isAtom(mol)) {
            return;
        }
        MolAtom atom = mol.getAtom(0);
        for (JToggleButton b : atomButtons) {
            AtomAction action = (AtomAction) b.getAction();
            if (atom.getAtno() == action.getAtomNumber()) {
                b.setSelected(true);
                return;
            }
        }
	}

	/**
	 * Places one toggle per element at cell (2*col+cd, 2*row+rd); with cd=2 and rd=1, an element
	 * at column 1, row 1 goes to cell (4, 3). A NullPointerException shows the missing-resources
	 * dialog and is rethrown, so construction still fails.
	 */
	private void createAtomButtons(CellConstraints cc, int rd, int cd)
	throws NullPointerException {
		try {
			for(int i=1; i<=PeriodicSystem.getElementCount(); i++) {
				int row = getRow(i);
				int col = getColumn(i);

				AtomAction action = new AtomAction(this, i);
                // The selected icon is read from the action each time, so icons replaced by
                // setIconColorSchema take effect without rebuilding the buttons.
                JToggleButton b = new JToggleButton(action) {
                    @Override
                    public Icon getSelectedIcon() {
                        return (Icon) getAction().getValue("SelectedIcon");
                    }
                };
				b.setToolTipText(PeriodicSystem.getName(i));     
                ToggleButtonBinding.bind(b, action);
				// Clears any text so that only the icon is shown.
				b.setText(null);
				b.setMargin(margin);
				b.setBorder(null);
				b.setEnabled(isAtomActionAllowed(i));    
				
				// A final copy lets the hover listener update the info panel, which is created
				// later in the constructor but exists by the time any mouse event arrives.
				final int atno = i;
				b.addMouseListener(new MouseAdapter() { 
					@Override
					public void mouseEntered(MouseEvent e) {
						elementInfoPanel.update(atno);
					}
				});
				add(b, cc.xywh(2*col+cd, 2*row+rd, 1, 1) );
				atomButtons.addElement(b);
				atomActions.addElement(action);
			}
		} catch(NullPointerException e) {
			JOptionPane.showMessageDialog(this.sketchPanel, RESOURCES.getString(MISSING_RESOURCE_MSG_KEY),
				RESOURCES.getString(MISSING_RESOURCE_TITLE_KEY), JOptionPane.ERROR_MESSAGE);
			throw e;		
		}
	}

	/**
	 * Elements 58–71 and 90–103 are moved two rows below the row PeriodicSystem gives them.
	 */
	static int getRow(int i)	{
		int r = PeriodicSystem.getRow(i);
		if(i>57 && i<72)
			r += 2;
		else if(i>89 && i<104)
			r += 2;
		return r;
	}

	/**
	 * Spreads the same two ranges across consecutive columns: element 58 gets +1 and element 71
	 * gets +14; likewise 90 gets +1 and 103 gets +14.
	 */
	static int getColumn(int i) {
		int c = ChemConst.getColumn(i);
		if(i>57 && i<72)
			c += i-57;
		else if(i>89 && i<104)
			c += i-89;
		return c;
	}

	/** Creates column names (group numbers) */
	private void createGroupLabels(CellConstraints cc, int rd, int cd)	{
		DefaultComponentFactory compFactory = DefaultComponentFactory.getInstance();
		for(int i=1; i<=18; i++) {
			int row = 0;
			// Each label sits just above the top element of its group. For example, group 2 goes
			// to row 3 (the period 1 row), groups 3–12 go to row 7, and groups 1 and 18 go to row
			// 1.
			if(i==2 || (i>12 && i<18)) row = 2;
			else if(i>2 && i<13) row = 6;
			JLabel l = compFactory.createLabel(i+"");
			l.setToolTipText(RESOURCES.getString(GROUP_KEY+i));
			add(l, cc.xy(i*2+cd, row+rd) );
		}
	}
	
	/** Creates row names (period numbers) */
	private void createPeriodLabels(CellConstraints cc, int rd, int cd) {
		DefaultComponentFactory compFactory = DefaultComponentFactory.getInstance();
		for(int i=1; i<=7; i++) {
			JLabel l = compFactory.createLabel(i+"");
			// Uses the same 2*i+rd formula as the atom buttons, so label i lines up with element
			// row i.
			add(l, cc.xy(cd, 2*i+rd) );
		}
	}

	/** Creates atom list buttons */
	private void createListButtons(CellConstraints cc)	{
		createAtomListButton(cc);
		createNOTListButton(cc);
		createClearListButton(cc);
	}
	
	/**
	 * Re-presses the button of every listed element, then applies the list as the sketch mode.
	 */
	private void listModeActionPerformed(Vector<Integer> list, Molecule molecule) {
		for (int i : list) {
			this.atomButtons.get(i-1).setSelected(true);
		}
		setSkechMode(list, molecule);
	}

	/**
	 * Stores the sorted list on the molecule's first atom. An empty list falls back to the default
	 * selection mode; otherwise a sketch mode is built from the molecule. The listener is notified
	 * afterwards.
	 */
	private void setSkechMode(List<Integer> list, Molecule molecule) {
		molecule.getAtom(0).setList(getListArray(list));
		if(list.isEmpty()) {
		    setEmptyMoleculeSM();
		} else {
		    this.sketchPanel.setSketchMode(SketchModeFactory.create(molecule, this.sketchPanel.getEditor(), this.sketchPanel), false, false, true, false);
		}
		fireToggleAction();
	}


	/**
	 * The list molecule comes from an AtomSM over atom type 128, and the toggle is enabled only if
	 * the editor allows that molecule.
	 */
	private void createAtomListButton(CellConstraints cc) {
		MolAtom atom = new MolAtom(128);
		AtomSM atomSM = new AtomSM(this.sketchPanel.getEditor(), this.sketchPanel, atom);
		this.listMolecule = atomSM.getMol();

		listButton = new JToggleButton(RESOURCES.getString(ATOM_LIST_TEXT));        
		listButton.setToolTipText(RESOURCES.getString(ATOM_LIST_TOOLTIP));
		listButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Unpressing drops back to selection mode; pressing restores the stored list's
				// buttons and mode.
				if (!listButton.isSelected()) {
					releaseAll();
					setEmptyMoleculeSM();
				} else {
					releaseAll();
					// Needed because releaseAll() has just unselected this toggle too.
					listButton.setSelected(true);
					listModeActionPerformed(atomlist, listMolecule);
				}
			}
		});
		boolean allowed = this.sketchPanel.getEditor().isAllowed(this.listMolecule);
		listButton.setEnabled(allowed);
		add(listButton, cc.xywh(2, 17, 7, 1));
	} 
	
	private void createNOTListButton(CellConstraints cc) {
		MolAtom atom = new MolAtom(129);
		AtomSM atomSM = new AtomSM(this.sketchPanel.getEditor(), this.sketchPanel, atom);
		this.xListMolecule = atomSM.getMol();
		
		xListButton = new JToggleButton(RESOURCES.getString(NOT_LIST_TEXT));
		xListButton.setToolTipText(RESOURCES.getString(NOT_LIST_TOOLTIP));
		xListButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if (!xListButton.isSelected()) {
					releaseAll();
					setEmptyMoleculeSM();
				} else {				
					// This overload keeps the NOT-list toggle pressed, so no reselect is needed.
					releaseAll(xListButton);
					listModeActionPerformed(notlist, xListMolecule);
				}
			}
		});
		boolean allowed = this.sketchPanel.getEditor().isAllowed(this.xListMolecule);
		xListButton.setEnabled(allowed);
		add(xListButton, cc.xywh(2, 19, 7, 1));
	} 
	
	/**
	 * Empties whichever list is active, unpresses its atom buttons while keeping the list toggle
	 * pressed, and returns to selection mode; with neither list active it does nothing.
	 */
	private void createClearListButton(CellConstraints cc) {
		JButton clearListButton = new JButton(RESOURCES.getString(CLEAR_LIST_TEXT));		
		clearListButton.setToolTipText(RESOURCES.getString(CLEAR_LIST_TOOLTIP));
		clearListButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if (listButton.isSelected()) {
					atomlist.clear();
					releaseAll(listButton);
				} else if (xListButton.isSelected()) {
					notlist.clear();
					releaseAll(xListButton);
				} else {
					return;
				}
				setEmptyMoleculeSM();
			}
		});
		add(clearListButton, cc.xywh(2, 21, 7, 1));		
	}
	
	private void setEmptyMoleculeSM() {
	    this.sketchPanel.useDefaultSelectionMode();
        fireToggleAction();
	}
   
    /****************************************************
     ************* Color schema bar **********************
     ****************************************************/      
    private JPanel createCustomizePanel(CellConstraints cc) {
    	JPanel panel = new JPanel();
		String columnSpecs = "default, 3dlu, default, 3dlu, max(default;50dlu), 3dlu, max(default;50dlu), 3dlu, max(default;50dlu), 3dlu, fill:default:grow";
		String rowSpecs = "default, 3dlu, default, 3dlu, default, 3dlu, default, fill:default:grow";
		panel.setLayout(new FormLayout(columnSpecs, rowSpecs));
    	
		DefaultComponentFactory compFactory = DefaultComponentFactory.getInstance();
		JLabel title1 = compFactory.createTitle(RESOURCES.getString(COLOR_TITLE_KEY));
		panel.add(title1, cc.xy(1, 1));
		
        ActionListener colorActionListener = new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                setIconColorSchema(e.getActionCommand());
            }
        };
        
		ButtonGroup colorgroup = new ButtonGroup();
		JRadioButton color1 = new JRadioButton("CPK", true);
		color1.setActionCommand(String.valueOf(0));
		color1.addActionListener(colorActionListener);
		colorgroup.add(color1);
		panel.add(color1, cc.xy(1, 3));
		JRadioButton color2 = new JRadioButton("Blocks");
		color2.setActionCommand(String.valueOf(1));
		color2.addActionListener(colorActionListener);
		colorgroup.add(color2);
		panel.add(color2, cc.xy(1, 5));
        JRadioButton color3 = new JRadioButton("Standard state");
        color3.setActionCommand(String.valueOf(2));
		color3.addActionListener(colorActionListener);
        colorgroup.add(color3);
        panel.add(color3, cc.xy(3, 3));
        JRadioButton color4 = new JRadioButton("Metals/Nonmetals");
		color4.setActionCommand(String.valueOf(3));
	    color4.addActionListener(colorActionListener);
		colorgroup.add(color4);
		panel.add(color4, cc.xy(3, 5));

        JLabel title2 = compFactory.createTitle(RESOURCES.getString(COLOR_H_TITLE_KEY));
        panel.add(title2, cc.xy(5, 1));
        JLabel label1 = new JLabel();
        panel.add(label1, cc.xy(5, 3));
        initColorLabel(label1);
        JLabel label2 = new JLabel();
        panel.add(label2, cc.xy(5, 5));
        initColorLabel(label2);
        JLabel label3 = new JLabel();
        panel.add(label3, cc.xy(7, 3));
        initColorLabel(label3);
        JLabel label4 = new JLabel();
        panel.add(label4, cc.xy(7, 5));
        initColorLabel(label4);
        JLabel label5 = new JLabel();
        panel.add(label5, cc.xy(9, 3));
        initColorLabel(label5);
        JLabel label6 = new JLabel();
        panel.add(label6, cc.xy(9, 5));
        initColorLabel(label6);
        
       return panel;
    }
        
    private void initColorLabel(JLabel label) {
        if (this.elementColorLabels == null) {
            this.elementColorLabels = new Vector<JLabel>();
        }
        // Opaque is required for the background colour set by the colorizer to be painted.
        label.setOpaque(true);
        label.setHorizontalAlignment(JLabel.CENTER);
        this.elementColorLabels.add(label);
    }
    
    /**
     * Parses the scheme index (only "0" to "3" are ever passed), colours the legend labels, then
     * gives every action its small, large and selected icons for that scheme and repaints.
     */
    private void setIconColorSchema(String s) {
        int mode = Integer.parseInt(s);
        ElementColorizerHandler ech = new ElementColorizerHandler();
        ech.colorize(this.elementColorLabels, mode);
        AtomIconFactory factory = new AtomIconFactory();
        for (AtomAction action : atomActions) {
            action.putValue(Action.SMALL_ICON, factory.getIcon(action.getAtomNumber(), ech));
            action.putValue(Action.LARGE_ICON_KEY, factory.getIcon(action.getAtomNumber(), ech));
            action.putValue("SelectedIcon",  factory.getSelectedIcon(action.getAtomNumber(), ech));
        }
        revalidate();
        repaint();
    }

    
    /**
     * This panel displays information about the element under the mouse in the periodic system table
     */    
    static class ElementInfoPanel extends JPanel {

		private static final long serialVersionUID = -5253173971526415109L;
		private JLabel symbol = new JLabel();
        private JLabel name = new JLabel();
        private JLabel mass = new JLabel();
        private JLabel electroneg = new JLabel();
        private JLabel ox = new JLabel();

        private static final String ELEMENT_NAME = "ElementName";
        private static final String ELEMENT_AT_NO = "ElementAtNo";
        private static final String ELEMENT_MASS = "ElementMass";
        private static final String ELEMENT_ELECTRONEGATIVITY = "ElementElectronegativity";
        private static final String ELEMENT_OXIDATION = "ElementOxidation";
        
        public ElementInfoPanel() {
            ColumnSpec[] cs = {
                    ColumnSpec.createGap(LayoutStyle.getCurrent().getRelatedComponentsPadX()),
                    ColumnSpec.decode("default"),
                    ColumnSpec.createGap(LayoutStyle.getCurrent().getLabelComponentPadX()),
                    ColumnSpec.decode("default")
            };
            // Gap rows alternate with content rows, so the five title/value pairs land on rows 2,
            // 4, 6, 8 and 10.
            RowSpec[] rs = new RowSpec[11];
            for (int i = 0; i < 5; i++) {
                rs[2*i] = RowSpec.createGap(LayoutStyle.getCurrent().getNarrowLinePad());
                rs[2*i + 1] = RowSpec.decode("default");
            }
            rs[10] = RowSpec.createGap(LayoutStyle.getCurrent().getLinePad());
            CellConstraints cc = new CellConstraints();
            DefaultComponentFactory compFactory = DefaultComponentFactory.getInstance();
            
            setLayout(new FormLayout(cs, rs));
            // The symbol label receives "name (symbol)" and the name label receives the atomic
            // number, as update sets them.
            add(compFactory.createTitle(RESOURCES.getString(ELEMENT_NAME)), cc.xy(2, 2));
            add(symbol, cc.xy(4, 2));
            add(compFactory.createTitle(RESOURCES.getString(ELEMENT_AT_NO)), cc.xy(2, 4));
            add(name, cc.xy(4, 4));
            add(compFactory.createTitle(RESOURCES.getString(ELEMENT_MASS)), cc.xy(2, 6));
            add(mass, cc.xy(4, 6));
            add(compFactory.createTitle(RESOURCES.getString(ELEMENT_ELECTRONEGATIVITY)), cc.xy(2, 8));
            add(electroneg, cc.xy(4, 8));
            add(compFactory.createTitle(RESOURCES.getString(ELEMENT_OXIDATION)), cc.xy(2, 10));
            add(ox, cc.xy(4, 10));
        }

        /**
         * Atomic numbers above the element count are ignored and the previous text stays. The
         * electronegativity value is divided by 10.0, so 25 would show as 2.5. Oxidation states
         * are joined with commas and no spaces, for example "-4,4", and an element with none shows
         * an empty string.
         */
        public void update(int atomNo) {
            if (atomNo > PeriodicSystem.getElementCount()) {
                return;
            }
            symbol.setText(PeriodicSystem.getName(atomNo)
                    + " (" + PeriodicSystem.getSymbol(atomNo) + ")");
            name.setText("" + atomNo);
            mass.setText("" + PeriodicSystem.getMass(atomNo));
            electroneg.setText("" + MolAtom.electronegOf(atomNo) / 10.);
            String os = "";
            int oxstates = MolAtom.numoxstatesOf(atomNo);
            if (oxstates != 0) {
                for (int j = 0; j < oxstates; j++) {
                    int o = MolAtom.oxstateOf(atomNo, j);
                    if (j > 0)
                        os += ',';
                    os += String.valueOf(o);
                }
            }
            ox.setText(os);
        }
    }
}
