package beldetia.util;

import beldetia.common.util.BasicEnvironment;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLDecoder;

public class FindCodeBase {
	private static final String CODEBASEDIR_SYSTEM_PROPERTY_NAME = "cxn.codebasedir";
	/**
	 * Leading '/' makes getResource resolve it from the classpath root rather than relative to the
	 * package.
	 */
	private static String classfile = "/beldetia/util/FindCodeBase.class";

	private static String getEncodedAbsolutPath(String filename) {
		URL url = FindCodeBase.class.getResource(filename);
		if (url == null) {
			return null;
		}
		String path = url.getPath();
		// Under Java Web Start a jar URL may not end with the requested name, so the web start
		// code base plus "lib/" is used.
		if (BasicEnvironment.isWebstart() && url.getProtocol().equals("jar") && !path.endsWith(filename)) {
			//strange, but getResource gives back wrong path under JWS
			path = getJwsCodeBase() + "lib/";
		}
		return path;
	}

	/**
	 * @deprecated  use {@link beldetia.common.util.BasicEnvironment#getResource(Class, String)} instead
	 * Returns the URL of a resource that lies relative to given class.
	 * @return the resource URL
	 */
	@Deprecated
	public static URL getResource(Class c, String filename) {
		return BasicEnvironment.getResource(c, filename);
	}

	/*
	 * Returns a directory path str's that contains this class.
	 * It can be a jar file, a jar zip entry or a directory (all should be canonical).
	 */
	public static String getCodeBaseDir() {
		return getCodeBaseDir(classfile);
	}

	/*
	 * Returns a directory path str's that contains this class described by clfile.
	 * It can be a jar file, a jar zip entry or a directory (all should be canonical).
	 */
	public static String getCodeBaseDir(String clfile) {
		//use value of system property (if set) for setting base dir
		try {
			String base = System.getProperty(CODEBASEDIR_SYSTEM_PROPERTY_NAME);
			if (base != null) {
				// Remote URLs are accepted without checking; local paths must exist or lookup
				// falls back to the class location.
				if (base.startsWith("http:") || base.startsWith("https:")) {
					return base;
				} else {
					File f = new File(base);
					try {
						//check path
						if (f.exists()) {
							return base;
						} else {
							System.err.println("INVALID PATH: The value " + CODEBASEDIR_SYSTEM_PROPERTY_NAME + " system property has to be a remote URL or a canonical path of a directory on the local filesytem:" + base);
						}
					} catch (SecurityException sex) {
						System.err.println("FindCodeBase cannot check whether the following path exists:" + base);
					}
				}
			}
		} catch (SecurityException sex) {
			sex.printStackTrace();
		}

		String path = getEncodedAbsolutPath(clfile);
		if (path == null) {
			System.err.println("The code base can not be determined.");
			return null;
		}
		// Everything before the class file name is the code base, e.g.
		// "file:/x/a.jar!/beldetia/util/FindCodeBase.class" gives "file:/x/a.jar!".
		int index = path.lastIndexOf(clfile);
		String codebase = null;
		
		// Web start paths built above do not contain the class file name and are returned
		// unchanged.
		if (index == -1) {
			// handle jws cases
			return path;
		}
		codebase = path.substring(0, index);

		if (codebase.startsWith("file:")) {
			codebase = codebase.substring("file:".length());
		}
		// A trailing '!' marks a jar; cut to the jar's directory, e.g. "/x/a.jar!" becomes "/x/".
		if (codebase.endsWith("!")) {
			codebase = codebase.substring(0, codebase.length() - 1);
			index = codebase.lastIndexOf("/");
			codebase = codebase.substring(0, index + 1);
		}
		//local paths are decoded and made canonical, remote URLs are returned as is
		if (!codebase.startsWith("http://") && !codebase.startsWith("https://")) {
			// URL paths are percent-encoded, e.g. "%20" for a space, so decode before making a
			// File.
			String decoded = URLDecoder.decode(codebase.replace("+", "%2B"));
			File f = new File(decoded);
			try {
				String path1 = f.getCanonicalPath();
				return path1;
			} catch (IOException ioe) {
				System.err.println("Incorrect code base syntax:" + decoded);
				return null;
			}
		}
		return codebase;
	}

	/*
	 * @return true if path is a remote url.
	 */
	public static boolean isURL(String path) {
		return (path != null && (path.startsWith("http:") || path.startsWith("https:")));
	}

	/*
	 * Directly returns code base as the URL string.
	 */
	public static String getJwsCodeBase() {
		if (!BasicEnvironment.isWebstart()) {
			return null;
		}
		try {
			// Looked up by reflection so the JNLP API is needed only when running under web start.
			Class srvmanClass = Class.forName("javax.jnlp.ServiceManager");
			Method lookupMethod = srvmanClass.getMethod("lookup", new Class[]{String.class});
			Object bs = lookupMethod.invoke(null, new Object[]{"javax.jnlp.BasicService"});
			Method getCodeBaseMethod = bs.getClass().getMethod("getCodeBase", (Class[]) null);
			Object urlObj = getCodeBaseMethod.invoke(bs, (Object[]) null);
			return urlObj.toString();
		} catch (Throwable e) {
			return null;
		}
	}

	public static String getJarName(String classname) {
		// classname must use '/' separators, e.g. "beldetia/util/FindCodeBase".
		String clsfile = "/" + classname + ".class";
		String path = getEncodedAbsolutPath(clsfile);
		String tail = "!" + clsfile;
		// Only a class loaded from a jar ends with "!" plus the class path; directory class paths
		// give null.
		if (path != null && path.endsWith(tail)) {
			String jarpath = path.substring(0, path.length() - tail.length());
			return new File(jarpath).getName();
		}
		return null;
	}
}
