package beldetia.marvin.util;

import beldetia.util.FindCodeBase;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

public class ExternalFileLoader {
	private String filename = null;
	private String fileOutJar = null;

	public ExternalFileLoader (String filename) {
		// the initial slash is removed since file names are resolved relative to the codebase
		if ( filename.startsWith("/") ) {
			this.filename = filename.substring(1);
		} else {
			this.filename = filename;
		}
		// The location is resolved once, at construction. Files created later are not seen.
		fileOutJar = findOutJar();
	}

	public String getFilename() {
		return filename;
	}

	/**
	 * If Marvin is compiled into a Jar then it tries to find the file
	 * in the codebase directory or in its parent directory, or relative to
	 * the codebase URL.
	 * Otherwise it tries to find the file in the codebase directory.
	 * If the file is not found then null will be returned.
	 */
	public String getFileOutJar () {
		return fileOutJar;
	}

	public InputStream openFileOutJar () {
		InputStream is = null;
		// null means the file was not found, and any failure to open also returns null rather than
		// throwing.
		if ( fileOutJar == null ) {
			return null;
		}

		if ( FindCodeBase.isURL(fileOutJar) ) {
			try {
				URL url = new URL(fileOutJar);
				return url.openStream();
			} catch (MalformedURLException e) {
			} catch (IOException e) {
			}
		} else {
			try {
				return new FileInputStream(fileOutJar);
			} catch (IOException e) {
			}
		}
		return is;
	}

	private String findOutJar () {
		String cbdir = FindCodeBase.getCodeBaseDir();
		if ( Environment.isMarvinInJar() ) {
			try {
				// look for the file in the codebase directory first
				if ( !FindCodeBase.isURL(cbdir) ) {
					File fdir = new File(cbdir);
					File f = new File(fdir, this.filename);
					if ( f.exists() ) {
						return f.getCanonicalPath();
					}
					// then in its parent directory
					fdir = fdir.getParentFile();
					f = new File(fdir, this.filename);
					if ( f.exists() ) {
						return f.getCanonicalPath();
					}
					return null;
				}
				// codebase is a URL
				URL cbdirUrl = new URL (cbdir);
				// The name is resolved relative to the code base URL, so the code base needs a
				// trailing slash for its last path segment to be kept.
				URL url = new URL(cbdirUrl, this.filename);
				return url.toString();
			} catch (MalformedURLException e) {
			} catch (IOException e) {
			}
		} else {
			try {
				File fdir = new File(cbdir);
				// Outside a jar only the code base directory itself is searched, not its parent.
				if ( !fdir.exists() ) {
					return null;
				}
				File f = new File(fdir, filename);
				if ( !f.exists() ) {
					return null;
				} else {
					return f.getCanonicalPath();
				}
			} catch (IOException e) {
			}
		}
		return null;
	}
}
