/*
 * Opens a PubChem structure search for the molecule's SMILES in the browser, with the search type
 * picked in a modal dialog. The dialog is built once and reused. On confirm, the full query URL is
 * written out by string concatenation in each case, and only its simp_schtp value changes.
 */
package beldetia.marvin.sketch.search;

import beldetia.marvin.sketch.swing.modules.searchdialog.PubChemDialog;
import beldetia.util.NetUtil;

import java.io.IOException;

/**
 * Performs a structure search on PubChem's webUI.
 *
 */
public final class PubChemSearch extends AbstractExternalSearch {

    private static final String NAME = "PubChem";
    private PubChemDialog dialog;

    public PubChemSearch() {
        super("http", "pubchem.ncbi.nlm.nih.gov");
    }

    @Override
    protected void performSearch(SearchContext context) throws IOException {

        if (dialog == null) {
            dialog = new PubChemDialog(context.getParentFrame(), "Search in PubChem", true);
        }
        dialog.open();

        // A canceled dialog ends the search with nothing opened.
        if (!dialog.isCanceled()) {
            String molstr = context.getMoleculeString("smiles");
            String query;

            switch (dialog.getChoice()) {
                // default shares the body of case 0, so any index outside 0 to 3 runs a
                // full-structure search and query is always assigned before use.
                default:
                case 0:
                    query = "http://pubchem.ncbi.nlm.nih.gov/search/search.cgi?"
                            + "cmd=search&q_type=dt&q_data=" + molstr + "&simp_schtp=fs";
                    break;
                case 1:
                    // Choice 1 puts the dialog's percentage in as the search type, e.g. a
                    // percentage of 90 gives simp_schtp=90.
                    query = "http://pubchem.ncbi.nlm.nih.gov/search/search.cgi?"
                            + "cmd=search&q_type=dt&q_data=" + molstr + "&simp_schtp="
                            + dialog.getPercentage();
                    break;
                case 2:
                    // Choices 2 and 3 differ only in simp_schtp, subsch for one and supsch for the
                    // other.
                    query = "http://pubchem.ncbi.nlm.nih.gov/search/search.cgi?"
                            + "cmd=search&q_type=dt&q_data=" + molstr + "&simp_schtp=subsch";
                    break;
                case 3:
                    query = "http://pubchem.ncbi.nlm.nih.gov/search/search.cgi?"
                            + "cmd=search&q_type=dt&q_data=" + molstr + "&simp_schtp=supsch";
                    break;
            }
            NetUtil.openURL(query);
        }
    }

    @Override
    public String getName() {
        return NAME;
    }

}
