/*
 * Hands out builders that all write into one shared MDocument, and hands the document back once
 * through construct(). After construct(), every create method and setDefaultFontType throw
 * IllegalStateException. The molecule, Markush and reaction creators share the isMoleculeAdded
 * flag, so normally only one of them can be used per document. The Markush overload that takes a
 * root is the exception: it is refused only when the main molecule graph is already an RgMolecule.
 */
package beldetia.struc.builders.graphical;

import beldetia.core.builders.graphical.DocumentBuilder;
import beldetia.core.builders.graphical.GraphicalObjectBuilder;
import beldetia.core.structure.RootStructureForBuilder;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;
import beldetia.struc.NoStructure;
import beldetia.struc.RgMolecule;
import beldetia.struc.builders.DefaultMarkushStructureBuilder;
import beldetia.struc.builders.DefaultMoleculeBuilder;
import beldetia.struc.graphics.MFont;

import java.awt.Font;

public class DefaultDocumentBuilder implements DocumentBuilder<Integer, Integer> {

	private MDocument document;
	/**
	 * Set by the first construct(); from then on every create method and setDefaultFontType throw.
	 */
	private boolean isConstructed = false;
	/**
	 * Shared by the molecule, Markush and reaction creators: the first of them to run sets it, and
	 * the no-argument creators throw from then on.
	 */
	private boolean isMoleculeAdded = false;

	public DefaultDocumentBuilder() {
		// Starts from a document wrapping a new Molecule, so the builders always have a document
		// to write into.
		this.document = new MDocument(new Molecule());
	}

	public DefaultDocumentBuilder(MDocument document) {
		this.document = document;
	}

	/**
	 * Returns the same document the builders wrote into; a second call throws, so the document is
	 * handed out once.
	 */
	public MDocument construct() {
		if (isConstructed) {
			throw new IllegalStateException("Document is constructed, it can not be modified.");
		}
		isConstructed = true;
		return document;
	}

	public DefaultGraphicalObjectBuilder createGraphicalObjectBuilder(GraphicalObjectBuilder.GraphicalObjects GOtype) {
		if (isConstructed) {
			throw new IllegalStateException("Document is constructed, it can not be modified.");
		}

		return new DefaultGraphicalObjectBuilder(document, GOtype);
	}

	public DefaultTextBoxBuilder createTextBoxBuilder() {
		if (isConstructed) {
			throw new IllegalStateException("Document is constructed, it can not be modified.");
		}

		return new DefaultTextBoxBuilder(document);
	}

	public DefaultMoleculeBuilder createMoleculeBuilder() {
		if (isConstructed) {
			throw new IllegalStateException("Document is constructed, it can not be modified.");
		}

		if (isMoleculeAdded) {
			throw new IllegalStateException("A molecule is already added to the document.");
		}

		isMoleculeAdded = true;

		return new DefaultMoleculeBuilder(document);
	}

	public DefaultMarkushStructureBuilder createMarkushStructureBuilder() {
		if (isConstructed) {
			throw new IllegalStateException("Document is constructed, it can not be modified.");
		}

		if (isMoleculeAdded) {
			throw new IllegalStateException("A molecule is already added to the document.");
		}

		isMoleculeAdded = true;

		return new DefaultMarkushStructureBuilder(document);
	}

	@Override
	public DefaultMarkushStructureBuilder createMarkushStructureBuilder(RootStructureForBuilder root) {
		if (isConstructed) {
			throw new IllegalStateException("Document is constructed, it can not be modified.");
		}

		// Unlike the no-argument creators, an earlier molecule blocks this call only when the
		// document's main graph is already an RgMolecule; otherwise it goes ahead and sets the
		// flag again.
		if (isMoleculeAdded && document.getMainMoleculeGraph() instanceof RgMolecule) {
			throw new IllegalStateException("A molecule is already added to the document.");
		}

		isMoleculeAdded = true;

		return new DefaultMarkushStructureBuilder(document, root);
	}

	public DefaultGraphicalReactionBuilder createReactionBuilder() {
		if (isConstructed) {
			throw new IllegalStateException("Document is constructed, it can not be modified.");
		}

		if (isMoleculeAdded) {
			throw new IllegalStateException("A molecule is already added to the document.");
		}

		isMoleculeAdded = true;

		return new DefaultGraphicalReactionBuilder(document);
	}

	public void setDefaultFontType(Font font) {
		if (isConstructed) {
			throw new IllegalStateException("Document is constructed, it can not be modified.");
		}

		// Font set 0 acts as the default: the graphical atom builders copy it into an atom's own
		// set when that set has no font yet.
		document.setAtomSetFont(0, new MFont(font));

	}

	@Override
	public void addNoStructure(DPoint3 location) {

		// Unlike the other methods here, this one has no isConstructed check and places the marker
		// directly in the document at the given location.
		NoStructure.createInDocumentAt(location, document);

	}

}
