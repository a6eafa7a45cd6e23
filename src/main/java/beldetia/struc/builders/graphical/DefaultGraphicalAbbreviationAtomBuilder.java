/*
 * Adds colour and font settings to a superatom abbreviation builder. It assigns the group's
 * superatom to an atom set of the given document and writes that set's RGB value, font and colour
 * mode. Both setters throw once the inherited constructed flag is set.
 */
package beldetia.struc.builders.graphical;

import beldetia.core.builders.graphical.GraphicalAbbreviationAtomBuilder;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;
import beldetia.struc.builders.DefaultAbbreviationAtomBuilder;
import beldetia.struc.graphics.MFont;
import beldetia.struc.sgroup.SuperatomSgroup;

import java.awt.Color;
import java.awt.Font;

public class DefaultGraphicalAbbreviationAtomBuilder extends DefaultAbbreviationAtomBuilder implements GraphicalAbbreviationAtomBuilder<Integer> {

	MDocument document = null;
	/**
	 * Index of the document atom set this superatom is assigned to; set 0 is read as the default
	 * font source.
	 */
	int atomSeq;

	private DefaultGraphicalAbbreviationAtomBuilder(Molecule mol, SuperatomSgroup group) {
		super(mol, group);
	}

	public DefaultGraphicalAbbreviationAtomBuilder(Molecule mol, SuperatomSgroup group, MDocument doc, int atomSeq) {
		super(mol, group);
		document = doc;
		this.atomSeq = atomSeq;
	}

	public void setColor(Color rgb) {
		if (constructed) {
			throw new IllegalStateException("Superatom already added to the molecule. It is not possible to change it.");
		}
		group.getSuperAtom().setSetSeq(atomSeq);

		// Packs the colour as 0xRRGGBB, e.g. red 255, green 128, blue 0 gives 16711680 + 32768 + 0
		// = 16744448.
		int val = (rgb.getRed() << 16) | (rgb.getGreen() << 8) | rgb.getBlue();
		document.setAtomSetRGB(atomSeq, val);

		// Copies the default font of set 0 into this set, so a colour-only change does not leave
		// the set without a font.
		if (document.getAtomSetFont(atomSeq) == null && document.getAtomSetFont(0) != null) {
			document.setAtomSetFont(atomSeq, document.getAtomSetFont(0));
		}

	}

	public void setFont(Font mFont) {
		if (constructed) {
			throw new IllegalStateException("Atom already added to the molecule. It is not possible to change it.");
		}

		group.getSuperAtom().setSetSeq(atomSeq);
		document.setAtomSetFont(atomSeq, new MFont(mFont));

		// no color set yet: switch the atom set to RGB color mode
		if (document.getAtomSetRGB(atomSeq) == -1
				&& document.getAtomSetColorMode(atomSeq) == 0) {
			// Only the combination of RGB -1 and mode 0 is switched; a set that already has a
			// colour or another mode keeps its current mode.
			document.setAtomSetColorMode(atomSeq, 2);
		}

	}

}
