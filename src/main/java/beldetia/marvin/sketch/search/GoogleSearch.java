/*
 * Builds a Google Patents query from the molecule and the options chosen in a modal dialog, then
 * opens it in the browser. performSearch creates the dialog once, returns quietly on cancel and
 * otherwise assembles the URL with URIBuilder. getMolQueryString supplies the q value by putting a
 * token for the chosen search mode in front of the SMILES.
 */
package beldetia.marvin.sketch.search;

import beldetia.marvin.sketch.swing.modules.searchdialog.GoogleSearchDialog;
import beldetia.util.NetUtil;

import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;

import org.apache.http.client.utils.URIBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final public class GoogleSearch extends AbstractExternalSearch {

    private static final Logger LOG = LoggerFactory.getLogger(GoogleSearch.class);
    private static String NAME = "Google";

    private static final String PROTOCOL = "https";
	private static final String HOST = "patents.google.com";
    /**
     * These prefixes go before '=' in the q value; getMolQueryString maps the full, substructure
     * and similarity options to them.
     */
    private static final String FULL_STRUCTURE_TOKEN = "SMILES";
    private static final String SUBSTRUCTURE_TOKEN = "SSS";
    private static final String SIMILARITY_TOKEN = "~SMILES";
    private static final String SCHOLAR_PARAMETER = "scholar";
    private static final String PATENTS_PARAMETER = "patents";
    private GoogleSearchDialog dialog = null;

    public GoogleSearch() {
        super(PROTOCOL, HOST);
    }

    @Override
    protected void performSearch(SearchContext context) throws IOException {
        if (dialog == null) {
            dialog = new GoogleSearchDialog(context.getParentFrame(),
                                            "Search in Google Patents [BETA]", true);
        }
        dialog.open();

        if (dialog.isCanceled()) {
            return;
        }

        // URIBuilder encodes parameter values itself, so the SMILES is added without manual
        // escaping.
        try {
            URIBuilder builder = new URIBuilder();
            builder.setScheme(protocol);
            // No port or path is set, so the URL points at the host root with only a query, on the
            // scheme's default port.
            builder.setHost(host);
            String molQuery = getMolQueryString(context.getMoleculeString("smiles"), dialog.getSearchOption());
            // For ethanol in full mode the q value is SMILES=CCO.
            builder.addParameter("q", molQuery);
            if (dialog.isNonPatentSearch()) {
                // A null value adds the parameter name alone, with no '=value' part.
                builder.addParameter(SCHOLAR_PARAMETER, null);
            }
            if (!dialog.isPatentsSearch()) {
                // patents=false is added only when patent search is unchecked; when it is checked
                // the parameter is left out.
                builder.addParameter(PATENTS_PARAMETER, Boolean.FALSE.toString());
            }
            URL url = builder.build().toURL();

            String urlString = url.toString();

            LOG.debug(urlString);

            NetUtil.openURL(urlString);
        } catch (URISyntaxException e) {
            e.printStackTrace();
            throw new IOException("Error while trying to perform Google search.", e);
        }
    }

    @Override
    public String getName() {
        return NAME;
    }

    /**
     * Creates the query string for the provided molecule string and search option.
     *
     * @param molString the provided molecule string
     * @param option the search option
     * @return the query string for the provided molecule string and search option
     */
    private String getMolQueryString(String molString, GoogleSearchDialog.SearchOption option) {
        // Result is the option's token, then '=', then the molecule string, e.g. SIMILARITY with
        // CCO gives ~SMILES=CCO.
        StringBuilder molQuery = new StringBuilder();
        // build query
        switch (option) {
            case FULL:
                molQuery.append(FULL_STRUCTURE_TOKEN);
                break;
            case SUBSTRUCTURE:
                molQuery.append(SUBSTRUCTURE_TOKEN);
                break;
            case SIMILARITY:
                molQuery.append(SIMILARITY_TOKEN);
                break;
        }
        molQuery.append("=");
        molQuery.append(molString);
        return molQuery.toString();
    }
}
