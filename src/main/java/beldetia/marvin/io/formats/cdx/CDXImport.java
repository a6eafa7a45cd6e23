/*
 * Imports CDX data by parsing the whole input stream into a CDXObject tree with CDXParser and
 * passing that tree to a CDXObjectReader, which fills either a single molecule or a whole
 * document. One of the initMolImport methods must run first, since both read methods use the
 * stream it stores in mis.
 */
package beldetia.marvin.io.formats.cdx;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolInputStream;
import beldetia.marvin.io.MRecord;
import beldetia.marvin.io.MolImportModule;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Molecular structure importer for CDX files
 */
public class CDXImport extends MolImportModule implements CDXConstants {

	MolInputStream mis;
	StringBuffer output = new StringBuffer();
	int pageNum = 0;
	boolean firstAtomInFragment;

	CDXObject root; //the root object of the parsed tree

	public boolean readMol(Molecule mol) throws MolFormatException, IOException {
		mol.clearForImport("cdx");
		// The stream's file pointer before and after parsing becomes the molecule's start and end
		// positions.
		mol.setStartPosition(mis.getFilePointer());

		root = CDXParser.parseCDX(mis);
		CDXObjectReader r = new CDXObjectReader();
		r.readMol(root, mol);

		mol.setEndPosition(mis.getFilePointer());
		return true;
	}

	public MDocument readDocument(MDocument md) throws IOException {
		root = CDXParser.parseCDX(mis);
		CDXObjectReader reader = new CDXObjectReader();
		md = reader.readDocument(root,md);
		return md;
	}

	public boolean isDocumentImporter() {
		return true;
	}

	@Override
	public void initMolImport(MRecord record, String fname) throws MolFormatException, IOException {
		String enc = record.getEncoding();
		byte[] molData = record.getMolBytes();
		InputStream bais = new ByteArrayInputStream(molData);
		mis = new MolInputStream(bais, record.getFormat(), enc, fname);
		// Wraps the record's bytes in an in-memory stream and delegates, so both entry points
		// leave mis set the same way.
		initMolImport(mis);
	}

	@Override
	public void initMolImport(MolInputStream is) throws MolFormatException, IOException {
		this.mis = is;
	}

	public Molecule createMol() {
		RgMolecule mol = new RgMolecule();
		return mol;
	}

}
