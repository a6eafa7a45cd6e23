/*
 * Turns user-typed text into a query molecule by parsing it as SMARTS. If parsing throws an
 * IOException and the text has no leading "[", it retries once with the text wrapped in square
 * brackets. After a successful first parse, a molecule of two or more atoms is cleaned in the
 * requested dimension, valence-checked and placed at its center.
 */
package beldetia.marvin.sketch.swing.modules.periodic;

import beldetia.calculations.clean.Cleaner;
import beldetia.core.calculations.valencecheck.ValenceCheckOptions;
import beldetia.formats.MFileFormat;
import beldetia.formats.MolInputStream;
import beldetia.marvin.io.MolImportModule;
import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.io.ByteArrayInputStream;
import java.io.IOException;

/**
 * Atomic property builder for SMARTS queries. The builder tries to interpret the input string
 * as a SMARTS. If it fails it enclose the input in [ ] and tries again. If this also fails returns null.
 */
public class SmartsBuilder implements CustomPropertyBuilder {

	@Override
	public Molecule buildMolecule(String input, int dim) {
		Molecule mol = null;
		try {
			mol = readMol(input);
		} catch (IOException ex) {
			// Input that already starts with "[" gets no second try. It falls through with mol
			// still null, which fixMolecule ignores, so null is returned.
			if (!input.startsWith("[")) {
				String tryThisInput = "[" + input + "]";
				try {
					// The bracketed retry returns its result as parsed and skips fixMolecule.
					mol = readMol(tryThisInput);
					return mol;
				} catch (Exception exception) {
					return null;
				}
			}
		}
		fixMolecule(mol, dim);
		return mol;
	}

	private Molecule readMol(String smarts) throws IOException {
		Molecule mol = new Molecule();
		MolInputStream inputStream = new MolInputStream(new ByteArrayInputStream(smarts.getBytes()), "smarts");
		MolImportModule importModule = MFileFormat.SMARTS.createImportModule();
		importModule.initMolImport(inputStream);
		importModule.readMol(mol);
		return mol;
	}

	private void fixMolecule(Molecule mol, int dim) {
		// A single atom needs no layout, so only multi-atom molecules are cleaned and re-centered.
		if (mol != null && mol.getAtomCount() > 1) {
			Cleaner.clean(mol, dim);
			mol.setValenceCheckOptions(new ValenceCheckOptions.Builder().setLocalAromaticChecking(false).setTraditionalNitrogenAllowed(true).build());
			mol.valenceCheck();
			DPoint3 center = mol.calcCenter();
			mol.setLocation(center);
		}
	}

	@Override
	public Molecule buildRepresentativeMolecule() {
		MolAtom atom = new MolAtom(6);
		atom.setQueryString("[]");
		return new Molecule(null, atom);
	}
}
