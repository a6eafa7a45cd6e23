/*
 * Gives a plain atom builder per-atom colour and font. It puts its atom into one atom set of the
 * document and stores that set's RGB value, font and colour mode. Both setters call
 * checkConstructed first, and the set sequence is written to the atom only once.
 */
package beldetia.struc.builders.graphical;

import beldetia.core.builders.graphical.GraphicalAtomBuilder;
import beldetia.struc.MDocument;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.builders.DefaultAtomBuilder;
import beldetia.struc.graphics.MFont;

import java.awt.Color;
import java.awt.Font;

public class DefaultGraphicalAtomBuilder extends DefaultAtomBuilder implements GraphicalAtomBuilder<Integer> {

	private MDocument document;
	private int atomSeq;
	/**
	 * Guards the one-time setSetSeq call: both setters need the atom in the set, but only the
	 * first has to assign it.
	 */
	private boolean set = false;

	private DefaultGraphicalAtomBuilder(MoleculeGraph mol) {
		super(mol);
	}

	public DefaultGraphicalAtomBuilder(MoleculeGraph mol, MDocument doc, int atomSeq) {
		super(mol);
		this.document = doc;
		this.atomSeq = atomSeq;
	}

	public void setColor(Color rgb) {
		checkConstructed();

		if (!set) {
			atom.setSetSeq(atomSeq);
			set = true;
		}

		int val = (rgb.getRed() << 16) | (rgb.getGreen() << 8) | rgb.getBlue();
		document.setAtomSetRGB(atomSeq, val);

		// A colour alone would leave the set without a font, so the default font of set 0 is
		// copied in when one exists.
		if (document.getAtomSetFont(atomSeq) == null && document.getAtomSetFont(0) != null) {
			document.setAtomSetFont(atomSeq, document.getAtomSetFont(0));
		}

	}

	public void setFont(Font mFont) {
		checkConstructed();

		if (!set) {
			atom.setSetSeq(atomSeq);
			set = true;
		}

		document.setAtomSetFont(atomSeq, new MFont(mFont));

		// no color set yet: switch the atom set to RGB color mode
		if (document.getAtomSetRGB(atomSeq) == -1
				&& document.getAtomSetColorMode(atomSeq) == 0) {
			// Font alone keeps any explicit colour or mode; only RGB -1 together with mode 0 is
			// changed.
			document.setAtomSetColorMode(atomSeq, 2);
		}

	}

}
