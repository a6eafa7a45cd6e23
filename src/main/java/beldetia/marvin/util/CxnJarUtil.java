package beldetia.marvin.util;

import java.net.URL;

/**
 * Jar utility.
 */
public class CxnJarUtil {

    private CxnJarUtil() {
    }

    /**
     * Returns the filename of the jar the class is in.
     * Returns null if the class is not in a jar.
     *
     * @param className fully qualified name of a class
     * @return the jar filename the class is in
     */
    public static String getJarPath(String className) {
        String classResource = getClassResourceString(className);
        // Throws NullPointerException if the class is not on the classpath, since url is then
        // null.
        URL url = CxnJarUtil.class.getResource(classResource);
        String urlString = url.toString();
        if (!urlString.startsWith("jar:file:/") || !urlString.contains(".jar!")) {
            return null;
        }
        // Strips the jar:file: prefix (and the slash before a drive letter) and everything from
        // the first "!". For example jar:file:/C:/lib/a.jar!/x/Y.class gives C:/lib/a.jar and
        // jar:file:/lib/a.jar!/x/Y.class gives /lib/a.jar. Percent-escapes in the URL are not
        // decoded.
        String path = urlString.substring("jar:file:".length(), urlString.indexOf("!"));
        if (path.matches("/[A-Za-z]:.*")) {
            path = path.substring(1);
        }
        return path;
    }

    /**
     * Creates the resource representation of the fully qualified name of a class.
     *
     * @param className fully qualified name of a class
     * @return resource representation of the class
     */
    private static String getClassResourceString(String className) {
        // For example a.b.C becomes /a/b/C.class, an absolute resource path. A nested class must
        // be given with $ in its name.
        String[] elements = className.split("\\.");
        StringBuilder sb = new StringBuilder();
        for (String element : elements) {
            sb.append("/");
            sb.append(element);
        }
        sb.append(".class");
        return sb.toString();
    }
}
