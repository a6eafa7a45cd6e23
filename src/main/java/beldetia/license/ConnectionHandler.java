/*
 * Opens the URL stored by setUrl and returns the first line of the server's reply. setUrl has to
 * be called before getServerResponse, because a null urlString makes the URL constructor throw
 * MalformedURLException, which is an IOException.
 */
package beldetia.license;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;

/**
 *
 * Class for handling the connection to the remote license server.
 * 
 */
class ConnectionHandler { 

    URLConnection remoteCheckerConnection = null;
    protected String urlString = null;

    public void setUrl(String url){
        urlString = url;
    }

    public String getServerResponse() throws IOException{
        URL serverURL = new URL(urlString);
        URLConnection remoteCheckerConnection = serverURL.openConnection();
        remoteCheckerConnection.connect();

        BufferedReader reader = 
            new BufferedReader(
                new InputStreamReader(remoteCheckerConnection.getInputStream())
            );
        // Any further lines are discarded, and an empty reply body returns null.
        String resp = reader.readLine();
        reader.close();

        return resp;
    }

}
