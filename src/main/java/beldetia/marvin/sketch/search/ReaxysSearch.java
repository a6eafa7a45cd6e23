/*
 * Opens a Reaxys search for the current structure or reaction in the browser. After a modal dialog
 * is confirmed, getFile builds the path and query. getQuery chooses context R or S by whether the
 * molecule is a reaction, embeds the URL-encoded MOL export in quotes, and adds a substructure
 * option when the dialog asks for one.
 */
package beldetia.marvin.sketch.search;

import beldetia.marvin.sketch.swing.modules.searchdialog.ReaxysDialog;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;
import beldetia.util.NetUtil;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ReaxysSearch extends AbstractExternalSearch {

    private static final Logger LOG = LoggerFactory.getLogger(ReaxysSearch.class);
    private static final String NAME = "Reaxys";
    private static final String PATH = "/reaxys/secured/hopinto.do";
    /**
     * Appended after the query, so the ln parameter is always present but empty.
     */
    private static final String URL_END = "&ln=";
    private static final String REACTION = "R";
    private static final String STRUCTURE = "S";
    private ReaxysDialog dialog;

    public ReaxysSearch() {
        super("https", "new.reaxys.com");
    }

    @Override
    protected void performSearch(SearchContext context) throws IOException {
        if (dialog == null) {
            dialog = new ReaxysDialog(context.getParentFrame(), "Search in Reaxys", true);
        }
        dialog.open();

        if (dialog.isCanceled()) {
            return;
        }

        // The file argument of URL carries both the path and the query string; with port -1 no
        // port appears in the result.
        URL url = new URL(protocol, host, port, getFile(context, dialog.isSubstructure()));

        String urlString = url.toString();
        LOG.debug(urlString);
        NetUtil.openURL(urlString);
    }

    @Override
    public String getName() {
        return NAME;
    }

    private String getFile(SearchContext context, boolean subStructure) throws IOException {
        // For a plain structure in substructure mode this gives
        // /reaxys/secured/hopinto.do?context=S&query=MOLFILE='<encoded
        // mol>'&options=substructure&ln=.
        return PATH + getQuery(context, subStructure) + URL_END;
    }

    private String getQuery(SearchContext context, boolean subStructure) throws IOException {
        return "?context=" + (isReaction(context.getMolecule()) ? REACTION : STRUCTURE)
                + "&query=MOLFILE='" + encode(context.getMoleculeString("mol")) + "'"
                + (subStructure ? "&options=substructure" : "");
    }

    private String encode(String data) throws UnsupportedEncodingException {
        // Encoding turns the molfile's line breaks into percent escapes and its spaces into '+',
        // so the whole molfile fits in one parameter.
        return URLEncoder.encode(data, "UTF-8");
    }

    private boolean isReaction(Molecule molecule) {
        // Decides between the R and S context in getQuery.
        return RxnMolecule.getReaction(molecule) != null;
    }
}
