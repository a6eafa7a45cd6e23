/*
 * Extends the bond builder with styling. Colour and thickness are stored on a bond set of the
 * MDocument and the bond is assigned to that set, while the display mode is written into the
 * bond's own flag bits. The public constructors mirror the three superclass forms and add the
 * document and set index through init. Colour and thickness throw once the inherited isAdded flag
 * is set.
 */
package beldetia.struc.builders.graphical;

import beldetia.core.builders.graphical.GraphicalBondBuilder;
import beldetia.struc.MDocument;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.builders.DefaultBondBuilder;

import java.awt.Color;

public class DefaultGraphicalBondBuilder extends DefaultBondBuilder implements GraphicalBondBuilder<Integer> {

	private MDocument document;
	private int bondSeq;

	private DefaultGraphicalBondBuilder(MoleculeGraph m, int a1, int a2) {
		super(m, a1, a2);
	}

	private DefaultGraphicalBondBuilder(MoleculeGraph m, int a1, int a2, int connection) {
		super(m, a1, a2, connection);
	}

	private DefaultGraphicalBondBuilder(MoleculeGraph m, int a1, int connection1, int a2, int connection2) {
		super(m, a1, connection1, a2, connection2);
	}

	public DefaultGraphicalBondBuilder(MoleculeGraph m, int a1, int a2, MDocument doc, int bondSeq) {
		super(m, a1, a2);

		init(doc, bondSeq);

	}

	public DefaultGraphicalBondBuilder(MoleculeGraph m, int a1, int a2, int connection, MDocument doc, int bondSeq) {
		super(m, a1, a2, connection);

		init(doc, bondSeq);
	}

	public DefaultGraphicalBondBuilder(MoleculeGraph m, int a1, int connection1, int a2, int connection2, MDocument doc, int bondSeq) {
		super(m, a1, connection1, a2, connection2);

		init(doc, bondSeq);
	}

	/**
	 * Shared by the three public constructors after each superclass form.
	 */
	private void init(MDocument doc, int bondSeq) {
		this.document = doc;
		this.bondSeq = bondSeq;

	}

	public void setColor(Color rgb) {
		if (isAdded) {
			throw new IllegalStateException("The bond has already been added. There is no possibility to change it further");
		}

		// Packs the colour as 0xRRGGBB, e.g. red 0, green 0, blue 255 gives 255.
		int val = (rgb.getRed() << 16) | (rgb.getGreen() << 8) | rgb.getBlue();
		document.setBondSetRGB(bondSeq, val);
		// Assigns the bond to its set after the value is stored; setThickness does the same, so
		// either call alone attaches the bond.
		bond.setSetSeq(bondSeq);

	}

	public void setThickness(double nT) {
		if (isAdded) {
			throw new IllegalStateException("The bond has already been added. There is no possibility to change it further");
		}

		document.setBondSetThickness(bondSeq, nT);
		bond.setSetSeq(bondSeq);

		// no color set yet: switch the bond set to RGB color mode
		if (document.getBondSetRGB(bondSeq) == -1
				&& document.getBondSetColorMode(bondSeq) == 0) {
			// Thickness alone keeps any explicit colour or mode; only RGB -1 together with mode 0
			// is switched.
			document.setBondSetColorMode(bondSeq, 2);
		}

	}

	@Override
	public boolean setDisplayMode(GraphicalBondBuilder.DisplayMode m) {
		// Each case passes value and mask pairs to setFlags for bit 31 (Integer.MIN_VALUE) and bit
		// 30 (1073741824). PLAIN passes 0 for both bits, BOLD sets bit 30 and zeroes bit 31, and
		// HASHED sets bit 31 and zeroes bit 30.
		switch (m) {
		case PLAIN:
			bond.setFlags(0, Integer.MIN_VALUE);
			bond.setFlags(0, 1073741824);
			return true;
		case BOLD:
			// Bold is accepted only for bond types 1 to 4; any other type returns false and leaves
			// the flags unchanged.
			if (bond.getType() < 5 && bond.getType() > 0) {
				bond.setFlags(1073741824, 1073741824);
				bond.setFlags(0, Integer.MIN_VALUE);
				return true;
			}
			return false;
		case HASHED:
			// Hashed applies only to type 1; other types return false without touching the flags.
			if (bond.getType() == 1) {
				bond.setFlags(Integer.MIN_VALUE, Integer.MIN_VALUE);
				bond.setFlags(0, 1073741824);
				return true;
			}
			return false;
		default:
			throw new IllegalArgumentException("Unknown display mode type.");
		}

	}

}
