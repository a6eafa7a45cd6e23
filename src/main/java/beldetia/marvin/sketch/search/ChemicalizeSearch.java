/*
 * Opens a Chemicalize structure search in the browser. A modal dialog must be confirmed first; the
 * molecule is then exported as SMILES, URL-encoded and appended to the search path on the
 * Chemicalize host.
 */
package beldetia.marvin.sketch.search;

import beldetia.marvin.sketch.swing.modules.searchdialog.ChemicalizeDialog;
import beldetia.util.NetUtil;

import java.io.IOException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Performs a structure search on Chemicalize.com
 *
 */
public final class ChemicalizeSearch extends AbstractExternalSearch {

    private static final String NAME = "Chemicalize";
	private static final String SEARCH_PATH = "/app/search/";

    private ChemicalizeDialog dialog;

    public ChemicalizeSearch() {
        super("http", "chemicalize.com");
    }

    @Override
    protected final void performSearch(SearchContext context) throws IOException {
        // The dialog is created on first use and reused afterwards, so its owner is the frame from
        // the first context.
        if (dialog == null) {
            dialog = new ChemicalizeDialog(context.getParentFrame(), "Search in Chemicalize", true);
        }
        dialog.open();

        if (dialog.isCanceled()) {
            return;
        }
        String molString = context.getMoleculeString("smiles");
        // Encoding keeps SMILES characters from being read as URL syntax, e.g. '#' becomes %23 and
        // '/' becomes %2F.
        String urlMolString = URLEncoder.encode(molString, StandardCharsets.UTF_8.toString());
        URL url = new URL(protocol, host, port, SEARCH_PATH + urlMolString);
        String urlString = url.toString();
        NetUtil.openURL(urlString);
    }

    @Override
    public final String getName() {
        return NAME;
    }

}
