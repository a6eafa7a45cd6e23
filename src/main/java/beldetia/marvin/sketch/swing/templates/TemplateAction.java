/*
 * Wraps one Template as a sketch-mode action. Its name and tooltip text come from the template,
 * and its icons are painted on demand by the shared TemplateIconFactory using the display options
 * set on the action. Starting the mode builds a MoleculeSM around a template molecule that has had
 * its S-groups contracted and been moved to its center.
 */
package beldetia.marvin.sketch.swing.templates;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.actions.AbstractSketchModeAction;
import beldetia.marvin.sketch.templates.Template;
import beldetia.marvin.sketch.tool.EditorTool;
import beldetia.marvin.sketch.tool.MoleculeSM;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.sgroup.DataSgroup;

/**
 * An action which represents a {@link Template}.
 */
public class TemplateAction extends AbstractSketchModeAction {

	private static final long serialVersionUID = 1L;

	private Template template;
	/**
	 * Stays null until setDisplayOptions is called. The icon keys in getValue hand it straight to
	 * the factory, which reads its size and display mode, so options must be set before any icon
	 * is requested.
	 */
	private TemplateDisplayOption displayOptions;
	
	public static final String TOOLTIP_ICON = "tooltipIcon"; 

	
	/**
	 * Constructor.
	 */
	public TemplateAction(Template template) {
		this(null, template);
	}

	/**
	 * Constructor.
	 */
	public TemplateAction(SketchPanel sketchPanel, Template template) {
		super(sketchPanel);
		this.template = template;
		putValue(NAME, template.getLongName());
		initShortDescription(template);
	}

	public void setDisplayOptions(TemplateDisplayOption options) {
		this.displayOptions = options;
	}

	/**
	 * Renames the template itself, not just the action, and rebuilds the short description so that
	 * the abbreviation suffix stays in step with the new name.
	 */
	public void setName(String newName) {
		template.setLongName(newName);
		putValue(NAME, newName);
		initShortDescription(template);
	}

    @Override
	public Object getValue(String key) {
		// Icons are never stored as action values. Each request paints a new image, and both icon
		// keys yield the same Small-style icon.
		if (SMALL_ICON.equals(key)) { 
			return TemplateIconFactory.getInstance().getIcon(getTemplate(), displayOptions);
		} else if (LARGE_ICON_KEY.equals(key)) {
			return TemplateIconFactory.getInstance().getIcon(getTemplate(), displayOptions);
		} else if (TOOLTIP_ICON.equals(key)) {
            return TemplateIconFactory.getInstance().getTooltipIcon(getTemplate(), displayOptions);
        }
		return super.getValue(key);
	}
	
	/**
	 * Returns the template represented by this action.
	 */
	public Template getTemplate() {
		return template;
	}
	
	/**
	 * Returns the molecule of the template.
	 */
    public Molecule getMol() {
        Molecule mol = null;
        // With no panel or no template handler, for example after the one-argument constructor,
        // the template's plain molecule is used instead of the behaviour-based one.
        if (getPanel() != null && getPanel().getTemplateHandler() != null) {
            mol = template.getBehaviourBasedMolecule(getPanel().getTemplateHandler().getClean2DTemplates());
        } else {
            mol = template.getMolecule();
        }
        
        removeSgroupLigands(mol);
        MolPanel.fixAtomChargeForDisplay(mol);
        mol.setProperty("sgroupState", "contract");
        mol.contractSgroups();
        DPoint3 center = new DPoint3();
        mol.calcCenter(center);
        // The molecule's own center is replaced by its document's center whenever the molecule
        // belongs to a document.
        if (mol.getDocument() != null) {
        	MDocument md = mol.getDocument();
        	center = md.calcCenter();
        } 
        mol.setLocation(center);
        mol.moveTo(mol.getLocation());

        return mol;
    }
	
	private void initShortDescription(Template t) {
		String name = t.getLongName();
		String abbrev = t.getLeftAbbreviation();
		if (abbrev != null) {
			// A template with long name Name and left abbreviation Ab gets the tooltip text "Name
			// (Ab)".
			name += " (" + abbrev + ")";
		}
		putValue(SHORT_DESCRIPTION, name);
	}

    private static void removeSgroupLigands(Molecule m) {
        MolAtom[] ligands = m.getSgroupLigands();
        // Ligand atoms are removed only when the molecule has at least one S-group and its first
        // S-group is not a data S-group.
        if (ligands != null && m.getSgroupCount() > 0 && !(m.getSgroup(0) instanceof DataSgroup)) {
            for (int i=0; i < ligands.length; i++) {
                m.removeAtom(ligands[i]);
            }
        }
    }

    @Override
    protected EditorTool createSketchMode() {
        return new MoleculeSM(getPanel().getEditor(), getPanel(), getMol(), null);
    }

}
