/*
 * Builds a one-atom molecule that stands for a custom periodic-table entry, and subclasses supply
 * only the atom type. The type text becomes the atom's alias. When the text holds ShortTeX
 * formatting, the formatted form is stored as a non-visible property, and the deformatted text
 * becomes the alias.
 */
package beldetia.marvin.sketch.swing.modules.periodic;

import beldetia.common.util.tex.shorttex.ShortTeXDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import com.beldetia.marvin.editor.model.properties.NonVisiblePropertyKey;

abstract class AbstractCustomPropertyBuilder 
    implements CustomPropertyBuilder 
{

    /**
     * {@inheritDoc}
     */
    public Molecule buildMolecule(String pType, int dim) {
        // An empty type gives an empty molecule with no atom at all.
        if ("".equals(pType)) {
            return new Molecule();
        }
        MolAtom atom = new MolAtom(getAtomType());
        addAtomSymAndFormattedLabel(pType, atom);
        return new Molecule(null, atom);
    }

    protected abstract int getAtomType();

    private void addAtomSymAndFormattedLabel(String pType, MolAtom atom) {
        ShortTeXDocument stxd = new ShortTeXDocument(pType);
        if (stxd.isFormatted()) {
        	// The formatted label is kept in a property, and the alias gets only the plain text
        	// from the next line.
        	atom.putProperty(NonVisiblePropertyKey.GRAPHICAL_PROPERTY_FORMATTED_LABEL.toString(), stxd.toString());
            atom.setAliasstr(stxd.getDeFormattedContent());
        } else {
            atom.setAliasstr(pType);
        }
    }

    /**
     * {@inheritDoc}
     */
    public Molecule buildRepresentativeMolecule() {
        // The representative molecule is a single atom labelled "X".
        return buildMolecule("X", 2);
    }

}
