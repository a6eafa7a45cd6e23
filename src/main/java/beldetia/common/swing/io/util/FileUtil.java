package beldetia.common.swing.io.util;

import beldetia.util.StringUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FileUtil {
    /**
     *
     * @param file the file whose extension is wanted
     * @return the lower case extension, or the default extension (mrv) if there is none or the given file is <code>null</code>
     */
    public static String getExtension(File file) {
        if (null == file) {
            return "mrv";
        }
        return getExtension(file.getName());
    }

    public static List<File> getFileList(String abolutePath, int length){
        final List<File> result = new ArrayList<File>();
        for(int i = 1; i <= length; i++){
            // For "dir/a.sdf" with length 3 this gives dir/a_1.sdf, dir/a_2.sdf and dir/a_3.sdf. A
            // name without an extension gets ".mrv", and a length below 1 gives an empty list.
            result.add(new File(getFileNameWithoutExtension(abolutePath) + "_" + i + "." + getExtension(abolutePath)));
        }
        return  result;
    }

    public static String getFileNameWithoutExtension(String filename){
        String extension = getExtension(filename);
        // the extension is lower case, so compare against the lower case name
        if(StringUtil.toLowerCase(filename).endsWith("." + extension)){
            // The dot is matched case-insensitively, but the returned base name keeps its original
            // case.
            return filename.substring(0, filename.length() - (extension.length() + 1));
        }
        return filename;
    }

    public static String getExtension(String filename){
        String lowerCaseFileName = StringUtil.toLowerCase(filename);
        int index = lowerCaseFileName.lastIndexOf('.');
        int nameStart = Math.max(lowerCaseFileName.lastIndexOf('/'), lowerCaseFileName.lastIndexOf(File.separatorChar)) + 1;
        // The "index > nameStart" check makes a leading dot of the file name, as in ".mrv", count as
        // no extension, ignores dots in directory names, and a trailing dot also counts as none. For
        // example, "Mol.SDF" gives "sdf" and ".hidden" gives "mrv".
        if (index > nameStart && index < filename.length() - 1) {
            return lowerCaseFileName.substring(index + 1);
        }
        return "mrv";
    }
}
