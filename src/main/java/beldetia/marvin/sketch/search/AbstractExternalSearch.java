/*
 * Base for searches that send the current molecule to an external web service. open first checks
 * that the context holds a non-empty molecule and only then calls the subclass's performSearch.
 * Protocol, host and port are fixed by the constructors.
 */
package beldetia.marvin.sketch.search;

import beldetia.marvin.sketch.swing.actions.MoleculeNullOrEmptyException;

import java.io.IOException;

public abstract class AbstractExternalSearch {

    protected String protocol;
	protected String host;
	protected int port;

    /**
     * A port of -1 makes java.net.URL leave the port out and use the protocol's default.
     */
    public AbstractExternalSearch(String protocol, String host) {
        this(protocol, host, -1);
    }

    public AbstractExternalSearch(String protocol, String host, int port) {
        this.protocol = protocol;
        this.host = host;
        this.port = port;
    }

    public void open(SearchContext context) throws IOException, MoleculeNullOrEmptyException {
        context.requireMoleculeNonNullOrEmpty();
        performSearch(context);
    }

    protected abstract void performSearch(SearchContext context) throws IOException;
    
    public abstract String getName();

}
