package beldetia.marvin.sketch.templates;

import beldetia.calculations.clean.Cleaner;
import beldetia.marvin.MoleculeDrawingUtil;
import beldetia.marvin.io.MPropHandler;
import beldetia.struc.Molecule;

/**
 * A sketcher template wraps one molecule; its name and left abbreviation setters also write
 * through to that molecule.
 */
public final class Template {
	public static final String ABBREVIATION = "abbreviation";
	public static final String RIGHT_ABBREVIATION = "right_abbreviation";
	public static final String ROTATION_UNIT = "rotation.unit";
	
	private Molecule molecule;
	private String longName;
	private String leftAbbreviation;
	private String rightAbbreviation;
	private int rotationUnit;
	private boolean editable = false;
	private int behaviour;

	/**
	 * Create a Template object from a molecule.
	 * If the given molecule is a single atom without a name, the atom's alias or symbol is used as long name.
	 * @param mol
	 * @param cleaningBehaviour cleaning type to apply
	 * @return Template
	 */
	public static Template createTemplate(Molecule mol, int cleaningBehaviour) {
		Template template = new Template(mol);
		
		// setting longName
		template.setLongName(mol.getName());
		// The atom fallback applies only when the molecule name is exactly empty; a null name
		// keeps null as long name.
		if ("".equals(mol.getName()) && MoleculeDrawingUtil.isAtom(mol)) {
			template.setLongName(mol.getAtom(0).getAliasstr());
			// An atom without an alias falls back to its element symbol.
			if (template.getLongName() == null) {
				template.setLongName(mol.getAtom(0).getSymbol());
			}
		}
		
		// setting abbreviation
		template.setLeftAbbreviation(Template.getAbbreviation(mol));
		
		// setting right abbreviation
		template.setRightAbbreviation(MPropHandler.convertToString(mol.properties(), Template.RIGHT_ABBREVIATION));
		
		// setting rotation unit
		template.setRotationUnit(MPropHandler.convertToString(mol.properties(), Template.ROTATION_UNIT));
		
		// The behaviour decides which cleaning getBehaviourBasedMolecule applies.
		template.setBehaviour(cleaningBehaviour);
		
		return template;
	}

	/**
	 * Gets the abbreviation of the molecule.
	 * @param mol
	 * @return the molecule's abbreviation
	 */
	public static String getAbbreviation(Molecule mol) {
		String abbreviation = null;
		// Only the first S-group's subscript is read, and only when the molecule has S-group
		// ligands.
		if (mol.getSgroupLigands() != null) {
			abbreviation = mol.getSgroup(0).getSubscript();			
		}
		String prop = MPropHandler.convertToString(mol.properties(), Template.ABBREVIATION);
		// The "abbreviation" property wins over the S-group subscript when both exist.
		return prop != null ? prop : abbreviation;
	}

	/**
	 * Sets the abbreviation of the molecule
	 * @param mol
	 * @param abbrev
	 */
	public static void setAbbreviation(Molecule mol, String abbrev) {
		// Writes both the first S-group subscript and the property so getAbbreviation returns the
		// new value either way.
		if (mol.getSgroupLigands() != null) {
			mol.getSgroup(0).setSubscript(abbrev);
		}
		mol.setProperty(Template.ABBREVIATION, abbrev);
	}

	private Template(Molecule molecule) {
		this.molecule = molecule;
	}

	/**
	 * Returns a copy of the template molecule with the cleaning applied based on behaviour flag
	 * @param templates
	 * @return molecule
	 */
	public Molecule getBehaviourBasedMolecule(Molecule[] templates) {
		// Cleaning works on a clone, so the stored template molecule is never changed here.
		Molecule mol = getMolecule().cloneMoleculeWithDocument();
		if (behaviour == 1) {
			// Behaviour 1 tries a partial clean against the given templates and falls back to a
			// full clean only when that reports failure.
			if (!Cleaner.partialClean(mol, templates, null)) {
				Cleaner.clean(mol, 2, null);
			}
		} else if (behaviour == 2) {
			Cleaner.clean(mol, 3, null);
		}// else no cleaning step is applied
		
		return mol;
	}
	
	public Molecule getMolecule() {
		return molecule;
	}

	public String getLongName() {
		return longName;
	}

	public void setLongName(String longName) {
		molecule.setName(longName);
		this.longName = longName;
	}

	public String getLeftAbbreviation() {
		return leftAbbreviation;
	}

	public void setLeftAbbreviation(String leftAbbreviation) {
		if (leftAbbreviation != null) {
			this.leftAbbreviation = leftAbbreviation;
			Template.setAbbreviation(molecule, leftAbbreviation);
		}
	}

	public String getRightAbbreviation() {
		return rightAbbreviation;
	}

	public void setRightAbbreviation(String rightAbbreviation) {
		this.rightAbbreviation = rightAbbreviation;
	}
	
	public int getRotationUnit() {
		return rotationUnit;
	}

	/**
	 * A null or non-integer value leaves the previous rotation unit, which starts at 0.
	 */
	public void setRotationUnit(String rotationUnit) {
		if (rotationUnit == null) {
			return;
		}
		try {
			this.rotationUnit = Integer.parseInt(rotationUnit);
		} catch (NumberFormatException e) {
		}
	}
	
	public boolean isEditable() {
		return editable;
	}

	public void setEditable(boolean editable) {
		this.editable = editable;
	}

	public void setBehaviour(int behaviour) {
		this.behaviour = behaviour;
	}

	public int getBehaviour() {
		return behaviour;
	}

}
