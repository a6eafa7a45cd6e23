package beldetia.util;

import beldetia.marvin.util.Environment;
import beldetia.marvin.util.ExternalFileLoader;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class MarvinConfigUtils
{
	/**	<p> Searches for file in Marvin dir.
		<p> Returns the value null if the file is not found.
		<p> <span class="pre, fold, -> Example usage:<br>
		<code>
		String dircfg = <span class="hl0">MarvinConfigUtils.searchFileInMarvinPackageDir("config/general.cfg")</span>;
		<br>if (dircfg!=null)
		<br>   {// this is an example: how we can use the external file?
		<br>   File f = new File(dircfg);
		<br>   }
		</code></span>
		<p> The advanced method is the following:
		<span class="pre, fold, -> <code>
		<br>ExternalFileLoader extfileloader = new ExternalFileLoader("config/general.cfg");
		<br>InputStream in = extfileloader.openFileOutJar();
		</code></span>	
	*/
	public static String searchFileInMarvinPackageDir(String filename)
	{
		String path = null;
		// In an applet the file is resolved against the code base URL; otherwise it is looked up
		// outside the jar by the loader.
		if (Environment.isApplet()) 
			{
			URL appletCodeBase = Environment.getCodeBase();
			try {
				// A leading slash is stripped so the name resolves relative to the code base
				// instead of the host root. An empty filename throws
				// StringIndexOutOfBoundsException here.
				URL url = new URL(appletCodeBase, filename.charAt(0) != '/' ? filename : filename.substring(1)); 
				path = url.toString();
			} catch (IOException ioex) 
				{
					path = null;
				}
			}
		else
			{ // from jar
			ExternalFileLoader extfileloader = new ExternalFileLoader(filename);
			path = extfileloader.getFileOutJar();
			}
		return path;
	}

	/**
	 * Same lookup as searchFileInMarvinPackageDir but opens the stream; null when the applet URL
	 * cannot be opened, and the caller must close a non-null stream.
	 */
	public static InputStream createStreamForFileInMarvinPackageDir(String filename) {
		InputStream resource = null;
		if (Environment.isApplet()) {
			URL appletCodeBase = Environment.getCodeBase();
			try {
				URL url = new URL(appletCodeBase, filename.charAt(0) != '/' ? filename : filename.substring(1));
				resource = url.openStream(); 
			} catch (IOException ioex) {
				resource = null;
			   }
		} else { // from jar
			ExternalFileLoader extfileloader = new ExternalFileLoader(filename);
			resource = extfileloader.openFileOutJar();
		}
		return resource;
	}
}
