package beldetia.marvin.view.swing.modules;

import beldetia.formats.MFileFormatUtil;
import beldetia.formats.MolExporter;
import beldetia.license.LicenseHandler;
import beldetia.marvin.io.MPropHandler;
import beldetia.marvin.io.MolExportException;
import beldetia.marvin.view.swing.CellFiller;
import beldetia.marvin.view.swing.ViewHandler;
import beldetia.marvin.view.swing.ViewPanel;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;

import java.io.IOException;

/**
 * Fills the cells of a {@link ViewPanel} with documents and their texts.
 */
public class GridBagCellFiller extends CellFiller {
	private ViewPanel vpan;

	public GridBagCellFiller(ViewPanel p) {
		vpan = p;
	}

	/**
	 * Displays a doc (and possibly other informations of the molecule)
	 * in a cell.
	 * It sets the molecule of the panel and the L and T of viewHandler.
	 */
	public void fillCellInViewApp(int i, MDocument doc, String label, int n) {

		ViewHandler vh = vpan.getViewHandler();
		// Coloring runs before the molecule is stored, so the cell shows the colored document.
		if(doc != null && getSDFColoring() != null) {
			getSDFColoring().perform(doc);
		}

		setDocument(i, doc);
		
		// A lone cell gets its label only when the single-cell label option is on.
		if (isSingleCellLabelShown() || n>1) {
			vh.setL(i, label);
		}

		if(doc != null) {
			boolean shMolname = isMolNameShown();
			boolean shGenName = isGenNameShown();
			boolean shSmiles = isSMILESShown();
			boolean shFields = getFieldsShown();
			int nf = shFields ? getSelectedFields().length : 0;

			// calculate how many text fields it displays
			int textCount = (nf > 0 ? 1 : 0);
			if (shMolname) { textCount++; }
			if (shGenName) { textCount++; }
			if (shSmiles) { textCount++; }
			int textI = 0;

			// displays the name of the document in the 2D display
			if (shMolname) {
				String name = doc.getMainMoleculeGraph().getName();
				// With 3 slots per cell, cell 2 writes its name into slot 6.
				vh.setT(i*textCount + textI++, name);
			}

			// displays the general name of the document in the 2D display
			if (shGenName && LicenseHandler.getInstance().isLicensed("Structure to Name")) {
			    Molecule mol = doc.getPrimaryMolecule();
			    String name = null;
			    try {
			        name = MolExporter.exportToFormat(mol, "name");
			    } catch(MolExportException ex) {
			        // use the message of the innermost cause
			        Throwable t = ex;
			        // The loop leaves the message of the innermost cause in place of the name.
			        while (t != null) {
			            name = t.getMessage();
			            t = t.getCause();
			        }
			    } catch(IOException ex) {
                    // use the message of the innermost cause
                    Throwable t = ex;
                    while (t != null) {
                        name = t.getMessage();
                        t = t.getCause();
                    }
			    }
			    vh.setT(i*textCount + textI++, name);
			}

			// displays the smiles of the document in the 2D display
			if (shSmiles) {
				String smilesstr = "";
				try {
				    String[] res = MFileFormatUtil.convertToSmilingFormat(doc.getPrimaryMolecule());
				    smilesstr = res[0];
				} catch (Throwable ex) {
                    Throwable t = ex;
                    while (t != null) {
                        smilesstr = t.getMessage();
                        t = t.getCause();
                    }
				}
				vh.setT(i*textCount + textI++, smilesstr);
			}

			// displays the fields of the document in the 2D display
			Molecule mainmol = (Molecule)doc.getMainMoleculeGraph();
			if (shFields && nf > 0) {
				vh.setT(i*textCount + textI++, this.getFields(mainmol));
			}
		}
	}

	private void setDocument(int i, MDocument doc) {
		Molecule m = null;
		if (doc != null) {
			m = (Molecule) doc.getMainMoleculeGraph();
		}

		// Locks the view's storage so the molecule is not swapped while it is being read.
		synchronized(vpan.getViewHandler().getStorage()) {
			vpan.setM(i, m);
		}
	}



	private String getFields(Molecule mol) {
		StringBuilder sb = new StringBuilder();
		String[] incFields = getSelectedFields();

		for (int i=0; i<incFields.length; i++)
			appendField(mol, incFields[i], sb);
		// Drops the trailing newline of the last field; empty output stays empty.
		sb.setLength( sb.length()==0 ? 0 : sb.length()-"\n".length() );

		return sb.toString();
	}

	/**
	 * @return null if the field is not set.
	 */
	private static String appendField(Molecule mol, String key, StringBuilder sb) {
		// Numeric values are normalised, so " 007 " prints as 7 and "1.50" as 1.5.
		String value = MPropHandler.convertToString(mol.properties(), key);
		if (value != null) {
			value = value.trim();

			try {
				Integer inum = Integer.valueOf(value);
				value = inum.toString();
			} catch (NumberFormatException ex) {
				try {
					Double dnum = Double.valueOf(value);
					value = dnum.toString();
				} catch (NumberFormatException exx) { }
			}
			// Fields whose trimmed value is empty are not listed.
			if (!value.equals("")) {
				sb.append(key + ": " + value + "\n");
			}
		}
		return value;
	}

}
