package beldetia.marvin.sketch.search;

import beldetia.util.NetUtil;

import java.io.IOException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Opens the ChemSpider search page of the sketched structure in the browser.
 */
public final class ChemSpiderSearch extends AbstractExternalSearch {

    private static final String NAME = "ChemSpider";
    /**
     * Appended to the host; the query is already percent-encoded.
     */
    private static final String SEARCH_PATH = "/Search.aspx?q=";

    public ChemSpiderSearch() {
        super("https", "www.chemspider.com");
    }

    @Override
    protected void performSearch(SearchContext context) throws IOException {
        // The SMILES is percent-encoded, as it may hold '#', '+' and '/'.
        String query = URLEncoder.encode(context.getMoleculeString("smiles"), StandardCharsets.UTF_8.toString());
        // Protocol, host and port come from the base class. An encoded query looks like "C#N"
        // giving "C%23N".
        URL url = new URL(protocol, host, port, SEARCH_PATH + query);
        NetUtil.openURL(url.toString());
    }

    @Override
    public String getName() {
        return NAME;
    }
}
